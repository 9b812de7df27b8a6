package com.torvalin.djrelademicinta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Similar to a GridLayoutManager, but the grid cell width adapts to the screen width
 * so that the number of columns doesn't go below the minimum specified.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    
    /**
     * Weak so the layout manager does not keep a detached view alive. It is empty until the view
     * is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Computes the number of columns such that each grid cell width is as close as possible to
     * the screen width divided by spanCount.
     * 
     * @param spanCount The minimum number of columns.
     * @return a calculation of how many columns approximately satisfy the condition,
     *      using spanCount columns as a minimum.
     */
    protected final int computeSpanCount(int spanCount) {
        // Returns spanCount unchanged when detached, before layout, or on a non-TV device. Only on
        // TV is the count adjusted.
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            /*
             * Not laid out yet; compute again once the layout is done.
             */
            SpanCountLayoutListener spanCountLayoutListener =
                    new SpanCountLayoutListener(recyclerView);
            // Each call made at width 0 adds another listener, and each listener removes itself
            // after one run.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(spanCountLayoutListener);
            return spanCount;
        }
        
        Context context = recyclerView.getContext();
        boolean isTVDevice = DeviceUtils.isTvDevice(context);
        if (!isTVDevice) {
            return spanCount;
        }
        
        int recyclerWidth = recyclerView.getWidth();
        
        int settingsSpanCount = spanCount;
        int screenWidth = DeviceUtils.getScreenWidth(context);
        // spanCount must be positive, since 0 throws ArithmeticException here.
        int budgetedColWidth = screenWidth / spanCount;

        int previousDiff = Integer.MAX_VALUE;
        int extraIterations = 9;
        int minDiff = Integer.MAX_VALUE;
        // Tries spanCount through spanCount + 8 columns and keeps the count whose width is nearest
        // the budget, so the result is never below spanCount. For example, a 1920 screen and
        // spanCount 4 give a budget of 480. With an 1800-pixel view, 4 columns are 450 wide (off
        // by 30) and 5 are 360 (off by 120), so the loop stops and keeps 4.
        for (int colIndex = 0; colIndex < extraIterations; colIndex++) {
            int tempColCount = spanCount + colIndex;
            int tempColWidth = recyclerWidth / tempColCount;
            int tempDiff = Math.abs(tempColWidth - budgetedColWidth);

            if (tempDiff < minDiff) {
                minDiff = tempDiff;
                settingsSpanCount = tempColCount;
            } else if (tempDiff > previousDiff) {
                /*
                 * Going away from the minimum;
                 * break out of iteration.
                 */
                break;
            }
            previousDiff = tempDiff;
        }
        
        return settingsSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computeSpanCount, which reads it.
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        
        /*
         * Compute and set the desired number of columns.
         */
        int correctedCount = computeSpanCount(this.columnCount);
        setSpanCount(correctedCount);
    }

    @Override
    public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps columnCount equal to the applied count. A later recompute therefore starts from
        // the corrected count and can only keep it or raise it.
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }


    /**
     * Implements a callback upon the end of a layout calculation.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            /*
             * Clean up listener first.
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
                // deprecated name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            /*
             * After the layout has been created, compute and set the desired
             * number of columns.
             */
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            int correctedSpanCount = computeSpanCount(columnCount);
            gridLayoutManager.setSpanCount(correctedSpanCount);
        }
    }
}
