// Stand-in for android.support.v4.app.FragmentPagerAdapter under its ProGuard name (android.support.v4.b.v): pages
// are fragments from a(int) (getItem), added to the pager through the fragment manager and detached when off screen.
package android.support.v4.b;

import android.view.View;
import android.view.ViewGroup;

public abstract class v extends android.support.v4.view.aa {
    private final r mManager;

    public v(r manager) {
        mManager = manager;
    }

    /** getItem(int) */
    public abstract m a(int position);

    @Override
    public Object a(View container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        m fragment = mManager.a(tag);
        if (fragment != null) {
            mManager.attachFragment(fragment);
        } else {
            fragment = a(position);
            fragment.mTag = tag;
            fragment.mContainerId = container.getId();
            fragment.mContainer = (ViewGroup) container;
            mManager.addFragment(fragment);
        }
        return fragment;
    }

    @Override
    public void a(View container, int position, Object object) {
        mManager.detachFragment((m) object);
    }

    @Override
    public boolean a(View view, Object object) {
        return ((m) object).t() == view;
    }
}
