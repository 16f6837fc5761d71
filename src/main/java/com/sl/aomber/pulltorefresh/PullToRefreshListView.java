package com.sl.aomber.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. The inner list always holds one (empty) header row before the
 * data and one footer row after it, so callers' click positions are one higher than the data index.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements
		OnScrollListener {
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private OnScrollListener mOnScrollListener;
	/** The row count when onLastItemVisible last ran: it runs once per count. */
	private int mLastItemCount = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// The list takes its look (divider, selector) from the XML; id, visibility and padding
		// belong to this layout.
		lv.setId(android.R.id.list);
		lv.setVisibility(View.VISIBLE);
		lv.setPadding(0, 0, 0, 0);
		lv.addHeaderView(new FrameLayout(context), null, false);
		lv.addFooterView(new FrameLayout(context), null, false);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = getRefreshableView();
		if (lv.getVisibility() != View.VISIBLE || lv.getChildCount() == 0) {
			return true;
		}
		// Position 0 is the empty header row, which may not be laid out: row 1 at the top counts too.
		return lv.getFirstVisiblePosition() <= 1
				&& lv.getChildAt(0).getTop() >= lv.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		mLastItemCount = -1;
		getRefreshableView().setAdapter(adapter);
	}

	/** Shows the view in this list's frame while the list has no data. */
	public void setEmptyView(View emptyView) {
		if (emptyView != null) {
			FrameLayout frame = getRefreshableViewWrapper();
			ViewParent parent = emptyView.getParent();
			if (parent != frame) {
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(emptyView);
				}
				frame.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
		((EmptyViewMethodAccessor) getRefreshableView()).setEmptyViewInternal(emptyView);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	/** The caller's listener gets every scroll call; last-row detection keeps working. */
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		ListView lv = getRefreshableView();
		int footers = lv.getFooterViewsCount();
		// The last data row is the one just before the footers.
		boolean last = totalItemCount > lv.getHeaderViewsCount() + footers
				&& firstVisibleItem + visibleItemCount >= totalItemCount - footers;
		if (last && totalItemCount != mLastItemCount && mOnLastItemVisibleListener != null) {
			mLastItemCount = totalItemCount;
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
