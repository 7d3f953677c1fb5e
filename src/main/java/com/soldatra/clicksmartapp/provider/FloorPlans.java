/*
 * Keeps AccountInfo entries in the floorplans table, each row holding a name, a url and _id. save
 * writes token into name and email into url, and every reader copies them back the same way, with
 * _id placed in expiresAt. createLoader feeds a CursorLoader whose rows toFloorPlan maps, while
 * findByName and getAllFloorPlans query directly. Rows can be removed all at once or by url.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.AccountInfo;

public class FloorPlans implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + Fields.CONTENT_URL);

    public static void deleteAll() {
        Application.getAppContentResolver().delete(contentUri, null, null);
    }

    /**
     * Insert only, with no existence check, so saving the same token twice leaves two rows with
     * the same name.
     */
    public static void save(AccountInfo myPortalLocation) {
        ContentValues myPortalLocationValues = new ContentValues();
        myPortalLocationValues.put(Fields.NAME,        myPortalLocation.token);
        myPortalLocationValues.put(Fields.URL,         myPortalLocation.email);
        Application.getAppContentResolver().insert(contentUri, myPortalLocationValues);
    }

    public static CursorLoader createLoader(Context context) {
        String[] projection = new String[]{
                Fields.NAME,
                Fields.URL,
                _ID
        };
        // Rows come back ordered by name, ascending.
        String sortOrder = Fields.NAME + " " + "ASC";
        return new CursorLoader(context, contentUri, projection, null, null, sortOrder);
    }

    public static void deleteByUrl(String url) {
        Application.getAppContentResolver().delete(contentUri, Fields.URL + "=?", new String[]{url});
    }

    /**
     * Returns null for a null name or when nothing matches. When several rows share the name, each
     * pass of the loop replaces result, so the record from the last row in cursor order is
     * returned.
     */
    public static AccountInfo findByName(String name) {
        AccountInfo result = null;
        if (name != null){
            String[] projection = new String[]{
                    Fields.NAME,
                    Fields.URL,
                    _ID
            };

            String selection = Fields.NAME + "=?";
            String []args = new String[]{name};
            Cursor c = Application.getAppContentResolver().query(contentUri, projection, selection, args, null);
            try{
                if (c.moveToFirst()) {
                    do {
                        result = new AccountInfo();
                        result.token = c.getString(c.getColumnIndex(Fields.NAME));
                        result.email = c.getString(c.getColumnIndex(Fields.URL));
                        result.expiresAt = c.getLong(c.getColumnIndex(_ID));

                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * One array slot per row, filled by cursor position in the provider's default order; an empty
     * table gives a zero-length array.
     */
    public static AccountInfo[] getAllFloorPlans() {
        String[] projection = new String[]{
                Fields.NAME,
                Fields.URL,
                _ID
        };
        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection, null, null, null);
        AccountInfo[] result = new AccountInfo[cursor.getCount()];
        try{
            if (cursor.moveToFirst()) {
                do {
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.token = cursor.getString(cursor.getColumnIndex(Fields.NAME));
                    accountInfo.email = cursor.getString(cursor.getColumnIndex(Fields.URL));
                    accountInfo.expiresAt = cursor.getLong(cursor.getColumnIndex(_ID));
                    result[cursor.getPosition()] = accountInfo;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Unlike the other readers, this cuts the name at its first dot. For example, "house.v2.png"
     * becomes "house", while an empty name or one with no dot is kept as is.
     */
    public static AccountInfo toFloorPlan(Cursor cursor) {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.expiresAt = cursor.getLong(cursor.getColumnIndex(_ID));
        accountInfo.token = cursor.getString(cursor.getColumnIndex(Fields.NAME));
        accountInfo.email = cursor.getString(cursor.getColumnIndex(Fields.URL));

        if (!TextUtils.isEmpty(accountInfo.token) && accountInfo.token.contains(".")) {
            accountInfo.token = accountInfo.token.substring(0, accountInfo.token.indexOf("."));
        }
        return accountInfo;
    }

    private interface Fields {
        final static String CONTENT_URL = "floorplans";
        final static String NAME = "name";
        final static String URL = "url";
    }
}
