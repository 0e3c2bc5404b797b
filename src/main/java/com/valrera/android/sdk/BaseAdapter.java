/*
 * Keeps its own list of items and gives each row to the subclass. setData replaces that list and
 * redraws every row, onCreateViewHolder inflates the one layout into a BaseViewHolder, and
 * onBindViewHolder passes the row's item and position to bindData.
 */
package com.valrera.android.sdk;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows all use one layout; bindData fills a row from its item.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private final Context context;
    private final int layoutRes;
    private final List<T> data = new ArrayList<>();

    public BaseAdapter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * The old items are cleared before the new ones are added, so the rows show only the new list.
     * Later changes to the caller's list do not reach the rows until setData is called again.
     */
    public void setData(List<T> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params apply.
        return new BaseViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindData(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    protected abstract void bindData(BaseViewHolder holder, T bean, int position);
}
