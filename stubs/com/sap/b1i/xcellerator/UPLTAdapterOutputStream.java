// Stand-in for the host's reply payload: what the adapter states and appends, kept for the host to read.
package com.sap.b1i.xcellerator;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

public class UPLTAdapterOutputStream {
	private String plType;
	private String encoding;
	private final Map<String,String> properties=new TreeMap<>();
	private final ByteArrayOutputStream data=new ByteArrayOutputStream();

	public void statePlType(String plType) {this.plType=plType;}
	public void stateEncoding(String encoding) {this.encoding=encoding;}
	public void setProperty(String name, String value) {properties.put(name,value);}
	public void appendData(byte[] buffer) {data.write(buffer,0,buffer.length);}
	public void appendData(byte[] buffer, int off, int len) {data.write(buffer,off,len);}
	public String getPlType() {return plType;}
	public String getEncoding() {return encoding;}
	public Map<String,String> getProperties() {return properties;}
	public byte[] getData() {return data.toByteArray();}
}
