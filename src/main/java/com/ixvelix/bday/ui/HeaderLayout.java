/*
 * Shows or hides the two header buttons by id. Hiding uses INVISIBLE, so each button keeps its
 * space and the rest of the header does not shift.
 */
package com.ixvelix.bday.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvelix.bday.R;

/**
 * Screen header with a left (R.id.img_back) and a right (R.id.img_ok) button that screens show
 * or hide as they change.
 */
public class HeaderLayout extends RelativeLayout
{
	public HeaderLayout(Context context)
	{
		super(context);
	}

	public HeaderLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void showLeft()
	{
		setButtonVisibility(R.id.img_back, View.VISIBLE);
	}

	public void hideLeft()
	{
		setButtonVisibility(R.id.img_back, View.INVISIBLE);
	}

	public void showRight()
	{
		setButtonVisibility(R.id.img_ok, View.VISIBLE);
	}

	public void hideRight()
	{
		setButtonVisibility(R.id.img_ok, View.INVISIBLE);
	}

	private void setButtonVisibility(int id, int visibility)
	{
		View button = findViewById(id);
		// A header layout without that button is left unchanged instead of throwing.
		if (button != null)
		{
			button.setVisibility(visibility);
		}
	}
}
