// Stand-in for android.support.v4.view.PagerAdapter under its ProGuard name (android.support.v4.view.aa): the page
// source of ViewPager, with b() = getCount(), a(View,int) = instantiateItem, a(View,int,Object) = destroyItem,
// a(View,Object) = isViewFromObject, a(View)/b(View) = startUpdate/finishUpdate, a()/a(Parcelable,ClassLoader) =
// saveState/restoreState and c() = notifyDataSetChanged.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;

public abstract class aa {
    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int b();

    public int getCount() { return b(); }

    public Object a(View container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void a(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public abstract boolean a(View view, Object object);

    public void a(View container) {}

    public void b(View container) {}

    public Parcelable a() { return null; }

    public void a(Parcelable state, ClassLoader loader) {}

    public void c() { mObservable.notifyChanged(); }

    void registerDataSetObserver(DataSetObserver observer) { mObservable.registerObserver(observer); }

    void unregisterDataSetObserver(DataSetObserver observer) { mObservable.unregisterObserver(observer); }
}
