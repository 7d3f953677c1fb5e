/*
 * Sends the app's cloud requests through one shared Volley queue, and resends a request after an
 * SSL peer-verification failure or an authorization rejection. sendJsonRequest posts any JSON body
 * to a caller-built URL that carries the key after "jwt=". sendDoAction and sendDoActionStates
 * build "do_action" JSON-RPC payloads and send them to a URL that holds the stored user and key,
 * along with a Basic authorization header. login fetches new tokens into PrefsStore, and the
 * resend paths read them back from there. The requestQueue and sslResent fields are shared by
 * every request and are changed from inside response callbacks.
 */
package com.soldatra.clicksmartapp.network;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.DeviceCallback;
import com.soldatra.clicksmartapp.cloud.CloudErrorParser;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum singleton: INSTANCE owns the queue and also serves as the fallback listener when a caller
 * passes null listeners.
 */
public enum CloudRpcClient
        implements Response.ErrorListener, Response.Listener {
    INSTANCE;

    /**
     * Captured before createSslSocketFactory replaces the process-wide default verifier, so the
     * wrapper installed there can still delegate to the platform check instead of calling itself.
     */
    private final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Set while a request is resent after a peer-verification failure; a second such failure is
     * then reported instead of resent. Any response or reported error clears it.
     */
    private boolean sslResent;

    /**
     * Built when the enum initializes, so the socket factory and the global HttpsURLConnection
     * defaults set in createSslSocketFactory exist before any request. The SSL failure paths
     * replace this queue with a fresh one.
     */
    public RequestQueue requestQueue =
            Volley.newRequestQueue(
                    Application.getInstance(),
                    new HurlStack(
                            null,
                            createSslSocketFactory()
                    ));

    /**
     * The caller's URL must already contain "jwt=<key>" for the auth retry to rewrite it. The
     * final null argument means no extra headers are added, so authorization travels only in the
     * URL.
     */
    public void sendJsonRequest(int method,
                                final String url,
                                final JSONObject body,
                                final Response.Listener<JSONObject> listener,
                                final Response.ErrorListener errorListener) {

        // Wraps the caller's listeners so the retry rules below run before the caller sees a
        // result.
        HeaderJsonObjectRequest request =
                new HeaderJsonObjectRequest(
                        method,
                        url,
                        body,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Any success ends an SSL resend cycle, so the next
                                // peer-verification failure will be resent again.
                                sslResent = false;
                                if (listener != null)
                                    listener.onResponse(response);
                                else
                                    logResponse(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // True once a resend or login has been started; the caller is then
                                // told only by that later attempt, not by this one.
                                boolean reauthorizing = false;

                                if (error != null) {

                                    // For example, the first failure caused by
                                    // SSLPeerUnverifiedException sets sslResent and resends. If
                                    // the resend fails the same way, sslResent is already true, so
                                    // the else branch runs and the error is parsed for an auth
                                    // code instead.
                                    if (error.getCause() instanceof SSLPeerUnverifiedException && !sslResent) {
                                        sslResent = true;
                                        // The resend goes through a new queue with a newly built
                                        // socket factory, not through the queue that just failed.
                                        requestQueue = Volley.newRequestQueue(Application.getInstance(), new HurlStack(null, createSslSocketFactory()));
                                        sendJsonRequest(method, url, body, listener, errorListener);
                                        reauthorizing = true;
                                    } else {
                            /*Log in again when the auth key is rejected or expired, then resend with the new key.*/
                                        int errorCode =
                                                CloudErrorParser.INSTANCE.parseErrorCode(error, null);

                                        // Codes 8 and 7 come from CloudErrorParser; any other code
                                        // falls through with reauthorizing still false and goes to
                                        // the caller.
                                        if (errorCode == 8
                                                || errorCode == 7) {
                                            reauthorizing = true;

                                            login(new DeviceCallback() {
                                                @Override
                                                public void onDeviceAdded(Device3 device) {
                                                    String updatedUrl = url.substring(0, url.lastIndexOf("jwt=") + 4) + PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");//get updated authkey
                                                    sendJsonRequest(method, updatedUrl, body, listener, errorListener);
                                                }

                                                @Override
                                                public void onDeviceRemoved(Device3 device) {
                                                    // Credentials refused: the caller gets a null error,
                                                    // not the original VolleyError.
                                                    if (errorListener != null)
                                                        errorListener.onErrorResponse(null);
                                                    else
                                                        CloudRpcClient.this.onErrorResponse(null);
                                                }

                                                @Override
                                                public void onRefresh() {
                                                    if (errorListener != null)
                                                        errorListener.onErrorResponse(null);
                                                    else
                                                        CloudRpcClient.this.onErrorResponse(null);
                                                }
                                            });
                                        }
                                    }
                                }

                                // Reached for a null error, a repeated SSL failure, or an error
                                // code other than 8 or 7.
                                if (!reauthorizing) {//no retry started
                                    sslResent = false;
                                    if (errorListener != null)
                                        errorListener.onErrorResponse(error);
                                    else
                                        CloudRpcClient.this.onErrorResponse(error);
                                }
                            }
                        },
                        null
                );

        // A 10-second timeout, Volley's default retry count, and a backoff multiplier of 1, so
        // each retry also waits 10 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

        requestQueue.add(request);

        // The regex hides the key up to the next '&', so "a?jwt=abc&b=1" is logged as
        // "a?jwt=***&b=1".
        Log.d(getClass().toString(), "Request send... " + (body != null ? body.toString() : "null") + " url: " + url.replaceAll("jwt=[^&]*", "jwt=***"));

    }

    /**
     * Sends a do_action JSON-RPC request setting the state of a device.
     *
     * @param method HTTP method (usually POST or GET)
     * @param mac    MAC address of device
     * @param devId  Device ID
     * @param state  state of device
     * @param l      listener
     * @param e      error listener
     */
    public void sendDoAction(final int method, final String mac, final int devId, final long state, final Response.Listener<JSONObject> l, final Response.ErrorListener e) {
        // The payload is rebuilt from these parameters on each resend, so a retried call sends the
        // same state, dev_id and mac.
        JsonRpcClient rpc = new JsonRpcClient();
        rpc.setMethod("do_action");
        rpc.setRequestId(6);
        rpc.putLongParam("state", state);
        rpc.putIntParam("dev_id", devId);
        rpc.putStringParam("mac", mac);

        // The key is sent twice: as userinfo in the URL from buildPostUrl and as a Basic header
        // from buildAuthHeaders. Both are read from PrefsStore at this point, so a resend after
        // login picks up the new key.
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(method, buildPostUrl(), rpc.buildPayload(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                sslResent = false;
                try {
                    // A JSON-RPC reply arrives as a successful HTTP response whether the call
                    // worked or not, so success is told apart by the presence of "result".
                    if (response.has("result")) {
                        if (l != null)
                            l.onResponse(response);
                        else
                            logResponse(response);
                    } else {
                        // getString returns the "error" value as text, whether it was sent as a
                        // string or an object, and it is then re-parsed. A response with neither
                        // "result" nor "error" throws here and is reported to e.
                        JSONObject error = new JSONObject(response.getString("error"));
                        // Only code 401 starts a login and resend. Any other error code is
                        // reported to e.
                        if (error.has("code") && error.getInt("code") == 401) {
                            // After a successful login, the whole call runs again with the same
                            // arguments. If that call gets 401 too, it logs in again, since this
                            // path has no attempt counter.
                            login(new DeviceCallback() {
                                @Override
                                public void onDeviceAdded(Device3 device) {
                                    sendDoAction(method, mac, devId, state, l, e);
                                }

                                @Override
                                public void onDeviceRemoved(Device3 device) {
                                    if (e != null)
                                        e.onErrorResponse(null);
                                    else
                                        onErrorResponse(null);
                                }

                                @Override
                                public void onRefresh() {
                                    if (e != null)
                                        e.onErrorResponse(null);
                                    else
                                        onErrorResponse(null);
                                }
                            });
                        } else if (e != null)
                            e.onErrorResponse(new VolleyError(error.toString()));
                        else
                            CloudRpcClient.this.onErrorResponse(new VolleyError(error.toString()));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (e != null)
                        e.onErrorResponse(new VolleyError(ex));
                    else
                        CloudRpcClient.this.onErrorResponse(new VolleyError(ex));
                }
            }
        }, new Response.ErrorListener() {
            // This error listener handles only the SSL resend. Auth failures reach onResponse as
            // JSON-RPC errors, which is why the 401 check lives there.
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean reauthorizing = false;

                if (error != null) {
                    if (error.getCause() instanceof SSLPeerUnverifiedException && !sslResent) {
                        sslResent = true;
                        requestQueue = Volley.newRequestQueue(Application.getInstance(), new HurlStack(null, createSslSocketFactory()));
                        sendDoAction(method, mac, devId, state, l, e);
                        reauthorizing = true;
                    }
                }
                if (!reauthorizing) {//no retry started
                    sslResent = false;
                    if (e != null)
                        e.onErrorResponse(error);
                    else
                        CloudRpcClient.this.onErrorResponse(error);
                }
            }
        }, buildAuthHeaders());
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        requestQueue.add(request);

        Log.d(getClass().toString(), "Request send... " + (rpc.buildPayload() != null ? rpc.buildPayload().toString() : "null"));
    }

    /**
     * Same flow as sendDoAction, but "state" is sent as an array of longs and dev_id as a string.
     */
    public void sendDoActionStates(final int method, final String mac, final String devId, final long[] states, final Response.Listener<JSONObject> l, final Response.ErrorListener e) {
        JsonRpcClient rpc = new JsonRpcClient();
        rpc.setMethod("do_action");
        rpc.setRequestId(6);
        rpc.putLongArrayParam("state", states);
        rpc.putStringParam("dev_id", devId);
        rpc.putStringParam("mac", mac);

        // Response handling matches sendDoAction: "result" goes to l, an error with code 401
        // triggers login and a full resend, and anything else goes to e.
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(method, buildPostUrl(), rpc.buildPayload(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                sslResent = false;
                try {
                    if (response.has("result")) {
                        if (l != null)
                            l.onResponse(response);
                        else
                            logResponse(response);
                    } else {
                        JSONObject error = new JSONObject(response.getString("error"));
                        if (error.has("code") && error.getInt("code") == 401) {
                            login(new DeviceCallback() {
                                @Override
                                public void onDeviceAdded(Device3 device) {
                                    sendDoActionStates(method, mac, devId, states, l, e);
                                }

                                @Override
                                public void onDeviceRemoved(Device3 device) {
                                    if (e != null)
                                        e.onErrorResponse(null);
                                    else
                                        onErrorResponse(null);
                                }

                                @Override
                                public void onRefresh() {
                                    if (e != null)
                                        e.onErrorResponse(null);
                                    else
                                        onErrorResponse(null);
                                }
                            });
                        } else if (e != null)
                            e.onErrorResponse(new VolleyError(error.toString()));
                        else
                            CloudRpcClient.this.onErrorResponse(new VolleyError(error.toString()));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (e != null)
                        e.onErrorResponse(new VolleyError(ex));
                    else
                        CloudRpcClient.this.onErrorResponse(new VolleyError(ex));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean reauthorizing = false;

                if (error != null) {
                    // The first peer-verification failure resends through a fresh queue. A second
                    // one in a row is passed to e, because sslResent is still set.
                    if (error.getCause() instanceof SSLPeerUnverifiedException && !sslResent) {
                        sslResent = true;
                        requestQueue = Volley.newRequestQueue(Application.getInstance(), new HurlStack(null, createSslSocketFactory()));
                        sendDoActionStates(method, mac, devId, states, l, e);
                        reauthorizing = true;
                    }
                }
                if (!reauthorizing) {//no retry started
                    sslResent = false;
                    if (e != null)
                        e.onErrorResponse(error);
                    else
                        CloudRpcClient.this.onErrorResponse(error);
                }
            }
        }, buildAuthHeaders());
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        requestQueue.add(request);
        Log.d(getClass().toString(), "Request send... " + (rpc.buildPayload() != null ? rpc.buildPayload().toString() : "null"));
    }

    /**
     * Callback contract: onDeviceAdded(null) means new tokens are stored, and
     * onDeviceRemoved(null) means the credentials were refused with 401. onRefresh() covers every
     * other failure. If the response is malformed JSON, onRefresh() is called.
     */
    public void login(DeviceCallback callback) {
        // Reads the stored credentials on every call, so they must be saved in PrefsStore before a
        // login can succeed.
        String user = PrefsStore.INSTANCE.getString("CLOUD_USER");
        String password = PrefsStore.INSTANCE.getString("CLOUD_PASSWORD");

        JSONObject jsonBody = new JSONObject();

        // The login URL comes from the cloud_ip_port resource and is not switched by isDevLab,
        // unlike buildPostUrl.
        String url = Application.getStringById(R.string.cloud_ip_port) + "/v1/auth/login";

        try {
            jsonBody.put("username", user);
            jsonBody.put("password", password);

            // Sent without authorization headers; the credentials travel only in the JSON body.
            HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // Both tokens must be present; a reply with only one of them falls
                                // to the error checks below and ends in onRefresh.
                                if (response.has("access_token") && response.has("refresh_token")) {
                                    PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", response.getString("access_token"));
                                    PrefsStore.INSTANCE.setString("CLOUD_REFRESH_TOKEN", response.getString("refresh_token"));
                                    // The websocket service is stopped and started again only
                                    // after the new tokens are stored, so it starts after the new
                                    // key is saved.
                                    Application.getInstance().stopService(new Intent(Application.getInstance(), CloudWebSocketService.class));
                                    Application.getInstance().startService(new Intent(Application.getInstance(), CloudWebSocketService.class));
                                    callback.onDeviceAdded(null);
                                } else if (response.has("error")) {
                                    // If "error" is a string rather than an object, getJSONObject
                                    // throws, and the catch below reports onRefresh.
                                    if (response.getJSONObject("error").getInt("code") == 401) {//not authorized
                                        callback.onDeviceRemoved(null);
                                    } else callback.onRefresh();
                                } else
                                    callback.onRefresh();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onRefresh();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A 401 HTTP status means the credentials were refused. Timeouts, SSL
                            // failures and other statuses have no 401 and end in onRefresh.
                            if (error != null) {
                                if (error.networkResponse != null) {
                                    if (error.networkResponse.statusCode == 401) { //not authorized
                                        callback.onDeviceRemoved(null);
                                    } else
                                        callback.onRefresh();
                                } else
                                    callback.onRefresh();
                            } else
                                callback.onRefresh();
                        }
                    },
                    null
            );

            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

            requestQueue.add(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fallback error listener used when a caller passes none. It only logs the error and, on a
     * peer-verification failure, rebuilds the queue for later requests; nothing is resent here.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (error != null) {
            Log.d(getClass().toString(), "RPC response... ERROR " + error.toString());

            if (error.getCause() instanceof SSLPeerUnverifiedException) {
                requestQueue = Volley.newRequestQueue(Application.getInstance(), new HurlStack(null, createSslSocketFactory()));
            }
        } else
            Log.d(getClass().toString(), "RPC response... ERROR");
    }

    /**
     * The cast assumes a JSONObject, which is what the request paths in this class pass as
     * fallback.
     */
    @Override
    public void onResponse(Object response) {
        logResponse((JSONObject) response);
    }

    public void logResponse(JSONObject object) {
        Log.d(getClass().toString(), "RPC response... " + object.toString());
    }

    private String buildPostUrl() {
        String user = PrefsStore.INSTANCE.getString("CLOUD_USER");
        String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
        String domain;

        try {
            user = URLEncoder.encode(user, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // isDevLab picks the devlab endpoint resource; otherwise the cloud endpoint is used.
        if (Application.isDevLab())
            domain = Application.getStringById(R.string.devlab_post_url);
        else
            domain = Application.getStringById(R.string.cloud_post_url);

        return "https://" + user + ":" + authKey + "@" + domain;
    }

    //basic HTTP authentication
    private Map<String, String> buildAuthHeaders() {
        // Produces one "authorization" header from the same stored user and key as buildPostUrl.
        Map<String, String> params = new HashMap();

        String user = PrefsStore.INSTANCE.getString("CLOUD_USER");
        String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");

        try {
            user = URLEncoder.encode(user, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // For example, user "bob" and key "k1" give "bob:k1", which encodes to "Ym9iOmsx" and is
        // sent as "Basic Ym9iOmsx". The user is URL-encoded first, matching buildPostUrl.
        String userPassword = user + ":" + authKey;
        String encoding =
                Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);

        //drop a line break that Base64.DEFAULT inserts inside longer values
        String encoded_result = encoding.indexOf("\n") < encoding.length()-2?encoding.replaceFirst("\n",""):encoding;
        params.put("authorization", "Basic "+encoded_result);

        return params;
    }

    /**
     * Builds the TLS socket factory for the queue and also installs it, and a logging hostname
     * verifier, as process-wide HttpsURLConnection defaults. It returns null if any step throws.
     */
    private SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory result = null;
        try {
            // Logs the negotiated cipher suite for each verified host, then returns the platform
            // verifier's decision unchanged.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.e("CipherUsed", session.getCipherSuite());
                    return platformHostnameVerifier.verify(hostname, session);
                }
            });

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // API 19 (KitKat) and lower get a custom trust manager. Newer versions use the
            // platform's default trust managers.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException { }

                    public void checkServerTrusted( X509Certificate[] certs,String authType ) throws CertificateException {

                        if (certs == null || certs.length == 0)
                            throw new IllegalArgumentException("Certificate is null or empty");

                        if (authType == null || authType.length() == 0)
                            throw new IllegalArgumentException("Authtype is null or empty");

                        // Only these four key-exchange types are checked further; any other
                        // authType is refused with a CertificateException.
                        if (authType.equalsIgnoreCase("ECDHE_RSA") ||
                                authType.equalsIgnoreCase("ECDHE_ECDSA") ||
                                authType.equalsIgnoreCase("RSA") ||
                                authType.equalsIgnoreCase("ECDSA")) {

                            // checkValidity tests only the first certificate in the chain against
                            // the current time; an expired or not-yet-valid leaf is refused.
                            try {certs[0].checkValidity();}
                            catch (Exception e) { throw new CertificateException("Certificate is not valid or trusted");}

                            //the chain must also be trusted by the platform's CA store
                            X509TrustManager platformTrustManager = null;
                            try {
                                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                // Initializing with a null KeyStore loads the platform's installed
                                // CA certificates. If several X509 managers are returned, the last
                                // one wins.
                                factory.init((KeyStore) null);
                                for (TrustManager manager : factory.getTrustManagers()) {
                                    if (manager instanceof X509TrustManager) platformTrustManager = (X509TrustManager) manager;
                                }
                            } catch (NoSuchAlgorithmException | KeyStoreException ex) { throw new CertificateException(ex); }
                            if (platformTrustManager == null) throw new CertificateException("Certificate is not trust");
                            // The full chain must also pass the platform trust manager. Any
                            // CertificateException it throws ends the handshake.
                            platformTrustManager.checkServerTrusted(certs, authType);

                        } else { throw new CertificateException("Certificate is not trust"); }
                    }

                    public X509Certificate[] getAcceptedIssuers() { return null; }
                    }
                }, new SecureRandom());
            }
            else {
                // Null managers and a null random make SSLContext use the platform defaults for
                // trust, keys and randomness.
                sslContext.init(null, null, null);
            }
            // Sets the factory for every HttpsURLConnection in the process, not only the ones this
            // queue opens.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            result = sslContext.getSocketFactory();
        }
        catch (Exception e) {
            // Any failure leaves result null and is only printed. The queue is then built with a
            // null factory.
            e.printStackTrace();
        }
        return result;
    }
}
