// Stand-in for the host's SSL factory: a TLS socket factory from a trust store and, for a client certificate, a key store.
package com.sap.b1i.xcellerator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class B1iSSLFactory {
	private final SSLSocketFactory factory;

	/** An empty or null store URI leaves that side to the JVM's default; a URI is a URL or a file path. */
	public B1iSSLFactory(String user, String keyStoreURI, String password, String trustStoreURI, String trustStorePassword) throws XcelleratorException {
		try {
			KeyManager[] km=null; TrustManager[] tm=null;
			if (keyStoreURI!=null&&keyStoreURI.length()>0) {
				KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(load(keyStoreURI,password),password.toCharArray()); km=kmf.getKeyManagers();
			}
			if (trustStoreURI!=null&&trustStoreURI.length()>0) {
				TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(load(trustStoreURI,trustStorePassword)); tm=tmf.getTrustManagers();
			}
			SSLContext ctx=SSLContext.getInstance("TLS");
			ctx.init(km,tm,null);
			factory=ctx.getSocketFactory();
		}
		catch (GeneralSecurityException|IOException ex) {throw new XcelleratorException(ex);}
	}

	private static KeyStore load(String uri, String password) throws GeneralSecurityException, IOException {
		KeyStore ks=KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in;
		try {in=new URL(uri).openStream();} catch (MalformedURLException ex) {in=new FileInputStream(uri);}
		try (InputStream s=in) {ks.load(s,password==null?null:password.toCharArray());}
		return ks;
	}

	public SSLSocketFactory getFactory() {return factory;}
}
