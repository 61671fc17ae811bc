/*
 * Sends one outbound HTTP or HTTPS request per message and turns the response into the reply
 * payload. afterCreate or ping runs initialize to build the base URL, proxy and SSL settings from
 * the instance settings. call then adds per-message query parameters and request headers taken
 * from payload properties prefixed querykey. and httpheader., opens the connection through open,
 * streams the body for POST, PUT and TRACE, and copies the response type, headers and body into
 * the reply. Failures go to handleError, which either rethrows or writes an httaError XML reply;
 * mustDestroy clears url, which makes isUsable false and lets the next initialize rebuild
 * everything.
 */
package com.sap.b1i.xcl_htta;

import com.sap.b1i.bizprocessor.BasicMessageInternal;
import com.sap.b1i.bizprocessor.PLTConvPool;
import com.sap.b1i.bizprocessor.Utilities;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.Encryptor;
import com.sap.b1i.utilities.ExpandEntities;
import com.sap.b1i.utilities.PackageLogger;
import com.sap.b1i.utilities.XMLTagAssembler;
import com.sap.b1i.xcellerator.AdapterCallback;
import com.sap.b1i.xcellerator.AdapterProperties;
import com.sap.b1i.xcellerator.B1iSSLFactory;
import com.sap.b1i.xcellerator.IPOStepURI;
import com.sap.b1i.xcellerator.PassiveBiDirInteractionUPLT;
import com.sap.b1i.xcellerator.PingResult;
import com.sap.b1i.xcellerator.UPLTAdapterInputStream;
import com.sap.b1i.xcellerator.UPLTAdapterOutputStream;
import com.sap.b1i.xcellerator.XcelleratorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HTTAAdapter implements PassiveBiDirInteractionUPLT {
	private String destProtocol;
	private String destHost;
	private String destPort;
	private String destPath;
	private String query;
	private String proxyHost;
	private String proxyPort;	
	private String proxyUser;
	private String proxyPassword;	
	private String method;
	private String authentification;
	private String user;
	private String password;
	private String trustStoreURI;
	private String keyStoreURI;
	private String user2query;
	private String password2query;
	/**
	 * True once urlString already holds a '?', so any further parameter must start with '&'
	 * instead.
	 */
	private boolean hasQuery=false;
	private String  urlString=null;
	private URL url=null;
	/**
	 * Set only for https destinations in initialize; null leaves the connection's default socket
	 * factory in place.
	 */
	private SSLSocketFactory sslSocketFactory=null;
	

	private static Logger logger = PackageLogger.getLogger("com.sap.b1i.xcellerator", "XcelleratorMsgs");
	
	/**
	 * Relies on initialize having set method, urlString and url; every failure inside is routed to
	 * handleError, so the caller sees either a reply or an XcelleratorException.
	 */
	public void call(UPLTAdapterInputStream callPayload,UPLTAdapterOutputStream replyPayload,IPOStepURI currUri, DBLayer.DBConnection dbConn) throws XcelleratorException {
		// Property names keep their prefix here; it is stripped later with substring(9) and
		// substring(11), the lengths of "querykey." and "httpheader.".
		Vector queryPars= new Vector(), httpHeaders=new Vector();
		String properties[]=callPayload.enumProperties();
		if (properties.length>0) 
			for (int i=0;i<properties.length;i++) {
				if (properties[i].startsWith("querykey.")) queryPars.add(properties[i]);
				else if (properties[i].startsWith("httpheader.")) httpHeaders.add(properties[i]);
			}

		URL currUrl=null;
		boolean appendToQuery=false;
		if (queryPars.size()>0) appendToQuery=true;
		// A payload of type "ure" sent with GET is taken as a ready-made query string, so the URL
		// is rebuilt even when no querykey property exists.
		if (callPayload.getPlType().equals("ure")&&method.equals("GET")) appendToQuery=true;
		if (appendToQuery) {
			try {
				StringBuffer resUrl = new StringBuffer(this.urlString);
				if (this.hasQuery) resUrl.append("&");
				else resUrl.append("?");
				Iterator it = queryPars.iterator();
				boolean first=true; 
				while (it.hasNext()) {
					if (!first) resUrl.append("&");
					first=false;
					String currProp=(String)it.next();
					String key=currProp.substring(9); 
					String value=callPayload.getProperty(currProp);
					resUrl.append(encode(key));
					resUrl.append("=");
					resUrl.append(encode(value));
				}
				if (callPayload.getPlType().equals("ure")&&method.equals("GET")) {
					byte[] buffer=new byte[8096];
					ByteArrayOutputStream ostr=new ByteArrayOutputStream();
					// The whole body is read and appended as UTF-8 text without further encoding;
					// querykey.b=1 plus body "c=2" gives "?b=1&c=2".
					while (callPayload.availableNext()>0) {int read=callPayload.readData(buffer); ostr.write(buffer,0,read);}
					ostr.close(); String qStr=new String(ostr.toByteArray(),"UTF-8"); 
					// first is false only when at least one querykey pair was written, so the body
					// text is separated from it by '&'.
					if (first==false) resUrl.append("&"); resUrl.append(qStr); ostr=null;
				}

				currUrl=new URL(resUrl.toString());
			}
			catch(MalformedURLException ex) {handleError(ex,null,callPayload,replyPayload);return;}
			catch (IOException ex) {handleError(ex,null,callPayload,replyPayload);return;}
			catch (Throwable th) {handleError(th,null,callPayload,replyPayload);return;}
		}
		else currUrl=this.url;
		
		HttpURLConnection urlConn=null;
		InputStream istr=null;
		OutputStream ostr=null;
		try {
			boolean explicitContentHeader=false;
			urlConn = open(currUrl); 
			// Output is enabled for every method, including GET, although a body is written only
			// for POST, PUT and TRACE.
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod(this.method);
			// The cast holds because the factory exists only for https destinations, and every
			// request URL starts from urlString.
			if (this.sslSocketFactory!=null) ((HttpsURLConnection)urlConn).setSSLSocketFactory(this.sslSocketFactory);

			if (httpHeaders.size()>0) {
				Iterator it = httpHeaders.iterator();  
				while (it.hasNext()) {
					String currProp=(String)it.next(); 
					String key=currProp.substring(11); 
					String value=callPayload.getProperty(currProp);
					String loKey=key.toLowerCase(Locale.ENGLISH);
					// An empty Content-Type header is skipped so the payload's own MIME type is
					// used; a non-empty one stops the generated header at the Content-type step.
					if (loKey.equals("content-type")) {if (value.length()<=0) continue; else explicitContentHeader=true; }
					urlConn.setRequestProperty(key,value); 
				}
			}

			byte[] buffer=new byte[8096];
			if (this.method.equals("POST")||this.method.equals("PUT")||this.method.equals("TRACE")) {
				// Example: MIME type text/xml with encoding UTF-8 gives "text/xml; charset=UTF-8".
				StringBuffer contentType=new StringBuffer(); contentType.append(callPayload.getFullMIMEType()); 
				if (callPayload.getEncoding()!=null) {contentType.append("; charset="); contentType.append( callPayload.getEncoding()); }
				if (explicitContentHeader==false) urlConn.setRequestProperty("Content-type",contentType.toString());
				ostr = urlConn.getOutputStream();
				while (callPayload.availableNext()>0) {int read=callPayload.readData(buffer); ostr.write(buffer,0,read);}
				ostr.close(); ostr=null;
			}
			
			
			// For an error status this throws IOException, and handleError then receives urlConn
			// so it can read the status line and error body.
			istr = urlConn.getInputStream();
			
			String enforce = callPayload.getProperty("htta.returnpltypeforce"); 
			String retEnc = callPayload.getProperty("htta.returnencoding");
			// Reply type precedence: non-empty htta.returnpltypeforce, then the response
			// Content-Type, then a type guessed from the stream, then non-empty
			// htta.returnpltypedefault, else "bin"; htta.returnencoding is applied only with the
			// forced or default type.
			if (enforce!=null) { if (enforce.length()>0) { replyPayload.statePlType(enforce); if (retEnc!=null) replyPayload.stateEncoding(retEnc);}else enforce=null;		}
			if (enforce==null) {
				String mimeType = urlConn.getContentType();
				if (mimeType==null) mimeType=URLConnection.guessContentTypeFromStream(istr);
				if (mimeType==null) {
					String defaulting = callPayload.getProperty("htta.returnpltypedefault");
					if (defaulting!=null) { if (defaulting.length()>0) { replyPayload.statePlType(defaulting); if (retEnc!=null) replyPayload.stateEncoding(retEnc);}
					else replyPayload.statePlType("bin"); } else replyPayload.statePlType("bin");
				}else {
					String lowerCase = mimeType.toLowerCase(Locale.ENGLISH);
					final String CHARSET="charset=";
					int encodingStart=lowerCase.indexOf(CHARSET);
					if (encodingStart!=-1) {
						// Example: "text/xml; charset=UTF-8; x=y" leaves "UTF-8; x=y", and the
						// tokenizer on space and ';' keeps "UTF-8".
						retEnc=mimeType.substring(encodingStart+CHARSET.length()); 
						StringTokenizer stk = new StringTokenizer(retEnc," ;");
						if (stk.hasMoreElements()) retEnc=stk.nextToken();  
					}else retEnc=null;
					// The converter pool maps the full MIME string to a payload type, which
					// becomes the reply type.
					PLTConvPool pool = BasicMessageInternal.getPLTConverterPool(); PLTConvPool.ConvNode node = pool.getConvByMimeType(mimeType,true);
					replyPayload.statePlType(node.plType);
					if (retEnc!=null) replyPayload.stateEncoding(retEnc);
				}
			}
			// httpheaders collects every response header value as an encoded name=value pair
			// joined by '&', so a repeated header name appears once per value.
			StringBuffer httpHeadersS = new StringBuffer();
			boolean outerFirst=true; 
			Map headers = urlConn.getHeaderFields(); Set entries = headers.entrySet(); Iterator it = entries.iterator();
			while(it.hasNext()) {
				Map.Entry curr = (Map.Entry)it.next();
				if (curr==null) continue;
				// HttpURLConnection lists the status line under a null key; it and empty names are
				// skipped.
				String headerName = (String)curr.getKey(); if (headerName==null||headerName.length()==0 ) continue;
				List values  = (List)curr.getValue(); 
				StringBuffer valueList = new StringBuffer();
				boolean innerFirst=true;
				Iterator it2 = values.iterator(); 
				while (it2.hasNext()) {
					// '&' precedes every pair except the first one written across all headers.
					if (outerFirst==false||innerFirst==false) httpHeadersS.append("&"); outerFirst=false;
					String currVal = (String)it2.next();	if (currVal==null) currVal="";				
					if (innerFirst==true) innerFirst=false; else {
						if (headerName.toLowerCase(Locale.ENGLISH).equals("set-cookie")) valueList.append(";"); 
						else valueList.append(",");
					}
					valueList.append(currVal);
					httpHeadersS.append(Utilities.encode(headerName)); httpHeadersS.append("="); httpHeadersS.append(Utilities.encode(currVal));
				}
				// Multiple values of one header are joined with ';' for Set-Cookie and ','
				// otherwise, and stored as httpheader.<name>.
				replyPayload.setProperty("httpheader."+headerName,valueList.toString());
			}
			replyPayload.setProperty("httpheaders",httpHeadersS.toString());
			int read=0;
			// The body is copied in 8096-byte chunks until read returns zero or -1.
			do {read=istr.read(buffer); if (read>0) replyPayload.appendData(buffer,0,read);}while(read>0);
			istr.close(); istr=null;
		}
		catch(IOException ex) {handleError(ex,urlConn,callPayload,replyPayload); return;} 
		catch (Throwable ex) {handleError(ex,urlConn,callPayload,replyPayload); return;} 
		finally {
			// Closes streams left open when an exception skipped the normal close; errors on close
			// are ignored.
			try{if (ostr!=null) ostr.close(); if (istr!=null) istr.close();}catch(IOException ex){} 
			ostr=null; istr=null; urlConn=null;
		}
		
	}

	/**
	 * Unless htta.reporterror is exactly "true" the cause is wrapped and thrown; otherwise the
	 * error becomes an httaError document in the reply and call returns normally.
	 */
	private void handleError(Throwable ex,HttpURLConnection ucn,UPLTAdapterInputStream in,UPLTAdapterOutputStream out) throws XcelleratorException{
		String report = in.getProperty("htta.reporterror");
		if (report==null) throw new XcelleratorException(ex);
		if (report.equals("true")==false) throw new XcelleratorException(ex);
		XMLTagAssembler xml = new XMLTagAssembler("httaError","","xmlns=\"urn:com.sap.b1i.xcellerator:upltdoc\"",2000);
		// -1 stays when there is no connection or no status could be read, and the HTTPcode
		// attribute is then empty.
		int errCode=-1; try {if (ucn!=null) errCode=ucn.getResponseCode();}catch(IOException io){} 
		String errCodeStr=""; if (errCode!=-1) errCodeStr=errCode + "";	xml.appendAttribute("HTTPcode",errCodeStr);
		String responseMsg=null; try {if (ucn!=null) responseMsg=ucn.getResponseMessage();}catch(IOException io){}
		if (responseMsg==null) responseMsg="";	xml.appendAttribute("HTTPmsg",responseMsg);
		XMLTagAssembler exMsg = xml.attachTag("exceptionMsg"); exMsg.appendContent(ex.toString());exMsg.close();
		XMLTagAssembler retData = xml.attachTag("returnData");
		String retDataStr="";  
		// getErrorStream yields data only after the server answered with an error status and a
		// body.
		InputStream err=(ucn!=null)?ucn.getErrorStream():null; 
		if (err!=null) {
			String mimeType = ucn.getContentType();
			int read = 0;
			byte[] buffer = new byte[8096];
			ByteArrayOutputStream oStr = new ByteArrayOutputStream();
			try{
				do {read=err.read(buffer); if (read>0) oStr.write(buffer,0,read);} while (read>0);
				oStr.close();err.close();
			}
			catch(IOException iex){}
			// The error body is decoded with the charset of its Content-Type, else with the
			// platform default charset.
			err=null; retDataStr= oStr.toString();
			// 8 is the length of "charset="; "text/html; charset=ISO-8859-1" decodes with
			// ISO-8859-1, and an unknown charset keeps the default decoding.
			int cs=(mimeType!=null)?mimeType.toLowerCase(Locale.ENGLISH).indexOf("charset="):-1;
			if (cs!=-1) {StringTokenizer stk=new StringTokenizer(mimeType.substring(cs+8)," ;"); try{if (stk.hasMoreTokens()) retDataStr=oStr.toString(stk.nextToken());}catch(UnsupportedEncodingException ue){} }
		}
		retData.appendContent(retDataStr);retData.close(); 
		xml.close(); 
		String result=xml.getResult().toString(); 
		// UTF-8 is a charset every Java platform supports, so the document bytes are produced and
		// the reply typed as xml.
		byte[] retDoc=null; try {retDoc=result.getBytes("UTF-8");}catch(UnsupportedEncodingException io){} 
		if (retDoc!=null) {
			out.statePlType("xml"); 
			out.appendData(retDoc);
		}
	} 
	/**
	 * Only the instance settings are used; global settings, callback and base directory are
	 * ignored.
	 */
	public void afterCreate(AdapterProperties globalSettings, AdapterProperties instanceSettings, AdapterCallback callback, String baseDir) throws XcelleratorException {
		initialize(instanceSettings);
	}
	
	private void initialize(AdapterProperties instanceSettings) throws XcelleratorException {
		// Settings are read once; a later call is a no-op until mustDestroy sets url back to null.
		if (this.url!=null) return; 
		this.hasQuery=false; this.sslSocketFactory=null;
		this.destProtocol = instanceSettings.getProperty("destProtocol","http");
		this.destHost = instanceSettings.getProperty("destHost","localhost"); 
		this.destPort = instanceSettings.getProperty("destPort","80");
		this.destPath = instanceSettings.getProperty("destPath","");
		this.query = instanceSettings.getProperty("query","");
		this.proxyHost = instanceSettings.getProperty("proxyHost","");
		this.proxyPort = instanceSettings.getProperty("proxyPort","");
		this.proxyUser = instanceSettings.getProperty("proxyUser","");
		this.proxyPassword = instanceSettings.getProperty("proxyPassword","");
		this.method = instanceSettings.getProperty("method","POST");	this.method=method.toUpperCase(Locale.ENGLISH);
		this.authentification = instanceSettings.getProperty("authentification","");
		this.user = instanceSettings.getProperty("user","");
		this.password = instanceSettings.getProperty("password","");
		this.trustStoreURI = instanceSettings.getProperty("trustStoreURI","");
		this.keyStoreURI = instanceSettings.getProperty("keyStoreURI","");
		this.user2query = instanceSettings.getProperty("user2query","");
		this.password2query = instanceSettings.getProperty("password2query","");

		StringBuffer dst=new StringBuffer();
		dst.append(destProtocol.toLowerCase(Locale.ENGLISH)); dst.append("://"); 
		dst.append(destHost);
		// An empty destPort leaves the scheme's default port.
		if (destPort.length()>0) {dst.append(":");dst.append(destPort);}
		if (destPath.length()>0) {
			if (destPath.startsWith("/")==false) dst.append("/");
			dst.append(destPath);
		}
		if (query.length()>0) {dst.append("?");	dst.append(query); hasQuery=true;	}
		if (user2query.length()>0) {
			if (hasQuery) dst.append("&"); else dst.append("?"); dst.append(user2query);dst.append("=");dst.append(encode(user));hasQuery=true;
		}
		if (password2query.length()>0) {
			if (hasQuery) dst.append("&"); else dst.append("?"); dst.append(password2query);dst.append("=");dst.append(encode(password));hasQuery=true;
		}
		
		this.urlString=dst.toString();

		if (logger.isLoggable(Level.FINE)) {
					String logUrl=urlString;
					// keep the password passed in the query out of the log
					if (password2query.length()>0) logUrl=logUrl.replace(password2query+"="+encode(password),password2query+"=***");
					logger.log(Level.FINE,"094",logUrl);
					logger.log(Level.FINE,"095",method+"/"+authentification+"/"+proxyHost+":"+proxyPort+"/"+proxyUser+"/"+user); 
		}

		try {
			// This sets a JVM-wide property on each initialize, so it affects every connection the
			// process opens without an explicit proxy.
			System.setProperty("java.net.useSystemProxies","true");
			this.url=new URL(this.urlString);
		}
		catch(MalformedURLException ex) {throw new XcelleratorException(ex);}
		
		if (this.destProtocol.equalsIgnoreCase("https")) {
			String ksu = null; 
			// The key store is passed only for x509 authentication; user and password reach
			// B1iSSLFactory in every https case.
			if (this.authentification.equalsIgnoreCase("x509")) ksu=this.keyStoreURI;
			B1iSSLFactory fac = new B1iSSLFactory(this.user,ksu,this.password,this.trustStoreURI,null);
			this.sslSocketFactory = fac.getFactory();
		}
	}
	
	/**
	 * Uses an explicit HTTP proxy only when proxyHost is set; a non-numeric proxyPort throws
	 * NumberFormatException, which call reports through handleError.
	 */
	private HttpURLConnection open(URL curr) throws IOException {
		HttpURLConnection urlConn=null;
		if (this.proxyHost.length()>0) { 
			// An empty proxyPort means 80, the default HTTP port.
			int port=80;
			if (this.proxyPort.length()>0) port=Integer.parseInt(this.proxyPort);
			Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(this.proxyHost,port));
			urlConn = (HttpURLConnection)curr.openConnection(proxy); 
			// Proxy credentials go as Basic Base64 of "proxyUser:proxyPassword" whenever proxyUser
			// is non-empty.
			if (this.proxyUser.length()>0) urlConn.setRequestProperty("Proxy-Authorization","Basic "+Encryptor.encodeBase64(this.proxyUser+":"+this.proxyPassword));
		}
		else  urlConn = (HttpURLConnection)curr.openConnection();
  
		// The server Authorization header is added only when authentification equals "basic",
		// ignoring case; other modes add nothing here.
		if (this.authentification.length()>0&&this.authentification.toLowerCase(Locale.ENGLISH).equals("basic")) 
			urlConn.setRequestProperty("Authorization","Basic "+Encryptor.encodeBase64(this.user+":"+this.password));
		return urlConn;
	}
	
	/**
	 * Form-style encoding in UTF-8, so a space becomes '+' and '&' becomes %26.
	 */
	private String encode(String in) throws XcelleratorException {
			try{return URLEncoder.encode(in,"UTF-8");}
			catch(UnsupportedEncodingException ex) {throw new XcelleratorException(ex);}
	}
	
	/**
	 * Only url is cleared; the other fields keep their values until initialize overwrites them.
	 */
	public void mustDestroy() throws XcelleratorException { this.url=null; }
	
	public boolean isUsable() {	return (this.url!=null); }
	
	/**
	 * redo and undo do nothing, so a call cannot be replayed or reversed through this adapter.
	 */
	public void redo(Object redoInfo) throws XcelleratorException {}
	
	public void undo(Object undoInfo) throws XcelleratorException {}

	/**
	 * Sends HEAD to the base URL without querykey extras; an IOException yields a failed result
	 * with code -1 instead of an exception.
	 */
	public PingResult ping(AdapterProperties glbSettings, AdapterProperties instSettings, String baseDir) throws XcelleratorException {
		this.initialize(instSettings);
	
		HttpURLConnection urlConn=null;
		String resMsg=null;
		int httpCode=-1;
		try {
			urlConn = open(this.url);
			if (this.sslSocketFactory!=null) ((HttpsURLConnection)urlConn).setSSLSocketFactory(this.sslSocketFactory);
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod("HEAD");
			httpCode=urlConn.getResponseCode();
			resMsg=urlConn.getResponseMessage();
		}
		catch(IOException ex) {urlConn=null; return setPingResult(-1,ex.toString());}
		catch (Throwable ex) {urlConn=null; throw ex;}
		
		urlConn=null;
		return setPingResult(httpCode,resMsg);
	}
	
		private PingResult setPingResult(int httpCode,String msg) throws XcelleratorException {
		// Only codes 200 to 299 count as success, so a redirect such as 301 or the -1 from a
		// failed connection is reported as failure.
		boolean wasOk=false;	if (httpCode>= 200&&httpCode<300) wasOk=true;
		PingResult res = new PingResult(wasOk);
		StringBuffer resMsg=new StringBuffer();											
		resMsg.append("HTTP-Code: "+httpCode); 	resMsg.append("; message: ");		
		if (msg!=null) resMsg.append(msg);
		res.setResultTxt(resMsg.toString());
		StringBuffer resBuf=new StringBuffer();
		resBuf.append("<httpcode>");	resBuf.append(httpCode);
		resBuf.append("</httpcode><resultmsg>");
		// Entities are expanded only for the XML fragment; the plain result text keeps the raw
		// message.
		if (msg!=null) resBuf.append(ExpandEntities.expandEntities(msg));
		resBuf.append("</resultmsg>"); 
		res.setResultXmlFragment(resBuf.toString());
		return res;
	}

	
	public String adapterName() {return "HTTA";	}	
	public String getVersion() {return "1.4.0"; }
	/**
	 * Accepts every requested version string.
	 */
	public boolean isCompatibleTo(String version) { return true; }

}
