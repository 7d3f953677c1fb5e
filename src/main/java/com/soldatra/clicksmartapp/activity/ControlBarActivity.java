/*
 * Fills the left and right slots of a bottom control bar, each made of a container, a text view
 * and an image view, with a label, an icon and a click listener. Every setter looks the views up
 * by id, so the layout holding these ids must already be set on the activity, or findViewById
 * returns null and the setter fails. A later setter on the same slot replaces the text, the icon
 * and the listener, so the last call wins. Most setters register the activity itself as listener,
 * so a concrete subclass must supply onClick and tell the slots apart by container id. The help
 * button instead opens the manual through ManualViewer. Where the enableWhite preference is true,
 * some setters swap in an alternate icon.
 */
package com.soldatra.clicksmartapp.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.ManualViewer;
import com.soldatra.clicksmartapp.common.PrefsStore;

public abstract class ControlBarActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Vytvori tlacitko "Help" (text a ikonu) vlevo nebo vpravo dole v liste
     * a nastavi listener, ktery pres ManualViewer otevre prirucku
     * 
     * @param attachToLeft
     *          zda ma byt tlacitko vlevo
     */
	protected void setHelpButton(boolean attachToLeft) {

        // priradi text a ikonu

        ((TextView) findViewById(attachToLeft ? R.id.controlBoxLeftText : R.id.controlBoxRightText)).setText(getString(R.string.help));
        // The single attachToLeft flag picks the text, the image and (at the listener step) the
        // container together, so the three always belong to the same slot.
        ImageView helpImage = ((ImageView) findViewById(attachToLeft ? R.id.controlBoxLeftImage : R.id.controlBoxRightImage));
        helpImage.setImageResource(R.drawable.help_btn);
        // The default icon is set first and only replaced when the preference is true, so the
        // image is never left empty whatever the preference holds.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            helpImage.setImageResource(R.drawable.w_ruzne_pomoc);
        }

        // An anonymous listener is used here, not the activity, so help clicks never reach the
        // activity's onClick. Calling another setter on the same slot later replaces this
        // listener.
        findViewById(attachToLeft ? R.id.controlBoxLeft : R.id.controlBoxRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ControlBarActivity.this passes the activity, because a plain this here would be
                // the anonymous listener.
                ManualViewer.INSTANCE.openManual(ControlBarActivity.this);
            }
        });
    }

    /**
     * Zobrazi tlacitko "Save" vpravo dole v liste;
     * kliknuti obslouzi onClick aktivity
     */
	protected void setSaveButton() {

		((TextView) findViewById(R.id.controlBoxRightText)).setText(getString(R.string.save));
		((ImageView) findViewById(R.id.controlBoxRightImage)).setImageResource(R.drawable.next_btn);
		// Clicks arrive at the activity's onClick with the id controlBoxRight, the same id the
		// Add, Next, Login and Sign out buttons produce, so the subclass must know which of them
		// it last set.
		findViewById(R.id.controlBoxRight).setOnClickListener(this);
	}

    /**
     * Zobrazi tlacitko "Add" vpravo dole v liste
     */
    protected void setAddButton() {

        ((TextView) findViewById(R.id.controlBoxRightText)).setText(getString(R.string.add));
        ((ImageView) findViewById(R.id.controlBoxRightImage)).setImageResource(R.drawable.ulozit_btn);
        findViewById(R.id.controlBoxRight).setOnClickListener(this);
    }

    /**
     * Zobrazi tlacitko "dalsi" s pozadovanym textem vpravo dole v liste
     */
	protected void setNextButton(int buttonText) {

		((TextView) findViewById(R.id.controlBoxRightText)).setText(getString(buttonText));
        // Despite its name, this variable holds the right slot's image.
        ImageView backImage = ((ImageView) findViewById(R.id.controlBoxRightImage));
        backImage.setImageResource(R.drawable.next_btn);
        // The same preference check as in the help button, with a right-arrow alternate icon.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            backImage.setImageResource(R.drawable.w_nastaveni_sipka_doprava);
        }
        findViewById(R.id.controlBoxRight).setOnClickListener(this);
	}

    /**
     * Zobrazi tlacitko "back" s pozadovanym textem vlevo dole v liste
     */
    protected void setBackButton(int buttonText) {

        ((TextView) findViewById(R.id.controlBoxLeftText)).setText(getString(buttonText));
        // Left-slot counterpart of setNextButton; its clicks reach onClick with the id
        // controlBoxLeft.
        ImageView backImage = ((ImageView) findViewById(R.id.controlBoxLeftImage));
        backImage.setImageResource(R.drawable.back_btn);
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            backImage.setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
        }
        findViewById(R.id.controlBoxLeft).setOnClickListener(this);
    }

    /**
     * Zobrazi tlacitko "back" se zadanym textem vlevo dole v liste
     */
	protected void setBackButtonText(String back) {

		((TextView) findViewById(R.id.controlBoxLeftText)).setText(back);
        // The same steps as setBackButton, except that the label is taken as a ready string rather
        // than as a string resource id.
        ImageView backImage = ((ImageView) findViewById(R.id.controlBoxLeftImage));
        backImage.setImageResource(R.drawable.back_btn);
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            backImage.setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
        }
        findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}

    /**
     * Change right button to new floorplan button
     */
    protected void setNewFloorplanButton() {

        ((TextView) findViewById(R.id.controlBoxRightText)).setText(getString(R.string.newFloorplan));
        ((ImageView) findViewById(R.id.controlBoxRightImage)).setImageResource(R.drawable.ulozit_btn);
        // Uses the same icon as setAddButton and has no alternate icon, unlike the Next, Login and
        // Sign out buttons.
        findViewById(R.id.controlBoxRight).setOnClickListener(this);
    }

    /**
     * Change right button to login button
     */
    protected void setLoginButton() {

        ((TextView) findViewById(R.id.controlBoxRightText)).setText(getString(R.string.login));
        // The login and sign-out setters differ only in their label, and both share the Next
        // button's icon logic.
        ImageView loginImage = ((ImageView) findViewById(R.id.controlBoxRightImage));
        loginImage.setImageResource(R.drawable.next_btn);
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            loginImage.setImageResource(R.drawable.w_nastaveni_sipka_doprava);
        }
        findViewById(R.id.controlBoxRight).setOnClickListener(this);
    }

    /**
     * Change right button to sign out button
     */
    protected void setSignOutButton() {

        ((TextView) findViewById(R.id.controlBoxRightText)).setText(getString(R.string.signOut));
        // This variable is reused under the same name as in setLoginButton, though here it holds
        // the sign-out icon.
        ImageView loginImage = ((ImageView) findViewById(R.id.controlBoxRightImage));
        loginImage.setImageResource(R.drawable.next_btn);
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            loginImage.setImageResource(R.drawable.w_nastaveni_sipka_doprava);
        }
        findViewById(R.id.controlBoxRight).setOnClickListener(this);
    }

}
