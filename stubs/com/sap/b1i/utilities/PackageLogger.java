// Stand-in for the host's logger factory: a java.util.logging logger with its message bundle.
package com.sap.b1i.utilities;

import java.util.logging.Logger;

public class PackageLogger {
	public static Logger getLogger(String name, String bundle) {return Logger.getLogger(name,bundle);}
}
