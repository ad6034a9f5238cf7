/*
 * Lists card packs for sale, each with a background image, prices, a card count and a corner
 * badge. Each background is forced to the screen width and a fixed height derived in the
 * constructor, both through the row's layout params and through a Picasso transformation that
 * scales each bitmap to that exact size. Each bind picks the price strings by production mode and
 * VIP status. It hides prices and badge for packs already bought, and styles the badge and full
 * price differently for packs on sale.
 */
package com.ixvelix.bday.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.CardPackVO;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class ShopPacksAdapter extends ArrayAdapter<CardPackVO> {
    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context here; the width is the screen width in pixels.
     */
    private int _imageWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    /**
     * Derived once from _imageWidth in the constructor; for example, a 1080 px wide screen gives
     * about 582 px.
     */
    private int _imageHeight;


    public ShopPacksAdapter(Context context, ArrayList<CardPackVO> cardPackList) {
        super(context, R.layout.layout_row_new_pack, cardPackList);

        // width to height ratio of the pack background image
        _imageHeight = (int) (_imageWidth / 1.8556701030927836);
    }


    public class ViewHolder {
        public ImageView imgBackground;
        public TextView txtFullPackPrice;
        public TextView txtSalePackPrice;
        public TextView txtCardsCount;
        public TextView txtPurchased;
        public View rightAngle;
        public TextView txtRightAngle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.layout_row_new_pack, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imgBackground = (ImageView) convertView.findViewById(R.id.img_background);
            viewHolder.txtCardsCount = (TextView) convertView.findViewById(R.id.txt_cards_count);
            viewHolder.txtPurchased = (TextView) convertView.findViewById(R.id.txt_purchased);
            viewHolder.txtFullPackPrice = (TextView) convertView.findViewById(R.id.txt_full_pack_price);
            viewHolder.txtSalePackPrice = (TextView) convertView.findViewById(R.id.txt_sale_pack_price);
            viewHolder.txtRightAngle = (TextView) convertView.findViewById(R.id.txt_right_angle);
            viewHolder.rightAngle = convertView.findViewById(R.id.right_angle);

            // Layout params are sized only when a row is inflated, since every row uses the same
            // size; the image's parent must be a RelativeLayout for this cast.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.imgBackground.getLayoutParams();
            params.width = _imageWidth;
            params.height = _imageHeight;

            viewHolder.imgBackground.setLayoutParams(params);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CardPackVO cardPack = getItem(position);

        Picasso.get().load(ServerCommunicator.IMAGES_SERVER_URL + "packs/" + cardPack.getImageList())
                .transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        // Every image is scaled to the same size whatever its own aspect ratio;
                        // the source is recycled only when a new bitmap was made.
                        Bitmap result = Bitmap.createScaledBitmap(source, _imageWidth, _imageHeight, true);
                        if (result != source) {
                            source.recycle();
                        }

                        return result;
                    }

                    @Override
                    public String key() {
                        // Picasso combines this constant key with the URL in its cache key, so
                        // packs are told apart by URL.
                        return "pack_img";
                    }
                }).into(viewHolder.imgBackground);

        boolean isVip = AppSettings.getInstance().getUser().isVip();

        // Outside production the price key strings are shown instead of the display prices; VIP
        // users get the VIP variants either way.
        viewHolder.txtFullPackPrice.setText(AppSettings.IS_PRODUCTION ?
                isVip ? cardPack.getVipFullPrice() : cardPack.getFullPrice() :
                isVip ? cardPack.getVipFullPriceKey() : cardPack.getFullPriceKey());

        // A pack counts as bought if either the user's record or the pack itself says so; bought
        // packs show only the purchased label.
        if (AppSettings.getInstance().getUser().isPackPurchased(cardPack.getId()) || cardPack.isPurchased()) {
            viewHolder.rightAngle.setVisibility(View.GONE);
            viewHolder.txtRightAngle.setVisibility(View.GONE);
            viewHolder.txtFullPackPrice.setVisibility(View.GONE);
            viewHolder.txtSalePackPrice.setVisibility(View.GONE);
            viewHolder.txtPurchased.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rightAngle.setVisibility(View.VISIBLE);
            viewHolder.txtRightAngle.setVisibility(View.VISIBLE);
            viewHolder.txtFullPackPrice.setVisibility(View.VISIBLE);
            viewHolder.txtSalePackPrice.setVisibility(View.VISIBLE);
            viewHolder.txtPurchased.setVisibility(View.GONE);
        }

        if (cardPack.isOnSale()) {
            viewHolder.rightAngle.setBackgroundColor(Color.parseColor("#33a322"));
            // The discount uses the non-VIP key prices, which must parse as numbers. Sale 1.99 and
            // full 3.99 give floor(49.87) = 49, so the badge reads 51 followed by the _off string.
            int priceFull = (int) Math.floor(Double.parseDouble(cardPack.getSalePriceKey()) / Double.parseDouble(cardPack.getFullPriceKey()) * 100);
            viewHolder.txtRightAngle.setText((100 - priceFull) + getContext().getString(R.string._off));
            viewHolder.txtSalePackPrice.setText(AppSettings.IS_PRODUCTION ?
                    isVip ? cardPack.getVipSalePrice() : cardPack.getSalePrice() :
                    isVip ? cardPack.getVipSalePriceKey() : cardPack.getSalePriceKey());
            // Strikethrough and a light typeface mark the full price as replaced by the sale
            // price.
            viewHolder.txtFullPackPrice.setPaintFlags(viewHolder.txtFullPackPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.txtFullPackPrice.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        } else {
            viewHolder.rightAngle.setBackgroundColor(Color.parseColor("#c30217"));
            viewHolder.txtRightAngle.setText(R.string.new_);
            // The sale price is emptied so a recycled row shows no stale sale price.
            viewHolder.txtSalePackPrice.setText("");
            // Clearing the strikethrough flag removes the strikethrough a recycled row may carry from an on-sale
            // pack.
            viewHolder.txtFullPackPrice.setPaintFlags(viewHolder.txtFullPackPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.txtFullPackPrice.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        // Applied to the badge view on every bind, whichever branch ran.
        Utils.disableHardwareRendering(viewHolder.rightAngle);

        // The count covers cards and templates together and is passed twice, once for the plural
        // choice and once for formatting.
        viewHolder.txtCardsCount.setText(getContext().getResources().
                getQuantityString(R.plurals.cards_pack,
                        cardPack.getCards().size() + cardPack.getTemplates().size(),
                        cardPack.getCards().size() + cardPack.getTemplates().size()));

        return convertView;
    }
}
