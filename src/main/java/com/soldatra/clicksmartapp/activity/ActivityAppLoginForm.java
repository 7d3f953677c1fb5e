/*
 * Drives the cloud sign-in screen: signing in with a stored or typed account, creating an account,
 * requesting a password reset, and confirming either one with a token that is typed in or scanned
 * from a QR code. User actions arrive in onClick. Each action either changes local state flags and
 * redraws through updateLayoutForState, or starts the CloudRPCProtocol service with a method
 * request. The service's outcome comes back as package-prefixed broadcasts, and the receivers
 * registered in onResume turn them into toasts, dialog dismissal, follow-up requests and
 * navigation. The flags isRegistering, awaitingToken, isPasswordReset and showingCreateAccount,
 * together with the ViewSwitcher's displayed child, decide which fields are visible, so any change
 * to them should be followed by updateLayoutForState. Cloud-sourced rooms, devices, scenes and
 * schedules are deleted when the screen is created and again when the user skips.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.cloud.CloudAccountsDialog;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.DocumentViewer;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.network.CloudRPCProtocol;
import com.soldatra.clicksmartapp.network.CloudWebSocketService;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.SceneTable;
import com.soldatra.clicksmartapp.provider.ScheduleTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clicks from every control wired in onCreate land in the single onClick switch, which also has
 * cases for controlBoxRight and controlBoxLeft; onCreate does not attach those two itself.
 */
public class ActivityAppLoginForm extends ControlBarActivity implements View.OnClickListener {

    /**
     * Holds the account e-mail, which is stored as a record's description and matched by
     * getAccountByUsername. It is set to TYPE_NULL once a registration token is awaited, and the
     * left control box gives it its e-mail input type back.
     */
    private EditText usernameInput;
    private TextInputEditText passwordInput;
    /**
     * Filled by hand or from a scan in onActivityResult; updateLayoutForState clears it whenever
     * it draws a layout other than the token one.
     */
    private EditText tokenInput;
    /**
     * Mirrors a record's selected flag, which decides whether that record's password, kept in its
     * note field, is filled back in.
     */
    private CheckedTextView rememberPasswordCheck;
    /**
     * Child 0 is the first page; the create-account and already-registered buttons both call
     * showNext, and the left control box returns to child 0.
     */
    private ViewSwitcher loginSwitcher;
    private Button signInButton;
    /**
     * True while the create-account or password-reset form is shown; the left control box and a
     * finalize response clear it.
     */
    private boolean isRegistering = false;
    /**
     * Set when a registration response without the finalize extra arrives; in updateLayoutForState
     * it outranks every other flag.
     */
    private boolean awaitingToken = false;
    /**
     * Read once from the launching intent; decides whether skip, back and a successful download
     * lead back into ActivityApplicationGuide.
     */
    private boolean fromGuide = false;
    /**
     * Set only when the screen is launched with the signout extra, so the sign-out toast shows
     * once for that request and is not repeated by later sign-out broadcasts.
     */
    private boolean signingOut = false;
    /**
     * Switches the registration form and the token step from account creation to password reset:
     * the submit sends resetPassword instead of register, and the token step sends setNewPassword
     * with the new password instead of registerFinalize.
     */
    private boolean isPasswordReset = false;
    /**
     * Tells apart the two buttons that call showNext, so the second page shows either the
     * create-account action or the sign-in button with the account list.
     */
    private boolean showingCreateAccount = false;
    /**
     * Set by any returning scan result so the next token-layout redraw skips the e-mail-sent
     * banner; updateLayoutForState resets it after that one redraw.
     */
    private boolean emailSentShown = false;
    /**
     * Chosen from preferences in onCreate; also selects the theme and layout of the account-name
     * dialog.
     */
    private boolean whiteTheme = false;
    private int pendingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);

        // The theme is read before setContentView because it picks between two layouts; both must
        // define every id looked up below, or findViewById returns null and the later calls throw
        // NullPointerException.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        if(whiteTheme)
            setContentView(R.layout.white_activity_app_login_form);
        else
            setContentView(R.layout.activity_app_login_form);

        // Without the extra, fromGuide keeps its false default.
        if (getIntent().hasExtra("fromGuide"))
            fromGuide = getIntent().getBooleanExtra("fromGuide", false);

        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (TextInputEditText) findViewById(R.id.password);
        tokenInput = (EditText) findViewById(R.id.token);
        rememberPasswordCheck = (CheckedTextView) findViewById(R.id.rememberPassword);
        signInButton = (Button) findViewById(R.id.signIn);
        loginSwitcher = (ViewSwitcher) findViewById(R.id.loginSwitcher);

        signInButton.setOnClickListener(this);
        findViewById(R.id.createAccount).setOnClickListener(this);
        findViewById(R.id.resetPassword).setOnClickListener(this);
        findViewById(R.id.forgotPasswordLayout).setOnClickListener(this);
        findViewById(R.id.resendActivationMailLayout).setOnClickListener(this);
        findViewById(R.id.createAccountBtn).setOnClickListener(this);
        findViewById(R.id.alreadyRegisteredBtn).setOnClickListener(this);
        findViewById(R.id.showList).setOnClickListener(this);
        findViewById(R.id.scanQRBtn).setOnClickListener(this);
        findViewById(R.id.tokenBtn).setOnClickListener(this);
        findViewById(R.id.agreeTermsOfService).setOnClickListener(this);
        rememberPasswordCheck.setOnClickListener(this);

        // Cloud-sourced data from any earlier session is removed before signing in, so the
        // download that follows authentication starts from an empty cloud set. Unlike the other
        // tables, SceneTable is cleared completely rather than by cloud flag.
        ElanTable.deleteCloudDevices();
        RoomContract.deleteByCloudFlag(true);
        DeviceContract.deleteCloud(true);
        SceneStore.deleteByCloudFlag(true);
        SceneTable.deleteAll();
        ScheduleTable.deleteByCloudFlag(true);

        // With the signout extra, the RPC service is asked to sign out and the socket service is
        // stopped. Otherwise the stored auth key is blanked and CLOUD_CONNECTED is set to false,
        // so the skip and sign-in branches that test that flag take their not-connected paths.
        if (getIntent().getBooleanExtra("signout", false)) {
            signingOut = true;
            startService(new Intent(this, CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.signout));
            stopService(new Intent(this, CloudWebSocketService.class));
        } else {
            PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", "");
            PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
        }

        // The next button acts as skip. The left box starts hidden, and updateLayoutForState shows
        // it only once the user leaves the first page or enters a form.
        setNextButton(R.string.skip);
        setBackButton(R.string.back);
        findViewById(R.id.controlBoxLeft).setVisibility(View.INVISIBLE);

        // Prefills from the selected account: the e-mail always, the password and checkbox only
        // when the record's selected flag is set. Example: a selected account whose flag is false
        // gets its e-mail filled in, while the password stays empty.
        if (CloudAccountTable.getSelectedAccount() != null) {
            usernameInput.setText(CloudAccountTable.getSelectedAccount().description);

            if (CloudAccountTable.getSelectedAccount().selected) {
                passwordInput.setText(CloudAccountTable.getSelectedAccount().note);
                rememberPasswordCheck.setChecked(CloudAccountTable.getSelectedAccount().selected);
            }
        } else {
            usernameInput.setText("");
            passwordInput.setText("");
            rememberPasswordCheck.setChecked(false);
        }

        // On tablets the first child of the content view is narrowed around the switcher;
        // showAccountNameDialog does the same for its own layout.
        if (Application.isTablet()) {
            ViewGroup viewGroup2 = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            Application.fitViewWidth(viewGroup2, R.id.loginSwitcher);
        }
    }

    /**
     * Opening the options menu launches ActivitySettings; returning false means no menu is
     * displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        startActivity(new Intent(this, ActivitySettings.class));

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every activity result is passed to IntentIntegrator.parseActivityResult. A null return
        // means the result did not belong to the scanner and nothing changes.
        super.onActivityResult(requestCode, resultCode, intent);
        //retrieve scan result
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // When the result's a() is non-null, that string is what goes into the token field.
            if (scanResult.a() != null) {
                String code = scanResult.a();
                // A code wrapped as {' ... '} is unwrapped. Example: "{'abc'}" has length 7, and
                // substring(2, 5) gives "abc". A code lacking either marker is used unchanged.
                if (code.startsWith("{'") && code.endsWith("'}")) {
                    code = code.substring(2, code.length() - 2);
                }
                tokenInput.setText(code);
            }
            // Because onResume follows this callback and redraws, setting the flag keeps the
            // e-mail-sent banner from flashing again after a scan.
            emailSentShown = true;
        }
    }

    /**
     * Reacts to successful authentication by requesting the device list from the service; outside
     * the guide, data sync is switched off first. The download broadcasts that follow are handled
     * by the three download receivers.
     */
    private BroadcastReceiver cloudConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(Application.getInstance(), R.string.cloudLoginSuccess, Toast.LENGTH_SHORT).show();
            if (!fromGuide)
                Application.getInstance().disableDataSync();
            Application.getInstance().startService(new Intent(Application.getInstance(), CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.getDevices));
            DialogManager.INSTANCE.dismissDialog();
        }
    };

    /**
     * Reacts to rejected credentials: clears the stored CLOUD_PASSWORD and the password field,
     * shows the incorrect-credentials banner for five seconds, and clears the selected flag of the
     * current account (passing its updatedAt) before dismissing the signing-in dialog.
     */
    private BroadcastReceiver badCredentialsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PrefsStore.INSTANCE.setString("CLOUD_PASSWORD", "");
            updateLayoutForState();
            passwordInput.setText("");
            showBriefly(findViewById(R.id.incorrectEmailPwdLayout));
            if (CloudAccountTable.getSelectedAccount() != null)
                CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
            DialogManager.INSTANCE.dismissDialog();
        }
    };

    /**
     * A connection failure only informs the user and redraws; the typed credentials stay in place
     * for another attempt.
     */
    private BroadcastReceiver connectFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(Application.getInstance(), R.string.cloudLoginFailed, Toast.LENGTH_SHORT).show();
            updateLayoutForState();
            DialogManager.INSTANCE.dismissDialog();
        }
    };

    /**
     * Sign-out broadcasts are ignored unless this screen requested the sign-out in onCreate.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (signingOut) {
                Toast.makeText(Application.getInstance(), R.string.cloudLogoutSuccess, Toast.LENGTH_SHORT).show();
                signingOut = false;
            }
        }
    };

    /**
     * Shows the downloading dialog under the tag mDownloadStart; the success and fail receivers
     * dismiss it.
     */
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, getSupportFragmentManager(), "mDownloadStart", false);
        }
    };

    /**
     * After a successful download, goes to the tablet or phone main screen only when not started
     * from the guide and ElanTable.getSelectedDevicesByCloud(false) is empty. Otherwise it opens
     * the guide at page 6. Example: launched normally with two such devices selected, the size is
     * 2, so the guide page opens.
     */
    private BroadcastReceiver downloadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.INSTANCE.dismissDialog();
            Toast.makeText(Application.getInstance(), R.string.downloadingNewDataSuccesfullCloud, Toast.LENGTH_SHORT).show();

            if (!fromGuide && ElanTable.getSelectedDevicesByCloud(false).size() <= 0) {
                if (Application.isTablet()) {
                    startActivity(new Intent(Application.getInstance(), ActivityMainTablet.class));
                } else {
                    startActivity(new Intent(Application.getInstance(), ActivityMain.class));
                }
            } else {
                startActivity(new Intent(Application.getInstance(), ActivityApplicationGuide.class)
                        .putExtra("toPageNo", 6));
            }
        }
    };

    private BroadcastReceiver downloadFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.INSTANCE.dismissDialog();
            Toast.makeText(Application.getInstance(), R.string.downloadingNewDataErrorCloud, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * One broadcast carries two phases. Without the finalize extra, the request was accepted and a
     * token is awaited, so the e-mail is frozen and the token layout is drawn. With finalize, the
     * token was accepted and the user is signed in as on the sign-in button: an existing record
     * for this e-mail is updated, or a new one is named through the dialog.
     */
    private BroadcastReceiver registrationResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("finalize")) {
                awaitingToken = false;
                isRegistering = false;
                Record acc = new Record();
                // The current selection is cleared first, so that the record saved or created next
                // takes its place.
                if (CloudAccountTable.getSelectedAccount() != null) {
                    CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                }
                if (CloudAccountTable.getAccountByUsername((usernameInput.getText().toString())) != null) {
                    acc = CloudAccountTable.getAccountByUsername((usernameInput.getText().toString()));
                    acc.note = passwordInput.getText().toString();
                    acc.selected = rememberPasswordCheck.isChecked();
                    acc.enabled = true;
                    CloudAccountTable.saveAccount(acc);
                    signIn(acc);
                } else {
                    // A new record created here is always marked selected, so its password will be
                    // filled back in later; the sign-in button path takes this flag from the
                    // checkbox instead.
                    acc.name = "Cloud account";
                    acc.description = usernameInput.getText().toString();
                    acc.note = passwordInput.getText().toString();
                    acc.selected = true;
                    acc.enabled = true;
                    showAccountNameDialog(acc, true);
                }
            } else {
                // The e-mail is locked with TYPE_NULL so the address the token was sent to cannot
                // be edited before finalizing; the left control box restores the input type.
                awaitingToken = true;
                usernameInput.setInputType(InputType.TYPE_NULL);
                updateLayoutForState();
            }
        }
    }

    ;

    /**
     * With finalize, only a generic error is shown and the token step stays open. Otherwise the
     * mail was not sent and awaitingToken is cleared.
     */
    private BroadcastReceiver registrationFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("finalize")) {
                Toast.makeText(Application.getInstance(), R.string.error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Application.getInstance(), R.string.emailNotSend, Toast.LENGTH_SHORT).show();
                awaitingToken = false;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // All receivers listen for actions prefixed with the package name and exist only between
        // onResume and onPause, so broadcasts sent while paused are not received.
        // updateLayoutForState then redraws from the current flags, including any change made in
        // onActivityResult.
        registerReceiver(cloudConnectReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_CONN_SUCCESS"));
        registerReceiver(badCredentialsReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_CONN_BAD_CREDENTIALS"));
        registerReceiver(connectFailReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_CONN_FAIL"));
        registerReceiver(signOutReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_SIGNOUT"));
        registerReceiver(downloadStartReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_DOWNLOAD_START"));
        registerReceiver(downloadSuccessReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_DOWNLOAD_SUCCESS"));
        registerReceiver(downloadFailReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_DOWNLOAD_FAILED"));
        registerReceiver(registrationResponseReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE"));
        registerReceiver(registrationFailReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_REGISTRATION_RESPONSE_FAILED"));

        updateLayoutForState();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Any exception thrown while unregistering is ignored.
        try {
            unregisterReceiver(cloudConnectReceiver);
            unregisterReceiver(badCredentialsReceiver);
            unregisterReceiver(connectFailReceiver);
            unregisterReceiver(signOutReceiver);
            unregisterReceiver(downloadStartReceiver);
            unregisterReceiver(downloadSuccessReceiver);
            unregisterReceiver(downloadFailReceiver);
            unregisterReceiver(registrationResponseReceiver);
            unregisterReceiver(registrationFailReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Skip: signs out if connected and clears the account selection. It then deletes cloud
            // data, here also every room-device link, and opens guide page 5 or the main screen.
            case R.id.controlBoxRight:
                if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                    startService(new Intent(this, CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.signout));
                    stopService(new Intent(this, CloudWebSocketService.class));
                }
                if (CloudAccountTable.getSelectedAccount() != null) {
                    CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                }
                ElanTable.deleteCloudDevices();
                RoomDeviceContract.deleteAll();
                RoomContract.deleteByCloudFlag(true);
                DeviceContract.deleteCloud(true);
                SceneStore.deleteByCloudFlag(true);
                ScheduleTable.deleteByCloudFlag(true);
                if (fromGuide)
                    startActivity(new Intent(Application.getInstance(), ActivityApplicationGuide.class).putExtra("toPageNo", 5));
                else if (Application.isTablet())
                    startActivity(new Intent(Application.getInstance(), ActivityMainTablet.class));
                else
                    startActivity(new Intent(Application.getInstance(), ActivityMain.class));

                break;
            case R.id.controlBoxLeft:
                // Back within the form. The e-mail field always gets its e-mail input type back,
                // which undoes the TYPE_NULL set during the token phase.
                usernameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                // From the token layout this steps back one stage. During a reset the typed e-mail
                // and new password are kept; after a registration they are cleared.
                if (awaitingToken) {
                    if (!isPasswordReset) {
                        usernameInput.setText("");
                        passwordInput.setText("");
                    }
                    awaitingToken = false;
                    updateLayoutForState();
                } else {
                    // Outside the token phase this returns to the first page and reloads the
                    // selected account the same way onCreate does.
                    isRegistering = false;
                    showingCreateAccount = false;
                    loginSwitcher.setDisplayedChild(0);
                    updateLayoutForState();

                    if (CloudAccountTable.getSelectedAccount() != null) {
                        usernameInput.setText(CloudAccountTable.getSelectedAccount().description);

                        if (CloudAccountTable.getSelectedAccount().selected) {
                            passwordInput.setText(CloudAccountTable.getSelectedAccount().note);
                            rememberPasswordCheck.setChecked(CloudAccountTable.getSelectedAccount().selected);
                        }
                    } else {
                        usernameInput.setText("");
                        passwordInput.setText("");
                        rememberPasswordCheck.setChecked(false);
                    }

                    // Leaving a reset puts back the create-account label and the reset link,
                    // because the reset layout changed the label to Reset Password and hid the
                    // link.
                    if (isPasswordReset) {
                        isPasswordReset = false;
                        ((TextView) findViewById(R.id.createAccount)).setText(R.string.createAccount);
                        findViewById(R.id.resetPassword).setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.createAccountBtn:
                // The fields are cleared so that the registration form never starts with a stored
                // account's credentials.
                showingCreateAccount = true;
                isRegistering = true;
                usernameInput.setText("");
                passwordInput.setText("");
                loginSwitcher.showNext();
                updateLayoutForState();
                break;
            case R.id.alreadyRegisteredBtn:
                showingCreateAccount = false;
                loginSwitcher.showNext();
                updateLayoutForState();
                break;
            // Three branches in priority order. A pending token is submitted: setNewPassword with
            // the new password during a reset, otherwise registerFinalize. An existing connection
            // only fetches devices again. Otherwise the typed credentials are checked for
            // emptiness and used to sign in.
            case R.id.signIn:
                if (awaitingToken) {
                    if (TextUtils.isEmpty(tokenInput.getText())) {
                        Toast.makeText(this, getString(R.string.fillToken), Toast.LENGTH_SHORT).show();
                    } else {
                        if (isPasswordReset)
                            startService(new Intent(this, CloudRPCProtocol.class)
                                    .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.setNewPassword)
                                    .putExtra("INTENT_CLOUD_REGISTRATION_MAIL", usernameInput.getText().toString())
                                    .putExtra("INTENT_CLOUD_REGISTRATION_PASS", passwordInput.getText().toString())
                                    .putExtra("INTENT_CLOUD_REGISTRATION_TOKEN", tokenInput.getText().toString()));
                        else
                            startService(new Intent(this, CloudRPCProtocol.class)
                                    .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.registerFinalize)
                                    .putExtra("INTENT_CLOUD_REGISTRATION_MAIL", usernameInput.getText().toString())
                                    .putExtra("INTENT_CLOUD_REGISTRATION_TOKEN", tokenInput.getText().toString())
                            );
                    }
                } else if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                    // The running RPC service is stopped before the new request is started; signIn
                    // follows the same order.
                    stopService(new Intent(this, CloudRPCProtocol.class));
                    startService(new Intent(this, CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.getDevices));
                } else {
                    if (TextUtils.isEmpty(usernameInput.getText())) {
                        Toast.makeText(this, getString(R.string.fillName), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(passwordInput.getText())) {
                        Toast.makeText(this, getString(R.string.fillPass), Toast.LENGTH_SHORT).show();
                    } else {
                        // A record matched by e-mail is updated in place and signed in at once. A
                        // new e-mail goes through the account-name dialog, which saves the record
                        // and signs in only after a name is entered.
                        Record acc = new Record();
                        if (CloudAccountTable.getSelectedAccount() != null) {
                            CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                        }
                        if (CloudAccountTable.getAccountByUsername((usernameInput.getText().toString())) != null) {
                            acc = CloudAccountTable.getAccountByUsername((usernameInput.getText().toString()));
                            acc.note = passwordInput.getText().toString();
                            acc.selected = rememberPasswordCheck.isChecked();
                            acc.enabled = true;
                            CloudAccountTable.saveAccount(acc);
                            signIn(acc);
                        } else {
                            acc.name = "Cloud account";
                            acc.description = usernameInput.getText().toString();
                            acc.note = passwordInput.getText().toString();
                            acc.selected = rememberPasswordCheck.isChecked();
                            acc.enabled = true;
                            showAccountNameDialog(acc, true);
                        }
                    }
                }
                break;
            case R.id.resetPassword:
                // Only switches the form into reset mode. The request itself is sent from the
                // createAccount control, whose label the redraw changes to Reset Password.
                isPasswordReset = true;
                isRegistering = true;
                updateLayoutForState();
                break;
            case R.id.forgotPasswordLayout:
                // Sends resetPassword for the typed e-mail straight away, once it is non-empty and
                // matches Patterns.EMAIL_ADDRESS. isPasswordReset is set and the password cleared
                // even when that check fails.
                hideKeyboard();
                isPasswordReset = true;
                passwordInput.setText("");
                if (TextUtils.isEmpty(usernameInput.getText())) {
                    Toast.makeText(this, getString(R.string.fillEmail), Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(usernameInput.getText().toString()).matches()) {
                    Toast.makeText(this, getString(R.string.wrongEmail), Toast.LENGTH_SHORT).show();
                } else {
                    startService(new Intent(this, CloudRPCProtocol.class)
                            .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.resetPassword)
                            .putExtra("INTENT_CLOUD_REGISTRATION_MAIL", usernameInput.getText().toString()));
                    updateLayoutForState();
                }
                break;
            case R.id.resendActivationMailLayout:
                // Checks run in order (empty e-mail, empty password, e-mail pattern, password
                // rule) and only the first failure is shown; the request sent carries only the
                // e-mail.
                if (TextUtils.isEmpty(usernameInput.getText())) {
                    Toast.makeText(this, getString(R.string.fillEmail), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(passwordInput.getText())) {
                    Toast.makeText(this, getString(R.string.fillPass), Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(usernameInput.getText().toString()).matches()) {
                    Toast.makeText(this, getString(R.string.wrongEmail), Toast.LENGTH_SHORT).show();
                } else if (!isPasswordValid(passwordInput.getText().toString())) {
                    Toast.makeText(this, getString(R.string.passwordRegex), Toast.LENGTH_LONG).show();
                } else {
                    if (isPasswordReset)
                        startService(new Intent(this, CloudRPCProtocol.class)
                                .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.resetPassword)
                                .putExtra("INTENT_CLOUD_REGISTRATION_MAIL", usernameInput.getText().toString()));
                    else
                        startService(new Intent(this, CloudRPCProtocol.class)
                                .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.resendActivationMail)
                                .putExtra("INTENT_CLOUD_REGISTRATION_MAIL", usernameInput.getText().toString()));
                }
                break;
            case R.id.createAccount:
                hideKeyboard();
                // Acts as submit while isRegistering, with the same four checks in the same order
                // as the resend control. When not registering, it clears the fields and switches
                // to registration mode.
                if (isRegistering) {
                    if (TextUtils.isEmpty(usernameInput.getText())) {
                        Toast.makeText(this, getString(R.string.fillEmail), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(passwordInput.getText())) {
                        Toast.makeText(this, getString(R.string.fillPass), Toast.LENGTH_SHORT).show();
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(usernameInput.getText().toString()).matches()) {
                        Toast.makeText(this, getString(R.string.wrongEmail), Toast.LENGTH_SHORT).show();
                    } else if (!isPasswordValid(passwordInput.getText().toString())) {
                        Toast.makeText(this, getString(R.string.passwordRegex), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPasswordReset)
                            startService(new Intent(this, CloudRPCProtocol.class)
                                    .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.resetPassword)
                                    .putExtra("INTENT_CLOUD_REGISTRATION_MAIL", usernameInput.getText().toString()));
                        else
                            startService(new Intent(this, CloudRPCProtocol.class)
                                    .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.register)
                                    .putExtra("INTENT_CLOUD_REGISTRATION_MAIL", usernameInput.getText().toString())
                                    .putExtra("INTENT_CLOUD_REGISTRATION_PASS", passwordInput.getText().toString()));
                    }
                } else {
                    usernameInput.setText("");
                    passwordInput.setText("");
                    isRegistering = true;
                    updateLayoutForState();
                }
                break;
            case R.id.showList:
                showAccountList();
                break;
            // Both buttons start the scanner through IntentIntegrator, passing the
            // scan_cloud_registration_token string; the result returns through onActivityResult.
            case R.id.scanQRBtn:
            case R.id.tokenBtn:
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.a(IntentIntegrator.e);
                integrator.a(getString(R.string.scan_cloud_registration_token));
                integrator.a(0);
                integrator.a(false);
                integrator.b(false);
                integrator.c();
                break;
            case R.id.rememberPassword:
                // The check state is flipped here and stored under the rememberPassword preference
                // key; the account record takes the checkbox value only at sign-in.
                rememberPasswordCheck.setChecked(rememberPasswordCheck.isChecked() ? false : true);
                PrefsStore.INSTANCE.setBoolean(getString(R.string.rememberPassword), rememberPasswordCheck.isChecked());
                break;
            case R.id.agreeTermsOfService:
                // Opens the bundled tos_pp.pdf document.
                DocumentViewer.INSTANCE.showDocument(this, "tos_pp.pdf");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never finishes this screen. Only on the first
        // page, when started from the guide, does it open guide page 5.
        if(loginSwitcher.getDisplayedChild() == 0 && fromGuide)
            startActivity(new Intent(Application.getInstance(), ActivityApplicationGuide.class)
                    .putExtra("toPageNo", 5));
    }

    // at least 8 characters with a digit, a lower case letter, an upper case letter and a special character
    private boolean isPasswordValid(String password) {
        // Each lookahead requires one character of its class somewhere in the string, .{8,} sets
        // the minimum length, and matches() needs the whole string to fit. Example: Abcdef1!
        // passes with eight characters and all four classes, while abcdef1! fails for lack of an
        // upper-case letter. A space counts toward the length but not as a special character.
        String pattern = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>\\/?]).{8,}$";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(password);
        return m.matches();
    }

    /**
     * Does nothing when no accounts are stored. Otherwise the dialog's dispatch hands back the
     * chosen Record; the field argument is ignored, dispatchAll does nothing, and a null data
     * value leaves the form as it was.
     */
    private void showAccountList() {
        if (CloudAccountTable.getAllAccounts().size() > 0) {
            CloudAccountsDialog dialog = new CloudAccountsDialog();
            dialog.setListener(new ActionDispatcher() {
                @Override
                public void dispatch(ActionDispatcher.ActionField field, Object data) {
                    if (data != null) {
                        Record acc = ((Record) data);
                        usernameInput.setText(acc.description);
                        // The password is cleared before the record's own value is applied, so a
                        // previous account's password never stays next to another e-mail.
                        passwordInput.setText("");
                        rememberPasswordCheck.setChecked(acc.selected);
                        if (acc.selected) {
                            passwordInput.setText(acc.note);
                        }
                    }
                }

                @Override
                public void dispatchAll(ActionDispatcher.ActionField field, Object... data) {

                }
            });
            dialog.show(getSupportFragmentManager(), "accList");
        }
    }

    /**
     * Derives all visibility from the flags in priority order: awaitingToken, then isRegistering
     * with reset as a sub-case, then the plain sign-in form split by switcher page. Each branch
     * sets only the views it lists, so any other view keeps whatever an earlier call gave it. The
     * account-list button is hidden first and shown only on the second page's sign-in form.
     */
    private void updateLayoutForState() {
        findViewById(R.id.showList).setVisibility(View.GONE);
        // Token phase: the password is hidden and the token field, scan button and resend link are
        // shown, with sign-in used to submit the token.
        if (awaitingToken) {
            passwordInput.setVisibility(View.GONE);
            findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            findViewById(R.id.passwordLine).setVisibility(View.GONE);
            findViewById(R.id.passwordTxt).setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            findViewById(R.id.agreeTermsOfService).setVisibility(View.GONE);
            findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
            findViewById(R.id.tokenLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.tokenLine).setVisibility(View.VISIBLE);
            findViewById(R.id.scanQRBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.registrationCodeText).setVisibility(View.VISIBLE);
            findViewById(R.id.rememberPasswordLine).setVisibility(View.GONE);
            findViewById(R.id.rememberPassword).setVisibility(View.GONE);
            findViewById(R.id.createAccount).setVisibility(View.GONE);
            findViewById(R.id.forgotPasswordLayout).setVisibility(View.GONE);
            findViewById(R.id.resendActivationMailLayout).setVisibility(View.VISIBLE);
            // The e-mail-sent banner appears for five seconds each time this layout is drawn,
            // unless a scan has just returned. The flag is reset at the end, so only one redraw is
            // skipped.
            if (!emailSentShown)
                showBriefly(findViewById(R.id.emailSentLayout));
            // In reset mode the password field stays visible because setNewPassword sends the new
            // password together with the token; the resend link is hidden.
            if (isPasswordReset) {
                passwordInput.setVisibility(View.VISIBLE);
                findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.passwordLine).setVisibility(View.VISIBLE);
                findViewById(R.id.passwordTxt).setVisibility(View.VISIBLE);

                findViewById(R.id.resendActivationMailLayout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.resendActivationMailTxt)).setText(R.string.resendForgotPassMailTxt);
            } else
                ((TextView) findViewById(R.id.resendActivationMailTxt)).setText(R.string.resendActivationMailTxt);

            emailSentShown = false;
        } else {
            // Registration or reset form: the sign-in button and checkbox are hidden, and the
            // createAccount control becomes the submit action.
            if (isRegistering) {
                passwordInput.setVisibility(View.VISIBLE);
                findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.passwordLine).setVisibility(View.VISIBLE);
                findViewById(R.id.passwordTxt).setVisibility(View.VISIBLE);
                signInButton.setVisibility(View.GONE);
                rememberPasswordCheck.setVisibility(View.GONE);
                findViewById(R.id.agreeTermsOfService).setVisibility(View.VISIBLE);
                findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
                findViewById(R.id.tokenLayout).setVisibility(View.GONE);
                findViewById(R.id.tokenLine).setVisibility(View.GONE);
                findViewById(R.id.scanQRBtn).setVisibility(View.GONE);
                // The token field is cleared on every layout other than the token one, so an
                // earlier token is not submitted in a later phase.
                tokenInput.setText("");
                findViewById(R.id.registrationCodeText).setVisibility(View.GONE);
                findViewById(R.id.rememberPasswordLine).setVisibility(View.VISIBLE);
                findViewById(R.id.createAccount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.createAccount)).setText(R.string.createAccount);
                findViewById(R.id.resetPassword).setVisibility(View.GONE);
                findViewById(R.id.forgotPasswordLayout).setVisibility(View.GONE);
                findViewById(R.id.resendActivationMailLayout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.resendActivationMailTxt)).setText(R.string.resendActivationMailTxt);
                // The reset form hides the terms link and the remember line, and relabels the
                // submit control.
                if (isPasswordReset) {
                    findViewById(R.id.agreeTermsOfService).setVisibility(View.GONE);
                    findViewById(R.id.rememberPasswordLine).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.createAccount)).setText("Reset Password");
                }
            } else {
                // Plain sign-in form: the password, checkbox and forgot-password link are visible,
                // and the token controls are hidden.
                passwordInput.setVisibility(View.VISIBLE);
                passwordInput.setHint(getString(R.string.password));
                findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.passwordLine).setVisibility(View.VISIBLE);
                findViewById(R.id.passwordTxt).setVisibility(View.VISIBLE);
                rememberPasswordCheck.setVisibility(View.VISIBLE);
                findViewById(R.id.agreeTermsOfService).setVisibility(View.GONE);
                findViewById(R.id.tokenLayout).setVisibility(View.GONE);
                findViewById(R.id.tokenLine).setVisibility(View.GONE);
                findViewById(R.id.scanQRBtn).setVisibility(View.GONE);
                tokenInput.setText("");
                findViewById(R.id.registrationCodeText).setVisibility(View.GONE);
                findViewById(R.id.rememberPasswordLine).setVisibility(View.VISIBLE);
                findViewById(R.id.forgotPasswordLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.resendActivationMailLayout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.resendActivationMailTxt)).setText(R.string.resendActivationMailTxt);
                // Page 0 hides the left box and the subtitle. On the second page,
                // showingCreateAccount picks between the create-account action and the sign-in
                // button with the account list.
                if (loginSwitcher.getDisplayedChild() > 0) {
                    findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
                    if (showingCreateAccount) {
                        findViewById(R.id.createAccount).setVisibility(View.VISIBLE);
                        findViewById(R.id.cloudBelowTitle).setVisibility(View.INVISIBLE);
                        signInButton.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.createAccount).setVisibility(View.GONE);
                        signInButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.showList).setVisibility(View.VISIBLE);
                        findViewById(R.id.cloudBelowTitle).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.controlBoxLeft).setVisibility(View.INVISIBLE);
                    findViewById(R.id.cloudBelowTitle).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Shows the view and posts a hide 5000 ms later on a Handler bound to the calling thread's
     * looper. Repeated calls each post their own hide, so the earliest pending one hides the view.
     */
    private void showBriefly(final View view) {
        view.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * Nothing happens without a focused view, since the window token is taken from it.
     */
    private void hideKeyboard() {
        Object systemService = getSystemService(INPUT_METHOD_SERVICE);
        if (systemService != null && getCurrentFocus() != null) {
            ((InputMethodManager) systemService).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Shows the signing-in dialog, stores the record's e-mail and password as CLOUD_USER and
     * CLOUD_PASSWORD, and restarts the RPC service with an auth request. The connect,
     * bad-credentials and fail receivers dismiss the dialog.
     */
    private void signIn(Record acc) {
        DialogManager.INSTANCE.showDialogWithOptions(R.string.signingInDialog, getSupportFragmentManager(), "login", false, false);
        PrefsStore.INSTANCE.setString("CLOUD_USER", acc.description);
        PrefsStore.INSTANCE.setString("CLOUD_PASSWORD", acc.note);
        stopService(new Intent(this, CloudRPCProtocol.class));
        startService(new Intent(this, CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.auth));
    }

    /**
     * Modal dialog that back and outside touches cannot close. Cancel and the left box dismiss it
     * without saving, so a new account is neither stored nor signed in. Continue needs a non-empty
     * name, saves the record with that name, and signs in when sign is true; both callers pass
     * true.
     */
    private void showAccountNameDialog(final Record acc, final boolean sign) {
        final Dialog dialog = new Dialog(this, whiteTheme ? R.style.WhiteDialogTheme : R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the dark theme gets an explicit black window background.
        if (!whiteTheme)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.setContentView(whiteTheme ? R.layout.white_cloud_account_settings_name_dialog : R.layout.cloud_account_settings_name_dialog);

        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        if (Application.isTablet())
            Application.fitViewWidth(viewGroup, R.id.mainLayout);

        final EditText text = (EditText) dialog.findViewById(R.id.name);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.controlBoxLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.continueBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(text.getText())) {
                    acc.name = text.getText().toString();
                    CloudAccountTable.saveAccount(acc);
                    if (sign)
                        signIn(acc);
                    dialog.dismiss();
                } else {
                    Toast.makeText(ActivityAppLoginForm.this, R.string.fillName, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }
}
