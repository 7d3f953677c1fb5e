package com.soldatra.clicksmartapp;

import android.net.Uri;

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
        return new Stands(ElanStub.start(0), CloudStub.startTls(cloudPort));
    }

    public void stop() {
        elan.stop();
        cloud.stop();
    }
}
