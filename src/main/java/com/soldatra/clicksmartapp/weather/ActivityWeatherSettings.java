/*
 * Lets the user set up one of two weather sources for a networked device and push that setting to
 * the device over HTTP. An expandable list with two fixed groups shows an input form for each
 * source. Each form's save button checks its fields and writes them to PrefsStore. onResume reads
 * those preferences back into two WeatherData objects, whose fields are reused to hold
 * coordinates, the source address and port, and the target device's "ip:port". Tapping choose with
 * a group expanded first sends a DELETE to the device's /api/weather URL. Only if that succeeds
 * does requestWeather POST the source settings, and only if the POST succeeds is RequestService
 * started.
 */
package com.soldatra.clicksmartapp.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.WeatherData;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.List;

import org.json.JSONObject;

public class ActivityWeatherSettings extends ServiceActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        // The theme flag is read before setContentView and is also used by the adapter to pick
        // every row layout and drawable, so it must be set before the adapter builds views.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        setContentView(whiteTheme ? R.layout.white_activity_weather_settings : R.layout.activity_weather_settings);
        groupList = (ExpandableListView) findViewById(R.id.list);
        groupList.setEmptyView(findViewById(R.id.roomEmptyView));
        groupList.setChildDivider(getResources().getDrawable(android.R.color.black));
        groupList.setDividerHeight(0);
        groupList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // selectedGroup is -1 until the first expansion, so the first expand collapses
                // nothing and afterwards at most one group stays open.
                if(selectedGroup != -1 && groupPosition != selectedGroup) {
                    //collapsing of opened group when another group is selected
                    groupList.collapseGroup(selectedGroup);
                }
                selectedGroup = groupPosition;
                // Collapsing the previous group calls onGroupCollapse right away, which hides the
                // button. Showing it again after that keeps it visible for the newly opened group.
                findViewById(R.id.choose).setVisibility(View.VISIBLE);
            }
        });
        groupList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // The button is hidden on every collapse, including one caused by expanding
                // another group.
                findViewById(R.id.choose).setVisibility(View.INVISIBLE);
            }
        });
        adapter = new WeatherSettingsAdapter(this);
        groupList.setAdapter(adapter);
        findViewById(R.id.choose).setOnClickListener(this);
        setBackButton(R.string.back);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
        //checking for available openweathermap settings
        if(!PrefsStore.INSTANCE.getString("lat").isEmpty()  && !PrefsStore.INSTANCE.getString("lon").isEmpty() && !PrefsStore.INSTANCE.getString("openWeatherMapElan").isEmpty()) {
            if(openWeatherConfig == null) {
                openWeatherConfig = new WeatherData();
                openWeatherConfig.source = "api.openweathermap.org";
            }
            openWeatherConfig.iconName = PrefsStore.INSTANCE.getString("lat");//iconName contains lat
            openWeatherConfig.description = PrefsStore.INSTANCE.getString("lon");//description contains lon
            openWeatherConfig.time = PrefsStore.INSTANCE.getString("openWeatherMapElan");//time contains store eLAN IP address and port
        }
        //checking for available giom settings
        if(!PrefsStore.INSTANCE.getString("ipaddress").isEmpty() && !PrefsStore.INSTANCE.getString("giomElan").isEmpty()) {
            if(giomConfig == null) {
                giomConfig = new WeatherData();
                giomConfig.source = "giom 3000";
            }
            String savedAddress = PrefsStore.INSTANCE.getString("ipaddress");
            giomConfig.title = savedAddress.substring(0,savedAddress.lastIndexOf(":"));//title contains IP address
            giomConfig.code = Integer.parseInt(savedAddress.substring(savedAddress.lastIndexOf(":")+1, savedAddress.length()));//code is port
            giomConfig.time = PrefsStore.INSTANCE.getString("giomElan");//time contains store eLAN IP address and port
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controlBoxLeft:
                finish();
                break;
            case R.id.choose:
                // selectedGroup keeps the last expanded index even after that group collapses, so
                // the expanded check stops choose from acting on a closed form.
                if(selectedGroup != -1 && groupList.isGroupExpanded(selectedGroup)) {
                    switch (selectedGroup) {
                        case 0:
                            //request to checkup for elan accessibility
                            requestUrl = "http://" + openWeatherConfig.time + "/api/weather";
                            // The DELETE goes to the same URL the settings are later posted to. A
                            // failure shows a toast and ends the flow; only a successful response
                            // leads to requestWeather.
                            ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, requestUrl, new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    handleResponse((JSONObject)response);
                                }

                                public void handleResponse(JSONObject response) {
                                    // requestUrl is read when the response arrives, not when the
                                    // request was sent. Another tap on choose before then changes
                                    // the URL used for the POST.
                                    requestWeather("api.openweathermap.org", requestUrl);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(ActivityWeatherSettings.this, R.string.unknownLatLon, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        case 1:
                            //request to checkup for elan accessibility
                            requestUrl = "http://" + giomConfig.time + "/api/weather";
                            ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, requestUrl, new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    handleResponse((JSONObject)response);
                                }

                                public void handleResponse(JSONObject response) {
                                    requestWeather("giom 3000", requestUrl);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(ActivityWeatherSettings.this, R.string.unknownLatLon, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                }
                break;
        }
    }

    /**
     * eLAN weather api communication
     * @param weatherSource chosen weather source title
     * @param url api url
     */
    public void requestWeather(String weatherSource, String url) {
        // json stays null for any source string other than the two handled cases, and then nothing
        // is sent.
        JSONObject json = null;
        switch (weatherSource) {
            case "api.openweathermap.org"://openwathermap source
                json = new JSONObject();
                JSONObject coordinatesObj = new JSONObject();
                try {
                    // If parsing throws, the user is asked for a number and nothing is sent.
                    coordinatesObj.put("lat", Double.parseDouble(openWeatherConfig.iconName));
                    coordinatesObj.put("lon", Double.parseDouble(openWeatherConfig.description));
                    json.put("coordinates", coordinatesObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityWeatherSettings.this, R.string.insertNumber, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;

            case "giom 3000"://giom source
                json = new JSONObject();
                //give giom IP address and port
                try {
                    json.put("IP address", giomConfig.title);
                    json.put("port", giomConfig.code);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        if(json != null) {
            Log.e("Weather object", json.toString());
            //request to change eLAN settings
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, json, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject)response);
                }

                public void handleResponse(JSONObject response) {
                    startWeatherService();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(ActivityWeatherSettings.this, R.string.unknownLatLon, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * launching RequestService to start handling weather settings
     */
    public void startWeatherService() {
        // RequestService gets the weather request type in the "requestType" extra. The toast
        // appears right after the service is started, without waiting for it to finish.
        startService(new Intent(ActivityWeatherSettings.this, RequestService.class).putExtra("requestType", RequestService.RequestType.weather));//go to RequestService to start set weather
        Toast.makeText(ActivityWeatherSettings.this, R.string.choose, Toast.LENGTH_SHORT).show();
    }

    private WeatherSettingsAdapter adapter;
    private ExpandableListView groupList;
    /**
     * 0 or 1 once a group has been expanded, matching the adapter's group positions and the cases
     * in onClick.
     */
    private int selectedGroup = -1;//checking for which group was selected
    private WeatherData openWeatherConfig;//openweathermap settings: lat, lon and eLAN address
    /**
     * title holds the source address, code its port and time the device address. A code of 0 means
     * no port is set, and getChildView then leaves the port field empty.
     */
    private WeatherData giomConfig;//giom settings: IP address, port and eLAN address
    private boolean pendingFlag = false;
    /**
     * Shared by both choose branches and read again inside their asynchronous callbacks.
     */
    private String requestUrl = "";//url for eLAN server request
    private boolean whiteTheme = false;
    /**
     * Fixed two groups with one child each: group 0 is the openweathermap form and group 1 the
     * other source's form. These positions must stay in step with the switch in onClick.
     */
    public class WeatherSettingsAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;
        private String[] groupTitles;

        public WeatherSettingsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The string array must hold at least two titles, because getGroupView indexes it by
            // positions 0 and 1.
            groupTitles = context.getResources().getStringArray(R.array.weather_settings);//openwatherMap / giom 3000
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows reuse convertView; only inflation is conditional. Every call resets the
            // text, arrow, background and edges, so a recycled row never keeps another row's
            // state.
            if (convertView == null) {
                convertView = inflater.inflate(whiteTheme ? R.layout.white_item_room_group:R.layout.item_room_group, parent, false);
            }
            ((TextView)convertView.findViewById(R.id.roomItemText)).setText(groupTitles[groupPosition]);
            // Expanded rows show left and right edges plus a top edge on the first group only,
            // framing the open form. Collapsed rows hide all three.
            if(isExpanded) {
                ((ImageView)convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_rozbalena : R.drawable.sipka_rozbalena);
                convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
                convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
                if(groupPosition == 0) {//set top edge for the first group in list
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
                }
                else {
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
                }
            }
            else {
                ((ImageView)convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.sipka_zabalena);
                convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
                convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(groupPosition == 0) {//OPENWEATHERMAP settings
                // Child views ignore convertView and are inflated fresh on each call, so the
                // listeners below always capture this view's own fields.
                convertView = inflater.inflate(whiteTheme ? R.layout.white_weather_openweather_child : R.layout.weather_openweather_child, parent, false);
                final EditText latitude = (EditText) convertView.findViewById(R.id.latitude);
                final EditText longitude = (EditText) convertView.findViewById(R.id.longtitude);
                final TextView chooseElan = (TextView) convertView.findViewById(R.id.selectElan);
                // The phone input type only changes the soft keyboard and does not filter typed
                // text, which is why the save handler converts commas and parses the values.
                latitude.setRawInputType(InputType.TYPE_CLASS_PHONE);//accepting only numbers
                longitude.setRawInputType(InputType.TYPE_CLASS_PHONE);//accepting only numbers
                // Creates an empty config when no complete settings were stored, so the picker and
                // save handlers always have an object to write into.
                if(openWeatherConfig == null) {
                    openWeatherConfig = new WeatherData();
                }
                //gui settings
                if(openWeatherConfig.iconName != null)
                    latitude.setText(openWeatherConfig.iconName);//from openweathermap config - lat - iconName
                if(openWeatherConfig.description != null)
                    longitude.setText(openWeatherConfig.description);//from openweathermap config - lon - description
                if(openWeatherConfig.time != null)
                    chooseElan.setText(openWeatherConfig.time);//from openweathermap config - elan address:port - time

                // The GPS lookup control is hidden, so coordinates can only be typed in.
                convertView.findViewById(R.id.findGPS).setVisibility(View.GONE);
                // findViewById called on a view with that same id returns the view itself, so the
                // listener is set on chooseElan.
                chooseElan.findViewById(R.id.selectElan).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        List<Device3> devicesList = ElanTable.getSelectedDevicesByElanType("rf");
                        String[] elanList = new String[devicesList.size()];

                        for(int i=0; i<devicesList.size(); i++) {
                            elanList[i] = devicesList.get(i).ip + ":" + devicesList.get(i).port;
                        }
                        final PickerDialogFragment pdf = PickerDialogFragment.newInstance(elanList, ActionDispatcher.ActionField.elanList);
                        pdf.setListener(new ActionDispatcher() {
                            @Override
                            public void dispatch(ActionField action, Object value) {
                                // A null value leaves both the label and the stored address
                                // unchanged.
                                if (value != null) {
                                    chooseElan.setText((String)value);
                                    openWeatherConfig.time = chooseElan.getText().toString();
                                }

                            }

                            @Override
                            public void dispatchAll(ActionField action, Object... value) {

                            }
                        });
                        pdf.show(getSupportFragmentManager(), "picker");
                    }
                });
                convertView.findViewById(R.id.save).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(openWeatherConfig != null) {
                            // The typed text goes into the config before it is checked, so
                            // rejected input stays in memory even though nothing is stored. A
                            // later resume with a complete stored set replaces it.
                            openWeatherConfig.iconName = latitude.getText().toString();//iconName from openweathermap config - lat
                            openWeatherConfig.description = longitude.getText().toString();//description from openweathermap config - lon

                            // All three values are required, including a device picked from the
                            // list.
                            if(TextUtils.isEmpty(openWeatherConfig.iconName) || TextUtils.isEmpty(openWeatherConfig.description) || TextUtils.isEmpty(openWeatherConfig.time)) {
                                Toast.makeText(ActivityWeatherSettings.this, R.string.error_during_save, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // Example: "49,19" becomes "49.19", because Double.parseDouble
                                // accepts only a dot as the decimal separator.
                                if(openWeatherConfig.iconName.contains(","))
                                    openWeatherConfig.iconName = openWeatherConfig.iconName.replace(",", ".");
                                if(openWeatherConfig.description.contains(","))
                                    openWeatherConfig.description = openWeatherConfig.description.replace(",", ".");
                                try {
                                    // The parse only checks the values. The config keeps the
                                    // strings, and requestWeather parses them again when it sends
                                    // them.
                                    Double.parseDouble(openWeatherConfig.iconName);
                                    Double.parseDouble(openWeatherConfig.description);
                                }
                                catch(Exception e) {
                                    Toast.makeText(ActivityWeatherSettings.this, R.string.insertNumber, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                //storing data to local store
                                PrefsStore.INSTANCE.setString("lat", openWeatherConfig.iconName);
                                PrefsStore.INSTANCE.setString("lon", openWeatherConfig.description);
                                PrefsStore.INSTANCE.setString("openWeatherMapElan", openWeatherConfig.time);

                                Toast.makeText(ActivityWeatherSettings.this, R.string.saved, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(ActivityWeatherSettings.this, R.string.error_during_save, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            }
            else if (groupPosition == 1) {//giom 3000 weather settings
                convertView = inflater.inflate(whiteTheme ? R.layout.white_weather_giom_child : R.layout.weather_giom_child, parent, false);
                final EditText ipAddress = (EditText) convertView.findViewById(R.id.ipAddress);
                final EditText ipPort = (EditText) convertView.findViewById(R.id.ipPort);
                final TextView chooseElan = (TextView) convertView.findViewById(R.id.selectElan);
                ipAddress.setRawInputType(InputType.TYPE_CLASS_PHONE);//accepting only numbers
                if(giomConfig == null) {//initialization
                    giomConfig = new WeatherData();
                }
                //gui settings
                if(giomConfig.title != null)
                    ipAddress.setText(giomConfig.title + "");//from giom config - title
                // Port 0, the int default, counts as unset and leaves the field empty.
                if(giomConfig.code > 0)
                    ipPort.setText(giomConfig.code + "");//from giom config - code
                if(giomConfig.time != null)
                    chooseElan.setText(giomConfig.time);//from giom config - elan address:port - time
                chooseElan.findViewById(R.id.selectElan).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Device3> devicesList = ElanTable.getSelectedDevicesByElanType("rf");
                        String[] elanList = new String[devicesList.size()];

                        for(int i=0; i<devicesList.size(); i++) {
                            elanList[i] = devicesList.get(i).ip + ":" + devicesList.get(i).port;
                        }
                        final PickerDialogFragment pdf = PickerDialogFragment.newInstance(elanList, ActionDispatcher.ActionField.elanList);
                        pdf.setListener(new ActionDispatcher() {
                            @Override
                            public void dispatch(ActionField action, Object value) {
                                if (value != null) {
                                    chooseElan.setText((String)value);
                                    giomConfig.time = chooseElan.getText().toString();//set giom 3000 eLAN - time here
                                }
                            }

                            @Override
                            public void dispatchAll(ActionField action, Object... value) {

                            }
                        });
                        pdf.show(getSupportFragmentManager(), "picker");
                    }
                });
                convertView.findViewById(R.id.save).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(giomConfig != null) {
                            giomConfig.title = ipAddress.getText().toString();

                            // An empty port is rejected here with the save error. Non-numeric text
                            // is rejected by the parse below with the number message instead.
                            if(TextUtils.isEmpty(ipPort.getText().toString())) {
                                Toast.makeText(ActivityWeatherSettings.this, R.string.error_during_save, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                try {
                                    Integer.parseInt(ipPort.getText().toString());
                                }
                                catch (Exception e) {
                                    Toast.makeText(ActivityWeatherSettings.this, R.string.insertNumber, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The port is parsed again here because the parse above only
                                // checked it.
                                giomConfig.code = Integer.parseInt(ipPort.getText().toString());

                                if(TextUtils.isEmpty(giomConfig.title) || TextUtils.isEmpty("" + giomConfig.code) || TextUtils.isEmpty(giomConfig.time)) {
                                    Toast.makeText(ActivityWeatherSettings.this, R.string.error_during_save, Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    String tmpAddress = giomConfig.title + ":" + giomConfig.code;
                                    //storing data to local store
                                    PrefsStore.INSTANCE.setString("ipaddress", tmpAddress);
                                    PrefsStore.INSTANCE.setString("giomElan", giomConfig.time);

                                    Toast.makeText(ActivityWeatherSettings.this, R.string.saved, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        else {
                            Toast.makeText(ActivityWeatherSettings.this, R.string.error_during_save, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children cannot be selected as list items, but the form's own buttons and fields
            // still handle their clicks.
            return false;
        }
    }
}
