// Stand-in for the host's exception, thrown by adapters to the host.
package com.sap.b1i.xcellerator;

public class XcelleratorException extends Exception {
	public XcelleratorException(Throwable cause) {super(cause);}
}
