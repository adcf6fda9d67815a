package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A simple {@code GridLayoutManager} with dynamic span-counts that can
 * either reflect the number of columns or the approximate ratio between
 * the view width and the expected thumbnail width.
 *
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /**
     * Weak so the layout manager never keeps a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /* Last span count that was set from outside; the counts worked out here only go to super */
    protected int spanCount;

    /**
     * GridLayoutManager's constructor calls the overridden setSpanCount, which stores colCount.
     * The spanCount field has no initializer, so that value survives field initialization.
     */
    public ColumnGridLayoutManager(final Context context, final int colCount) {
        super(context, colCount);
    }

    /* ------------------------------------ */
    /* -- Approximate width span count rule -- */
    /*    used on Phones only               */
    /* ------------------------------------ */
    /**
     * Returns the given span count unchanged while no RecyclerView is attached;
     * if it is not laid out yet, the span count gets updated after layout.
     * @return the expected approximate span count
     */
    protected final int calculateSpanCount(final int spanCount) {
        // The base is the last span count set, not the constructor's colCount.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        // Width 0 means not laid out yet; keep the count and recalculate after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
        } else {
                // Grab some context and metrics
                final Context context = recyclerView.getContext();
                if (ScreenUtils.isPhone(context)) {
                    // Target cell width is screen width / spanCount. E.g. screen 1080, spanCount
                    // 3, target 360. View 1440: 3 cols gives 480 (off by 120), 4 gives 360 (off by
                    // 0), 5 gives 288 (off by 72), so 4 is returned.
                    int currentColCount = spanCount, currentAbsDiff = Integer.MAX_VALUE;
                    // Try up to 9 extra columns and stop as soon as the cell width moves away from the target width
                    for (int i = 0 ; i < 9 ; i++) {
                        final int potentialCurrentColCount = spanCount + i;
                        final int potentialCurrentSize = recyclerView.getWidth() / potentialCurrentColCount;
                        final int absoluteDifference = Math.abs(potentialCurrentSize - (ScreenUtils.getScreenWidth(context) / spanCount));
                        if (absoluteDifference < currentAbsDiff) {
                            currentAbsDiff = absoluteDifference;
                            currentColCount = potentialCurrentColCount;
                        } else if (absoluteDifference > currentAbsDiff) {
                            return currentColCount;
                        }
                    }
                    return currentColCount;
                } else
                    return spanCount;
        }
        return spanCount;
    }

    /* ---------------------------------- */
    /* -- Common callbacks & listeners -- */
    /* ---------------------------------- */
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);// setSpanCount() internally called below
        super.setSpanCount(calculateSpanCount(spanCount));
    }
    @Override public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With no view attached, calculateSpanCount returns its argument unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    /* ----------------------------------------------- */
    /* -- Grid span-count update specific callbacks -- */
    /* ----------------------------------------------- */
    @Override public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /* ----------------------------------------------- */
    /* -- Recalculates the span count after layout -- */
    /* ----------------------------------------------- */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView parentRecyclerView) {
            recyclerView = parentRecyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override public final void onGlobalLayout() {
            // Removes itself first so the recalculation runs once per registration. The removal
            // method was renamed in API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
