// Stand-in for android.support.v4.app.FragmentTransaction under its ProGuard name (android.support.v4.b.x): records
// add/replace/remove operations and runs them on the main thread when committed; kept for the back stack when
// addToBackStack was asked, and undone when it is popped.
package android.support.v4.b;

import android.support.v4.app.FragmentTransaction;
import java.util.ArrayList;

public abstract class x {
    static final int ADD = 1, REPLACE = 2, REMOVE = 3;

    static final class Op {
        final int cmd;
        final m fragment;
        final int containerId;
        final ArrayList<m> removed = new ArrayList<>();

        Op(int cmd, m fragment, int containerId) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
        }
    }

    final r mManager;
    final ArrayList<Op> mOps = new ArrayList<>();
    boolean mAddToBackStack;
    boolean mCommitted;

    protected x(r manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, int containerId, m f, String tag) {
        if (tag != null) {
            if (f.mTag != null && !tag.equals(f.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + f + ": was " + f.mTag + " now " + tag);
            }
            f.mTag = tag;
        }
        if (containerId != 0) {
            // A new container id silently replaces the old one here, where the support library
            // throws IllegalStateException for a fragment already placed in a different container.
            f.mContainerId = containerId;
            f.mContainer = null;
        }
        mOps.add(new Op(cmd, f, containerId));
        return (FragmentTransaction) this;
    }

    /** addToBackStack(String) */
    public FragmentTransaction a(String name) {
        // The name is not stored, unlike the support library, which keeps it on the back-stack
        // entry.
        mAddToBackStack = true;
        return (FragmentTransaction) this;
    }

    /** setTransition(int); there are no animations here. */
    public FragmentTransaction a(int transit) {
        return (FragmentTransaction) this;
    }

    public FragmentTransaction a(int containerViewId, m fragment) { return op(ADD, containerViewId, fragment, null); }
    public FragmentTransaction a(m fragment, String tag) { return op(ADD, 0, fragment, tag); }
    public FragmentTransaction a(m fragment) { return op(REMOVE, 0, fragment, null); }
    public FragmentTransaction b(int containerViewId, m fragment) { return op(REPLACE, containerViewId, fragment, null); }
    public FragmentTransaction b(int containerViewId, m fragment, String tag) {
        return op(REPLACE, containerViewId, fragment, tag);
    }

    /** commit() */
    public int b() {
        // No check for saved activity state is made, so c() acts exactly like commit, while the
        // support library's commit throws after onSaveInstanceState.
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        mManager.enqueue(this::run);
        return mAddToBackStack ? mManager.mBackStack.size() : -1;
    }

    /** commitAllowingStateLoss() */
    public int c() { return b(); }

    void run() {
        for (Op op : mOps) {
            switch (op.cmd) {
                case ADD:
                    mManager.addFragment(op.fragment);
                    break;
                case REPLACE:
                    if (mManager.mActive != null) {
                        for (m old : new ArrayList<>(mManager.mActive)) {
                            if (old != null && old != op.fragment && old.mAdded && old.mContainerId == op.containerId) {
                                op.removed.add(old);
                                mManager.removeFragment(old, mAddToBackStack);
                            }
                        }
                    }
                    mManager.addFragment(op.fragment);
                    break;
                default:
                    mManager.removeFragment(op.fragment, mAddToBackStack);
                    break;
            }
        }
        if (mAddToBackStack) mManager.mBackStack.add(this);
    }

    void undo() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            switch (op.cmd) {
                case ADD:
                    mManager.removeFragment(op.fragment, false);
                    break;
                case REPLACE:
                    mManager.removeFragment(op.fragment, false);
                    for (m old : op.removed) mManager.addFragment(old);
                    break;
                default:
                    mManager.addFragment(op.fragment);
                    break;
            }
        }
    }
}
