// Stand-in for the host's converter pool: maps between Content-Type values and payload types.
package com.sap.b1i.bizprocessor;

import java.util.Locale;

public class PLTConvPool {
	private static final String[][] TABLE={{"xml","text/xml"},{"ure","application/x-www-form-urlencoded"},{"txt","text/plain"},{"bin","application/octet-stream"}};

	public static class ConvNode {
		public final String plType;
		ConvNode(String plType) {this.plType=plType;}
	}

	/** Case and parameters such as "; charset=..." are ignored; an unknown or null type gives bin when defaultToBin, else null. */
	public ConvNode getConvByMimeType(String mimeType, boolean defaultToBin) {
		String mt=(mimeType==null)?"":mimeType.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
		if (mt.equals("application/xml")||mt.endsWith("+xml")) mt="text/xml";
		for (String[] row:TABLE) if (row[1].equals(mt)) return new ConvNode(row[0]);
		return defaultToBin?new ConvNode("bin"):null;
	}

	public String getMimeType(String plType) {
		for (String[] row:TABLE) if (row[0].equals(plType)) return row[1];
		return TABLE[3][1];
	}
}
