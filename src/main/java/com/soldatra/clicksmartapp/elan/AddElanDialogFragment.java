/*
 * Builds a two-field dialog for a cloud user name and password, prefilled from the selected stored
 * cloud account, and on Save posts them with the connection flag to the box's
 * /api/configuration/cloud endpoint through the shared ApiClient. A wait dialog goes up before the
 * POST, and both listeners passed in by the Save handler take it down again. newInstance stores
 * the box in a Bundle under "elan", and the dialog method reads "elan" back before building the
 * fields. checkLogin reads the same endpoint with GET and does not touch the dialog.
 */
package com.soldatra.clicksmartapp.elan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.r;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds an eLAN to a cloud account. The eLAN then logs in by itself and reports "cloud ok login"
 * or "cloud error login" on its websocket, which is broadcast as package name + cloudReceiverSuffix.
 */
public class AddElanDialogFragment extends l {

    public static String cloudReceiverSuffix = "CLOUD_CONNECT_STATUS";

    /**
     * Assigned when the dialog is built and read later by the Save click handler, which runs after
     * that.
     */
    private Device3 elan;

    public static AddElanDialogFragment newInstance(Device3 elan) {
        AddElanDialogFragment f = new AddElanDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("elan", elan);
        f.g(args);
        return f;
    }

    /**
     * Plain-HTTP URL built from the box's ip and port fields, so the GET in checkLogin and the
     * POST in saveCloudConfig address the same resource.
     */
    private static String cloudUrl(Device3 elan) {
        return "http://" + elan.ip + ":" + elan.port + "/api/configuration/cloud";
    }

    /**
     * Reads the eLAN's cloud binding: {"CloudName", "EnableCloudConnection"}.
     */
    public static void checkLogin(Device3 elan, r fragmentManager, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // GET with no body; the JSON reply goes straight to the caller's listeners, and no wait
        // dialog is shown here, unlike the save path.
        ApiClient.INSTANCE.sendJsonRequest(Method.GET, null, cloudUrl(elan), listener, errorListener);
    }

    /**
     * Sends the account to the eLAN with the cloud connection enabled; the wait dialog stays up
     * until a listener dismisses it.
     */
    public static void saveCloudConfig(Device3 elan, Activity activity, String user, String password, r fragmentManager,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The keys are fixed literals and the values are strings or an int, so the catch is not
        // expected to run; if it did, the body would still be sent with whatever fields were
        // already put.
        JSONObject body = new JSONObject();
        try {
            body.put("CloudName", user);
            body.put("CloudPassword", password);
            body.put("EnableCloudConnection", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown before the request starts and not dismissed by sendRequest, so every listener
        // passed to this method has to call dismissDialog, as the two in the Save handler do.
        DialogManager.INSTANCE.showDialogCancelable(R.string.waitPls, fragmentManager, "wait", false);
        // The body goes as a JSON string through sendRequest, so the success listener receives the
        // raw response text rather than parsed JSON.
        ApiClient.INSTANCE.sendRequest(Method.POST, cloudUrl(elan), body.toString(), listener, errorListener);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        // Reads the box back from the "elan" key; if it was never stored, elan is null and the
        // Save path fails when cloudUrl reads elan.ip.
        elan = j().getParcelable("elan");
        final EditText userField = new EditText(k());
        userField.setHint(R.string.fillEmail);
        // The email variation gives an email keyboard; the password variation on the second field
        // masks the typed text.
        userField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText passwordField = new EditText(k());
        passwordField.setHint(R.string.password);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The selected cloud account fills the fields: description is its user name, note its password.
        Record account = CloudAccountTable.getSelectedAccount();
        // With no selected account both fields start empty and carry only their hints.
        if (account != null) {
            userField.setText(account.description);
            passwordField.setText(account.note);
        }
        LinearLayout layout = new LinearLayout(k());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userField);
        layout.addView(passwordField);

        // The negative button has no listener, so Cancel only closes the dialog.
        return new AlertDialog.Builder(k(), R.style.MaterialDialog)
                .setTitle(R.string.configureCloud)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user name is trimmed and the password is not, so a name made only of
                        // spaces counts as empty while spaces in a password are kept.
                        String user = userField.getText().toString().trim();
                        String password = passwordField.getText().toString();
                        // An AlertDialog button closes the dialog after its listener runs, so on a
                        // validation toast the user has to open the dialog again to retry.
                        if (TextUtils.isEmpty(user)) {
                            Toast.makeText(Application.getInstance(), R.string.fillEmail, Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(password)) {
                            Toast.makeText(Application.getInstance(), R.string.fillPass, Toast.LENGTH_SHORT).show();
                        } else {
                            saveCloudConfig(elan, k(), user, password, m(), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The wait dialog is closed before the toast in both outcomes,
                                    // so it never stays up after the request ends.
                                    DialogManager.INSTANCE.dismissDialog();
                                    Toast.makeText(Application.getInstance(), R.string.configureCloudSuccessful, Toast.LENGTH_SHORT).show();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    DialogManager.INSTANCE.dismissDialog();
                                    // Any Volley failure, whether timeout, connection error or
                                    // HTTP error status, ends in the same generic message.
                                    Toast.makeText(Application.getInstance(), R.string.unexpectedError, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).create();
    }
}
