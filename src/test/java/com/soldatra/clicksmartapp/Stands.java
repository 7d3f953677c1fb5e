package com.soldatra.clicksmartapp;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.util.function.BooleanSupplier;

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

    public void stop() {
        elan.stop();
        cloud.stop();
    }
}
