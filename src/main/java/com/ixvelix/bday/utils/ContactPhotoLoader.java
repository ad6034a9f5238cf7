/*
 * Loads a contact's photo from the Android contacts provider on a background thread, shapes it
 * into a rounded bitmap, caches it and hands it to a listener. Each execute overload records the
 * contact id, tags the image view with it and starts a thread that runs run. run tries
 * BitmapCache's main cache first, then opens the photo stream through openPhoto, enlarges small
 * images in makeMinSizeForBitmap, rounds them and stores the result under the contact id. The
 * view's tag is checked again before delivery, so a view now showing another contact does not get
 * this contact's image. After delivery the listener and view fields are set to null.
 */
package com.ixvelix.bday.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.interfaces.ILoadListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContactPhotoLoader implements Runnable {

    public static final String LOG_TAG = "ContactPhotoLoader";
    private String _contactId;
    private ILoadListener _listener;
    private int _round = 28;
    private int _border = 4;
    private int _scale = 1;
    /**
     * Widget calls skip the cached-bitmap shortcut in run and round the image with the weakly held
     * context instead of the image view's context.
     */
    private boolean _isWidgetCall = false;
    private ImageView _imageView;
    private String _imageId = null;
    /**
     * Held weakly, so get() can return null once the context is gone; openPhoto and the widget
     * path both dereference it.
     */
    private WeakReference<Context> _context;

    public ContactPhotoLoader(Boolean isWidgetInst, ImageView imageView, Context context, ILoadListener listener) {
        _isWidgetCall = isWidgetInst;
        _context = new WeakReference<>(context);
        _imageView = imageView;
        _listener = listener;
    }

    public void execute(BirthdayVO userToLoadImageToBeUsed) {
        // String concatenation turns the origin id into text; a null reference would become
        // "null", which run's second branch treats as no contact.
        _contactId = userToLoadImageToBeUsed.getOriginId() + "";
        // The tag marks which contact this view expects; run compares it to _contactId before
        // delivering a freshly loaded photo.
        _imageView.setTag(_contactId);
        _imageId = userToLoadImageToBeUsed.getUserPicURL();
        new Thread(this).start();
    }

    public void execute(String id, String imageId) {
        _contactId = id;
        _imageView.setTag(_contactId);
        _imageId = imageId;
        new Thread(this).start();
    }

    @Override
    public void run() {
        int color = -6123918;
        Bitmap bmp = BitmapCache.getCachedImage(_contactId);
        // A cache hit is returned straight away only for non-widget calls that have a listener;
        // widget calls fall through and reload the photo.
        if (bmp != null && !_isWidgetCall && _listener != null) {
            _listener.onLoadComplete(bmp);
            _listener = null;
            _imageView = null;
        } else if (_contactId.equals("null")) {
            _listener.onLoadComplete(null);
            _listener = null;
            _imageView = null;
        } else if (_imageId != null) {
            InputStream is;
            try {
                is = openPhoto(Long.valueOf(_contactId));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                _listener.onLoadComplete(null);
                return;
            }
            bmp = BitmapFactory.decodeStream(is);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bmp == null) {
                _listener.onLoadComplete(bmp);
                _listener = null;
                _imageView = null;
            } else {
                // Small photos are enlarged to at least 100 pixels per side before rounding, then
                // cropped.
                bmp = makeMinSizeForBitmap(bmp);
                if (!_isWidgetCall) {
                    bmp = BitmapProcessingUtil.getRoundedCornerBitmap(bmp, _round, _border, _imageView.getContext(), color, _scale);
                } else {
                    bmp = BitmapProcessingUtil.getRoundedCornerBitmap(bmp, _round, _border, _context.get(), color, _scale);
                }
                BitmapCache.addBitmapToMemoryCache(_contactId, bmp);
                // The image is cached either way, but only a view still tagged with this contact
                // receives it.
                if (_imageView != null && _contactId.equals(_imageView.getTag())) {
                    _listener.onLoadComplete(bmp);
                    Utils.updateAllWidgets(_imageView.getContext());
                    _listener = null;
                    _imageView = null;
                } else {
                    if (_context.get() != null) {
                        try {
                            Utils.updateAllWidgets(_context.get());
                        } catch (Exception e) {
                            Logger.log("Failed to update widgets", e);
                        }
                    }
                }
            }
        } else {
            _listener.onLoadComplete(null);
        }
    }

    /**
     * Scales so that both sides reach 100 while keeping the aspect ratio. 50x80 gives k=1.6,
     * height 160, so 100x160. 80x50 gives k=0.625, height 62, which is below 100, so height
     * becomes 100 and width 160. The input bitmap is recycled after scaling.
     */
    private Bitmap makeMinSizeForBitmap(Bitmap bmp) {
        Bitmap bitmap = bmp;
        int testSize = 100;
        if (bitmap.getWidth() < testSize) {
            int targetWidth = testSize;
            double k = (double)((double)bitmap.getHeight() / (double)bitmap.getWidth());
            int targetHeight = (int)(k * targetWidth);
            if (targetHeight < testSize) {
                targetHeight = testSize;
                targetWidth = (int)(targetHeight / k);
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
            bitmap.recycle();
            bitmap = scaledBitmap;
        } else if (bitmap.getHeight() < testSize) {
            int targetHeight = testSize;
            double k =(double) ((double)bitmap.getHeight() / (double)bitmap.getWidth());
            int targetWidth = (int)(targetHeight / k);
            if (targetWidth < testSize) {
                targetWidth = testSize;
                targetHeight = (int)(targetWidth * k);
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
            bitmap.recycle();
            bitmap = scaledBitmap;
        }
        return BitmapProcessingUtil.cropPhoto(bitmap);
    }

    public InputStream openPhoto(long contactId) throws FileNotFoundException {
        Log.d(LOG_TAG, "openPhoto  -  contactId:  " + contactId);
        // Appends the contact id and the Photo content directory to the Contacts content URI; the
        // resolver opens the photo data stored for that contact.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        return _context.get().getContentResolver().openInputStream(photoUri);
    }
}
