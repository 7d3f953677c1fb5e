/*
 * Keeps one WebSocket client open per selected server device, turns the text each server pushes
 * into broadcasts, database updates or RequestService jobs, and reopens sockets that drop. On
 * creation it loads the server list, opens one client per connected device on a background task,
 * records each in openSockets, and starts a timer that sends a keep-alive text every 10 s. The
 * timer closes a socket when the server has not pinged for over a minute and reopens sockets found
 * closed. A client's onClose schedules a reopen with exponential backoff; reconnectSocket finds
 * the socket and server by host and replaces the client. The flag IS_WEBSOCKET_CONNECTED is kept
 * in both PrefsStore and SettingsHelperTable, and teardown sets isDestroying so that closes made
 * while stopping schedule no further reopen.
 */
package com.soldatra.clicksmartapp.network;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.elan.AddElanDialogFragment;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.SettingsHelperTable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started (not bound) service; openSockets, lastPingTimes, reconnectAttempts and the flags below
 * are read by callbacks on the socket library's threads, by Handler runnables on the main thread
 * and by AsyncTask background work, all without locking.
 */
public class WebSocketService extends Service {

    /**
     * The client created most recently, by either startConnections or reconnectSocket; each new
     * client overwrites it, so it refers only to the last one, while openSockets holds all of
     * them.
     */
    private WebSocketClient webSocketClient;
    private boolean isRunning = false;
    /**
     * Incremented once for each connected server tried in startConnections and once for each
     * reconnectSocket run that reaches the connect step, whether the attempt failed or not.
     */
    private int connectionCount = 0;
    /**
     * Device list that connections are built from; reconnectSocket searches it by ip, so
     * onStartCommand refreshing it changes which server a later reopen picks.
     */
    private List<Device3> servers = new ArrayList<>();
    /**
     * Every client started by this service, in creation order; reconnectSocket removes a client by
     * index before adding its replacement, and the ping timer walks this list every tick.
     */
    private List<WebSocketClient> openSockets = new ArrayList<>();
    /**
     * The repeating ping task and the Handler it runs on; closeAllConnections sets both to null,
     * and a run already in progress then stops reposting itself.
     */
    private Runnable pingRunnable;
    private Handler pingHandler;
    private int startMode = START_NOT_STICKY;       // indicates how to behave if the service is killed
    private boolean isForeground = false;
    /**
     * Read from preferences in startConnections; apart from logging it only takes part in deciding
     * whether any connection work starts.
     */
    private String wsUrl;
    /**
     * When true, the server list comes from ElanTable.getNonRfpmDevices() instead of the devices
     * selected by cloud.
     */
    private boolean isPromo = false;
    /**
     * Set only inside closeAllConnections, just before clients are closed, and never cleared;
     * while true onClose schedules no reopen.
     */
    private boolean isDestroying;
    /**
     * Runs the delayed reopen tasks from scheduleReconnect; onDestroy clears all its pending
     * callbacks.
     */
    private Handler reconnectHandler;
    /**
     * Exponent of the reopen backoff, shared by every socket; scheduleReconnect increments it and
     * any client's onOpen sets it back to 0.
     */
    private int reconnectAttempts;
    /**
     * Once onTaskRemoved sets this, onClose and onError of every client return at once, so no
     * broadcast, flag write or reopen follows the stop.
     */
    private boolean isTaskRemoved = false;
    /**
     * Host to the time in ms of the last ping frame that host sent; hosts that never pinged have
     * no entry and are never closed for ping timeout.
     */
    private HashMap<String, Long> lastPingTimes = new HashMap<>();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private boolean isBusy = false;
    private boolean isEnabled = true;
    /**
     * True while a reconnectSocket task is pending or running; the ping timer and the backoff
     * runnables skip reopening while it is set, so only one reopen runs at a time.
     */
    private boolean isReopening;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(this.getClass().toString(), "onCreate()");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        // Created on the main thread before startConnections, because a client that closes early
        // calls scheduleReconnect, which posts to this handler.
        reconnectHandler = new Handler();

        startConnections();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(this.getClass().toString(), "onStartCommand()");

        //Refresh
        servers = isPromo ? ElanTable.getNonRfpmDevices() : ElanTable.getSelectedDevicesByCloud(false);

        if (intent != null) {
            if (intent.getAction() != null) {
                // Both foreground actions are only logged; isForeground is never changed here, so
                // the first test passes whenever the action arrives.
                if (intent.getAction().equals("START_FOREGROUND_SERVICE")
                        && !isForeground) {
                    Log.d(this.getClass().toString(), "startForegroundService");
                }

                if (intent.getAction().equals("STOP_FOREGROUND_SERVICE")) {
                    Log.d(this.getClass().toString(), "stopForegroundService");
                }
            }

            if (intent.hasExtra("OPEN_SPECIFIC_WEBSOCKET")) {
            }

            if (intent.hasExtra("CLOSE_SPECIFIC_WEBSOCKET")) {
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it, so
        // connections come back only when something starts the service again.
        return START_NOT_STICKY;

    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d(this.getClass().toString(), "onTaskRemoved");

        // Marks the state as disconnected before stopping, since onClose is silenced by
        // isTaskRemoved and will not write this flag during the teardown.
        PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
        SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", false);

        isTaskRemoved = true;

        // stopSelf leads to onDestroy, which cancels pending reopens and closes every client.
        stopSelf();
    }

    private void startConnections() {
        // A fresh map drops ping times left from an earlier run, so the timeout check cannot act
        // on stale entries.
        lastPingTimes = new HashMap<>();

        wsUrl = PrefsStore.INSTANCE.getString("WS_URL");
        servers = ElanTable.getSelectedDevicesByCloud(false);


        // isPromo ends up true only when the stored string equals "true" ignoring case; any other
        // text means false.
        if (PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true"))
            isPromo = true;
        else isPromo = false;


        if (isPromo)
            servers = ElanTable.getNonRfpmDevices();

        Log.d(this.getClass().toString(), wsUrl);
        // Work starts if a URL is stored or at least one server is listed; with an empty URL and
        // an empty list the service stops itself and the ping timer is never started.
        if(!TextUtils.isEmpty(wsUrl) || !servers.isEmpty()) {

            // Connections are set up on an AsyncTask, off the main thread that runs onCreate.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    boolean hasException = false;

                    isBusy = true;

                    for(Device3 socketServer : servers) {
                        // Servers whose connected field is false get no socket here;
                        // reconnectSocket's fallback does not test this field.
                        if (socketServer.connected) {

                            if(TextUtils.isEmpty(socketServer.firmwareUrl)){
                                socketServer.firmwareUrl = "ws://"+ socketServer.ip + ":" + socketServer.port + "/api/ws";
                            }

                            Log.d(getClass().toString(), "websocketinit: " + socketServer.firmwareUrl);
                            try {
                                Map<String, String> httpHeaders = new HashMap<>();
                                String authHeader = android.util.Base64.encodeToString((socketServer.firmware + ":" + socketServer.serial).getBytes(), 0).replace("\n", "");
                                // The device's byteData value is sent as the Cookie header of the
                                // handshake.
                                httpHeaders.put("Cookie", socketServer.byteData);

                                if (!socketServer.firmwareUrl.contains(socketServer.ip)) {
                                    String url = "ws://" + socketServer.ip;
                                    if (socketServer.firmwareUrl.contains(":"))
                                        url += ":" + socketServer.port;
                                    url += "/api/ws";
                                    socketServer.firmwareUrl = url;
                                }

                                // Draft_6455 is the RFC 6455 protocol, and 10 * 1000 is the
                                // connect timeout in milliseconds.
                                webSocketClient = new WebSocketClient(new URI(socketServer.firmwareUrl), new Draft_6455(), httpHeaders, 10 * 1000) {
                                    @Override
                                    public void onOpen(ServerHandshake handshake) {
                                        Log.d(this.getClass().toString(), "--open");

                                        // The broadcast action is the package name with
                                        // "ELAN_CONNECTION_CHANGED" appended, and its extra is
                                        // spelled "Conected"; receivers must use the same
                                        // spelling.
                                        sendBroadcast(new Intent(getPackageName() + "ELAN_CONNECTION_CHANGED")
                                                .putExtra("Conected", true)
                                        );

                                        // A successful open restarts the backoff, so the next drop
                                        // waits about 1 to 2 s instead of a longer delay.
                                        reconnectAttempts = 0;
                                    }

                                    @Override
                                    public void onMessage(String message) {
                                        Log.d(this.getClass().toString(), "Message " + message);



                                        // The checks below are not exclusive: a cloud or state
                                        // text that does not start with "backup" still goes on to
                                        // the URI parse in the last branch.
                                        if (message.contains("cloud") && !message.startsWith("http")) {
                                            sendBroadcast(new Intent(getPackageName() + AddElanDialogFragment.cloudReceiverSuffix)
                                                    .putExtra("cloudConnectStatus", message));
                                        }

                                        if (message.contains("state") && !message.startsWith("http")) {
                                            try {
                                                JSONObject json = new JSONObject(message);
                                                // The JSON must hold a "result" object and a
                                                // "device" string; a text that merely contains
                                                // "state" but is not such JSON only logs a stack
                                                // trace.
                                                DeviceContract.updateStateFromJson(json.getJSONObject("result"), json.getString("device"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Backup results are matched by prefix and suffix, e.g.
                                        // "backup ok" sends uploadOkMessage and "backup fail"
                                        // sends uploadFailMessage.
                                        if (message.startsWith("backup")) {
                                            if (message.endsWith("ok")) {
                                                sendBroadcast(new Intent(getPackageName() + BackupManager.uploadOkMessage));
                                            }
                                            if (message.endsWith("fail")) {
                                                sendBroadcast(new Intent(getPackageName() + BackupManager.uploadFailMessage));
                                            }
                                        } else {
                                            URI uri;
                                            try {
                                                // Any text that is not a legal URI, such as JSON
                                                // with braces, makes URI.create throw
                                                // IllegalArgumentException and ends handling here.
                                                uri = URI.create(message);
                                            } catch (IllegalArgumentException e) {
                                                return;
                                            }

                                            // URLs naming a different host than this socket's getURI()
                                            // host are ignored. URLs without a host pass through.
                                            if (uri.getHost() != null && !uri.getHost().equalsIgnoreCase(this.getURI().getHost())) {
                                                return;
                                            }

                                            // Routing by path: a URL ending at /api/devices asks
                                            // for configuration, /api/devices/X without /state
                                            // asks for one device, and any other URL that URLUtil
                                            // accepts, including /api/devices/X/state, also asks
                                            // for configuration.
                                            if (message.contains("/api/devices") && !message.contains("/api/devices/")) {
                                                startService(new Intent(WebSocketService.this, RequestService.class)
                                                        .putExtra("requestType", RequestService.RequestType.configuration)
                                                        .putExtra("url", message));
                                                Log.w("-", " ----- RequestType.DEVICES ----- ");
                                            } else if (message.contains("/api/devices/") && !message.contains("/state")) {
                                                startService(new Intent(WebSocketService.this, RequestService.class)
                                                        .putExtra("requestType", RequestService.RequestType.device)
                                                        .putExtra("url", message));
                                                Log.w("-", " ----- RequestType.DEVICE ----- ");
                                            } else if (URLUtil.isValidUrl(message)) {
                                                startService(new Intent(WebSocketService.this, RequestService.class)
                                                        .putExtra("requestType", RequestService.RequestType.configuration)
                                                        .putExtra("url", message));
                                                Log.w("-", " ----- RequestType.CONFIGURATION ----- ");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onClose(int code, String reason, boolean remote) {
                                        // Every close that arrives before the task is removed
                                        // marks the state disconnected and tells receivers through
                                        // the broadcast.
                                        if (!isTaskRemoved) {
                                            Log.d(this.getClass().toString(), "--close " + isDestroying);
                                            Log.d(this.getClass().toString(), "--close code " + code);
                                            Log.d(this.getClass().toString(), "--close reason: " + reason);

                                            sendBroadcast(new Intent(getPackageName() + "ELAN_CONNECTION_CHANGED")
                                                    .putExtra("Conected", false)
                                            );

                                            PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
                                            SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", false);


                                            if (!TextUtils.isEmpty(reason)) {
                                                if (reason.contains(String.valueOf(401))) {
                                                }
                                            }

                                            // A reopen is scheduled only outside teardown, and it
                                            // is passed this client so the runnable can look up
                                            // the host it was connected to.
                                            if (!isDestroying) {
                                                scheduleReconnect(this);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Exception ex) {
                                        // Errors are only logged; the reopen path runs from
                                        // onClose.
                                        if (!isTaskRemoved) {
                                            Log.d(this.getClass().toString(), "--error");
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onWebsocketPing(WebSocket conn, Framedata f) {
                                        // The super call keeps the library's default handling of a
                                        // ping, which answers with a pong.
                                        super.onWebsocketPing(conn, f);

                                        Log.d(this.getClass().toString(), "onWebsocketPing, time at " + Calendar.getInstance().getTimeInMillis());

                                        // Stored per host, so the ping timer can compare it with
                                        // the current time for each socket.
                                        lastPingTimes.put(this.getURI().getHost(), Calendar.getInstance().getTimeInMillis());
                                    }

                                    @Override
                                    public void onWebsocketPong(WebSocket conn, Framedata f) {
                                        super.onWebsocketPong(conn, f);

                                        Log.d(this.getClass().toString(), "onWebsocketPong");
                                    }
                                };

                                // The library's lost-connection check runs on a 1200 s (20 min)
                                // interval; the 60 s ping timeout of the ping timer acts much
                                // sooner.
                                webSocketClient.setConnectionLostTimeout(1200);

                                if (openSockets.contains(webSocketClient)) {
                                    if (openSockets.get(openSockets.indexOf(webSocketClient)).isClosed()) {
                                        webSocketClient.close(1001, "forced close");
                                        openSockets.remove(openSockets.indexOf(webSocketClient));
                                        webSocketClient.connect();
                                        PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", true);
                                        SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", true);
                                        openSockets.add(webSocketClient);
                                    }
                                } else {
                                    // connect() starts the handshake on the library's own thread
                                    // and returns at once, so the connected flag is set to true
                                    // before the socket has actually opened.
                                    webSocketClient.connect();

                                    PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", true);
                                    SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", true);
                                    openSockets.add(webSocketClient);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                hasException = true;
                            }

                            connectionCount++;
                        }
                    }

                    // A single failure sets the stored flag to false, even if other servers
                    // connected during the same loop.
                    if (hasException) {
                        PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
                        SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", false);
                    }

                    return null;

                }

            }.execute();

            /**
             * We make web socket connections in background, so we should wait to make sure webSocketClient is initialised before ping timer is called
             */
            startPingTimer(10000);

        }
        else{
            // Nothing to connect to, so the service ends without starting the timer.
            stopSelf();
            return;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onDestroy() {
        // Pending reopens are removed first, so a queued runnable cannot start a new client while
        // the old ones are being closed.
        reconnectHandler.removeCallbacksAndMessages(null);
        closeAllConnections();
    }

    private void closeAllConnections(){

        // Stopping the timer before closing keeps a tick from reopening a socket that teardown has
        // just closed.
        if(pingHandler != null && pingRunnable != null) {
            pingHandler.removeCallbacks(pingRunnable);             // remove previous ping instances
            pingHandler = null;
            pingRunnable = null;
        }

        // Closing runs on a background task; onDestroy returns before the sockets are actually
        // closed.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                /**
                 * Closing all connections
                 */
                isDestroying = true;
                Log.d(this.getClass().toString(), "AsyncTask onDestroy");

                try {
                    // Each client in the list is closed; after the loop the last-created client is
                    // closed once more, which is the only close that runs when openSockets is
                    // empty.
                    for(WebSocketClient client : openSockets) {
                        try {
                            if (client != null) {
                                client.close();

                                PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
                                SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", false);
                            }

                            if (webSocketClient != null) {
                                webSocketClient.close();

                                PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
                                SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(this.getClass().toString(), "onDestroy");

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

        }.execute();

    }

    private void scheduleReconnect(final WebSocketClient socket) {
        // Delay is 2^attempts s plus a random 0 to 1 s plus 1 ms, e.g. attempts 0 gives 1001 to
        // 2000 ms and attempts 3 gives 8001 to 9000 ms.
        long count = (long) (Math.pow(2, reconnectAttempts) * 1000 + Math.random() * 1000 + 1);

        // Capped at 5 min, e.g. attempts 9 gives over 512 s, so 300000 ms is used.
        long countDelay = ((count < 5 * 60 * 1000) ? count : 5 * 60 * 1000);

        Log.d(this.getClass().toString(), "countDelay: " + countDelay);

        // When the runnable finds an alarm active or a reopen already running it does nothing and
        // is not posted again; the ping timer later reopens the socket if it is still CLOSED.
        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(this.getClass().toString(), "isInBackground " + Application.getInstance().getAlarmActive());

                if (!Application.getInstance().getAlarmActive() && !isReopening) {
                    reconnectSocket(socket.getURI().getHost());
                }
            }
        }, countDelay);

        // Counted when scheduled, not when the reopen runs, so each further close of any socket
        // doubles the next delay until some client opens.
        reconnectAttempts++;
    }

    private void startPingTimer(long delay) {

        // Handler() binds to the looper of the calling thread, here the main thread from
        // startConnections.
        if(pingHandler == null) {
            pingHandler = new Handler();
        }

        // The runnable is built once and reuses the delay given on this first call for every later
        // repost.
        if(pingRunnable == null){
            pingRunnable = new Runnable() {
                @Override
                public void run() {

                    try {
                        Log.d(this.getClass().toString(), "--startSendingMessageToWebsocketAtTimeout--");

                        for (WebSocketClient socketClient : openSockets) {

                            if (socketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                                // Only sockets in state OPEN get the keep-alive text; CONNECTING
                                // and CLOSING sockets are passed over on this tick.
                                socketClient.send("Check alive message.");

                                // A host that has pinged before but not within the last 60000 ms
                                // is closed, e.g. last ping at time t and a check at t + 60001
                                // closes it; its onClose then schedules a reopen.
                                if (lastPingTimes.containsKey(socketClient.getURI().getHost()))
                                    if (lastPingTimes.get(socketClient.getURI().getHost()) + (1000 * 60) < Calendar.getInstance().getTimeInMillis()) {
                                        Log.d(this.getClass().toString(), "--startSendingMessageToWebsocketAtTimeout-- CLOSING due PING TIMEOUT, actual time " + Calendar.getInstance().getTimeInMillis());
                                        closeSocket(socketClient.getURI().getHost());
                                    }

                            } else if (socketClient.getReadyState() == WebSocket.READYSTATE.CLOSED) {
                                Log.d(this.getClass().toString(), "--startSendingMessageToWebsocketAtTimeout-- CLOSED");

                                if (!Application.getInstance().getAlarmActive() && !isReopening) {
                                    reconnectSocket(socketClient.getURI().getHost());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // These checks see the nulls set by closeAllConnections and end the chain
                    // instead of posting again.
                    if (pingHandler == null)
                        return;
                    if (pingRunnable == null)
                        return;
                    pingHandler.postDelayed(pingRunnable, delay);
                }
            };
        }

        // Starts the chain; every later tick is posted from inside the runnable.
        pingHandler.postDelayed(pingRunnable, delay);
    }


    private void closeSocket(String ip) {
        WebSocketClient matchedSocket = null;

        for (WebSocketClient client : openSockets) {
            // Only the first client whose host equals ip is handled, and the call returns
            // without doing anything when none matches.
            if (client.getURI() != null && client.getURI().getHost() != null)
                if (client.getURI().getHost().equalsIgnoreCase(ip)) {
                    matchedSocket = client;
                    break;
                }
        }

        if (matchedSocket != null) {
            if (!matchedSocket.isClosed() || !matchedSocket.isClosing()) {
                Log.d(this.getClass().toString(), "CLOSE_SPECIFIC_WEBSOCKET() - CALLING CLOSE");

                // Code 1001 means going away; the client's onClose then follows the usual path and
                // schedules a reopen unless the service is being destroyed.
                matchedSocket.close(1001, "forced close");
            }
        }
    }

    private void reconnectSocket(final String ip) {
        // Set on the calling thread before the task starts, so runnables on the main thread see
        // the flag at once and do not start a second reopen.
        isReopening = true;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                isBusy = true;

                WebSocketClient matchedSocket = null;
                int matchedIndex = 0;

                // Matching is by the whole host, and the first client whose host equals
                // ip wins. matchedIndex is not advanced on the matching pass, so it ends up as
                // that client's position in openSockets.
                for (WebSocketClient client : openSockets) {
                    if (client.getURI() != null && client.getURI().getHost() != null)
                        if (client.getURI().getHost().equalsIgnoreCase(ip)) {
                            matchedSocket = client;
                            break;
                        }
                    matchedIndex++;
                }

                if (matchedSocket != null) {
                    // A client that is still connecting (or for which isOpen() is true) is only
                    // replaced when "wsFWreceived" is set. The flag is consumed here, so each
                    // setting allows exactly one forced replacement.
                    if (matchedSocket.isOpen() || matchedSocket.getReadyState() == WebSocket.READYSTATE.CONNECTING) {
                        if (!PrefsStore.INSTANCE.getBoolean("wsFWreceived")) {
                            isReopening = false;
                            return null;
                        }

                        PrefsStore.INSTANCE.setBoolean("wsFWreceived", false);

                        matchedSocket.close(1001, "forced close");
                        // Removing by the index found in the loop is possible because the loop
                        // stopped at the match.
                        openSockets.remove(matchedIndex);
                    } else {
                        if (matchedSocket.getReadyState() == WebSocket.READYSTATE.OPEN) {
                            isReopening = false;
                            return null;
                        }
                        // A client that is neither open nor connecting is closed and taken out of
                        // the list so its replacement takes its place.
                        matchedSocket.close(1001, "forced close");
                        openSockets.remove(matchedIndex);
                    }
                }

                Device3 matchedServer = null;

                // Only the first server with this ip is considered
                for(Device3 server : servers) {
                    // The first server with this ip is used only if its row still exists in
                    // ElanTable and either its mac is a selected cloud mac or, with no mac, the
                    // stored row is active; the break ends the search after that first ip match
                    // even when it is rejected.
                    if(server.ip.equalsIgnoreCase(ip)) {
                        if (ElanTable.getById(server.timestamp) != null) {
                            if (!TextUtils.isEmpty(server.mac)) {
                                if (ElanTable.isSelectedCloudMac(server.mac))
                                    matchedServer = server;
                            } else if (ElanTable.getById(server.timestamp).active) {
                                matchedServer = server;
                            }
                        }
                        break;
                    }
                }

                if (matchedServer == null) {
                    // Fall back to the last server that has no open socket yet
                    for (Device3 server : servers) {
                        boolean serverHasClient = false;

                        for (WebSocketClient client : openSockets) {
                            if (client.getURI() != null && client.getURI().getHost() != null)
                                if (client.getURI().getHost().equalsIgnoreCase(server.ip)) {
                                    serverHasClient = true;
                                    break;
                                }
                        }

                        // Each server without a client overwrites the choice, so the last one in
                        // list order wins; because the matched client was removed above, its own
                        // server counts as having no client here and can be chosen again.
                        if (!serverHasClient)
                            matchedServer = server;
                    }

                    // With no server to use the reopen ends and the flag is cleared, so later
                    // attempts are not blocked.
                    if (matchedServer == null) {
                        isReopening = false;
                        return null;
                    }
                }

                // URL defaults and rebuilding follow the same rules as in startConnections.
                if(TextUtils.isEmpty(matchedServer.firmwareUrl)){
                    matchedServer.firmwareUrl = "ws://"+ matchedServer.ip + ":" + matchedServer.port + "/api/ws";
                }

                Log.d(getClass().toString(), "websocketinit: "+ matchedServer.firmwareUrl);
                Log.d(getClass().toString(), "OPEN_SPECIFIC_WEBSOCKET() - CALLING OPEN");

                boolean hasException = false;

                try {
                    Map<String, String> httpHeaders = new HashMap<>();
                    String authHeader = android.util.Base64.encodeToString((matchedServer.firmware + ":" + matchedServer.serial).getBytes(), 0).replace("\n", "");
                    httpHeaders.put("Cookie", matchedServer.byteData);

                    if (!matchedServer.firmwareUrl.contains(matchedServer.ip)) {
                        String url = "ws://" + matchedServer.ip;
                        if (matchedServer.firmwareUrl.contains(":"))
                            url += ":" + matchedServer.port;
                        url += "/api/ws";
                        matchedServer.firmwareUrl = url;
                    }

                    // The callbacks match those made in startConnections, so this new client also
                    // schedules its own reopen when it closes.
                    webSocketClient = new WebSocketClient(new URI(matchedServer.firmwareUrl), new Draft_6455(), httpHeaders, 10 * 1000) {
                        @Override
                        public void onOpen(ServerHandshake handshake) {
                            Log.d(this.getClass().toString(), "--open");

                            sendBroadcast(new Intent(getPackageName() + "ELAN_CONNECTION_CHANGED")
                                    .putExtra("Conected", true)
                            );

                            reconnectAttempts = 0;
                        }

                        @Override
                        public void onMessage(String message) {
                            Log.d(this.getClass().toString(), "Message " + message);

                            if (message.contains("cloud") && !message.startsWith("http")) {
                                sendBroadcast(new Intent(getPackageName() + AddElanDialogFragment.cloudReceiverSuffix)
                                        .putExtra("cloudConnectStatus", message));
                            }

                            if (message.contains("state") && !message.startsWith("http")) {
                                try {
                                    JSONObject json = new JSONObject(message);
                                    DeviceContract.updateStateFromJson(json.getJSONObject("result"), json.getString("device"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (message.startsWith("backup")) {
                                if (message.endsWith("ok")) {
                                    sendBroadcast(new Intent(getPackageName() + BackupManager.uploadOkMessage));
                                }
                                if (message.endsWith("fail")) {
                                    sendBroadcast(new Intent(getPackageName() + BackupManager.uploadFailMessage));
                                }
                            } else {
                                URI uri;
                                try {
                                    uri = URI.create(message);
                                } catch (IllegalArgumentException e) {
                                    return;
                                }
                                // A URL naming a different host than this socket's own host is
                                // ignored; a text without a host continues to the routing below.
                                if (uri.getHost() != null && !uri.getHost().equalsIgnoreCase(this.getURI().getHost())) {
                                    return;
                                }
                                if (message.contains("/api/devices") && !message.contains("/api/devices/")) {
                                    startService(new Intent(WebSocketService.this, RequestService.class)
                                            .putExtra("requestType", RequestService.RequestType.configuration)
                                            .putExtra("url", message));

                                    Log.w("-", " ----- RequestType.DEVICES ----- ");
                                } else if (message.contains("/api/devices/") && !message.contains("/state")) {
                                    startService(new Intent(WebSocketService.this, RequestService.class)
                                            .putExtra("requestType", RequestService.RequestType.device)
                                            .putExtra("url", message));
                                    Log.w("-", " ----- RequestType.DEVICE ----- ");
                                } else if (URLUtil.isValidUrl(message)) {
                                    startService(new Intent(WebSocketService.this, RequestService.class)
                                            .putExtra("requestType", RequestService.RequestType.configuration)
                                            .putExtra("url", message));
                                    Log.w("-", " ----- RequestType.CONFIGURATION ----- ");
                                }
                            }
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            if (!isTaskRemoved) {
                                Log.d(this.getClass().toString(), "--close " + isDestroying);
                                Log.d(this.getClass().toString(), "--close code " + code);
                                Log.d(this.getClass().toString(), "--close reason: " + reason);

                                sendBroadcast(new Intent(getPackageName() + "ELAN_CONNECTION_CHANGED")
                                        .putExtra("Conected", false)
                                );

                                PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
                                SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", false);


                                if (!TextUtils.isEmpty(reason)) {
                                    if (reason.contains(String.valueOf(401))) {
                                    }
                                }

                                if (!isDestroying) {
                                    scheduleReconnect(this);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            if (!isTaskRemoved) {
                                Log.d(this.getClass().toString(), "--error");
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onWebsocketPing(WebSocket conn, Framedata f) {
                            super.onWebsocketPing(conn, f);

                            Log.d(this.getClass().toString(), "onWebsocketPing, time at " + Calendar.getInstance().getTimeInMillis());

                            lastPingTimes.put(this.getURI().getHost(), Calendar.getInstance().getTimeInMillis());
                        }

                        @Override
                        public void onWebsocketPong(WebSocket conn, Framedata f) {
                            super.onWebsocketPong(conn, f);

                            Log.d(this.getClass().toString(), "onWebsocketPong");
                        }
                    };

                    webSocketClient.setConnectionLostTimeout(1200);
                    // As in startConnections, connect() only starts the handshake, so the true
                    // flag below is written before the socket is actually open.
                    webSocketClient.connect();

                    PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", true);
                    SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", true);
                    // The replacement goes to the end of openSockets, so list order no longer
                    // matches server order after a reopen.
                    openSockets.add(webSocketClient);

                    Log.d(this.getClass().toString(), "OPEN_SPECIFIC_WEBSOCKET() - OPENED");
                } catch (Exception e) {
                    e.printStackTrace();
                    hasException = true;
                }

                connectionCount++;

                // A failed reopen leaves the stored flag false; since no client was added, the
                // ping timer has nothing for this host to retry, and only a later close or timer
                // sweep of another client can lead to another reopen.
                if (hasException) {
                    PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
                    SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", false);
                }

                // Cleared once connect() has been started, not once the handshake finishes, so the
                // next timer tick may see this host still CONNECTING and skip it.
                isReopening = false;

                return null;

            }

        }.execute();
    }
}
