/*
 * Declares the setters a loading view implements for its pull, refreshing and release labels, its
 * last-updated label, its drawable and its text typeface.
 */
package com.sl.aomber.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Contains all the Methods needed for a Loading View
 */
public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    void setLoadingDrawable(Drawable imageDrawable);

    void setLastUpdatedLabel(CharSequence label);
    
    void setTextTypeface(Typeface tf);
}
