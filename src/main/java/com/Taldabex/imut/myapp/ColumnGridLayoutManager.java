package com.Taldabex.imut.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView layout manager that uses a number of columns that varies depending on the size
 * and orientation of the physical device
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Empty until attached, so computeSpanCount returns the default before then.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Has no initializer, so a value stored by setSpanCount while the superclass constructor runs
     * is kept.
     */
    protected int spanCount;

    /**
     * OnGlobalLayoutListener listener that resets the span count if the view width was
     * zero when the span count was computed.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it recomputes only once.
            // Before Jelly Bean the removal method had the older, deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The superclass's setSpanCount keeps spanCount as the count to compute from
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Compute a span count that results in horizontal adjacent column boundaries that are as close
     * as possible to the column boundaries in portrait mode for the same device.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        // Example: portrait width 1080 with 3 columns gives 360 per column. In landscape at 1920,
        // 3→640 (delta 280), 4→480 (120), 5→384 (24), 6→320 (40). The delta rose, so the loop
        // stops and 5 is chosen.
        final int SPAN_COUNT_TRIES = 9;
        int optimalSpanCount = defaultSpanCount;
        int leastDelta = Integer.MAX_VALUE;
        int previousDelta = leastDelta;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // Width is 0 before the first layout, so the default is used and recomputed once layout
        // completes.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int layoutWidth = recyclerView.getWidth();
            // defaultSpanCount must be greater than zero for this division.
            int defaultColumnWidth = DisplayUtils.getPortraitWidth(context) / defaultSpanCount;
            for (int i = 0; i < SPAN_COUNT_TRIES; ++i) {
                int columnWidth = layoutWidth / (defaultSpanCount + i);
                int delta = Math.abs(columnWidth - defaultColumnWidth);
                if (delta < leastDelta) {
                    optimalSpanCount = defaultSpanCount + i;
                    leastDelta = delta;
                } else if (delta > previousDelta) {
                    // The deltas are growing again, no better span count follows
                    break;
                }
                previousDelta = delta;
            }
        }
        return optimalSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
