// Stand-in for android.support.v4.content.Loader under its ProGuard name (android.support.v4.content.j): the loader
// state machine (start, stop, reset, abandon, content-changed) that LoaderManager drives and that reports its
// results to the manager's listener.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

public class j<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(j<D> loader, D data);
    }

    /** Reloads the loader when the observed content changes. */
    public final class ForceLoadContentObserver extends ContentObserver {
        public ForceLoadContentObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public boolean deliverSelfNotifications() { return true; }

        @Override
        public void onChange(boolean selfChange) { onContentChanged(); }
    }

    int mId;
    OnLoadCompleteListener<D> mListener;
    final Context mContext;
    boolean mStarted, mAbandoned, mReset = true, mContentChanged, mProcessingChange;

    public j(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() { return mContext; }
    public int getId() { return mId; }

    /** getId() */
    public int n() { return mId; }

    /** stopLoading(), called by the app once it has taken the data it needed. */
    public void u() { stopLoading(); }

    /** onStopLoading() */
    public void j() { onStopLoading(); }

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        // This stub replaces any listener already registered, where the library's Loader throws
        // IllegalStateException if one is already set.
        mId = id;
        mListener = listener;
    }

    public void unregisterListener(OnLoadCompleteListener<D> listener) {
        // A null or different listener is ignored silently here, where the library's Loader throws
        // when no listener or the wrong listener is unregistered.
        if (mListener == listener) mListener = null;
    }

    public void deliverResult(D data) {
        if (mListener != null) mListener.onLoadComplete(this, data);
    }

    public boolean isStarted() { return mStarted; }
    public boolean isAbandoned() { return mAbandoned; }
    public boolean isReset() { return mReset; }

    public final void startLoading() {
        mStarted = true;
        mReset = false;
        mAbandoned = false;
        onStartLoading();
    }

    protected void onStartLoading() {}

    public void forceLoad() { onForceLoad(); }

    protected void onForceLoad() {}

    public void stopLoading() {
        mStarted = false;
        onStopLoading();
    }

    protected void onStopLoading() {}

    public void reset() {
        onReset();
        mReset = true;
        mStarted = false;
        mAbandoned = false;
        mContentChanged = false;
        mProcessingChange = false;
    }

    protected void onReset() {}

    public boolean takeContentChanged() {
        boolean changed = mContentChanged;
        mContentChanged = false;
        mProcessingChange |= changed;
        return changed;
    }

    public void commitContentChanged() { mProcessingChange = false; }

    public void onContentChanged() {
        if (mStarted) forceLoad();
        else mContentChanged = true;
    }
}
