/*
 * Lists stored cameras and edits one camera at a time, saving it through CameraTable. A
 * ViewFlipper switches between the list (child 0) and the editor (child 1): showCamera loads a
 * CameraDevice into the form and flips forward, and hideCameraEditor clears the form and flips
 * back. Text watchers copy each form field into the shared camera field as the user types, so
 * validateAndSave reads from that object rather than from the views. On save it checks the fields,
 * derives the per-type request URLs and inserts the camera, after which the list loader is
 * restarted. A "fromGuide" launch swaps the buttons for guide navigation and opens straight into
 * an empty editor.
 */
package com.soldatra.clicksmartapp.camera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ControlBarActivity;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraDevice;
import com.soldatra.clicksmartapp.provider.CameraTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

public class ActivityCamerasSettings extends ControlBarActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionDispatcher {
    /**
     * Child 0 holds the camera list and child 1 the editor; onBackPressed and the button handlers
     * use the displayed index to tell which screen is showing.
     */
    private ViewFlipper viewFlipper;
    private ListView cameraList;
    private CameraListAdapter adapter;
    private TextView cameraTypeView;
    /**
     * The camera being edited. The text watchers write into it and validateAndSave reads from it,
     * so it must be set by showCamera before any field changes.
     */
    private CameraDevice camera;
    /**
     * Title the camera had when the editor opened. validateAndSave uses it to skip the
     * duplicate-name check when the name has not changed.
     */
    private String originalName = "";
    /**
     * True while the editor is showing. The add, left and back-bar buttons use it to choose
     * between opening a new editor and saving or closing the open one.
     */
    private boolean editing;
    private boolean fromGuide = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);

        // The theme preference picks between the white and the default layout, and newView in the
        // adapter repeats the same choice for list rows.
        if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
            setContentView(R.layout.white_activity_cameras_settings);
        else
            setContentView(R.layout.activity_cameras_settings);

        if(getIntent().hasExtra("fromGuide"))
            fromGuide = getIntent().getBooleanExtra("fromGuide", false);

        cameraTypeView = (TextView) findViewById(R.id.cameraType);
        adapter = new CameraListAdapter(this);
        cameraList = (ListView) findViewById(R.id.cameraList);
        cameraList.setEmptyView(findViewById(R.id.cameraEmptyView));
        cameraList.setAdapter(adapter);
        cameraList.setOnItemClickListener(this);
        cameraList.setOnItemLongClickListener(this);
        viewFlipper = (ViewFlipper) findViewById(R.id.cameraFlipper);
        findViewById(R.id.cameraType).setOnClickListener(this);
        findViewById(R.id.addCamera).setOnClickListener(this);
        findViewById(R.id.saveCamera).setOnClickListener(this);

        // A guide launch opens an empty editor at once, hides the normal add and save buttons and
        // shows the guide title and navigation buttons.
        if(fromGuide){
            showCamera(new CameraDevice());
            findViewById(R.id.addCamera).setVisibility(View.GONE);
            findViewById(R.id.saveCamera).setVisibility(View.GONE);
            findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonsFromGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.mainBox).setVisibility(View.GONE);
            findViewById(R.id.saveFromGuide).setOnClickListener(this);
            findViewById(R.id.leftButton).setOnClickListener(this);
            findViewById(R.id.rightButton).setOnClickListener(this);
        }
        else{
            setBackButton(R.string.back);
        }
        // Watchers are added after the guide branch, so the setText calls in that first showCamera
        // do not reach them.
        addFieldWatchers();
        loadCameras();
        // On tablets the root of the content view is passed to fitViewWidth together with the main
        // layout id.
        if (Application.isTablet()) {
            ViewGroup rootView = (ViewGroup) ((ViewGroup) (findViewById(android.R.id.content))).getChildAt(0);
            Application.fitViewWidth(rootView, R.id.mainLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
        // Made visible on every resume; its clicks go to the controlBoxLeft case in onClick.
        findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
    }

    /**
     * Called from onCreate and again after each successful save, so the list reflects what is in
     * CameraTable.
     */
    private void loadCameras() {
        getSupportLoaderManager().a(0);
        getSupportLoaderManager().a(0, null, this);
    }

    /**
     * Each watcher copies its field into camera on every edit: name to title, address to label,
     * username to deviceId and password to model. Only afterTextChanged does any work.
     */
    private void addFieldWatchers() {
        ((TextView) findViewById(R.id.cameraName)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires when showCamera fills the field and when hideCameraEditor clears it,
                // so clearing writes an empty string into the camera last shown.
                camera.title = s.toString();
            }
        });

        ((TextView) findViewById(R.id.cameraAddress)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                camera.label = s.toString();
            }
        });


        ((TextView) findViewById(R.id.cameraUsername)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                camera.deviceId = s.toString();
            }
        });

        ((TextView) findViewById(R.id.cameraPassword)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                camera.model = s.toString();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // For a guide launch, back closes the editor if it is open; from the list it opens guide
        // page 6. For a normal launch it closes the editor, or else finishes as usual.
        if(fromGuide && viewFlipper.getDisplayedChild() == 1)
            hideCameraEditor();
        else if(fromGuide && viewFlipper.getDisplayedChild() == 0)
            startActivity(new Intent(this, ActivityApplicationGuide.class).putExtra("toPageNo", 6));
        else if (viewFlipper.getDisplayedChild() == 1)
            hideCameraEditor();
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The guide's left button acts like addCamera: it opens an empty editor, or saves and
            // closes the one already open.
            case R.id.leftButton:
                if (!editing) {
                    showCamera(new CameraDevice());
                } else {
                    // The editor closes and the list reloads only when validation passes; on
                    // failure a toast is shown and the form keeps its input.
                    if (validateAndSave()) {
                        hideCameraEditor();
                        loadCameras();
                    }
                }
                break;
            // The guide's right button moves on to guide page 7.
            case R.id.rightButton:
                startActivity(new Intent(this, ActivityApplicationGuide.class).putExtra("toPageNo", 7));
                break;
            case R.id.saveFromGuide:
            case R.id.saveCamera:
                if (validateAndSave()) {
                    hideCameraEditor();
                    loadCameras();

                }
                break;
            // While editing, this button discards the form without saving; otherwise it behaves
            // like the system back key.
            case R.id.controlBoxLeft:
                if (!editing)
                    onBackPressed();
                else {
                    hideCameraEditor();
                    loadCameras();
                }
                break;
            case R.id.addCamera:
                if (!editing) {
                    showCamera(new CameraDevice());
                } else {
                    if (validateAndSave()) {
                        hideCameraEditor();
                        loadCameras();
                    }
                }
                break;
            case R.id.cameraType:
                // Only three types are offered here, while buildCameraUrls also handles Foscam,
                // Dahua and Nest. The picker's choice comes back through dispatch.
                PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(new String[] { getString(CameraDevice.CameraType.ElkoEP.getLabelResId()), getString(CameraDevice.CameraType.Axis.getLabelResId()), getString(CameraDevice.CameraType.Custom.getLabelResId())}, ActionField.cameraType);
                pickerDialog.setListener(this);
                pickerDialog.show(getSupportFragmentManager(), "picker");
                break;
        }
    }

    /**
     * Sets the shared camera before filling the fields, because each setText triggers a watcher
     * that writes into camera.
     */
    private void showCamera(CameraDevice camera) {
        this.camera = camera;
        // Captured before the fields change, so it keeps the title loaded from the list even after
        // the user edits the name.
        originalName = this.camera.title;
        editing = true;
        setBackButton(R.string.back);
        ((TextView) findViewById(R.id.cameraName)).setText(this.camera.title);
        ((TextView) findViewById(R.id.cameraAddress)).setText(this.camera.label);
        ((TextView) findViewById(R.id.cameraType)).setText(this.camera.cameraType == null ? "" : this.camera.cameraType.toString());
        ((TextView) findViewById(R.id.cameraUsername)).setText(this.camera.deviceId);
        ((TextView) findViewById(R.id.cameraPassword)).setText(this.camera.model);
        // Moves from the list to the editor; calling this while the editor is already showing
        // would step past child 1.
        viewFlipper.showNext();
        if(fromGuide){
            findViewById(R.id.leftButton).setVisibility(View.GONE);
            findViewById(R.id.rightButton).setVisibility(View.GONE);
            findViewById(R.id.saveFromGuide).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks name, address and type in that order and stops at the first failure with a toast. On
     * success it strips the scheme from the address, derives the URLs and inserts the camera.
     */
    private boolean validateAndSave() {
        if (TextUtils.isEmpty(camera.title)) {
            Toast.makeText(this, R.string.pleaseAddName, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!TextUtils.isEmpty(camera.title) && !camera.title.equalsIgnoreCase(originalName)) {
            for (CameraDevice cameraDevice : CameraTable.getAllCameras()) {
                if(cameraDevice.title.equalsIgnoreCase(camera.title)){
                    Toast.makeText(this, R.string.nameExist, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        // A null cameraType is rejected here, which keeps the switch in buildCameraUrls from ever
        // receiving null.
        if (TextUtils.isEmpty(camera.label)) {
            Toast.makeText(this, R.string.pleaseAddURL, Toast.LENGTH_SHORT).show();
            return false;
        } else if (camera.cameraType == null) {
            Toast.makeText(this, R.string.pleaseAddCameraType, Toast.LENGTH_SHORT).show();
            return false;
        }
        camera.label = camera.label.replace("http://", "");
        buildCameraUrls();
        CameraTable.insertCamera(getContentResolver(), camera);
        return true;
    }

    /**
     * Fills host, user, password, path, url, token, location and streamUrl with request URLs built
     * from the address in label, using a different path set for each camera type. Only the fields
     * assigned in the matching case change.
     */
    private void buildCameraUrls() {
        switch (camera.cameraType) {
            case ElkoEP:
                camera.host = "http://" + camera.label + "/pantiltcontrol.cgi?PanSingleMoveDegree=10&TiltSingleMoveDegree=10&PanTiltSingleMove=3";
                camera.user = "http://" + camera.label + "/pantiltcontrol.cgi?PanSingleMoveDegree=10&TiltSingleMoveDegree=10&PanTiltSingleMove=5";
                camera.password = "http://" + camera.label + "/pantiltcontrol.cgi?PanSingleMoveDegree=10&TiltSingleMoveDegree=10&PanTiltSingleMove=7";
                camera.path = "http://" + camera.label + "/pantiltcontrol.cgi?PanSingleMoveDegree=10&TiltSingleMoveDegree=10&PanTiltSingleMove=1";
                camera.url = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=300";
                camera.token = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=-300";
                camera.location = "http://" + camera.label + "/image/jpeg.cgi";
                camera.streamUrl = "http://" + camera.deviceId + ":" + camera.model + "@" + camera.label + "/audio.cgi";
                break;
            case Custom:
                camera.host = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=left";
                camera.user = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=right";
                camera.password = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=down";
                camera.path = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=up";
                camera.url = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=-300";
                camera.token = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=300";
                // The Custom type sets no streamUrl, so that field keeps whatever value the camera
                // already had.
                camera.location = "http://" + camera.label;
                break;
            case Axis:
                camera.host = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=left";
                camera.user = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=right";
                camera.password = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=down";
                camera.path = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=up";
                camera.url = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=300";
                camera.token = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=-300";
                camera.location = "http://" + camera.label + "/mjpg/video.mjpg";
                camera.streamUrl = "http://" + camera.deviceId + ":" + camera.model + "@" + camera.label + "/axis-cgi/audio/receive.cgi";
                break;
            case Foscam:
                camera.host = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=left";
                camera.user = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=right";
                camera.password = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=down";
                camera.path = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=up";
                camera.url = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=-300";
                camera.token = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=300";
                // For Foscam, location is the bare address with no scheme added, unlike the other
                // types.
                camera.location = camera.label;
                camera.streamUrl = "http://" + camera.label + "/dgaudio.cgi";
                break;
            case Dahua:
                camera.host = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=left";
                camera.user = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=right";
                camera.password = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=down";
                camera.path = "http://" + camera.label + "/cgi-bin/accessControl.cgi?action=openDoor&channel=1&UserID=101&Type=Remote";
                camera.url = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=-300";
                camera.token = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=300";
                camera.location = "http://" + camera.label + "/cgi-bin/snapshot.cgi?channel=1";
                camera.streamUrl = "http://" + camera.label + "/dgaudio.cgi";
                break;
            case Nest:
                camera.host = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=left";
                camera.user = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=right";
                camera.password = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=down";
                camera.path = "http://" + camera.label + "/cgi-bin/accessControl.cgi?action=openDoor&channel=1&UserID=101&Type=Remote";
                camera.url = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=-300";
                camera.token = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=300";
                // For Nest, location is a fixed address that does not use label.
                camera.location = "https://nexusapi.camera.home.nest.com/get_image?uuid=YOUR_CAMERA_UUID&width=320";
                camera.streamUrl = "http://" + camera.label + "/dgaudio.cgi";
                break;
        }

    }

    /**
     * Reverses showCamera: it flips back to the list, restores the guide buttons and clears every
     * field. Clearing the fields runs the watchers, so the camera still held loses its text
     * values.
     */
    private void hideCameraEditor() {
        editing = false;
        viewFlipper.showPrevious();
        if(fromGuide){
            findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
            findViewById(R.id.rightButton).setVisibility(View.VISIBLE);
            findViewById(R.id.saveFromGuide).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.cameraName)).setText(null);
        ((TextView) findViewById(R.id.cameraAddress)).setText(null);
        ((TextView) findViewById(R.id.cameraType)).setText(null);
        ((TextView) findViewById(R.id.cameraUsername)).setText(null);
        ((TextView) findViewById(R.id.cameraPassword)).setText(null);
        // The same back label is set in showCamera and onCreate, so the control bar looks the same
        // on both screens.
        setBackButton(R.string.back);
    }

    /**
     * Receives the picker's chosen label and maps it back to a CameraType with fromLabel; the
     * action argument is ignored because only the type picker reports here.
     */
    @Override
    public void dispatch(ActionField action, Object value) {
        camera.cameraType = CameraDevice.CameraType.fromLabel((String) value);
        cameraTypeView.setText((String) value);
    }

    @Override
    public void dispatchAll(ActionField action, Object... values) {
    }

    /**
     * Shows a confirmation using the row's displayed title and deletes by the row id only if the
     * user confirms.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        ConfirmDialog.showConfirmDialog(this, getString(R.string.confirm_delete_camera, ((TextView) view.findViewById(R.id.cameraItemText)).getText()),
                null, new Runnable() {
                    @Override
                    public void run() {
                        CameraTable.deleteCamera(id, getContentResolver());
                    }
                });
        // Returning true consumes the long press so the same touch does not also open the editor
        // through onItemClick.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the CameraDevice that bindView read from the cursor for this row, so editing
        // starts from the stored values.
        showCamera((CameraDevice) view.getTag());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.b(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The loader is built by CameraTable; its cursor arrives in onLoadFinished and goes to the
     * adapter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return CameraTable.createLoader(this);
    }

    /**
     * Binds camera rows from the loader's cursor, showing each title and tagging each row view
     * with its CameraDevice for onItemClick.
     */
    class CameraListAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public CameraListAdapter(Context context) {
            // Starts with no cursor and no automatic requery; rows appear only once onLoadFinished
            // passes the loader's cursor in.
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CameraDevice camera = CameraTable.readCamera(cursor);
            ((TextView) view.findViewById(R.id.cameraItemText)).setText(camera.title);
            // The tag is refreshed on every bind, so a recycled row view always carries the camera
            // it currently shows.
            view.setTag(camera);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
                return inflater.inflate(R.layout.white_item_camera_settings, parent, false);
            else
                return inflater.inflate(R.layout.item_camera_settings, parent, false);
        }
    }
}
