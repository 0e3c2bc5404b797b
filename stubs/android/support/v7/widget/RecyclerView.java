package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Replacement for the support library's RecyclerView (not served): a vertical list, built on
 * ListView, that shows its adapter's rows and reuses their view holders.
 */
public class RecyclerView extends ListView {
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // The manager is stored but never read, so rows always stack vertically, unlike the
        // support library, where the manager lays them out.
        this.layoutManager = layoutManager;
    }

    public <VH extends ViewHolder> void setAdapter(final Adapter<VH> adapter) {
        adapter.rows = new BaseAdapter() {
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
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                // The view type is always 0 here; the support library passes the adapter's
                // getItemViewType result.
                VH holder = convertView != null ? (VH) convertView.getTag() : adapter.onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
                adapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        setAdapter(adapter.rows);
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private BaseAdapter rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void notifyDataSetChanged() {
            if (rows != null) {
                rows.notifyDataSetChanged();
            }
        }
    }
}
