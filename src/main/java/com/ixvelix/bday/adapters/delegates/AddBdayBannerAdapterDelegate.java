/*
 * Renders a banner that invites the user to add a birthday for one contact; its select event is an
 * AddFriendEvent built from that contact with the code 1013. getView binds the contact's name and
 * a background color from AddBdayBannerContentProvider, and wires the close button. Closing
 * notifies the dispatcher with "onCloseFbBanner", sends an analytics action, saves the close time,
 * records the contact's origin id as removed, and resets the provider's user and color.
 */
package com.ixvelix.bday.adapters.delegates;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.AddFriendEvent;
import com.ixvelix.bday.utils.AddBdayBannerContentProvider;
import com.ixvelix.bday.vos.BirthdayVO;

import analytics.Tracker;

public class AddBdayBannerAdapterDelegate extends BaseAdapterDelegate {

    public static class ViewHolder {
        public ImageView icon;
        public TextView txtName;
        public TextView text;
        public RelativeLayout rootLayout;

        private ViewHolder() {}
    }

    private BirthdayVO _birthdayVO;


    public AddBdayBannerAdapterDelegate(BirthdayVO birthdayVO) {
        _birthdayVO = birthdayVO;
        _selectEvent = new AddFriendEvent(birthdayVO, 1013);

    }

    @Override
    public int getType() {
        return BaseAdapterDelegate.ADD_BDAY_BANNER_TYPE;
    }

    @Override
    public View getView(final Context context, int position, View convertView, ViewGroup parent) {

        // Declared final so the close listener can use it when tapped.
        final Tracker tracker = ((BdayApplication) context.getApplicationContext()).getTracker();
        View view;
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_add_bday_banner_item, parent, false);
            holder.txtName = (TextView) view.findViewById(R.id.txt_name);
            holder.text = (TextView) view.findViewById(R.id.add_bday_text);
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.add_bday_root_layout);


            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // The listener is set on every bind, not only on inflation, so a recycled view's close
        // button acts on this delegate's contact; _dispatcher must already be set through
        // setDispatcher.
        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _dispatcher.fireItemSelectEvent("onCloseFbBanner", AddBdayBannerAdapterDelegate.this);
                sendAnalyticsAction(tracker, "Featured Banner", "Fill FB friend bday", "close");
                PreferencesHelper.saveAddBdayBannerCloseTime(context, System.currentTimeMillis());
                // The origin id is stored as a string: an origin id of 42 is added as "42".
                PreferencesHelper.addToRemovedContacts(context, String.valueOf(_birthdayVO.getOriginId()));
                new AddBdayBannerContentProvider(context).resetUser();
                new AddBdayBannerContentProvider(context).resetColor();
            }
        });


        holder.txtName.setText(_birthdayVO.getName());
        // A new provider is created on each bind to read the background color.
        AddBdayBannerContentProvider color = new AddBdayBannerContentProvider(context);
        holder.rootLayout.setBackgroundColor(color.getColor());

        return view;
    }
}
