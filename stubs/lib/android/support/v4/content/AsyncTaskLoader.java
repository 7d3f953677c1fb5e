// Stand-in for android.support.v4.content.AsyncTaskLoader: runs loadInBackground() on a worker thread and delivers
// the result on the main thread, dropping results of cancelled or superseded loads through onCanceled(). A load
// forced while a cancelled one still runs starts once that one has finished.
package android.support.v4.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each forced load on a daemon worker thread and passes the result to finish() on the main
 * thread; here cancelLoad() only sets a flag, whereas the library's cancelLoad() can also call
 * cancelLoadInBackground().
 */
public abstract class AsyncTaskLoader<D> extends Loader<D> {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncTaskLoader");
        t.setDaemon(true);
        return t;
    });

    final Handler mHandler = new Handler(Looper.getMainLooper());
    volatile Task mTask;
    Task mCancellingTask;

    final class Task implements Runnable {
        volatile boolean cancelled;

        @Override
        public void run() {
            D data = null;
            try {
                if (!cancelled) data = loadInBackground();
            } catch (RuntimeException e) {
                if (!cancelled) {
                    mHandler.post(() -> { throw e; });
                    return;
                }
            }
            final D result = data;
            mHandler.post(() -> finish(this, result));
        }
    }

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    public void onCanceled(D data) {}

    @Override
    protected void onForceLoad() {
        cancelLoad();
        mTask = new Task();
        if (mCancellingTask == null) EXECUTOR.execute(mTask);
    }

    public boolean cancelLoad() {
        Task task = mTask;
        if (task == null) return false;
        task.cancelled = true;
        mTask = null;
        if (mCancellingTask == null) mCancellingTask = task;
        return true;
    }

    void finish(Task task, D data) {
        if (task != mTask || task.cancelled || isAbandoned()) {
            onCanceled(data);
            if (task == mCancellingTask) {
                mCancellingTask = null;
                if (mTask != null) EXECUTOR.execute(mTask);
            }
            return;
        }
        mTask = null;
        commitContentChanged();
        deliverResult(data);
    }
}
