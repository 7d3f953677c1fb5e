/*
 * Fetches a firmware index and stores each component's version in private preferences, along with
 * the time of the last check. checkForUpdates parses the index into FirmwareUpdate objects for a
 * listener, or on failure offers the components found locally. getStoredHash reads a stored value
 * and starts a new check in the background when it is missing or older than a day. computeMd5
 * gives a file's MD5 as lowercase hex.
 */
package com.soldatra.clicksmartapp.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.FirmwareTypes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdater {
	/**
	 * 86400000 ms is 24 hours, the age after which getStoredHash starts a new check.
	 */
	private static long checkIntervalMillis = 86400000;
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("pref_updates", Context.MODE_PRIVATE);
	}
	
	/**
	 * Streams the file through a DigestInputStream, so each read updates the digest and the buffer
	 * contents are discarded; the 16-byte digest becomes hex, left-padded to 32 characters.
	 */
	public static String computeMd5(String fname) throws IOException  { 
        MessageDigest digest = null;  
		try { digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println ("Exception while encrypting to md5");
			e.printStackTrace();
		}
 
        InputStream is = new FileInputStream(fname);  
        byte[] buffer=new byte[1024];  
          
        DigestInputStream dis = new DigestInputStream(is,digest); 
        try {
        while(dis.read(buffer) != -1);
        } finally {
        dis.close();  
        }
         
        // BigInteger drops leading zeros, e.g. a digest starting with byte 0x00 gives at most 30
        // hex digits, which the loop pads back to 32.
        String temp = new BigInteger(1, digest.digest()).toString(16);  
        while (temp.length() < 32) {
        		 temp = "0" + temp;
           } 
        return temp;
    }
	
	/**
	 * The listener of the latest checkForUpdates call. Each request reports to the listener it was
	 * started with, so a later call, such as the null one from getStoredHash, does not take it over.
	 */
	private static UpdateListener updateListener;

	public static interface UpdateListener {
		public void onFirmwaresFound(FirmwareUpdate[] updates);
	}
	
	/**
	 * Each index key is a component name whose object must carry "version", "hash" and "file";
	 * parsed entries fill updates from index 0, and each version is written under its component
	 * name.
	 */
	public static void checkForUpdates(final UpdateListener listener, final Context context) {
		updateListener = listener;
		CloudRpcClient.INSTANCE.sendJsonRequest(Request.Method.GET, Application.getStringById(R.string.firmware_index_url), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				SharedPreferences prefs = getPreferences(context);
				
				Iterator<String> keysIterator = response.keys();
				// Sized to the number of keys, so entries whose fields fail to parse leave null
				// slots at the end of the array.
				FirmwareUpdate[] updates = new FirmwareUpdate[response.length()];
				int i = 0;
				while(keysIterator.hasNext()) {
					String component = keysIterator.next();
					FirmwareUpdate update = new FirmwareUpdate(component);
					try {
						JSONObject componentUpdate = response.getJSONObject(component);
						update.setVersion(componentUpdate.getString("version"));
						update.setHash(componentUpdate.getString("hash"));
						update.setDownloadLink(componentUpdate.getString("file"));
						updates[i] = update;
						i++;
						prefs.edit().putString(update.getComponentName(), update.getVersion()).commit();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				Log.d(this.getClass().toString(), Arrays.toString(updates));
				if(listener != null) listener.onFirmwaresFound(updates);
				// Written after the listener is called, even when some entries failed to parse.
				getPreferences(context).edit().putLong("pref_update_checked", System.currentTimeMillis()).commit();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure, report only the components that have locally stored FW files
				FirmwareUpdate[] updates = new FirmwareUpdate[FirmwareTypes.TYPES.length];
				if(listener != null) {
					for(int i = 0; i < FirmwareTypes.TYPES.length; i++) {
						String comp = FirmwareTypes.TYPES[i];
						FirmwareUpdate update = new FirmwareUpdate(comp);
						if(update.findLocalFirmwareVersion(context) != null)  {
							updates[i] = update;
						}
					}
					listener.onFirmwaresFound(updates);
				}
			}
		});
	}


	/**
	 * Removes the stored value for each known component but keeps the last-check time;
	 * getStoredHash then sees null and starts a new check.
	 */
	public static void clearFirmwareCache(Context context) {
		SharedPreferences p = getPreferences(context);

		for (String componentName: FirmwareTypes.TYPES)
			p.edit().remove(componentName).commit();
		
		Log.d("UpdateDownloader", "FW removed from database");
	}
	
	/**
	 * Returns the value stored under the component name, which checkForUpdates writes from the
	 * index's version field, or null. A missing value or a check older than checkIntervalMillis
	 * starts checkForUpdates with no listener; its result is not awaited, so this call still
	 * returns the old value.
	 */
	public static String getStoredHash(String component, Context context) {
		SharedPreferences prefs = getPreferences(context);
		String hash = prefs.getString(component, null);
		Long lastCheckedTimestamp = prefs.getLong("pref_update_checked", 0);
		if(  hash == null ||
			 (System.currentTimeMillis() - lastCheckedTimestamp) > checkIntervalMillis )
			checkForUpdates((UpdateListener) null, Application.getInstance());
		
		return hash;
		
	}


	
}
