/*
 * A single Robolectric test starts the stubs through Stands and builds the loading activity. It
 * then repeatedly advances the main looper's clock by five seconds, records the current screen and
 * builds whatever activity the app started next. The walk ends after ten screens, or when there is
 * no started intent or the intent has no component. The finally block stops the stubs even when a
 * step throws. show prints the texts of the activity window plus any showing dialog, and writes a
 * PNG of the activity window.
 */
package com.soldatra.clicksmartapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.activity.ActivityAppLoading;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: boots the app from its manifest (Application, then the launcher activity) with the controller and cloud
 * stand-ins on 127.0.0.1, follows the screens the app opens by itself, prints each one's visible texts and saves its
 * picture, as a 360 x 740 dp phone shows it, under target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Stands stands = Stands.start();
        try {
            Activity activity = Robolectric.buildActivity(ActivityAppLoading.class).setup().get();
            // The limit of 10 ends the walk even if every screen starts another.
            for (int screen = 1; activity != null && screen <= 10; screen++) {
                // Advancing the looper's clock lets posts delayed by up to 5 s run before the
                // screen is recorded.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                show(activity, screen);
                Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
                // A missing intent or one without a component ends the loop. Otherwise the class
                // named in the intent is built with that intent.
                activity = next == null || next.getComponent() == null ? null : (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            stands.stop();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        // Only the latest dialog counts, and only while it is showing. A dismissed one falls back
        // to the activity window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        // The activity's texts come first. A showing dialog's texts follow after " | dialog:".
        collect(activity.getWindow().getDecorView(), texts);
        if (root != activity.getWindow().getDecorView()) collect(root, texts.append(" | dialog:"));
        System.out.println("SCREEN " + screen + ": " + activity.getClass().getSimpleName() + texts);
        // The picture covers the activity window alone; a dialog has its own window and so is not
        // in the bitmap.
        View view = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view under the w360dp-h740dp qualifier. A zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Named by screen number and activity simple name, e.g. 1-ActivityAppLoading.png. A rerun
        // overwrites the file of the same name.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        // Unlike Stands.texts, empty TextViews are left out, and each text is preceded by a space.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
