// Stand-in for android.support.v7.widget.GridLayoutManager: the number of columns of a RecyclerView.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        mSpanCount = spanCount;
    }

    @Override
    int spanCount() { return mSpanCount; }
}
