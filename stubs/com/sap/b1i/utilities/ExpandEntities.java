// Stand-in for the host's entity expander: replaces & < > " ' by their XML entities.
package com.sap.b1i.utilities;

public class ExpandEntities {
	public static String expandEntities(String in) {
		return in.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
	}
}
