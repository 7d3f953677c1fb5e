package com.soldatra.clicksmartapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.activity.ActivityRoomMain;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.network.CloudRPCProtocol;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudStub;
import stubs.elan.ElanStub;

/** Starts the controller and cloud stand-ins on 127.0.0.1, the cloud where the app's settings point. */
public class Stands {

    public final ElanStub elan;
    public final CloudStub cloud;

    private Stands(ElanStub elan, CloudStub cloud) {
        this.elan = elan;
        this.cloud = cloud;
    }

    public static Stands start() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", CloudStub.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudStub.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        int cloudPort = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.cloud_ip_port)).getPort();
        return new Stands(ElanStub.start(0), startCloud(cloudPort));
    }

    /** Clears the app's preferences first (they outlive a test in the class's statics). */
    public static Stands startClean() throws Exception {
        PrefsStore.INSTANCE.clear();
        return start();
    }

    /** The cloud port is fixed by the app's settings, so a run waits while another run on this machine holds it. */
    private static CloudStub startCloud(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(100)) {
            try {
                return CloudStub.startTls(port);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** Runs the main looper until the condition holds (background replies land there); false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Like waitFor, and moves the main looper's clock on as well, so the app's delayed posts come due. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, millis);
    }

    /** The next screen the app opens (the permission request is a started activity without a component), running the cloud requests meanwhile when withCloud. */
    public static Intent nextScreen(boolean withCloud) throws InterruptedException {
        Intent[] next = new Intent[1];
        assertTrue(until(() -> {
            if (withCloud) runCloud();
            return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && next[0].getComponent() != null;
        }, 10000));
        return next[0];
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits first for the loads still running: a late one could hand this test's database to the next test. */
    public void stop() {
        for (long end = System.currentTimeMillis() + 10_000; loading() && System.currentTimeMillis() < end; ) LockSupport.parkNanos(10_000_000);
        elan.stop();
        cloud.stop();
    }

    private static boolean loading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) if (frame.getClassName().endsWith("AsyncTaskLoader$Task")) return true;
        }
        return false;
    }

    /** The controller stand-in as the selected eLAN row of the app's table, as the eLAN list's checkbox puts it. */
    public Device3 addElan() {
        return addElan(elan);
    }

    public static Device3 addElan(ElanStub box) {
        Device3 d = new Device3();
        d.ip = "127.0.0.1";
        d.port = box.port();
        d.mac = box.mac();
        d.label = "Box";
        ElanTable.save(d);
        d.active = true;
        ElanTable.updateSelected(d);
        return ElanTable.getByMacAndCloud(d.mac, false);
    }

    /** Another controller stand-in, its seed with each given text replaced by the one after it. */
    public static ElanStub startElan(String... fromTo) throws Exception {
        String seed;
        try (InputStream in = ElanStub.class.getResourceAsStream("elan-seed.json")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < fromTo.length; i += 2) seed = seed.replace(fromTo[i], fromTo[i + 1]);
        return ElanStub.start(0, seed);
    }

    /** The app's own install from the selected eLANs. */
    public void install() {
        run(new Intent(RuntimeEnvironment.getApplication(), RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install));
    }

    /** Runs a RequestService intent as Android would. */
    public static void run(Intent request) {
        Robolectric.buildIntentService(RequestService.class, request).handleIntent();
    }

    /** Runs the RequestService intents the app has started so far; returns how many ran. */
    public static int runStartedRequests() {
        int n = 0;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(RequestService.class.getName())) {
                run(i);
                n++;
            }
        }
        return n;
    }

    /** The next started service intent of this request type (the ones before it are passed over). */
    public static Intent nextRequest(RequestService.RequestType type) {
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (i.getSerializableExtra("requestType") != type);
        return i;
    }

    /** Runs the cloud requests the app has started, and those their replies start, as the service would. */
    public static void runCloud() {
        idle();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            if (i.getComponent().getClassName().equals(CloudRPCProtocol.class.getName())) {
                Robolectric.buildIntentService(CloudRPCProtocol.class, i).create().handleIntent();
            }
        }
    }

    public static void runCloud(CloudRPCProtocol.CloudMethod method) {
        Robolectric.buildIntentService(CloudRPCProtocol.class, new Intent().putExtra("INTENT_CLOUD_METHOD_REQUEST", method)).create().handleIntent();
    }

    /** The cloud stand-in's account as the app's signed-in row; remember is its "remember password" flag. */
    public static Record account(String password, boolean remember) {
        Record acc = new Record();
        acc.name = "Home";
        acc.description = "user@example.com";
        acc.note = password;
        acc.selected = remember;
        acc.enabled = true;
        CloudAccountTable.saveAccount(acc);
        return acc;
    }

    /** The bodies of the PUTs the controller stand-in got for this device, in order. */
    public List<String> puts(String deviceId) {
        List<String> out = new ArrayList<>();
        String head = "PUT /api/devices/" + deviceId + " ";
        for (String r : elan.requests()) if (r.startsWith(head)) out.add(r.substring(head.length()));
        return out;
    }

    public static ActivityRoomMain openRoom(String label, String id) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityRoomMain.class).putExtra("actualRoom", label)
                .putExtra("actualRoomId", id).putStringArrayListExtra("disconnected", new ArrayList<>());
        return Robolectric.buildActivity(ActivityRoomMain.class, open).setup().get();
    }

    /** The shown texts under the view, each in brackets. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    public static void tap(View view, float x, float y) {
        swipe(view, x, y, y);
    }

    /** A finger's press at one height and lift at another. */
    public static void swipe(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
