// Stand-in for the host's message internals: hands out the one shared converter pool.
package com.sap.b1i.bizprocessor;

public class BasicMessageInternal {
	private static final PLTConvPool POOL=new PLTConvPool();

	public static PLTConvPool getPLTConverterPool() {return POOL;}
}
