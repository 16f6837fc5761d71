/*
 * Declares two methods, each taking a View to use as an empty view.
 */
package com.sl.aomber.pulltorefresh;

import android.view.View;

public interface EmptyViewMethodAccessor
{
	void setEmptyView(View emptyView);
	void setEmptyViewInternal(View emptyView);
}
