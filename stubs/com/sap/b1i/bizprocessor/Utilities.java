// Stand-in for the host's utilities: URL-encoding in UTF-8.
package com.sap.b1i.bizprocessor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Utilities {
	public static String encode(String in) {return URLEncoder.encode(in,StandardCharsets.UTF_8);}
}
