/*
 * Pages through a list of image URLs, creating a new ImageView for each page and loading it with
 * Picasso. The view itself is returned as the page key, so isViewFromObject compares it by
 * equality and destroyItem removes that same view.
 */
package com.ixvelix.bday.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CardsPagerAdapter extends PagerAdapter {
    private Context ctx;
    private ArrayList<String> images;

    public CardsPagerAdapter(Context ctx, ArrayList<String> images){
        this.ctx = ctx;
        this.images = images;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        ImageView imgItem = new ImageView(ctx);
        container.addView(imgItem,0);
        // The view is attached before the load starts; Picasso fills it in when the image arrives.
        Picasso.get().load(images.get(position)).into(imgItem);
        return imgItem;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }
}
