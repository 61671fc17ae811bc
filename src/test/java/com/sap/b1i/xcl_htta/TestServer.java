/*
 * Wraps a JDK HttpServer or HttpsServer, and the constructor registers one handler for every path
 * and starts it. The handler runs on a server thread and stores the request in volatile fields,
 * which the test reads after its call returns. It answers with the status, headers and body the
 * test set beforehand.
 */
package com.sap.b1i.xcl_htta;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** An HTTP(S) server on 127.0.0.1 that records the last request and answers as set. */
class TestServer implements AutoCloseable {
	final HttpServer server;
	volatile String method, uri;
	volatile Headers headers;
	volatile byte[] body;
	int status=200;
	final Headers respHeaders=new Headers();
	byte[] respBody=new byte[0];

	TestServer(HttpServer server) {
		this.server=server;
		server.createContext("/",this::handle);
		server.start();
	}

	/**
	 * Port 0 lets the system pick a free port; port() reads the one actually bound.
	 */
	static TestServer http() throws IOException {return new TestServer(HttpServer.create(new InetSocketAddress("127.0.0.1",0),0));}

	int port() {return server.getAddress().getPort();}

	private void handle(HttpExchange ex) throws IOException {
		// The body is read completely before the response is sent.
		method=ex.getRequestMethod(); uri=ex.getRequestURI().toString(); headers=ex.getRequestHeaders(); body=ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().putAll(respHeaders);
		// An empty response body passes -1, so no body is sent; otherwise its exact length is
		// declared.
		ex.sendResponseHeaders(status,respBody.length==0?-1:respBody.length);
		ex.getResponseBody().write(respBody);
		ex.close();
	}

	/**
	 * Stops at once, without waiting for open exchanges.
	 */
	public void close() {server.stop(0);}
}
