/*
 * An Apache HttpClient SSL socket factory whose sockets come from its own TLS context, not from
 * the truststore passed to the superclass. That context's trust manager first runs the platform's
 * X.509 validation, then limits the accepted key-exchange types and checks the leaf certificate's
 * validity dates. Both overridden createSocket methods delegate to this context, so its checks
 * govern the sockets they return.
 */
package com.soldatra.clicksmartapp.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustingSocketFactory extends SSLSocketFactory {
  
    /**
     * Initialised before the constructor body runs, so init below acts on it; getInstance may
     * throw NoSuchAlgorithmException, which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
    
    public TrustingSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    	super(truststore);
    	
    	// Fetched once and captured by the anonymous manager, so every server check delegates to
    	// the same platform instance.
    	final X509TrustManager platformTrustManager = platformTrustManager();
    	TrustManager tm = new X509TrustManager() {  
            public void checkClientTrusted(X509Certificate[] chain, String authType) {  
            	
            }  
  
            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {  
            	
				// Null or empty input throws IllegalArgumentException rather than
				// CertificateException.
				if (certificates == null || certificates.length == 0) {
					throw new IllegalArgumentException("Certificate is null or empty");
				}

				if (authType == null || authType.length() == 0) {
					throw new IllegalArgumentException("Authtype is null or empty");
				}

				// Platform chain validation runs first, and the checks below only narrow what it
				// accepts.
				platformTrustManager.checkServerTrusted(certificates, authType);

				// Seven names pass here, three more than the matching check in JsonRpcClient:
				// DHE_RSA, GENERIC and UNKNOWN.
				if (!(authType.equalsIgnoreCase("ECDHE_RSA")
						|| authType.equalsIgnoreCase("ECDHE_ECDSA")
						|| authType.equalsIgnoreCase("RSA") 
						|| authType.equalsIgnoreCase("ECDSA")
						|| authType.equalsIgnoreCase("DHE_RSA")
						|| authType.equalsIgnoreCase("GENERIC")
						|| authType.equalsIgnoreCase("UNKNOWN"))) {

					throw new CertificateException("Certificate is not trust");
				}

				try	{
					// Only the leaf certificate's validity dates are checked against the current
					// time.
					certificates[0].checkValidity();
				} catch (Exception e) {
					throw new CertificateException("Certificate is not valid or trusted");
				}
            }  
  
            public X509Certificate[] getAcceptedIssuers() {  
                return platformTrustManager.getAcceptedIssuers();  
            }  
        };  
  
        // Null key managers and a null random source make init use the defaults, and the custom
        // manager is the only trust manager installed.
        sslContext.init(null, new TrustManager[] { tm }, null);  
    }
    
    private static X509TrustManager platformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager manager : tmf.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }
    
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      // Wraps an already-open socket in TLS from this context, passing host and port on for the
      // session.
      return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
    
    @Override
    public Socket createSocket() throws IOException {
      return sslContext.getSocketFactory().createSocket();
    }
}
