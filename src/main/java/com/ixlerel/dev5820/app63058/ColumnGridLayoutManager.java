/*
 * Grid layout manager that, on tablets, raises the span count so each column stays close to the
 * width the base count gives across the full screen. The base count lives in this.spanCount, and
 * only setSpanCount writes it. The adjusted count goes through super, so it never replaces the
 * base. Attaching records the RecyclerView weakly and recomputes; if the view has no width yet, a
 * one-shot layout listener repeats the computation after layout. Detaching clears the reference,
 * so later computations return the base count unchanged.
 */
package com.ixlerel.dev5820.app63058;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive; an empty reference
     * means "not attached".
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // The span count cannot be measured before attach, so it is recomputed once a RecyclerView
        // is available. Applied through super so this.spanCount keeps the base count.
        final int spanCount = computeSpanCount(this.spanCount);
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Tries counts from baseSpanCount up to baseSpanCount + 8, keeps the one whose column width is
     * nearest desiredColumnWidth, and stops at the first count that does worse. Example: base 3,
     * screen 1800 and RecyclerView 2400 give desired 600. Count 3 gives 800 (diff 200), 4 gives
     * 600 (diff 0), and 5 gives 480 (diff 120), which breaks, so 4 is returned. An equal diff
     * neither wins nor stops the search.
     */
    protected final int computeSpanCount(final int baseSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The RecyclerView hasn't been laid out yet, add a layout listener
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return baseSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (ThemeUtils.isTablet(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int desiredColumnWidth = ThemeUtils.getScreenWidth(context) / baseSpanCount;
            // Calculate which span count will give us a column width closest to what we want
            int lastDiff = Integer.MAX_VALUE;
            int bestSpanCount = baseSpanCount;
            for (int i = 0; i < 9; i++) {
                int spanCount = baseSpanCount + i;
                int columnWidth = recyclerViewWidth / spanCount;
                int diff = Math.abs(columnWidth - desiredColumnWidth);
                if (diff < lastDiff) {
                    lastDiff = diff;
                    bestSpanCount = spanCount;
                } else if (diff > lastDiff) {
                    break;
                }
            }
            return bestSpanCount;
        } else {
            // Don't adjust span count on phones
            return baseSpanCount;
        }
    }

    /**
     * Runs computeSpanCount once after the RecyclerView's next layout pass, when its width is
     * known.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it fires only once; the pre-Jelly Bean call is the older
            // name for the same removal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applied through super so spanCount keeps the base count as the input for any later
            // recomputation.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
