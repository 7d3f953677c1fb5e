/*
 * Builds a JSON-RPC 2.0 request from named parameters, posts it over HTTPS and returns the reply
 * parsed as a JSONObject. A caller sets up one instance through the setters and put*Param methods,
 * then calls execute. execute serialises the stored state with buildPayload and sends it on the
 * calling thread, blocking until the reply has been read. The parameter maps keep insertion order
 * and nothing here clears them, so a reused client resends its earlier parameters. On platforms up
 * to KitKat, the TLS context gets a trust manager that adds extra checks on top of the platform's
 * own.
 */
package com.soldatra.clicksmartapp.network;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lib.http.request.auth.basic.credentials.encoding.CredentialsEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonRpcClient {
	private String url;
	private String method;
	private String credentials;
	
	/**
	 * Sent as the "id" member, and stays 0 unless setRequestId is called.
	 */
	private int requestId;
	
	private LinkedHashMap<String, Integer> intParams;
	private LinkedHashMap<String, int[]> intArrayParams;
	
	private LinkedHashMap<String, Long> longParams;
	private LinkedHashMap<String, long[]> longArrayParams;
	
	
	private LinkedHashMap<String, String> stringParams;
	
	
	public JsonRpcClient() {
		// The default endpoint comes from Application; setUrl replaces it if called before
		// execute.
		url = Application.getServerUrl(-1);
		
		intParams = new LinkedHashMap<String, Integer>();
		intArrayParams = new LinkedHashMap<String, int[]>();
		longParams = new LinkedHashMap<String, Long>();
		longArrayParams = new LinkedHashMap<String, long[]>();
		stringParams = new LinkedHashMap<String, String>();
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setCredentials(String credentials) {
		// Stored already encoded; execute sends it as "Basic " plus this value, and a null or
		// empty value means no authorization header is sent.
		this.credentials = CredentialsEncoder.encode(credentials);
	}
	
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
	
	public void putStringParam(String paramName, String paramValue) {
		// A repeated name replaces the earlier value but keeps its original position.
		stringParams.put(paramName, paramValue);
	}
	
	public void putIntParam(String paramName, int paramValue) {
		intParams.put(paramName, paramValue);
	}
	
	public void putLongParam(String paramName, long paramValue) {
		longParams.put(paramName, paramValue);
	}
	
	public void putLongArrayParam(String paramName, long[] paramValue) {
		longArrayParams.put(paramName, paramValue);
	}
	
	
	@SuppressWarnings("deprecation")
	public JSONObject execute() throws Exception {
		JSONObject jsonResult = null;

		// create connection
		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(url);
		HttpsURLConnection httpURLConnection = null;
		
		
		
		try {
			// The payload is built once here, so put* calls made after this point do not change
			// this send.
			String data = buildPayload().toString();
			Log.d("JSONRPCClient", "url: " + url);
			Log.d("JSONRPCClient", "data length: " + data.length());

			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);

			if (!TextUtils.isEmpty(credentials)) {
				httpPost.addHeader("authorization", "Basic " + credentials);
			}

			httpPost.addHeader("content-type", "application/json");

			// prepare arguments
			HttpEntity httpEntity = new StringEntity(data, "UTF-8");

			httpPost.setEntity(httpEntity);

			SniSocketFactory sniSocketFactory = new SniSocketFactory();
			Scheme sch = new Scheme("https", sniSocketFactory, 443);
			
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
			
			Application.initSecurityProviders(Application.getInstance().getApplicationContext());
			
			// The request is sent through this HttpsURLConnection; a non-https URL makes the cast
			// throw ClassCastException, which the outer catch logs and rethrows.
			URL url1 = new URL(url);
			httpURLConnection = (HttpsURLConnection) url1.openConnection();
			httpURLConnection.setReadTimeout(10000 /* milliseconds */);
			// Connecting fails after 2 s, and each read fails after 10 s without data; both
			// surface as exceptions from getOutputStream or getInputStream.
			httpURLConnection.setConnectTimeout(2000 /* milliseconds */);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			if (!TextUtils.isEmpty(credentials)) {
				httpURLConnection.setRequestProperty("authorization", "Basic " + credentials);
			}
			httpURLConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			
			SSLContext sc = SSLContext.getInstance("TLS"); 
			
			// Above KitKat, passing nulls to init makes the context use the platform's default key
			// managers, trust managers and random source.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				
				sc.init(null, null, null); 
			} else {
				
				// Fetched before the anonymous class is built so that checkServerTrusted can
				// delegate to it; it throws if the platform has no X.509 manager.
				final X509TrustManager platformTrustManager = platformTrustManager();
				sc.init(null, new TrustManager[]{new X509TrustManager(){
					@Override
					public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
					}
					@Override
					public void checkServerTrusted(X509Certificate[] certificate, String authType) throws CertificateException {
						
						// Null or empty input throws IllegalArgumentException rather than
						// CertificateException.
						if (certificate == null || certificate.length == 0) {
							throw new IllegalArgumentException("Certificate is null or empty");
						}

						if (authType == null || authType.length() == 0) {
							throw new IllegalArgumentException("Authtype is null or empty");
						}

						// The platform's chain validation runs first, and the checks below only
						// narrow what it accepts.
						platformTrustManager.checkServerTrusted(certificate, authType);

						// Only these four key-exchange names pass; for example, DHE_RSA is
						// rejected here even though TrustingSocketFactory allows it.
						if (!(authType.equalsIgnoreCase("ECDHE_RSA")
								|| authType.equalsIgnoreCase("ECDHE_ECDSA")
								|| authType.equalsIgnoreCase("RSA") 
								|| authType.equalsIgnoreCase("ECDSA"))) {

							throw new CertificateException("Certificate is not trust");
						}

						try	{
							// Only the leaf certificate's validity dates are checked against the
							// current time.
							certificate[0].checkValidity();
						} catch (Exception e) {
							throw new CertificateException("Certificate is not valid or trusted");
						}
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return platformTrustManager.getAcceptedIssuers();
					}
				}}, new SecureRandom());
			}
			
			// The socket factory and hostname verifier must be set before getOutputStream opens
			// the connection, or they would not apply to it.
			httpURLConnection.setSSLSocketFactory(sc.getSocketFactory());
			
			httpURLConnection.setHostnameVerifier(new HostnameVerifier() {
				
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// Accepts only when the host equals this literal exactly and the default
					// verifier also agrees, so requests to any other host fail with an exception.
					return (hostname.compareTo("api.example") == 0)
							&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					
				}

			});

			Log.d("JSONRPCClient", "BEFORE execute");
			
			OutputStream outputStream = httpURLConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
			        new OutputStreamWriter(outputStream, "UTF-8"));
			try {
				writer.write(data);
				writer.flush();
			} finally {
				// Closing in finally releases the stream even when write throws.
				writer.close();
				outputStream.close();
			}
			
			Log.d("JSONRPCClient", "AFTER execute");
			
			Log.d("JSONRPCClient", "BEFORE response");
			
			InputStream inputStream = httpURLConnection.getInputStream();
			
			// build response
			if (inputStream != null) {
				
				try {
				String response = DataUtils.readStream(inputStream, false);
			
				Log.d("JSONRPCClient", "response: " + response);

				// nextValue returns whatever JSON value the text starts with, so a top-level array
				// or string makes this cast throw ClassCastException.
				jsonResult = (JSONObject) new JSONTokener(response).nextValue();
				
				} finally {
					inputStream.close();
				}
				
			}
			
			Log.d("JSONRPCClient", "AFTER response");

			httpURLConnection.disconnect();
			
			Log.d("JSONRPCClient", "END httpURLConnection");
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so that callers see the original exception type.
			throw e;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		

		return jsonResult;
	}
	
	/**
	 * Merges every parameter map into one params object in the order int, int array, long, long
	 * array, string; a name used in more than one map ends up with the value from the later map.
	 */
	public JSONObject buildPayload() {
		JSONObject payload = new JSONObject();
		
		JSONObject params = new JSONObject();
		
		// Gson's LinkedTreeMap orders keys by natural String order, and it is used only for the
		// string params.
		com.google.gson.internal.LinkedTreeMap<String, String> sortedMap = new com.google.gson.internal.LinkedTreeMap<String, String>();
		
		try {
		
			if (intParams.size() > 0) {
				Set<String> intParamNames = intParams.keySet();
				
				for (String intParamName : intParamNames) {
					int intParamValue = intParams.get(intParamName);
					
					params.put(intParamName, intParamValue);
				}
			}
			
			if (intArrayParams.size() > 0) {
				Set<String> intArrayParamNames = intArrayParams.keySet();
				
				for (String intArrayParamName : intArrayParamNames) {
					JSONArray jsonArray = new JSONArray();
					
					int[] intValues = intArrayParams.get(intArrayParamName);
					
					for (int intValue : intValues) {
						jsonArray.put(intValue);  
					}
					
					params.put(intArrayParamName, jsonArray);
				}
			}
			
			if (longParams.size() > 0) {
				Set<String> longParamNames = longParams.keySet();
				
				for (String longParamName : longParamNames) {
					long longParamValue = longParams.get(longParamName);
					
					params.put(longParamName, longParamValue);
				}
			}
			
			if (longArrayParams.size() > 0) {
				Set<String> longArrayParamNames = longArrayParams.keySet();
				
				for (String longArrayParamName : longArrayParamNames) {
					JSONArray jsonArray = new JSONArray();
					
					long[] longValues = longArrayParams.get(longArrayParamName);
					
					for (long longValue : longValues) {
						jsonArray.put(longValue);  
					}
					
					params.put(longArrayParamName, jsonArray);
				}
			}
			
			if (stringParams.size() > 0) {
				
				// Copying into sortedMap reorders the string params by key; for example, password
				// inserted before email iterates as email, then password.
				sortedMap.putAll(stringParams);
		        
				Set<String> stringParamNames = sortedMap.keySet();
				
				for (String stringParamName : stringParamNames) {
					String stringParamValue = sortedMap.get(stringParamName);
					
					params.put(stringParamName, stringParamValue);
					
				}
				
			}
			
			payload.put("jsonrpc", "2.0");
			payload.put("method", method);
			
			// With no parameters at all, the params member is left out.
			if (params.length() > 0) {
				
				// When params holds an email key, params is sent by position: only the string
				// values, in key order, so int and long params are dropped; for example,
				// {password: p, email: e} becomes [e, p].
				if (params.has("email"))
					payload.put("params", toJsonArray(sortedMap));
				else
					payload.put("params", params);
			}
			
			payload.put("id", requestId);
			
		} catch (Exception e) {
			
		}

		
		
		
		return payload;
	}
	
	/**
	 * Returns the first X.509 manager from the default factory, initialised with the system trust
	 * store by passing a null KeyStore; throws KeyStoreException if there is none.
	 */
	private static X509TrustManager platformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}
	
	/**
	 * Keeps only the values, in the map's key order; the keys are dropped.
	 */
	private JSONArray toJsonArray(com.google.gson.internal.LinkedTreeMap<String, String> sortedMap) {
		
		JSONArray jsonArray = new JSONArray();
		
		Set<String> keys = sortedMap.keySet();
		
		for (String key : keys) {
			jsonArray.put(sortedMap.get(key));
		}
		
		return jsonArray;
	}

}
