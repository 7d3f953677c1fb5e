/*
 * Checks how CloudErrorParser turns a Volley error's response body, or a separately given JSON
 * object, into an integer code. parse wraps the body bytes in a NetworkResponse inside a
 * VolleyError and passes null for the JSON. The JSON argument is used only when the error is null:
 * a VolleyError without a response yields 0 even with the same JSON.
 */
package com.soldatra.clicksmartapp.cloud;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudErrorParserTest {

    private static int parse(String body) {
        return CloudErrorParser.INSTANCE.parseErrorCode(new VolleyError(new NetworkResponse(body.getBytes())), null);
    }

    @Test
    public void mapsCloudMessagesToCodes() throws Exception {
        assertEquals(5, parse("{\"message\":\"unauthenticated\"}"));
        assertEquals(2, parse("{\"message\":\"Missing password requirements: digit\"}"));
        assertEquals(4, parse("{\"message\":{\"reg_token\":[\"Invalid value.\"]}}"));
        assertEquals(7, parse("{\"exp\":\"Token expired\"}"));
        // An empty reg_token list and a body that is not JSON both fall through to 0.
        assertEquals(0, parse("{\"message\":{\"reg_token\":[]}}"));
        assertEquals(0, parse("not json"));
    }

    @Test
    public void usesGivenJsonOnlyWithoutError() throws Exception {
        JSONObject json = new JSONObject("{\"message\":\"Unactivated account\"}");
        assertEquals(6, CloudErrorParser.INSTANCE.parseErrorCode(null, json));
        assertEquals(0, CloudErrorParser.INSTANCE.parseErrorCode(new VolleyError(), json));
    }
}
