// Stand-in for the host's adapter interface: what the host calls on an adapter it loads.
package com.sap.b1i.xcellerator;

import com.sap.b1i.dblayer.DBLayer;

public interface PassiveBiDirInteractionUPLT {
	void afterCreate(AdapterProperties globalSettings, AdapterProperties instanceSettings, AdapterCallback callback, String baseDir) throws XcelleratorException;
	void call(UPLTAdapterInputStream callPayload, UPLTAdapterOutputStream replyPayload, IPOStepURI currUri, DBLayer.DBConnection dbConn) throws XcelleratorException;
	PingResult ping(AdapterProperties glbSettings, AdapterProperties instSettings, String baseDir) throws XcelleratorException;
	void mustDestroy() throws XcelleratorException;
	boolean isUsable();
	void redo(Object redoInfo) throws XcelleratorException;
	void undo(Object undoInfo) throws XcelleratorException;
	String adapterName();
	String getVersion();
	boolean isCompatibleTo(String version);
}
