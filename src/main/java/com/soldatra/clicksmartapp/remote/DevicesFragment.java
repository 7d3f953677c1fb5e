/*
 * Builds a three-column grid of buttons from the parallel arrays buttons and labels, tagging each
 * button with its RemoteButton. refreshButtons fades every key that the host ActivityIRController
 * has no irActions entry for. A click passes the key's name to the activity's sendIrCommand in
 * config mode, and otherwise sends it through ApiClient for the device. The device and the mode
 * come from the bundle built by withArguments and are read when the grid is made.
 */
package com.soldatra.clicksmartapp.remote;

import android.os.Bundle;
import android.support.v4.b.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.soldatra.clicksmartapp.activity.ActivityIRController;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device2.RemoteButton;
import com.soldatra.clicksmartapp.network.ApiClient;

/**
 * The "classic" page of the IR remote: number keys, colour keys and player keys. As on
 * IrRemoteFragment, a tap learns the key in config mode and otherwise sends it, but only when the
 * controller activity has an action for it; keys without one are drawn faded.
 */
public class DevicesFragment extends m implements View.OnClickListener {

    private Device2 device;
    private boolean configMode;
    private View view;

    /**
     * Index i of buttons pairs with index i of labels, so both arrays need the same length; a
     * subclass may replace both in its constructor, before the grid is built.
     */
    protected RemoteButton[] buttons = {RemoteButton.button_one, RemoteButton.button_two, RemoteButton.button_three,
            RemoteButton.button_four, RemoteButton.button_five, RemoteButton.button_six, RemoteButton.button_seven,
            RemoteButton.button_eight, RemoteButton.button_nine, RemoteButton.return_type, RemoteButton.button_zero,
            RemoteButton.button_channel, RemoteButton.button_a, RemoteButton.button_b, RemoteButton.button_c,
            RemoteButton.button_d, RemoteButton.button_keyboard, RemoteButton.sub_info, RemoteButton.ff_rw,
            RemoteButton.play, RemoteButton.ff_fw, RemoteButton.rw, RemoteButton.pause, RemoteButton.fw,
            RemoteButton.rec, RemoteButton.stop, RemoteButton.sub_exit};

    protected String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "RETURN", "0", "CH", "A", "B", "C", "D",
            "KEYBOARD", "INFO", "<<", "PLAY", ">>", "<", "PAUSE", ">", "REC", "STOP", "EXIT"};

    public static DevicesFragment newInstance(Device2 device, boolean configMode) {
        return withArguments(new DevicesFragment(), device, configMode);
    }

    /**
     * The keys "device" and "config" must match the ones read in a(); the Device2 goes in as a
     * Serializable.
     */
    protected static <T extends DevicesFragment> T withArguments(T fragment, Device2 device, boolean configMode) {
        Bundle args = new Bundle();
        args.putSerializable("device", device);
        args.putBoolean("config", configMode);
        fragment.g(args);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        device = (Device2) j().getSerializable("device");
        configMode = j().getBoolean("config");

        GridLayout grid = new GridLayout(k());
        // With three columns, the 27 classic keys make nine rows, read left to right starting from
        // 1, 2, 3.
        grid.setColumnCount(3);
        for (int i = 0; i < buttons.length; i++) {
            Button button = new Button(k());
            button.setText(labels[i]);
            button.setTag(buttons[i]);
            button.setOnClickListener(this);
            grid.addView(button);
        }
        view = grid;
        // Applies the fading as soon as the grid exists.
        refreshButtons();
        return grid;
    }

    public void refreshButtons() {
        // Before the grid exists there is nothing to fade, so an early call does nothing.
        if (view == null) {
            return;
        }
        ViewGroup grid = (ViewGroup) view;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View button = grid.getChildAt(i);
            button.setAlpha(isEnabledKey((RemoteButton) button.getTag()) ? 1f : 0.4f);
        }
    }

    private boolean isEnabledKey(RemoteButton key) {
        // The host object must be an ActivityIRController, or the cast throws; a key counts as
        // enabled when irActions has its name.
        return ((ActivityIRController) k()).irActions.has(key.toString());
    }

    @Override
    public void onClick(View v) {
        RemoteButton key = (RemoteButton) v.getTag();
        // In config mode every key, faded or not, goes to sendIrCommand, so a key without an
        // action still reaches the activity; outside config mode such a key does nothing.
        if (configMode) {
            ((ActivityIRController) k()).sendIrCommand(key.toString(), k().e());
        } else if (isEnabledKey(key)) {
            ApiClient.INSTANCE.sendIrAction(device.deviceId, key.toString());
        }
    }
}
