// Stand-in for the host's step identifier; the adapter only receives it.
package com.sap.b1i.xcellerator;

public interface IPOStepURI {}
