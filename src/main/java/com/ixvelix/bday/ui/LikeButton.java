/*
 * Wraps an existing container view holding a like label and icon, switching their text, colour and
 * image between the like, liked and disabled looks. Click and enabled state are forwarded to the
 * container. Every label change appends one trailing space, matching what the constructor does to
 * the layout's initial text, and clear detaches the listener and drops the view references.
 */
package com.ixvelix.bday.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.TypefaceManager;

public class LikeButton
{
    private View _container;
    private ImageView _imgLike;
    private TextView _text;

    public LikeButton(View container)
    {
        _container = container;
        _text = (TextView) _container.findViewById(R.id.txt_like);
        _imgLike = (ImageView) _container.findViewById(R.id.img_like);

        _text.setText(_text.getText() + " ");
        TypefaceManager.setupTypeface(_text, 0, _text.getText().toString());
    }

    /**
     * Changes only the look; clicks still reach the listener until setEnabled(false) is called.
     */
    public void disable()
    {
        _text.setTextColor(_container.getResources().getColor(R.color.menu_disabled_text_color));
        _imgLike.setImageResource(R.drawable.view_fb_btn_liked_disabled);
    }

    public void like()
    {
        _text.setText(R.string.liked);
        _text.setText(_text.getText() + " ");

        _text.setTextColor(_container.getResources().getColor(R.color.menu_disabled_text_color));
        _imgLike.setImageResource(R.drawable.view_liked_icon);
    }

    public void unlike()
    {
        _text.setText(R.string.like);
        _text.setText(_text.getText() + " ");

        _text.setTextColor(_container.getResources().getColor(R.color.like_text_color));
        _imgLike.setImageResource(R.drawable.view_fb_like_logo_normal);
    }

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this._container.setOnClickListener(onClickListener);
    }


    public void setEnabled(boolean isEnabled)
    {
        _container.setEnabled(isEnabled);
    }

    /**
     * After this the container and label are null, so any later call to another method throws
     * NullPointerException; the icon reference is kept.
     */
    public void clear()
    {
        _container.setOnClickListener(null);
        _container = null;
        _text = null;
    }
}
