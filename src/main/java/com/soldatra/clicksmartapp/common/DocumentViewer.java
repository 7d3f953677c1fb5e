/*
 * Copies a bundled PDF resource into a folder named after the package on external storage and
 * hands it to an external PDF viewer. showDocument decides whether the stored copy is current by
 * comparing TERMS_VER and the device language with values kept in PrefsStore under keys suffixed
 * with the file name. extractDocument rewrites the file and records those values, and openPdf
 * launches the viewer. showDocument and extractDocument return without action when storage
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

public enum DocumentViewer {
    INSTANCE;

    /**
     * The version and language are recorded per file name, so extracting one document marks only
     * that one as current.
     */
    private static final int TERMS_VER = 3;

    /**
     * If the stored copy is outdated but cannot be deleted, the old file is opened. If extraction
     * leaves no file, nothing is opened and no message is shown.
     */
    public void showDocument(Context context, String fileName) {
        if (!Application.checkStoragePermission())
            return;

        File manualFile = new File(Environment.getExternalStorageDirectory().getPath() + '/'
                + Application.getInstance().getPackageName() + "/" + fileName);
        // Missing keys read as 0 and "", so a file left over after the preferences are cleared
        // counts as outdated and is replaced.
        int manualVersion = PrefsStore.INSTANCE.getInteger("TermsVersion" + fileName);
        String manualLanguage = PrefsStore.INSTANCE.getString("TermsLanguage" + fileName);
        String currentLanguage = Locale.getDefault().getLanguage();

        if (!manualFile.exists()) {
            extractDocument(fileName);
        } else if ((manualVersion != TERMS_VER || !currentLanguage.equals(manualLanguage))
                && manualFile.delete()) {
            extractDocument(fileName);
        }

        if (!manualFile.exists())
            return;

        openPdf(manualFile, context);
    }

    private File extractDocument(String fileName) {
        if (!Application.checkStoragePermission())
            return null;

        File dir = new File(Environment.getExternalStorageDirectory().getPath() + '/'
                + Application.getInstance().getPackageName());
        dir.mkdirs();
        File manual = new File(dir, fileName);

        FileOutputStream f = null;
        try {
            // Creates or truncates the target file. If that fails, null is returned before any
            // resource is opened.
            f = new FileOutputStream(manual);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        byte[] buffer = new byte[1024];
        int bytesRead;

        InputStream ms = Application.getInstance().getResources().openRawResource(getRawResId(fileName));
        // If the copy fails, the partial file is removed and the version and language are not
        // recorded.
        if (f != null) {
            boolean copied = false;
            try {
                while ((bytesRead = ms.read(buffer)) != -1) {
                    f.write(buffer, 0, bytesRead);
                }
                ms.close();
                f.close();
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(ms);
                closeQuietly(f);
            }
            if (!copied) {
                manual.delete();
                return null;
            }
        }

        PrefsStore.INSTANCE.setInteger("TermsVersion" + fileName, TERMS_VER);
        PrefsStore.INSTANCE.setString("TermsLanguage" + fileName, Locale.getDefault().getLanguage());

        return manual;
    }

    /**
     * Matches the name ignoring case. "tos.pdf" and "tos_pp.pdf" have their own resources, and any
     * other name falls back to R.raw.pp.
     */
    private int getRawResId(String fileName) {
        int resId;

        if (fileName.equalsIgnoreCase("tos.pdf")) {
            resId = R.raw.tos;
        }else if (fileName.equalsIgnoreCase("tos_pp.pdf")) {
            resId = R.raw.tos_pp;
        } else {
            resId = R.raw.pp;
        }

        return resId;
    }

    /**
     * Ignores null and swallows IOException, so cleanup in the finally block cannot change the
     * outcome of the copy.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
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
        // Lets the viewer read the content URI without needing storage permission of its own.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Application.getInstance(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
        } catch (Exception ex){
            Toast.makeText(Application.getInstance(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
        }
    }
}
