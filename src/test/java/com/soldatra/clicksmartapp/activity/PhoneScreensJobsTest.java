/*
 * Walks the first screens of the app on a 360 x 740 dp phone, touching each control at its centre
 * on screen instead of calling performClick. A control that is hidden, has no size or sticks out
 * of the window therefore fails the test. showing() asserts those layout conditions, and touch()
 * calls it and then taps through the decor view. next() reads the next started intent, checks its
 * class and builds that activity from it. The eLAN is added only just before the login screen's
 * control box is touched.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.common.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The screens a few touches from the start on a 360 x 740 dp phone, each control touched where it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.startClean();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** Checks that the view shows with a size inside its window, then touches its middle through the window. */
    private static void touch(Activity screen, int id) {
        View root = screen.getWindow().getDecorView();
        View view = showing(screen, id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap goes to the decor view at window coordinates, not to the view itself, so it
        // travels down the whole view tree to reach the control.
        Stands.tap(root, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        Stands.idle();
    }

    private static View showing(Activity screen, int id) {
        Stands.idle();
        View root = screen.getWindow().getDecorView();
        View view = screen.findViewById(id);
        // The resource entry name labels each assertion message, for example "rightButton shows".
        String name = screen.getResources().getResourceEntryName(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(name + " shows", view.isShown());
        assertTrue(name + " has a size", view.getWidth() > 0 && view.getHeight() > 0);
        // The whole rectangle must fit inside the root. A 100 px wide view at x 300 in a 360 px
        // root gives 300 + 100 = 400 > 360, so the check fails.
        assertTrue(name + " lies in the window", at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
        return view;
    }

    private static Activity next(Class<? extends Activity> expected) throws InterruptedException {
        Intent intent = Stands.nextScreen(false);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent the previous screen started, so any extras
        // that screen put in reach the new one.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void walkFromTheStartByTouch() throws Exception {
        Robolectric.buildActivity(ActivityAppLoading.class).setup();
        // On the first pass the loading screen leads to the opening message, and its right button
        // leads to the application guide.
        touch(next(ActivityOpeningMessage.class), R.id.rightButton);
        Activity guide = next(ActivityApplicationGuide.class);
        touch(guide, R.id.leftButton);
        // After the left button is touched, its label is expected to read the manually string.
        assertEquals(app.getString(R.string.manually), ((TextView) guide.findViewById(R.id.leftButtonText)).getText().toString());
        touch(guide, R.id.rightButton);
        showing(guide, R.id.fragmentContent);

        // On the second pass, with alertAppUpdate set to 1, a fresh loading screen is expected to
        // open the login form instead.
        PrefsStore.INSTANCE.setInteger(app.getString(R.string.alertAppUpdate), 1);
        Robolectric.buildActivity(ActivityAppLoading.class).setup();
        Activity login = next(ActivityAppLoginForm.class);
        touch(login, R.id.alreadyRegisteredBtn);
        showing(login, R.id.username);
        showing(login, R.id.password);
        showing(login, R.id.signIn);
        // The eLAN is added and installed only now, just before controlBoxRight is touched, and
        // the home screen is expected to open next.
        s.addElan();
        s.install();
        touch(login, R.id.controlBoxRight);
        Activity home = next(ActivityMain.class);
        touch(home, R.id.nextRight);
        // One move right from the home screen must show the scenes title in upper case.
        assertEquals(app.getString(R.string.scenes).toUpperCase(), ((TextView) home.findViewById(R.id.actual)).getText().toString());
        touch(home, R.id.sideMenuBtn);
        touch(home, R.id.settingsBtn);
        next(ActivitySettings.class);
    }
}
