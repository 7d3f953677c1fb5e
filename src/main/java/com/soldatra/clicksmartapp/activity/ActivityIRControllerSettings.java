/*
 * Lists the stored IR devices and edits one of them in a two-page ViewSwitcher. Page 0 is the list
 * and page 1 is a form for name, Elan, device type and IR LED. A CursorLoader feeds
 * IrDeviceAdapter, whose rows carry a Device2 as the view tag. Tapping a row or "add" resets the
 * form and fills it through showDevice, and the picker dialogs write their choices back through
 * dispatch. Next validates the single current device and passes it, with the LED index, to
 * ActivityIRController. A long press deletes the device on its Elan and then removes it locally.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click, loader and ActionDispatcher callback, so the list, the loader
 * and every picker dialog report straight back into this instance.
 */
public class ActivityIRControllerSettings extends ServiceActivity implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener,
        ActionDispatcher {

    private ViewSwitcher viewSwitcher;
    private ListView listView;

    private IrDeviceAdapter adapter;
    private EditText deviceNameInput;

    private TextView elanInput;
    /**
     * These are the Elan field's original colours, kept so that showDevice can restore them when a
     * new device re-enables the field after an existing device greyed it out.
     */
    private ColorStateList elanTextColors;
    private TextView deviceTypeText;
    private ImageView deviceIconView;
    private TextView ledText;

    private String[] deviceTypeNames;
    /**
     * This is the device being edited: the name watcher, the pickers and the validators all read
     * and change it, and Next sends it as the "device" extra.
     */
    private Device2 device;
    /**
     * This holds the 1-based LED number (1 to 3) that is sent as the "led" extra; showDevice turns
     * 0 or any value outside that range into 1.
     */
    private int ledIndex;


    /**
     * This flag is read from preferences in onCreate and picks the white or the dark layouts, both
     * for the activity and for each list row.
     */
    private boolean whiteTheme = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.lockOrientation(this);
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(
                R.string.enableWhite));

        setContentView(whiteTheme ? R.layout.white_activity_ir_controller_settings : R.layout.activity_ir_controller_settings);

        // These are the names offered by the device-type picker; dispatch turns the chosen one
        // back into an icon with DeviceIcon.fromLabel.
        deviceTypeNames = DeviceTypeTable.getAllNames();
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        listView = (ListView) findViewById(R.id.irList);

        View emptyView = findViewById(R.id.irEmptyView);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // The adapter is created with no cursor, and its rows arrive when the loader finishes.
        adapter = new IrDeviceAdapter(this, null, false);
        listView.setAdapter(adapter);

        // Because the cursor is null, the count is 0 here, so the empty view is shown until data
        // loads.
        if (adapter.getCount() <= 0) {
            TextView emptyText = (TextView) findViewById(R.id.irEmptyView);
            emptyText.setVisibility(View.VISIBLE);
        }

        // A blank Device2 gives the name watcher and pickers something to write into before a list
        // item or "add" picks the real one.
        if (device == null) {
            device = new Device2();
        }

        deviceNameInput = (EditText) findViewById(R.id.deviceName);
        deviceNameInput.setText(device.name);
        deviceNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field text is stored as typed, so clearing the field clears device.name.
                device.name = s.toString();
            }
        });
        elanInput = (TextView) findViewById(R.id.selectElan);
        elanTextColors = elanInput.getTextColors();
        elanInput.setOnClickListener(this);
        // A device that has a deviceId keeps its Elan, so the field is greyed out and disabled.
        if (device.deviceId != null) {
            elanInput.setTextColor(Color.GRAY);
            elanInput.setEnabled(false);
        }

        deviceTypeText = (TextView) findViewById(R.id.deviceType);
        deviceIconView = (ImageView) findViewById(R.id.deviceTypeImg);
        findViewById(R.id.deviceIcon).setOnClickListener(this);
        ledText = (TextView) findViewById(R.id.selectIrLed);
        ledText.setOnClickListener(this);

        if (device.sourceId != null) {
            elanInput.setText(device.sourceId);

        }

        if (device.icon != null) {
            deviceTypeText.setText(ResourceHelper.getDeviceName(device.icon));
            deviceIconView.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
            deviceIconView.setVisibility(View.VISIBLE);

        }

        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);

        setBackButton(R.string.back);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());

        // This clears any row still checked from an earlier visit before the list lays out again.
        listView.clearChoices();
        listView.requestLayout();

        getSupportLoaderManager().a(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getSupportLoaderManager().a(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // bindView builds each Device2 from these columns through DeviceContract.cursorToDevice.
        String projection[] = new String[]{
                "name", "type", "server_id",
                "elan_ip", "product_type", "address",
                "state", "actions", "actionsInfo",
                "_id", "oldState"

        };

        // Only IR products are listed, sorted by name in ascending order.
        String select = "product_type='IR'";

        CursorLoader loader = new CursorLoader(this, DeviceContract.devicesUri, projection, select, null,
                "name ASC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.b(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.b(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // bindView stores the row's Device2 as the view tag.
        device = (Device2) view.getTag();
        // resetForm runs against the clicked device and keeps its name, even though clearing the
        // field fires the name watcher.
        resetForm();
        // Child 1 is the form and child 0 is the list.
        viewSwitcher.setDisplayedChild(1);
        showDevice(device);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                resetForm();
                viewSwitcher.setDisplayedChild(1);
                // The blank device replaces the current one inside showDevice, after resetForm has
                // cleared the old display.
                showDevice(new Device2());
                break;

            case R.id.selectElan:
                // Each entry is formatted as ip:port; the chosen string becomes device.sourceId
                // and later the host part of the delete URL.
                List<Device3> elans = ElanTable.getSelectedDevicesByElanType("ir");
                String[] elansArray = new String[elans.size()];
                for (int i = 0; i < elans.size(); i++) {
                    elansArray[i] = elans.get(i).ip + ":" + elans.get(i).port;
                }

                PickerDialogFragment d = PickerDialogFragment.newInstance(elansArray, ActionField.elanList);
                d.setListener(this);
                d.show(getSupportFragmentManager(), "picker");

                break;

            case R.id.deviceIcon:
                d = PickerDialogFragment.newInstance(deviceTypeNames, ActionField.deviceType);
                d.setListener(this);
                d.show(getSupportFragmentManager(), "picker");
                break;

            case R.id.selectIrLed:
                // These labels must match the cases in dispatch, which maps them to ledIndex 1 to
                // 3.
                d = PickerDialogFragment.newInstance(new String[]{"LED 1", "LED 2", "LED 3"}, ActionField.led);
                d.setListener(this);
                d.show(getSupportFragmentManager(), "picker");
                break;

            case R.id.next:
                // Because of the &&, isFormComplete runs only when the name passes, so at most one
                // error toast appears; it also fills in a missing type as "IR" before the device
                // is sent.
                if (isNameValid() && isFormComplete()) {
                    startActivity(new Intent(this, ActivityIRController.class).putExtra("device", device).putExtra("config",
                            true).putExtra("led", ledIndex));
                }
                break;

            case R.id.controlBoxLeft:

                // From the form this returns to the list, and from the list it closes the
                // activity.
                if (viewSwitcher.getDisplayedChild() > 0) {
                    viewSwitcher.showPrevious();
                } else {
                    finish();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the back control: it leaves the form first and finishes
        // only from the list.
        if (viewSwitcher.getDisplayedChild() > 0) {
            viewSwitcher.showPrevious();
        } else {
            finish();
        }
    }

    /**
     * This makes the given device current and fills the form from it; callers run resetForm first,
     * so any field the device lacks, such as a null sourceId or icon, stays blank.
     */
    private void showDevice(Device2 device) {
        this.device = device;

        // Take the IR LED from the first action that stores one
        if (this.device.actionsInfo != null && this.device.actionsInfo.length() > 0) {
            // actionsInfo is parsed as a JSON object of objects, so for {"power":{"ir LED":2}}
            // ledIndex becomes 2. If no entry has the key, or parsing throws, ledIndex keeps its
            // earlier value, which is 1 after resetForm.
            try {
                JSONObject info = new JSONObject(this.device.actionsInfo);
                Iterator<String> it = info.keys();

                while (it.hasNext()) {
                    String key = it.next();
                    if (info.getJSONObject(key).has("ir LED")) {
                        ledIndex = info.getJSONObject(key).getInt("ir LED");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        deviceNameInput.setText(this.device.name);

        // A device already known by deviceId keeps its Elan locked, while a new one gets the field
        // back with its saved colours.
        if (this.device.deviceId != null) {
            elanInput.setTextColor(Color.GRAY);
            elanInput.setEnabled(false);
        } else {
            elanInput.setTextColor(elanTextColors);
            elanInput.setEnabled(true);
        }

        if (this.device.sourceId != null) {
            elanInput.setText(this.device.sourceId);
        }

        if (this.device.icon != null) {
            deviceTypeText.setText(ResourceHelper.getDeviceName(this.device.icon));
            deviceIconView.setImageResource(ResourceHelper.getDeviceIcons(this.device.icon)[0]);
            deviceIconView.setVisibility(View.VISIBLE);
        }

        // 0 and anything outside 1..3 fall to the default case, which shares case 0 and resets
        // ledIndex to 1; for example, 7 shows "LED 1".
        switch (ledIndex) {
            default:
            case 0:
                ledIndex = 1;
                ledText.setText("LED 1");
                break;
            case 1:
                ledText.setText("LED 1");
                break;
            case 2:
                ledText.setText("LED 2");
                break;
            case 3:
                ledText.setText("LED 3");
                break;
        }

    }

    /**
     * Each row shows only the device name. The full Device2 rides on the view tag for the click
     * handlers.
     */
    class IrDeviceAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public IrDeviceAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A fresh Device2 is built on every bind, so a recycled view's tag always matches the
            // row it now shows.
            Device2 device = DeviceContract.cursorToDevice(cursor);

            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            itemText.setText(device.name);

            view.setTag(device);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return inflater.inflate(
                    whiteTheme
                            ? R.layout.white_item_menu
                            : R.layout.item_menu, parent, false);

        }

    }

    /**
     * This clears the form display and sets ledIndex to 1 without dropping the current device's
     * data.
     */
    private void resetForm() {
        // Clearing the field fires afterTextChanged, which would set device.name to an empty
        // string, so the name is saved and restored around that call.
        String name = device.name;
        deviceNameInput.setText(null);
        device.name = name;
        // Only the displayed Elan and type text are cleared; device.sourceId and device.icon stay
        // set.
        elanInput.setText(null);
        deviceTypeText.setText(null);
        deviceIconView.setVisibility(View.GONE);
        ledIndex = 1;
        ledText.setText("LED 1");
    }

    /**
     * This fails with a toast when the name is empty or when another stored device already uses
     * it, ignoring case. The device's own entry is skipped by comparing deviceId, so renaming "TV"
     * to "tv" on the same device passes.
     */
    private boolean isNameValid() {
        if (!TextUtils.isEmpty(device.name)) {

            for (Device2 d : DeviceContract.getAllDevices(Application.getAppContentResolver())) {
                if (d.name.equalsIgnoreCase(device.name) && !d.deviceId.equals(device.deviceId)) {
                    Toast.makeText(this, R.string.nameExist, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else {
            Toast.makeText(this, R.string.deviceErrorNameIr, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Name, Elan and type are checked in that order, and only the first missing one gets a toast.
     */
    private boolean isFormComplete() {
        if (TextUtils.isEmpty(device.name)) {
            Toast.makeText(this, R.string.deviceErrorNameIr, Toast.LENGTH_SHORT).show();

        } else if (device.sourceId == null) {
            Toast.makeText(this, R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();

        } else if (device.icon == null) {
            Toast.makeText(this, R.string.deviceErrorTypeIr, Toast.LENGTH_SHORT).show();

        } else {

            if (device.type == null) {
                device.type = "IR";
            }

            return true;
        }

        return false;
    }

    @Override
    public void dispatchAll(ActionField field, Object... args) {
    }

    @Override
    public void dispatch(ActionField field, Object arg) {
        switch (field) {
            case deviceType:
                // The picked label is converted to a DeviceIcon, and the shown name and image come
                // from that value rather than from the label.
                device.icon = Device2.DeviceIcon.fromLabel((String) arg);
                deviceTypeText.setText(ResourceHelper.getDeviceName(device.icon));
                deviceIconView.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
                deviceIconView.setVisibility(View.VISIBLE);
                break;

            case elanList:
                // The picked ip:port string is stored exactly as shown in the picker.
                device.sourceId = (String) arg;
                elanInput.setText((String) arg);
                break;

            case led:
                // An unknown label leaves ledIndex unchanged but is still displayed.
                if (((String) arg) != null) {
                    switch (((String) arg)) {
                        case "LED 1":
                            ledIndex = 1;
                            break;

                        case "LED 2":
                            ledIndex = 2;
                            break;

                        case "LED 3":
                            ledIndex = 3;
                            break;

                        default:
                            break;
                    }

                    ledText.setText(((String) arg));
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The tag holds the Device2 that bindView stored for this row.
        final Device2 device = (Device2) view.getTag();

        ConfirmDialog.showConfirmDialog(this,
                getString(R.string.confirm_delete_device, device.name), null, new Runnable() {
                    @Override
                    public void run() {
                        // The URL is built from the Elan's ip:port held in sourceId and the
                        // server-side deviceId, placed under the api/devices path.
                        String url = "http://" + device.sourceId + "/api/devices/" + device.deviceId;
                        ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url,

                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The local row is deleted by server id only after the
                                        // Elan answers successfully; on an error the row stays and
                                        // a toast is shown.
                                        removeLocal(response);
                                    }

                                    public void removeLocal(JSONObject json) {
                                        DeviceContract.deleteByServerId(device.deviceId);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(ActivityIRControllerSettings.this,
                                                R.string.cannotDeleteDevice, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                });

        // Returning true consumes the long press, so the normal item click does not also open the
        // form.
        return true;
    }

}
