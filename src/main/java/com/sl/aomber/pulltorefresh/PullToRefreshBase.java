/*
 * Stacks a header label over a frame that holds the subclass's refreshable view, and turns a
 * downward drag from the view's top into a refresh. onInterceptTouchEvent only watches for a drag
 * past the touch slop while isReadyForPull is true, and then takes over the gesture. onTouchEvent
 * sizes the header to half the drag and switches between the pull and release labels. A release
 * past the header height calls onRefresh and holds the header open until onRefreshComplete.
 */
package com.sl.aomber.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sl.aomber.R;

/**
 * A vertical layout holding a header label and, below it, the refreshable view in a frame. Pulling
 * the view down from its top shows the header and, once released past its height, calls
 * onRefresh until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		/** 不可下拉刷新 */
		DISABLED,
		/** 顶部下拉刷新（缺省） */
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/**
	 * RESET hides the header, PULL and RELEASE follow the drag, and REFRESHING holds the header at
	 * full height until onRefreshComplete.
	 */
	private static final int RESET = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private Mode mMode = Mode.PULL_FROM_START;
	private int mState = RESET;
	private boolean mPulling;
	private boolean mScrollingWhileRefreshing;
	private float mInitY;
	private int mTouchSlop, mHeaderHeight;
	private LoadingLayout mHeader;
	private FrameLayout mWrapper;
	private T mRefreshableView;
	private OnRefreshListener<T> mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The header height is 48dp in pixels, for example 144 at density 3.0. It is both the
		// release threshold and the header height while refreshing.
		mHeaderHeight = (int) (48 * getResources().getDisplayMetrics().density);
		mHeader = new LoadingLayout(context);
		// The header starts at height 0, so it stays hidden until setState gives it a height.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mWrapper = new FrameLayout(context);
		mRefreshableView = createRefreshableView(context, attrs);
		mWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 with height 0 lets the frame take all the space the header leaves, so the list
		// shrinks as the header grows.
		addView(mWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** The frame around the refreshable view (empty views are shown in it). */
	protected FrameLayout getRefreshableViewWrapper() {
		return mWrapper;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		mScrollingWhileRefreshing = allowScrollingWhileRefreshing;
	}

	/** Ends a refresh (or a pull) and hides the header. */
	public void onRefreshComplete() {
		mPulling = false;
		if (mState != RESET) {
			setState(RESET, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// This check runs before the mode check, so a refresh already running keeps its touch rule
		// even after setMode(DISABLED).
		if (mState == REFRESHING) {
			// 刷新中：不允许滚动时拦下所有触摸
			return !mScrollingWhileRefreshing;
		}
		if (mMode == Mode.DISABLED) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move counts, because ev.getY() - mInitY is negative for upward
			// moves, so the list keeps scrolling normally.
			if (ev.getY() - mInitY > mTouchSlop && isReadyForPull()) {
				mPulling = true;
			}
			break;
		}
		// Returning true takes the gesture from the child, and the events that follow go to
		// onTouchEvent.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState == REFRESHING) {
			return !mScrollingWhileRefreshing;
		}
		if (mMode == Mode.DISABLED) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch, e.g. while an empty view shows.
			mInitY = ev.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			// This is needed when the down event reached onTouchEvent directly and interception
			// never started the pull.
			if (!mPulling && ev.getY() - mInitY > mTouchSlop && isReadyForPull()) {
				mPulling = true;
			}
			if (mPulling) {
				// The distance is half the finger travel, floored at 0. A 300px drag gives 150,
				// which is RELEASE when the header height is 144; a 200px drag gives 100 and stays
				// PULL.
				int distance = (int) Math.max(0, (ev.getY() - mInitY) / 2);
				setState(distance >= mHeaderHeight ? RELEASE : PULL, distance);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (mState == RELEASE) {
					// The header is held at full height, and setState runs before the listener so
					// the refreshing label already shows.
					setState(REFRESHING, mHeaderHeight);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh(this);
					}
				} else {
					// When released short of the threshold, the header collapses without a
					// refresh.
					setState(RESET, 0);
				}
			}
			return true;
		}
		return false;
	}

	private void setState(int state, int headerHeight) {
		mState = state;
		switch (state) {
		case PULL:
			mHeader.pull();
			break;
		case RELEASE:
			mHeader.releaseToRefresh();
			break;
		case REFRESHING:
			mHeader.refreshing();
			break;
		}
		// Layout params are reapplied only when the height changes, so moves that keep the same
		// height do not request a new layout.
		ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
		if (lp.height != headerHeight) {
			lp.height = headerHeight;
			mHeader.setLayoutParams(lp);
		}
	}

	/** The header label: its text follows the pull state. */
	static class LoadingLayout extends TextView implements ILoadingLayout {
		private CharSequence mPullLabel, mReleaseLabel, mRefreshingLabel, mSubLabel;

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
			mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
			mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		}

		void pull() {
			show(mPullLabel);
		}

		void releaseToRefresh() {
			show(mReleaseLabel);
		}

		void refreshing() {
			show(mRefreshingLabel);
		}

		private void show(CharSequence label) {
			// When a sub label is set, it appears on a second line under each state label.
			setText(mSubLabel == null ? label : label + "\n" + mSubLabel);
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			mPullLabel = pullLabel;
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			mRefreshingLabel = refreshingLabel;
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			mReleaseLabel = releaseLabel;
		}

		@Override
		public void setLoadingDrawable(Drawable imageDrawable) {
			setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mSubLabel = label;
		}

		@Override
		public void setTextTypeface(Typeface tf) {
			setTypeface(tf);
		}
	}
}
