// Stand-in for android.support.v7.widget.RecyclerView (with Adapter, ViewHolder, LayoutManager and m =
// OnScrollListener): handed on to the platform GridView, whose rows are the adapter's view holders; the layout
// manager gives the number of columns.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import java.util.ArrayList;

/**
 * Unlike the library's RecyclerView, which extends ViewGroup and lays out its own children, this
 * one is a GridView that shows the adapter's view holders as rows through a wrapped BaseAdapter.
 */
public class RecyclerView extends GridView {
    public abstract static class LayoutManager {
        int spanCount() { return 1; }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = -1;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** getAdapterPosition() */
        public final int e() { return mPosition; }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final DataSetObservable mObservable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        /** notifyDataSetChanged() */
        public final void c() { mObservable.notifyChanged(); }
    }

    /** OnScrollListener: a(RecyclerView,int) = onScrollStateChanged, a(RecyclerView,int,int) = onScrolled. */
    public abstract static class m {
        public void a(RecyclerView recyclerView, int newState) {}

        public void a(RecyclerView recyclerView, int dx, int dy) {}
    }

    private final ArrayList<m> mScrollListeners = new ArrayList<>();
    private int mLastFirst = -1, mLastTop;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (m l : new ArrayList<>(mScrollListeners)) l.a(RecyclerView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                int top = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
                // Here dy is 1 or -1 whenever the first visible position changes, and a pixel
                // delta only while the same row stays first, whereas the library reports the
                // pixels scrolled.
                int dy = mLastFirst < 0 ? 0 : first != mLastFirst ? (first > mLastFirst ? 1 : -1) : mLastTop - top;
                mLastFirst = first;
                mLastTop = top;
                // Zero deltas are dropped, so listeners never get onScrolled with 0 and 0, which
                // the library sends after a layout.
                if (dy != 0) for (m l : new ArrayList<>(mScrollListeners)) l.a(RecyclerView.this, 0, dy);
            }
        });
    }

    public void setLayoutManager(LayoutManager layout) {
        setNumColumns(layout == null ? 1 : layout.spanCount());
    }

    /** addOnScrollListener(OnScrollListener) */
    public void a(m listener) { mScrollListeners.add(listener); }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setAdapter(final Adapter adapter) {
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() { return adapter.getItemCount(); }

            @Override
            public Object getItem(int position) { return null; }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int type = adapter.getItemViewType(position);
                ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag(R_TAG);
                if (holder == null || holder.mItemViewType != type) {
                    holder = adapter.onCreateViewHolder(parent, type);
                    holder.mItemViewType = type;
                    holder.itemView.setTag(R_TAG, holder);
                }
                holder.mPosition = position;
                adapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        adapter.mObservable.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() { rows.notifyDataSetChanged(); }
        });
        super.setAdapter(rows);
    }

    private static final int R_TAG = 0x7f7e0001;
}
