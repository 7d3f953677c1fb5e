/*
 * Shows a fourteen-key remote screen for one device and sends each key press either to the hosting
 * controller activity or through the network client. When its view is created, it reads the theme
 * preference, inflates the matching layout, reads the device and mode back from its arguments,
 * registers itself as the click listener for every key, and styles the keys. Styling and sending
 * share the enabledKeys list. styleButton adds a key only when the activity's irActions has its
 * code, and outside config mode onClick sends a press only for keys in that list.
 */
package com.soldatra.clicksmartapp.remote;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.b.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityIRController;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener serves all fourteen keys. A switch on the clicked view's id maps each id to its
 * RemoteButton, so a new key needs an id here, a case in both onClick switches, an entry in
 * buttonCodes and a case in styleButton.
 */
public class IrRemoteFragment extends m implements View.OnClickListener {

    /**
     * Set from the arguments when the view is created, not in a constructor. Until then it is
     * null, and a press outside config mode would throw a NullPointerException that onClick
     * catches and prints.
     */
    private Device2 device;
    private boolean configMode;

    /**
     * Both styling loops walk this array in this order. A RemoteButton left out of it is never
     * styled or added to enabledKeys, so outside config mode its press is silently ignored.
     */
    private String[] buttonCodes = new String[] {Device2.RemoteButton.arrow_up.toString(), Device2.RemoteButton.arrow_left.toString(), Device2.RemoteButton.arrow_right.toString(),
            Device2.RemoteButton.ok.toString(), Device2.RemoteButton.arrow_down.toString(), Device2.RemoteButton.volume_up.toString(), Device2.RemoteButton.volume_down.toString(),
            Device2.RemoteButton.menu.toString(), Device2.RemoteButton.channel_select.toString(), Device2.RemoteButton.smart.toString(), Device2.RemoteButton.guide.toString(),
            Device2.RemoteButton.tools.toString(), Device2.RemoteButton.channel_up.toString(), Device2.RemoteButton.channel_down.toString()};

    /**
     * Filled only by styleButton. It is cleared only when the view is recreated, so refreshButtons
     * can add the same key again. That does not change the contains checks in onClick.
     */
    private List<Device2.RemoteButton> enabledKeys = new ArrayList<>();

    /**
     * Read by styleButton to choose between the white and dark drawables. It must be assigned
     * before the styling loop runs, which is why it is the first thing set during view creation.
     */
    private boolean whiteTheme = false;

    /**
     * Android recreates fragments through a public no-argument constructor, so all state travels
     * in the argument bundle built by newInstance.
     */
    public IrRemoteFragment() {
    }

    /**
     * Builds the fragment with its state in a Bundle rather than in fields, so the device and mode
     * are read back from the arguments whenever the view is built.
     */
    public static IrRemoteFragment newInstance(Device2 device, boolean configMode) {
        IrRemoteFragment fragment = new IrRemoteFragment();
        Bundle args = new Bundle();

        // The keys "device" and "config" must match the lookups during view creation. Device2 is
        // stored as a Serializable, which the later cast depends on.
        args.putSerializable("device", device);
        args.putBoolean("config", configMode);
        fragment.g(args);
        return fragment;
    }


    /**
     * Builds the remote layout, restores device and configMode from the arguments, and wires and
     * styles every key. It returns the inflated view without attaching it, because false is passed
     * as attachToRoot.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The preference key is itself a string resource. The theme is fixed for the life of this
        // view, and changing it takes effect only when the view is rebuilt.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));

        View view = inflater.inflate(whiteTheme ? R.layout.white_ir_controller_smart : R.layout.ir_controller_smart, container, false);

        // Cast back from the Serializable stored by newInstance. A bundle without this key yields
        // null here and no exception until the device is used.
        device = (Device2) j().getSerializable("device");
        configMode = j().getBoolean("config");

        view.findViewById(R.id.upBtn).setOnClickListener(this);
        view.findViewById(R.id.leftBtn).setOnClickListener(this);
        view.findViewById(R.id.rightBtn).setOnClickListener(this);
        view.findViewById(R.id.downBtn).setOnClickListener(this);
        view.findViewById(R.id.okBtn).setOnClickListener(this);
        view.findViewById(R.id.volUpBtn).setOnClickListener(this);
        view.findViewById(R.id.volDownBtn).setOnClickListener(this);
        view.findViewById(R.id.menuBtn).setOnClickListener(this);
        view.findViewById(R.id.sourceBtn).setOnClickListener(this);
        view.findViewById(R.id.smartBtn).setOnClickListener(this);
        view.findViewById(R.id.bubbleBtn).setOnClickListener(this);
        view.findViewById(R.id.optionBtn).setOnClickListener(this);
        view.findViewById(R.id.chUpBtn).setOnClickListener(this);
        view.findViewById(R.id.chDownBtn).setOnClickListener(this);

        // Clears the keys left from a previous view before restyling. Otherwise a key whose action
        // was removed in the meantime would still be allowed to send.
        enabledKeys.clear();

        // Example: if irActions holds only "ok" and "menu", enabledKeys ends as [ok, menu]. Only
        // those two keys change from the layout's default look.
        for (int i=0; i<buttonCodes.length; i++) {
            styleButton(buttonCodes[i], view);
        }

        return view;
    }


    /**
     * Config mode sends every press to the activity's sendIrCommand. Otherwise a press goes to
     * ApiClient with the device id, but only if its key is in enabledKeys.
     */
    @Override
    public void onClick(View v) {
        // Only NullPointerException is caught, and it is printed while the press is dropped. A
        // host activity that is not an ActivityIRController would instead throw an uncaught
        // ClassCastException.
        try {
            // No enabledKeys check in this branch, so keys that have no action yet still reach the
            // activity.
            if(configMode) {
                switch (v.getId()) {
                    case R.id.upBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.arrow_up.toString(), k().e());
                        break;

                    case R.id.downBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.arrow_down.toString(), k().e());
                        break;

                    case R.id.okBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.ok.toString(), k().e());
                        break;

                    case R.id.leftBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.arrow_left.toString(), k().e());
                        break;

                    case R.id.rightBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.arrow_right.toString(), k().e());
                        break;

                    case R.id.volUpBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.volume_up.toString(), k().e());
                        break;

                    case R.id.volDownBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.volume_down.toString(), k().e());
                        break;

                    case R.id.menuBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.menu.toString(), k().e());
                        break;

                    case R.id.sourceBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.channel_select.toString(), k().e());
                        break;

                    case R.id.smartBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.smart.toString(), k().e());
                        break;

                    case R.id.bubbleBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.guide.toString(), k().e());
                        break;

                    case R.id.optionBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.tools.toString(), k().e());
                        break;

                    case R.id.chUpBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.channel_up.toString(), k().e());
                        break;

                    case R.id.chDownBtn:
                        ((ActivityIRController) k()).sendIrCommand(Device2.RemoteButton.channel_down.toString(), k().e());
                        break;
                }
            } else {
                // Outside config mode a press is gated on enabledKeys. For example, pressing upBtn
                // while arrow_up is absent does nothing and sends no request.
                switch(v.getId()){
                    case R.id.upBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.arrow_up)) {
                            // Sends the button's enum name, such as "arrow_up", which is the same
                            // string used as the irActions key during styling.
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.arrow_up.toString());
                        }
                        break;

                    case R.id.downBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.arrow_down)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.arrow_down.toString());
                        }
                        break;

                    case R.id.okBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.ok)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.ok.toString());
                        }
                        break;

                    case R.id.leftBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.arrow_left)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.arrow_left.toString());
                        }
                        break;

                    case R.id.rightBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.arrow_right)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.arrow_right.toString());
                        }
                        break;

                    case R.id.volUpBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.volume_up)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.volume_up.toString());
                        }
                        break;

                    case R.id.volDownBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.volume_down)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.volume_down.toString());
                        }
                        break;

                    case R.id.menuBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.menu)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.menu.toString());
                        }
                        break;

                    case R.id.sourceBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.channel_select)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.channel_select.toString());
                        }
                        break;

                    case R.id.smartBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.smart)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.smart.toString());
                        }
                        break;

                    case R.id.bubbleBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.guide)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.guide.toString());
                        }
                        break;

                    case R.id.optionBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.tools)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.tools.toString());
                        }
                        break;

                    case R.id.chUpBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.channel_up)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.channel_up.toString());
                        }
                        break;

                    case R.id.chDownBtn:
                        if(enabledKeys.contains(Device2.RemoteButton.channel_down)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, Device2.RemoteButton.channel_down.toString());
                        }
                        break;
                }
            }
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-runs styleButton for every code against the fragment's current view, which t() supplies,
     * without clearing enabledKeys. It only applies highlight styling and never reverts it. A key
     * whose action has disappeared keeps its look and stays enabled until the view is recreated.
     */
    public void refreshButtons(){
        for(int i=0; i < buttonCodes.length; i++){
            styleButton(buttonCodes[i], t());
        }
    }

    // Highlights the button for a code the controller activity has an action for.
    public void styleButton(String code, View view){
        // A code with no irActions entry is skipped entirely. Its key keeps the layout's default
        // look and is not added to enabledKeys.
        if(((ActivityIRController)k()).irActions.has(code)) {
            // The string is turned back into the enum so that onClick can test membership with
            // RemoteButton values.
            enabledKeys.add(Device2.RemoteButton.fromName(code));

            // Each case replaces the key's background, its icon, its label colour or a combination
            // of these with the variant for the current theme.
            switch(Device2.RemoteButton.fromName(code)){
                case arrow_up:
                    view.findViewById(R.id.upBtn).setBackgroundResource(whiteTheme ? R.drawable.white_kolecko_tlacitka_horni : R.drawable.kolecko_tlacitka_horni);
                    ((ImageView)view.findViewById(R.id.upImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_nahoru : R.drawable.sipka_nahoru);

                    break;

                case arrow_left:
                    view.findViewById(R.id.leftBtn).setBackgroundResource(whiteTheme ? R.drawable.white_kolecko_tlacitka_leva : R.drawable.kolecko_tlacitka_leva);
                    ((ImageView)view.findViewById(R.id.leftImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_vlevo : R.drawable.sipka_vlevo);
                    break;

                case arrow_right:
                    view.findViewById(R.id.rightBtn).setBackgroundResource(whiteTheme ? R.drawable.white_kolecko_tlacitka_prava : R.drawable.kolecko_tlacitka_prava);
                    ((ImageView)view.findViewById(R.id.rightImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_vpravo : R.drawable.sipka_vpravo);
                    break;

                // OK has no background swap. Enabling it only recolours its label and makes it
                // bold. In the dark theme the colour is the literal ARGB value for opaque white.
                case ok:
                    ((TextView)view.findViewById(R.id.okText)).setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : 0xFFFFFFFF);
                    ((TextView)view.findViewById(R.id.okText)).setTypeface(null, Typeface.BOLD);
                    break;

                case arrow_down:
                    view.findViewById(R.id.downBtn).setBackgroundResource(whiteTheme ? R.drawable.white_kolecko_tlacitka_spodni : R.drawable.kolecko_tlacitka_spodni);
                    ((ImageView)view.findViewById(R.id.downImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_dolu : R.drawable.sipka_dolu);
                    break;

                // Volume up and volume down share the volUpDown background. Example: if only
                // volume_up has an action, the whole rocker gets the button background, but
                // volDownImg keeps its default icon.
                case volume_up:
                    view.findViewById(R.id.volUpDown).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.volUpImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_nahoru : R.drawable.sipka_nahoru);
                    break;

                case volume_down:
                    view.findViewById(R.id.volUpDown).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.volDownImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_dolu : R.drawable.sipka_dolu);
                    break;

                // Menu and source also recolour their text label: white in the dark theme, and the
                // w_grey colour resource in the white theme.
                case menu:
                    view.findViewById(R.id.menuBtn).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.menuImg)).setImageResource(whiteTheme ? R.drawable.w_ir_menu : R.drawable.menu);
                    ((TextView)view.findViewById(R.id.menuTxt)).setTextColor(whiteTheme ? l().getColor(R.color.w_grey) : 0xFFFFFFFF);
                    break;

                case channel_select:
                    view.findViewById(R.id.sourceBtn).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.sourceImg)).setImageResource(whiteTheme ? R.drawable.w_ir_source : R.drawable.source);
                    ((TextView)view.findViewById(R.id.sourceTxt)).setTextColor(whiteTheme ? l().getColor(R.color.w_grey) : 0xFFFFFFFF);
                    break;

                // Unlike the other keys, smartBtn is itself cast to an ImageView, and only its
                // image is swapped, with no background change.
                case smart:
                    ((ImageView)view.findViewById(R.id.smartBtn)).setImageResource(whiteTheme ? R.drawable.w_ir_smart_on : R.drawable.smart_on);
                    break;

                case guide:
                    view.findViewById(R.id.bubbleBtn).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.bubbleImg)).setImageResource(whiteTheme ? R.drawable.w_ir_bublina : R.drawable.bublina);
                    break;

                case tools:
                    view.findViewById(R.id.optionBtn).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.optionImg)).setImageResource(whiteTheme ? R.drawable.w_ir_nastroje : R.drawable.nastroje);
                    break;

                // Channel up and channel down share the chUpDown background in the same way as the
                // volume pair, so either code lights the whole rocker while each icon is set
                // separately.
                case channel_up:
                    view.findViewById(R.id.chUpDown).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.chUpImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_nahoru : R.drawable.sipka_nahoru);
                    break;


                case channel_down:
                    view.findViewById(R.id.chUpDown).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                    ((ImageView)view.findViewById(R.id.chDownImg)).setImageResource(whiteTheme ? R.drawable.w_ir_sipka_dolu : R.drawable.sipka_dolu);
                    break;
            }
        }
    }
}
