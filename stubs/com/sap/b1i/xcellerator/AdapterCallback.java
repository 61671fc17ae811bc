// Stand-in for the host's callback; the adapter only receives it.
package com.sap.b1i.xcellerator;

public interface AdapterCallback {}
