/*
 * Shows a dismissible banner row whose select event is a LoginWithFacebookEvent. When no usable
 * holder is tagged, getView inflates the banner layout and wires the close button to notify the
 * dispatcher and store the close time. Otherwise it returns the recycled view untouched.
 */
package com.ixvelix.bday.adapters.delegates;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.LoginWithFacebookEvent;

import java.util.Calendar;

public class FbBannerAdapterDelegate extends BaseAdapterDelegate {


    public FbBannerAdapterDelegate() {
        super();
        _selectEvent = new LoginWithFacebookEvent(true);
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public View getView(final Context context, final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null || convertView.getTag() == null
                || !(convertView.getTag() instanceof ViewHolder)) {
            // Inflation happens when there is no recycled view, or when its tag is null or not
            // this class's ViewHolder; a reused banner keeps its listener and content unchanged.
            holder = new ViewHolder();
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.layout_fb_banner_item, parent, false);
            final View finalConvertView = convertView;
            convertView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nulling the tag marks the view as dismissed, so a later getView that
                    // receives this view as convertView builds a new one.
                    finalConvertView.setTag(null);
                    _dispatcher.fireItemSelectEvent("onCloseFbBanner", FbBannerAdapterDelegate.this);

                    // Saved as epoch milliseconds through a different preference setter from the
                    // one the contacts banner uses.
                    PreferencesHelper.saveFBBannerCloseTime(context, Calendar.getInstance().getTimeInMillis());
                }
            });

            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);

            convertView.setTag(holder);
        }

        return convertView;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView txtName;
        public TextView txtDate;

        private ViewHolder() {}
    }
}
