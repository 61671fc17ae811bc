// Stand-in for the host's database layer; the adapter only receives a connection and never uses it.
package com.sap.b1i.dblayer;

public class DBLayer {
	public interface DBConnection {}
}
