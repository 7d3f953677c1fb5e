/*
 * Volley request that sends an optional string body as UTF-8 with caller-supplied headers and
 * delivers the response body, decoded as a String, to one listener.
 */
package com.soldatra.clicksmartapp.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CustomStringRequest extends Request<String> {
	
    private final Response.Listener<String> responseListener;
    
    private final Map<String, String> headerMap;

    private final String bodyString;

	/**
	 * Routed through deliverString, so a subclass can change delivery by overriding that protected
	 * method alone.
	 */
	@Override
	protected void deliverResponse(String response) {
		deliverString(response);		
    }


	public CustomStringRequest(int method, String url, String bodyString, Response.Listener<String> listener,
			Response.ErrorListener errorListener, Map<String, String> headers) {
        super(method, url, errorListener);
        this.responseListener = listener;
        this.bodyString = bodyString;
        this.headerMap = headers;
    }

	/**
	 * A null header map falls back to Volley's default headers from Request.getHeaders.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		
		return headerMap != null ? headerMap : super.getHeaders();
	}

	/**
	 * Decodes with the charset HttpHeaderParser reads from the response headers and keeps the
	 * cache headers; an unsupported charset becomes a ParseError for the error listener.
	 */
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		
        try {
            return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
	}

    protected void deliverString(String response) {
        responseListener.onResponse(response);
    }
    
    /**
     * A null body string returns null, so no body is written.
     */
    @Override
    public byte[] getBody()  {
        try {
            return bodyString == null ? null : bodyString.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", bodyString, "utf-8");
            return null;
        }  
    }

	

}
