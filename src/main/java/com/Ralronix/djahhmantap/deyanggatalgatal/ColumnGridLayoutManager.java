/*
 * Grid layout manager that, on tablets, picks the column count giving columns closest in width to
 * those of the screen split into the requested count. If the RecyclerView has no width yet, it
 * waits for a global layout pass and applies the count then.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept in step with the base class by the setSpanCount override. calculateSpanCount reads it
     * as its starting count.
     */
    protected int spanCount;
    /**
     * Weak, so a view that is still referenced from here can still be collected. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * One-shot listener that removes itself on the first layout pass and then reapplies the column
     * count once the view has a width.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            ((GridLayoutManager) (this.recyclerView.getLayoutManager())).setSpanCount(
                    calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view is not laid out yet. The requested count is kept until the
        // listener runs.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int currentWidthPx = recyclerView.getWidth();
            int screenWidthPx = ScreenUtils.getScreenWidth(context);
            int targetColWidth = screenWidthPx / spanCount;
            int minDiff = Integer.MAX_VALUE;
            int spanCountMinDiff = spanCount;
            int prevDiff = Integer.MAX_VALUE;
            // Pick the column count whose column width is closest to the screen-based target width
            for (int i = 0; i < 9; i++) {
                int currentSpanCount = spanCount + i;
                int diff = Math.abs((currentWidthPx / currentSpanCount) - targetColWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    spanCountMinDiff = currentSpanCount;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return spanCountMinDiff;
        }
        return spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The result goes through setSpanCount, so it becomes the starting count for the next
        // calculation.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
