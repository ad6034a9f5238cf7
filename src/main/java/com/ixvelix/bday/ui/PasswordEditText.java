/*
 * Password field that keeps the typed characters in _password and shows each one as a dot image
 * followed by a space. A text watcher maps each user edit on the shown text back to the stored
 * characters, then rebuilds the shown text through two setText calls, and _counter lets the
 * watcher tell user edits from those two passes. getPasswordText returns the stored characters,
 * never the shown text with its spaces and spans.
 */
package com.ixvelix.bday.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelix.bday.R;

public class PasswordEditText extends EditText
{
    /**
     * Incremented once per afterTextChanged call; before a user edit it is a multiple of 3, and
     * each edit plus its two setText passes advances it by exactly 3.
     */
    private int _counter = 0;
    private StringBuilder _password = new StringBuilder();

    public PasswordEditText(Context context)
    {
        super(context);
        // Each constructor calls init, so each instance gets exactly one watcher.
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public String getPasswordText()
    {
        return _password.toString();
    }

    private void init()
    {
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count)
            {
                // Only the change that afterTextChanged handles next updates the stored characters
                if(_counter%3!=0)
                    return;
                // Shown position 2i is stored character i and 2i+1 its space; removing either removes i
                int from = before > 0 ? start/2 : (start+1)/2;
                // E.g. stored "ab" shows as "a b "; backspace on the last space gives start 3 and
                // before 1, so from is 1, the end is 2, and 'b' is removed; typing 'c' at the end
                // gives start 4, from 2, and "c" is appended.
                _password.delete(from, before > 0 ? (start+before+1)/2 : from);
                _password.insert(from, sequence.subSequence(start, start+count));
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Only every third call is user input; the other two come from the setText calls below
                _counter++;
                if((_counter-1)%3!=0)
                    return;

                // The stored characters were already updated in onTextChanged from the changed range.
                StringBuilder resultString = new StringBuilder();

                for(int i=0; i<_password.length(); i++)
                {
                    resultString.append(_password.charAt(i));
                    resultString.append(" ");
                }

                // Plain pass: sets the spaced text, which runs the watcher again, and the counter
                // check skips that run.
                PasswordEditText.this.setText(resultString.toString());

                SpannableStringBuilder ssb = new SpannableStringBuilder(resultString.toString());

                Bitmap smiley = BitmapFactory.decodeResource(PasswordEditText.this.getResources(), R.drawable.view_password_dot);

                // Only even positions, the stored characters, get a dot span, all sharing one
                // decoded bitmap; the spaces stay plain.
                for(int i=0;i+1<resultString.length();i+=2)
                {
                    ssb.setSpan(new ImageSpan(PasswordEditText.this.getContext(), smiley), i, i + 1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

                PasswordEditText.this.setText(ssb, TextView.BufferType.SPANNABLE);
                // Moves the cursor to the end of the rebuilt text, so the next typed character
                // lands after the last one.
                PasswordEditText.this.setSelection(PasswordEditText.this.getText().length());

                // Converts dp to pixels with the screen density; e.g. at density 2, 10dp and 8dp
                // become 20px and 16px.
                int applyDimensionLeft = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10,
                        PasswordEditText.this.getResources().getDisplayMetrics());

                int applyDimensionTop = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8,
                        PasswordEditText.this.getResources().getDisplayMetrics());

                // Non-empty text gets a negative top padding of 8dp and empty text gets none; left
                // padding is 10dp either way.
                if(_password.length() != 0)
                    PasswordEditText.this.setPadding(applyDimensionLeft, -applyDimensionTop,0,0);
                else
                    PasswordEditText.this.setPadding(applyDimensionLeft, 0, 0, 0);
            }
        });
    }
}
