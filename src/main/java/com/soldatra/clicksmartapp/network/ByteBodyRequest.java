/*
 * Volley request that sends a caller-supplied byte array as its body, can replace the default
 * headers, and decodes the response bytes into a String using the charset named in the response
 * headers. Volley parses the response through parseNetworkResponse, then passes the string to
 * deliverResponse, which forwards it to the listener through notifyListener.
 */
package com.soldatra.clicksmartapp.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ByteBodyRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final Map<String, String> headers;
    private final byte[] body;

    @Override
    protected void deliverResponse(String response) {
        notifyListener(response);
    }

    public ByteBodyRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, byte[] body, Map<String, String> headers) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
        this.headers = headers;

    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map replaces all headers Volley would otherwise supply, while null falls back
        // to the base class.
        if(headers != null)
            return headers;
        else
            return super.getHeaders();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // parseCharset reads the charset from Content-Type and falls back to Volley's default
            // when none is given; an unknown charset name becomes a ParseError delivered to the
            // error listener.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        // Cache headers are derived from the response so Volley's cache can store and expire the
        // parsed string.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));

    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

    /**
     * Subclasses can override this to change how the parsed string reaches the listener.
     */
    protected void notifyListener(String response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        return body;
    }
}
