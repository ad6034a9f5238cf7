/*
 * Binds a list of BirthdayVO contacts to rows showing a name, a formatted date, an icon and a
 * checkbox, and keeps which positions are checked. getView inflates a row or reuses one, keeping
 * its child views in a ViewHolder stored as the row's tag. It then restores the checkbox and
 * background from itemChecked and installs a click handler. That handler updates itemChecked,
 * recolors the row and reports the change to the static listener given through setListener.
 * Listener registration and event firing are forwarded to an internal Dispatcher.
 */
package com.ixvelix.bday.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;

public class AddContactFriendsAdapter extends ArrayAdapter<BirthdayVO> implements IDispatcher
{

    private View.OnClickListener mRowItemClickListener;
    public CheckBox[] checkBoxArray;
    private IDispatcher _dispatcher = new Dispatcher();
    /**
     * Checked flag per adapter position; it is the only record of selection, since the row views
     * are recycled and cannot hold it.
     */
    public boolean[] itemChecked;
    private boolean mCheckState = false;
    /**
     * Static, so one listener is shared by every instance of this adapter, and the latest
     * setListener call replaces it for all of them.
     */
    private static MyListener mListener;
    private ArrayList<Integer> checkedContactsArray = new ArrayList<Integer>();

    public interface MyListener
    {
        /**
         * Receives the adapter position and the checkbox's new checked state after each tap.
         */
        void onNotify(Integer pos, Boolean status);
    }

    public AddContactFriendsAdapter(Context context, int textViewResourceId, ArrayList<BirthdayVO> objects)
    {
        super(context, textViewResourceId, objects);
        // Sized once from the list passed in, so every position later given to getView must be
        // below this original size.
        itemChecked = new boolean[objects.size()];
    }

    /**
     * Caches a row's child views so a recycled row is bound without calling findViewById again.
     */
    public class ViewHolder
    {
        public ImageView icon;
        public TextView txtName;
        public TextView txtDate;
        public RelativeLayout line;
        public CheckBox chkBox;

        private ViewHolder() {}
    }


    private void initializeCommonFriendIcon (ViewHolder holder, BirthdayVO birthday){
        birthday.putIconInto(getContext(),holder.icon);
    }

    /**
     * Visibility is set on every bind because a recycled row may carry a state left by an earlier
     * bind.
     */
    private void setupViewInNormalMode (ViewHolder holder, BirthdayVO birthday)
    {
        holder.icon.setVisibility(View.VISIBLE);
        initializeCommonFriendIcon(holder, birthday);
    }

    @Override
    public void addEventListener( String strEvent, ILoadListener listener )
    {
        _dispatcher.addEventListener(strEvent, listener);
    }

    @Override
    public void addEventListener( String strEvent, ISelectListener listener )
    {
        _dispatcher.addEventListener(strEvent, listener);
    }

    @Override
    public void fireItemLoadEvent( String strEvent, Object source )
    {
        _dispatcher.fireItemLoadEvent(strEvent, source);
    }

    @Override
    public void fireItemSelectEvent( String strEvent, Object source )
    {
        _dispatcher.fireItemSelectEvent(strEvent, source);
    }

    public boolean getCheckState() {return mCheckState;}

    public View.OnClickListener getOnClickListener() {return mRowItemClickListener;}

    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        ViewHolder holderRef;
        final BirthdayVO birthday = getItem(position);
        // A null convertView means the list has no recycled row to offer, so a new row is inflated
        // and its views cached in the tag; otherwise the cached holder is read back.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.layout_add_contact_friend_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtDate = (TextView)convertView.findViewById(R.id.txt_date);
            holder.chkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.line = (RelativeLayout) convertView.findViewById(R.id.contact_add_item);
            holder.line.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.color_date_picker));
            convertView.setTag(holder);
            holderRef = holder;
        } else {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holderRef = holder;
        }

        holderRef.txtName.setText(birthday.getName());
        holderRef.txtDate.setText(DateFormatterUtil.formatDate(birthday));

        // The checkbox is tagged with the position it currently represents.
        holderRef.chkBox.setTag(position);
        holderRef.chkBox.setChecked(false);

        // Both checkbox and background are set on every bind because a recycled row still shows
        // its previous item; e.g. a row that showed checked position 2 and is now bound to
        // unchecked position 9 gets unchecked with the light background.
        if (itemChecked[position]) {
            holderRef.chkBox.setChecked(true);
            holderRef.line.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.checked_friend_to_add));
        }
        else {
            holderRef.chkBox.setChecked(false);
            holderRef.line.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.cardview_light_background));
        }

        // A new click listener replaces the old one on each bind, so the captured position and
        // holder always belong to the item now shown.
        holderRef.chkBox.setOnClickListener(new View.OnClickListener()
        {


            @Override
            public void onClick(View v)
            {

                // The checkbox has already toggled itself when onClick runs, so isChecked returns
                // the new state.
                if (holderRef.chkBox.isChecked()) {
                    itemChecked[position] = true;
                    holderRef.line.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.checked_friend_to_add));
                    // Notifying is optional; with no listener set, only itemChecked and the color
                    // change.
                    if (mListener != null) {
                        mListener.onNotify(position,true);
                    }
                }else {
                    itemChecked[position] = false;
                    holderRef.line.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.cardview_light_background));
                    if (mListener != null) {
                        mListener.onNotify(position,false);
                    }
                }
            }
        });


        setupViewInNormalMode(holderRef, birthday);

        return convertView;
    }

    @Override
    public void removeAllListeners()
    {
        _dispatcher.removeAllListeners();
    }

    @Override
    public void removeEventListener( String strEvent, ILoadListener listener )
    {
        _dispatcher.removeEventListener(strEvent, listener);
    }

    @Override
    public void removeEventListener( String strEvent, ISelectListener listener )
    {
        _dispatcher.removeEventListener(strEvent, listener);
    }

    private void setCheckState(boolean pState) {
        mCheckState = pState;
    }

    /**
     * Static setter, so the listener applies to every adapter instance, including ones created
     * later.
     */
    public static void setListener(MyListener listener)
    {
        mListener = listener;
    }

}
