package com.brivario.lagulesti;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager which computes the number of columns to show in the grid
 * based on the likely column width and the width of the grid.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Keep the reference to RecyclerView to be able to invalidate the
	 * number of columns on size change, ie. on device rotation.
	 */
	protected WeakReference<RecyclerView> attachedRecyclerView;
	/**
	 * The current number of columns to show in the grid.
	 */
	protected int spanCount;
	/**
	 * The number of columns given, from which each computation starts.
	 */
	private final int initialSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		initialSpanCount = spanCount;
		// WeakReference used to prevent a potential memory leak
		attachedRecyclerView = new WeakReference<>(null);
	}

	/**
	 * Compute the number of columns to show in the grid based on the likely column width and
	 * the width of the grid.
	 *
	 * @return the number of columns to show in the grid
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = attachedRecyclerView.get();
		if (recyclerView == null) {
			return spanCount;
		}
		// A width of zero means no layout has happened yet; the count is computed again once a
		// global layout delivers the real width.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));
			return spanCount;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.shouldAdaptColumns(context)) {
			/**
			 * The number of span counts, starting at spanCount, to try.
			 */
			int threshold = 9;

			int recWidth = recyclerView.getWidth();
			// Example: ideal grid width 1200 with spanCount 3 gives 400; a 1080 px view then tries
			// 3, 4, 5… giving 360, 270, 216 and keeps 3, the count closest to 400.
			int idealColumnWidth = DisplayUtils.getIdealGridWidth(context) / spanCount;
			
			int minWidthDiff = Integer.MAX_VALUE;
			int minWidthDiffSpanCount = spanCount;
			
			int lastWidthDiff = Integer.MAX_VALUE;
			
			int i = 0;
			
			// At most nine counts are tried, from spanCount to spanCount + 8.
			while (i < threshold) {
				int nthSpanCount = spanCount + i;
				int nthColumnWidth = recWidth / nthSpanCount;
				int widthDiff = Math.abs(nthColumnWidth - idealColumnWidth);

				if (widthDiff < minWidthDiff) {
					minWidthDiff = widthDiff;
					minWidthDiffSpanCount = nthSpanCount;
				} else if (widthDiff > lastWidthDiff) {

					/**
					 * spanCount selection logic: choose the spanCount minimizing the difference between the nth and
					 * idealColumnWidth until the difference begins to increase (at which point the minimum has been reached)
					 */
					return minWidthDiffSpanCount;
				}

				lastWidthDiff = widthDiff;
				
				i++;
			}

			return minWidthDiffSpanCount;
		} else {
			return spanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		attachedRecyclerView = new WeakReference<>(view);

		// Each computation starts from the count given, not the last result, so a narrower grid
		// gets fewer columns again.
		int spanCount = computeSpanCount(initialSpanCount);
		setSpanCount(spanCount);
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		attachedRecyclerView = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;
		
		public SpanRefreshListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The older method name is the only one available before Jelly Bean.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			int spanCount = computeSpanCount(initialSpanCount);
			layoutManager.setSpanCount(spanCount);
		}
	}
}
