/*
 * Keeps a single user manual on external storage, in a folder named after the package, and opens
 * it in an external PDF viewer. openManual re-extracts the file when it is missing, or when
 * MANUAL_VER or the device language differs from what extractManual last stored under
 * "manualVersion" and "manualLanguage". Both of these methods return without action when storage
 * permission is missing.
 */
package com.soldatra.clicksmartapp.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public enum ManualViewer {
    INSTANCE;

    /**
     * Raising this forces any existing copy to be replaced on the next openManual.
     */
    private static final int MANUAL_VER = 12;

    public void openManual(Context context) {
        if (!Application.checkStoragePermission())
            return;

        File manualFile = new File(Environment.getExternalStorageDirectory().getPath() + '/'
                + Application.getInstance().getPackageName() + "/manual.pdf");
        int manualVersion = PrefsStore.INSTANCE.getInteger("manualVersion");
        String manualLanguage = PrefsStore.INSTANCE.getString("manualLanguage");
        String currentLanguage = Locale.getDefault().getLanguage();

        // If an outdated file cannot be deleted, delete() returns false and the old copy is still
        // opened.
        if (!manualFile.exists()) {
            extractManual();
        } else if ((manualVersion != MANUAL_VER || !currentLanguage.equals(manualLanguage))
                && manualFile.delete()) {
            extractManual();
        }

        if (!manualFile.exists())
            return;
        openPdf(manualFile, context);
    }

    private File extractManual() {
        if (!Application.checkStoragePermission())
            return null;

        File dir = new File(Environment.getExternalStorageDirectory().getPath() + '/'
                + Application.getInstance().getPackageName());
        dir.mkdirs();
        File manual = new File(dir, "manual.pdf");

        FileOutputStream f = null;
        try {
            f = new FileOutputStream(manual);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        byte[] buffer = new byte[1024];
        int bytesRead;

        InputStream ms = Application.getInstance().getResources().openRawResource(getManualResId());
        // Copies in 1 KB chunks. On an IOException, both streams are closed and the partial file
        // is deleted, so openManual finds no file and opens nothing.
        if (f != null) {
            try {
                while ((bytesRead = ms.read(buffer)) != -1) {
                    f.write(buffer, 0, bytesRead);
                }
                ms.close();
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(ms);
                closeQuietly(f);
                manual.delete();
                return null;
            }
        }

        // These keys are what openManual compares against. They are written only after the copy
        // has completed.
        PrefsStore.INSTANCE.setInteger("manualVersion", MANUAL_VER);
        PrefsStore.INSTANCE.setString("manualLanguage", Locale.getDefault().getLanguage());
        return manual;
    }

    /**
     * Returns the English manual for every locale, so a change of device language re-copies the
     * same resource.
     */
    private int getManualResId() {
        int resId;
        resId = R.raw.manual_en;
        return resId;
    }

    /**
     * Expects a non-null argument, which holds at its only call site, and ignores an IOException
     * on close.
     */
    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void openPdf(File manual, Context context) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            fileUri = FileProvider.getUriForFile(context, Application.getInstance().getPackageName() + ".FileAppProvider", manual);
        else
            fileUri = Uri.fromFile(manual);

        target.setDataAndType(fileUri, "application/pdf");
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Both catch branches show the same toast, so any launch failure, not just a missing
        // viewer, ends with that message.
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Application.getInstance(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
        } catch (Exception ex){
            Toast.makeText(Application.getInstance(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
        }
    }
}
