// Stand-in for ZXing's com.google.zxing.integration.android.IntentIntegrator under the ProGuard member names the app
// calls: starts a barcode scanner app by the com.google.zxing.client.android.SCAN intent and reads its answer.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;

public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;
    /** QR_CODE_TYPES */
    public static final Collection<String> e = Collections.singletonList("QR_CODE");

    private final Activity activity;
    private final Intent intent = new Intent("com.google.zxing.client.android.SCAN");

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** setDesiredBarcodeFormats */
    public void a(Collection<String> formats) {
        intent.putExtra("SCAN_FORMATS", String.join(",", formats));
    }

    /** setPrompt */
    public void a(String prompt) {
        intent.putExtra("PROMPT_MESSAGE", prompt);
    }

    /** setCameraId */
    public void a(int cameraId) {
        intent.putExtra("SCAN_CAMERA_ID", cameraId);
    }

    /** setBeepEnabled */
    public void a(boolean enabled) {
        intent.putExtra("BEEP_ENABLED", enabled);
    }

    /** setBarcodeImageEnabled */
    public void b(boolean enabled) {
        intent.putExtra("BARCODE_IMAGE_ENABLED", enabled);
    }

    /** initiateScan */
    public void c() {
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            Log.w("IntentIntegrator", "no barcode scanner installed", ex);
        }
    }

    /** The scan answer for our request code (contents null when cancelled), else null. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE)
            return null;
        if (resultCode == Activity.RESULT_OK && intent != null)
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
        return new IntentResult(null, null);
    }
}
