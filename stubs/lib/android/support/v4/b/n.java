// Stand-in for android.support.v4.app.FragmentActivity under its ProGuard name (android.support.v4.b.n): a platform
// Activity that owns a fragment manager and a loader manager and forwards its own lifecycle, activity results and
// the back key to them.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.util.SparseArray;
import java.util.ArrayList;

public abstract class n extends Activity {
    final r mFragments = new FragmentManager((FragmentActivity) this, null);
    z mLoaderManager;
    final SparseArray<m> mResultFragments = new SparseArray<>();
    int mNextResultKey;

    /** getSupportFragmentManager() */
    public FragmentManager e() { return (FragmentManager) mFragments; }

    /** getSupportLoaderManager() */
    public LoaderManager f() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
            if (mFragments.mState >= m.STARTED) mLoaderManager.doStart();
        }
        return (LoaderManager) mLoaderManager;
    }

    /** onAttachFragment(Fragment) */
    public void a(m fragment) {}

    public void startActivityFromFragment(m fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        // Request codes with bits above the low 16 are silently cut to those bits here, while the
        // support library throws IllegalArgumentException for them.
        int key = ++mNextResultKey & 0x7fff;
        mResultFragments.put(key, fragment);
        startActivityForResult(intent, (key << 16) + (requestCode & 0xffff));
    }

    /** A layout's <fragment class=...> tag: a frame with the tag's id that holds the fragment's view. */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Only a class attribute with no namespace is read, not android:name as in the support
        // library, and the fragment's view goes inside a new FrameLayout instead of being returned
        // as the tag's own view.
        String cls = attrs.getAttributeValue(null, "class");
        if (!"fragment".equals(name) || cls == null) return super.onCreateView(parent, name, context, attrs);
        FrameLayout box = new FrameLayout(context, attrs);
        m f = m.a(this, cls);
        f.mContainerId = box.getId();
        f.mContainer = box;
        mFragments.addFragment(f);
        return box;
    }

    private static final String FRAGMENTS = "android:support:fragments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Bundle> saved = savedInstanceState == null ? null : savedInstanceState.getParcelableArrayList(FRAGMENTS);
        if (saved != null) {
            for (Bundle b : saved) {
                m f = m.a(this, b.getString("class"), b.getBundle("args"));
                f.mContainerId = b.getInt("id");
                f.mTag = b.getString("tag");
                f.mSavedState = b.getBundle("state");
                mFragments.addFragment(f);
            }
        }
        mFragments.dispatchState(m.CREATED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFragments.execPendingActions();
        // Only added, non-detached fragments are saved, each as class, arguments, container id,
        // tag and state; the back stack is not saved, unlike the support library, which restores
        // it along with the fragments.
        ArrayList<Bundle> saved = new ArrayList<>();
        if (mFragments.mActive != null) {
            for (m f : mFragments.mActive) {
                if (f == null || !f.mAdded || f.mDetached) continue;
                Bundle b = new Bundle();
                b.putString("class", f.getClass().getName());
                b.putBundle("args", f.mArguments);
                b.putInt("id", f.mContainerId);
                b.putString("tag", f.mTag);
                Bundle state = new Bundle();
                f.e(state);
                b.putBundle("state", state);
                saved.add(b);
            }
        }
        outState.putParcelableArrayList(FRAGMENTS, saved);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatchState(m.VIEW_CREATED);
        mFragments.dispatchState(m.STARTED);
        if (mLoaderManager != null) mLoaderManager.doStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchState(m.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(m.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(m.VIEW_CREATED);
        if (mLoaderManager != null) mLoaderManager.doStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(m.INITIALIZING);
        if (mLoaderManager != null) mLoaderManager.doDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int key = requestCode >> 16;
        if (key != 0) {
            m fragment = mResultFragments.get(key);
            mResultFragments.remove(key);
            if (fragment != null) fragment.a(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popNow()) super.onBackPressed();
    }
}
