/*
 * Draws a button whose background is one of five nine-patch pairs (normal and pressed), topped
 * with a dashed rounded outline and an optional left icon drawn by hand beside the text. The
 * two-argument constructor reads a color index and an icon flag from styled attributes, then picks
 * the background pair and the icon. draw() paints the background and the outline before the
 * standard drawing, and onDraw() shifts the text and places the icon. Touch handling presses the
 * button on down and clicks on up, then disables it for 100 ms, so a quick burst of taps yields
 * one click.
 */
package com.ixvelix.bday.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;

import com.ixvelix.bday.R;

public class CustomButton extends Button {
	/**
	 * These values must match the integers that the Colors color attribute yields; 0 is also the
	 * default when the attribute is absent.
	 */
	private static final int BROWN = 0;
	private static final int BLUE = 1;
	private static final int GREEN = 2;
	private static final int ORANGE = 3;
	private static final int YELLOW = 4;
	/**
	 * Index 0 holds the normal drawable and index 1 the pressed one; draw() picks between them by
	 * isPressed().
	 */
	private static final int[] _brownStates = {R.drawable.view_brown_normal, R.drawable.view_brown_pressed};
	private static final int[] _blueStates = {R.drawable.view_blue_normal, R.drawable.view_blue_pressed};
	private static final int[] _orangeStates = {R.drawable.view_orange_normal, R.drawable.view_orange_pressed};
	private static final int[] _greenStates = {R.drawable.view_green_normal, R.drawable.view_green_pressed};
	private static final int[] _yellowStates = {R.drawable.view_yellow_normal, R.drawable.view_yellow_pressed};
	/**
	 * The icon is held here instead of in TextView's compound slots, and is drawn by onDraw.
	 */
	private Drawable _drawable;

	public CustomButton(Context context) {
		super(context, null);
	}
	
	private int[] _currentStates;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Colors, 0, 0);
		// Attributes are read by position: index 0 is the color, defaulting to brown, and index 1
		// is the icon flag, defaulting to false.
		int color = a.getInt(0, 0);
		boolean haveIcon = a.getBoolean(1, false);

		a.recycle();
		int drawableId = 0;
		
		// A transparent standard background leaves only the nine-patch painted in draw() visible.
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		switch (color) {
			case BROWN:
				_currentStates = _brownStates;
				drawableId = R.drawable.view_icon_manual;
				break;
			case BLUE:
				_currentStates = _blueStates;
				drawableId = R.drawable.view_icon_fb;
				break;
			case GREEN:
				_currentStates = _greenStates;
				drawableId = R.drawable.view_icon_contacts;
				break;
			case ORANGE:
				_currentStates = _orangeStates;
				drawableId = R.drawable.view_icon_edit;
				break;
			case YELLOW:
				_currentStates = _yellowStates;
				drawableId = R.drawable.view_sent_icon;
				break;
		}

		if (haveIcon) {
			// This call goes through the override below, which only stores the left icon and sets
			// its bounds.
			setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawableId), null, null, null);
		}

	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setPressed(true);
			invalidate();
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			invalidate();
			if (isPressed()) {
				performClick();
				// The view is disabled before super.onTouchEvent runs, and the performClick
				// override rejects clicks while disabled. The Handler posts to the current
				// thread's looper and re-enables the view after 100 ms.
				setEnabled(false);
				Handler handler = new Handler();
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setEnabled(true);
					}
				}, 100);
			}

			// Pressed is cleared after the click, so the next draw uses the normal drawable.
			setPressed(false);
		}

		// An outside touch only clears the pressed look and never clicks.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			setPressed(false);
			invalidate();
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void draw(Canvas canvas) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		int marginTop = (int) getResources().getDimension(R.dimen.button_top);
		int marginLeft = (int) getResources().getDimension(R.dimen.button_left);
		int marginRight = (int) getResources().getDimension(R.dimen.button_right);
		int marginBottom = (int) getResources().getDimension(R.dimen.button_bottom);

		// COMPLEX_UNIT_PX returns the value unchanged, so the radius, dash and gap are 15, 10 and
		// 5 raw pixels at any density.
		int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 15, dm);
		int dashLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, dm);
		int dashGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 5, dm);
		
		// The outline is inset by the four dimens; e.g. a 200x80 view with margins of 4 gives the
		// rect (4, 4, 196, 76).
		RectF	r = new RectF(marginLeft, marginTop, getWidth() - marginRight, getHeight() - marginBottom);
		Paint p = new Paint();
		NinePatchDrawable npd = null;
		
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		// Dashes are 10 px long with 5 px gaps, starting at phase 0.
		p.setPathEffect(new DashPathEffect(new float[] {dashLength, dashGap}, 0));
		

		if (!isPressed()) {
			p.setColor(Color.WHITE);
			npd = (NinePatchDrawable) getResources().getDrawable(_currentStates[0]);
			Rect rect = new Rect(0, 0, getWidth(), getHeight());

			npd.setBounds(rect);

		} else {
			npd = (NinePatchDrawable) getResources().getDrawable(_currentStates[1]);
			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			npd.setBounds(rect);
			
			// The pressed state draws a semi-transparent white outline instead of the solid white
			// used when not pressed.
			p.setColor(Color.parseColor("#88FFFFFF"));
		}
		
		// Painting order: the nine-patch first, the outline over it, then super.draw, which paints
		// the text and the onDraw icon on top of both.
		npd.draw(canvas);
		canvas.drawRoundRect(r, radius, radius, p);
		
		super.draw(canvas);
	}
	
	@Override
	public boolean performClick() {
		// While disabled, clicks are refused, both during the 100 ms lockout after a tap and at
		// any other time.
		if(isEnabled()) {
			return super.performClick();
		}
		return false;
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Super is not called, so TextView draws no compound icon and reserves no padding for it.
		// Only the left drawable is kept; the top, right and bottom arguments are ignored.
		if (left != null) {
			this._drawable = left;
			left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_drawable == null) {
			super.onDraw(canvas);
			return;
		}

		canvas.save();
		// The text is drawn shifted right by half the icon width plus 2 px.
		canvas.translate((_drawable.getIntrinsicWidth() / 2) + 2, 0);
		super.onDraw(canvas);
		canvas.restore();

		canvas.save();

		int textWidth = (int) getPaint().measureText(getText().toString());
		
		// The icon sits left of where centered text would start; e.g. width 400, text 200 and icon
		// 40 give (400-200)/2-40-2 = 58, and any result below 40 is raised to 40.
		int offset = ((getWidth() - textWidth) / 2) - _drawable.getIntrinsicWidth() - 2;

		if (offset < 40) {
			offset = 40;
		}

		canvas.translate(offset, (getHeight() - _drawable.getIntrinsicHeight()) / 2);
		_drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (_drawable == null) {
			return;
		}

		int textHeight = getMeasuredHeight();

		int drawableHeight = _drawable.getIntrinsicHeight();
		// The height grows to fit the icon and its vertical padding; e.g. a measured 48 with a 40
		// px icon and 8 px padding top and bottom becomes 56.
		int h = Math.max(textHeight, drawableHeight + getPaddingTop() + getPaddingBottom());

		setMeasuredDimension(getMeasuredWidth(), h);
	}

}
