/*
 * Binds BirthdayVO entries to rows showing the name, a prompt in the date slot, and the entry's
 * icon. getView reuses recycled rows through a ViewHolder kept as the row's tag. It chooses the
 * prompt string by whether the name contains a space, and lets BirthdayVO draw the icon. Listener
 * registration and event firing on the adapter are forwarded to an internal Dispatcher.
 */
package com.ixvelix.bday.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;

public class AddFriendsAdapter extends ArrayAdapter<BirthdayVO> implements IDispatcher
{
    /**
     * Every IDispatcher method of the adapter delegates here, so callers can register listeners on
     * the adapter itself.
     */
    private IDispatcher _dispatcher = new Dispatcher();

    public AddFriendsAdapter(Context context, int textViewResourceId, ArrayList<BirthdayVO> objects)
    {
        super(context, textViewResourceId, objects);
    }

    /**
     * Holds the row's child views so recycled rows are bound without new lookups.
     */
    public class ViewHolder
    {
        public ImageView icon;
        public TextView txtName;
        public TextView txtDate;

        private ViewHolder() {}
    }

    /**
     * Drawing is left to BirthdayVO.putIconInto, which gets the adapter's context and the target
     * view.
     */
    private void initializeCommonFriendIcon (ViewHolder holder, BirthdayVO birthday){
        birthday.putIconInto(getContext(),holder.icon);
    }

    /**
     * Visibility is set on every bind because a recycled row may keep a state from an earlier
     * item.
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

    /**
     * Each bind sets the name, the prompt and the icon, so no text or image from a recycled row's
     * previous item survives.
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        ViewHolder holderRef;
        final BirthdayVO birthday = getItem(position);
        // With no recycled row, the item layout is inflated without a parent and its views are
        // cached in the tag; otherwise the cached holder is reused.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.layout_add_friend_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtDate = (TextView)convertView.findViewById(R.id.txt_date);
            convertView.setTag(holder);
            holderRef = holder;
        } else {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holderRef = holder;
        }

        holderRef.txtName.setText(birthday.getName());
        // A name without a space gets the "set info" prompt (its tap opens the add-friend form) and a
        // name with one gets the "add birthday" prompt (its tap asks for the date); getName must not
        // return null here.
        if (!birthday.getName().contains(" ")) {
            holderRef.txtDate.setText(R.string.tap_here_to_set_info);
        }else{
            holderRef.txtDate.setText(R.string.tap_to_add_birthday);
        }
        setupViewInNormalMode(holderRef, birthday);
        return convertView;
    }

    /**
     * Clears the registrations held by this adapter's dispatcher.
     */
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
}
