// Stand-in for android.support.v4.app.FragmentManager under its ProGuard name (android.support.v4.b.r): keeps the
// fragments of an activity (or of a parent fragment), puts their views into container views, moves them through the
// lifecycle with their host, runs committed transactions on the main thread and keeps the back stack.
package android.support.v4.b;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import java.util.ArrayList;
import java.util.List;

public abstract class r {
    private final FragmentActivity mHost;
    final m mParent;
    ArrayList<m> mActive;
    final ArrayList<x> mBackStack = new ArrayList<>();
    final ArrayList<Runnable> mPending = new ArrayList<>();
    int mState;
    boolean mExecuting;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    final Runnable mExec = this::execPendingActions;

    protected r(FragmentActivity host, m parent) {
        mHost = host;
        mParent = parent;
    }

    FragmentActivity host() { return mParent != null ? mParent.mActivity : mHost; }

    public FragmentTransaction a() { return new FragmentTransaction((android.support.v4.app.FragmentManager) this); }
    public FragmentTransaction beginTransaction() { return a(); }

    public m a(int id) {
        if (mActive == null) return null;
        for (int i = mActive.size() - 1; i >= 0; i--) {
            m f = mActive.get(i);
            if (f != null && f.mAdded && f.mContainerId == id) return f;
        }
        return null;
    }

    public m a(String tag) {
        if (mActive == null || tag == null) return null;
        for (int i = mActive.size() - 1; i >= 0; i--) {
            m f = mActive.get(i);
            if (f != null && tag.equals(f.mTag)) return f;
        }
        return null;
    }

    public m findFragmentById(int id) { return a(id); }
    public m findFragmentByTag(String tag) { return a(tag); }

    /** popBackStack(): done on the main thread, like a commit. */
    public void c() { enqueue(this::popNow); }

    public int e() { return mBackStack.size(); }

    /** getFragments(): the active list itself, null until a fragment was added. */
    public List<m> f() { return mActive; }

    @SuppressWarnings("rawtypes")
    public List getFragments() { return f(); }

    // ---- machinery ----

    void enqueue(Runnable action) {
        mPending.add(action);
        mHandler.removeCallbacks(mExec);
        mHandler.post(mExec);
    }

    public void execPendingActions() {
        if (mExecuting) return;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) {
                ArrayList<Runnable> todo = new ArrayList<>(mPending);
                mPending.clear();
                for (Runnable action : todo) action.run();
            }
        } finally {
            mExecuting = false;
        }
    }

    boolean popNow() {
        execPendingActions();
        if (mBackStack.isEmpty()) return false;
        x record = mBackStack.remove(mBackStack.size() - 1);
        record.undo();
        return true;
    }

    void addFragment(m f) {
        if (mActive == null) mActive = new ArrayList<>();
        if (!mActive.contains(f)) mActive.add(f);
        f.mAdded = true;
        f.mRemoving = false;
        f.mDetached = false;
        moveToState(f, mState);
    }

    void removeFragment(m f, boolean keep) {
        f.mAdded = false;
        f.mRemoving = true;
        if (keep) {
            moveToState(f, m.CREATED);
        } else {
            moveToState(f, m.INITIALIZING);
            if (mActive != null) mActive.remove(f);
        }
    }

    /** Used by the pager adapter: the fragment keeps its place but loses its view. */
    void detachFragment(m f) {
        f.mDetached = true;
        moveToState(f, m.CREATED);
    }

    void attachFragment(m f) {
        f.mDetached = false;
        f.mAdded = true;
        moveToState(f, mState);
    }

    /** Moves the manager and every fragment it holds to a state. */
    public void dispatchState(int state) {
        mState = state;
        if (state > m.CREATED) execPendingActions();
        if (mActive == null) return;
        for (m f : new ArrayList<>(mActive)) {
            if (f != null) moveToState(f, state);
        }
    }

    void moveToState(m f, int target) {
        if (!f.mAdded || f.mDetached) target = Math.min(target, m.CREATED);
        if (!f.mAdded && !f.mDetached && !f.mRemoving) target = m.INITIALIZING;
        if (f.mRemoving && target > m.CREATED) target = m.CREATED;
        while (f.mState < target) {
            switch (f.mState) {
                case m.INITIALIZING:
                    f.mManager = this;
                    f.mActivity = host();
                    f.mState = m.CREATED;
                    f.dispatchAttach(f.mActivity);
                    if (mParent == null) f.mActivity.a(f);
                    f.dispatchCreate(f.mSavedState);
                    if (f.mChild != null) f.mChild.dispatchState(m.CREATED);
                    break;
                case m.CREATED:
                    createView(f);
                    f.mSavedState = null;
                    f.mState = m.VIEW_CREATED;
                    if (f.mChild != null) f.mChild.dispatchState(m.VIEW_CREATED);
                    break;
                case m.VIEW_CREATED:
                    f.mState = m.STARTED;
                    f.dispatchStart();
                    if (f.mLoaderManager != null) f.mLoaderManager.doStart();
                    if (f.mChild != null) f.mChild.dispatchState(m.STARTED);
                    break;
                default:
                    f.mState = m.RESUMED;
                    f.dispatchResume();
                    if (f.mChild != null) f.mChild.dispatchState(m.RESUMED);
                    break;
            }
        }
        while (f.mState > target) {
            switch (f.mState) {
                case m.RESUMED:
                    if (f.mChild != null) f.mChild.dispatchState(m.STARTED);
                    f.mState = m.STARTED;
                    f.dispatchPause();
                    break;
                case m.STARTED:
                    if (f.mChild != null) f.mChild.dispatchState(m.VIEW_CREATED);
                    f.mState = m.VIEW_CREATED;
                    f.dispatchStop();
                    if (f.mLoaderManager != null) f.mLoaderManager.doStop();
                    break;
                case m.VIEW_CREATED:
                    if (f.mChild != null) f.mChild.dispatchState(m.CREATED);
                    f.mState = m.CREATED;
                    destroyView(f);
                    break;
                default:
                    if (f.mChild != null) f.mChild.dispatchState(m.INITIALIZING);
                    f.mState = m.INITIALIZING;
                    f.dispatchDestroy();
                    if (f.mLoaderManager != null) f.mLoaderManager.doDestroy();
                    f.mLoaderManager = null;
                    f.mChild = null;
                    f.mActivity = null;
                    f.mManager = null;
                    break;
            }
        }
    }

    void createView(m f) {
        ViewGroup container = f.mContainer;
        if (container == null && f.mContainerId != 0) {
            View found = mParent == null ? host().findViewById(f.mContainerId)
                    : mParent.mView == null ? null : mParent.mView.findViewById(f.mContainerId);
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId)
                        + " for fragment " + f);
            }
            container = (ViewGroup) found;
        }
        f.mContainer = container;
        f.mView = f.dispatchCreateView(LayoutInflater.from(host()), container, f.mSavedState);
        if (f.mView != null && container != null) {
            ViewParent parent = f.mView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(f.mView);
            container.addView(f.mView);
        }
    }

    void destroyView(m f) {
        if (f.mView != null && f.mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) f.mView.getParent()).removeView(f.mView);
        }
        f.mView = null;
    }
}
