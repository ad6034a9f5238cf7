/*
 * Lists product items with a title, a brand line, a price line and an image loaded by Picasso, and
 * opens an item's more-offers link in a viewer app when its "more" label is tapped. Each row is
 * inflated once and then reused through a ViewHolder stored as its tag. Every bind refreshes the
 * image, texts and visibility so nothing carries over from a recycled row. The context must be an
 * Activity, because both the inflater and the application used for tracking are taken from it.
 */
package com.ixvelix.bday.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.vos.AmazonItemVO;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import h0.c_2;
import h0.d_2;
import h0.h_2;

import java.util.List;

public class AmazonAdapter extends ArrayAdapter<AmazonItemVO>
{
    public AmazonAdapter( Context context, int resource, List<AmazonItemVO> addObjects )
    {
        super(context, resource, addObjects);
    }

    /**
     * The last position is type 0 and all others type 1, so the list recycles the last row
     * separately; e.g. with 5 items, position 4 is type 0 and positions 0 to 3 are type 1. Values
     * must stay below getViewTypeCount.
     */
    @Override
    public int getItemViewType( int position )
    {
        return position == getCount()-1 ? 0 : 1;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        LayoutInflater inflater;
        ViewHolder holderRef;
        final AmazonItemVO item = getItem(position);
        if (convertView == null) {
            inflater = ((Activity)getContext()).getLayoutInflater();
            // Inflating against the parent without attaching gives the row the parent's layout
            // params.
            convertView = inflater.inflate(R.layout.layout_amazon_item, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.imgIcon = convertView.findViewById(R.id.img_icon);
            holder.txtPrice = convertView.findViewById(R.id.txt_price);
            holder.txtTitle = convertView.findViewById(R.id.txt_title);
            holder.txtAuthor = convertView.findViewById(R.id.txt_author);
            holder.txtMore = convertView.findViewById(R.id.txt_more);
            convertView.setTag(holder);
            holderRef = holder;
        } else {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holderRef = holder;
        }

        // The gray background shows while the image loads and is cleared to transparent only on
        // success, so after a failed load it stays gray; it is reset on every bind because a
        // recycled view may already be transparent.
        holderRef.imgIcon.setBackgroundColor(Color.parseColor("#EEEEEE"));
        Picasso.get().load(item.getMediumImage()).placeholder(R.drawable.img_amazon_placeholder).into(holderRef.imgIcon, new Callback()
        {
            @Override
            public void onSuccess()
            {
                holderRef.imgIcon.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onError( Exception e )
            {

            }
        });

        holderRef.txtMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The link is read when the tap happens, from the item at the position this row
                // was bound to.
                String url = getItem(position).getMoreOffersLink();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getContext().startActivity(i);

                h_2 tracker = ((BdayApplication)((Activity)getContext()).getApplication()).getTracker();
                d_2<c_2> event = new c_2();
                event.b("&ec", "Amazon");
                event.b("&ea", "more");
                // The label uses a 1-based number, so position 0 is sent as "item #1".
                event.b("&el", "item #" + (position+1));
                tracker.d(event.a());
            }
        });

        holderRef.txtTitle.setText(item.getTitle());
        // With no brand the line is GONE, so it takes no space; otherwise it is made visible
        // again, because a recycled row may have hidden it.
        if (item.getBrand() != null) {
            holderRef.txtAuthor.setText("BY " + item.getBrand().toUpperCase());
            holderRef.txtAuthor.setVisibility(View.VISIBLE);
        }else{
            holderRef.txtAuthor.setVisibility(View.GONE);
        }
        // A known price is followed by a localized suffix; without a price a fixed localized
        // prompt is shown instead.
        if(item.getPrice() != null){
            holderRef.txtPrice.setText(item.getPrice() + " " + getContext().getString(R.string.on_amazon));
        }else{
            holderRef.txtPrice.setText(R.string.view_on_amazon);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match the two type values that getItemViewType returns.
        return 2;
    }

    public class ViewHolder
    {
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtPrice;
        public TextView txtAuthor;
        public TextView txtMore;

        private ViewHolder() {}
    }
}
