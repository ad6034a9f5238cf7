/*
 * Builds the VIP promotion banner row, whose selection opens the VIP menu with a purchase event
 * tagged "banner". The row has no per-item data, so a recycled banner is returned untouched. Its
 * close button clears the row's tag, reports the close to the dispatcher and stores the close
 * time.
 */
package com.ixvelix.bday.adapters.delegates;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.events.ShowVipMenuEvent;

import java.util.Calendar;

public class VipBannerAdapterDelegate extends BaseAdapterDelegate {
	public VipBannerAdapterDelegate() {
		BuyVIPEvent event = new BuyVIPEvent("banner");
		_selectEvent = new ShowVipMenuEvent(event, true);
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public View getView(final Context context, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view whose tag is not a ViewHolder, including one cleared by the close button, is
		// inflated anew instead of reused.
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
			holder = new ViewHolder();

			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_vip_banner_item, parent, false);

			final View finalConvertView = convertView;
			convertView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the tag keeps this closed view from being recycled as a banner.
					finalConvertView.setTag(null);
					_dispatcher.fireItemSelectEvent("onCloseFbBanner", VipBannerAdapterDelegate.this);
					// Stored as epoch milliseconds from the device clock.
					PreferencesHelper.saveVipBannerCloseTime(context, Calendar.getInstance().getTimeInMillis());
				}
			});

			holder.icon = convertView.findViewById(R.id.img_icon);
			holder.txtName = convertView.findViewById(R.id.txt_name);
			holder.txtDate = convertView.findViewById(R.id.txt_date);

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
