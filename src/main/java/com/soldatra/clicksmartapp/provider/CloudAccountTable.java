/*
 * Keeps saved cloud accounts in the cloud_accounts table and marks which one is currently
 * selected. Record fields carry the columns under other names: description is the username, note
 * the password, selected the rememberPass flag, enabled the isSelected flag and updatedAt the row
 * id, and readAccount applies the same mapping when reading. saveAccount treats username as the
 * key, updating the matching row or inserting a new one. selectAccount moves the selected flag by
 * first clearing the row getSelectedId finds and then setting the requested row.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.Record;

import java.util.ArrayList;
import java.util.List;

public class CloudAccountTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.authority + "/cloud_accounts");

    public static void saveAccount(Record record) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", record.name);
        //userName
        contentValues.put("username", record.description);
        //password
        contentValues.put("password", record.note);
        // Booleans go in through ContentValues; readAccount later treats any stored value above
        // zero as true.
        contentValues.put("rememberPass", record.selected);
        contentValues.put("isSelected", record.enabled);

        // accountExists looks the username up first; with a match every row having that username
        // is updated, otherwise a new row is inserted.
        if (accountExists(record)) {
            Application.getAppContentResolver().update(CONTENT_URI, contentValues, "username =?", new String[]{record.description});
        } else {
            Application.getAppContentResolver().insert(CONTENT_URI, contentValues);
        }
    }

    /**
     * Returns all accounts from database
     *
     * @return list
     */
    public static List<Record> getAllAccounts() {
        List<Record> list = new ArrayList<Record>();
        // An empty table gives an empty list, and a null cursor is treated the same way.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"_id", "name", "username", "password", "rememberPass", "isSelected"}, null, null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(readAccount(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the last selected account
     *
     * @return record
     */
    public static Record getSelectedAccount() {
        Record r = null;
        // Every row flagged isSelected =1 is read in turn and only the last one is kept, so the
        // result is null when no row is flagged.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"_id", "name", "username", "password", "rememberPass", "isSelected"}, "isSelected =1",
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                r = readAccount(cursor);
            }
            cursor.close();
        }
        return r;
    }

    /**
     * Looks up an account by username
     *
     * @return record
     */
    public static Record getAccountByUsername(String username) {
        Record r = null;
        // As in getSelectedAccount, the last matching row wins and null means no account has this
        // username.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"_id", "name", "username", "password", "rememberPass", "isSelected"}, "username =?",
                new String[]{username}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                r = readAccount(cursor);
            }
            cursor.close();
        }
        return r;
    }

    public static Record getAccountById(long id) {
        Record r = null;
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"_id", "name", "username", "password", "rememberPass", "isSelected"}, "_id =?",
                new String[]{String.valueOf(id)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                r = readAccount(cursor);
            }
            cursor.close();
        }
        return r;
    }

    public static Record readAccount(Cursor cursor) {
        Record r = new Record();
        // The _id column is optional, so cursors built without it still read; updatedAt then keeps
        // its default.
        if (cursor.getColumnIndex("_id") != -1) {
            r.updatedAt = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        r.name = cursor.getString(cursor.getColumnIndex("name"));
        r.description = cursor.getString(cursor.getColumnIndex("username"));
        r.note = cursor.getString(cursor.getColumnIndex("password"));
        // Any positive integer counts as true for both flags.
        r.selected = cursor.getInt(cursor.getColumnIndex("rememberPass")) > 0;
        r.enabled = cursor.getInt(cursor.getColumnIndex("isSelected")) > 0;
        return r;
    }

    public static long getSelectedId() {
        // Only the first flagged row is used; -1 means no account is flagged, which selectAccount
        // checks before clearing.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"_id"}, "isSelected=1", null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    public static void selectAccount(long id) {

        // Example: if row 3 is selected and selectAccount(7) is called, row 3 is set to false and
        // then row 7 to true; when nothing was selected, getSelectedId returns -1 and only row 7
        // is updated.
        long prev = getSelectedId();
        if (prev >= 0) {
            setSelected(false, prev);
        }
        setSelected(true, id);

    }

    public static void setSelected(boolean selected, long id) {
        ContentValues cv = new ContentValues();
        cv.put("isSelected", selected);
        // The id is placed directly into the selection string rather than passed as a bound
        // argument.
        Application.getAppContentResolver().update(CONTENT_URI, cv,
                "_id=" + id, null);
    }

    /**
     * Queries all columns only to learn whether at least one row has this username; the cursor is
     * closed on both branches.
     */
    private static boolean accountExists(Record r) {
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI, null, "username =?",
                new String[]{r.description}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
        return false;
    }

    public static void deleteAllAccounts() {
        Application.getAppContentResolver().delete(CONTENT_URI, null, null);
    }

    public static void deleteByUsername(String username) {
        Application.getAppContentResolver().delete(CONTENT_URI, "username =?", new String[]{username});
    }
}
