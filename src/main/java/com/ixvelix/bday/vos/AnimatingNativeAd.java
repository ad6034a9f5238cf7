/*
 * Fades three child views of the held view (name, date and icon) to transparent and back, and
 * reports through its Dispatcher when the fade-out ends. setView must be called before
 * startFadeAnimation, because the children are looked up by id on that view at each start. Each
 * start records the current time, which isTimeToShowNextAd compares against a 15-second window.
 */
package com.ixvelix.bday.vos;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.ixvelix.bday.R;
import com.ixvelix.bday.utils.Dispatcher;

public class AnimatingNativeAd {
	private static final long ALPHA_ANIMATION_DURATION = 150L;
	public static final String ANIMATION_COMPLETED = "onAnimationCompleted";
	
	private AnimatorSet _set;
	private View _view;
	private Dispatcher _dispatcher = new Dispatcher();
	private int _index;
	private long _lastTimestamp = 0;
	
	
	
	/**
	 * Listeners are removed before cancelling because AnimatorSet.cancel also delivers
	 * onAnimationEnd, which would otherwise start the fade-in and fire the completion event.
	 */
	public void cancel(){
		if (this._set != null){
			_set.removeAllListeners();
			_set.cancel();
		}
	}
	
	public Dispatcher getDispatcher(){
		return this._dispatcher;
	}
	
	public int getIndex(){
		return this._index;
	}
	
	public View getView(){
		return this._view;
	}
	
	/**
	 * True while fewer than 15000 ms have passed since the last start: started at 1000, a call at
	 * 10000 gives 16000 > 10000, so true. Before any start the timestamp is 0, so it returns
	 * false.
	 */
	public boolean isTimeToShowNextAd(){
		long now = System.currentTimeMillis();
		return this._lastTimestamp + 15000L > now;
	}
	
	public void setIndex(int value){
		this._index = value;
	}
	public void setView(View value){
		this._view = value;
	}


	public void startFadeAnimation(){
		this._lastTimestamp = System.currentTimeMillis();
		_set = new AnimatorSet();
		
		ObjectAnimator labelAlpha = ObjectAnimator.ofFloat(this._view.findViewById(R.id.txt_name), "alpha", 0f);
		labelAlpha.setDuration(ALPHA_ANIMATION_DURATION);
		
		ObjectAnimator descAlpha = ObjectAnimator.ofFloat(this._view.findViewById(R.id.txt_date), "alpha", 0f);
		descAlpha.setDuration(ALPHA_ANIMATION_DURATION);
		
		ObjectAnimator iconAlpha = ObjectAnimator.ofFloat(this._view.findViewById(R.id.img_icon), "alpha", 0f);
		iconAlpha.setDuration(ALPHA_ANIMATION_DURATION);
		
		_set.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				
				// The fade-in set is local and is not stored in _set, so cancel cannot stop it.
				AnimatorSet set = new AnimatorSet();
				
				ObjectAnimator labelAlpha = ObjectAnimator.ofFloat(_view.findViewById(R.id.txt_name), "alpha", 1f);
				labelAlpha.setDuration(ALPHA_ANIMATION_DURATION);
				
				ObjectAnimator descAlpha = ObjectAnimator.ofFloat(_view.findViewById(R.id.txt_date), "alpha", 1f);
				descAlpha.setDuration(ALPHA_ANIMATION_DURATION);
				
				ObjectAnimator iconAlpha = ObjectAnimator.ofFloat(_view.findViewById(R.id.img_icon), "alpha", 1f);
				iconAlpha.setDuration(ALPHA_ANIMATION_DURATION);
				
				set.playTogether(labelAlpha, descAlpha, iconAlpha);
				set.start();

				// The event fires as soon as the fade-in starts, not after it finishes, with this
				// instance as the payload.
				_dispatcher.fireItemLoadEvent(ANIMATION_COMPLETED, AnimatingNativeAd.this);
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {}
		});
		
		_set.playTogether(labelAlpha, descAlpha, iconAlpha);
		_set.start();
		
	}
}
