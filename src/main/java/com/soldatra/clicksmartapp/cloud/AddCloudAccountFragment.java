/*
 * Edits one cloud account record in a form, either a new one or one loaded by id, and saves it
 * back. onCreate picks the record from the fragment arguments, and onCreateView copies its fields
 * into the inputs. The save button runs validateFields, which copies the inputs back into the
 * record; CloudAccountTable then stores it and the host activity switches to the account list. The
 * record's name, description, note and selected fields back the name, username, password and
 * remember-password inputs.
 */
package com.soldatra.clicksmartapp.cloud;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;

/**
 * @Popis spoločná instancia na zobrazovanie obsahu (detail, udaje) cloudovych uctov
 */

public class AddCloudAccountFragment extends Fragment implements View.OnClickListener {

    private EditText nameField, usernameField;
    private TextInputEditText passwordField;
    private CheckedTextView rememberCheckBox;
    private boolean isNew = false;

    /**
     * Record being edited. It is set in onCreate, so onCreateView depends on onCreate having run
     * first.
     */
    private Record account;

    private boolean whiteTheme = false;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment arguments must exist and hold "isNew". When it is false, the "id" long
        // selects the stored account to edit.
        isNew = getArguments().getBoolean("isNew");
        if (isNew) {
            account = new Record();
        } else {
            account = CloudAccountTable.getAccountById(getArguments().getLong("id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        // whiteTheme chooses between two layouts, and both must contain the name, username,
        // password, rememberPassword and save ids read below.
        View layout = inflater.inflate(whiteTheme ? R.layout.white_frag_cloud_add_acc : R.layout.frag_cloud_add_acc, container, false);
        nameField = (EditText) layout.findViewById(R.id.name);
        usernameField = (EditText) layout.findViewById(R.id.username);
        passwordField = (TextInputEditText) layout.findViewById(R.id.password);
        rememberCheckBox = (CheckedTextView) layout.findViewById(R.id.rememberPassword);

        nameField.setText(account.name);
        usernameField.setText(account.description);
        passwordField.setText(account.note);
        rememberCheckBox.setChecked(account.selected);

        layout.findViewById(R.id.save).setOnClickListener(this);
        rememberCheckBox.setOnClickListener(this);

        return layout;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rememberPassword:
                // A CheckedTextView does not toggle itself on click, so its state is flipped here
                // by hand.
                rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
                break;

            case R.id.save:
                if (validateFields()) {
                    CloudAccountTable.saveAccount(account);
                    // The cast assumes the host is ActivityCloudAccountsSettings. The null check
                    // skips navigation once the fragment is detached, after the record is already
                    // saved.
                    if (getActivity() != null) {
                        ((ActivityCloudAccountsSettings) getActivity()).showAccountList();
                    }
                }
                break;
        }
    }

    /**
     * Copies each input into the record in turn and stops at the first empty one with a toast. On
     * failure the earlier fields are already written to the record, but nothing is saved. Example:
     * name "Home" with an empty username stores "Home" in account.name, shows fillEmail and
     * returns false.
     */
    private boolean validateFields() {
        account.name = nameField.getText().toString();
        if (TextUtils.isEmpty(account.name)) {
            Toast.makeText(getActivity(), R.string.nameError, Toast.LENGTH_SHORT).show();
            return false;
        }
        account.description = usernameField.getText().toString();
        if (TextUtils.isEmpty(account.description)) {
            Toast.makeText(getActivity(), R.string.fillEmail, Toast.LENGTH_SHORT).show();
            return false;
        }
        account.note = passwordField.getText().toString();
        if (TextUtils.isEmpty(account.note)) {
            Toast.makeText(getActivity(), R.string.fillPass, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The remember flag is copied only after all three texts are non-empty.
        account.selected = rememberCheckBox.isChecked();

        return true;
    }
}
