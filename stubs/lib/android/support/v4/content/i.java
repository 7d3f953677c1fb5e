// Stand-in for android.support.v4.content.CursorLoader under its ProGuard name (android.support.v4.content.i):
// queries the ContentResolver off the main thread, keeps the cursor observed and reloads when its content changes.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * This stub runs the query without a CancellationSignal, so cancelLoad cannot interrupt a query
 * that is already running, unlike the library's CursorLoader, which passes one and cancels it.
 */
public class i extends AsyncTaskLoader<Cursor> {
    final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    final Uri mUri;
    final String[] mProjection;
    final String mSelection;
    final String[] mSelectionArgs;
    final String mSortOrder;
    Cursor mCursor;

    public i(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
        if (cursor != null) {
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) cursor.close();
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        if (isStarted()) super.deliverResult(cursor);
        if (old != null && old != cursor && !old.isClosed()) old.close();
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) deliverResult(mCursor);
        if (takeContentChanged() || mCursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) mCursor.close();
        mCursor = null;
    }
}
