/*
 * Pauses Picasso requests tagged with the list's Context while the list flings, and resumes them
 * when the list is idle or being dragged by touch.
 */
package com.ixvelix.bday.utils;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;

public class FriendsListScrollListener implements AbsListView.OnScrollListener {
	/**
	 * Must be the same Context that image requests were tagged with, or pausing and resuming here
	 * has no effect on them.
	 */
	private final Context context;

	public FriendsListScrollListener(Context context) {
		this.context = context;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		final Picasso picasso = Picasso.get();
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			picasso.resumeTag(context);
		} else {
			picasso.pauseTag(context);
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int i, int i2, int i3) {

	}
}
