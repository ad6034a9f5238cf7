/*
 * Builds a loading indicator in code: a centred cake image on a rounded background whose alpha
 * pulses forever. Each constructor adds the image and starts the animation at once. Visibility
 * changes to VISIBLE restart it and GONE cancels it.
 */
package com.ixvelix.bday.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvelix.bday.R;

public class LoaderImageView extends RelativeLayout {

    /**
     * A single AnimatorSet is kept so start, stop and clearAnimation all act on the same pulse.
     */
    private AnimatorSet _set = new AnimatorSet();

    public LoaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCakeView();
        startAnimation();
    }

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCakeView();
        startAnimation();
    }

    public LoaderImageView(Context context) {
        super(context);
        initCakeView();
        startAnimation();
    }

    private void startAnimation() {
        _set.start();
    }

    private void stopAnimation() {
        _set.cancel();
    }

    private void initCakeView() {
        setBackgroundResource(R.drawable.shape_loader_bg);
        ImageView img = new ImageView(getContext());
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setImageResource(R.drawable.img_loading_cake);
        addView(img);
        ((LayoutParams) img.getLayoutParams()).addRule(CENTER_IN_PARENT);
        // Alpha moves linearly from 1 to 0.3 and back to 1 every 3000 ms, with unlimited repeats.
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(img, "alpha", 1, 0.3f, 1);
        alphaAnimation.setRepeatCount(ValueAnimator.INFINITE);
        Interpolator interpolator = new LinearInterpolator();
        alphaAnimation.setInterpolator(interpolator);
        alphaAnimation.setDuration(3000);
        _set.playTogether(alphaAnimation);
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        _set.cancel();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // INVISIBLE matches neither case, so the pulse keeps running while the view is invisible.
        switch (visibility) {
            case VISIBLE:
                startAnimation();
                return;
            case GONE:
                stopAnimation();
                return;
        }
    }
}
