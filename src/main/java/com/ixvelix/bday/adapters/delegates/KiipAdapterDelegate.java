/*
 * Builds the list row for the Kiip reward entry and keeps its icon pulsing. getView inflates or
 * reuses the row, logs a "reward shown" analytics action, then loads the circular icon with
 * Picasso. Only a successful load starts initKiipAnimation, which replaces the one shared
 * _currentAnimation and restarts itself from its end callback. stopAnimation breaks that loop.
 */
package com.ixvelix.bday.adapters.delegates;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.events.KiipSelectEvent;
import com.ixvelix.bday.utils.CircleTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class KiipAdapterDelegate extends BaseAdapterDelegate {

	/**
	 * The one running pulse; each restart cancels and replaces it, so at most one loop drives the
	 * icon per delegate.
	 */
	private AnimatorSet _currentAnimation;

	public KiipAdapterDelegate() {
		_selectEvent = new KiipSelectEvent(this);
	}

	private void initKiipAnimation(final ImageView img) {
		// Listeners are removed before cancel because cancelling an AnimatorSet also reports
		// onAnimationEnd, which would otherwise start a new loop.
		if (_currentAnimation != null) {
			_currentAnimation.removeAllListeners();
			_currentAnimation.cancel();
		}

		_currentAnimation = new AnimatorSet();
		// Seven keyframes over 1000 ms give six steps of about 167 ms each: grow to 1.1 and back,
		// hold, then grow and return again, a double pulse.
		ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(img, "scaleX", 1f, 1.1f, 1f, 1f, 1f, 1.1f, 1f);
		ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(img, "scaleY", 1f, 1.1f, 1f, 1f, 1f, 1.1f, 1f);
		scaleXAnimator.setDuration(1000);
		scaleYAnimator.setDuration(1000);
		_currentAnimation.playTogether(scaleXAnimator, scaleYAnimator);
		// With this 4000 ms delay each cycle lasts about 5 s before onAnimationEnd builds the next
		// one.
		_currentAnimation.setStartDelay(4000);
		_currentAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				initKiipAnimation(img);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		_currentAnimation.start();
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public View getView(final Context context, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			// The context must be an Activity, both for the inflater here and for the application
			// tracker below.
			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_kiip_item, parent, false);
			holder.icon = convertView.findViewById(R.id.img_icon);
			holder.txtName = convertView.findViewById(R.id.txt_name);
			holder.txtDate = convertView.findViewById(R.id.txt_date);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Runs on every bind, so a row scrolled back into view logs the action again.
		sendAnalyticsAction(((BdayApplication) (((Activity) context).getApplication())).getTracker(), "kiip", "daily", "reward shown");

		final ViewHolder finalHolder = holder;
		Picasso.get().load(R.drawable.img_kiip).transform(new CircleTransformation(Color.parseColor("#7836b5"))).placeholder(getPlaceholderIcon(holder.icon)).into(holder.icon, new Callback() {
			@Override
			public void onSuccess() {
				initKiipAnimation(finalHolder.icon);
			}

			@Override
			public void onError(Exception e) {

			}
		});

		return convertView;
	}

	/**
	 * Call this when the row goes away; without it the end callback keeps rescheduling the pulse
	 * on the icon.
	 */
	public void stopAnimation() {
		if (_currentAnimation != null) {
			_currentAnimation.removeAllListeners();
			_currentAnimation.cancel();
		}
	}
	public static class ViewHolder {
		public ImageView icon;
		public TextView txtName;
		public TextView txtDate;

		private ViewHolder() {}
	}
}
