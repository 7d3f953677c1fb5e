/*
 * Lists devices found by SearchService and, when one is tapped, probes it over HTTP and saves it
 * through ElanTable. u() and the refresh buttons clear the list and restart the search.
 * searchReceiver feeds addResult, which keeps one entry per MAC under lock, and shows or hides the
 * search header. A tap goes onItemClick → checkDhcp; when the device reports DHCP 1, confirmFixIp
 * and sendStaticIp post its current address back as static, then connectItem waits 30 seconds
 * before leaving. A device whose timestamp is negative is named in showEditDialog first. The four
 * flags read in a(Bundle) decide which host activity method ends each path.
 */
package com.soldatra.clicksmartapp.elan;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.v4.b.m;
import android.support.v4.content.k;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityAppUpdate;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Device3.SyncState;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.SearchService;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment searches for Elans and shows found results in a list.
 * With found Elans user is able to add them
 * to app or change existing configuration by clicking on them.
 */
public class ElanSearchFragment extends m implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * A lock to prevent exceptions during data update and change.
     */
    private final Object lock = new Object();
    /**
     * A map of results, keyed by their MAC addresses.
     */
    private HashMap<String, ElanItem> itemsById;
    /**
     * An adapter to populate all items to their view.
     */
    private ElanAdapter adapter;
    /**
     * Made visible on the elan_searched_start broadcast and hidden on elan_searched_end.
     */
    private View searchHeader;
    /**
     * Assigned in a(Activity) only when the activity is a PlayerListener, so it stays null
     * otherwise; it is used only when fromGuide is false.
     */
    private PlayerListener.ExtendedPlayerListener hostCallback;
    /**
     * Read from PrefsStore when the view is built; it picks the fragment layout, the dialog style
     * and layout, and the back icon. The adapter reads the same preference again for each row it
     * inflates.
     */
    private boolean whiteTheme = false;

    /**
     * Every routing step tests these in the same order: fromGuide, then fromDisableStaticIP, then
     * fromAppUpdate, and ActivityElan when none is set. searchAfterDisableSuccess only has an
     * effect together with fromDisableStaticIP.
     */
    private boolean fromGuide = false, fromDisableStaticIP = false, searchAfterDisableSuccess = false, fromAppUpdate = false;

    /**
     * Each flag is copied from j() only when its key is present, so absent keys and a null j()
     * leave the false defaults in place.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        if (j() != null) {
            if (j().containsKey("fromGuide"))
                fromGuide = j().getBoolean("fromGuide");

            if (j().containsKey("fromDisableStaticIP"))
                fromDisableStaticIP = j().getBoolean("fromDisableStaticIP");

            if (j().containsKey("searchAfterDisableSuccess"))
                searchAfterDisableSuccess = j().getBoolean("searchAfterDisableSuccess");

            if (j().containsKey("fromAppUpdate"))
                fromAppUpdate = j().getBoolean("fromAppUpdate", false);
        }
    }

    /**
     * A new map and adapter are created each time the view is built, so results found earlier are
     * not carried over when the view is rebuilt.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));

        View view = inflater.inflate(whiteTheme ? R.layout.white_frag_elan_search : R.layout.frag_elan_search,
                container, false);

        itemsById = new HashMap<String, ElanItem>();
        adapter = new ElanAdapter(k());

        searchHeader = view.findViewById(R.id.search_header);

        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The cameraEmptyView is shown while the adapter holds no items.
        list.setEmptyView(view.findViewById(R.id.cameraEmptyView));
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        // In guide mode the guide title shows and refreshFromGuide replaces refresh; onClick
        // treats both ids the same way.
        if (fromGuide) {
            view.findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
            view.findViewById(R.id.refresh).setVisibility(View.GONE);
            view.findViewById(R.id.refreshFromGuide).setVisibility(View.VISIBLE);
            view.findViewById(R.id.refreshFromGuide).setOnClickListener(this);
        } else
            hostCallback.onPositionChanged(R.string.back);

        // The listener is attached even when the refresh button is hidden in guide mode.
        view.findViewById(R.id.refresh).setOnClickListener(this);

        // The message stays hidden unless both fromDisableStaticIP and searchAfterDisableSuccess
        // are true.
        view.findViewById(R.id.message).setVisibility(View.GONE);

        if (fromDisableStaticIP && searchAfterDisableSuccess)
            view.findViewById(R.id.message).setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof PlayerListener) {
            hostCallback = (PlayerListener.ExtendedPlayerListener) activity;
        }
    }

    /**
     * Restarts the search on every call. stopSearch(true) posts the service stop 1000 ms ahead,
     * then startSearch posts the start with the same 1000 ms delay. Because the stop is posted
     * first, it runs first, so the service is stopped and then started again, not left stopped.
     */
    @Override
    public void u() {
        super.u();
        clearResults();
        stopSearch(true);
        startSearch();
    }

    /**
     * Starts {@link SearchService} and attaches broadcastReceiver to listen to its data
     */
    private void startSearch() {
        // The receiver takes three actions: one per found device, plus the start and end of a
        // search pass.
        IntentFilter filter = new IntentFilter("elan_searched");
        filter.addAction("elan_searched_end");
        filter.addAction("elan_searched_start");
        // The receiver is registered at once, so no broadcast is missed once the service starts a
        // second later.
        k.a(k()).a(searchReceiver, filter);
        // After the 1-second delay the service is started only if k() is still non-null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (k() != null)
                    k().startService(new Intent(k(), SearchService.class));
            }
        }, 1000);
    }

    /**
     * Stops {@link SearchService} and removes broadcastReceiver to listen to its data
     *
     * @param postpone set to true if it will be executed after just starting service, will stop it after 1 second
     */
    private void stopSearch(boolean postpone) {
        // The receiver is removed right away in both modes, so no results arrive once this call
        // returns. With postpone false, used from v(), the service is also stopped at once without
        // a delay.
        k.a(k()).a(searchReceiver);
        if (postpone) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (k() != null)
                        k().stopService(new Intent(k(), SearchService.class));
                }
            }, 1000);
        } else k().stopService(new Intent(k(), SearchService.class));
    }

    /**
     * Leaves an empty list and a stopped search, so the next u() starts clean.
     */
    @Override
    public void v() {
        super.v();
        clearResults();
        stopSearch(false);
    }

    /**
     * Any action other than the two named ones can only be elan_searched_start, given the filter
     * in startSearch, so it shows the header. Header updates are skipped when t() returns null.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("elan_searched")) {
                Device3 device = intent.getParcelableExtra("elan_data");
                SyncState status = (SyncState) intent.getSerializableExtra("elan_exists");
                addResult(device, status);
            } else if (intent.getAction().equals("elan_searched_end")) {
                if (t() != null)
                    searchHeader.setVisibility(View.GONE);
            } else {
                if (t() != null)
                    searchHeader.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Subtracting the header count maps the list position to an adapter index; with no header
     * views, i is used as it is. The copied timestamp decides in connectItem whether the name
     * dialog is shown: negative means it is.
     */
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int i, long l) {
        ElanItem item = adapter.getItem(i - ((ListView) listView).getHeaderViewsCount());
        item.device.timestamp = item.status.getTimestamp();
        checkDhcp(item);
    }

    /**
     * Saves the item to DB, or shows user a dialog to name his Elan if it has no id yet.
     * If user does not set a name, this device will not be saved into DB
     */
    private void connectItem(final ElanItem item, boolean finish) {
        // The "fixipdialog" wait dialog from checkDhcp is dismissed first. A device with a
        // negative timestamp goes to showEditDialog. Any other device takes its label from the
        // status name and is saved at once. With finish true the host route runs now; with false,
        // scheduleFixIpTimeout shows a wait dialog and routes after 30 seconds.
        DialogManager.INSTANCE.dismissDialog();
        if (item.device.timestamp < 0) {
            showEditDialog(item.device, finish);
        } else {
            item.device.label = item.status.getName();
            // When ElanTable already has a selected device with this id, the host's dataDownloaded
            // is reset and the device is saved as active.
            if (ElanTable.hasSelectedDeviceWithId(item.device.timestamp)) {
                if (k() instanceof ActivityElan)
                    ((ActivityElan) k()).dataDownloaded = false;
                if (k() instanceof ActivityDisableStaticIP)
                    ((ActivityDisableStaticIP) k()).dataDownloaded = false;

                item.device.active = true;
            }
            ElanTable.save(item.device);
            if (finish) {
                if (fromGuide)
                    ((ActivityApplicationGuide) k()).openDeviceListFragment();
                else if (fromDisableStaticIP)
                    ((ActivityDisableStaticIP) k()).showSuccessPage(fromDisableStaticIP && searchAfterDisableSuccess);
                else if (fromAppUpdate)
                    ((ActivityAppUpdate) k()).closeElanFragment();
                else
                    ((ActivityElan) k()).showGuide(false);
            } else scheduleFixIpTimeout();
        }
    }

    /**
     * Checks if device has DHCP enabled and offers to switch it to static IP, otherwise adds it
     */
    private void checkDhcp(final ElanItem item) {
        DialogManager.INSTANCE.showDialogCancelable(R.string.waitPls, m(), "fixipdialog", false);
        String url = "http://" + item.device.ip + ":" + item.device.port + "/tcp.shtml";
        ApiClient.INSTANCE.sendRequest(Method.GET, url, (String) null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("DHCP") == 1) {
                        confirmFixIp(item);
                    } else connectItem(item, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    connectItem(item, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                connectItem(item, true);
            }
        });
    }

    /**
     * Asks user if it wants to switch DHCP mode and static IP
     */
    private void confirmFixIp(final ElanItem item) {
        // The listener given with android.R.string.ok is the only handler in this dialog chain,
        // and it starts sendStaticIp; no other path from this dialog calls connectItem.
        new android.support.v7.a.c.a_2(k(), R.style.MaterialDialog)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendStaticIp(item);
                    }
                }).a(R.string.fixIpTitle).b(R.string.fixIpMessage).b().show();
    }

    /**
     * Reads current network configuration of Elan and sends it back as static IP with DHCP disabled
     */
    private void sendStaticIp(final ElanItem item) {
        // Works in two requests: it GETs the networking JSON, then POSTs a form to /tcp_ip. When
        // the POST succeeds, connectItem runs with finish false, which leads to the 30-second
        // wait. A failed GET, missing fields or a failed POST each show fixIpError and connect
        // with finish true.
        String url = "http://" + item.device.ip + ":" + item.device.port + "/api/configuration/networking";
        ApiClient.INSTANCE.sendJsonRequest(Method.GET, null, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    String urlParameters = "DHCP=0" + "&ip=" + response.getString("IP") + "&mask=" + response.getString("Mask") + "&gateway=" + response.getString("Gateway");
                    String url = "http://" + item.device.ip + ":" + item.device.port + "/tcp_ip";
                    ApiClient.INSTANCE.sendRequest(Method.POST, url, urlParameters, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            handleResponse(response);
                        }

                        public void handleResponse(String response) {
                            connectItem(item, false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(k(), R.string.fixIpError, Toast.LENGTH_SHORT).show();
                            connectItem(item, true);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(k(), R.string.fixIpError, Toast.LENGTH_SHORT).show();
                    connectItem(item, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(k(), R.string.fixIpError, Toast.LENGTH_SHORT).show();
                connectItem(item, true);
            }
        });
    }

    /**
     * Shows a dialog where user can set Elan name.
     */
    private void showEditDialog(final Device3 device, final boolean finish) {
        // The dialog can't be dismissed by the back key or by touching outside it, so it closes
        // only through cancel, the left control box or a valid save.
        final Dialog dialog = new Dialog(k(), whiteTheme ? R.style.WhiteDialogTheme : R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (!whiteTheme)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        dialog.setContentView(whiteTheme ? R.layout.white_frag_add_elan_search : R.layout.frag_add_elan_search);

        // On tablets the first child of the content view is passed to Application.fitViewWidth
        // with R.id.mainLayout.
        if (Application.isTablet()) {
            ViewGroup mainLayout = (ViewGroup) dialog.findViewById(android.R.id.content);
            ViewGroup rl = (ViewGroup) mainLayout.getChildAt(0);
            Application.fitViewWidth(rl, R.id.mainLayout);
        }
        final EditText ipName = (EditText) dialog.findViewById(R.id.ipName);
        final EditText username = (EditText) dialog.findViewById(R.id.username);
        final TextInputEditText password = (TextInputEditText) dialog.findViewById(R.id.password);

        // The dismiss listener set on controlBoxLeft further down replaces the one attached here,
        // because a view holds a single click listener.
        setupBackButton(dialog, R.string.back);

        username.setVisibility(View.GONE);
        password.setVisibility(View.GONE);

        dialog.findViewById(R.id.etPasswordLayout).setVisibility(View.GONE);

        if (k() != null) {
            // The 50 ms delay lets the dialog's view come up before the soft keyboard is requested
            // for ipName.
            ipName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) k().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ipName, 0);
                }
            }, 50);
        }

        // Clears the pending flag on the host that scheduleFixIpTimeout would set. The
        // fromAppUpdate host has no such flag, so only the dialog is dismissed.
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (k() != null) {
                    if (fromGuide)
                        ((ActivityApplicationGuide) k()).showingItemFragment = false;
                    else if (fromDisableStaticIP)
                        ((ActivityDisableStaticIP) k()).fragmentPending = false;
                    else if (!fromAppUpdate)
                        ((ActivityElan) k()).fragmentPending = false;
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.controlBoxLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty name a toast is shown and the dialog stays open; nothing is saved.
                if (TextUtils.isEmpty(ipName.getText())) {
                    Toast.makeText(Application.getInstance(), R.string.nameError, Toast.LENGTH_SHORT).show();
                } else {
                    device.label = ipName.getText().toString();
                    device.firmware = username.getText().toString();
                    device.serial = password.getText().toString();
                    // The device is saved locally before the label is sent, so the local record
                    // stays even if the upload fails. uploadLabel also runs the host route when
                    // the device replies.
                    ElanTable.save(device);
                    uploadLabel(device);
                    if (finish) {
                        if (k() != null) {
                            if (fromGuide)
                                ((ActivityApplicationGuide) k()).openDeviceListFragment();
                            else if (fromDisableStaticIP)
                                ((ActivityDisableStaticIP) k()).showSuccessPage(fromDisableStaticIP && searchAfterDisableSuccess);
                            else if (fromAppUpdate)
                                ((ActivityAppUpdate) k()).closeElanFragment();
                            else
                                ((ActivityElan) k()).showGuide(false);
                        }
                    } else
                        scheduleFixIpTimeout();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows a waiting dialog and after 30 sec continues to the next screen
     */
    private void scheduleFixIpTimeout() {
        // Uses the same "fixipdialog" tag as checkDhcp. The host's pending flag is set to true for
        // the whole wait; the cancel button in showEditDialog sets it back to false.
        DialogManager.INSTANCE.showDialogCancelable(R.string.fixIpDialog, m(), "fixipdialog", false);
        if (k() != null) {
            if (fromGuide)
                ((ActivityApplicationGuide) k()).showingItemFragment = true;
            else if (fromDisableStaticIP)
                ((ActivityDisableStaticIP) k()).fragmentPending = true;
            else if (!fromAppUpdate)
                ((ActivityElan) k()).fragmentPending = true;
        }
        // After 30000 ms the dialog is dismissed and the host route runs, but only if k() is still
        // non-null then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogManager.INSTANCE.dismissDialog();
                if (k() != null) {
                    if (fromGuide)
                        ((ActivityApplicationGuide) k()).openDeviceListFragment();
                    else if (fromDisableStaticIP)
                        ((ActivityDisableStaticIP) k()).showSuccessPage(fromDisableStaticIP && searchAfterDisableSuccess);
                    else if (fromAppUpdate)
                        ((ActivityAppUpdate) k()).closeElanFragment();
                    else
                        ((ActivityElan) k()).showGuide(false);
                }
            }
        }, 30000);
    }

    /**
     * Sends user Elan name to device.
     *
     * @param device device whose label is uploaded
     */
    private void uploadLabel(Device3 device) {
        try {
            JSONObject json = new JSONObject();
            json.put("ELAN label", device.label);

            final String url = "http://" + device.ip + ":" + device.port + "/api/configuration/label";
            ApiClient.INSTANCE.sendJsonRequest(Method.POST, json, url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {
                    if (k() != null) {
                        if (fromGuide)
                            ((ActivityApplicationGuide) k()).openDeviceListFragment();
                        else if (fromDisableStaticIP)
                            ((ActivityDisableStaticIP) k()).showSuccessPage(fromDisableStaticIP && searchAfterDisableSuccess);
                        else if (fromAppUpdate)
                            ((ActivityAppUpdate) k()).closeElanFragment();
                        else
                            ((ActivityElan) k()).showGuide(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (k() != null) {
                        Toast.makeText(Application.getInstance(),
                                R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (k() != null) {
                Toast.makeText(Application.getInstance(),
                        R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets the left control's text and a theme-specific icon, and sends its clicks to onClick,
     * where controlBoxLeft runs the back route.
     */
    private void setupBackButton(Dialog dialog, int stringId) {

        ((TextView) dialog.findViewById(R.id.controlBoxLeftText)).setText(a(stringId));
        ((ImageView) dialog.findViewById(R.id.controlBoxLeftImage))
                .setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);

        dialog.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
    }

    /**
     * Both collections are cleared under the same lock. If only the adapter were cleared,
     * addResult would skip MACs that are no longer shown.
     */
    private void clearResults() {
        synchronized (lock) {
            itemsById.clear();
            adapter.clear();
        }
    }

    /**
     * The first report for each MAC is kept; later reports for that MAC are ignored even if they
     * carry a different status. For example, a second broadcast for AA:BB with status updated does
     * not replace the first entry.
     */
    private void addResult(Device3 device, SyncState status) {
        synchronized (lock) {
            if (!itemsById.containsKey(device.mac)) {
                ElanItem item = new ElanItem(device, status);
                itemsById.put(device.mac, item);
                adapter.add(item);
            }
        }
    }

    /**
     * Pairs the device with the status it had when found. onItemClick reads the timestamp and name
     * from the status.
     */
    static class ElanItem {
        Device3 device;
        SyncState status;

        public ElanItem(Device3 device, SyncState status) {
            this.device = device;
            this.status = status;
        }
    }

    /**
     * Shows all found items with their ip, name and icon, based on {@link SyncState}
     */
    class ElanAdapter extends ArrayAdapter<ElanItem> {
        private LayoutInflater inflater;

        /**
         * No layout resource is passed because getView inflates its own row layout.
         */
        public ElanAdapter(Context context) {
            super(context, -1);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    convertView = inflater.inflate(R.layout.white_item_elan_search, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_elan_search, parent, false);
                }
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.elan_image);
                holder.text = (TextView) convertView.findViewById(R.id.elan_text);
                convertView.setTag(holder);
            }
            ElanItem item = getItem(position);
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.icon.setImageResource(ResourceHelper.getElanIcon(item.status.getStatus()));
            String text = a(ResourceHelper.getElanMessage(item.status.getStatus()));
            switch (item.status.getStatus()) {
                case newest:
                    vh.text.setText(
                            TextFormatter.styleBetween(
                                    "##" + item.device.ip + "##" + "\n" + text,
                                    "##",
                                    new RelativeSizeSpan(1.5f))
                    );
                    break;
                case saved:
                    vh.text.setText(
                            TextFormatter.styleBetween(
                                    "##" + item.status.getName() + "##" + "\n" + text,
                                    "##",
                                    new RelativeSizeSpan(1.5f))
                    );
                    break;
                case updated:
                    vh.text.setText(
                            TextFormatter.styleBetween(
                                    "##" + item.status.getName() + " - " + item.device.ip + "##" + "\n" + text,
                                    "##",
                                    new RelativeSizeSpan(1.5f))
                    );
                    break;
            }
            return convertView;
        }
    }

    /**
     * Caches the icon and text views on each row through setTag, so reused rows skip findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        TextView text;
    }

    /**
     * Refresh does the same restart as u(). The back control passes false to showSuccessPage,
     * unlike the save paths, which pass fromDisableStaticIP && searchAfterDisableSuccess.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.refresh:
            case R.id.refreshFromGuide:
                clearResults();
                stopSearch(true);
                startSearch();
                break;
            case R.id.controlBoxLeft:
                if (k() != null) {
                    if (fromDisableStaticIP)
                        ((ActivityDisableStaticIP) k()).showSuccessPage(false);
                    else if (fromAppUpdate)
                        ((ActivityAppUpdate) k()).closeElanFragment();
                    else
                        ((ActivityElan) k()).showGuide(false);
                }
                break;
        }
    }
}
