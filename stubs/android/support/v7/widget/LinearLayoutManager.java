package android.support.v7.widget;

import android.content.Context;

/**
 * Replacement for the support library's LinearLayoutManager (not served): the vertical layout
 * that the RecyclerView replacement always uses.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /**
     * This lays out nothing, unlike the support library's class; the ListView base stacks the rows
     * itself.
     */
    public LinearLayoutManager(Context context) {
    }
}
