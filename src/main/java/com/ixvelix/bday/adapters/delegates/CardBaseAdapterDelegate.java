/*
 * Renders a card preview image in a grid. Subclasses supply the card through getCard and the
 * layout through getLayout, and may add text after calling this getView. The image width splits
 * the screen into two columns, or three on tablets. A valid preview URL is loaded by Picasso
 * through RoundCardTransformation; any other preview shows a placeholder.
 */
package com.ixvelix.bday.adapters.delegates;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.VipStatus;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.utils.BitmapProcessingUtil;
import com.ixvelix.bday.utils.RoundCardTransformation;
import com.squareup.picasso.Picasso;

public abstract class CardBaseAdapterDelegate extends BaseAdapterDelegate {

    public abstract ICard getCard();

    public abstract int getLayout();

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);

        int count = isTablet ? 3 : 2;
        // Subtracts one card gap per column plus one, then divides by the column count: on a 1080
        // px phone with a 16 px gap, (1080 - 48) / 2 = 516.
        int imgWidth = (int) (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimension(R.dimen.card_gap) * (count + 1)) / count;

        int mLayout = getLayout();

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(mLayout, parent, false);
            holder = initHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ICard card = getCard();

        if(URLUtil.isValidUrl(card.getPreview())) {

            // The height is the width scaled by 320/240, so 516 becomes 688; the transformation
            // gets the paid flag and whether the card is purchased or the user is VIP.
            RoundCardTransformation trnsf = new RoundCardTransformation(context.getResources(), card.isPaid() != 0, card.isPurchased()||VipStatus.isVip2(), imgWidth, imgWidth * 320 / 240);


            Picasso.get()
                    .load(card.getPreview())
                    .transform(trnsf)
                    .placeholder(new BitmapDrawable(context.getResources(), BitmapProcessingUtil.getPlaceholder(context)))
                    .into(holder.imgBanner);
        } else {
            // For an invalid preview URL, the raw value is kept as the image tag and the
            // placeholder is shown.
            holder.imgBanner.setTag(card.getPreview());
            holder.imgBanner.setImageDrawable(new BitmapDrawable(context.getResources(), BitmapProcessingUtil.getPlaceholder(context)));
        }

        return convertView;
    }

    private ViewHolder initHolder(View pView) {
        ViewHolder holder = new ViewHolder();

        holder.imgBanner = (ImageView) pView.findViewById(R.id.img_icon);
        holder.txtTitle = (TextView) pView.findViewById(R.id.txt_title);
        holder.txtAd = (TextView) pView.findViewById(R.id.txt_ad);
        holder.senderName = (TextView) pView.findViewById(R.id.senderName);
        holder.senderImg = (ImageView) pView.findViewById(R.id.senderImg);
        // The holder is stored in the view tag so later binds and subclass getView overrides can
        // read it back.
        pView.setTag(holder);

        return holder;
    }

    public static class ViewHolder {
        public ImageView imgBanner;
        public ImageView senderImg;
        public TextView txtTitle;
        public TextView txtAd;
        public TextView senderName;
    }
}
