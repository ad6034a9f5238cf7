/*
 * Base for the per-network share actions, with their factory. createPublishableObject picks a
 * subclass from an int type and hands it a weak activity reference and the analytics tracker,
 * which the helpers here then read. sendCampaign turns the subclass's publish type into a store
 * referrer campaign hit. saveImage downloads a card image into MediaStore for attaching. The
 * lookup helpers map a card or friend id to friend, celebrity or holiday data. setCategory and
 * setFragment must be called before publish for the event label and fragment to be present.
 */
package com.ixvelix.bday.publish;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.ixvelix.bday.interfaces.IPublishable;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.google.android.gms.internal.gtm.zzfs;

import analytics.AnalyticsTracker;
import analytics.CampaignHitBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public abstract class PublishAction implements IPublishable
{
    /**
     * Type codes read by createPublishableObject; the request codes go to startActivityForResult
     * so result handling can tell the launches apart.
     */
    public static final int FACEBOOK = 0;
    public static final int SMS = 1;
    public static final int EMAIL = 2;
    public static final int TWITTER = 3;
    public static final int PINTEREST = 4;
    public static final int PUBLISH_REQUEST = 3001;
    public static final int PUBLISH_REQUEST_TWITTER = 3002;
    public static final int PUBLISH_REQUEST_PINTEREST = 3003;

    /**
     * Weak references, so each use must handle get() returning null once the activity or fragment
     * is gone.
     */
    public WeakReference<Activity> _activityRef;
    public AnalyticsTracker _gaTracker;
    public String _category = null;
    public WeakReference<Fragment> _fragmentRef;

    /**
     * Getter for publishing type
     */
    public abstract String getPublishType();

    /**
     * Send campaign for passed card id
     */
    public void sendCampaign(long cardId)
    {
        // Example for publish type "email" and card 42: the part after "?" decodes to
        // id=com.ixvelix.bday&referrer=utm_medium=email&utm_source=bdc-android&utm_campaign=share-card&utm_content=42.
        String campaignUrl =
                "https://play.google.com/store/apps/details?id=com.ixvelix.bday&referrer=utm_medium%3D" + getPublishType()
                        + "%26utm_source%3Dbdc-android%26utm_campaign%3Dshare-card%26utm_content%3D" + cardId;
        CampaignHitBuilder builder = new CampaignHitBuilder();
        AnalyticsTracker tracker = _gaTracker;

        String campaignParams = null;
        /**
         * Use Google class to parse url parts
         */
        if (!TextUtils.isEmpty(campaignUrl))
        {
            String[] parts;

            if (campaignUrl.contains("?"))
            {
                // Only the query string after "?" is kept; a URL without "?" is parsed whole.
                parts = campaignUrl.split("[\\?]");
                if (parts.length > 1)
                {
                    campaignUrl = parts[1];
                }
            }

            boolean parsable = true;

            // Encoded values are URL-decoded first; a string with no "=" at all has no pairs and
            // is skipped.
            if (campaignUrl.contains("%3D"))
            {
                try
                {
                    campaignUrl = URLDecoder.decode(campaignUrl, "UTF-8");
                }
                catch (UnsupportedEncodingException ignore)
                {
                    parsable = false;
                }
            }
            else if (!campaignUrl.contains("="))
            {
                parsable = false;
            }

            if (parsable)
            {
                /**
                 * Pair keys and their values
                 */
                Map<String, String> paramsMap = zzfs.zzf(campaignUrl);

                // The rebuilt string holds only non-empty values, in this array's order and joined
                // with "&", whatever their order in the URL.
                String[] keys = {"dclid", "utm_source", "gclid", "aclid", "utm_campaign", "utm_medium", "utm_term", "utm_content", "utm_id", "anid", "gmob_t"};

                StringBuilder appended = new StringBuilder();

                for (int i = 0; i < keys.length; i++)
                {
                    if (!TextUtils.isEmpty(paramsMap.get(keys[i])))
                    {
                        if (appended.length() > 0)
                        {
                            appended.append("&");
                        }

                        appended.append(keys[i]);
                        appended.append("=");
                        appended.append(paramsMap.get(keys[i]));
                    }
                }

                campaignParams = appended.toString();
            }
        }

        // When nothing was parsed, the hit is still sent, just without campaign fields.
        if (!TextUtils.isEmpty(campaignParams))
        {
            /**
             * Get parameter key,value pairs
             */
            Map<String, String> paramsMap = zzfs.zzf(campaignParams);

            // Each utm or click-id value is copied to its short hit parameter; missing keys pass
            // null to setOptional.
            builder.setOptional("&cc", paramsMap.get("utm_content"));
            builder.setOptional("&cm", paramsMap.get("utm_medium"));
            builder.setOptional("&cn", paramsMap.get("utm_campaign"));
            builder.setOptional("&cs", paramsMap.get("utm_source"));
            builder.setOptional("&ck", paramsMap.get("utm_term"));
            builder.setOptional("&ci", paramsMap.get("utm_id"));
            builder.setOptional("&anid", paramsMap.get("anid"));
            builder.setOptional("&gclid", paramsMap.get("gclid"));
            builder.setOptional("&dclid", paramsMap.get("dclid"));
            builder.setOptional("&aclid", paramsMap.get("aclid"));
            builder.setOptional("&gmob_t", paramsMap.get("gmob_t"));
        }

        tracker.send(builder.build());
    }

    public void setCategory(String category)
    {
        _category = category;
    }

    public void setFragment(Fragment fragment)
    {
        _fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Factory creator method
     */
    public static IPublishable createPublishableObject(AnalyticsTracker tracker, Activity activityRef, int type)
    {
        PublishAction publishable = null;

        switch (type)
        {
            case FACEBOOK:
                publishable = new FacebookPublishAction();
                break;

            case SMS:
                publishable = new SmsPublishAction();
                break;

            case EMAIL:
                publishable = new EmailPublishAction();
                break;

            case TWITTER:
                publishable = new TwitterPublishAction();
                break;
            case PINTEREST:
                publishable = new PinterestPublishAction();
                break;
            default:
                publishable = new FacebookPublishAction();
                break;
        }

        // Unknown type codes fall back to Facebook in the switch above; every instance gets the
        // activity and tracker here, before publish can use them.
        publishable._activityRef = new WeakReference<>(activityRef);
        publishable._gaTracker = tracker;

        return publishable;
    }

    private String saveImage(String imageUri, String title) throws IOException
    {
        // Checked before the download and again after it, since the activity can be destroyed
        // while the image loads.
        if (_activityRef.get() == null)
        {
            return null;
        }

        Bitmap bitmap;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution with no downscaling.
        opts.inSampleSize = 1;
        opts.inPreferQualityOverSpeed = true;

        // Opens a network connection on the calling thread; the shown callers run it from a
        // background task.
        bitmap = BitmapFactory.decodeStream(new URL(imageUri).openConnection().getInputStream(), null, opts);
        if (bitmap == null)
        {
            return null;
        }

        if (_activityRef.get() == null)
        {
            return null;
        }

        ContentResolver cr = _activityRef.get().getContentResolver();

        Uri url = null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, (String) null);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        try
        {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream out = cr.openOutputStream(url);

            try
            {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            com.ixvelix.bday.utils.Logger.log("Failed to insert image", e);

            // A row inserted before the failure is deleted so no empty image entry is left, and
            // null is returned.
            if (url != null)
            {
                cr.delete(url, null, null);
                url = null;
            }
        }

        // The result is the content URI string of the new image, which the share actions pass to
        // Uri.parse.
        return (url != null ? url.toString() : null);
    }

    /**
     * Any exception, including a failed download, is logged and turned into null, so callers share
     * without an image.
     */
    public String saveCardImage(CardVO vo)
    {
        try
        {
            return saveImage(vo.getImage(), vo.getTitle());
        }
        catch (Exception e)
        {
            Logger.log("Failed card image load", e);
            return null;
        }
    }

    public String saveSquareCardImage(CardVO vo)
    {
        try
        {
            return saveImage(vo.getImageSquare().length() == 0 ? vo.getImageFull() : vo.getImageSquare(), vo.getTitle());
        }
        catch (Exception e)
        {
            Logger.log("Failed card image load", e);
            return null;
        }
    }

    public BirthdayVO getFriend(long friendOriginId, String friendAppId)
    {
        BirthdayVO vo = null;

        // Without a friend app id no search is made and null is returned.
        if(friendAppId != null)
        {
            List<BirthdayVO> friends = FriendsListManager.getInstance().getCopySortedFriends();

            for (BirthdayVO fvo : friends)
            {
                // Entries with origin id -1 never match, so a friendOriginId of -1 finds nobody.
                if (fvo.getOriginId() != -1 && fvo.getOriginId() == friendOriginId)
                {
                    vo = fvo;
                    break;
                }
            }
        }

        return vo;
    }

    /**
     * Returns the first word of the name, e.g. "Sam Lee" gives "Sam", or "" when friend is null.
     */
    public String getFriendName(BirthdayVO friend)
    {
        String username = "";
        if(friend  != null)
        {

            username = friend.getName();
            int space = username.indexOf(" ");

            // A name without a space is used whole
            if (space >= 0)
            {
                username = username.substring(0, space);
            }
        }

        return username;
    }

    public CelebrityVO getCelebrityByCard(CardVO vo)
    {
        // Returns the first celebrity, in list order, whose card id array contains this card's id,
        // or null.
        List<CelebrityVO> celebs = FriendsListManager.getInstance().getCelebrities();

        for(int i = 0; i< celebs.size(); i++)
        {
            CelebrityVO cvo = celebs.get(i);
            long[] ids = cvo.getCardIds();

            for(int j = 0; j< ids.length; j++)
            {
                if(ids[j] == vo.getId())
                {
                    return cvo;
                }
            }
        }

        return null;
    }

    /**
     * Returns the copy text of the card's holiday, or null when getHolidayByCard finds none.
     */
    public String getHolidayCopyByCard(CardVO vo)
    {
        String copy = null;

        HolidayVO holiday = CategoriesManager.getInstance().getHolidayByCard(vo.getId());

        if(holiday != null)
        {
            copy = holiday.getCopyText();
        }

        return copy;
    }
}
