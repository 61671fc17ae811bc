/*
 * Tests the adapter end to end against a local TestServer. Helpers point settings at a server,
 * create an adapter through afterCreate, make a call from a payload type, a body and name/value
 * properties, and parse XML replies. @Before gives each test a fresh plain HTTP server and @After
 * stops it. Tests then check what the server recorded (method, URI, headers, body) and what the
 * adapter wrote into the reply or ping result.
 */
package com.sap.b1i.xcl_htta;

import static org.junit.Assert.*;

import com.sap.b1i.xcellerator.AdapterProperties;
import com.sap.b1i.xcellerator.PingResult;
import com.sap.b1i.xcellerator.UPLTAdapterInputStream;
import com.sap.b1i.xcellerator.UPLTAdapterOutputStream;
import com.sap.b1i.xcellerator.XcelleratorException;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class HTTAAdapterTest {
	/**
	 * Holds the generated key and trust stores for the HTTPS test; JUnit deletes it after each
	 * test.
	 */
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	private TestServer srv;

	@Before public void start() throws Exception {srv=TestServer.http();}
	@After public void stop() {srv.close();}

	/**
	 * kv is a flat list of name, value pairs, and an odd count throws. destHost and destPort are
	 * set first, so kv can override them, as the proxy test does with destPort 1.
	 */
	static AdapterProperties settings(TestServer s, String... kv) {
		AdapterProperties p=new AdapterProperties();
		p.setProperty("destHost","127.0.0.1"); p.setProperty("destPort",""+s.port());
		for (int i=0;i<kv.length;i+=2) p.setProperty(kv[i],kv[i+1]);
		return p;
	}

	static HTTAAdapter adapter(AdapterProperties settings) throws XcelleratorException {
		HTTAAdapter a=new HTTAAdapter();
		a.afterCreate(new AdapterProperties(),settings,null,".");
		return a;
	}

	/**
	 * kv pairs become call properties; the body is sent as UTF-8 bytes and is stated as UTF-8.
	 */
	static UPLTAdapterOutputStream call(HTTAAdapter a, String plType, String body, String... kv) throws XcelleratorException {
		Map<String,String> props=new HashMap<>();
		for (int i=0;i<kv.length;i+=2) props.put(kv[i],kv[i+1]);
		UPLTAdapterOutputStream out=new UPLTAdapterOutputStream();
		a.call(new UPLTAdapterInputStream(plType,"UTF-8",body.getBytes(StandardCharsets.UTF_8),props),out,null,null);
		return out;
	}

	/**
	 * Parses the reply bytes as XML and returns the root element.
	 */
	static Element xml(UPLTAdapterOutputStream out) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.getData())).getDocumentElement();
	}

	/**
	 * Trace: user "u s" goes into the query as usr=u+s and password "p&w" as pw=p%26w after query
	 * x=1. The lowercase "get" still gives GET. The logged URL shows pw=*** instead. After
	 * mustDestroy, the same object accepts new settings, and a querykey.k call property adds k=v.
	 */
	@Test public void setUpBuildsUrlLogsItMaskedAndTakesNewSettingsAfterDestroy() throws Exception {
		List<LogRecord> logged=new ArrayList<>();
		Logger log=Logger.getLogger("com.sap.b1i.xcellerator");
		Handler h=new Handler() {public void publish(LogRecord r) {logged.add(r);} public void flush() {} public void close() {}};
		// The handler and FINE level are set only around afterCreate and removed in finally, so no
		// other test sees them; setLevel(null) makes the logger inherit its parent's level again.
		log.addHandler(h); log.setLevel(Level.FINE);
		HTTAAdapter a;
		try {a=adapter(settings(srv,"destPath","p/q","query","x=1","user","u s","password","p&w","user2query","usr","password2query","pw","method","get"));}
		finally {log.removeHandler(h); log.setLevel(null);}
		assertTrue(a.isUsable());
		call(a,"txt","");
		assertEquals("GET",srv.method);
		assertEquals("/p/q?x=1&usr=u+s&pw=p%26w",srv.uri);
		// Assumes the URL is the first parameter of the first record logged during set-up.
		assertEquals("http://127.0.0.1:"+srv.port()+"/p/q?x=1&usr=u+s&pw=***",logged.get(0).getParameters()[0]);
		a.mustDestroy();
		assertFalse(a.isUsable());
		try (TestServer second=TestServer.http()) {
			a.afterCreate(new AdapterProperties(),settings(second,"method","GET"),null,".");
			call(a,"txt","","querykey.k","v");
			assertEquals("/?k=v",second.uri);
		}
	}

	/**
	 * No method is set, so the call is a POST. An empty httpheader.Content-Type gives a value
	 * built from the payload type and encoding, while X-t passes through. The reply type xml and
	 * encoding ISO-8859-1 come from the response Content-Type. The JDK server's Headers normalises
	 * names to one capital and then lowercase, hence Content-type and Set-cookie.
	 */
	@Test public void postSendsBodyAndHeadersAndReplyTakesResponse() throws Exception {
		srv.respHeaders.add("Content-Type","application/xml; charset=ISO-8859-1");
		srv.respHeaders.add("Set-Cookie","a=1"); srv.respHeaders.add("Set-Cookie","b=2");
		srv.respBody="<r/>".getBytes(StandardCharsets.UTF_8);
		HTTAAdapter a=adapter(settings(srv));
		UPLTAdapterOutputStream r=call(a,"xml","<q/>","httpheader.X-t","t","httpheader.Content-Type","");
		assertEquals("POST",srv.method);
		assertEquals("<q/>",new String(srv.body,StandardCharsets.UTF_8));
		assertEquals("text/xml; charset=UTF-8",srv.headers.getFirst("Content-Type"));
		assertEquals("t",srv.headers.getFirst("X-t"));
		assertEquals("<r/>",new String(r.getData(),StandardCharsets.UTF_8));
		assertEquals("xml",r.getPlType());
		assertEquals("ISO-8859-1",r.getEncoding());
		assertEquals("application/xml; charset=ISO-8859-1",r.getProperties().get("httpheader.Content-type"));
		// The two Set-Cookie values are joined with ';' in one property; order is not asserted, so
		// sets are compared.
		assertEquals(Set.of("a=1","b=2"),Set.of(r.getProperties().get("httpheader.Set-cookie").split(";")));
		// httpheaders holds one URL-encoded name=value pair per header value, joined with '&'.
		assertTrue(Set.of(r.getProperties().get("httpheaders").split("&")).containsAll(Set.of("Set-cookie=a%3D1","Set-cookie=b%3D2","Content-type=application%2Fxml%3B+charset%3DISO-8859-1")));
		// A non-empty httpheader.Content-Type replaces the derived one.
		call(a,"xml","<q/>","httpheader.Content-Type","application/soap+xml");
		assertEquals("application/soap+xml",srv.headers.getFirst("Content-Type"));
	}

	/**
	 * The GET query is built in order: the query setting, then each querykey.* entry URL-encoded
	 * ("a b" to a+b, "1&2" to 1%262), then the ure body as it is; no request body is sent.
	 */
	@Test public void getPutsQueryKeysAndUreBodyIntoTheQuery() throws Exception {
		HTTAAdapter a=adapter(settings(srv,"method","get","query","x=1"));
		call(a,"ure","c=3&d=4","querykey.a b","1&2");
		assertEquals("GET",srv.method);
		assertEquals("/?x=1&a+b=1%262&c=3&d=4",srv.uri);
		assertEquals(0,srv.body.length);
	}

	/**
	 * Order of choice: a non-empty htta.returnpltypeforce (with htta.returnencoding), then the
	 * response Content-Type (text/plain gives txt, and its charset the encoding), then
	 * htta.returnpltypedefault, then bin.
	 */
	@Test public void replyTypeIsForcedDetectedOrDefaulted() throws Exception {
		srv.respHeaders.add("Content-Type","text/plain; charset=UTF-8");
		HTTAAdapter a=adapter(settings(srv));
		UPLTAdapterOutputStream r=call(a,"txt","","htta.returnpltypeforce","xml","htta.returnencoding","UTF-16");
		assertEquals("xml",r.getPlType()); assertEquals("UTF-16",r.getEncoding());
		r=call(a,"txt","","htta.returnpltypeforce","");
		assertEquals("txt",r.getPlType()); assertEquals("UTF-8",r.getEncoding());
		srv.respHeaders.clear(); srv.respBody="plain".getBytes(StandardCharsets.UTF_8);
		assertEquals("txt",call(a,"txt","","htta.returnpltypedefault","txt").getPlType());
		assertEquals("bin",call(a,"txt","").getPlType());
	}

	/**
	 * Only the value "true" for htta.reporterror turns an HTTP error into an httaError XML reply;
	 * no property, or "yes", throws. The body "missing <x>" reads back unchanged after the XML
	 * parse, so it was escaped on the way in.
	 */
	@Test public void errorsThrowOrBecomeHttaErrorReply() throws Exception {
		srv.status=404; srv.respBody="missing <x>".getBytes(StandardCharsets.UTF_8);
		HTTAAdapter a=adapter(settings(srv));
		UPLTAdapterOutputStream r=call(a,"txt","","htta.reporterror","true");
		assertEquals("xml",r.getPlType());
		Element e=xml(r);
		assertEquals("httaError",e.getTagName());
		assertEquals("404",e.getAttribute("HTTPcode"));
		assertEquals("Not Found",e.getAttribute("HTTPmsg"));
		assertEquals("missing <x>",e.getElementsByTagName("returnData").item(0).getTextContent());
		assertThrows(XcelleratorException.class,() -> call(a,"txt",""));
		assertThrows(XcelleratorException.class,() -> call(a,"txt","","htta.reporterror","yes"));
		// Proxy port "x" fails before any response, so HTTPcode is empty and exceptionMsg names
		// the NumberFormatException.
		r=call(adapter(settings(srv,"proxyHost","127.0.0.1","proxyPort","x")),"txt","","htta.reporterror","true");
		e=xml(r);
		assertEquals("",e.getAttribute("HTTPcode"));
		assertTrue(e.getElementsByTagName("exceptionMsg").item(0).getTextContent().contains("NumberFormatException"));
	}

	/**
	 * Ping needs no afterCreate: it takes its settings directly, sends HEAD and is ok for 200 but
	 * not for 500. A refused connection reports code -1 and the exception's class in the message.
	 */
	@Test public void pingIsOkFor2xxOnly() throws Exception {
		PingResult p=new HTTAAdapter().ping(new AdapterProperties(),settings(srv),".");
		assertEquals("HEAD",srv.method);
		assertTrue(p.isOk());
		assertEquals("HTTP-Code: 200; message: OK",p.getResultTxt());
		assertEquals("<httpcode>200</httpcode><resultmsg>OK</resultmsg>",p.getResultXmlFragment());
		srv.status=500;
		assertFalse(new HTTAAdapter().ping(new AdapterProperties(),settings(srv),".").isOk());
		// The settings are built while the server is up so they keep its port, which then refuses
		// connections.
		AdapterProperties closed=settings(srv); srv.close();
		p=new HTTAAdapter().ping(new AdapterProperties(),closed,".");
		assertFalse(p.isOk());
		assertTrue(p.getResultTxt().startsWith("HTTP-Code: -1; message: java.net.ConnectException"));
	}

	/**
	 * Basic auth sends "Basic " plus Base64 of "u:p", which is dTpw. Through a proxy, srv acts as
	 * the proxy and receives the absolute URI, so nothing needs to listen on destination port 1;
	 * Proxy-Authorization is Base64 of "pu:pp".
	 */
	@Test public void basicAuthenticationAndProxy() throws Exception {
		call(adapter(settings(srv,"authentification","Basic","user","u","password","p")),"txt","");
		assertEquals("Basic dTpw",srv.headers.getFirst("Authorization"));
		call(adapter(settings(srv,"destHost","localhost","destPort","1","destPath","/p","proxyHost","127.0.0.1","proxyPort",""+srv.port(),"proxyUser","pu","proxyPassword","pp")),"txt","");
		assertEquals("http://localhost:1/p",srv.uri);
		assertEquals("Basic cHU6cHA=",srv.headers.getFirst("Proxy-Authorization"));
		// an empty proxyPort means port 80, where nothing listens here
		PingResult p=new HTTAAdapter().ping(new AdapterProperties(),settings(srv,"proxyHost","127.0.0.1","proxyPort",""),".");
		// The message argument shows the actual ping text if the assertion fails.
		assertTrue(p.getResultTxt(),p.getResultTxt().startsWith("HTTP-Code: -1; message: java.net.ConnectException"));
	}

	/**
	 * keytool makes a self-signed RSA key for CN=localhost with a matching SAN, exports its
	 * certificate and imports it into a JKS trust store. The server uses the same key, trusts the
	 * same certificate and requires a client certificate. So one key store serves as both the
	 * server's identity and the adapter's client certificate.
	 */
	@Test public void httpsTrustsTheTrustStoreAndSendsTheClientCertificate() throws Exception {
		File dir=tmp.getRoot(), keys=new File(dir,"keys.p12"), trust=new File(dir,"trust.jks"), cert=new File(dir,"c.cer");
		keytool("-genkeypair","-alias","k","-keyalg","RSA","-dname","CN=localhost","-ext","SAN=dns:localhost","-validity","2","-keystore",keys.getPath(),"-storepass","secret");
		keytool("-exportcert","-alias","k","-keystore",keys.getPath(),"-storepass","secret","-file",cert.getPath());
		keytool("-importcert","-noprompt","-alias","k","-file",cert.getPath(),"-storetype","JKS","-keystore",trust.getPath(),"-storepass","secret");
		KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keys,"secret".toCharArray()),"secret".toCharArray());
		TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(KeyStore.getInstance(trust,"secret".toCharArray()));
		SSLContext ctx=SSLContext.getInstance("TLS"); ctx.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);
		HttpsServer hs=HttpsServer.create(new InetSocketAddress("127.0.0.1",0),0);
		hs.setHttpsConfigurator(new HttpsConfigurator(ctx) {public void configure(HttpsParameters p) {
			SSLParameters sp=ctx.getDefaultSSLParameters(); sp.setNeedClientAuth(true); p.setSSLParameters(sp);}});
		try (TestServer https=new TestServer(hs)) {
			// tls[5] is the trustStoreURI value, given first as a file URI and later as a plain
			// path; tls[7] is the authentification value; password also opens the key store.
			String[] tls={"destProtocol","https","destHost","localhost","trustStoreURI",trust.toURI().toString(),"authentification","x509","keyStoreURI",keys.getPath(),"password","secret"};
			HTTAAdapter a=adapter(settings(https,tls));
			call(a,"txt","x");
			assertEquals("x",new String(https.body,StandardCharsets.UTF_8));
			// The lambdas build their settings when assertThrows runs them, so they see the
			// changed array. With no trust store the self-signed server is not trusted; with no
			// x509 no client certificate is sent and the server's required client auth fails.
			tls[5]=""; assertThrows(XcelleratorException.class,() -> call(adapter(settings(https,tls)),"txt","x"));
			tls[5]=trust.getPath(); tls[7]=""; assertThrows(XcelleratorException.class,() -> call(adapter(settings(https,tls)),"txt","x"));
			// After mustDestroy the same adapter works over plain HTTP, so the TLS set-up does not
			// carry over.
			a.mustDestroy(); a.afterCreate(new AdapterProperties(),settings(srv),null,".");
			call(a,"txt","y");
			assertEquals("y",new String(srv.body,StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs the JDK's own keytool from java.home with its output shown; a non-zero exit fails the
	 * test.
	 */
	static void keytool(String... args) throws Exception {
		List<String> cmd=new ArrayList<>(List.of(System.getProperty("java.home")+"/bin/keytool")); cmd.addAll(List.of(args));
		assertEquals(0,new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}
}
