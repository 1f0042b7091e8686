/*
 * Gives the Apache HTTP client TLS sockets from one SSLContext, built on first use. Its trust
 * manager returns from both check methods without throwing, so the handshake goes on for any
 * certificate chain. createSocket() makes an unconnected socket, which connectSocket then binds,
 * connects and gives timeouts from the HttpParams. The four-argument createSocket layers TLS over
 * a socket that is already connected.
 */
package uk.co.cydenex.mobile.util.web.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets that accept the server's certificate unchecked, for testing against servers
 * without a trusted certificate. Never register it for production traffic.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext sslcontext;

	/**
	 * Built on the first call and reused by every later call on this factory.
	 */
	private SSLContext getSSLContext() throws IOException {
		if (sslcontext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// A null SecureRandom leaves the platform's default source of randomness in place.
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				sslcontext = context;
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
		return sslcontext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		// Takes the socket the caller passes, or else a new unconnected one from createSocket();
		// either way it must be an SSLSocket for the cast to succeed.
		SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());
		// Binds only when a local address or a positive port is asked for; a negative port then
		// becomes 0, which means any free port.
		if (localAddress != null || localPort > 0) {
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// Both timeouts come from the params in milliseconds, and 0 means no limit.
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslsock;
	}

	/**
	 * Every socket this factory makes is TLS, so the argument is not examined.
	 */
	public boolean isSecure(Socket socket) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
