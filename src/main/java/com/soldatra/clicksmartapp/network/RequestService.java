/*
 * Mirrors the configuration and live state of one or more home-automation controllers into local
 * tables and preferences over HTTP, driven by queued intents. onHandleIntent loads the selected
 * servers, sets the shared static currentServer and currentAddress for each pass, and dispatches
 * on the "requestType" extra to fetch routines. Those routines build a client with
 * createHttpClient, a request with createGet (which reads currentServer for its Authorization
 * header) and parse the body with requestJson, usually trying up to three times. The id lists
 * collect keys across passes, and stored rows are pruned only on the pass whose serverIndex is the
 * last server. Install needs downloadInfo, then downloadConfig, then checkInstall, because each
 * stores URLs the next step requests.
 */
package com.soldatra.clicksmartapp.network;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.AccountInfo;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.model.Thermostat;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.ProductTypes;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomTypeContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.SceneTypeStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.widget.ActivityWidget;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so
 * instance fields such as the id lists and configChanged carry over from one intent to the next
 * while the service stays alive.
 */
public class RequestService extends IntentService {
	
	/**
	 * Index of the server in the current pass; each pruning step runs only when it equals
	 * servers.size() - 1, so ids gathered from earlier servers are still in the keep lists when
	 * the delete runs.
	 */
	public int serverIndex = 0;
	/**
	 * Host and port as "ip:port" of the server in progress; it builds the weather, automat and
	 * states URLs and is stamped on saved rooms, devices and scenes as their owner.
	 */
	public static String currentAddress = "";

	/**
	 * Reloaded from ElanTable at the start of every intent; its size sets both the loop bound and
	 * the pruning condition in every fetch routine.
	 */
	public static List<Device3> servers = null;
	/**
	 * Static because the static createGet reads it for credentials, so it must be set before any
	 * request is built.
	 */
	public static Device3 currentServer;
	/**
	 * These lists gather server-side ids across the passes of one sync; each is cleared right
	 * after its matching deleteExcept call on the last server.
	 */
	public ArrayList<String> deviceIds = new ArrayList<String>();
	public ArrayList<String> deviceTypeNames = new ArrayList<String>();
	public ArrayList<String> sceneTypeNames = new ArrayList<String>();
	public ArrayList<String> roomIds = new ArrayList<String>();
	public ArrayList<String> roomTypeNames = new ArrayList<String>();
	public ArrayList<String> floorplanIds = new ArrayList<String>();
	public ArrayList<String> productTypeNames = new ArrayList<String>();
	public ArrayList<String> sceneIds = new ArrayList<String>();
	public ArrayList<String> automatIds = new ArrayList<String>();
	public ArrayList<String> scheduleIds = new ArrayList<String>();
	public ArrayList<String> sourceIds = new ArrayList<String>();

	/**
	 * Set when the server's configuration counter differs from the stored one; when it is true,
	 * each pruning step first adds every locally stored key to its keep list, so deleteExcept then
	 * removes no existing row.
	 */
	public boolean configChanged = false;
	/**
	 * Set on a 401 in checkInstall; it stops that method's retries, selects the
	 * UNAUTHORIZED_DEVICE broadcast and suppresses loadingFinished in the finally block.
	 */
	private boolean unauthorized = false;

	/**
	 * Recomputed from the "isPromo" preference on every intent; when true the loop makes one pass
	 * against the address taken from a string resource instead of the stored servers.
	 */
	private boolean promoMode = false;

	/**
	 * Prefix for every line written by Application.appendLog: day.month.year and 24-hour time in
	 * the device locale.
	 */
	private DateFormat timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

	/**
	 * Sent as the Serializable extra "requestType"; a missing extra gives null, and the switch on
	 * a null enum throws NullPointerException, which the catch block logs before broadcasting
	 * loadingFinished.
	 */
	public static enum RequestType {
		install, configuration, device, devices, irDevice, states, stateRoom, energy, checkErrors, automat, weather, getAll, testPing, getDeviceInfo
	};

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public RequestService() {
		super("RequestService");
	}

	/**
	 * This is run on every created Intent.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		// If the server lookup throws, the intent is dropped without any broadcast.
		try {
			servers = ElanTable.getSelectedDevicesByCloud(false);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		configChanged = false;
		// Any letter case of "true" selects promo mode.
		if (PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true")) {
			promoMode = true;
		} else {
			promoMode = false;
		}

		// In promo mode exactly one pass runs whatever the list size; otherwise one pass per
		// server, and an empty list means no pass and no broadcast at all.
		for (int i = 0; i < (promoMode ? 1 : servers.size()); i++) {

			serverIndex = i;
			// Guards the promo pass when the server list is empty, so no index is read out of
			// range.
			if (i < servers.size()) {
				String password = servers.get(i).ip + ":" + servers.get(i).port;
				currentAddress = servers.get(i).ip + ":" + servers.get(i).port;
				currentServer = servers.get(i);
			}

			if (configChanged) {
				configChanged = true;
			}

			if (promoMode) {

				if (i == 1) {
					break;
				}

				// The resource must hold host and port split by the last colon, for example
				// "host:8080" gives ip "host" and port 8080; this parsing sits outside the try
				// block.
				currentAddress = Application.getStringById(R.string.promoElanIP);

				Device3 promoServer = new Device3();
				promoServer.label = "promoPanel";
				promoServer.protocol = "rf";
				promoServer.ip = currentAddress.substring(0, currentAddress.lastIndexOf(":"));
				promoServer.port = Integer.parseInt(currentAddress.substring(currentAddress.lastIndexOf(":") + 1, currentAddress.length()));
				currentServer = promoServer;
			} else {

				RequestType requestType = (RequestType) intent.getSerializableExtra("requestType");
				// Only install, weather and getAll run for every server; any other type acts on
				// the first pass only, unless its url extra switches currentServer.
				if (requestType != RequestType.install && requestType != RequestType.weather && requestType != RequestType.getAll && i > 0) {
					break;
				}

			}

			// An install started from the server list pings first; on failure the for loop is left
			// at once, so later servers are skipped and no loadingFinished is sent because this
			// break is outside the try.
			if ((RequestType) intent.getSerializableExtra("requestType") == RequestType.install && intent.hasExtra("fromElanList")) {
				sendBroadcast(new Intent(getPackageName() + "INSTALLATION_BEGIN"));

				if (!ping()) {
					sendBroadcast(new Intent(getPackageName() + "INSTALLATION_ERROR"));
					break;
				}

			}

			try {

				// A break inside this switch leaves only the switch, so the finally block below
				// still runs and the for loop goes on to the next server.
				switch ((RequestType) intent.getSerializableExtra("requestType")) {
					case install:
						if (promoMode) {

							if (i == 1) {
								break;
							} else {

								// Wipes every local table and all preferences unless the app
								// already reports promo mode; isPromo is written after clear() so
								// the flag survives the wipe.
								if (!Application.isPromo()) {
									RoomDeviceContract.deleteAll();
									RoomContract.deleteAll();
									DeviceContract.deleteAll();
									SceneStore.deleteByCloudFlag(false);
									FloorPlans.deleteAll();
									RoomTypeContract.deleteAll();
									DeviceTypeTable.deleteAll();
									ProductTypes.deleteAll();
									HeatSources.deleteAll();
									TempScheduleTable.deleteAllSchedules();
									ScheduleTable.deleteByCloudFlag(false);
									PrefsStore.INSTANCE.clear();
								}

								PrefsStore.INSTANCE.setString("isPromo", "true");

							}
						}

						// downloadInfo fills group, version and serverAddress on currentServer;
						// nothing below runs if it failed twice.
						if (downloadInfo()) {
							int comperationBetweenApis = RequestService.compareVersions(currentServer.group, "0.4");
							int comparationOnElan = RequestService.compareVersions(currentServer.version, "3.0.162");

							// compareVersions results of 0 or 1 continue the install, a negative
							// result means the server API is older than "0.4", and any other value
							// means the app is older.
							if (comperationBetweenApis == 0 || comperationBetweenApis == 1) {
								// The null check comes first so no request is made to a missing
								// address; an unequal counter also sets configChanged and stores
								// the new counter in preferences.
								if (currentServer.serverAddress == null || !compareCounterIsEqual()) {
									// A failed download ends this case; the finally block still
									// sends loadingFinished.
									if (!downloadConfig()) {
										break;
									}

									if (!intent.hasExtra("fromElanList")) {
										sendBroadcast(new Intent(getPackageName() + "INSTALLATION_BEGIN"));
									}

									// checkInstall reads serverAddress set by downloadConfig and,
									// through getDevices, pulls devices, rooms, scenes, types,
									// limits and schedules.
									checkInstall();
									if (!unauthorized) {
										sendBroadcast(new Intent(getPackageName() + "INSTALLATION_SUCCESFULL"));
										Log.d(getClass().toString(), "API VERSIONS OK -> INTENT_CONNECTED_TO_ELAN");
										sendBroadcast(new Intent(getPackageName() + "intent_connected"));
									} else {
										Log.d(getClass().toString(), "UNAUTHORIZED");
										sendBroadcast(new Intent(getPackageName() + "UNAUTHORIZED_DEVICE"));
										break;
									}
								}
							} else if (comperationBetweenApis < 0) {
								Log.d(getClass().toString(), "ELAN API IS OLDER THAN APP API -> INTENT_ELAN_API_OLD");
								if (currentServer.protocol.equals("rf")) {
									sendBroadcast(new Intent(getPackageName() + "intent_elan_api_old"));
								}
							} else {
								Log.d(getClass().toString(), "APP API IS OLDER THAN ELAN API -> INTENT_APP_API_OLD");
								sendBroadcast(new Intent(getPackageName() + "intent_app_api_old"));
							}

							// downloadInfo has already sent the same pair of broadcasts for this
							// version check, so listeners receive it again here.
							if (comparationOnElan < 0) {
								if (currentServer.protocol.equals("rf")) {
									sendBroadcast(new Intent(getPackageName() + "intent_elan_api_old"));
								}
							} else {
								sendBroadcast(new Intent(getPackageName() + "intent_elan_api_not_old"));
							}
						}
						break;
					// A configuration request refreshes only what its url names, falling back to a
					// full syncAll when the url matches nothing or is absent.
					case configuration: {
						String url = intent.getStringExtra("url");
						sendBroadcast(new Intent("LOADING_BEGIN"));

						if (url != null) {
							// Setting i to the last index makes this pass the final one and makes
							// serverIndex-based pruning treat it as the last server.
							i = (servers.size() - 1);
							currentAddress = url.substring(7, url.lastIndexOf("/api"));
							if (currentAddress.contains(":")) {
								// The server is looked up by IP alone and currentAddress is
								// rebuilt with the stored port; a failed lookup ends in an
								// exception caught below.
								currentServer = ElanTable.getByIp(currentAddress.substring(0, currentAddress.lastIndexOf(":")));
							} else {
								currentServer = ElanTable.getByIp(currentAddress);
							}
							currentAddress = currentServer.ip + ":" + currentServer.port;

							Log.e(getClass().toString(), url);
							getConfigCounter();
							// Order matters: the temperature paths are tested before the shorter
							// "/sources" and "/api/schedules" forms, and the preference-held URLs
							// are matched exactly.
							if (url.contains("/api/devices")) {
								getDevices(false);
							} else if (url.contains("/api/rooms")) {
								getRooms();
							} else if (url.equals(PrefsStore.INSTANCE.getString("FLOORPLAN_URL"))) {
								getFloorplans(url);
							} else if (url.contains("/api/scenes")) {
								getScenes();

								this.sendBroadcast(new Intent(Application.getInstance(), ActivityWidget.class).setAction(ActivityWidget.updateWidgetAction));
							} else if (url.equals(PrefsStore.INSTANCE.getString("DEVICE_TYPES_URL"))) {
								getDeviceTypes(url);
								getSceneTypes();
							} else if (url.equals(PrefsStore.INSTANCE.getString("PRODUCT_TYPES_URL"))) {
								getProductTypes(url);
							} else if (url.equals(PrefsStore.INSTANCE.getString("ROOM_TYPES_URL"))) {
								getRoomTypes(url);
							} else if (url.contains("/api/temperature/sources")) {
								getSources(url);
							} else if (url.contains("/sources")) {
								String replacement = url.substring(0, url.lastIndexOf("/sources")) + "/temperature/sources";
								getSources(replacement);
							} else if (url.contains("/api/temperature/schedules")) {
								getSchedules(url);
							} else if (url.contains("/api/schedules")) {
								String replacement = url.substring(0, url.lastIndexOf("/schedules")) + "/temperature/schedules";
								getSchedules(replacement);
							} else if (url.equals(PrefsStore.INSTANCE.getString("ENERGY_METERING"))) {
								fetchUrl(url);
							} else if (url.contains("/api/automat/schedules")) {
								// A trailing slash means one schedule, whose id is the last path
								// segment; without it the whole list is reloaded.
								if (url.contains("/api/automat/schedules/")) {
									getSingleAutomat(url, url.substring(url.lastIndexOf("/") + 1, url.length()));
								} else {
									getAutomat(url);
								}
							} else if (url.contains("/api/configuration/firmware")) {
								// A firmware change notice sets a preference flag and then rereads
								// the info block to refresh the stored version.
								PrefsStore.INSTANCE.setBoolean("wsFWreceived", true);
								downloadInfo();
							} else {
								syncAll();
							}
						} else {
							syncAll();
						}

						// The counter is read again after the fetches, so the stored value
						// reflects the server after this refresh.
						getConfigCounter();
						break;
					}
					// Runs on every server; checkInstall updates the counter-linked URLs and then
					// pulls the full device tree.
					case getAll:
						sendBroadcast(new Intent("LOADING_BEGIN"));
						getConfigCounter();
						checkInstall();
						this.sendBroadcast(new Intent(Application.getInstance(), ActivityWidget.class).setAction(ActivityWidget.updateWidgetAction));
						break;
					case device: 
						String url = intent.getStringExtra("url");

						if (url != null) {
							i = (servers.size() - 1);
							currentAddress = url.substring(7, url.lastIndexOf("/api"));
							if (currentAddress.contains(":")) {
								currentServer = ElanTable.getByIp(currentAddress.substring(0, currentAddress.lastIndexOf(":")));
							} else {
								currentServer = ElanTable.getByIp(currentAddress);
							}
							currentAddress = currentServer.ip + ":" + currentServer.port;

							// Device details are reloaded only while that preference flag is set;
							// the state below is fetched in every case.
							if (PrefsStore.INSTANCE.getBoolean(getString(R.string.isInConfigurationMenu)))
							  {
								getDevice(url);
								this.sendBroadcast(new Intent(Application.getInstance(), ActivityWidget.class).setAction(ActivityWidget.updateWidgetAction));
							  }
							getStates(url);
							i = servers.size() - 1;
						}
						break;
					case devices:
						getDevices(false);
						break;
					case irDevice:
						getDevices(true);
						break;
					case energy:
						fetchUrl(PrefsStore.INSTANCE.getString("ENERGY_METERING"));
						break;
					case automat:
						getAutomat(null);
						break;
					case weather:
						getWeather();
						break;
					case stateRoom: {
						// Only the first pass fetches the room's device states, so they are not
						// requested again for later servers.
						if (i == 0 && intent.hasExtra("roomId")) {
							Log.e(getClass().toString(), "Getting room devices");
							String[] urls = RoomDeviceContract.getDeviceUrls(intent.getStringExtra("roomId"));
							for (String deviceUrl : urls) {
								getStates(deviceUrl);
							}
						}

						break;
					}
					case states:
						// Device URLs are built from currentAddress and each stored server id, so
						// only devices listed in the "devices" extra are refreshed.
						String ip = "http://" + currentAddress + "/api/devices/";
						// The "notif" extra defaults to true; false suppresses the start and
						// finish broadcasts.
						if (intent.getBooleanExtra("notif", true))
							sendBroadcast(new Intent("statesStart"));
						Device2[] devices = DeviceContract.getDevicesByServerIds(getContentResolver(), intent.getStringArrayExtra("devices"));

						for (Device2 device : devices) {
							getStates(ip + device.deviceId);
						}
						if (intent.getBooleanExtra("notif", true))
							sendBroadcast(new Intent("statesFinished"));
						break;
					case testPing: {
						// The boolean result is ignored; ping records reachability in ElanTable
						// itself.
						ping();
						break;
					}
					case getDeviceInfo: {
						downloadInfo();
						// Sent whatever downloadInfo returned, since it catches its own
						// exceptions.
						this.sendBroadcast(new Intent("DOWNLOAD_INFO_END"));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"mainHandle: "+e);
				// weather and getDeviceInfo are excluded because they send their own end
				// broadcasts.
				if ((RequestType) intent.getSerializableExtra("requestType") != RequestType.weather && (RequestType) intent.getSerializableExtra("requestType") != RequestType.getDeviceInfo) {
					sendBroadcast(new Intent("loadingFinished"));
				}
			} finally {

				// Runs on every pass, including after a switch break, so listeners get one
				// loadingFinished per server handled.
				if (((RequestType) intent.getSerializableExtra("requestType") != RequestType.weather && (RequestType) intent.getSerializableExtra("requestType") != RequestType.getDeviceInfo) && !unauthorized) {
					sendBroadcast(new Intent("loadingFinished"));
				}
			}

		}
	}

	/**
	 * Full refresh in a fixed order; getDevices itself also refetches rooms, scenes and all type
	 * tables, and the floorplans URL comes from currentServer.location.
	 */
	private void syncAll() {
		getScenes();
		getRooms();
		getDevices(false);
		getFloorplans(currentServer.location);
		getDeviceTypes(PrefsStore.INSTANCE.getString("DEVICE_TYPES_URL"));
		getSceneTypes();
		getProductTypes(PrefsStore.INSTANCE.getString("PRODUCT_TYPES_URL"));
		getRoomTypes(PrefsStore.INSTANCE.getString("ROOM_TYPES_URL"));
		// Temperature sources, schedules and automat are fetched only after getTemperatures or
		// downloadConfig has stored their URLs.
		if (!PrefsStore.INSTANCE.getString("TEMP_SOURCES").isEmpty()) {
			getSources(PrefsStore.INSTANCE.getString("TEMP_SOURCES"));
		}
		if (!PrefsStore.INSTANCE.getString("TEMP_SCHEDULES").isEmpty()) {
			getSchedules(PrefsStore.INSTANCE.getString("TEMP_SCHEDULES"));
		}

		if (!PrefsStore.INSTANCE.getString("AUTOMAT_URL").isEmpty()) {
			getAutomat(null);
		}

	}

	/**
	 * Static so code outside this service can compare versions the same way.
	 */
	public static int compareVersions(String version1, String version2) {

		return DataUtils.compareVersions(version1, version2);
	}

	/**
	 * Makes at most two tries: the first failure sets repeated to true and loops once, and the
	 * second pass clears it whatever the outcome, so the loop ends.
	 */
	private boolean downloadInfo() {
		String url = "http://" + currentServer.ip + ":" + currentServer.port + "/api";

		boolean repeated = false;

		boolean returnValue = false;

		do {
			HttpClient client = RequestService.createHttpClient();
			HttpGet getRequest = RequestService.createGet(url);
			final BasicResponseHandler responseHandler = new BasicResponseHandler();

			Device3 device = currentServer;

			try {
				String r = client.execute(getRequest, responseHandler);
				JSONObject responseInfo = new JSONObject(r);
				JSONObject json = responseInfo.getJSONObject("info");

				// The first type whose "<key> version" entry is present wins, so the order of
				// FirmwareTypes.TYPES decides when several appear; with no match, protocol and
				// version keep their old values.
				for (String key : FirmwareTypes.TYPES) {
					if (json.has(key + " version")) {

						if (key.equals("ELAN-IR")) {
							device.protocol = "ir";
						} else {
							device.protocol = "rf";
						}

						String firmware = json.getString(key + " version");
						String hashForFirmware = FirmwareUpdater.getStoredHash(device.serial, getApplicationContext());

						// The update flag is set only when a stored value exists, the reported
						// firmware is not empty and compares lower.
						if (DataUtils.compareVersions(firmware, hashForFirmware) < 0 && hashForFirmware != null && !firmware.equals("")) {
							Log.d(getClass().toString(), "New version available");
							PrefsStore.INSTANCE.setBoolean("pref_update_available", true);
						} else {
							PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
						}

						PrefsStore.INSTANCE.setString("FW_VERSION", firmware);

						device.version = firmware;
						currentServer.version = firmware;
						currentServer.serial = "" + key;
						PrefsStore.INSTANCE.setString("FW_TYPE", key);
						break;
					}
				}
				// A missing "API version" key throws, which fails the whole try even though the
				// version fields above were already changed.
				device.group = json.getString("API version");

				if (RequestService.compareVersions(currentServer.version, "3.0.162") < 0) {
					if (currentServer.protocol.equals("rf")) {
						sendBroadcast(new Intent(getPackageName() + "intent_elan_api_old"));
					}
				} else {
					sendBroadcast(new Intent(getPackageName() + "intent_elan_api_not_old"));
				}

				if (json.has("configuration")) {
					device.serverAddress = json.getString("configuration");
				}

				// device is the same object as currentServer, so the saved record and the
				// in-memory server agree.
				ElanTable.save(device);

				PrefsStore.INSTANCE.setString("API_VERSION", json.getString("API version"));

				returnValue = true;

			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"downloadInfo(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			if (!returnValue && !repeated) {
				repeated = true;
			} else {
				repeated = false;
			}

		} while (repeated == true);

		return returnValue;
	}

	/**
	 * Makes one try with no retry; a missing required link key throws and returns false before
	 * anything is saved.
	 */
	private boolean downloadConfig() {
		String url = "http://" + currentServer.ip + ":" + currentServer.port + "/api";

		HttpClient client = createHttpClient();
		HttpGet getRequest = createGet(url);
		final BasicResponseHandler responseHandler = new BasicResponseHandler();
		Device3 device = currentServer;

		try {
			String r = client.execute(getRequest, responseHandler);
			JSONObject json = new JSONObject(r);
			// The required links are stored in the Device3 fields as named here and read later by
			// the fetch routines, such as room for scenes and location for floorplans.
			device.firmwareUrl = json.getString("notifications");
			device.serverAddress = json.getString("configuration");
			device.devicesUrl = json.getString("devices");
			PrefsStore.INSTANCE.setString("DEVICES_URL", device.devicesUrl);
			device.roomsUrl = json.getString("rooms");
			device.location = json.getString("floorplans");
			PrefsStore.INSTANCE.setString("FLOORPLAN_URL", device.location);
			device.room = json.getString("scenes");

			if (json.has("ir")) {
				device.zone = json.getString("ir");
			}

			if (json.has("energy")) {
				device.category = json.getString("energy");
			}

			if (json.has("gion")) {
				device.icon = json.getString("gion");
			}

			if (json.has("temperature")) {
				device.iconName = json.getString("temperature");
			}

			if (json.has("automat")) {
				// "/schedules" is appended so the stored URL points at the schedule list.
				PrefsStore.INSTANCE.setString("AUTOMAT_URL", json.getString("automat") + "/schedules");
			}

			// Energy metering is switched by device.minValue, not by the presence of the "energy"
			// key; the URL is the "/api" root plus "/energy/energy".
			if (device.minValue == 1) {
				PrefsStore.INSTANCE.setString("ENERGY_METERING", url+"/energy/energy");
				PrefsStore.INSTANCE.setBoolean(getString(R.string.energyKey), true);
			} else {
				PrefsStore.INSTANCE.setBoolean(getString(R.string.energyKey), false);
			}

			
			ElanTable.save(device);
			ApiClient.INSTANCE.reset();
		} catch (Exception e) {
			e.printStackTrace();
			Application.appendLog(timestampFormat.format(new Date())+"\t"+"downloadConfig(): "+e);
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return true;
	}

	/**
	 * Stores the server's "configuration changes counter" on the device record and in preferences,
	 * trying up to three times; failures are only logged.
	 */
	private void getConfigCounter() {

		int attempts = 0;

		boolean returnValue = false;

		do {
			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(currentServer.serverAddress);
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			Device3 device = currentServer;

			try {
				String r = client.execute(getRequest, responseHandler);
				JSONObject json = new JSONObject(r);
				int communicationChannel = json.getInt("configuration changes counter");

				device.channel = communicationChannel;
				ElanTable.save(device);
				PrefsStore.INSTANCE.setInteger("config_counter", communicationChannel);

				returnValue = true;
			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getConfigCounter(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);

	}

	/**
	 * Makes one try; on a mismatch it updates only the preference and configChanged, leaving
	 * device.channel unchanged, so checkInstall later still sees the difference and reloads the
	 * URLs.
	 */
	private boolean compareCounterIsEqual() {
		HttpClient client = createHttpClient();
		HttpGet getRequest = createGet(currentServer.serverAddress);
		BasicResponseHandler responseHandler = new BasicResponseHandler();

		try {
			String r = client.execute(getRequest, responseHandler);
			JSONObject json = new JSONObject(r);
			int communicationChannel = json.getInt("configuration changes counter");

			if (communicationChannel == currentServer.channel) {
				return true;
			} else {
				Log.e(getClass().toString(), "compareCounterIsEqual");

				PrefsStore.INSTANCE.setInteger("config_counter", communicationChannel);
				configChanged = true;
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Application.appendLog(timestampFormat.format(new Date())+"\t"+"compareCounterIsEqual(): "+e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		// Any failure returns false, which makes the install path download the configuration.
		return false;

	}

	/**
	 * Retries up to three times unless a 401 arrives; an unchanged counter only reloads devices,
	 * while a changed one also stores the type, limits and firmware URLs and the new counter
	 * first.
	 */
	private void checkInstall()
	{
		unauthorized = false;
		int attempts = 0;
		boolean returnValue = false;

		do {

		HttpClient client = RequestService.createHttpClient();
		HttpGet getRequest = RequestService.createGet(currentServer.serverAddress);
		BasicResponseHandler responseHandler = new BasicResponseHandler();
		Device3 device = currentServer;

		try {
			String r = client.execute(getRequest, responseHandler);
			JSONObject json = new JSONObject(r);

			int communicationChannel = json.getInt("configuration changes counter");

			if (communicationChannel != currentServer.channel) {
				Log.e(getClass().toString(), "installCheckAfterCounterIsDifferent");


				configChanged = true;
				PrefsStore.INSTANCE.setInteger("config_counter", communicationChannel);

				device.channel = communicationChannel;
				// "device types", "product types" and "room types" are required here; a missing
				// key throws and the attempt is retried.
				PrefsStore.INSTANCE.setString("DEVICE_TYPES_URL", json.getString("device types"));
				PrefsStore.INSTANCE.setString("PRODUCT_TYPES_URL", json.getString("product types"));

				if (json.has("limits")) {
					PrefsStore.INSTANCE.setString("LIMITS_URL", json.getString("limits"));
				}

				PrefsStore.INSTANCE.setString("ROOM_TYPES_URL", json.getString("room types"));

				if (json.has("firmware"))
				  {
					PrefsStore.INSTANCE.setString("FIRMWARE_URL", json.getString("firmware"));
				  }
				ElanTable.save(device);
				getDevices(true);
				// When the cloud is not connected the WebSocketService is stopped and, outside
				// promo mode, started again so it uses the new configuration.
				if (!PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
					stopService(new Intent(this, WebSocketService.class));
					if (!promoMode) {
						startService(new Intent(this, WebSocketService.class));
					}
				}
			} else {
				getDevices(true);
			}

			returnValue = true;

		} catch (HttpResponseException e) {
			// BasicResponseHandler throws this for any status of 300 or above; statuses other than
			// 401 are retried but not logged.
			returnValue = false;
			// An unauthorized device is not retried.
			if (e.getStatusCode() == 401) {
				unauthorized = true;
			}
		} catch (Exception e) {
			returnValue = false;
			e.printStackTrace();
			Application.appendLog(timestampFormat.format(new Date())+"\t"+"checkInstall(): "+e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		attempts++;

		} while (!returnValue && !unauthorized && attempts < 3);
	}

	/**
	 * Lists the server's rooms and fetches each through getRoom; an IR server also gets one
	 * synthetic room keyed by its label that links every device of type "IR".
	 */
	private void getRooms()
	{

		int attempts = 0;

		boolean returnValue = false;

		do {

			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(currentServer.roomsUrl);
			Log.e(getClass().toString(), "Getting room");

			try {
				JSONObject roomsJson = requestJson(client, getRequest);

				Iterator<?> iterator = roomsJson.keys();

				if (currentServer.protocol != null && currentServer.protocol.equals("ir")) {
					Room room = new Room();
					room.key = currentServer.label;
					room.label = "IR " + getString(R.string.roomTitle);
					room.ownerId = currentAddress;
					room.type = Room.RoomType.living_room;
					room.floorplanImage = "null";
					room.protocol = "ir";

					RoomContract.save(room);
					roomIds.add(currentServer.label);

					// The IR room's device links are rebuilt from scratch on each call so removed
					// IR devices drop out.
					RoomDeviceContract.deleteByRoom(room.key);

					Device2[] devices = DeviceContract.getAllDevices(getContentResolver());
					for (int i = 0; i < devices.length; i++) {
						if (devices[i].type.equals("IR")) {
							GeoPoint mp = new GeoPoint(null, room.key, devices[i].uniqueId);
							RoomDeviceContract.insert(mp);
						}
					}
				}

				while (iterator.hasNext()) {

					String roomId = (String) iterator.next();

					JSONObject roomJson = roomsJson.getJSONObject(roomId);
					getRoom(roomJson.getString("url"), roomId);
					roomIds.add(roomId);
				}
				// Pruning waits for the last server so rooms from earlier servers, already in
				// roomIds, are kept.
				if (serverIndex == (servers.size() - 1)) {
					if (configChanged) {
						for (Room r : RoomContract.getAllRooms()) {
							if (!roomIds.contains(r.key)) {
								roomIds.add(r.key);
							}
						}
					}
					RoomContract.deleteExceptServerIds(roomIds);
					roomIds.clear();
				}

				returnValue = true;
			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getRooms(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	
	// Only builds the client and the request; nothing is executed.
	private void fetchUrl(String url){
		createHttpClient();
		createGet(url);
	}

	/**
	 * Saves the room, then replaces its device links: all old links are deleted before each listed
	 * device is inserted with its coordinates.
	 */
	private void getRoom(String url, String roomId) {
		int attempts = 0;

		boolean returnValue = false;

		do {
			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(url);

			try {

				JSONObject room = requestJson(client, getRequest);

				Room newRoom = new Room(room, roomId, currentAddress, currentServer.mac);

				RoomContract.save(newRoom);
				RoomDeviceContract.deleteByRoom(newRoom.key);

				JSONObject positions = room.getJSONObject("devices");
				Iterator<?> keysItr = positions.keys();

				while (keysItr.hasNext()) {
					String key = (String) keysItr.next();
					JSONObject value = positions.getJSONObject(key);

					Device2 d = DeviceContract.findTypeByServerId(key);

					// Thermometer or heating devices become the room's temperature source; if
					// several are listed, each call overwrites the previous one.
					if (d.icon == Device2.DeviceIcon.thermometer || d.icon == Device2.DeviceIcon.heating) {
						RoomContract.updateTempSource(d.uniqueId, newRoom.key);
					}

					// A JSON null for coordinates is passed on as a null array rather than failing
					// the attempt.
					JSONArray xandy = value.isNull("coordinates") ? null : value.getJSONArray("coordinates");

					GeoPoint mp = new GeoPoint(xandy, newRoom.key, d.uniqueId);

					RoomDeviceContract.insert(mp);

				}

				returnValue = true;
			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getRoom(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	/**
	 * Fetches each listed device's details and then its state; after the loop, whether or not it
	 * succeeded, it reloads every dependent table and broadcasts INSTALLATION_END.
	 */
	private void getDevices(boolean isInstallation) {
		int attempts = 0;

		boolean returnValue = false;

		do {
			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(currentServer.devicesUrl);
			Log.e(getClass().toString(), "Loading devices");

			try {

				JSONObject devicesJson = requestJson(client, getRequest);

				Iterator<?> iterator = devicesJson.keys();

				while (iterator.hasNext()) {

					String deviceId = (String) iterator.next();

					JSONObject driverJson = devicesJson.getJSONObject(deviceId);
					// Details are saved before the state is read, so the state update finds the
					// device row.
					getDevice(driverJson.getString("url"));

					getStates(driverJson.getString("url"));

					deviceIds.add(deviceId);
				}

				if (serverIndex == (servers.size() - 1)) {

					if (configChanged) {
						Device2[] devices = DeviceContract.getAllDevices(getContentResolver());
						for (Device2 device : devices) {
							if (!deviceIds.contains(device.deviceId)) {
								deviceIds.add(device.deviceId);
							}
						}
					}

					DeviceContract.deleteExceptServerIds(deviceIds);
					deviceIds.clear();

				}

				returnValue = true;
			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getDevices(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);

		// Runs even when all three attempts failed, using the URLs stored earlier.
		getRooms();
		getScenes();
		getTemperatures();
		getFloorplans(PrefsStore.INSTANCE.getString("FLOORPLAN_URL"));
		getProductTypes(PrefsStore.INSTANCE.getString("PRODUCT_TYPES_URL"));
		getDeviceTypes(PrefsStore.INSTANCE.getString("DEVICE_TYPES_URL"));
		getSceneTypes();
		getRoomTypes(PrefsStore.INSTANCE.getString("ROOM_TYPES_URL"));
		getLimits(PrefsStore.INSTANCE.getString("LIMITS_URL"));

		// Automat schedules are skipped for IR servers and when no automat URL was stored.
		if (currentServer.protocol != null && !currentServer.protocol.equalsIgnoreCase("ir") && !PrefsStore.INSTANCE.getString("AUTOMAT_URL").isEmpty()) {
			getAutomat(null);
		}

		sendBroadcast(new Intent(getPackageName() + "INSTALLATION_END"));

	}

	/**
	 * An empty or null URL skips the request; each attempt calls storeDefaultLimits before
	 * parseLimits.
	 */
	private void getLimits(String url) {
		if (!TextUtils.isEmpty(url)) {
			int attempts = 0;

			boolean returnValue = false;

			do {
				HttpClient client = createHttpClient();
				HttpGet getRequest = createGet(url);

				try {

					JSONObject limits = requestJson(client, getRequest);
					DeviceLimits.storeDefaultLimits();
					DeviceLimits.parseLimits(limits);

					returnValue = true;
				} catch (Exception e) {
					returnValue = false;
					e.printStackTrace();
					Application.appendLog(timestampFormat.format(new Date())+"\t"+"getLimits(): "+e);
				} finally {
					client.getConnectionManager().shutdown();
				}

				attempts++;

			} while (!returnValue && attempts < 3);
		}

	}

	/**
	 * Types come from a resource array chosen by protocol, not from the server; a null protocol
	 * selects the RF list because "ir".equals handles null.
	 */
	private void getDeviceTypes(String url) {
		Log.d(getClass().toString(), "DeviceTypes");
		String[] stringArray;
		Resources resources = Application.getInstance().getResources();

		if ("ir".equals(currentServer.protocol)) {
			stringArray = resources.getStringArray(R.array.irDeviceTypes);
		} else {
			stringArray = resources.getStringArray(R.array.rfDeviceTypes);
		}

		for (String type : stringArray) {
			DeviceTypeTable.addIfAbsent(type);
			deviceTypeNames.add(type);
			Log.d(getClass().toString(), type);
		}

		// deviceTypeNames keeps names from all passes, so types added for an IR server survive
		// when the last server is RF.
		if (serverIndex == (servers.size() - 1)) {

			if (configChanged) {
				for (String t : DeviceTypeTable.getAllNames()) {
					if (!deviceTypeNames.contains(t)) {
						deviceTypeNames.add(t);
					}
				}
			}

			DeviceTypeTable.deleteNamesExcept(deviceTypeNames);
			deviceTypeNames.clear();
		}

	}

	/**
	 * Same add-then-prune pattern as getDeviceTypes with one resource array for every protocol.
	 */
	private void getSceneTypes() {
		Log.d(getClass().toString(), "SceneTypes");
		String[] stringArray;
		Resources resources = Application.getInstance().getResources();

		stringArray = resources.getStringArray(R.array.sceneTypes);

		for (String type : stringArray) {
			SceneTypeStore.addIfAbsent(type);
			sceneTypeNames.add(type);
			Log.d(getClass().toString(), type);
		}

		if (serverIndex == (servers.size() - 1)) {

			if (configChanged) {
				for (String t : SceneTypeStore.getAllNames()) {
					if (!sceneTypeNames.contains(t)) {
						sceneTypeNames.add(t);
					}
				}
			}

			SceneTypeStore.deleteNamesExcept(sceneTypeNames);
			sceneTypeNames.clear();
		}

	}

	private void getProductTypes(String url) {

		Log.d(getClass().toString(), "ProductTypes");

		String[] stringArray;
		Resources resources = Application.getInstance().getResources();

		stringArray = resources.getStringArray(R.array.productTypes);

		// The keep list is seeded with every stored name, so the final deleteAllExcept keeps all
		// rows present when the call began.
		for (String o : ProductTypes.getAllNames()) {
			if (!productTypeNames.contains(o)) {
				productTypeNames.add(o);
			}
		}

		for (int i = 0; i < stringArray.length; i++) {

			// The "IR" entry of the resource array is never saved.
			if (!stringArray[i].equals("IR")) {
				ProductTypes.save(stringArray[i]);

				Log.d(getClass().toString(), stringArray[i]);
				if (!productTypeNames.contains(stringArray[i])) {
					productTypeNames.add(stringArray[i]);
				}
			}
		}

		if (serverIndex == (servers.size() - 1)) {

			if (configChanged) {
				for (String t : ProductTypes.getAllNames()) {
					if (!productTypeNames.contains(t)) {
						productTypeNames.add(t);
					}
				}
			}

			ProductTypes.deleteAllExcept(productTypeNames);
			productTypeNames.clear();
		}
	}

	/**
	 * Same add-then-prune pattern as getSceneTypes, using the room type resource array.
	 */
	private void getRoomTypes(String url) {
		Log.d(getClass().toString(), "RoomTypes");

		String[] stringArray;
		Resources resources = Application.getInstance().getResources();

		stringArray = resources.getStringArray(R.array.roomTypes);

		for (String type : stringArray) {
			RoomTypeContract.addRoomTypeIfAbsent(type);

			roomTypeNames.add(type);
			Log.d(getClass().toString(), type);
		}

		if (serverIndex == (servers.size() - 1)) {

			if (configChanged) {
				for (String t : RoomTypeContract.getRoomTypeNames()) {
					if (!roomTypeNames.contains(t)) {
						roomTypeNames.add(t);
					}
				}
			}

			RoomTypeContract.deleteExceptNames(roomTypeNames);

			roomTypeNames.clear();
		}
	}

	/**
	 * Makes one try and does no pruning; each key/value pair is saved with the key in token and
	 * the value in email.
	 */
	private void getFloorplans(String url) {
		if (!TextUtils.isEmpty(url)) {

			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(url);

			try {
				JSONObject plans = requestJson(client, getRequest);
				Iterator<?> iterator = plans.keys();

				ArrayList<String> ids = new ArrayList<String>();

				while (iterator.hasNext()) {
					AccountInfo accountInfo = new AccountInfo();

					String id = (String) iterator.next();
					accountInfo.token = id;
					accountInfo.email = plans.getString(id);

					FloorPlans.save(accountInfo);

					ids.add(accountInfo.token);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getFloorplans(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * The scenes listing URL is held in currentServer.room; each value in the listing is the URL
	 * of one scene.
	 */
	private void getScenes() {
		int attempts = 0;

		boolean returnValue = false;

		do {

			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(currentServer.room);

			try {
				JSONObject scenesJson = requestJson(client, getRequest);

				Iterator<?> iterator = scenesJson.keys();

				while (iterator.hasNext()) {

					String sceneId = (String) iterator.next();

					getScene(scenesJson.getString(sceneId), sceneId);
					sceneIds.add(sceneId);

				}

				if (serverIndex == (servers.size() - 1)) {

					if (configChanged) {
						for (Scene s : SceneStore.getAll(false)) {
							if (!sceneIds.contains(s.key)) {
								sceneIds.add(s.key);
							}
						}
					}

					SceneStore.deleteExcept(sceneIds);

					sceneIds.clear();
				}

				returnValue = true;
			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getScenes(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	private void getScene(String url, String sceneId) {
		int attempts = 0;

		boolean returnValue = false;

		do {
			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(url);

			try {
				JSONObject scene = requestJson(client, getRequest);

				// A scene body with an "error" key is skipped but still counts as success, so it
				// is not retried.
				if (!scene.has("error")) {
					SceneStore.save(new Scene(scene, currentAddress, currentServer.mac));
				}

				returnValue = true;
			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getScene(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);

	}

	/**
	 * Requests url + "/state" and takes the device id from the last path segment, e.g.
	 * ".../api/devices/12" gives "12".
	 */
	private void getStates(String url) {

		int attempts = 0;

		boolean returnValue = false;

		do {
			HttpClient client = createHttpClient();

			try {

				HttpGet getRequest = createGet(url + "/state");

				String deviceId = url.substring(url.lastIndexOf("/") + 1);

				DeviceContract.updateStateFromJson(requestJson(client, getRequest), deviceId);

				returnValue = true;

				Log.e(getClass().toString(), url + "/state - COMPLETE");

				Device2 d = DeviceContract.findByServerId(deviceId);
				if (d != null) {
					// The widget is refreshed only for devices flagged changed after the update.
					if (d.changed) {
						this.sendBroadcast(new Intent(this, ActivityWidget.class).setAction(ActivityWidget.updateWidgetAction));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getStates(): "+e);
				returnValue = false;
				Log.e(getClass().toString(), url + "/state - FAILED");
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;
		} while (!returnValue && attempts < 3);
	}

	/**
	 * Carries the stored changed flag over to the new record, so a reload does not clear a change
	 * the widget has not shown yet.
	 */
	private void getDevice(String url) {

		int attempts = 0;

		boolean returnValue = false;

		do {

			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(url);

			try {
				JSONObject device = requestJson(client, getRequest);
				Device2 neDevice = new Device2(device, currentAddress, currentServer.mac);

				Device2 oldDevice = DeviceContract.findByServerId(neDevice.deviceId);

				if (oldDevice != null) {
					neDevice.changed = oldDevice.changed;
				}

				DeviceContract.saveDevice(neDevice);

				returnValue = true;
			} catch (Exception e) {
				returnValue = false;
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getDevice(): "+e);
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	/**
	 * Reads the temperature root link held in iconName; when it is null the loop makes three empty
	 * passes.
	 */
	private void getTemperatures() {

		int attempts = 0;
		boolean returnValue = false;

		do {
			if (currentServer.iconName != null) {
				HttpGet getRequest = createGet(currentServer.iconName);
				if (!getRequest.getURI().getPath().equals("") && getRequest.getURI() != null) {
					HttpClient client = createHttpClient();

					try {

						JSONObject temp = requestJson(client, getRequest);

						// Sources and schedules are fetched before their URLs are stored; both
						// methods catch their own errors, so the preferences are still written.
						getSources(temp.getString("sources"));
						getSchedules(temp.getString("schedules"));

						PrefsStore.INSTANCE.setString("TEMP_SOURCES", temp.getString("sources"));
						PrefsStore.INSTANCE.setString("TEMP_SCHEDULES", temp.getString("schedules"));

						returnValue = true;

					} catch (Exception e) {
						e.printStackTrace();
						Application.appendLog(timestampFormat.format(new Date())+"\t"+"getTemperatures(): "+e);
						returnValue = false;
					} finally {
						client.getConnectionManager().shutdown();
					}

				}
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	private void getSchedules(String url) {
		int attempts = 0;

		boolean returnValue = false;

		// Trims the URL to end just after "/api/temperature/schedules", e.g.
		// ".../api/temperature/schedules/5" gives the list URL.
		url = url.substring(0, url.lastIndexOf("/api/temperature/schedules") + "/api/temperature/schedules".length());

		do {

			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(url);
			try {

				JSONObject schedulesJson = requestJson(client, getRequest);

				Iterator<?> iterator = schedulesJson.keys();

				while (iterator.hasNext()) {

					String scheduleId = (String) iterator.next();
					getSchedule(schedulesJson.getString(scheduleId), scheduleId);
					scheduleIds.add(scheduleId);
				}

				if (serverIndex == (servers.size() - 1)) {

					if (configChanged) {
						for (HeatingSchedule s : TempScheduleTable.getAllSchedules()) {
							// The stored schedule's label is compared with server ids when
							// building the keep list.
							if (!scheduleIds.contains(s.label)) {
								scheduleIds.add(s.label);
							}
						}
					}

					TempScheduleTable.deleteAllExcept(scheduleIds);

					scheduleIds.clear();

				}

				returnValue = true;

			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getSchedules(): "+e);
				returnValue = false;
			}

			finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);

	}

	/**
	 * requestUrl keeps the original for every retry, while url is rewritten into the owner address
	 * stored with the schedule.
	 */
	private void getSchedule(String url, String id) {
		int attempts = 0;

		boolean returnValue = false;

		String requestUrl = url;
		do {

			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(requestUrl);

			if (url.contains("http://")) {
				url = url.substring(7, url.lastIndexOf("/api/temperature/schedules"));
			}
			// A host without a port gets the port stored for that IP, e.g. "host" becomes
			// "host:80" when 80 is stored.
			if (!url.contains(":")) {
				int port = ElanTable.getByIp(url).port;
				url += ":"+port;
			}

			try {

				TempScheduleTable.saveSchedule(requestJson(client, getRequest), id, url, currentServer.mac);

				returnValue = true;
			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getSchedule(): "+e);
				returnValue = false;
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	private void getSources(String url) {
		int attempts = 0;

		boolean returnValue = false;
		// Trims any trailing source id so the whole source list is requested.
		url = url.substring(0, url.lastIndexOf("/api/temperature/sources") + "/api/temperature/sources".length());
		do {

			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(url);

			try {

				JSONObject sourcesJson = requestJson(client, getRequest);

				Iterator<?> iterator = sourcesJson.keys();

				while (iterator.hasNext()) {

					String id = (String) iterator.next();

					getSource(sourcesJson.getString(id), id);
					sourceIds.add(id);
				}

				if (serverIndex == (servers.size() - 1)) {

					if (configChanged) {
						List<Thermostat> thermostats = HeatSources.getAllHeatSources();
						for (Thermostat t : thermostats) {
							// Stored sources are matched by their description when building the
							// keep list.
							if (!sourceIds.contains(t.description)) {
								sourceIds.add(t.description);
							}
						}
					}

					HeatSources.deleteAllExcept(sourceIds);

					sourceIds.clear();
				}

				returnValue = true;
			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getSources(): "+e);
				returnValue = false;
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	/**
	 * Unlike getSchedule, the owner address is always cut from requestUrl by dropping its first
	 * seven characters, so it is rebuilt the same way on every retry.
	 */
	private void getSource(String url, String id) {
		int attempts = 0;

		boolean returnValue = false;

		String requestUrl = url;
		do {
			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(requestUrl);

			url = requestUrl.substring(7, requestUrl.lastIndexOf("/api/temperature/sources"));

			if (!url.contains(":")) {
				int port = ElanTable.getByIp(url).port;
				url += ":" + port;
			}
			try {

				HeatSources.save(requestJson(client, getRequest), id, url, currentServer.mac);

				returnValue = true;

			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getSource(): "+e);
				returnValue = false;
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	/**
	 * A null url is replaced by the list URL under currentAddress; the replacement stays in place
	 * for later retries and for the per-schedule URLs.
	 */
	private void getAutomat(String url) {
		int attempts = 0;

		boolean returnValue = false;

		do {
			HttpClient client = createHttpClient();

			if (url == null) {
				url = "http://" + currentAddress + "/api/automat/schedules";
			}

			HttpGet getRequest = createGet(url);

			try {
				JSONObject schedules = requestJson(client, getRequest);

				Iterator<?> iterator = schedules.keys();

				while (iterator.hasNext()) {
					String id = (String) iterator.next();
					getSingleAutomat(url + "/" + id, id);
					automatIds.add(id);
				}

				if (serverIndex == (servers.size() - 1)) {

					if (configChanged) {
						for (Schedule schedule : ScheduleTable.getAll()) {
							if (!automatIds.contains(schedule.scheduleId)) {
								automatIds.add(schedule.scheduleId);
							}

						}
					}

					// Only local schedules outside the keep list are deleted, via
					// deleteLocalExcept.
					ScheduleTable.deleteLocalExcept(automatIds);

					automatIds.clear();
				}

				returnValue = true;
			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getAutomat(): "+e);
				returnValue = false;
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);

	}

	/**
	 * The owner address is cut from requestUrl as in getSource, and the record is saved with
	 * currentServer.mac.
	 */
	private void getSingleAutomat(String url, String scheduleId) {
		int attempts = 0;

		boolean returnValue = false;

		String requestUrl = url;
		do {
			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet(requestUrl);

			url = requestUrl.substring(7, requestUrl.lastIndexOf("/api/automat/schedules"));

			if (!url.contains(":")) {
				int port = ElanTable.getByIp(url).port;
				url += ":" + port;
			}

			try {
				ScheduleTable.insert2(requestJson(client, getRequest), scheduleId, url, currentServer.mac);

				returnValue = true;
			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getSingleAutomat(): "+e);
				returnValue = false;
			} finally {
				client.getConnectionManager().shutdown();
			}

			attempts++;

		} while (!returnValue && attempts < 3);
	}

	/**
	 * LOADING_WEATHER_FINISHED is sent in finally, so every attempt broadcasts it, up to three
	 * times when requests fail.
	 */
	private void getWeather() {
		int attempts = 0;

		boolean returnValue = false;

		do {
			HttpClient client = createHttpClient();
			HttpGet getRequest = createGet("http://" + currentAddress + "/api/weather");

			try {

				JSONObject weatherInfo = requestJson(client, getRequest);

				// A body flagged "invalid" by requestJson is not stored but still counts as
				// success.
				if (weatherInfo != null && !weatherInfo.has("invalid")) {
					PrefsStore.INSTANCE.setString("WEATHER_API", weatherInfo.toString());
				}

				returnValue = true;
			} catch (Exception e) {
				e.printStackTrace();
				Application.appendLog(timestampFormat.format(new Date())+"\t"+"getWeather(): "+e);
				returnValue = false;
			} finally {
				client.getConnectionManager().shutdown();
				this.sendBroadcast(new Intent("LOADING_WEATHER_FINISHED"));
			}

			attempts++;

		} while (!returnValue && attempts < 3);

	}

	/**
	 * Succeeds only when the "/api" root returns JSON with an "info" object; either way the result
	 * is written to ElanTable as the connected flag.
	 */
	private boolean ping() {
		String url = "http://" + currentServer.ip + ":" + currentServer.port + "/api";

		HttpClient client = createHttpClient();
		HttpGet getRequest = createGet(url);
		final BasicResponseHandler responseHandler = new BasicResponseHandler();

		try {

			String r = client.execute(getRequest, responseHandler);
			JSONObject responseInfo = new JSONObject(r);
			responseInfo.getJSONObject("info");

			client.getConnectionManager().shutdown();

			currentServer.connected = true;
			ElanTable.updateAvailable(currentServer);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			Application.appendLog(timestampFormat.format(new Date())+"\t"+"ping(): "+e);
			currentServer.connected = false;
			ElanTable.updateAvailable(currentServer);
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return true;
	}

	/**
	 * Reads the whole body in 512-byte chunks, decodes it with the platform default charset and
	 * strips CRLF pairs; the HTTP status is not checked, so an error body is parsed like any
	 * other.
	 */
	public JSONObject requestJson(HttpClient client, HttpUriRequest request) {
		JSONObject result = null;

		try {
			HttpResponse response = client.execute(request);
			InputStream in = response.getEntity().getContent();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int length = 512;
			byte[] data = new byte[length];
			for (int count; (count = in.read(data)) != -1;) {
				buffer.write(data, 0, count);
			}
			String string = new String(buffer.toByteArray()).replace("\r\n", "");

			// An empty body or the literal "null" becomes an object holding only an "invalid" key,
			// so callers get an object rather than a parse error.
			if (string == null || string.length() == 0 || string.equals("null")) {
				result = new JSONObject();
				result.put("invalid", JSONObject.NULL);
			} else {
				// Only removes the empty member when a comma precedes it, e.g. {"a":1,"actions
				// info":{}} becomes {"a":1}.
				if (string.contains(",\"actions info\":{}")) {
					string = string.replace(",\"actions info\":{}", "");
				}
				result = new JSONObject(string);
			}

		} catch (Throwable localThrowable) {
			// Rethrows the original exception unchanged, so a checked IOException or JSONException
			// reaches the callers' catch blocks without being wrapped.
			throw sneakyThrow(localThrowable);
		}
		return result;
	}

	/**
	 * Adds a Basic Authorization header when no device matches the URL or the match has firmware
	 * or serial set; the credentials always come from currentServer, not from the matched device.
	 */
	public static HttpGet createGet(String server) {
		HttpGet get = new HttpGet(server);

		Device3 d = ApiClient.findDeviceByUrl(server);

		if (d == null || d.firmware != null || d.serial != null) {
			// Base64.DEFAULT inserts line breaks, which are removed because a header value must be
			// one line.
			String str = "Basic " + Base64.encodeToString((currentServer.firmware + ":" + currentServer.serial).getBytes(), Base64.DEFAULT).replace("\n", "");
			get.addHeader("Authorization", str);
		}

		return get;
	}

	/**
	 * Builds a new client for each request with HTTP/1.1, UTF-8 and 10-second connect and read
	 * timeouts; https uses TrustingSocketFactory over an empty keystore, and callers shut the
	 * connection manager down when done.
	 */
	public static HttpClient createHttpClient() {
		HttpClient result = null;

		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			SSLSocketFactory sf = new TrustingSocketFactory(trusted);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

			result = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If setup throws, a default client without these timeouts or scheme registrations is
			// returned instead.
			result = new DefaultHttpClient();
		}
		return result;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any throwable passes through unchecked; the
		// RuntimeException return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
