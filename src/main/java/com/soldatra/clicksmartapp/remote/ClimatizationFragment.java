package com.soldatra.clicksmartapp.remote;

import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device2.RemoteButton;

/**
 * The IR remote of an air conditioner, shown instead of the remote pages: temperature up and
 * down, mode and confirm. Learning and sending work as on DevicesFragment.
 */
public class ClimatizationFragment extends DevicesFragment {

    public ClimatizationFragment() {
        buttons = new RemoteButton[] {RemoteButton.arrow_up, RemoteButton.menu, RemoteButton.arrow_down, RemoteButton.ok};
        labels = new String[] {"+", "MODE", "-", "OK"};
    }

    public static ClimatizationFragment newInstance(Device2 device, boolean configMode) {
        return withArguments(new ClimatizationFragment(), device, configMode);
    }
}
