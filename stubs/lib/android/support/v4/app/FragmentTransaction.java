// Stand-in for android.support.v4.app.FragmentTransaction: the real name over the obfuscated base
// android.support.v4.b.x, which does the work; adds the real-named members the code calls.
package android.support.v4.app;

import android.support.v4.b.m;
import android.support.v4.b.x;

public class FragmentTransaction extends x {
    public FragmentTransaction(FragmentManager manager) {
        super(manager);
    }

    public FragmentTransaction replace(int containerViewId, m fragment) { return b(containerViewId, fragment); }
    public FragmentTransaction remove(m fragment) { return a(fragment); }
    public int commit() { return b(); }
}
