// Stand-in for android.support.v4.app.FragmentManager: the real name over the obfuscated base
// android.support.v4.b.r, which does the work.
package android.support.v4.app;

import android.support.v4.b.m;
import android.support.v4.b.r;

public class FragmentManager extends r {
    /** The manager of an activity (parent null) or the child manager of a fragment. */
    public FragmentManager(FragmentActivity host, m parent) {
        super(host, parent);
    }

    public int getBackStackEntryCount() { return e(); }
}
