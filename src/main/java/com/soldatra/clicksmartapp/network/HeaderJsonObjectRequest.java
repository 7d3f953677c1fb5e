/*
 * A Volley JSON-object request that sends a caller-supplied header map and turns the response body
 * into a JSONObject. The header map is fixed at construction, and getHeaders hands it back each
 * time the request is sent. parseNetworkResponse turns an empty body, or one that is only two
 * quote characters, into an object instead of failing.
 */
package com.soldatra.clicksmartapp.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderJsonObjectRequest extends JsonObjectRequest {

	/**
	 * Null means no override, and getHeaders then falls back to Volley's default headers.
	 */
	private final Map<String, String> headers;
	
	
	public HeaderJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
	Response.ErrorListener errorListener, Map<String, String> snapshotHeaders) {

		super(method, url, jsonRequest, listener, errorListener);
		headers = snapshotHeaders;
	}

	public HeaderJsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener,
	Response.ErrorListener errorListener, Map<String, String> snapshotHeaders) {

		// Passing null as the JSON body makes this a request that carries no payload.
		super(method, url, null, listener, errorListener);
		headers = snapshotHeaders;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> curHeaders = headers != null ? headers : super.getHeaders();
		return curHeaders;
	}
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
	    try {
	        // Decodes with the charset named in the response headers; an unsupported name throws
	        // UnsupportedEncodingException, which is reported as a ParseError.
	        String jsonString =
	            new String(response.data,
	                       HttpHeaderParser.parseCharset(response.headers));
	        
	        if (!TextUtils.isEmpty(jsonString)) {
	        	
	        	// A body of exactly two double-quote characters is not a JSON object, so it is
	        	// wrapped, and the listener gets {"result": "\"\""} with the quotes kept in the
	        	// value.
	        	if (jsonString.equalsIgnoreCase("\"\"")) {
	        		
	        		JSONObject jsonObject = new JSONObject().put("result", jsonString);
	        		
	        		return Response.success(jsonObject,
	    	                HttpHeaderParser.parseCacheHeaders(response));
	        		
	        	} else {
	        		// Any other body must be a JSON object; an array or a bare value throws
	        		// JSONException and ends as a ParseError.
	        		return Response.success(new JSONObject(jsonString),
	    	                HttpHeaderParser.parseCacheHeaders(response));
	        	}
	        	
	        	
	        } else {
	        	// An empty body succeeds with an empty object rather than a parse error.
	        	return Response.success(new JSONObject(),
		                HttpHeaderParser.parseCacheHeaders(response));
	        }
	        
	        
	    } catch (UnsupportedEncodingException e) {
	        return Response.error(new ParseError(e));
	    } catch (JSONException je) {
	        return Response.error(new ParseError(je));
	    }
	}
}
