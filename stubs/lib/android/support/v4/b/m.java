// Stand-in for android.support.v4.app.Fragment under its ProGuard name (android.support.v4.b.m): a plain object owned
// by the stand-in fragment manager r, which drives it through the obfuscated lifecycle a(Activity), a(Bundle),
// a(LayoutInflater,ViewGroup,Bundle), f(), u(), v(), g(), w(). It has no onStart()/onStop() of its own.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class m {
    static final int INITIALIZING = 0, CREATED = 1, VIEW_CREATED = 2, STARTED = 3, RESUMED = 4;

    int mState = INITIALIZING;
    r mManager;
    r mChild;
    FragmentActivity mActivity;
    z mLoaderManager;
    Bundle mArguments;
    Bundle mSavedState;
    int mContainerId;
    ViewGroup mContainer;
    String mTag;
    View mView;
    boolean mAdded, mRemoving, mDetached;

    public static m a(Context context, String name) {
        return a(context, name, null);
    }

    public static m a(Context context, String name, Bundle args) {
        try {
            m f = (m) Class.forName(name, true, context.getClassLoader()).getConstructor().newInstance();
            if (args != null) {
                args.setClassLoader(f.getClass().getClassLoader());
                f.g(args);
            }
            return f;
        } catch (ReflectiveOperationException e) {
            // Failures come out as a plain RuntimeException, where the support library throws
            // Fragment.InstantiationException.
            throw new RuntimeException("Unable to instantiate fragment " + name, e);
        }
    }

    // lifecycle, overridden by the app
    public void a(Activity activity) {}
    public void a(Bundle savedInstanceState) {}
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void f() {}
    public void u() {}
    public void v() {}
    public void g() {}
    public void w() {}
    public void e(Bundle outState) {}
    public void a(int requestCode, int resultCode, Intent data) {}

    // hooks the manager calls; the real-named subclasses add their real callbacks here
    protected void dispatchAttach(Activity activity) { a(activity); }
    protected void dispatchCreate(Bundle state) { a(state); }
    protected View dispatchCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return a(inflater, container, state);
    }
    protected void dispatchStart() { f(); }
    protected void dispatchResume() { u(); }
    protected void dispatchPause() { v(); }
    protected void dispatchStop() { g(); }
    protected void dispatchDestroy() { w(); }

    /**
     * Without an activity this fails with a NullPointerException; the support library throws
     * IllegalStateException for an unattached fragment.
     */
    public void a(Intent intent) { mActivity.startActivity(intent); }
    public void a(Intent intent, int requestCode) { mActivity.startActivityFromFragment(this, intent, requestCode); }
    public final String a(int resId) { return l().getString(resId); }
    public final String a(int resId, Object... formatArgs) { return l().getString(resId, formatArgs); }
    public void g(Bundle args) { mArguments = args; }
    public final Bundle j() { return mArguments; }
    public final FragmentActivity k() { return mActivity; }
    public final Resources l() {
        if (mActivity == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        return mActivity.getResources();
    }
    public final FragmentManager m() { return (FragmentManager) mManager; }
    public final FragmentManager n() {
        if (mChild == null) {
            mChild = new FragmentManager(mActivity, this);
            mChild.dispatchState(Math.min(mState, RESUMED));
        }
        return (FragmentManager) mChild;
    }
    public final boolean o() { return mActivity != null && mAdded; }
    public final boolean q() { return mRemoving; }
    public final LoaderManager s() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
            if (mState >= STARTED) mLoaderManager.doStart();
        }
        return (LoaderManager) mLoaderManager;
    }
    public final View t() { return mView; }

    // the same members under their real names
    public final FragmentActivity getActivity() { return mActivity; }
    public final Bundle getArguments() { return mArguments; }
    /**
     * Sets the arguments with no state check, unlike the support library, which can throw
     * IllegalStateException once the fragment is active or its state is saved.
     */
    public void setArguments(Bundle args) { g(args); }
    public final FragmentManager getFragmentManager() { return m(); }
    public final FragmentManager getChildFragmentManager() { return n(); }
    public final LoaderManager getLoaderManager() { return s(); }
    public final Resources getResources() { return l(); }
    public final String getString(int resId) { return a(resId); }
    public final String getString(int resId, Object... formatArgs) { return a(resId, formatArgs); }
    public final View getView() { return mView; }
    public final boolean isAdded() { return o(); }
    public void startActivity(Intent intent) { a(intent); }
}
