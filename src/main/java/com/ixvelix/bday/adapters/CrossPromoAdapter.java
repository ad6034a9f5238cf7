/*
 * Lists cross-promotion items held by CrosspromoManager, whose item list is handed to the adapter
 * at construction. getView uses the usual holder pattern: a row is inflated once, its child views
 * are cached in the view's tag, and every bind refills the text, the badge and the icon.
 */
package com.ixvelix.bday.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.CrosspromoManager;
import com.ixvelix.crosspromosdk.CrossPromoItem;
import com.squareup.picasso.Picasso;

public class CrossPromoAdapter extends ArrayAdapter<CrossPromoItem> {
    private CrosspromoManager _crosspromoManager;

    public CrossPromoAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId, CrosspromoManager.getInstance().getItems());
        _crosspromoManager = CrosspromoManager.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The context must be an Activity, since its layout inflater is used.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.layout_crosspromo_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.txtCount = (TextView) convertView.findViewById(R.id.txt_count);
            viewHolder.txtTeaser = (TextView) convertView.findViewById(R.id.txt_teaser);
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txt_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The item is read from the manager by position rather than through getItem.
        CrossPromoItem item = _crosspromoManager.getItem(position);
        int nCount = item.getBadgeValue();
        // A badge value of 0 or less hides the counter; INVISIBLE keeps its space, so the row
        // layout does not shift.
        if (nCount > 0) {
            viewHolder.txtCount.setText("" + nCount);
            viewHolder.txtCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtCount.setVisibility(View.INVISIBLE);
        }
        viewHolder.txtTeaser.setText(item.getTeaser());
        viewHolder.txtTitle.setText(item.getName());

        // Picasso loads the icon asynchronously, and reusing the same ImageView replaces any
        // pending load left from a previous bind.
        Picasso.get().load(item.getIconUri()).into(viewHolder.imgIcon);

        return convertView;
    }

    public class ViewHolder {
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtTeaser;
        public TextView txtCount;
    }
}
