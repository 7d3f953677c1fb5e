/*
 * Volley request that hands the raw response body to a listener as a byte array, with response
 * caching turned off. The constructor stores optional extra headers and form parameters, and each
 * replaces Volley's default only when it is non-null. parseNetworkResponse saves the response
 * headers in the public field and wraps the body. deliverResponse then passes the body through
 * deliverData to the listener.
 */
package com.soldatra.clicksmartapp.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends Request<byte[]> {
    /**
     * Filled in during parsing, before the listener receives the body; it stays null until a
     * response has been parsed.
     */
    public Map<String, String> responseHeaders;

    private final Response.Listener<byte[]> listener;
    private Map<String, String> extraHeaders;
    private final Map<String, String> params;

    @Override
    protected void deliverResponse(byte[] response) {
        // Routing through deliverData means a subclass can change delivery by overriding that one
        // method.
        deliverData(response);
    }


    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> extraHeaders, Map<String, String> params) {
        super(method, url, errorListener);
        setShouldCache(false);
        this.listener = listener;
        this.extraHeaders = extraHeaders;
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return extraHeaders != null ? extraHeaders : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params != null ? params : super.getParams();
    }

    protected void deliverData(byte[] data) {
        listener.onResponse(data);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        this.responseHeaders = response.headers;
        try {
            return Response.success(
                    response.data,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // A failure while building the cache entry becomes a ParseError, which goes to the
            // error listener.
            return Response.error(new ParseError(e));
        }
    }


    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }
}
