/*
 * A GridLayoutManager that, on multi-panel screens, raises its column count so each column of the
 * RecyclerView comes close to the width it would have if the whole screen were split into the
 * current span count. The count is recalculated when the manager is attached; if the view has no
 * width yet, a one-shot global layout listener waits for a layout and then applies it. The
 * attached view is held only through a weak reference, which is cleared on detach. setSpanCount
 * mirrors each value into a field that is the starting point of the next calculation, so this path
 * never lowers the count.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * The superclass constructor sets this through the overridden setSpanCount; with no
	 * initializer, that value survives this class's field initialization.
	 */
	protected int spanCount;

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final void onGlobalLayout() {

		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		        // The listener removes itself first so it fires once; if the width is still 0, the
		        // recalculation registers a fresh listener.
		        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    } else {
		        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    }

			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();

			layoutManager.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
		}

	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns the given count unchanged when no view is attached or the screen is not multi-panel.
	 */
	protected final int calculateSpanCount(int spanCount) {
		int newSpanCount = spanCount;

		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return spanCount;
		}

		int width = recyclerView.getWidth();
		if (width == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
		} else {
			Context context = recyclerView.getContext();
			if (ScreenUtils.isMultiPanel(context)) {
				// Multi-panel UI.

				// Calculate the column width we need to use (on this device),
				// in pixels.
				// spanCount must be at least 1. For example, an 1800 px screen and a spanCount of
				// 3 give a target tile of 600 px.
				final int targetTileWidth = ScreenUtils.getScreenWidth(context) / spanCount;

				int diff = Integer.MAX_VALUE;
				int previousDiff = Integer.MAX_VALUE;
				// Tries spanCount up to spanCount + 8 and stops once the difference grows. For
				// example, with a 1000 px screen, spanCount 2 (target 500) and a 1500 px view: 2
				// gives 750 (diff 250), 3 gives 500 (diff 0), 4 gives 375 (diff 125, larger), so
				// the result is 3.
				for (int i = 0; i < 9; i++) {
					int candidateSpanCount = spanCount + i;
					int newDiff = Math.abs(width / candidateSpanCount - targetTileWidth);
					if (newDiff < diff) {
						// candidateSpanCount is better than the best one so far.
						newSpanCount = candidateSpanCount;
						diff = newDiff;
					} else if (newDiff > previousDiff) {
						// candidateSpanCount is no longer getting better.
						break;
					}
					previousDiff = newDiff;
				}
			}
		}

		return newSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// The reference is set before the calculation, because calculateSpanCount reads it.
		this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Once this is cleared, calculateSpanCount returns its input unchanged.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The field is updated after super, so the next calculation starts from the count actually
		// applied.
		this.spanCount = spanCount;
	}

}
