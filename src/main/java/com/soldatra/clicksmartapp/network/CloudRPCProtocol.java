/*
 * Runs cloud account and sync requests as a background service. onHandleIntent reads a CloudMethod
 * from the intent and hands it to one private method. That method builds a URL and a JSON body and
 * calls sendRequest, which wraps the server reply under "result", or under "error" together with
 * the HTTP status, and returns null when there is no body to read. Callers then write local tables
 * or PrefsStore and report the outcome by broadcast. The auth key in PrefsStore is shared state:
 * every attempt reads it afresh, and refreshAuthKey replaces it after a 401. A getDevices request
 * fetches devices first, then rooms, scenes and schedules, because the later steps loop over the
 * selected cloud devices that fetchDevices has just stored.
 */
package com.soldatra.clicksmartapp.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.CloudDeviceTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.SceneTypeStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * As an IntentService, it runs queued intents one after another on a worker thread, so the public
 * list fields are never filled by two requests at once within one instance.
 */
public class CloudRPCProtocol extends IntentService {

    public ArrayList<Record> users = new ArrayList<>();
    /**
     * Scratch list for fetchDevices. It is cleared on entry, filled with the elanrf devices of one
     * successful reply, handed to ElanTable.deleteCloudDevicesExcept and cleared again.
     */
    public ArrayList<Device3> devices = new ArrayList<>();
    /**
     * Filled by fetchRooms across every selected device, then used once for
     * RoomContract.deleteExceptServerIds before it is cleared.
     */
    public ArrayList<String> roomIds = new ArrayList<>();
    /**
     * Server ids of the devices listed inside rooms, gathered next to roomIds and used the same
     * way for DeviceContract.deleteExceptServerIds.
     */
    public ArrayList<String> deviceIds = new ArrayList<>();
    /**
     * Scenes collected by fetchScenes across all selected devices for
     * SceneStore.deleteCloudExcept.
     */
    public ArrayList<Scene> scenes = new ArrayList<>();
    /**
     * Schedules collected by fetchSchedules across all selected devices for
     * ScheduleTable.deleteCloudExcept.
     */
    public ArrayList<Schedule> schedules = new ArrayList<>();
    /**
     * Keeps deleteDevice from retrying more than once after a 401. It is true only while the
     * single recursive retry runs.
     */
    private boolean deleteRetried = false;

    /**
     * Sent in the "INTENT_CLOUD_METHOD_REQUEST" extra as a Serializable, and onHandleIntent
     * switches on it.
     */
    public enum CloudMethod {
        auth,
        signout,
        getDevices,
        getRooms,
        getRoom,
        checkAuth,
        register,
        registerFinalize,
        resetPassword,
        deleteCloudDevice,
        resendActivationMail,
        getSubusers,
        setNewPassword,
    }

    public CloudRPCProtocol() {
        // IntentService uses the string passed here to name its worker thread.
        super("CloudRPCProtocol");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started with an intent and cannot be bound.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cast expects the extra to be set. If it is missing the value is null, and a switch
        // on a null enum throws NullPointerException.
        switch((CloudMethod)intent.getSerializableExtra("INTENT_CLOUD_METHOD_REQUEST")) {
            case auth: {
                authenticate();
                break;
            }
            case signout: {
                signOut();
                break;
            }
            case getSubusers: {
                fetchSubusers();
                break;
            }
            case getDevices: {
                // The start broadcast goes out before the first request, so listeners see a start
                // even when the sync fails. On failure fetchDevices sends the failed broadcast
                // itself.
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_DOWNLOAD_START"));
                // When fetchDevices returns false, the later steps and the success broadcast are
                // skipped.
                if (fetchDevices()) {
                    DeviceLimits.storeDefaultLimits();
                    // Rooms, scenes and schedules are fetched per device from
                    // ElanTable.getSelectedCloudDevices. Devices that fetchDevices has just saved
                    // and marked active are therefore included.
                    fetchRooms();
                    fetchScenes();
                    fetchSchedules();
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_DOWNLOAD_SUCCESS"));
                }

                break;
            }
            case deleteCloudDevice: {
                // The MAC may be null if the extra is absent. It is passed unchanged into the
                // request parameters and the delete calls.
                deleteDevice(intent.getStringExtra("INTENT_CLOUD_METHOD_REQUEST_ACTION_MAC_ADDRESS"));
                break;
            }
            case checkAuth: {
                refreshAuthKey();
                break;
            }
            case register: {
                register(intent.getStringExtra("INTENT_CLOUD_REGISTRATION_MAIL"), intent.getStringExtra("INTENT_CLOUD_REGISTRATION_PASS"));
                break;
            }
            case resendActivationMail: {
                resendActivationMail(intent.getStringExtra("INTENT_CLOUD_REGISTRATION_MAIL"));
                break;
            }
            case registerFinalize: {
                finalizeRegistration(intent.getStringExtra("INTENT_CLOUD_REGISTRATION_MAIL"), intent.getStringExtra("INTENT_CLOUD_REGISTRATION_TOKEN"));
                break;
            }
            case resetPassword: {
                requestPasswordReset(intent.getStringExtra("INTENT_CLOUD_REGISTRATION_MAIL"));
                break;
            }
            case setNewPassword: {
                completePasswordReset(intent.getStringExtra("INTENT_CLOUD_REGISTRATION_MAIL"), intent.getStringExtra("INTENT_CLOUD_REGISTRATION_PASS"), intent.getStringExtra("INTENT_CLOUD_REGISTRATION_TOKEN"));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Logs in again with the stored account and saves the new tokens. It sends no broadcast, so
     * callers only see the effect through the key that their next attempt reads from PrefsStore.
     * The fetch methods call it when the server answers 401.
     */
    private void refreshAuthKey() {
        int counter = 0;
        boolean refreshError = false;
        Log.e("CloudRPCProtocol", "checkAndGetNewAuthKey()");
        // Retries the login; every failed attempt is counted.
        while (true) {
            // The websocket service is stopped before every attempt and started again only after a
            // successful login. If all attempts fail it stays stopped.
            stopService(new Intent(this, CloudWebSocketService.class));
            boolean newKey;
            try {
                // For the selected account, description holds the username and note holds the
                // password. If there is no selected account, the field access throws, and the
                // catch counts that as a failed attempt.
                Record selectedAccount = CloudAccountTable.getSelectedAccount();
                String user = selectedAccount.description;
                String pass = selectedAccount.note;

                JSONObject jsonObject = new JSONObject();
                String url = getString(R.string.cloud_ip_port) + "/v1/auth/login";

                jsonObject.put("username", user);
                jsonObject.put("password", pass);

                // A null response or one without "result" is a failed attempt. For example, three
                // 500 replies in a row give counter values 0, 1 and 2, and the method then returns
                // with the old key kept.
                JSONObject response = sendRequest(url, jsonObject, "POST");

                if(response != null) {
                    if (response.has("result")) {
                        // The reply's result object must hold both access_token and refresh_token.
                        // If either is missing, getString throws and the attempt fails after
                        // nothing, or only the access token, has been stored.
                        PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", response.getJSONObject("result").getString("access_token"));
                        PrefsStore.INSTANCE.setString("CLOUD_REFRESH_TOKEN", response.getJSONObject("result").getString("refresh_token"));
                        // Saves the moment the key was obtained, in milliseconds, not an expiry
                        // time.
                        PrefsStore.INSTANCE.setLong("CLOUD_AUTHKEY_TIMEOUT", Calendar.getInstance().getTimeInMillis());
                        PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", true);
                        startService(new Intent(this, CloudWebSocketService.class));
                        refreshError = false;
                        newKey = true;
                    } else {
                        refreshError = true;
                        newKey = false;
                    }
                } else {
                    refreshError = true;
                    newKey = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                newKey = false;
            }
            // Failed attempts count 0, 1, 2, so there are at most three attempts.
            if(newKey || counter == 2) return;
            counter++;
        }
    }

    /**
     * Handles an explicit login from the UI. Unlike refreshAuthKey, it makes one attempt and
     * always ends in exactly one of the success, bad-credentials or fail broadcasts.
     */
    private void authenticate() {
        Log.e("CloudRPCProtocol", "CloudAuth");
        try {
            Record selectedAccount = CloudAccountTable.getSelectedAccount();
            String user = selectedAccount.description;
            String pass = selectedAccount.note;

            JSONObject jsonObject = new JSONObject();
            String url = getString(R.string.cloud_ip_port) + "/v1/auth/login";

            jsonObject.put("username", user);
            jsonObject.put("password", pass);

            JSONObject response = sendRequest(url, jsonObject,"POST");

            if(response != null) {
                if (response.has("result")) {
                    PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", response.getJSONObject("result").getString("access_token"));
                    PrefsStore.INSTANCE.setString("CLOUD_REFRESH_TOKEN", response.getJSONObject("result").getString("refresh_token"));
                    PrefsStore.INSTANCE.setLong("CLOUD_AUTHKEY_TIMEOUT", Calendar.getInstance().getTimeInMillis());
                    PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", true);
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_CONN_SUCCESS"));
                    // Stopping before starting makes a websocket service that is already running
                    // start again with the new key.
                    stopService(new Intent(this, CloudWebSocketService.class));
                    startService(new Intent(this, CloudWebSocketService.class));
                } else if (response.has("error")) {
                    JSONObject errorJsonObject = response.getJSONObject("error");

                    // The "code" here is the HTTP status that sendRequest adds to the error
                    // object. So a 401 reply maps to bad credentials, and any other status, such
                    // as 500, maps to a general failure.
                    if (errorJsonObject.getInt("code") == 401) {
                        sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_CONN_BAD_CREDENTIALS"));
                    } else {
                        sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_CONN_FAIL"));
                    }
                } else {
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_CONN_FAIL"));
                }
            } else {
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_CONN_FAIL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_CONN_FAIL"));
        }
    }

    /**
     * Clears the auth key and deletes the locally stored cloud data. The signout broadcast is sent
     * only if the app was marked connected, and the flag is then set to false.
     */
    private void signOut() {
        Log.e("CloudRPCProtocol", "Signout");
        try {
            String user = PrefsStore.INSTANCE.getString("CLOUD_USER");
            String pass = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");

            String encodedUser = URLEncoder.encode(user, "UTF-8");

            String url = "https://" + encodedUser + ":" + pass + "@" + Application.getStringById(R.string.cloud_ip_port);

            JsonRpcClient client = new JsonRpcClient();
            client.setUrl(url);
            client.setCredentials(encodedUser + ":" + pass);
            client.setMethod("signout");
            client.setRequestId(2);
            // The key is emptied first, so any later request made with it goes out with an empty
            // key.
            PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", "");
            ElanTable.deleteCloudDevices();
            // Unlike the deletes around it, this call takes no cloud flag.
            RoomDeviceContract.deleteAll();
            RoomContract.deleteByCloudFlag(true);
            DeviceContract.deleteCloud(true);
            SceneStore.deleteByCloudFlag(true);
            ScheduleTable.deleteByCloudFlag(true);
            // The connected flag must be read here, before it is set to false two lines below.
            // Otherwise the broadcast would never be sent.
            if(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_SIGNOUT"));
            }
            PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
        } catch (Exception e) {
            e.printStackTrace();
            // If anything above throws, listeners still get the signout broadcast, but the
            // connected flag is left as it was.
            sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_SIGNOUT"));
        }
    }

    /**
     * Replaces the stored cloud accounts with the subuser names from the server. Each is saved
     * with an empty note, so no password is kept for a subuser. A 401 triggers refreshAuthKey, and
     * the next pass uses the new key.
     */
    private void fetchSubusers() {
        Log.e("CloudRPCProtocol", "Getting all subusers");
        int counter = 0;
        boolean error = false;
        boolean valid = false;
        while (true) {
            try {
                String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");

                JSONObject jsonObject = new JSONObject();

                // For a GET, sendRequest never writes the body, so the empty JSON object is not
                // sent. The key travels only in the query string.
                JSONObject response = sendRequest(getString(R.string.cloud_ip_port) + "/v1/subusers?jwt=" + authKey, jsonObject,"GET");

                if(response != null) {
                    if (response.has("result")) {
                        if (response.getJSONObject("result").has("subusers")) {
                            JSONArray jsonArray = response.getJSONObject("result").getJSONArray("subusers");
                            // The stored accounts are wiped only once the list has arrived, so a
                            // failed attempt keeps them and a retry does not save a subuser twice.
                            CloudAccountTable.deleteAllAccounts();

                            // An empty list still clears the stored accounts, because the delete
                            // above runs whenever "subusers" is present.
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Record r = new Record();
                                    r.name = "Cloud account";
                                    r.description = jsonArray.getString(i);
                                    r.note = "";
                                    CloudAccountTable.saveAccount(r);
                                }
                            }

                            error = false;
                            valid = true;
                        }
                    } else if (response.has("error")) {
                        // sendRequest stores the error as a JSONObject. getString returns its JSON
                        // text, which is parsed back into an object that holds "error" and "code".
                        JSONObject errorJsonObject = new JSONObject(response.getString("error"));

                        if (errorJsonObject.has("code")) {
                            // For any other code, neither flag changes. valid stays false, so the
                            // pass counts as a failure and the loop tries again until the limit.
                            if (errorJsonObject.getInt("code") == 401) {
                                refreshAuthKey();
                                error = true;
                                valid = false;
                            }
                        } else {
                            error = true;
                            valid = false;
                        }
                    }
                } else {
                    error = true;
                    valid = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loop ends once the list is saved or on the third pass. Every pass that does not
            // save it advances the counter.
            if(valid || counter == 2) return;
            counter++;
        }
    }

    /**
     * Downloads the cloud device list and saves each elanrf device to ElanTable. It makes up to
     * three passes. It returns true once a list has been stored, and otherwise broadcasts the
     * download failure and returns false.
     */
    private boolean fetchDevices() {
        boolean ok = true;
        devices.clear();
        Log.e("CloudRPCProtocol", "Getting all cloudDevices");

        int counter = 0;
        boolean error = false;
        boolean valid = false;
        while (true) {
            try {
                String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
                JSONObject jsonObject = new JSONObject();
                JSONObject response = sendRequest(getString(R.string.cloud_ip_port) + "/v1/devices?jwt=" + authKey, jsonObject,"GET");

                if(response != null) {
                    if (response.has("result")) {
                        JSONArray jsonArray = response.getJSONArray("result");

                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject deviceObject = jsonArray.getJSONObject(i);

                            // Only entries whose tech equals "elanrf", ignoring case, are saved.
                            // Other entries never join the devices list passed on below.
                            if (deviceObject.getString("tech").equalsIgnoreCase("elanrf")) {
                                Device3 device3 = new Device3(deviceObject);

                                Device3 device = ElanTable.getByMacAndCloud(device3.mac, true);
                                // A device already known under this MAC keeps its active flag from
                                // the table. A new device is saved, then marked active through
                                // updateSelected, so it takes part in the room, scene and schedule
                                // fetches that follow.
                                if (device != null) {
                                    device3.active = device.active;
                                    ElanTable.save(device3);
                                } else {
                                    ElanTable.save(device3);
                                    device3.active = true;
                                    ElanTable.updateSelected(device3);
                                }
                                devices.add(device3);
                                Log.e("CloudRPCProtocol", "Added new cloudDevice -> " + device3.mac);
                            }
                        }
                        // The list holds only the elanrf devices of this reply, and the call
                        // receives it before it is cleared.
                        ElanTable.deleteCloudDevicesExcept(devices);
                        devices.clear();

                        error = false;
                        valid = true;
                    } else if (response.has("error")) {
                        JSONObject errorJsonObject = new JSONObject(response.getString("error"));

                        if (errorJsonObject.has("code")) {
                            if (errorJsonObject.getInt("code") == 401) {
                                refreshAuthKey();
                                error = true;
                                valid = false;
                            }
                        } else {
                            error = true;
                            valid = false;
                        }
                    }
                } else {
                    error = true;
                    valid = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a missing "tech" key, makes the whole pass fail. The next
                // pass starts the loop over the full reply again.
                valid = false;
            }
            // With counter values 0, 1 and 2, at most three passes run. If the third still fails,
            // valid is false below.
            if(valid || counter == 2) break;
            counter++;
        }

        if(!valid) {
            sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_DOWNLOAD_FAILED"));
            ok = false;
        }

        return ok;
    }

    /**
     * Deletes one gateway through JsonRpcClient and not sendRequest. The username and auth key go
     * into both the URL and the client credentials. On success, every row tied to that MAC is
     * removed from the device, room, room-device and scene tables.
     */
    private void deleteDevice(String mac) {
        Log.e("CloudRPCProtocol", "Delete cloudDevice");
        try {
            String user = PrefsStore.INSTANCE.getString("CLOUD_USER");
            String pass = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");

            String encodedUser = URLEncoder.encode(user, "UTF-8");

            // The URL uses the cloud_post_url resource, not cloud_ip_port as the REST calls do.
            String url = "https://" + encodedUser + ":" + pass + "@" + Application.getStringById(R.string.cloud_post_url);

            JsonRpcClient client = new JsonRpcClient();
            client.setUrl(url);
            client.setCredentials(encodedUser + ":" + pass);
            client.setMethod("delete_device");
            client.setRequestId(3);

            // The MAC is the only request parameter.
            client.putStringParam("mac", mac);

            JSONObject response = client.execute();

            if(response != null) {
                if (response.has("result")) {
                    Log.d("CloudRPCProtocol", "delete success");
                    CloudDeviceTable.deleteByMac(mac);
                    CloudRoomTable.deleteByMac(mac);
                    RoomDeviceTable.deleteByMac(mac);
                    SceneStore.deleteByElanMac(mac);
                } else if (response.has("error")) {
                    JSONObject errorJsonObject = new JSONObject(response.getString("error"));

                    if (errorJsonObject.has("code")) {
                        // Worked case: the first call gets a 401 while deleteRetried is false. It
                        // refreshes the key, sets the flag and calls itself. If that call also
                        // gets a 401, the condition fails and it returns. The flag is then reset,
                        // so a later delete request may retry once again.
                        if (errorJsonObject.getInt("code") == 401 && !deleteRetried) {
                            refreshAuthKey();
                            deleteRetried = true;
                            deleteDevice(mac);
                            deleteRetried = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each selected cloud device, it downloads the combined rooms of its MAC. Every room is
     * saved and its device links are rebuilt from the reply. Rooms and devices missing from the
     * reply are pruned only when every device answered.
     */
    private void fetchRooms() {
        roomIds.clear();
        deviceIds.clear();
        Log.e("CloudRPCProtocol", "Getting all cloudRooms");
        boolean complete = true;
        for(Device3 device : ElanTable.getSelectedCloudDevices()) {
            int counter = 0;
            // retry is reset on each attempt, so an exception or a null response ends the attempts
            // for this device.
            boolean retry = false;
            boolean fetched = false;
            do {
                retry = false;
                try {
                    String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
                    JSONObject jsonObject = new JSONObject();
                    // The MAC and key are placed into the query string as they are, without URL
                    // encoding.
                    JSONObject response = sendRequest(getString(R.string.cloud_ip_port) + "/v1/elanrf/rooms/?mac=" + device.mac + "&type=combined&jwt=" + authKey, jsonObject, "GET");

                    if (response != null) {
                        if (response.has("result")) {
                            // "result" is a JSON object keyed by room key. Each value is a room
                            // holding an optional "devices" array.
                            JSONObject roomsObject = new JSONObject(response.getString("result"));
                            Iterator<String> roomIt = roomsObject.keys();

                            while (roomIt.hasNext()) {
                                String key = roomIt.next();
                                Room room = new Room(roomsObject.getJSONObject(key), key, device.mac);
                                RoomContract.save(room);
                                roomIds.add(room.key);
                                // Old links for the room are removed before new ones are inserted,
                                // so after this pass the room links only the devices listed in
                                // this reply.
                                RoomDeviceContract.deleteByRoom(room.key);
                                Log.e("CloudRPCProtocol", "Added new cloudRoom -> " + room.label);

                                if (roomsObject.getJSONObject(key).has("devices")) {
                                    JSONArray devicesArray = roomsObject.getJSONObject(key).getJSONArray("devices");
                                    for (int k = 0; k < devicesArray.length(); k++) {
                                        Device2 device2 = new Device2(devicesArray.getJSONObject(k), device.mac);
                                        // Every device that arrives through a room is flagged
                                        // local before it is saved.
                                        device2.local = true;
                                        DeviceContract.saveDevice(device2);
                                        deviceIds.add(device2.deviceId);
                                        // The device is read back by server id to get its local
                                        // uniqueId, which is needed for the link. If the lookup
                                        // returns null, the device is saved but not linked to the
                                        // room.
                                        Device2 device2FromDB = DeviceContract.findByServerId(device2.deviceId);

                                        if (device2FromDB != null) {
                                            RoomDeviceContract.insert(new GeoPoint(null, room.key, device2FromDB.uniqueId));
                                        }
                                    }
                                }
                            }
                            retry = false;
                            fetched = true;
                        } else if (response.has("error")) {
                            JSONObject errorJsonObject = new JSONObject(response.getString("error"));

                            if (errorJsonObject.has("code")) {
                                if (errorJsonObject.getInt("code") == 401) {
                                    refreshAuthKey();
                                    // A 401 sets retry without advancing counter. The next attempt
                                    // reads the key that refreshAuthKey stored.
                                    retry = true;
                                }
                            } else {
                                // Non-401 errors count toward a limit of two attempts. The first
                                // failure makes counter 1 and 1 < 2 retries; the second makes
                                // counter 2 and stops.
                                retry = ++counter < 2;
                            }
                        } else {
                            retry = ++counter < 2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (retry);
            // One device that never answered keeps the pruning below from running for all devices,
            // so data is not deleted because of a missing reply.
            if (!fetched) complete = false;
        }
        // If every selected device answered, rooms whose server id was not returned in this pass
        // are removed. The lists are cleared only after both cleanups have used them.
        if (complete) RoomContract.deleteExceptServerIds(roomIds);
        roomIds.clear();
        if (complete) DeviceContract.deleteExceptServerIds(deviceIds);
        deviceIds.clear();

        // Unlike most broadcasts in this service, this action has no package-name prefix.
        sendBroadcast(new Intent("INTENT_CLOUD_ROOM_UPDATE"));
    }

    /**
     * For each selected cloud device, it downloads the combined scenes and saves each one. Stored
     * cloud scenes are pruned to the collected set only if every device answered.
     */
    private void fetchScenes() {
        scenes.clear();
        Log.e("CloudRPCProtocol", "Getting all cloudScenes");
        boolean complete = true;

        // Scene types from the resource array are added before any scene is saved.
        loadSceneTypes();

        for(Device3 device : ElanTable.getSelectedCloudDevices()) {
            int counter = 0;
            boolean retry;
            boolean fetched = false;
            do {
                retry = false;
                try {
                    String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
                    JSONObject jsonObject = new JSONObject();
                    JSONObject response = sendRequest(getString(R.string.cloud_ip_port) + "/v1/elanrf/scenes/?mac=" + device.mac + "&type=combined&jwt=" + authKey, jsonObject,"GET");

                    if(response != null) {
                        if (response.has("result")) {
                            // "result" must be an array here. An object or string makes
                            // getJSONArray throw, and the catch ends the attempts for this device
                            // without a retry.
                            JSONArray sceneAray = response.getJSONArray("result");
                            for (int i = 0; i < sceneAray.length(); i++) {
                                JSONObject sceneObject = sceneAray.getJSONObject(i);
                                Scene scene = new Scene(sceneObject,device.mac);
                                SceneStore.save(scene);
                                scenes.add(scene);
                                Log.e("CloudRPCProtocol", "Added new cloudScene -> " + scene.label);
                            }
                            fetched = true;
                        } else if (response.has("error")) {
                            JSONObject errorJsonObject = new JSONObject(response.getString("error"));

                            if (errorJsonObject.has("code")) {
                                if (errorJsonObject.getInt("code") == 401) {
                                    refreshAuthKey();
                                    retry = true;
                                }
                            } else {
                                retry = ++counter < 2;
                            }
                        }
                    } else {
                        // Unlike fetchRooms, a null response here counts toward the two-attempt
                        // limit and may be retried.
                        retry = ++counter < 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while(retry);
            if (!fetched) complete = false;
        }
        // Runs once after all devices, and only if every device answered. The cloud scenes kept
        // are then exactly those collected in this pass.
        if (complete) SceneStore.deleteCloudExcept(scenes);
        scenes.clear();

        sendBroadcast(new Intent("INTENT_CLOUD_SCENE_UPDATE"));
    }

    /**
     * Adds each string of the sceneTypes resource array to SceneTypeStore through addIfAbsent.
     * fetchScenes and fetchSchedules both call it, so it runs twice in one getDevices sync.
     */
    private void loadSceneTypes() {
        Log.d(getClass().toString(), "SceneTypes");
        for(String type : Application.getInstance().getResources().getStringArray(R.array.sceneTypes)) {
            SceneTypeStore.addIfAbsent(type);
            Log.d(getClass().toString(), type);
        }
    }

    /**
     * For each selected cloud device, it downloads the combined schedules and saves each one.
     * Stored cloud schedules are pruned to the collected set only when every device answered.
     */
    private void fetchSchedules() {
        schedules.clear();
        Log.e("CloudRPCProtocol", "Getting all autosh");
        boolean complete = true;

        loadSceneTypes();

        for(Device3 device : ElanTable.getSelectedCloudDevices()) {
            int counter = 0;
            boolean retry;
            boolean fetched = false;
            do {
                retry = false;
                try {
                    String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
                    JSONObject jsonObject = new JSONObject();
                    JSONObject response = sendRequest(getString(R.string.cloud_ip_port) + "/v1/elanrf/autosh/?mac=" + device.mac + "&type=combined&jwt=" + authKey, jsonObject,"GET");

                    if(response != null) {
                        if (response.has("result")) {
                            JSONArray sceneAray = response.getJSONArray("result");
                            for (int i = 0; i < sceneAray.length(); i++) {
                                JSONObject jsonObject2 = sceneAray.getJSONObject(i);
                                Schedule schedule = new Schedule(jsonObject2, device.mac);
                                // Both the raw JSON and the parsed Schedule are handed to the
                                // table.
                                ScheduleTable.saveSchedule(jsonObject2, schedule);
                                schedules.add(schedule);
                                Log.e("CloudRPCProtocol", "Added new cloudSchedule -> " + schedule.name);
                            }
                            fetched = true;
                        } else if (response.has("error")) {
                            JSONObject errorJsonObject = new JSONObject(response.getString("error"));

                            if (errorJsonObject.has("code")) {
                                if (errorJsonObject.getInt("code") == 401) {
                                    refreshAuthKey();
                                    retry = true;
                                }
                            } else {
                                retry = ++counter < 2;
                            }
                        }
                    } else {
                        // A null response counts toward the limit of two attempts, as in
                        // fetchScenes.
                        retry = ++counter < 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while(retry);
            if (!fetched) complete = false;
        }
        // If every device answered, cloud schedules not collected in this pass are removed.
        // Unlike rooms and scenes, no update broadcast follows.
        if (complete) ScheduleTable.deleteCloudExcept(schedules);
        ScheduleTable.getAll();
        schedules.clear();
    }

    /**
     * Creates a cloud user with a POST. The outcome is reported as the registration response or
     * failed broadcast. An exception, such as a failed connection, is only logged, so no broadcast
     * is sent.
     */
    private void register(String mail, String pass) {
        try {
            JSONObject jsonObject = new JSONObject();
            String url = getString(R.string.cloud_ip_port) + "/v1/users/create";

            jsonObject.put("username", mail);
            jsonObject.put("password", pass);
            // The origin is sent as a fixed value with every registration.
            jsonObject.put("origin", "exampleco");

            JSONObject response = sendRequest(url, jsonObject,"POST");

            if(response != null) {
                if (response.has("result")) {
                    Log.d("CloudRPCProtocol", "register: " + response.toString());
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE"));
                } else {
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED"));
                }
            } else {
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resendActivationMail(String mail) {
        try {
            JSONObject jsonObject = new JSONObject();
            // String.valueOf turns a null mail into the text "null" before encoding, so the encode
            // call does not throw on a missing extra. The username goes both into the query string
            // and into the body.
            String url = getString(R.string.cloud_ip_port) + "/v1/users/mail?username=" + URLEncoder.encode(String.valueOf(mail), "UTF-8") + "&type=activation";

            jsonObject.put("username", mail);
            jsonObject.put("type", "activation");

            JSONObject response = sendRequest(url, jsonObject,"POST");

            if(response != null) {
                if (response.has("result")) {
                    Log.d("CloudRPCProtocol", "resendActivationMail: " + response.toString());
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESEND_ACTIVATION_MAIL"));
                } else {
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESEND_ACTIVATION_MAIL_FAILED"));
                }
            } else {
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESEND_ACTIVATION_MAIL_FAILED"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activates an account with the token from the activation mail. It uses the same actions as
     * register and adds a "finalize" extra of "ok" or "fail", so listeners can tell the two
     * requests apart.
     */
    private void finalizeRegistration(String mail, String token) {
        try {
            JSONObject jsonObject = new JSONObject();
            String url = getString(R.string.cloud_ip_port) + "/v1/users/activate";

            jsonObject.put("username", mail);
            jsonObject.put("reg_token", token);

            JSONObject response = sendRequest(url, jsonObject,"POST");

            if(response != null) {
                if (response.has("result")) {
                    Log.d("CloudRPCProtocol", "finalize: " + response.toString());
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE").putExtra("finalize", "ok"));
                } else {
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED").putExtra("finalize", "fail"));
                }
            } else {
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED").putExtra("finalize", "fail"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send a password-recovery mail. It reuses the registration broadcasts
     * without a "finalize" extra, so a listener sees the same intents as after register.
     */
    private void requestPasswordReset(String mail) {
        try {
            JSONObject jsonObject = new JSONObject();
            String url = getString(R.string.cloud_ip_port) + "/v1/users/mail?username=" + URLEncoder.encode(String.valueOf(mail), "UTF-8") + "&type=password_recovery";

            jsonObject.put("username", mail);
            jsonObject.put("type", "password_recovery");

            JSONObject response = sendRequest(url, jsonObject,"POST");

            if(response != null) {
                if (response.has("result")) {
                    Log.d("CloudRPCProtocol", "resendActivationMail: " + response.toString());
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE"));
                } else {
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED"));
                }
            } else {
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a new password using the recovery token. Its broadcasts match finalizeRegistration,
     * including the "finalize" extra.
     */
    private void completePasswordReset(String mail, String pass, String token) {
        try {
            JSONObject jsonObject = new JSONObject();
            String url = getString(R.string.cloud_ip_port) + "/v1/users/pwd_recovery";

            jsonObject.put("username", mail);
            jsonObject.put("password", pass);
            jsonObject.put("rec_token", token);

            JSONObject response = sendRequest(url, jsonObject,"POST");

            if(response != null) {
                if (response.has("result")) {
                    Log.d("CloudRPCProtocol", "finalize: " + response.toString());
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE").putExtra("finalize", "ok"));
                } else {
                    sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED").putExtra("finalize", "fail"));
                }
            } else {
                sendBroadcast(new Intent(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED").putExtra("finalize", "fail"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {"result": body} for statuses 200 to 399. For other statuses it returns {"error":
     * {"error": body, "code": status}}, and null when the matching stream is null. Example: a 401
     * with body {"msg":"x"} gives {"error":{"error":{"msg":"x"},"code":401}}. I/O and JSON
     * failures are thrown after the connection is closed.
     */
    public JSONObject sendRequest(String url, JSONObject data, String type) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        JSONObject result = null;
        HttpsURLConnection httpURLConnection = null;
        try {
            int status = 0;
            String params = data.toString();
            // The auth key travels in the query string and the body may hold passwords, so neither is logged as is.
            Log.d("CloudRPCProtocol", "url: " + url.replaceAll("jwt=[^&]*", "jwt=***"));
            Application.initSecurityProviders(Application.getInstance().getApplicationContext());
            httpURLConnection = (HttpsURLConnection)(new URL(url)).openConnection();
            // Connecting may take up to 2 seconds and each read up to 10 seconds before a timeout
            // exception is thrown.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(2000);
            httpURLConnection.setRequestMethod(type);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("content-type", "application/json");
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null for all three arguments makes the TLS context use the platform's
            // default key managers, trust managers and random source.
            sslContext.init(null, null, null);
            httpURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            // The verifier accepts only one fixed host name, and that host must also pass the
            // default verifier. A URL resource pointing at any other host fails the TLS handshake.
            httpURLConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return hostname.compareTo("cloud.example") == 0 && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });

            Log.d("CloudRPCProtocol", "BEFORE execute");
            // Only POST writes the body. For GET and other methods, the data argument is
            // serialised but never sent.
            if (type.equals("POST")) {
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(params);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
            }

            Log.d("CloudRPCProtocol", "AFTER execute");

            try {
                // If getResponseCode throws ProtocolException, status stays 0 and the reply is
                // handled as an error through the error stream.
                status = httpURLConnection.getResponseCode();
            } catch (ProtocolException e) {
                e.printStackTrace();
                Log.d(RequestService.class.toString(), "mBaseUrl: " + url.replaceAll("jwt=[^&]*", "jwt=***"));
            }

            Log.d("CloudRPCProtocol", "BEFORE response");
            if (status >= 200 && status < 400) {
                InputStream inputStream = httpURLConnection.getInputStream();
                if (inputStream != null) {
                    String response;
                    try {
                        response = DataUtils.readStream(inputStream, false);
                    } finally {
                        inputStream.close();
                    }
                    Log.d("CloudRPCProtocol", "response: " + response.replaceAll("\"(access_token|refresh_token)\"\\s*:\\s*\"[^\"]*\"", "\"$1\":\"***\""));
                    result = new JSONObject();
                    // A body that is empty, or is exactly two quote characters, is stored as the
                    // raw string. Anything else is parsed by JSONTokener into an object, array,
                    // string, number or boolean.
                    if (!response.equalsIgnoreCase("\"\"") && !response.equalsIgnoreCase("")) {
                        result.put("result", new JSONTokener(response).nextValue());
                    } else {
                        result.put("result", response);
                    }

                    inputStream.close();
                }
            } else {
                InputStream errorStream = httpURLConnection.getErrorStream();

                // When there is no error stream, result stays null, and every caller treats null
                // as a failed attempt.
                if(errorStream != null) {
                    JSONObject errorResult = new JSONObject();
                    String response;
                    try {
                        response = DataUtils.readStream(errorStream, false);
                    } finally {
                        errorStream.close();
                    }
                    Log.d("CloudRPCProtocol", "error response: " + response);
                    result = new JSONObject();
                    if (!response.equalsIgnoreCase("\"\"") && !response.equalsIgnoreCase("")) {
                        errorResult.put("error", new JSONTokener(response).nextValue());
                    } else {
                        errorResult.put("error", response);
                    }

                    errorStream.close();

                    // The HTTP status is added next to the parsed body. Callers read it as the
                    // "code" key to detect 401.
                    errorResult.put("code", status);
                    result.put("error", errorResult);
                }
            }

            Log.d("CloudRPCProtocol", "AFTER response");
            httpURLConnection.disconnect();
            Log.d("CloudRPCProtocol", "END httpURLConnection");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // The connection is closed before the exception is rethrown, and the caller's own
            // catch then decides whether to retry or broadcast.
            if (httpURLConnection != null) httpURLConnection.disconnect();
            throw e;
        }
    }
}
