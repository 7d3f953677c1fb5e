/*
 * Inflates the incoming-call view, choosing between two layouts by the enableWhite preference, and
 * registers the fragment as the click listener of the accept button.
 */
package com.soldatra.clicksmartapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class IncomingCallFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private boolean whiteTheme = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The preference is read each time the view is created, so a change takes effect the next
        // time the view is inflated.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        View view = inflater.inflate(whiteTheme ? R.layout.white_fragment_2n : R.layout.fragment_2n, container, false);

        // Both layout variants must contain this id, or findViewById returns null here.
        view.findViewById(R.id.sipIncomingCallAcceptBtn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.sipIncomingCallAcceptBtn:
                break;
        }
    }
}
