/*
 * Runs the adapter from the command line the way a host would. It loads instance settings from the
 * properties file named by the first argument and calls afterCreate. It then either pings and
 * prints the three ping fields, or builds a call payload from a file and name=value arguments,
 * calls the adapter and prints the reply. mustDestroy runs in finally, and an XcelleratorException
 * is printed and turns into exit status 1.
 */
package com.sap.b1i.xcl_htta;

import com.sap.b1i.xcellerator.AdapterProperties;
import com.sap.b1i.xcellerator.PingResult;
import com.sap.b1i.xcellerator.UPLTAdapterInputStream;
import com.sap.b1i.xcellerator.UPLTAdapterOutputStream;
import com.sap.b1i.xcellerator.XcelleratorException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/** Does the host's part: SETTINGS ping | SETTINGS call PLTYPE FILE [name=value ...] */
public class HTTAExample {
	public static void main(String[] args) throws Exception {
		AdapterProperties settings = new AdapterProperties();
		try (InputStream in = new FileInputStream(args[0])) {settings.load(in);}
		HTTAAdapter adapter = new HTTAAdapter();
		int status=0;
		try {
			// Global settings are empty, there is no callback and the base directory is the
			// working directory.
			adapter.afterCreate(new AdapterProperties(),settings,null,System.getProperty("user.dir"));
			if (args[1].equals("ping")) {
				PingResult res = adapter.ping(new AdapterProperties(),settings,System.getProperty("user.dir"));
				System.out.println(res.isOk()); System.out.println(res.getResultTxt()); System.out.println(res.getResultXmlFragment());
			}else {
				// A FILE of "-" sends an empty body, as in "SETTINGS call xml -".
				byte[] body = args[3].equals("-")?new byte[0]:Files.readAllBytes(Paths.get(args[3]));
				Map<String,String> props = new LinkedHashMap<>();
				// Each argument must contain '=' and is split at the first one, so "a=b=c" gives
				// key a and value b=c; LinkedHashMap keeps the command-line order.
				for (int i=4;i<args.length;i++) {int eq=args[i].indexOf('='); props.put(args[i].substring(0,eq),args[i].substring(eq+1));}
				UPLTAdapterOutputStream reply = new UPLTAdapterOutputStream();
				// The stated encoding is null for payload type bin and UTF-8 for every other type.
				adapter.call(new UPLTAdapterInputStream(args[2],args[2].equals("bin")?null:"UTF-8",body,props),reply,null,null);
				System.out.println("plType: "+reply.getPlType()); System.out.println("encoding: "+reply.getEncoding());
				for (Map.Entry<String,String> e:reply.getProperties().entrySet()) System.out.println(e.getKey()+"="+e.getValue());
				// A blank line separates the properties from the raw reply bytes; the flush pushes
				// those bytes out before System.exit ends the process.
				System.out.println(); System.out.write(reply.getData()); System.out.flush();
			}
		}
		catch (XcelleratorException ex) {System.err.println(ex); status=1;}
		finally {adapter.mustDestroy();}
		// Exit comes after finally, so the adapter is always destroyed first; an exception other
		// than XcelleratorException leaves main instead of setting the status.
		System.exit(status);
	}
}
