/*
 * Background task that opens an HTTP GET using the arguments username, password and URL, then
 * drops the returned stream.
 */
package com.soldatra.clicksmartapp.network;

import android.os.AsyncTask;

public class FetchTask extends AsyncTask<String, Void, Void>
{

    @Override
    protected Void doInBackground(String ... cmds)
    {
    HttpFetcher fetch = new HttpFetcher(cmds[0], cmds[1]);
    fetch.openStream(cmds[2]);
        return null;
    }
}
