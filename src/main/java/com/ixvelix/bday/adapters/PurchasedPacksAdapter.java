/*
 * Lists purchased card packs, each row showing the pack's image from the image server and its card
 * count. Rows are recycled through a holder stored in the view's tag. The image goes through a
 * Picasso transformation that widens narrow images to the screen width.
 */
package com.ixvelix.bday.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.vos.CardPackVO;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class PurchasedPacksAdapter extends ArrayAdapter<CardPackVO> {

    public PurchasedPacksAdapter(Context context, ArrayList<CardPackVO> cardPackList) {
        super(context, R.layout.layout_row_purchased_pack, cardPackList);
    }


    public class ViewHolder {
        public ImageView imgLogo;
        public TextView txtCardsCount;
        public TextView txtPurchased;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // The context must be an Activity, since its layout inflater is used.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.layout_row_purchased_pack, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imgLogo = (ImageView) convertView.findViewById(R.id.img_pack_logo);
            viewHolder.txtCardsCount = (TextView) convertView.findViewById(R.id.txt_cards_count);
            viewHolder.txtPurchased = (TextView) convertView.findViewById(R.id.txt_purchased);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CardPackVO cardPack = getItem(position);

        // The image URL is IMAGES_SERVER_URL + "packs/" + the pack's user-list image name.
        Picasso.get().load(ServerCommunicator.IMAGES_SERVER_URL + "packs/" + cardPack.getImageUserList()).transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    int imageWidth = source.getWidth();
                    int imageHeight = source.getHeight();
                    int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

                    // stretch narrow images to the screen width, keeping the aspect ratio
                    if (imageWidth < screenWidth) {
                        // Example: a 540x300 image on a 1080 px screen has ratio 1.8, so it
                        // becomes 1080x600; images at least as wide as the screen keep their size.
                        double aspectRatio = (double) imageWidth / imageHeight;
                        imageWidth = screenWidth;
                        imageHeight = (int) (imageWidth / aspectRatio);
                    }

                    Bitmap result = Bitmap.createScaledBitmap(source, imageWidth, imageHeight, true);
                    // Picasso expects the source to be recycled when a new bitmap is returned;
                    // when no scaling was needed the source itself may come back and must stay
                    // alive.
                    if (result != source) {
                        source.recycle();
                    }

                    return result;
                }

                @Override
                public String key() {
                    // Picasso adds this key to the request's cache key; since it is constant,
                    // different packs are told apart only by their URLs.
                    return "pack_img";
                }
            }).into(viewHolder.imgLogo);

        // The count is passed twice: once to pick the plural form and once as the format argument.
        viewHolder.txtCardsCount.setText(getContext().getResources().getQuantityString(R.plurals.cards_pack, cardPack.getCards().size(), cardPack.getCards().size()));

        return convertView;
    }
}
