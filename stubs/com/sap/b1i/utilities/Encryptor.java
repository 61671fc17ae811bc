// Stand-in for the host's encoder: Base64 of a string's UTF-8 bytes.
package com.sap.b1i.utilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encryptor {
	public static String encodeBase64(String in) {return Base64.getEncoder().encodeToString(in.getBytes(StandardCharsets.UTF_8));}
}
