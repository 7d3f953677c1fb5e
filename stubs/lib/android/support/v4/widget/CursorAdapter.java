// Stand-in for android.support.v4.widget.CursorAdapter: the real name over the obfuscated base
// android.support.v4.widget.g; subclasses give either the real newView/bindView or the obfuscated a(..) members.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public abstract class CursorAdapter extends g {
    public CursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View a(Context context, Cursor cursor, ViewGroup parent) {
        throw new UnsupportedOperationException("newView not implemented");
    }

    @Override
    public void a(View view, Context context, Cursor cursor) {
        throw new UnsupportedOperationException("bindView not implemented");
    }
}
