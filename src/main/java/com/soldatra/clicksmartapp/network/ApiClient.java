/*
 * Builds HTTP requests to devices on the local network and sends them through one shared Volley
 * queue; for newer firmware, binary uploads go over a plain TCP socket instead. Each send method
 * resolves the target device from the URL with findDeviceByUrl and turns its firmware and serial
 * into a Basic Authorization header with buildAuthHeaders. It then sets a per-kind timeout with
 * one retry and adds the request to the queue. Methods that take no caller callbacks use the enum
 * itself as listener, which clears the "deviceInAction" preference on success and on error, and
 * shows a toast on error. The socket upload runs on the AsyncTask thread pool and reports to the
 * caller's listeners from onPostExecute, on the main thread.
 */
package com.soldatra.clicksmartapp.network;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the devices, over Volley or a raw socket.
 */
public enum ApiClient implements Response.ErrorListener, Response.Listener {
    /**
     * The single constant makes the client process-wide; its constructor runs once, when the enum
     * is first used.
     */
    INSTANCE;

    /**
     * Every send method adds to this queue.
     */
    public RequestQueue queue;

    ApiClient() {
        VolleyLog.DEBUG = true;
        queue = Volley.newRequestQueue(Application.getInstance());
    }

    /**
     * Headers are null when the device is unknown or has neither firmware nor serial. With one
     * retry and multiplier 1.0, Volley adds timeout times multiplier before retrying, so the
     * second attempt waits 40 s after the first 20 s.
     */
    public void sendRequest(int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Map<String, String> headers = buildAuthHeaders(findDeviceByUrl(url));
        CustomStringRequest request = new CustomStringRequest(method, url, requestBody, listener, errorListener, headers);
        request.setRetryPolicy(new DefaultRetryPolicy(20000,   //time to wait
                1,
                1.0F));//Retry multiplier?
        queue.add(request);
    }

    /**
     * Example: version "3.0.150" goes over HTTP with a 50 s timeout, while "3.0.156" or later with
     * non-null bytes goes to uploadBytes. A newer device with null bytes gets an immediate "404
     * Error" through errorListener, and nothing is sent.
     */
    public void sendBitmapRequest(int method, String url, byte[] byteArray, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Device3 device = findDeviceByUrl(url);
        // Unknown devices and firmware older than 3.0.156 take the body over HTTP, newer ones over a raw socket
        if (device == null || DataUtils.compareVersions(device.version, "3.0.156").intValue() < 0) {
            ByteBodyRequest bbr = new ByteBodyRequest(method, url, listener, errorListener, byteArray, buildAuthHeaders(findDeviceByUrl(url)));
            bbr.setRetryPolicy(new DefaultRetryPolicy(50000,   //time to wait
                    1, //max times to retry
                    1.0F));//Retry multiplier?
            queue.add(bbr);
            Log.d(getClass().toString(), "BitmapRequest send...");
        } else if (byteArray != null) {
            uploadBytes(url, byteArray, listener, errorListener);
        } else {
            errorListener.onErrorResponse(new VolleyError("404 Error"));
        }
    }

    /**
     * Only URLs ending in "/data" or "/firmware" start an upload; any other URL returns without
     * calling either listener. THREAD_POOL_EXECUTOR lets several uploads run in parallel, rather
     * than queued behind other AsyncTasks.
     */
    public void uploadBytes(String ip, byte[] buffer, Response.Listener<String> listener, Response.ErrorListener errorListener){
        if(ip.endsWith("/data") || ip.endsWith("/firmware")){
            new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    return upload(params);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    handleResult(result);
                }

                // Big-endian split of an int into four bytes. Example: 1000 is 0x000003E8, giving
                // {0, 0, 3, -24}, since 0xE8 cast to byte is -24.
                private byte[] intToBytes(int i) {
                    byte[] result = new byte[4];

                    result[0] = (byte) ((i & 0xFF000000) >> 24);
                    result[1] = (byte) ((i & 0x00FF0000) >> 16);
                    result[2] = (byte) ((i & 0x0000FF00) >> 8);
                    result[3] = (byte) (i & 0x000000FF);

                    return result;
                }

                // params arrive in the order given to executeOnExecutor: the URL, then the
                // payload. Returns true once the frame is written and flushed, and false on any
                // IOException.
                protected Boolean upload(Object... params) {
                    String ip = (String)params[0];
                    byte[] buffer = (byte[])params[1];
                    List<String> headers = new ArrayList<>();
                    String host = ip.substring(7, ip.lastIndexOf(":"));
                    Socket clientSocket = null;
                    try {
                        String message = "POST /api/configuration/data HTTP/1.1\r\n" +
                                "Host: 10.10.0.190\r\n" +
                                "Content-Length: _LENGTH_\r\n" +
                                "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n" +
                                "Connection: keep-alive\r\n" +
                                "\r\n";

                        message = message.replace("_LENGTH_", String.valueOf(buffer.length));

                        // The frame is the 9-byte prefix, then 40 padding bytes (zero, as new Java
                        // arrays are), then the payload, so it is 49 bytes longer than the buffer.
                        byte[] padding = new byte[40];
                        byte[] prefix = new byte[9];

                        // The length field counts only the payload, big-endian, and the action
                        // byte is 1 for "/data" and 2 for "/firmware". Example: a 1000-byte
                        // "/firmware" upload has prefix bytes 4 to 7 equal to 0, 0, 3, -24 and
                        // byte 8 equal to 2.
                        byte[] len = intToBytes(buffer.length);
                        byte action = (byte) (ip.endsWith("/data") ? 1 : 2);

                        prefix[0] = -86;
                        prefix[1] = -69;
                        prefix[2] = -52;
                        prefix[3] = -35;
                        prefix[4] = len[0];
                        prefix[5] = len[1];
                        prefix[6] = len[2];
                        prefix[7] = len[3];
                        prefix[8] = action;

                        int port = 8080;
                        clientSocket = new Socket(host, port);
                        clientSocket.setKeepAlive(true);
                        clientSocket.setSendBufferSize(500);
                        // SO_TIMEOUT only limits reads, and nothing is read back. Success here
                        // means the bytes were handed to the socket, not that the device
                        // acknowledged them.
                        clientSocket.setSoTimeout(10000);
                        Log.e("Upload", "KEEPALIVE + " + clientSocket.getKeepAlive());
                        DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());

                        byte[] finalMessage = new byte[prefix.length + padding.length + buffer.length];
                        // Each index i falls in the prefix, the padding or the payload; payload
                        // bytes sit at buffer[i - 49]. Example: i = 49 copies buffer[0].
                        for (int i = 0; i < finalMessage.length; i++) {
                            if (i < prefix.length) {
                                finalMessage[i] = prefix[i];
                            } else if (i >= prefix.length && i < prefix.length + padding.length) {
                                finalMessage[i] = padding[i - prefix.length];
                            } else {
                                finalMessage[i] = buffer[i - padding.length - prefix.length];
                            }
                        }
                        outToServer.write(finalMessage);
                        outToServer.flush();
                        Log.e("Upload", "DONE");

                        // Closed on the success path, so the isClosed check after the try block
                        // skips a second close.
                        clientSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The socket may be null if the constructor itself threw. A false result
                        // makes handleResult report an error.
                        if (clientSocket != null && !clientSocket.isClosed()) {
                            try {
                                clientSocket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        return false;
                    }
                    if (!clientSocket.isClosed()) {
                        try {
                            clientSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }

                // Runs on the main thread through onPostExecute, with listener and errorListener
                // captured from uploadBytes. The result maps to "200 OK", or to a VolleyError "404
                // Error" whatever the IOException was.
                protected void handleResult(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        listener.onResponse("200 OK");
                    } else {
                        errorListener.onErrorResponse(new VolleyError("404 Error"));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ip, buffer);
        }
    }

    public void reset(){

    }

    /**
     * Caller-supplied callbacks, with a 10 s timeout and one retry (20 s on the retry). A null
     * jsonObject is logged as "null".
     */
    public void sendJsonRequest(int method, JSONObject jsonObject, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Map<String, String> headers = buildAuthHeaders(findDeviceByUrl(url));
        HeaderJsonObjectRequest hjor = new HeaderJsonObjectRequest(method, url, jsonObject, listener, errorListener, headers);
        hjor.setRetryPolicy(new DefaultRetryPolicy(10000,   //time to wait
                1,
                1.0F));//Retry multiplier?
        queue.add(hjor);
        Log.d(getClass().toString(), "Request send... " + (jsonObject == null ? "null" : jsonObject.toString()) + " url: " + url);
    }

    /**
     * Same request shape as sendJsonRequest, but with a 110 s timeout that grows to 220 s on the
     * single retry.
     */
    public void sendIrRequest(int method, JSONObject jsonObject, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Map<String, String> headers = buildAuthHeaders(findDeviceByUrl(url));
        HeaderJsonObjectRequest hjor = new HeaderJsonObjectRequest(method, url, jsonObject, listener, errorListener, headers);
        hjor.setRetryPolicy(new DefaultRetryPolicy(110000,   //time to wait
                1,
                1.0F));//Retry multiplier?
        queue.add(hjor);
        Log.d(getClass().toString(), "IrRequest send...");
    }

    /**
     * The URL is ip and sceneId joined directly, so ip must already carry the scheme, host and
     * path up to the id. It is a PUT with no body, and the enum's own onResponse and
     * onErrorResponse handle the result.
     */
    public void sendSceneAction(String ip, String sceneId) {
        String request = ip + sceneId;
        Map<String, String> headers = buildAuthHeaders(findDeviceByUrl(request));
        HeaderJsonObjectRequest hjor = new HeaderJsonObjectRequest(Request.Method.PUT, request, null, this, this,
                headers);
        hjor.setRetryPolicy(new DefaultRetryPolicy(10000,   //time to wait
                1,
                1.0F));//Retry multiplier?
        queue.add(hjor);
        Log.d(getClass().toString(), "Making scene action");
        Log.d(getClass().toString(), request);
        Log.d(getClass().toString(), "SceneRequest send...");
    }

    public void sendAction(String entityId, CameraParam[] cParam, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Object... values){
        String ip = DeviceContract.findByServerId(entityId).sourceId;
        String request = "http://" + ip + "/api/devices/" + entityId;
        JSONObject jObject = new JSONObject();
        try {
            for (int i = 0; i < cParam.length; ++i) {
                if (values == null) {
                    jObject.put(cParam[i].key, JSONObject.NULL);
                } else {
                    jObject.put(cParam[i].key, values[i]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The PUT is queued only if at least one key survived; otherwise only the log lines run.
        if (jObject.length() != 0) {
            Map<String, String> headers = buildAuthHeaders(findDeviceByUrl(request));
            HeaderJsonObjectRequest hjor = new HeaderJsonObjectRequest(Request.Method.PUT, request, jObject, listener, errorListener,
                    headers);
            hjor.setRetryPolicy(new DefaultRetryPolicy(10000,   //time to wait
                    1,
                    1.0F));//Retry multiplier?
            queue.add(hjor);
        }
        Log.d(getClass().toString(), "Object:" + jObject.toString());
        Log.d(getClass().toString(), "Making action");
        Log.d(getClass().toString(), "URL:" + request);
        Log.d(getClass().toString(), "ActionRequest send... " + (jObject == null ? "null" : jObject.toString()) + " url: " + request);
    }

    /**
     * Unlike the overload above, null cParam entries are skipped. values stays indexed by the
     * cParam position, not by the count of keys added. Results go to the enum's own listeners.
     */
    public void sendAction(String entityId, CameraParam[] cParam, Object... values) {
        String ip = DeviceContract.findByServerId(entityId).sourceId;
        String request = "http://" + ip + "/api/devices/" + entityId;
        JSONObject jObject = new JSONObject();
        try {
            for (int i = 0; i < cParam.length; ++i) {
                if (cParam[i] != null) {
                    if (values == null) {
                        jObject.put(cParam[i].key, JSONObject.NULL);
                    } else {
                        jObject.put(cParam[i].key, values[i]);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jObject.length() != 0) {
            Map<String, String> headers = buildAuthHeaders(findDeviceByUrl(request));
            HeaderJsonObjectRequest hjor = new HeaderJsonObjectRequest(Request.Method.PUT, request, jObject, this, this,
                    headers);
            hjor.setRetryPolicy(new DefaultRetryPolicy(10000,   //time to wait
                    1,
                    1.0F));//Retry multiplier?
            queue.add(hjor);
        }
        Log.d(getClass().toString(), "Object:" + jObject.toString());
        Log.d(getClass().toString(), "Making action");
        Log.d(getClass().toString(), "URL:" + request);
        Log.d(getClass().toString(), "ActionRequest send... " + (jObject == null ? "null" : jObject.toString()) + " url: " + request);
    }

    /**
     * Sends {"<irValue>": null} as a PUT to the entity's device. A null irValue sends and logs
     * nothing.
     */
    public void sendIrAction(String entityId, String irValue) {
        if (irValue != null) {
            String ip = DeviceContract.findByServerId(entityId).sourceId;
            String request = "http://" + ip + "/api/devices/" + entityId;
            JSONObject jObject = new JSONObject();
            try {
                jObject.put(irValue, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jObject.length() != 0) {
                Map<String, String> headers = buildAuthHeaders(findDeviceByUrl(request));
                HeaderJsonObjectRequest hjor = new HeaderJsonObjectRequest(Request.Method.PUT, request, jObject, this, this,
                        headers);
                hjor.setRetryPolicy(new DefaultRetryPolicy(10000,   //time to wait
                        1,
                        1.0F));//Retry multiplier?
                queue.add(hjor);
            }
            Log.d(getClass().toString(), "Object:" + jObject.toString());
            Log.d(getClass().toString(), "Making action");
            Log.d(getClass().toString(), "IrActionRequest send...");
        }
    }

    /**
     * Always clears "deviceInAction" first. A 400 status shows the sceneAction message, and any
     * other status, or no response at all (for example a timeout), shows deviceCommFailed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        PrefsStore.INSTANCE.setBoolean("deviceInAction", false);
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 400) {
                Toast.makeText(Application.getInstance(), R.string.sceneAction, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The enum is registered only on the JSON-object requests in this class, which is why the
     * payload is cast to JSONObject.
     */
    @Override
    public void onResponse(Object arg0) {
        onActionSuccess((JSONObject) arg0);
    }

    /**
     * The response body is ignored; success only clears the in-action flag.
     */
    public void onActionSuccess(JSONObject obj) {
        PrefsStore.INSTANCE.setBoolean("deviceInAction", false);
    }

    /**
     * Needs a device with a non-empty firmware or serial. Example: firmware "f1" and serial "s9"
     * give "f1:s9", which encodes to "ZjE6czk=", so the header is "Basic ZjE6czk=". Newlines are
     * stripped because Base64.DEFAULT wraps long output and ends with a line break. Otherwise null
     * is returned, and the requests carry no added headers.
     */
    public static Map<String, String> buildAuthHeaders(Device3 device) {
        if (device != null && (device.firmware != null || device.serial != null) && (!TextUtils.isEmpty(device.firmware) || !TextUtils.isEmpty(device.serial))) {
            String base64 = Base64.encodeToString((device.firmware + ":" + device.serial).getBytes(), Base64.DEFAULT).replace("\n", "");
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Basic " + base64);
            return headers;
        }
        return null;
    }

    public static Device3 findDeviceByUrl(String url) {
        if (url.contains("http://") || url.contains("https://")) {
            url = url.substring(url.indexOf("://") + 3);
        }
        String port = "80";
        if (url.contains(":")) {
            port = url.substring(url.indexOf(":") + 1, url.indexOf("/"));
            url = url.substring(0, url.indexOf(":"));
        } else {
            url = url.substring(0, url.indexOf("/"));
        }
        int nPort = Integer.parseInt(TextUtils.isEmpty(port) ? "65000" : port);
        // Callers treat a null result as an unknown device: no auth header, and the HTTP path for
        // uploads.
        return ElanTable.getByIpAndPort(url, nPort);
    }
}
