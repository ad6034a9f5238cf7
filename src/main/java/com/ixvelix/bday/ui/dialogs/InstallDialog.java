/*
 * Dialog with a continue button and a close icon that report the choice as a CustomEvent to
 * registered ISelectListeners: 1 for continue, 0 for close. Neither click dismisses the dialog
 * here, so closing it is left to the listeners. Listener registration and event delivery
 * synchronize on the dialog instance.
 */
package com.ixvelix.bday.ui.dialogs;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstallDialog extends DialogFragment
{
    /**
     * Keeps registration order and allows duplicates; a listener added twice is notified twice,
     * and one remove call drops only one entry.
     */
    private List<ISelectListener> _listeners = new ArrayList<ISelectListener>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_dialog_install, container);

        Button btnContinue = (Button) view.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fireItemSelectEvent(1);
            }
        });

        ImageView imgClose = (ImageView) view.findViewById(R.id.img_close);
        // A failure while setting the close drawable is only logged, and the close listener below
        // is still attached.
        try {
            imgClose.setImageResource(R.drawable.view_btn_close);
        }catch (Exception e){
            Logger.log("No resource for close button in install dialog",e);
        }
        imgClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fireItemSelectEvent(0);
            }
        });

        TextView txtStatic = (TextView) view.findViewById(R.id.txt_static);
        TypefaceManager.setupTypeface(txtStatic, 0, txtStatic.getText().toString());
        TypefaceManager.setupTypeface(btnContinue, 0, btnContinue.getText().toString());

        return view;
    }

    public synchronized void addEventListener(ISelectListener listener)
    {
        _listeners.add(listener);
    }

    public synchronized void removeEventListener(ISelectListener listener)
    {
        _listeners.remove(listener);
    }

    private synchronized void fireItemSelectEvent(int result)
    {
        CustomEvent event = new CustomEvent(result);
        // Listeners are called in registration order on the calling thread while the dialog's lock
        // is held.
        Iterator i = _listeners.iterator();
        while (i.hasNext()) ((ISelectListener) i.next()).handleItemSelectEvent(event);
    }
}
