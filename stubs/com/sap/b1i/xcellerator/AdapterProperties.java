// Stand-in for the host's settings object; a host may load it from a .properties file.
package com.sap.b1i.xcellerator;

import java.util.Properties;

public class AdapterProperties extends Properties {}
