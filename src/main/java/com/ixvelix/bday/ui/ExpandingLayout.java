/*
 * setExpandedHeight stores a height and asks for a new layout pass. onMeasure then pins the view
 * to that height with an EXACTLY spec, and onSizeChanged hands every new height to the listener,
 * closing the loop between the view and the item that keeps the number.
 */
package com.ixvelix.bday.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixvelix.bday.interfaces.OnSizeChangedListener;

/**
 * The part of a list row that opens under it. It takes the height its item remembered when
 * expanded, and reports each new measured height back to that item.
 */
public class ExpandingLayout extends LinearLayout
{
	private OnSizeChangedListener _sizeChangedListener;
	/**
	 * Any value of zero or below leaves the height to the content, because onMeasure only forces
	 * positive values.
	 */
	private int _expandedHeight = -1;

	public ExpandingLayout(Context context)
	{
		super(context);
	}

	public ExpandingLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setExpandedHeight(int expandedHeight)
	{
		_expandedHeight = expandedHeight;
		// Needed so the stored height takes effect on the next measure pass rather than waiting
		// for some other layout change.
		requestLayout();
	}

	public void setSizeChangedListener(OnSizeChangedListener listener)
	{
		_sizeChangedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Until the height is known (-1) the content decides it.
		if (_expandedHeight > 0)
		{
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(_expandedHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The item is told the height, so the row opens at the same size after recycling.
		if (_sizeChangedListener != null)
		{
			_sizeChangedListener.onSizeChanged(h);
		}
	}
}
