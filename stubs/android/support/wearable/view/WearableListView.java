// Stand-in for the wearable support library's WearableListView (not served), built on ListView: it
// shows and recycles the adapter's rows, binds them again when the adapter is told of a change,
// reports row clicks to its ClickListener, and tells rows that are OnCenterProximityListeners
// whether they are the row nearest the middle.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.WeakHashMap;

public class WearableListView extends ListView {
    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /**
         * Never called in this stub, unlike the library, which calls it for a tap above the first
         * row.
         */
        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * A plain class that is wrapped in a BaseAdapter in this stub, unlike the library's Adapter,
     * which extends RecyclerView.Adapter, so only notifyDataSetChanged reaches the list.
     */
    public abstract static class Adapter {
        private BaseAdapter shown;

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        /** Has the list that shows this adapter bind its rows again. */
        public final void notifyDataSetChanged() {
            if (shown != null) {
                shown.notifyDataSetChanged();
            }
        }
    }

    private final WeakHashMap<View, ViewHolder> holders = new WeakHashMap<>();
    private ClickListener clickListener;
    private View centerRow;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            if (clickListener != null) {
                clickListener.onClick(holders.get(view));
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateCenter();
            }
        });
    }

    public void setAdapter(final Adapter adapter) {
        centerRow = null;
        adapter.shown = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = convertView == null ? null : holders.get(convertView);
                if (holder == null) {
                    holder = adapter.onCreateViewHolder(WearableListView.this, 0);
                    holders.put(holder.itemView, holder);
                }
                adapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        super.setAdapter(adapter.shown);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void scrollToPosition(int position) {
        setSelection(position);
    }

    public void animateToCenter() {
        updateCenter();
        if (centerRow != null) {
            smoothScrollBy(centerRow.getTop() + centerRow.getHeight() / 2 - getHeight() / 2, 200);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCenter();
    }

    private void updateCenter() {
        View nearest = null;
        int middle = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(child.getTop() + child.getHeight() / 2 - middle);
            if (nearest == null || distance < Math.abs(nearest.getTop() + nearest.getHeight() / 2 - middle)) {
                nearest = child;
            }
        }
        if (nearest == centerRow) {
            return;
        }
        centerRow = nearest;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                if (child == nearest) {
                    ((OnCenterProximityListener) child).onCenterPosition(true);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(true);
                }
            }
        }
    }
}
