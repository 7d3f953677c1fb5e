/*
 * Maps a failed cloud request to an integer error code by reading a JSON error body, and returns 0
 * when nothing is recognised. The body comes from the VolleyError's network response, or from the
 * json argument when no error is given. A string message is matched case-insensitively against
 * fixed texts, an object message is checked for a reg_token array, and an exp field is checked
 * last.
 */
package com.soldatra.clicksmartapp.cloud;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum CloudErrorParser {

	INSTANCE;

	/**
	 * json is used as given only when error is null; otherwise it is replaced by the parsed
	 * response body. Example: an error whose body is {"message":"Unauthorized"} gives 9. An error
	 * with no response body returns 0 even when json is passed, because data stays null.
	 */
	public int parseErrorCode(VolleyError error, JSONObject json) {

		int cloudError = 0;
		String data = null;
		
		if(error != null && error.networkResponse != null && error.networkResponse.data != null) {
		
			// new String(byte[]) decodes the body with the platform default charset.
			data = new String(error.networkResponse.data);
			
		}
		
		if(error == null && json != null) {
		
			// This marker makes the next block keep the passed json instead of parsing data.
			data = "error";
			
		}
		
	    try {
	        
	    	if (!TextUtils.isEmpty(data)) {

	            // A body that is not valid JSON makes the constructor throw, and the method
	            // returns 0.
	            if (json == null || !data.equals("error")) {

	                json = new JSONObject(data);

	            }

                if (json.has("message")) {

                    if (json.get("message") instanceof JSONObject) {

                            if (json.getJSONObject("message").has("reg_token")
                                    && json.getJSONObject("message").get("reg_token") instanceof JSONArray) {

                                // Only the first entry of reg_token is compared. An empty array
                                // makes getString(0) throw JSONException, and the result is then
                                // 0.
                                if (json.getJSONObject("message").getJSONArray("reg_token").getString(0).equalsIgnoreCase("Invalid value.")) {

                                    cloudError = 4;

                                } else if (json.getJSONObject("message").getJSONArray("reg_token").getString(0).equalsIgnoreCase("Missing data for required field.")) {

                                    cloudError = 3;

                                }

                            }

                        } else if (json.get("message") instanceof String) {

                            if (json.getString("message").equalsIgnoreCase("Unauthenticated")) {

                                cloudError = 5;

                            } else if (json.getString("message").equalsIgnoreCase("Unactivated account")) {

                                cloudError = 6;

                            } else if (json.getString("message").equalsIgnoreCase("Unauthorized")) {

                                cloudError = 9;

                            } else if (json.getString("message").equalsIgnoreCase("Refresh Token Expired")) {

                                cloudError = 8;

                            } else if (json.getString("message").equalsIgnoreCase("subuser already exists")) {

                                cloudError = 10;

                            } else if (json.getString("message").equalsIgnoreCase("Subusers have insufficient privilege to this resource")) {

                                cloudError = 11;

                            } else if (json.getString("message").equalsIgnoreCase("Not Found")) {

                                cloudError = 12;

                            } else if (json.getString("message").equalsIgnoreCase("Subuser is disabled")) {

                                cloudError = 13;

                            } else if (json.getString("message").equalsIgnoreCase("No credentials found for given 'iss'")) {

                                cloudError = 14;

                            } else if (json.getString("message").equalsIgnoreCase("Email Validation Error")) {

                                cloudError = 1;

                            } else if (json.getString("message").contains("Missing password requirements:")) {

                                cloudError = 2;

                            }

                        }

                    }

                // a recognised message takes precedence over the expiry field
                if (cloudError == 0 && json.has("exp") && json.get("exp") instanceof String) {

                    // Also reached when the body has no message key at all, so a body holding only
                    // exp can still give 7.
                    if (json.getString("exp").equalsIgnoreCase("token expired")) {

                        cloudError = 7;

                    }

                }

            }

	    } catch (JSONException e) {

	        // Parse failures are logged and not rethrown; the code set before the failure is
	        // returned.
	        e.printStackTrace();

	    } 

		return cloudError;
		
	}

}
