/*
 * Drives the cloud login form under Robolectric from a start made by Stands.startClean(). Each
 * click is followed by Stands.runCloud(), so cloud replies are handled before the asserts. The
 * helpers share the form field: open() builds and stores the activity, type() and click() act on
 * it, and nameAccount() fills the dialog shown for a new account. Outcomes are checked in several
 * places: the preferences, the account, eLAN and room tables, the cloud's own records and mail
 * tokens, the toasts, and the next activity started from the application.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud login form: sign in, register, activate, resend, reset, sign out, skip, terms. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static final String USER = "user@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private Stands s;
    /**
     * Set by open() on each build. type(), click() and the asserts all act on this latest form, so
     * open() must come first.
     */
    private Activity form;

    @Before
    public void setUp() throws Exception {
        s = Stands.startClean();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private Activity open(Intent intent) {
        return form = Robolectric.buildActivity(ActivityAppLoginForm.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private void click(int id) {
        form.findViewById(id).performClick();
        // Runs the queued cloud work the click started, so its reply is handled before the caller
        // checks anything.
        Stands.runCloud();
    }

    private String nextScreen() {
        // Pops the application's started intents until one names a component and returns its class
        // name. Intents without a component are skipped, and null means no screen was started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) return i.getComponent().getClassName();
        }
        return null;
    }

    /** Names a new account in the dialog the form shows for it. */
    private void nameAccount(String name) {
        // Reads the latest dialog, so it must run right after the click that shows the naming
        // dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.name)).setText(name);
        d.findViewById(R.id.continueBtn).performClick();
        Stands.runCloud();
    }

    @Test
    public void signInDownloadsAndOpensHome() throws Exception {
        open(null);
        type(R.id.username, USER);
        type(R.id.password, "password");
        click(R.id.signIn);
        nameAccount("Home");
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        assertEquals("Home", CloudAccountTable.getAccountByUsername(USER).name);
        assertEquals(1, ElanTable.getSelectedCloudDevices().size());
        assertEquals(ActivityMain.class.getName(), nextScreen());
    }

    @Test
    public void signInChecksFieldsAndPassword() throws Exception {
        open(null);
        type(R.id.username, USER);
        click(R.id.signIn);
        // An empty password is refused locally with a toast and goes no further.
        assertEquals(app.getString(R.string.fillPass), ShadowToast.getTextOfLatestToast());
        type(R.id.password, "wrong");
        click(R.id.signIn);
        // The naming dialog comes before the password is checked. A wrong password still passes
        // through nameAccount, then shows the error layout, clears the field and starts no screen.
        nameAccount("Home");
        assertEquals(View.VISIBLE, form.findViewById(R.id.incorrectEmailPwdLayout).getVisibility());
        assertEquals("", ((EditText) form.findViewById(R.id.password)).getText().toString());
        assertFalse(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        assertNull(nextScreen());
    }

    /** Opens the registration page and asks for a new account. */
    private void register(String user, String password) {
        open(null);
        click(R.id.createAccountBtn);
        type(R.id.username, user);
        type(R.id.password, password);
        click(R.id.createAccount);
    }

    @Test
    public void createAccountAndActivateWithTypedToken() throws Exception {
        register("new@example.com", "Secret1!x");
        assertFalse(s.cloud.account("new@example.com").getBoolean("activated"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tokenLayout).getVisibility());
        // An invalid token gives the generic error toast. The account stays inactive until the
        // token the cloud mailed is typed.
        type(R.id.token, "000000");
        click(R.id.signIn);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        type(R.id.token, s.cloud.lastMailToken("new@example.com", "activation"));
        click(R.id.signIn);
        nameAccount("New");
        assertTrue(s.cloud.account("new@example.com").getBoolean("activated"));
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
    }

    @Test
    public void createAccountChecksEmailAndPassword() throws Exception {
        // The email is checked before the password; after both are refused, no account exists on
        // the cloud.
        register("not-an-email", "Secret1!x");
        assertEquals(app.getString(R.string.wrongEmail), ShadowToast.getTextOfLatestToast());
        type(R.id.username, "new@example.com");
        type(R.id.password, "simple");
        click(R.id.createAccount);
        assertEquals(app.getString(R.string.passwordRegex), ShadowToast.getTextOfLatestToast());
        assertNull(s.cloud.account("new@example.com"));
    }

    @Test
    public void activationTokenFromQrCode() throws Exception {
        register("new@example.com", "Secret1!x");
        click(R.id.scanQRBtn);
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        String token = s.cloud.lastMailToken("new@example.com", "activation");
        // The scan result wraps the token as {'token'}, and only the bare token must end up in the
        // token field.
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{'" + token + "'}"));
        assertEquals(token, ((EditText) form.findViewById(R.id.token)).getText().toString());
    }

    @Test
    public void resendActivationMail() throws Exception {
        register("new@example.com", "Secret1!x");
        click(R.id.resendActivationMailLayout);
        // The cloud's request log must hold the resend call, with the username percent-encoded.
        assertTrue(s.cloud.requests().toString().contains("POST /v1/users/mail?username=new%40example.com&type=activation"));
        // the resent token activates the account
        type(R.id.token, s.cloud.lastMailToken("new@example.com", "activation"));
        click(R.id.signIn);
        assertTrue(s.cloud.account("new@example.com").getBoolean("activated"));
    }

    @Test
    public void forgottenPasswordIsReplaced() throws Exception {
        open(null);
        // Without a username the reset is refused with a toast. With one, the cloud mails a
        // password_recovery token and the form shows the token and password fields.
        click(R.id.forgotPasswordLayout);
        assertEquals(app.getString(R.string.fillEmail), ShadowToast.getTextOfLatestToast());
        type(R.id.username, USER);
        click(R.id.forgotPasswordLayout);
        assertEquals(View.VISIBLE, form.findViewById(R.id.tokenLayout).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.password).getVisibility());
        type(R.id.password, "Newpass1!");
        type(R.id.token, s.cloud.lastMailToken(USER, "password_recovery"));
        click(R.id.signIn);
        nameAccount("Home");
        // Signing in with the token and new password must replace the password stored on the
        // cloud.
        assertEquals("Newpass1!", s.cloud.account(USER).getString("password"));
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
    }

    /** Signs in through the form, so the cloud rows are there. */
    private void signedIn() {
        open(null);
        type(R.id.username, USER);
        type(R.id.password, "password");
        click(R.id.signIn);
        nameAccount("Home");
        // Rooms present after sign-in give the sign-out and skip tests something to clear.
        assertTrue(RoomContract.getAllRooms().size() > 0);
    }

    @Test
    public void signOutClearsCloudData() throws Exception {
        signedIn();
        // The signout extra makes the form sign out when opened; the flag, the auth key, the
        // selected cloud eLANs and the rooms must all be cleared.
        open(new Intent().putExtra("signout", true));
        Stands.runCloud();
        assertFalse(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        assertEquals("", PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY"));
        assertEquals(0, ElanTable.getSelectedCloudDevices().size());
        assertEquals(0, RoomContract.getAllRooms().size());
        assertEquals(app.getString(R.string.cloudLogoutSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipCloudOpensHome() throws Exception {
        signedIn();
        // Discards the home screen started by sign-in, so the next check sees only the one the
        // skip starts.
        nextScreen();
        // Skipping must disable the cloud account and remove its rooms while still opening home.
        click(R.id.controlBoxRight);
        assertEquals(ActivityMain.class.getName(), nextScreen());
        assertFalse(CloudAccountTable.getAccountByUsername(USER).enabled);
        assertEquals(0, RoomContract.getAllRooms().size());
    }

    @Test
    public void termsOfServiceOpenAsPdf() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty password is enough here, as only the terms link is exercised.
        register("new@example.com", "");
        click(R.id.agreeTermsOfService);
        Intent pdf = shadowOf(form).getNextStartedActivity();
        while (pdf != null && !"application/pdf".equals(pdf.getType())) pdf = shadowOf(form).getNextStartedActivity();
        assertNotNull(pdf);
        assertTrue(pdf.getData().getPath().endsWith("tos_pp.pdf"));
    }
}
