/*
 * Builds the list row for one trending topic: its name and a circular image fetched from the image
 * server's trends folder. When the list recycles a view, the row's ViewHolder is reused. The
 * trending value is fixed at construction and is also what the select event carries.
 */
package com.ixvelix.bday.adapters.delegates;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.TrendingSelectEvent;
import com.ixvelix.bday.utils.CircleTransformation;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.TrendingVO;
import com.squareup.picasso.Picasso;

public class TrendingAdapterDelegate extends BaseAdapterDelegate {

	private TrendingVO _trending;

	public TrendingAdapterDelegate(TrendingVO trending) {
		_trending = trending;
		// A select event is set only when there is at least one card; otherwise _selectEvent is
		// left as the base class has it.
		if (_trending != null && _trending.getCards().size() > 0) {
			_selectEvent = new TrendingSelectEvent(_trending);
		}
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public View getView(final Context context, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_trending_item, parent, false);
			holder.icon = convertView.findViewById(R.id.img_icon);
			holder.txtName = convertView.findViewById(R.id.txt_name);
			holder.txtDate = convertView.findViewById(R.id.txt_date);

			convertView.setTag(holder);

			// tvdpi screens: render the "today" label in software
			if (context.getResources().getDisplayMetrics().densityDpi == 213) {
				Utils.disableHardwareRendering(convertView.findViewById(R.id.txt_today));
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getView needs a non-null _trending, even though the constructor accepts null.
		holder.txtName.setText(_trending.getName());
		// The URL is the server base plus "trends/" plus the image name, so image "a.png" becomes
		// IMAGES_SERVER_URL + "trends/a.png".
		Picasso.get().load(ServerCommunicator.IMAGES_SERVER_URL + "trends/" + _trending.getImageURL()).transform(new CircleTransformation()).placeholder(getPlaceholderIcon(holder.icon)).into(holder.icon);

		return convertView;
	}
	public static class ViewHolder {
		public ImageView icon;
		public TextView txtName;
		public TextView txtDate;

		private ViewHolder() {}
	}
}
