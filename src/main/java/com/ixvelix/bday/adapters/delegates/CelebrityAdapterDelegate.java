/*
 * Renders one celebrity row in a list. The constructor decides which select event the row carries.
 * getView inflates or reuses the row layout, fills in the name and formatted date, and has Picasso
 * load the circle-cropped picture from the image server. The view holder is cached in the view tag
 * so that recycled rows skip the child lookups.
 */
package com.ixvelix.bday.adapters.delegates;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.CelebritySelectEvent;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.CircleTransformation;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.CelebrityVO;
import com.squareup.picasso.Picasso;

public class CelebrityAdapterDelegate extends BaseAdapterDelegate {
    private CelebrityVO _celebrity;

    public CelebrityAdapterDelegate(CelebrityVO celeb) {
        super();
        this._celebrity = celeb;

        // The lookup by id finds the list manager's own copy of this celebrity. Only when that
        // copy exists and holds at least one card does the row get a select event, and the event
        // is built from that copy rather than from the object passed in.
        CelebrityVO ownCelebrity = FriendsListManager.getInstance().findCelebrityById(_celebrity.getId());
        if (ownCelebrity != null && ownCelebrity.getCards().size() > 0) {
            _selectEvent = new CelebritySelectEvent(ownCelebrity);
        }
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public View getView(Context context, final int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.layout_celebrity_item, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            convertView.setTag(holder);

            // On DENSITY_TV screens the today label is taken off hardware rendering; this runs
            // only when the row is first inflated.
            if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_TV) {
                Utils.disableHardwareRendering(convertView.findViewById(R.id.txt_today));
            }
        } else {
        	// A reused view is assumed to carry this class's ViewHolder in its tag; any other tag
        	// type fails the cast.
        	holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(_celebrity.getName());
        holder.txtDate.setText(DateFormatterUtil.formatDate(_celebrity));

        // The URL is the images server base plus "celebrities/" plus the celebrity's image path;
        // the placeholder shows until the load completes.
        Picasso.get().load(ServerCommunicator.IMAGES_SERVER_URL + "celebrities/" + _celebrity.getImageURL())
                .transform(new CircleTransformation(0))
                .placeholder(getPlaceholderIcon(holder.icon))
                .into(holder.icon);


        return convertView;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView txtName;
        public TextView txtDate;

        private ViewHolder() {}
    }
}
