// Stand-in for the host's XML writer: a tag and the children attached to it write into one buffer.
package com.sap.b1i.utilities;

public class XMLTagAssembler {
	private final StringBuilder buf;
	private final String name;
	private boolean startOpen=true;

	/** attributes goes into the start tag as it is; prefix is the namespace prefix, empty for none. */
	public XMLTagAssembler(String tag, String prefix, String attributes, int size) {
		this(new StringBuilder(size),prefix.length()>0?prefix+":"+tag:tag);
		if (attributes.length()>0) buf.append(' ').append(attributes);
	}

	private XMLTagAssembler(StringBuilder buf, String name) {this.buf=buf; this.name=name; buf.append('<').append(name);}

	public void appendAttribute(String attr, String value) {buf.append(' ').append(attr).append("=\"").append(ExpandEntities.expandEntities(value)).append('"');}

	public XMLTagAssembler attachTag(String tag) {endStart(); return new XMLTagAssembler(buf,tag);}

	public void appendContent(String text) {endStart(); buf.append(ExpandEntities.expandEntities(text));}

	public void close() {
		if (startOpen) {buf.append("/>"); startOpen=false;}
		else buf.append("</").append(name).append('>');
	}

	private void endStart() {if (startOpen) {buf.append('>'); startOpen=false;}}

	public StringBuilder getResult() {return buf;}
}
