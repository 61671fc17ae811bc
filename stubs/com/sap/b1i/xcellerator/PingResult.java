// Stand-in for the host's ping result.
package com.sap.b1i.xcellerator;

public class PingResult {
	private final boolean ok;
	private String resultTxt;
	private String resultXmlFragment;

	public PingResult(boolean ok) {this.ok=ok;}
	public void setResultTxt(String txt) {this.resultTxt=txt;}
	public void setResultXmlFragment(String xml) {this.resultXmlFragment=xml;}
	public boolean isOk() {return ok;}
	public String getResultTxt() {return resultTxt;}
	public String getResultXmlFragment() {return resultXmlFragment;}
}
