// Stand-in for android.support.v4.widget.CursorAdapter under its ProGuard name (android.support.v4.widget.g): handed
// on to the platform CursorAdapter; a(Context,Cursor,ViewGroup) = newView, a(View,Context,Cursor) = bindView,
// b(Cursor) = swapCursor.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public abstract class g extends android.widget.CursorAdapter {
    @SuppressWarnings("deprecation")
    public g(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public abstract View a(Context context, Cursor cursor, ViewGroup parent);

    public abstract void a(View view, Context context, Cursor cursor);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) { return a(context, cursor, parent); }

    @Override
    public void bindView(View view, Context context, Cursor cursor) { a(view, context, cursor); }

    /** swapCursor(Cursor) */
    public Cursor b(Cursor newCursor) { return swapCursor(newCursor); }
}
