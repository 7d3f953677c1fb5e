// Stand-in for android.support.v4.app.LoaderManager under its ProGuard name (android.support.v4.b.z), with its
// LoaderCallbacks as z.a_2 (and z.a): keeps the loaders of an activity or fragment by id, starts and stops them with
// their host and hands their results to the callbacks on the main thread.
package android.support.v4.b;

import android.os.Bundle;
import android.support.v4.content.j;
import android.util.SparseArray;

public abstract class z {
    /** LoaderCallbacks: onCreateLoader, onLoadFinished, onLoaderReset. */
    public interface a_2<D> {
        j<D> a(int id, Bundle args);
        void a(j<D> loader, D data);
        void a(j<D> loader);
    }

    public interface a<D> extends a_2<D> {}

    final class Info implements j.OnLoadCompleteListener<Object> {
        final int id;
        a_2<Object> callbacks;
        final j<Object> loader;
        boolean haveData;
        Object data;

        Info(int id, a_2<Object> callbacks, j<Object> loader) {
            this.id = id;
            this.callbacks = callbacks;
            this.loader = loader;
        }

        @Override
        public void onLoadComplete(j<Object> l, Object d) {
            if (mLoaders.get(id) != this) return;
            haveData = true;
            data = d;
            if (mStarted) callbacks.a(l, d);
        }

        void destroy() {
            loader.unregisterListener(this);
            if (haveData) callbacks.a(loader);
            loader.reset();
        }
    }

    final SparseArray<Info> mLoaders = new SparseArray<>();
    boolean mStarted;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Info create(int id, Bundle args, a_2 callbacks) {
        j<Object> loader = callbacks.a(id, args);
        if (loader == null) throw new IllegalArgumentException("onCreateLoader returned null for id " + id);
        Info info = new Info(id, callbacks, loader);
        mLoaders.put(id, info);
        loader.registerListener(id, info);
        if (mStarted) loader.startLoading();
        return info;
    }

    /** initLoader(int,Bundle,LoaderCallbacks) */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <D> j<D> a(int id, Bundle args, a_2<D> callbacks) {
        Info info = mLoaders.get(id);
        if (info == null) return (j) create(id, args, callbacks).loader;
        info.callbacks = (a_2) callbacks;
        if (info.haveData && mStarted) info.callbacks.a(info.loader, info.data);
        return (j) info.loader;
    }

    public <D> j<D> initLoader(int id, Bundle args, a_2<D> callbacks) { return a(id, args, callbacks); }

    /** restartLoader(int,Bundle,LoaderCallbacks) */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <D> j<D> b(int id, Bundle args, a_2<D> callbacks) {
        // The old loader is destroyed at once, calling onLoaderReset if it had data, while the
        // support library keeps it as an inactive loader until the new one delivers.
        a(id);
        return (j) create(id, args, callbacks).loader;
    }

    /** destroyLoader(int) */
    public void a(int id) {
        Info info = mLoaders.get(id);
        if (info == null) return;
        mLoaders.remove(id);
        info.destroy();
    }

    public void destroyLoader(int id) { a(id); }

    /** getLoader(int) */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <D> j<D> b(int id) {
        Info info = mLoaders.get(id);
        return info == null ? null : (j) info.loader;
    }

    void doStart() {
        if (mStarted) return;
        mStarted = true;
        for (int k = 0; k < mLoaders.size(); k++) mLoaders.valueAt(k).loader.startLoading();
    }

    void doStop() {
        if (!mStarted) return;
        mStarted = false;
        for (int k = 0; k < mLoaders.size(); k++) mLoaders.valueAt(k).loader.stopLoading();
    }

    void doDestroy() {
        doStop();
        for (int k = mLoaders.size() - 1; k >= 0; k--) {
            Info info = mLoaders.valueAt(k);
            mLoaders.removeAt(k);
            info.destroy();
        }
    }
}
