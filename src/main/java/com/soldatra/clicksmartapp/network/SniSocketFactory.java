/*
 * Socket factory for Apache HttpClient's layered scheme that opens an SSL socket to a host with
 * only protocols not named SSL enabled, SNI set to that host, and the peer checked by a strict
 * hostname verifier. The work happens in the layered createSocket; isSecure reports true only for
 * a connected SSLSocket.
 */
package com.soldatra.clicksmartapp.network;

import android.annotation.TargetApi;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

public class SniSocketFactory implements LayeredSocketFactory {

	private static final HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();
	private final boolean secureFlag = false;
	private final String hostName = null;

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException,
			ConnectTimeoutException {

		return null;
	}

	@Override
	public Socket createSocket() throws IOException {

		return null;
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		if (sock instanceof SSLSocket) {
			return sock.isConnected();
		}
		return false;
	}

	/**
	 * The passed socket is closed only when autoClose is set and is never reused; a new SSL socket
	 * connects straight to the resolved host and port, with a handshake timeout of 0, meaning
	 * none.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

		// insure socket is close
		if (autoClose) {
			socket.close();
		}

		// creating SSL socket
		SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
		SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(host), port );

		// enabling all supported TLS protocols
		sslSocket.setEnabledProtocols(tlsProtocols(sslSocket.getSupportedProtocols()));

		// enabling SNI extensions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// From API 17 the platform factory sets the SNI host name; older versions try
			// setHostname by reflection and, if that fails, only log and go on without SNI.
			sslSocketFactory.setHostname(sslSocket, host);
		} else {
			try {
				Method setHostnameMethod = sslSocket.getClass().getMethod("setHostname", String.class);
				setHostnameMethod.invoke(sslSocket, host);
			} catch (Exception e) {
				Log.d(SniSocketFactory.class.getSimpleName(), "SNI not usable: " + e);
			}
		}

		// verifying host just to be sure we are securely communicating
		SSLSession session = sslSocket.getSession();
		if (!hostnameVerifier.verify(host, session)) {
			sslSocket.close();
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
		}

		return sslSocket;
	}

	/**
	 * Keeps every supported protocol whose name does not start with "SSL", ignoring case, in the
	 * original order, e.g. {"SSLv3", "TLSv1", "TLSv1.2"} gives {"TLSv1", "TLSv1.2"}.
	 */
	private static String[] tlsProtocols(String[] supported) {
		List<String> protocols = new ArrayList<String>();
		for (String protocol : supported) {
			if (!protocol.toUpperCase(Locale.US).startsWith("SSL")) {
				protocols.add(protocol);
			}
		}
		return protocols.toArray(new String[protocols.size()]);
	}
}
