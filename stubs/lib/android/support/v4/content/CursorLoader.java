// Stand-in for android.support.v4.content.CursorLoader: the real name over the obfuscated base
// android.support.v4.content.i, which does the work.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

public class CursorLoader extends i {
    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
