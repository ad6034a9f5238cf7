/*
 * Wraps a menu entry view: the constructor puts the given drawable at the left of its btn label,
 * and setters update the label, a count bubble, the click listener, enabled state and visibility.
 * Clicks go to the btn child, while enabled state and visibility apply to the whole container.
 * Each setter looks up its child view again by id instead of keeping a reference.
 */
package com.ixvelix.bday.ui;

import android.view.View;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Utils;

public class MenuButton
{
    private View _container;

    public MenuButton(View view, int resource)
    {
        _container = view;

        TextView btn = (TextView)_container.findViewById(R.id.btn);
        btn.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);

        Utils.disableHardwareRendering(_container.findViewById(R.id.dash));
    }

    public void setCount(int count)
    {
        TextView textView = (TextView)_container.findViewById(R.id.txt_count);
        // Counts above 99 show as "99+", and zero or negative counts hide the bubble; e.g. 150
        // gives "99+", 0 gives GONE.
        if(count>0)
        {
            if(count<=99)
                textView.setText(count+"");
            else
                textView.setText("99+");

            textView.setVisibility(View.VISIBLE);
        } else
            textView.setVisibility(View.GONE);

        // The typeface is set up with the sample "123" rather than the shown count.
        TypefaceManager.setupTypeface(textView, 0, "123");
    }

    public void setHolidayCount(int count)
    {
        TextView textView = (TextView)_container.findViewById(R.id.txt_count);
        // The holiday background is set before the count and never reset here, so later setCount
        // calls keep it.
        textView.setBackgroundResource(R.drawable.shape_menu_holiday_count);

        setCount(count);
    }

    public void setText(String text)
    {
        TextView textView = (TextView)_container.findViewById(R.id.btn);
        textView.setText(text);

        TypefaceManager.setupTypeface(textView, 0, text);
    }

    public void setOnClickListener(View.OnClickListener listener)
    {
        View btn = _container.findViewById(R.id.btn);
        btn.setOnClickListener(listener);
    }

    public void setEnabled(boolean value)
    {
        _container.setEnabled(value);
    }

    public void setVisibility(int visibility)
    {
        _container.setVisibility(visibility);
    }
}
