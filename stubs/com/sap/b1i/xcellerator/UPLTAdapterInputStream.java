// Stand-in for the host's call payload: a payload type, an encoding, the body and its properties.
package com.sap.b1i.xcellerator;

import com.sap.b1i.bizprocessor.BasicMessageInternal;
import java.util.Map;

public class UPLTAdapterInputStream {
	private final String plType;
	private final String encoding;
	private final byte[] body;
	private final Map<String,String> properties;
	private int pos=0;

	public UPLTAdapterInputStream(String plType, String encoding, byte[] body, Map<String,String> properties) {
		this.plType=plType; this.encoding=encoding; this.body=body; this.properties=properties;
	}

	public String[] enumProperties() {return properties.keySet().toArray(new String[0]);}
	public String getProperty(String name) {return properties.get(name);}
	public String getPlType() {return plType;}
	public String getEncoding() {return encoding;}
	public String getFullMIMEType() {return BasicMessageInternal.getPLTConverterPool().getMimeType(plType);}
	public int availableNext() {return body.length-pos;}

	public int readData(byte[] buffer) {
		int n=Math.min(buffer.length,availableNext());
		System.arraycopy(body,pos,buffer,0,n); pos+=n;
		return n;
	}
}
