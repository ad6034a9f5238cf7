/*
 * Base for the category-choosing screen: a factory picks a tablet or phone subclass, and once the
 * activity exists the header is filled with the friend's name and picture from the fragment
 * arguments. Subclasses must store friend_id, name, origin_source, gender and url in those
 * arguments, because initHeader reads them back. The picture comes from a bitmap cache when one is
 * stored; otherwise origin_source chooses a loader whose callback posts the result to the image
 * view.
 */
package com.ixvelix.bday.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.utils.ContactPhotoLoader;
import com.ixvelix.bday.utils.FriendImageLoader;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.interfaces.ILoadListener;

public abstract class ChooseCategoryFragment extends DispatcherFragment {

    /**
     * Called with a card id after a purchase, and each subclass decides how to show it.
     */
    public abstract void cardWasBought(long cardId);

    public static ChooseCategoryFragment newInstance(long friendId, String name, Resources resources, int originSource, String gender,String url) {
        // The tablet fragment is chosen only on API 11 or later when the isTablet resource is
        // true; every other case gets the phone fragment.
        boolean isTablet = Build.VERSION.SDK_INT >= 11 && resources.getBoolean(R.bool.isTablet);

        ChooseMobileCategoryFragment fr = new ChooseMobileCategoryFragment();

        if (isTablet) {
            return ChooseTabletCategoryFragment.newInstance(friendId, name,originSource,gender,url);
        }

        return ChooseMobileCategoryFragment.newInstance(friendId, name,originSource,gender,url);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here because initHeader reads views through getView(), which is set by this point.
        initHeader();
    }


    protected void initHeader() {
        TextView txtStatic = (TextView) getView().findViewById(R.id.txt_static);
        TextView txtName = (TextView) getView().findViewById(R.id.txt_name);

        final ImageView imgIcon = (ImageView) getView().findViewById(R.id.img_icon);

        String name = getArguments().getString("name");

        txtName.setText(name);

        TypefaceManager.setupTypeface(txtName, 0, name);
        TypefaceManager.setupTypeface(txtStatic, 0, txtStatic.getText().toString());

        // The friend id as a string, so 42 becomes "42". It serves as both the cache key and the
        // loader argument.
        final String id = "" + getArguments().getLong("friend_id");

        Bitmap bmp = BitmapCache.getCachedImage(id);
        if(bmp != null)
        {
            imgIcon.setImageBitmap(bmp);
        }
        else
        {
            int originSource = getArguments().getInt("origin_source");
            // Origin sources 0 and 3 load a friend photo, and a null result leaves the image view
            // unchanged.
            if (originSource == 0 || originSource == 3) {
                //friend photo
                new FriendImageLoader(imgIcon, false, new ILoadListener() {
                    @Override
                    public void onLoadComplete(Object result) {
                        final Bitmap bmp = (Bitmap) result;
                        // Posting to the view runs the image update on the UI thread, whichever
                        // thread reports the load.
                        imgIcon.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bmp != null) {
                                    imgIcon.setImageBitmap(bmp);
                                }
                            }
                        });
                    }
                }).execute(id);
            }

            // Origin source 1 loads a contact photo using the stored url, and falls back to the
            // default user bitmap when the result is null.
            if (originSource == 1) {
                //contact
                new ContactPhotoLoader(false, imgIcon, getActivity(), new ILoadListener() {
                    @Override
                    public void onLoadComplete(Object result) {
                        final Bitmap bmp = (Bitmap) result;
                        imgIcon.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bmp == null) {
                                    imgIcon.setImageBitmap(BitmapCache.getUserDefaultBitmap(getActivity()));
                                } else {
                                    imgIcon.setImageBitmap(bmp);
                                }

                            }
                        });
                    }
                }).execute(id, getArguments().getString("url"));
            }

            // Origin source 2 uses a bundled avatar: male for "male" and female for any other
            // gender string. Source values other than 0 to 3 leave the image as the layout set it.
            if(originSource == 2)
            {
                //default avatar by gender
                imgIcon.setImageResource(getArguments().getString("gender").equals("male") ? R.drawable.view_male_avatar : R.drawable.view_female_avatar);
            }
        }
    }
}
