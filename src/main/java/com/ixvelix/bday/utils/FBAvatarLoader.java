/*
 * Shows circular profile pictures in ImageViews through Picasso, with a blank round avatar as the
 * placeholder while a picture loads. Picture URLs are built once per user id and cached in a
 * static map, and each placeholder is decoded once per ImageView. Requests are tagged with the
 * view's Context, which is the tag FriendsListScrollListener pauses and resumes.
 */
package com.ixvelix.bday.utils;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FBAvatarLoader {
	/**
	 * The first pictureToken seen for an id stays in the cached URL, so later calls with a
	 * different token for that id still get the first URL.
	 */
	private static Map<Long, String> _urls = new HashMap<>();
	/**
	 * Keyed weakly by ImageView, so entries go away once the views are no longer used.
	 */
	private static Map<ImageView, CircleAvatarDrawable> _blankAvatars = new WeakHashMap<>();

	private FBAvatarLoader(){}

	public static CircleAvatarDrawable getBlankAvatarFor(ImageView imageView) {
		if(_blankAvatars.containsKey(imageView)) return _blankAvatars.get(imageView);
		// The drawable is sized from the view's layout params, so the view must already have
		// layout params when this is first called.
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		CircleAvatarDrawable drawable = new CircleAvatarDrawable(
				BitmapFactory.decodeResource(imageView.getResources(), R.drawable.bg_avatar_blank),
				params.width, params.height);
		_blankAvatars.put(imageView, drawable);
		return drawable;
	}
	public static void loadFBAvatar(ImageView imageView, long id, String pictureToken) {
		String url;
		if(!_urls.containsKey(id)) {
			url = ServerCommunicator.getFBUserPictureUrl(id, "normal", pictureToken);
			_urls.put(id, url);
		} else {
			url = _urls.get(id);
		}
		// fit() defers the load until the view has been measured, and the context tag groups every
		// request made from the same screen.
		Picasso.get().load(url)
				.placeholder(getBlankAvatarFor(imageView))
				.transform(new CircleTransformation())
				.tag(imageView.getContext())
				.fit()
				.into(imageView);

	}
}
