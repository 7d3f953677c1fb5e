/*
 * Lets the user choose a duration in seconds, limited to 0 through 86400, and dispatches it with
 * the ActionField given to newInstance. The type and starting seconds travel through a bundle read
 * in a(Bundle). c reads the enableWhite preference into isWhite and then builds the content view,
 * so the theme and the layout both follow it. The save button is the only click this fragment
 * handles.
 */
package com.soldatra.clicksmartapp.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class TimePickerDialogFragment extends l implements View.OnClickListener {

    private ActionDispatcher.ActionField type;

    private ActionDispatcher listener;
    private NumberPicker picker;

    private String time = "";
    private int seconds;
    private boolean isWhite = false;


    public static TimePickerDialogFragment newInstance(ActionDispatcher.ActionField type, int selected) {

        TimePickerDialogFragment epdf = new TimePickerDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("type", type);
        // The keys "type" and "seconds" must match those read in a(Bundle).
        args.putInt("seconds", selected);
        epdf.g(args);

        return epdf;
    }

    @Override
    public void a(Bundle savedInstanceState) {

        super.a(savedInstanceState);
        type = (ActionDispatcher.ActionField) j().getSerializable("type");
        seconds = j().getInt("seconds");
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {

        // Must be set before buildView runs below, since buildView picks the layout from it.
        isWhite = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));

        Dialog dialog = new Dialog(k(), isWhite ? R.style.WhiteDialogTheme : d());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background be the only one drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setOnDismissListener(this);
        dialog.setContentView(buildView());
        return dialog;
    }

    public View buildView() {

        View v = LayoutInflater.from(k()).inflate(

                isWhite ? R.layout.white_time_picker_dialog : R.layout.time_picker_dialog, null, false);
        this.picker = (NumberPicker) v.findViewById(R.id.numberPicker);
        this.picker.setMinSeconds(0);
        // 60 * 60 * 24 = 86400 seconds, one day.
        this.picker.setMaxSeconds(60*60*24);
        this.picker.setSeconds(this.seconds);

        v.findViewById(R.id.save).setOnClickListener(this);

        return v;
    }

    public void setListener(ActionDispatcher listener) {

        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.save:
                if (this.listener != null) {

                    // Example: 5400 seconds gives h = 1 and min = 30, so time becomes "1:30";
                    // minutes are not zero-padded, so 3660 gives "1:1".
                    int h = picker.getSeconds() / 3600;
                    int min = (picker.getSeconds() - h * 3600) / 60;

                    time = String.format(h + ":" + min);

                    // Sends the raw seconds, not the hour and minute split.
                    this.listener.dispatch(this.type, picker.getSeconds());
                }
                // Called whether or not a listener is set.
                this.a();
                break;
        }
    }
}
