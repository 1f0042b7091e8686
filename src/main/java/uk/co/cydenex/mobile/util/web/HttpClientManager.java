/*
 * Lazily builds one shared Apache HttpClient and returns the same instance on every later call;
 * getHttpClient is synchronized, so two concurrent first calls cannot build two clients. It
 * registers three schemes: plain http on port 80, https on 443 with browser-compatible host name
 * checks, and httpins on 443 through EasySSLSocketFactory. Connections are pooled through a
 * thread-safe manager so the single client can be shared across threads.
 */
package uk.co.cydenex.mobile.util.web;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import uk.co.cydenex.mobile.util.web.ssl.EasySSLSocketFactory;

public class HttpClientManager {

	public static final String DEFAULT_PROTOCOL = "http";
	/**
	 * This is not a standard scheme; a URL must use this name to be routed through
	 * EasySSLSocketFactory.
	 */
	public static final String INSECURE_TESTING_PROTOCOL = "httpins";
	public static final String SECURE_PROTOCOL = "https";

	public static final int DEFAULT_PORT = 80;
	public static final int SECURE_PORT = 443;
	
	private static HttpClient httpClient=null;
	
	public static synchronized HttpClient getHttpClient() {
		if(httpClient!=null) {
			return httpClient;
		} else {
			HttpParams params = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			
			schemeRegistry.register(new Scheme(DEFAULT_PROTOCOL, PlainSocketFactory.getSocketFactory(), DEFAULT_PORT));
			
			SSLSocketFactory ssl = SSLSocketFactory.getSocketFactory();
			ssl.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme(SECURE_PROTOCOL, ssl, SECURE_PORT));

			// Scheme for testing against servers without a trusted certificate
			EasySSLSocketFactory untrustedssl = new EasySSLSocketFactory(); 
			schemeRegistry.register(new Scheme(INSECURE_TESTING_PROTOCOL,untrustedssl , SECURE_PORT));

			ThreadSafeClientConnManager tscm = new ThreadSafeClientConnManager(params,schemeRegistry);
			
			// Limits the pool to five connections for each route.
			params.setParameter("http.conn-manager.max-per-route",new ConnPerRouteBean(5));
			
			httpClient = new DefaultHttpClient(tscm,params);

			return httpClient;
		}
	}
}
