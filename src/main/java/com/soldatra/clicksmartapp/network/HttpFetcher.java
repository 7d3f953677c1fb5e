/*
 * Wraps an Apache DefaultHttpClient to run GET requests, with optional username and password
 * credentials. openStream sets 10-second connect and read timeouts, sends the request, and returns
 * the body stream for a 2xx response or null otherwise. The caller reads and closes that stream,
 * and shutdown2 releases the client's connections afterwards.
 */
package com.soldatra.clicksmartapp.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpFetcher {

    /**
     * One client per fetcher; each openStream call sets the timeouts on its parameters again.
     */
    DefaultHttpClient client = new DefaultHttpClient();

    public HttpFetcher(String username, String passwd){
        if(username != null && passwd != null){
            // AuthScope(null, -1) matches any host and any port, so these credentials are offered
            // to every server this client contacts.
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(null, -1),
                    new UsernamePasswordCredentials(username, passwd));
        }
    }

    public InputStream openStream(String url){
        InputStream in = null;

        HttpParams httpParameters = client.getParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        try{
            HttpResponse response = client.execute(new HttpGet(URI.create(url)));
            int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
            // For a non-2xx status the body is consumed, freeing the connection, before null is
            // returned.
            if (status < 200 || status >= 300) {
                if (entity != null) {
                    entity.consumeContent();
                }
                return null;
            }
            if (entity != null) {
                in = entity.getContent();
            }
        }catch(ClientProtocolException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }

		    // null after an exception, after a non-2xx status, or when the response has no body.
		    return in;
	   }

    public void shutdown2() {
        if( client != null && client.getConnectionManager() != null) {
            client.getConnectionManager().shutdown();
        }
    }
}
