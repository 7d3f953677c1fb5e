/*
 * Translates model enums, raw action strings and numeric heating or device modes into Android
 * resources: drawable ids, string ids, resolved strings and packed colors. Apart from dpToPx,
 * every method is a static lookup built from switch statements or an if-else chain, so there is no
 * call order to respect, and each array returned is allocated anew on every call. Several lookups
 * read a white-theme flag from PrefsStore on each call and choose between two parallel drawable
 * sets, while the Default variants, the thumbnail, small-room, heat-mode-icon and mode-icon
 * lookups use one set whatever the theme. Input that no branch matches gets a fallback resource,
 * the enum's own label, the input string unchanged, or 0, depending on the method.
 */
package com.soldatra.clicksmartapp.common;

import android.content.Context;
import android.graphics.Color;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.Scene;

/**
 * Holds only static methods and no fields, so callers use it without an instance.
 * Application.getStringById, which resolves string resources, and PrefsStore.INSTANCE, which
 * supplies the theme preference, are the only outside objects it calls besides Color and the
 * generated R constants.
 */
public class ResourceHelper {

    /**
     * Convert dp to pixels
     */
    public static int dpToPx(float dp, Context context) {
        // Scales by densityDpi / 160, the ratio of the screen density to Android's 160-dpi
        // baseline, then the int cast truncates toward zero instead of rounding. At densityDpi
        // 480, 8 dp gives 8 * 3 = 24 px. At densityDpi 240, 10.5 dp gives 15.75 and returns 15.
        // The 160f literal keeps the division in floating point; an int division would turn 213 /
        // 160 into 1 instead of about 1.33. Negative dp values give negative pixels, also
        // truncated toward zero.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Get name of action
     */
    public static String getActionName(String name) {
        // Matching is exact and case-sensitive, with no trimming, so "On" or "on " falls through
        // unchanged. Each literal appears in only one branch, so the order of the chain never
        // changes which resource wins. A name that matches no branch is returned as given, so an
        // unknown action still shows its raw text. A null name throws NullPointerException at this
        // first equals call.
        if (name.equals("blue")) {
            name = Application.getStringById(R.string.actionBlue);
        } else if (name.equals("brightness")) {
            name = Application.getStringById(R.string.actionBrightness);
        } else if (name.equals("decrease")) {
            name = Application.getStringById(R.string.actionDecrease);
        } else if (name.equals("decrease time") || name.equals("decrease: set time")) {
            name = Application.getStringById(R.string.actionDecreaseTime);
        } else if (name.equals("demo")) {
            name = Application.getStringById(R.string.actionDemo);
        } else if (name.equals("green")) {
            name = Application.getStringById(R.string.actionGreen);
        } else if (name.equals("impulse") || name.equals("switch")) {
            name = Application.getStringById(R.string.actionImpulse);
        } else if (name.equals("increase")) {
            name = Application.getStringById(R.string.actionIncrease);
        } else if (name.equals("increase time") || name.equals("increase: set time")) {
            name = Application.getStringById(R.string.actionIncreaseTime);
        } else if (name.equals("on")) {
            name = Application.getStringById(R.string.actionOn);
        } else if (name.equals("red")) {
            name = Application.getStringById(R.string.actionRed);
        } else if (name.equals("roll down")) {
            name = Application.getStringById(R.string.actionRollDown);
        } else if (name.equals("roll down press")) {
            name = Application.getStringById(R.string.actionRollDownPress);
        } else if (name.equals("roll down release")) {
            name = Application.getStringById(R.string.actionRollDownRelease);
        } else if (name.equals("roll down time")) {
            name = Application.getStringById(R.string.actionRollDownTime);
        } else if (name.equals("roll up")) {
            name = Application.getStringById(R.string.actionRollUp);
        } else if (name.equals("stop")) {
            name = Application.getStringById(R.string.action_stop);
        } else if (name.equals("roll up press")) {
            name = Application.getStringById(R.string.actionRollUpPress);
        } else if (name.equals("roll up release")) {
            name = Application.getStringById(R.string.actionRollUpRelease);
        } else if (name.equals("roll up time")) {
            name = Application.getStringById(R.string.actionRollUpTime);
        } else if (name.equals("timed on") || name.equals("delayed off")) {
            name = Application.getStringById(R.string.actionTimedOn);
        } else if (name.equals("timed on delay") || name.equals("time of delayed off") || name.equals("delayed on: set time")) {
            name = Application.getStringById(R.string.actionTimedOnDelay);
        } else if (name.equals("timed off") || name.equals("delayed on")) {
            name = Application.getStringById(R.string.actionTimedOff);
        } else if (name.equals("timed off delay") || name.equals("time of delayed on") || name.equals("delayed off: set time")) {
            name = Application.getStringById(R.string.actionTimedOffDelay);
        } else if (name.equals("set time")) {
            name = Application.getStringById(R.string.actionSetTime);
        } else if (name.equals("correction")) {
            name = Application.getStringById(R.string.action_correction);
        } else if (name.equals("mode")) {
            name = Application.getStringById(R.string.action_mode);
        } else if (name.equals("safe on")) {
            name = Application.getStringById(R.string.action_safe_on);
        } else if (name.equals("requested temperature")) {
            name = Application.getStringById(R.string.action_requested_temperature);
        } else if (name.equals("open window sensitivity")) {
            name = Application.getStringById(R.string.action_open_window_sensitivity);
        } else if (name.equals("open window off time")) {
            name = Application.getStringById(R.string.action_open_window_off_time);
        }

        // Returns either the text resolved through Application.getStringById, or the unchanged
        // argument when nothing matched.
        return name;
    }

    /**
     * Get resource id of device icons
     */
    public static int[] getDeviceIcons(Device2.DeviceIcon icon) {
        // Reads the theme flag on every call, keyed by the text of the enableWhite string
        // resource. A theme change therefore shows on the next lookup, with no cached value here
        // to clear. A true flag selects the w_ drawable set and false the plain set.
        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite));

        int[] iconIds;
        // In this branch most kinds return three entries in a fixed order: the _off drawable at
        // index 0, the _on drawable at index 1, then a third drawable at index 2. Kinds such as
        // shutters, projector and DVD use _bila, _modra and _seda names in the same three slots.
        // Callers pick drawables by position, so any new entry must keep this order.
        if (!whiteTheme) {
            // Switching on an enum reads its ordinal, so a null icon throws NullPointerException
            // here.
            switch (icon) {
                case irrigation:
                    iconIds = new int[]{R.drawable.zavlazovani_off, R.drawable.zavlazovani_on, R.drawable.zavlazovani_seda};
                    break;
                case rgbLight:
                    iconIds = new int[]{R.drawable.rgb_off, R.drawable.rgb_on, R.drawable.rgb_seda};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.svetlo_off, R.drawable.svetlo_on, R.drawable.svetlo_seda};
                    break;
                case dimmedLight:
                    iconIds = new int[]{R.drawable.stmivani_off, R.drawable.stmivani_on, R.drawable.stmivani_seda};
                    break;
                case appliance:
                    iconIds = new int[]{R.drawable.zasuvka_off, R.drawable.zasuvka_on, R.drawable.zasuvka_seda};
                    break;
                case temperatureRegulationArea:
                    // This kind returns five entries instead of three: off, on,
                    // heating_on_heating, heating_on_cooling, and then topeni_seda at index 4. A
                    // caller that reads index 2 gets heating_on_heating here, not the seda
                    // drawable, so code for this kind has to use the longer layout.
                    iconIds = new int[]{R.drawable.topeni_off, R.drawable.topeni_on, R.drawable.heating_on_heating, R.drawable.heating_on_cooling, R.drawable.topeni_seda};
                    break;
                case heating:
                    iconIds = new int[]{R.drawable.topeni_off, R.drawable.topeni_on, R.drawable.topeni_seda};
                    break;
                case thermometer:
                    iconIds = new int[]{R.drawable.teplomer_off, R.drawable.teplomer_on, R.drawable.teplomer_seda};
                    break;
                case lamp:
                    iconIds = new int[]{R.drawable.lampicka_off, R.drawable.lampicka_on, R.drawable.lampicka_seda};
                    break;
                case ventilation:
                    iconIds = new int[]{R.drawable.ventilace_off, R.drawable.ventilace_on, R.drawable.ventilace_seda};
                    break;
                case dehumidifier:
                    iconIds = new int[]{R.drawable.para_off, R.drawable.para_on, R.drawable.para_seda};
                    break;
                case gate:
                    iconIds = new int[]{R.drawable.vrata_off, R.drawable.vrata_on, R.drawable.vrata_seda};
                    break;
                case detector:
                    iconIds = new int[]{R.drawable.detektor_off, R.drawable.detektor_on, R.drawable.detektor_seda};
                    break;
                case blinds:
                    // blinds adds a fourth entry, zaluzie_nahore_on, after the usual three, so its
                    // array has length 4.
                    iconIds = new int[]{R.drawable.zaluzie_off, R.drawable.zaluzie_on, R.drawable.zaluzie_seda, R.drawable.zaluzie_nahore_on};
                    break;
                case shutters:
                    // shutters also has four entries, and index 3 repeats the index 1 drawable, so
                    // slots 1 and 3 show the same image for this kind.
                    iconIds = new int[]{R.drawable.ir_prvky_rolety_bila, R.drawable.ir_prvky_rolety_modra, R.drawable.ir_prvky_rolety_seda, R.drawable.ir_prvky_rolety_modra};
                    break;
                case airconditioning:
                    iconIds = new int[]{R.drawable.ir_prvky_air_conditioning_bila, R.drawable.ir_prvky_air_conditioning_modra, R.drawable.ir_prvky_air_conditioning_seda};
                    break;
                case climatization:
                    iconIds = new int[]{R.drawable.klimatizace_off, R.drawable.klimatizace_on, R.drawable.klimatizace_seda};
                    break;
                case camera:
                    iconIds = new int[]{R.drawable.kamera_venkovni_off, R.drawable.kamera_venkovni_on, R.drawable.kamera_venkovni_seda};
                    break;
                case projector:
                    iconIds = new int[]{R.drawable.ir_prvky_projektor_bila, R.drawable.ir_prvky_projektor_modra, R.drawable.ir_prvky_projektor_seda};
                    break;
                case homecinema:
                    iconIds = new int[]{R.drawable.ir_prvky_home_cinema_bila, R.drawable.ir_prvky_home_cinema_modra, R.drawable.ir_prvky_home_cinema_seda};
                    break;
                case DVD:
                    iconIds = new int[]{R.drawable.ir_prvky_dvd_bila, R.drawable.ir_prvky_dvd_modra, R.drawable.ir_prvky_dvd_seda};
                    break;
                case bluray:
                    iconIds = new int[]{R.drawable.ir_prvky_bluray_bila, R.drawable.ir_prvky_bluray_modra, R.drawable.ir_prvky_bluray_seda};
                    break;
                case amplifier:
                    iconIds = new int[]{R.drawable.ir_prvky_reproduktor_bila, R.drawable.ir_prvky_reproduktor_modra, R.drawable.ir_prvky_reproduktor_seda};
                    break;
                case lock:
                    // lock puts zamek_off in slot 2 as well as slot 0, so those two slots show the
                    // same drawable.
                    iconIds = new int[]{R.drawable.zamek_off, R.drawable.zamek_on, R.drawable.zamek_off};
                    break;
                case TV:
                    // TV and the default branch return the same three ir drawables. Any enum
                    // constant without its own case here, including one added to the enum later,
                    // is drawn like TV.
                    iconIds = new int[]{R.drawable.ir_off, R.drawable.ir_on, R.drawable.ir_seda};
                    break;
                case floodDetector:
                    iconIds = new int[]{R.drawable.air_prvky_zaplava_zaplavenapracka_bila, R.drawable.air_prvky_zaplava_zaplavenapracka_modra, R.drawable.air_prvky_zaplava_zaplavenapracka_seda};
                    break;
                case windowDetector:
                    iconIds = new int[]{R.drawable.okno_detektor_off, R.drawable.okno_detektor_on, R.drawable.okno_detektor_seda};
                    break;
                case motionDetector:
                    iconIds = new int[]{R.drawable.pohyb_detektor_off, R.drawable.pohyb_detektor_on, R.drawable.pohyb_detektor_seda};
                    break;
                default:
                    // getDeviceIconsDefault repeats this whole non-white branch entry for entry. A
                    // drawable changed here must also be changed there, or the two methods will
                    // show different icons for the same kind.
                    iconIds = new int[]{R.drawable.ir_off, R.drawable.ir_on, R.drawable.ir_seda};
                    break;
            }
        } else {
            // The white-theme branch covers the same kinds with w_ drawables and keeps the same
            // array length for each kind: five for temperatureRegulationArea, four for blinds and
            // shutters, three otherwise. Index-based callers therefore work the same in either
            // theme.
            switch (icon) {
                case irrigation:
                    iconIds = new int[]{R.drawable.w_prvky_zavlazovani_off, R.drawable.w_prvky_zavlazovani_on, R.drawable.w_prvky_zavlazovani_seda};
                    break;
                case rgbLight:
                    iconIds = new int[]{R.drawable.w_prvky_rgb_off, R.drawable.w_prvky_rgb_on, R.drawable.w_prvky_rgb_seda};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.w_prvky_svetlo_off, R.drawable.w_prvky_svetlo_on, R.drawable.w_prvky_svetlo_seda};
                    break;
                case dimmedLight:
                    iconIds = new int[]{R.drawable.w_prvky_stmivani_off, R.drawable.w_prvky_stmivani_on, R.drawable.w_prvky_stmivani_seda};
                    break;
                case appliance:
                    iconIds = new int[]{R.drawable.w_prvky_zasuvka_off, R.drawable.w_prvky_zasuvka_on, R.drawable.w_prvky_zasuvka_seda};
                    break;
                case temperatureRegulationArea:
                    // heating_on_heating and heating_on_cooling have no w_ prefix and are the same
                    // drawables as in the non-white branch. Only the off, on and last entries
                    // change with the theme.
                    iconIds = new int[]{R.drawable.w_prvky_topeni_off, R.drawable.w_prvky_topeni_on, R.drawable.heating_on_heating, R.drawable.heating_on_cooling, R.drawable.w_prvky_topeni_seda};
                    break;
                case heating:
                    iconIds = new int[]{R.drawable.w_prvky_topeni_off, R.drawable.w_prvky_topeni_on, R.drawable.w_prvky_topeni_seda};
                    break;
                case thermometer:
                    iconIds = new int[]{R.drawable.w_prvky_teplomer_off, R.drawable.w_prvky_teplomer_on, R.drawable.w_prvky_teplomer_seda};
                    break;
                case lamp:
                    iconIds = new int[]{R.drawable.w_prvky_lampicka_off, R.drawable.w_prvky_lampicka_on, R.drawable.w_prvky_lampicka_seda};
                    break;
                case ventilation:
                    iconIds = new int[]{R.drawable.w_prvky_ventilace_off, R.drawable.w_prvky_ventilace_on, R.drawable.w_prvky_ventilace_seda};
                    break;
                case dehumidifier:
                    iconIds = new int[]{R.drawable.w_prvky_para_off, R.drawable.w_prvky_para_on, R.drawable.w_prvky_para_seda};
                    break;
                case gate:
                    iconIds = new int[]{R.drawable.w_prvky_vrata_off, R.drawable.w_prvky_vrata_on, R.drawable.w_prvky_vrata_seda};
                    break;
                case detector:
                    iconIds = new int[]{R.drawable.w_prvky_detektor_off, R.drawable.w_prvky_detektor_on, R.drawable.w_prvky_detektor_seda};
                    break;
                case blinds:
                    iconIds = new int[]{R.drawable.w_prvky_zaluzie_off, R.drawable.w_prvky_zaluzie_on, R.drawable.w_prvky_zaluzie_seda, R.drawable.w_prvky_zaluzie_nahore_on};
                    break;
                case shutters:
                    // For shutters and the other w_ir_ kinds, the white set uses _seda, _fialova
                    // and _svseda names in the three slots. Shutters again repeats slot 1 in slot
                    // 3.
                    iconIds = new int[]{R.drawable.w_ir_prvky_rolety_seda, R.drawable.w_ir_prvky_rolety_fialova, R.drawable.w_ir_prvky_rolety_svseda, R.drawable.w_ir_prvky_rolety_fialova};
                    break;
                case airconditioning:
                    iconIds = new int[]{R.drawable.w_ir_prvky_air_conditioning_seda, R.drawable.w_ir_prvky_air_conditioning_fialova, R.drawable.w_ir_prvky_air_conditioning_svseda};
                    break;
                case climatization:
                    iconIds = new int[]{R.drawable.w_prvky_klimatizace_off, R.drawable.w_prvky_klimatizace_on, R.drawable.w_prvky_klimatizace_seda};
                    break;
                case camera:
                    iconIds = new int[]{R.drawable.w_prvky_kamera_venkovni_off, R.drawable.w_prvky_kamera_venkovni_on, R.drawable.w_prvky_kamera_venkovni_seda};
                    break;
                case projector:
                    iconIds = new int[]{R.drawable.w_ir_prvky_projektor_seda, R.drawable.w_ir_prvky_projektor_fialova, R.drawable.w_ir_prvky_projektor_svseda};
                    break;
                case homecinema:
                    iconIds = new int[]{R.drawable.w_ir_prvky_home_cinema_seda, R.drawable.w_ir_prvky_home_cinema_fialova, R.drawable.w_ir_prvky_home_cinema_svseda};
                    break;
                case DVD:
                    iconIds = new int[]{R.drawable.w_ir_prvky_dvd_seda, R.drawable.w_ir_prvky_dvd_fialova, R.drawable.w_ir_prvky_dvd_svseda};
                    break;
                case bluray:
                    iconIds = new int[]{R.drawable.w_ir_prvky_bluray_seda, R.drawable.w_ir_prvky_bluray_fialova, R.drawable.w_ir_prvky_bluray_svseda};
                    break;
                case amplifier:
                    iconIds = new int[]{R.drawable.w_ir_prvky_reproduktor_seda, R.drawable.w_ir_prvky_reproduktor_fialova, R.drawable.w_ir_prvky_reproduktor_svseda};
                    break;
                case lock:
                    // As in the other branch, lock repeats its off drawable in slot 2.
                    iconIds = new int[]{R.drawable.w_prvky_zamek_off, R.drawable.w_prvky_zamek_on, R.drawable.w_prvky_zamek_off};
                    break;
                case TV:
                    iconIds = new int[]{R.drawable.w_prvky_ir_off, R.drawable.w_prvky_ir_on, R.drawable.w_prvky_ir_seda};
                    break;
                case floodDetector:
                    // The white floodDetector set comes from the w_prvky_zaplava family with _off,
                    // _on and _seda names. The non-white branch uses the
                    // air_prvky_zaplava_zaplavenapracka family.
                    iconIds = new int[]{R.drawable.w_prvky_zaplava_off, R.drawable.w_prvky_zaplava_on, R.drawable.w_prvky_zaplava_seda};
                    break;
                case windowDetector:
                    iconIds = new int[]{R.drawable.w_prvky_okno_detektor_off, R.drawable.w_prvky_okno_detektor_on, R.drawable.w_prvky_okno_detektor_seda};
                    break;
                case motionDetector:
                    iconIds = new int[]{R.drawable.w_prvky_pohyb_detektor_off, R.drawable.w_prvky_pohyb_detektor_on, R.drawable.w_prvky_pohyb_detektor_seda};
                    break;
                default:
                    iconIds = new int[]{R.drawable.w_prvky_ir_off, R.drawable.w_prvky_ir_on, R.drawable.w_prvky_ir_seda};
                    break;
            }
        }

        // A new array is built on each call, so a caller may change it without affecting later
        // lookups.
        return iconIds;
    }

    /**
     * Get name of device icon
     */
    public static String getDeviceName(Device2.DeviceIcon icon) {
        // Returns resolved text, not a resource id. The heat mode and device mode name lookups
        // further down return R.string ids instead.
        String name;
        switch (icon) {
            case irrigation:
                name = Application.getStringById(R.string.irrigation);
                break;
            case rgbLight:
                name = Application.getStringById(R.string.rgbLight);
                break;
            case light:
                name = Application.getStringById(R.string.light);
                break;
            case dimmedLight:
                name = Application.getStringById(R.string.dimmedLight);
                break;
            case appliance:
                name = Application.getStringById(R.string.appliance);
                break;
            case temperatureRegulationArea:
            // temperatureRegulationArea falls through to heating, so both kinds show the heating
            // label.
            case heating:
                name = Application.getStringById(R.string.heating);
                break;
            case thermometer:
                name = Application.getStringById(R.string.thermometer);
                break;
            case lamp:
                name = Application.getStringById(R.string.lamp);
                break;
            case ventilation:
                name = Application.getStringById(R.string.ventilation);
                break;
            case dehumidifier:
                name = Application.getStringById(R.string.dehumidifier);
                break;
            case gate:
                name = Application.getStringById(R.string.gate);
                break;
            case detector:
                name = Application.getStringById(R.string.detector);
                break;
            case blinds:
                name = Application.getStringById(R.string.blinds);
                break;
            case shutters:
                name = Application.getStringById(R.string.shutters);
                break;
            case climatization:
                name = Application.getStringById(R.string.climatization);
                break;
            case camera:
                name = Application.getStringById(R.string.camera);
                break;
            case projector:
                name = Application.getStringById(R.string.projector);
                break;
            case homecinema:
                name = Application.getStringById(R.string.homecinema);
                break;
            case bluray:
                name = Application.getStringById(R.string.bluray);
                break;
            case amplifier:
                name = Application.getStringById(R.string.amplifier);
                break;
            case floodDetector:
                name = Application.getStringById(R.string.floodDetector);
                break;
            case windowDetector:
                name = Application.getStringById(R.string.windowDetector);
                break;
            case motionDetector:
                name = Application.getStringById(R.string.motionDetector);
                break;
            default:
                // Kinds without a case here, such as airconditioning, DVD, lock and TV, return
                // icon.getLabel() from the enum itself. That text is not looked up through
                // Application.getStringById in this method. A null icon throws
                // NullPointerException at the switch.
                name = icon.getLabel();
                break;
        }

        return name;
    }

    /**
     * Get resource id of device icon used in scenes
     */
    public static int[] getDeviceSceneIcons(Device2.DeviceIcon icon) {
        // Same per-call theme check as getDeviceIcons, but every branch returns a one-element
        // array, so only index 0 exists.
        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite));

        int[] iconIds;
        if (!whiteTheme) {
            switch (icon) {
                case irrigation:
                    // The non-white scene icons come from the prvky_sceny_ family, except for
                    // floodDetector further down.
                    iconIds = new int[]{R.drawable.prvky_sceny_zavlazovani};
                    break;
                case rgbLight:
                    iconIds = new int[]{R.drawable.prvky_sceny_rgb};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.prvky_sceny_svetlo};
                    break;
                case dimmedLight:
                    iconIds = new int[]{R.drawable.prvky_sceny_stmivani};
                    break;
                case appliance:
                    iconIds = new int[]{R.drawable.prvky_sceny_zasuvka};
                    break;
                case temperatureRegulationArea:
                    iconIds = new int[]{R.drawable.prvky_sceny_regulace_vytapeni};
                    break;
                case heating:
                    iconIds = new int[]{R.drawable.prvky_sceny_topeni};
                    break;
                case thermometer:
                    iconIds = new int[]{R.drawable.prvky_sceny_teplomer};
                    break;
                case lamp:
                    iconIds = new int[]{R.drawable.prvky_sceny_lampicka};
                    break;
                case ventilation:
                // ventilation and airconditioning share one drawable through case fall-through.
                // Further down, blinds and shutters do the same.
                case airconditioning:
                    iconIds = new int[]{R.drawable.prvky_sceny_ventilace};
                    break;
                case dehumidifier:
                    iconIds = new int[]{R.drawable.prvky_sceny_para};
                    break;
                case gate:
                    iconIds = new int[]{R.drawable.prvky_sceny_vrata};
                    break;
                case detector:
                    iconIds = new int[]{R.drawable.prvky_sceny_detektor};
                    break;
                case blinds:
                case shutters:
                    iconIds = new int[]{R.drawable.prvky_sceny_zaluzie};
                    break;
                case climatization:
                    iconIds = new int[]{R.drawable.prvky_sceny_klimatizace};
                    break;
                case camera:
                    iconIds = new int[]{R.drawable.prvky_sceny_kamera_venkovni};
                    break;
                case projector:
                    iconIds = new int[]{R.drawable.prvky_sceny_projektor};
                    break;
                case homecinema:
                    // homecinema, DVD, bluray, amplifier, TV and the default all resolve to
                    // prvky_sceny_ir, so scene icons cannot tell these kinds apart.
                    iconIds = new int[]{R.drawable.prvky_sceny_ir};
                    break;
                case DVD:
                    iconIds = new int[]{R.drawable.prvky_sceny_ir};
                    break;
                case bluray:
                    iconIds = new int[]{R.drawable.prvky_sceny_ir};
                    break;
                case amplifier:
                    iconIds = new int[]{R.drawable.prvky_sceny_ir};
                    break;
                case lock:
                    iconIds = new int[]{R.drawable.prvky_sceny_zamek};
                    break;
                case TV:
                    iconIds = new int[]{R.drawable.prvky_sceny_ir};
                    break;
                case floodDetector:
                    // floodDetector is the only kind whose scene icon comes from the detektory
                    // family instead of prvky_sceny. It is the same drawable getDeviceGrayIcons
                    // returns for this kind in the non-white theme.
                    iconIds = new int[]{R.drawable.detektory_zaplava_bila};
                    break;
                case windowDetector:
                    iconIds = new int[]{R.drawable.prvky_sceny_okno_detektor};
                    break;
                case motionDetector:
                    iconIds = new int[]{R.drawable.prvky_sceny_pohyb_detektor};
                    break;
                default:
                    iconIds = new int[]{R.drawable.prvky_sceny_ir};
                    break;
            }
        } else {
            // The white branch mirrors the groupings above with w_prvky_sceny_ drawables: shared
            // entries for ventilation and airconditioning, for blinds and shutters, and for the ir
            // kinds.
            switch (icon) {
                case irrigation:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_zavlazovani};
                    break;
                case rgbLight:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_rgb};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_svetlo};
                    break;
                case dimmedLight:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_stmivani};
                    break;
                case appliance:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_zasuvka};
                    break;
                case temperatureRegulationArea:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_regulace_vytapeni};
                    break;
                case heating:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_topeni};
                    break;
                case thermometer:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_teplomer};
                    break;
                case lamp:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_lampicka};
                    break;
                case ventilation:
                case airconditioning:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_ventilace};
                    break;
                case dehumidifier:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_para};
                    break;
                case gate:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_vrata};
                    break;
                case detector:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_detektor};
                    break;
                case blinds:
                case shutters:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_zaluzie};
                    break;
                case climatization:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_klimatizace};
                    break;
                case camera:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_kamera_venkovni};
                    break;
                case projector:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_projektor};
                    break;
                case homecinema:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_ir};
                    break;
                case DVD:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_ir};
                    break;
                case bluray:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_ir};
                    break;
                case amplifier:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_ir};
                    break;
                case lock:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_zamek};
                    break;
                case TV:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_ir};
                    break;
                case floodDetector:
                    // Again drawn from the detektory family. It matches what getDeviceGrayIcons
                    // returns for floodDetector in the white theme.
                    iconIds = new int[]{R.drawable.w_detektory_zaplava_seda};
                    break;
                case windowDetector:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_okno_detektor};
                    break;
                case motionDetector:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_pohyb_detektor};
                    break;
                default:
                    iconIds = new int[]{R.drawable.w_prvky_sceny_ir};
                    break;
            }
        }

        return iconIds;
    }

    /**
     * Get resource id of single device icon in the current theme
     */
    public static int[] getDeviceGrayIcons(Device2.DeviceIcon icon) {
        // Returns one-element arrays, like getDeviceSceneIcons. The non-white branch uses
        // detektory_*_bila drawables and the white branch uses w_detektory_*_seda drawables, each
        // re-read from the preference per call.
        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite));

        int[] iconIds;
        if (!whiteTheme) {
            switch (icon) {
                case irrigation:
                    iconIds = new int[]{R.drawable.detektory_zavlazovani_bila};
                    break;
                case rgbLight:
                    iconIds = new int[]{R.drawable.detektory_rgb_bila};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.detektory_svetlo_bila};
                    break;
                case dimmedLight:
                    iconIds = new int[]{R.drawable.detektory_stmivani_bila};
                    break;
                case appliance:
                    iconIds = new int[]{R.drawable.detektory_zasuvka_bila};
                    break;
                case temperatureRegulationArea:
                    iconIds = new int[]{R.drawable.detektory_regulace_vytapeni_bila};
                    break;
                case heating:
                    iconIds = new int[]{R.drawable.detektory_topeni_bila};
                    break;
                case thermometer:
                    iconIds = new int[]{R.drawable.detektory_teplomer_bila};
                    break;
                case lamp:
                    iconIds = new int[]{R.drawable.detektory_lampicka_bila};
                    break;
                case ventilation:
                // ventilation and airconditioning share a drawable, and so do blinds and shutters
                // below, by the same fall-through as the scene icons.
                case airconditioning:
                    iconIds = new int[]{R.drawable.detektory_ventilace_bila};
                    break;
                case dehumidifier:
                    iconIds = new int[]{R.drawable.detektory_para_bila};
                    break;
                case gate:
                    iconIds = new int[]{R.drawable.detektory_vrata_bila};
                    break;
                case detector:
                    iconIds = new int[]{R.drawable.detektory_detektor_bila};
                    break;
                case blinds:
                case shutters:
                    iconIds = new int[]{R.drawable.detektory_zaluzie_bila};
                    break;
                case climatization:
                    iconIds = new int[]{R.drawable.detektory_klimatizace_bila};
                    break;
                case camera:
                    iconIds = new int[]{R.drawable.detektory_kamera_venkovni_bila};
                    break;
                case projector:
                    // projector maps to a platno drawable in both themes, not to one named after
                    // projector.
                    iconIds = new int[]{R.drawable.detektory_platno_bila};
                    break;
                case homecinema:
                    // homecinema, DVD, bluray, amplifier, TV and the default all return
                    // detektory_ir_bila, so these kinds look alike in this set.
                    iconIds = new int[]{R.drawable.detektory_ir_bila};
                    break;
                case DVD:
                    iconIds = new int[]{R.drawable.detektory_ir_bila};
                    break;
                case bluray:
                    iconIds = new int[]{R.drawable.detektory_ir_bila};
                    break;
                case amplifier:
                    iconIds = new int[]{R.drawable.detektory_ir_bila};
                    break;
                case lock:
                    iconIds = new int[]{R.drawable.detektory_zamek_bila};
                    break;
                case TV:
                    iconIds = new int[]{R.drawable.detektory_ir_bila};
                    break;
                case floodDetector:
                    iconIds = new int[]{R.drawable.detektory_zaplava_bila};
                    break;
                case windowDetector:
                    // windowDetector uses the okno_zavrene variant in both themes.
                    iconIds = new int[]{R.drawable.detektory_okno_zavrene_detektor_bila};
                    break;
                case motionDetector:
                    iconIds = new int[]{R.drawable.detektory_pohyb_detektor_bila};
                    break;
                default:
                    iconIds = new int[]{R.drawable.detektory_ir_bila};
                    break;
            }
        } else {
            // The white branch has the same case groupings as the non-white one, so a kind that
            // shares a drawable there also shares one here.
            switch (icon) {
                case irrigation:
                    iconIds = new int[]{R.drawable.w_detektory_zavlazovani_seda};
                    break;
                case rgbLight:
                    iconIds = new int[]{R.drawable.w_detektory_rgb_seda};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.w_detektory_svetlo_seda};
                    break;
                case dimmedLight:
                    iconIds = new int[]{R.drawable.w_detektory_stmivani_seda};
                    break;
                case appliance:
                    iconIds = new int[]{R.drawable.w_detektory_zasuvka_seda};
                    break;
                case temperatureRegulationArea:
                    iconIds = new int[]{R.drawable.w_detektory_regulace_vytapeni_seda};
                    break;
                case heating:
                    iconIds = new int[]{R.drawable.w_detektory_topeni_seda};
                    break;
                case thermometer:
                    iconIds = new int[]{R.drawable.w_detektory_teplomer_seda};
                    break;
                case lamp:
                    iconIds = new int[]{R.drawable.w_detektory_lampicka_seda};
                    break;
                case ventilation:
                case airconditioning:
                    iconIds = new int[]{R.drawable.w_detektory_ventilace_seda};
                    break;
                case dehumidifier:
                    iconIds = new int[]{R.drawable.w_detektory_para_seda};
                    break;
                case gate:
                    iconIds = new int[]{R.drawable.w_detektory_vrata_seda};
                    break;
                case detector:
                    iconIds = new int[]{R.drawable.w_detektory_detektor_seda};
                    break;
                case blinds:
                case shutters:
                    iconIds = new int[]{R.drawable.w_detektory_zaluzie_seda};
                    break;
                case climatization:
                    iconIds = new int[]{R.drawable.w_detektory_klimatizace_seda};
                    break;
                case camera:
                    iconIds = new int[]{R.drawable.w_detektory_kamera_venkovni_seda};
                    break;
                case projector:
                    iconIds = new int[]{R.drawable.w_detektory_platno_seda};
                    break;
                case homecinema:
                    iconIds = new int[]{R.drawable.w_detektory_ir_seda};
                    break;
                case DVD:
                    iconIds = new int[]{R.drawable.w_detektory_ir_seda};
                    break;
                case bluray:
                    iconIds = new int[]{R.drawable.w_detektory_ir_seda};
                    break;
                case amplifier:
                    iconIds = new int[]{R.drawable.w_detektory_ir_seda};
                    break;
                case lock:
                    iconIds = new int[]{R.drawable.w_detektory_zamek_seda};
                    break;
                case TV:
                    iconIds = new int[]{R.drawable.w_detektory_ir_seda};
                    break;
                case floodDetector:
                    iconIds = new int[]{R.drawable.w_detektory_zaplava_seda};
                    break;
                case windowDetector:
                    iconIds = new int[]{R.drawable.w_detektory_okno_zavrene_detektor_seda};
                    break;
                case motionDetector:
                    iconIds = new int[]{R.drawable.w_detektory_pohyb_detektor_seda};
                    break;
                default:
                    iconIds = new int[]{R.drawable.w_detektory_ir_seda};
                    break;
            }
        }

        return iconIds;
    }

    /**
     * Get resource id of device icons, regardless of theme
     */
    public static int[] getDeviceIconsDefault(Device2.DeviceIcon icon) {
        // Ignores the theme preference and returns the plain drawable set. Entry for entry it
        // equals the non-white branch of getDeviceIcons, including the five-entry
        // temperatureRegulationArea array and the four-entry blinds and shutters arrays. Callers
        // that need plain icons even under the white theme rely on this.
        int[] iconIds;
        switch (icon) {
            case irrigation:
                iconIds = new int[]{R.drawable.zavlazovani_off, R.drawable.zavlazovani_on, R.drawable.zavlazovani_seda};
                break;
            case rgbLight:
                iconIds = new int[]{R.drawable.rgb_off, R.drawable.rgb_on, R.drawable.rgb_seda};
                break;
            case light:
                iconIds = new int[]{R.drawable.svetlo_off, R.drawable.svetlo_on, R.drawable.svetlo_seda};
                break;
            case dimmedLight:
                iconIds = new int[]{R.drawable.stmivani_off, R.drawable.stmivani_on, R.drawable.stmivani_seda};
                break;
            case appliance:
                iconIds = new int[]{R.drawable.zasuvka_off, R.drawable.zasuvka_on, R.drawable.zasuvka_seda};
                break;
            case temperatureRegulationArea:
                // The same five-entry layout as in getDeviceIcons, with topeni_seda at index 4.
                iconIds = new int[]{R.drawable.topeni_off, R.drawable.topeni_on, R.drawable.heating_on_heating, R.drawable.heating_on_cooling, R.drawable.topeni_seda};
                break;
            case heating:
                iconIds = new int[]{R.drawable.topeni_off, R.drawable.topeni_on, R.drawable.topeni_seda};
                break;
            case thermometer:
                iconIds = new int[]{R.drawable.teplomer_off, R.drawable.teplomer_on, R.drawable.teplomer_seda};
                break;
            case lamp:
                iconIds = new int[]{R.drawable.lampicka_off, R.drawable.lampicka_on, R.drawable.lampicka_seda};
                break;
            case ventilation:
                iconIds = new int[]{R.drawable.ventilace_off, R.drawable.ventilace_on, R.drawable.ventilace_seda};
                break;
            case dehumidifier:
                iconIds = new int[]{R.drawable.para_off, R.drawable.para_on, R.drawable.para_seda};
                break;
            case gate:
                iconIds = new int[]{R.drawable.vrata_off, R.drawable.vrata_on, R.drawable.vrata_seda};
                break;
            case detector:
                iconIds = new int[]{R.drawable.detektor_off, R.drawable.detektor_on, R.drawable.detektor_seda};
                break;
            case blinds:
                iconIds = new int[]{R.drawable.zaluzie_off, R.drawable.zaluzie_on, R.drawable.zaluzie_seda, R.drawable.zaluzie_nahore_on};
                break;
            case shutters:
                iconIds = new int[]{R.drawable.ir_prvky_rolety_bila, R.drawable.ir_prvky_rolety_modra, R.drawable.ir_prvky_rolety_seda, R.drawable.ir_prvky_rolety_modra};
                break;
            case airconditioning:
                iconIds = new int[]{R.drawable.ir_prvky_air_conditioning_bila, R.drawable.ir_prvky_air_conditioning_modra, R.drawable.ir_prvky_air_conditioning_seda};
                break;
            case climatization:
                iconIds = new int[]{R.drawable.klimatizace_off, R.drawable.klimatizace_on, R.drawable.klimatizace_seda};
                break;
            case camera:
                iconIds = new int[]{R.drawable.kamera_venkovni_off, R.drawable.kamera_venkovni_on, R.drawable.kamera_venkovni_seda};
                break;
            case projector:
                iconIds = new int[]{R.drawable.ir_prvky_projektor_bila, R.drawable.ir_prvky_projektor_modra, R.drawable.ir_prvky_projektor_seda};
                break;
            case homecinema:
                iconIds = new int[]{R.drawable.ir_prvky_home_cinema_bila, R.drawable.ir_prvky_home_cinema_modra, R.drawable.ir_prvky_home_cinema_seda};
                break;
            case DVD:
                iconIds = new int[]{R.drawable.ir_prvky_dvd_bila, R.drawable.ir_prvky_dvd_modra, R.drawable.ir_prvky_dvd_seda};
                break;
            case bluray:
                iconIds = new int[]{R.drawable.ir_prvky_bluray_bila, R.drawable.ir_prvky_bluray_modra, R.drawable.ir_prvky_bluray_seda};
                break;
            case amplifier:
                iconIds = new int[]{R.drawable.ir_prvky_reproduktor_bila, R.drawable.ir_prvky_reproduktor_modra, R.drawable.ir_prvky_reproduktor_seda};
                break;
            case lock:
                iconIds = new int[]{R.drawable.zamek_off, R.drawable.zamek_on, R.drawable.zamek_off};
                break;
            case TV:
                iconIds = new int[]{R.drawable.ir_off, R.drawable.ir_on, R.drawable.ir_seda};
                break;
            case floodDetector:
                iconIds = new int[]{R.drawable.air_prvky_zaplava_zaplavenapracka_bila, R.drawable.air_prvky_zaplava_zaplavenapracka_modra, R.drawable.air_prvky_zaplava_zaplavenapracka_seda};
                break;
            case windowDetector:
                iconIds = new int[]{R.drawable.okno_detektor_off, R.drawable.okno_detektor_on, R.drawable.okno_detektor_seda};
                break;
            case motionDetector:
                iconIds = new int[]{R.drawable.pohyb_detektor_off, R.drawable.pohyb_detektor_on, R.drawable.pohyb_detektor_seda};
                break;
            default:
                // Unmatched kinds get the ir triple, the same fallback as the non-white branch of
                // getDeviceIcons.
                iconIds = new int[]{R.drawable.ir_off, R.drawable.ir_on, R.drawable.ir_seda};
                break;
        }

        return iconIds;
    }

    /**
     * Get resource ids of room icons
     */
    public static int[] getRoomIcons(Room.RoomType type) {
        // Room arrays have two entries, in the opposite order to device arrays: the _on drawable
        // at index 0 and the _off drawable at index 1. Reusing device-icon indexing here would
        // show the on image for an off state.
        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite));

        int[] iconIds;
        if (!whiteTheme) {
            switch (type) {
                // Types without a case, including cellar and misc, which getRoomName does name,
                // fall to the default jine pair.
                case toilet:
                    iconIds = new int[]{R.drawable.wc_on, R.drawable.wc_off};
                    break;
                case garden:
                    iconIds = new int[]{R.drawable.garden_on, R.drawable.garden_off};
                    break;
                case dining_room:
                    iconIds = new int[]{R.drawable.jidelna_on, R.drawable.jidelna_off};
                    break;
                case pool:
                    iconIds = new int[]{R.drawable.bazen_on, R.drawable.bazen_off};
                    break;
                case laundry:
                    iconIds = new int[]{R.drawable.pradelna_on, R.drawable.pradelna_off};
                    break;
                case bathroom:
                    iconIds = new int[]{R.drawable.sprcha_on, R.drawable.sprcha_off};
                    break;
                case living_room:
                    iconIds = new int[]{R.drawable.tv_on, R.drawable.tv_off};
                    break;
                case bar:
                    iconIds = new int[]{R.drawable.bar_on, R.drawable.bar_off};
                    break;
                case garage:
                    iconIds = new int[]{R.drawable.garaz_on, R.drawable.garaz_off};
                    break;
                case guestroom:
                    iconIds = new int[]{R.drawable.host_on, R.drawable.host_off};
                    break;
                case study:
                    iconIds = new int[]{R.drawable.studovna_on, R.drawable.studovna_off};
                    break;
                case workroom:
                    iconIds = new int[]{R.drawable.dilna_on, R.drawable.dilna_off};
                    break;
                case child_room:
                    iconIds = new int[]{R.drawable.detsky_pokoj_on, R.drawable.detsky_pokoj_off};
                    break;
                case bedroom:
                    iconIds = new int[]{R.drawable.loznice_on, R.drawable.loznice_off};
                    break;
                case hall:
                    iconIds = new int[]{R.drawable.hala_on, R.drawable.hala_off};
                    break;
                case kitchen:
                    iconIds = new int[]{R.drawable.kuchyn_on, R.drawable.kuchyn_off};
                    break;
                case ground_floor:
                    // ground_floor and floor use _modra and _bila names instead of _on and _off,
                    // in the same two slots.
                    iconIds = new int[]{R.drawable.prizemi_modra, R.drawable.prizemi_bila};
                    break;
                case floor:
                    iconIds = new int[]{R.drawable.poschodi_modra, R.drawable.poschodi_bila};
                    break;
                case wine_cellar:
                    iconIds = new int[]{R.drawable.sklep2_on, R.drawable.sklep2_off};
                    break;
                case house:
                    iconIds = new int[]{R.drawable.dum_on, R.drawable.dum_off};
                    break;
                case gym:
                    iconIds = new int[]{R.drawable.posilovna_on, R.drawable.posilovna_off};
                    break;
                default:
                    iconIds = new int[]{R.drawable.jine_on, R.drawable.jine_off};
                    break;
            }
        } else {
            // The white branch lists the same room types with w_mistnosti_ drawables and the same
            // on-then-off order, so index use does not depend on the theme.
            switch (type) {
                case toilet:
                    iconIds = new int[]{R.drawable.w_mistnosti_wc_on, R.drawable.w_mistnosti_wc_off};
                    break;
                case garden:
                    iconIds = new int[]{R.drawable.w_mistnosti_garden_on, R.drawable.w_mistnosti_garden_off};
                    break;
                case dining_room:
                    iconIds = new int[]{R.drawable.w_mistnosti_jidelna_on, R.drawable.w_mistnosti_jidelna_off};
                    break;
                case pool:
                    iconIds = new int[]{R.drawable.w_mistnosti_bazen_on, R.drawable.w_mistnosti_bazen_off};
                    break;
                case laundry:
                    iconIds = new int[]{R.drawable.w_mistnosti_pradelna_on, R.drawable.w_mistnosti_pradelna_off};
                    break;
                case bathroom:
                    iconIds = new int[]{R.drawable.w_mistnosti_sprcha_on, R.drawable.w_mistnosti_sprcha_off};
                    break;
                case living_room:
                    iconIds = new int[]{R.drawable.w_mistnosti_tv_on, R.drawable.w_mistnosti_tv_off};
                    break;
                case bar:
                    iconIds = new int[]{R.drawable.w_mistnosti_bar_on, R.drawable.w_mistnosti_bar_off};
                    break;
                case garage:
                    iconIds = new int[]{R.drawable.w_mistnosati_garaz_on, R.drawable.w_mistnosti_garaz_off};
                    break;
                case guestroom:
                    iconIds = new int[]{R.drawable.w_mistnosti_host_on, R.drawable.w_mistnosti_host_off};
                    break;
                case study:
                    iconIds = new int[]{R.drawable.w_mistnosti_studovna_on, R.drawable.w_mistnosti_studovna_off};
                    break;
                case workroom:
                    iconIds = new int[]{R.drawable.w_mistnosti_dilna_on, R.drawable.w_mistnosti_dilna_off};
                    break;
                case child_room:
                    iconIds = new int[]{R.drawable.w_mistnosti_detsky_pokoj_on, R.drawable.w_mistnosti_detsky_pokoj_off};
                    break;
                case bedroom:
                    iconIds = new int[]{R.drawable.w_mistnosti_loznice_on, R.drawable.w_mistnosti_loznice_off};
                    break;
                case hall:
                    iconIds = new int[]{R.drawable.w_mistnosti_hala_on, R.drawable.w_mistnosti_hala_off};
                    break;
                case kitchen:
                    iconIds = new int[]{R.drawable.w_mistnosti_kuchyn_on, R.drawable.w_mistnosti_kuchyn_off};
                    break;
                case ground_floor:
                    iconIds = new int[]{R.drawable.w_mistnosti_prizemi_modra, R.drawable.w_mistnosti_prizemi_bila};
                    break;
                case floor:
                    iconIds = new int[]{R.drawable.w_mistnosti_poschodi_modra, R.drawable.w_mistnosti_poschodi_bila};
                    break;
                case wine_cellar:
                    iconIds = new int[]{R.drawable.w_mistnosti_sklep2_on, R.drawable.w_mistnosti_sklep2_off};
                    break;
                case house:
                    iconIds = new int[]{R.drawable.w_mistnosti_dum_on, R.drawable.w_mistnosti_dum_off};
                    break;
                case gym:
                    iconIds = new int[]{R.drawable.w_mistnosti_posilovna_on, R.drawable.w_mistnosti_posilovna_off};
                    break;
                default:
                    iconIds = new int[]{R.drawable.w_mistnosti_jine_on, R.drawable.w_mistnosti_jine_off};
                    break;
            }
        }

        return iconIds;
    }

    /**
     * Get resource ids of room icons
     */
    public static int[] getRoomIconsDefault(Room.RoomType type) {

        // Theme-independent copy of the non-white branch of getRoomIcons, with the same
        // on-then-off order and the same jine default for unmatched types.
        int[] iconIds;
        switch (type) {
            case toilet:
                iconIds = new int[]{R.drawable.wc_on, R.drawable.wc_off};
                break;
            case garden:
                iconIds = new int[]{R.drawable.garden_on, R.drawable.garden_off};
                break;
            case dining_room:
                iconIds = new int[]{R.drawable.jidelna_on, R.drawable.jidelna_off};
                break;
            case pool:
                iconIds = new int[]{R.drawable.bazen_on, R.drawable.bazen_off};
                break;
            case laundry:
                iconIds = new int[]{R.drawable.pradelna_on, R.drawable.pradelna_off};
                break;
            case bathroom:
                iconIds = new int[]{R.drawable.sprcha_on, R.drawable.sprcha_off};
                break;
            case living_room:
                iconIds = new int[]{R.drawable.tv_on, R.drawable.tv_off};
                break;
            case bar:
                iconIds = new int[]{R.drawable.bar_on, R.drawable.bar_off};
                break;
            case garage:
                iconIds = new int[]{R.drawable.garaz_on, R.drawable.garaz_off};
                break;
            case guestroom:
                iconIds = new int[]{R.drawable.host_on, R.drawable.host_off};
                break;
            case study:
                iconIds = new int[]{R.drawable.studovna_on, R.drawable.studovna_off};
                break;
            case workroom:
                iconIds = new int[]{R.drawable.dilna_on, R.drawable.dilna_off};
                break;
            case child_room:
                iconIds = new int[]{R.drawable.detsky_pokoj_on, R.drawable.detsky_pokoj_off};
                break;
            case bedroom:
                iconIds = new int[]{R.drawable.loznice_on, R.drawable.loznice_off};
                break;
            case hall:
                iconIds = new int[]{R.drawable.hala_on, R.drawable.hala_off};
                break;
            case kitchen:
                iconIds = new int[]{R.drawable.kuchyn_on, R.drawable.kuchyn_off};
                break;
            case ground_floor:
                iconIds = new int[]{R.drawable.prizemi_modra, R.drawable.prizemi_bila};
                break;
            case floor:
                iconIds = new int[]{R.drawable.poschodi_modra, R.drawable.poschodi_bila};
                break;
            case wine_cellar:
                iconIds = new int[]{R.drawable.sklep2_on, R.drawable.sklep2_off};
                break;
            case house:
                iconIds = new int[]{R.drawable.dum_on, R.drawable.dum_off};
                break;
            case gym:
                iconIds = new int[]{R.drawable.posilovna_on, R.drawable.posilovna_off};
                break;
            default:
                iconIds = new int[]{R.drawable.jine_on, R.drawable.jine_off};
                break;
        }

        return iconIds;
    }

    /**
     * Get name of room
     */
    public static String getRoomName(Room.RoomType type) {
        // Covers cellar and misc, which the room icon lookups leave to their defaults. These types
        // get their own name while sharing the fallback icon.
        String name;
        switch (type) {
            case toilet:
                name = Application.getStringById(R.string.toilet);
                break;
            case garden:
                name = Application.getStringById(R.string.garden);
                break;
            case cellar:
                name = Application.getStringById(R.string.cellar);
                break;
            case dining_room:
                name = Application.getStringById(R.string.diningroom);
                break;
            case pool:
                name = Application.getStringById(R.string.pool);
                break;
            case misc:
                name = Application.getStringById(R.string.misc);
                break;
            case laundry:
                name = Application.getStringById(R.string.laundry);
                break;
            case bathroom:
                name = Application.getStringById(R.string.bathroom);
                break;
            case living_room:
                name = Application.getStringById(R.string.livingroom);
                break;
            case bar:
                name = Application.getStringById(R.string.bar);
                break;
            case garage:
                name = Application.getStringById(R.string.garage);
                break;
            case guestroom:
                name = Application.getStringById(R.string.guestroom);
                break;
            case study:
                name = Application.getStringById(R.string.study);
                break;
            case workroom:
                name = Application.getStringById(R.string.workroom);
                break;
            case child_room:
                name = Application.getStringById(R.string.childRoom);
                break;
            case bedroom:
                name = Application.getStringById(R.string.bedroom);
                break;
            case hall:
                name = Application.getStringById(R.string.hall);
                break;
            case kitchen:
                name = Application.getStringById(R.string.kitchen);
                break;
            case ground_floor:
                name = Application.getStringById(R.string.groundFloor);
                break;
            case floor:
                name = Application.getStringById(R.string.floor);
                break;
            case wine_cellar:
                name = Application.getStringById(R.string.wineCellar);
                break;
            case house:
                name = Application.getStringById(R.string.house);
                break;
            case gym:
                name = Application.getStringById(R.string.gym);
                break;
            default:
                // Types without a case return type.getLabel(). A null type throws
                // NullPointerException at the switch.
                name = type.getLabel();
                break;
        }

        return name;
    }

    /**
     * Get name of scene type
     */
    public static String getSceneTypeName(Scene.SceneIcon type) {
        // Unlike the device and room name lookups, the default here resolves the fixed
        // universalType string instead of an enum label, so every unmatched scene icon gets the
        // same text.
        String name;
        switch (type) {
            case holiday:
                name = Application.getStringById(R.string.holidayType);
                break;
            case house:
                name = Application.getStringById(R.string.houseType);
                break;
            case film:
                name = Application.getStringById(R.string.filmType);
                break;
            case summer:
                name = Application.getStringById(R.string.summerType);
                break;
            case night:
                name = Application.getStringById(R.string.nightType);
                break;
            case rest:
                name = Application.getStringById(R.string.restType);
                break;
            case party:
                name = Application.getStringById(R.string.partyType);
                break;
            case romantic:
                name = Application.getStringById(R.string.romanticType);
                break;
            case light:
                name = Application.getStringById(R.string.lightType);
                break;
            case shutters:
                name = Application.getStringById(R.string.shuttersType);
                break;
            case winter:
                name = Application.getStringById(R.string.winterType);
                break;
            default:
                name = Application.getStringById(R.string.universalType);
                break;
        }

        return name;
    }

    /**
     * Get resource id of scene icons
     */
    public static int[] getSceneIcons(Scene.SceneIcon type, boolean onlyPlatform) {
        // The theme flag is read per call, as in the device lookups. Here it is combined with the
        // onlyPlatform argument before a branch is chosen.
        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite));

        int[] iconIds;
        // onlyPlatform overrides the theme. With whiteTheme true and onlyPlatform true, the plain
        // set is still returned. Only whiteTheme true with onlyPlatform false reaches the w_ set;
        // the other three combinations all take this first branch.
        if (!whiteTheme || onlyPlatform) {
            switch (type) {
                case holiday:
                    // Each scene array holds three entries: the _off drawable, the _on drawable,
                    // and then a scena_ drawable at index 2.
                    iconIds = new int[]{R.drawable.dovolena_off, R.drawable.dovolena_on, R.drawable.scena_dovolena};
                    break;
                case house:
                    // house, light and shutters use a sceny_ prefix in slots 0 and 1 while the
                    // other types have none, but the slot layout is the same for all of them.
                    iconIds = new int[]{R.drawable.sceny_dum_off, R.drawable.sceny_dum_on, R.drawable.scena_dum};
                    break;
                case film:
                    iconIds = new int[]{R.drawable.film_off, R.drawable.film_on, R.drawable.scena_film};
                    break;
                case summer:
                    iconIds = new int[]{R.drawable.letni_off, R.drawable.letni_on, R.drawable.scena_letni};
                    break;
                case night:
                    iconIds = new int[]{R.drawable.noc_off, R.drawable.noc_on, R.drawable.scena_noc};
                    break;
                case rest:
                    iconIds = new int[]{R.drawable.odpocinek_off, R.drawable.odpocinek_on, R.drawable.scena_odpocinek};
                    break;
                case party:
                    iconIds = new int[]{R.drawable.party_off, R.drawable.party_on, R.drawable.scena_party};
                    break;
                case romantic:
                    iconIds = new int[]{R.drawable.romantika_off, R.drawable.romantika_on, R.drawable.scena_romantika};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.sceny_svetlo_off, R.drawable.sceny_svetlo_on, R.drawable.scena_svetlo};
                    break;
                case shutters:
                    iconIds = new int[]{R.drawable.sceny_zaluzie_off, R.drawable.sceny_zaluzie_on, R.drawable.scena_zaluzie};
                    break;
                case winter:
                    iconIds = new int[]{R.drawable.zima_off, R.drawable.zima_on, R.drawable.scena_zima};
                    break;
                default:
                    // Unmatched scene types get the obecne triple, matching the universalType
                    // label that getSceneTypeName gives them.
                    iconIds = new int[]{R.drawable.obecne_off, R.drawable.obecne_on, R.drawable.scena_obecne};
                    break;
            }
        } else {
            // In the white set, slots 0 and 1 use w_sceny_ names and slot 2 uses w_scena_ names,
            // keeping the three-slot layout of the other branch.
            switch (type) {
                case holiday:
                    iconIds = new int[]{R.drawable.w_sceny_dovolena_off, R.drawable.w_sceny_dovolena_on, R.drawable.w_scena_dovolena};
                    break;
                case house:
                    iconIds = new int[]{R.drawable.w_sceny_dum_off, R.drawable.w_sceny_dum_on, R.drawable.w_scena_dum};
                    break;
                case film:
                    iconIds = new int[]{R.drawable.w_sceny_film_off, R.drawable.w_sceny_film_on, R.drawable.w_scena_film};
                    break;
                case summer:
                    iconIds = new int[]{R.drawable.w_sceny_letni_off, R.drawable.w_sceny_letni_on, R.drawable.w_scena_letni};
                    break;
                case night:
                    iconIds = new int[]{R.drawable.w_sceny_noc_off, R.drawable.w_sceny_noc_on, R.drawable.w_scena_noc};
                    break;
                case rest:
                    iconIds = new int[]{R.drawable.w_sceny_odpocinek_off, R.drawable.w_sceny_odpocinek_on, R.drawable.w_scena_odpocinek};
                    break;
                case party:
                    iconIds = new int[]{R.drawable.w_sceny_party_off, R.drawable.w_sceny_party_on, R.drawable.w_scena_party};
                    break;
                case romantic:
                    iconIds = new int[]{R.drawable.w_sceny_romantika_off, R.drawable.w_sceny_romantika_on, R.drawable.w_scena_romantika};
                    break;
                case light:
                    iconIds = new int[]{R.drawable.w_sceny_svetlo_off, R.drawable.w_sceny_svetlo_on, R.drawable.w_scena_svetlo};
                    break;
                case shutters:
                    iconIds = new int[]{R.drawable.w_sceny_zaluzie_off, R.drawable.w_sceny_zaluzie_on, R.drawable.w_scena_zaluzie};
                    break;
                case winter:
                    iconIds = new int[]{R.drawable.w_sceny_zima_off, R.drawable.w_sceny_zima_on, R.drawable.w_scena_zima};
                    break;
                default:
                    iconIds = new int[]{R.drawable.w_sceny_obecne_off, R.drawable.w_sceny_obecne_on, R.drawable.w_scena_obecne};
                    break;
            }
        }

        return iconIds;
    }

    /**
     * Get thumbnails of device kinds
     */
    public static int[] getDeviceThumbnails(Device2.DeviceIcon type) {
        // Theme-independent two-entry arrays, with the _off drawable first and the unsuffixed
        // drawable second. Kinds are grouped more coarsely than in the other lookups: light and
        // dimmedLight share one pair; temperatureRegulationArea, heating and thermometer share
        // another. Shutters, camera, TV and every other kind without a case get the
        // icon_all_on_off pair.
        int[] iconIds;
        switch (type) {
            case irrigation:
                iconIds = new int[]{R.drawable.icon_irrigation_off, R.drawable.icon_irrigation};
                break;
            case rgbLight:
                iconIds = new int[]{R.drawable.icon_rgb_ligh_off, R.drawable.icon_rgb_ligh};
                break;
            case light:
            case dimmedLight:
                iconIds = new int[]{R.drawable.icon_light_off, R.drawable.icon_light};
                break;
            case appliance:
                iconIds = new int[]{R.drawable.icon_appliance_off, R.drawable.icon_appliance};
                break;
            case temperatureRegulationArea:
            case heating:
            case thermometer:
                iconIds = new int[]{R.drawable.icon_heating_off, R.drawable.icon_heating};
                break;
            case lamp:
                iconIds = new int[]{R.drawable.icon_lamp_off, R.drawable.icon_lamp};
                break;
            case ventilation:
                iconIds = new int[]{R.drawable.icon_ventilation_off, R.drawable.icon_ventilation};
                break;
            case dehumidifier:
                iconIds = new int[]{R.drawable.icon_dehumidifier_off, R.drawable.icon_dehumidifier};
                break;
            case gate:
                iconIds = new int[]{R.drawable.icon_gate_off, R.drawable.icon_gate};
                break;
            case detector:
                iconIds = new int[]{R.drawable.icon_detector_off, R.drawable.icon_detector};
                break;
            case blinds:
                iconIds = new int[]{R.drawable.icon_blinds_off, R.drawable.icon_blinds};
                break;
            case climatization:
                iconIds = new int[]{R.drawable.icon_climatization_off, R.drawable.icon_climatization};
                break;
            default:
                iconIds = new int[]{R.drawable.icon_all_on_off_off, R.drawable.icon_all_on_off};
                break;
        }

        return iconIds;
    }

    /**
     * Get small icon of room
     */
    public static int getRoomSmallIcon(Room.RoomType room) {
        // Returns a single id rather than an array and ignores the theme. toilet, garden, pool and
        // every other type without a case get misc_small.
        int iconId;
        switch (room) {
            case bathroom:
                iconId = R.drawable.bathroom_small;
                break;
            case living_room:
                iconId = R.drawable.livingroom_small;
                break;
            case bar:
                iconId = R.drawable.bar_small;
                break;
            case garage:
                iconId = R.drawable.garage_small;
                break;
            case guestroom:
                iconId = R.drawable.guestroom_small;
                break;
            case study:
                iconId = R.drawable.study_small;
                break;
            case workroom:
                iconId = R.drawable.workroom_small;
                break;
            case child_room:
                iconId = R.drawable.childroom_small;
                break;
            case bedroom:
                iconId = R.drawable.bedroom_small;
                break;
            case hall:
                iconId = R.drawable.hall_small;
                break;
            case kitchen:
                iconId = R.drawable.kitchen_small;
                break;
            default:
                iconId = R.drawable.misc_small;
                break;
        }

        return iconId;
    }

    /**
     * Get icon based on mode of heating
     */
    public static int getHeatModeIcon(int mode) {
        // Modes 1 to 4 are the only values matched. Anything else, such as 0 or 5, leaves result
        // at its initial 0, which is not a valid resource id, so a caller must treat 0 as no icon.
        int result = 0;
        switch (mode) {
            case 1:
                result = R.drawable.ic_minimum;
                break;
            case 2:
                result = R.drawable.ic_utlum;
                break;
            case 3:
                result = R.drawable.ic_normal;
                break;
            case 4:
                result = R.drawable.ic_komfort;
                break;
        }
        return result;
    }

    /**
     * Get background based mode of heating
     */
    public static int getHeatModeBackground(int mode) {
        // Uses the same 1 to 4 mode numbering as getHeatModeIcon. An out-of-range mode falls back
        // to the minimum background instead of 0, so this method always returns one of its listed
        // drawables.
        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite));

        int result;
        if (!whiteTheme) {
            switch (mode) {
                case 1:
                    result = R.drawable.nastaveni_topeni_obdelnik_minimum;
                    break;
                case 2:
                    result = R.drawable.nastaveni_topeni_obdelnik_utlum;
                    break;
                case 3:
                    result = R.drawable.nastaveni_topeni_obdelnik_normal;
                    break;
                case 4:
                    result = R.drawable.nastaveni_topeni_obdelnik_komfort;
                    break;
                default:
                    result = R.drawable.nastaveni_topeni_obdelnik_minimum;
                    break;
            }
        } else {
            switch (mode) {
                case 1:
                    result = R.drawable.w_nastaveni_topeni_obdelnik_minimum;
                    break;
                case 2:
                    result = R.drawable.w_nastaveni_topeni_obdelnik_utlum;
                    break;
                case 3:
                    result = R.drawable.w_nastaveni_topeni_obdelnik_normal;
                    break;
                case 4:
                    result = R.drawable.w_nastaveni_topeni_komfort;
                    break;
                default:
                    result = R.drawable.w_nastaveni_topeni_obdelnik_minimum;
                    break;
            }
        }

        return result;
    }

    /**
     * Get text color based on mode of heating
     */
    public static int getHeatModeColor(int mode) {
        // Color.rgb returns an opaque packed ARGB int with alpha 0xFF. For example, mode 1 in the
        // non-white theme packs red 0, green 192 and blue 243 into 0xFF00C0F3.
        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite));

        int result;
        if (!whiteTheme) {
            switch (mode) {
                case 1:
                    result = Color.rgb(0, 192, 243);
                    break;
                case 2:
                    result = Color.rgb(147, 162, 108);
                    break;
                case 3:
                    result = Color.rgb(245, 134, 60);
                    break;
                case 4:
                    result = Color.rgb(238, 45, 38);
                    break;
                default:
                    // Unknown modes reuse the mode 1 color in each theme, the same fallback that
                    // getHeatModeBackground applies to its drawables.
                    result = Color.rgb(0, 192, 243);
                    break;
            }
        } else {
            // The white branch keeps the same mode-to-slot mapping with different channel values,
            // so a mode's color changes with the theme while the default still equals mode 1.
            switch (mode) {
                case 1:
                    result = Color.rgb(28, 187, 212);
                    break;
                case 2:
                    result = Color.rgb(123, 186, 136);
                    break;
                case 3:
                    result = Color.rgb(255, 197, 65);
                    break;
                case 4:
                    result = Color.rgb(255, 89, 69);
                    break;
                default:
                    result = Color.rgb(28, 187, 212);
                    break;
            }
        }

        return result;
    }

    /**
     * Get text from mode id
     */
    public static int getHeatModeName(int mode) {
        // Returns an R.string id rather than text, so the caller resolves it. The caller must also
        // handle 0, returned for any mode outside 1 to 4.
        int result = 0;
        switch (mode) {
            case 1:
                result = R.string.heat_mode_minimum;
                break;
            case 2:
                result = R.string.heat_mode_attenuation;
                break;
            case 3:
                result = R.string.heat_mode_normal;
                break;
            case 4:
                result = R.string.heat_mode_comfort;
                break;
        }
        return result;
    }

    /**
     * Get mode name of device based on device kind and mode
     */
    public static int getDeviceModeName(int mode, Device2.DeviceKind deviceKind) {
        // Mode numbering depends on the kind: switch_type counts from 0 (device_mode_off,
        // device_mode_on), while the other listed kinds count from 1. A null deviceKind throws
        // NullPointerException at this switch.
        switch (deviceKind) {
            case switch_type:
                switch (mode) {
                    case 0:
                        return R.string.device_mode_off;
                    case 1:
                        return R.string.device_mode_on;
                }
                // This break leaves the outer switch when no inner case has returned. Without it,
                // switch_type with mode 2 would fall into the shutters_type case and return
                // device_mode_down.
                break;
            case shutters_type: //Žaluzie
                switch (mode) {
                    case 1:
                        return R.string.device_mode_up;
                    case 2:
                        return R.string.device_mode_down;
                }
                // Serves the same purpose. Without it, shutters_type with mode 3 would fall into
                // diming_type and return device_mode_2.
                break;
            case diming_type: { //Stmívání
                // For diming_type, mode 1 is device_mode_off and mode 5 is device_mode_on, with
                // modes 2 to 4 mapped to device_mode_1 through device_mode_3.
                switch (mode) {
                    case 1:
                        return R.string.device_mode_off;
                    case 2:
                        return R.string.device_mode_1;
                    case 3:
                        return R.string.device_mode_2;
                    case 4:
                        return R.string.device_mode_3;
                    case 5:
                        return R.string.device_mode_on;
                }
                break;
            }
            case rgb: {
                // rgb differs from diming_type only at mode 5, which maps to device_mode_4 instead
                // of device_mode_on. The white kind below uses exactly the same table as rgb.
                switch (mode) {
                    case 1:
                        return R.string.device_mode_off;
                    case 2:
                        return R.string.device_mode_1;
                    case 3:
                        return R.string.device_mode_2;
                    case 4:
                        return R.string.device_mode_3;
                    case 5:
                        return R.string.device_mode_4;
                }
                break;
            }
            case white: {
                switch (mode) {
                    case 1:
                        return R.string.device_mode_off;
                    case 2:
                        return R.string.device_mode_1;
                    case 3:
                        return R.string.device_mode_2;
                    case 4:
                        return R.string.device_mode_3;
                    case 5:
                        return R.string.device_mode_4;
                }
                break;
            }

        }
        // Reached for kinds without a case and for modes that no inner switch lists, for example
        // rgb with mode 0 or switch_type with mode 2. The result 0 is not a valid string id, so
        // callers need to check for it.
        return 0;
    }

    /**
     * Get resource ids of device mode icons based on device kind
     */
    public static int[] getDeviceModeIcons(Device2.DeviceKind deviceKind) {
        // Both slots of each array hold the same drawable, so index 0 and index 1 give identical
        // images. The plain drawables are used whatever the theme, and the default reuses the
        // switch_type pair.
        int[] iconIds;
        switch (deviceKind) {
            case switch_type:
                iconIds = new int[]{R.drawable.on_off_off_heat, R.drawable.on_off_off_heat};
                break;
            case shutters_type: //Žaluzie
                iconIds = new int[]{R.drawable.zaluzie_on, R.drawable.zaluzie_on};
                break;
            case diming_type: //Stmívání
                iconIds = new int[]{R.drawable.stmivani_on, R.drawable.stmivani_on};
                break;
            case rgb:
                iconIds = new int[]{R.drawable.rgb_on, R.drawable.rgb_on};
                break;
            case white:
                iconIds = new int[]{R.drawable.svetlo_on, R.drawable.svetlo_on};
                break;
            default:
                iconIds = new int[]{R.drawable.on_off_off_heat, R.drawable.on_off_off_heat};
                break;
        }

        return iconIds;
    }

    /**
     * Get temperature sensor name from dataType
     */
    public static int getTemperatureSensorName(DeviceDatapoint.DataType dataType) {
        // temperatureIn, temperatureOut and combi get specific labels. Every other data type gets
        // the generic sensor label, so a string id is always returned. A null dataType throws
        // NullPointerException at the switch.
        int textId;
        switch (dataType) {
            case temperatureIn:
                textId = R.string.heat_cool_indoor_temperature_sensor;
                break;
            case temperatureOut:
                textId = R.string.heat_cool_outdoor_temperature_sensor;
                break;
            case combi:
                textId = R.string.heat_cool_temperature_combi;
                break;
            default:
                textId = R.string.heat_cool_temperature_sensor;
                break;
        }
        return textId;
    }

    /**
     * Get icon for elan adapter
     */
    public static int getElanIcon(Device3.SyncStatus status) {
        // Only newest gets ic_elan_new. Every other status, including updated, gets
        // ic_elan_exists.
        int drawable;
        switch (status) {
            case newest:
                drawable = R.drawable.ic_elan_new;
                break;
            default:
                drawable = R.drawable.ic_elan_exists;
                break;
        }
        return drawable;
    }

    /**
     * Get message text for elan sync result alert
     */
    public static int getElanMessage(Device3.SyncStatus status) {
        // Distinguishes three outcomes where getElanIcon distinguishes two: updated and newest
        // each get their own message, and any other status gets elan_already_saved.
        int result;
        switch (status) {
            case updated:
                result = R.string.elan_updated_elan;
                break;
            case newest:
                result = R.string.elan_new_elan;
                break;
            default:
                result = R.string.elan_already_saved;
                break;
        }
        return result;
    }
}
