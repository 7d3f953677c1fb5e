// Stand-in for android.support.v4.app.FragmentActivity: the real name over the obfuscated base
// android.support.v4.b.n, which does the work; adds the real-named getters.
package android.support.v4.app;

import android.support.v4.b.n;

public class FragmentActivity extends n {
    public FragmentManager getSupportFragmentManager() { return e(); }
    public LoaderManager getSupportLoaderManager() { return f(); }
}
