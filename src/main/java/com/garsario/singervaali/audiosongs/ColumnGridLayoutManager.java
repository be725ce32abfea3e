/*
 * Sets the column count of a grid RecyclerView from the view's width. On attach the count is
 * recomputed, and if the view has no width yet a one-shot global layout listener repeats the
 * computation after layout. In landscape the count is raised while column width gets closer to a
 * reference width; otherwise the requested count stays. The weak view reference and the pending
 * listener are set on attach and cleared on detach.
 */
package com.garsario.singervaali.audiosongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the count last passed to setSpanCount and is the starting point of each
     * recomputation.
     */
    protected int spanCount;
    /**
     * Holds the view only between attach and detach; while empty, computeSpanCount returns its
     * argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    // The listener waiting for a layout, removed on detach
    private SpanUpdateListener spanUpdateListener;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) return spanCount;
        if (rv.getWidth() == 0) {
            // waiting for layout, so defer computation
            spanUpdateListener = new SpanUpdateListener(rv);
            rv.getViewTreeObserver().addOnGlobalLayoutListener(spanUpdateListener);
            return spanCount;
        }
        Context context = rv.getContext();
        if (DisplayUtils.isLandscape(context)) {
            // pick the span count whose column width is closest to the reference width
            int N = 10;
            int width = rv.getWidth();
            int optimalWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int selectedSpanCount = spanCount;
            int selectedDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // Tries counts spanCount to spanCount+8, keeps the smallest delta and stops once delta
            // grows. Example: width 2400, screen 1200, spanCount 2 gives reference 600; 2 gives
            // 1200 (delta 600), 3 gives 800 (200), 4 gives 600 (0), 5 gives 480 (120, above 0), so
            // the loop stops and returns 4.
            for (int i = 0; i < N - 1; i++) {
                int testSpanCount = spanCount + i;
                int testWidth = width / testSpanCount;
                int testDelta = Math.abs(testWidth - optimalWidth);
                if (testDelta < selectedDelta) {
                    selectedSpanCount = testSpanCount;
                    selectedDelta = testDelta;
                } else if (testDelta > lastDelta) {
                    break;
                }
                lastDelta = testDelta;
            }
            return selectedSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // If the view is not measured yet, the listener applies the real count after layout.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
        // A detached or replaced manager must not be reached by a layout still awaited
        if (spanUpdateListener != null) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(spanUpdateListener);
            spanUpdateListener = null;
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded after super so later recomputations start from the count in effect.
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removed first so each registration recomputes once; the removal method was renamed
            // at Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applies the result to whatever manager the view holds now, which must be a
            // GridLayoutManager or the cast throws.
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
