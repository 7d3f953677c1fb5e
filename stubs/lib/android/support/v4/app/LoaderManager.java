// Stand-in for android.support.v4.app.LoaderManager: the real name over the obfuscated base android.support.v4.b.z,
// which does the work. Real-named LoaderCallbacks are also z.a_2 callbacks, reached through the obfuscated names.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.content.Loader;
import android.support.v4.content.j;

public class LoaderManager extends z {
    public interface LoaderCallbacks<D> extends z.a_2<D> {
        Loader<D> onCreateLoader(int id, Bundle args);
        void onLoadFinished(Loader<D> loader, D data);
        void onLoaderReset(Loader<D> loader);

        @Override
        default j<D> a(int id, Bundle args) { return onCreateLoader(id, args); }

        @Override
        default void a(j<D> loader, D data) { onLoadFinished((Loader<D>) loader, data); }

        @Override
        default void a(j<D> loader) { onLoaderReset((Loader<D>) loader); }
    }
}
