/*
 * Builds a Pinterest share on a background AsyncTask and starts it from the activity. publish
 * stores the friend and card and shows the loader. doInBackground picks the description text and
 * builds a pin-create web URI carrying the text, card link and full image URL. It saves a square
 * card image to MediaStore and targets an installed Pinterest app if one resolves the intent, or
 * else falls back to viewing the web URI. onPostExecute hides the loader, starts the intent with
 * PUBLISH_REQUEST_PINTEREST and sends the campaign hit, plus a feed post for a known friend.
 */
package com.ixvelix.bday.publish;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.TrendingVO;
import com.ixvelix.bday.vos.share.PinterestShareVO;

import java.util.List;

public class PinterestPublishAction extends PublishAction
{
    /**
     * Stored by publish for the inner Worker to read on its background thread.
     */
    public long friendOriginId;
    public String friendAppId;
    public CardVO vo;

    @Override
    public String getPublishType()
    {
        return "pinterest";
    }

    @Override public void publish(long friendOriginId, CardVO vo, String friendAppId)
    {
        SharedComponents.getLoader().show();
        this.friendOriginId = friendOriginId;
        this.vo = vo;
        this.friendAppId = friendAppId;

        Worker w = new Worker();

        w.execute();
    }

    public class Worker extends AsyncTask<Void, Void, Intent>
    {
        private Worker() {}

        @Override
        public Intent doInBackground(Void... voids)
        {
            PinterestShareVO template = (PinterestShareVO) AppSettings.getInstance().getSettings().getTemplate("pinterest");
            if (template == null) return null;
            String text = "";
            // Without a friend app id the card is treated as a non-birthday card. Holiday copy
            // wins, then a celebrity listing this card id, then the current trending entry; if
            // none applies the text stays empty.
            if(friendAppId == null)
            {
                String copy = getHolidayCopyByCard(vo);

                if(copy != null)
                {
                    text = template.getHolidayText(copy);
                }
                else
                {
                    CelebrityVO celeb = getCelebrityByCard(vo);

                    if(celeb != null)
                    {
                        text = template.getCelebrityText(celeb.getName(), celeb.getTags());
                    }
                    else
                    {
                        TrendingVO trend = CategoriesManager.getInstance().getTrending();

                        if(trend != null)
                        {
                            text = template.getTrendText(trend.getName(), trend.getTags());
                        }
                    }
                }
            }
            else
            {
                BirthdayVO friend = getFriend(friendOriginId, friendAppId);
                String username = getFriendName(friend);

                // An empty name means no friend matched, since getFriendName returns "" for null.
                if(!username.equals(""))
                {
                    text = template.getBirthdayText(username);
                }
                else
                {
                    /**
                     * Generic text when the friend's name is unknown
                     */
                    text = "Wishing you a Happy Birthday!";
                }
            }

            String link = template.getLink(vo.getId() + "");

            // appendQueryParameter encodes each value, so text with spaces or ampersands stays
            // inside its own parameter.
            Uri uri = Uri.parse("https://www.pinterest.com/pin/create/button/").buildUpon()
                         .appendQueryParameter("description", text)
                         .appendQueryParameter("url", link)
                         .appendQueryParameter("media", vo.getImageFull())
                         .build();
            // Saves the square image, or the full one when the square URL is empty; a null result
            // leaves out EXTRA_STREAM.
            String mediaUrl = saveSquareCardImage(vo);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND, uri);

            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if(mediaUrl != null)
            {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaUrl));
            }

            // The activity may be gone after the slow image save; without it there is no
            // PackageManager to query, so no intent is returned.
            Activity activity = _activityRef.get();
            if (activity == null)
            {
                return null;
            }
            PackageManager pm = activity.getPackageManager();

            List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean presented = false;

            // Only the first resolved activity whose package starts with com.pinterest becomes the
            // explicit target and gets the extra description.
            for (ResolveInfo i : activities)
            {
                if (i.activityInfo.packageName.startsWith("com.pinterest"))
                {
                    intent.putExtra("com.pinterest.EXTRA_DESCRIPTION", text);
                    intent.setClassName(i.activityInfo.packageName, i.activityInfo.name);
                    presented = true;
                    break;
                }
            }

            // The fallback ACTION_VIEW intent carries only the web URI, so the text travels in its
            // description parameter and the saved image is not attached.
            if (!presented)
            {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            return intent;
        }

        @Override public void onPostExecute(Intent intent)
        {
            // Hidden first so the loader closes even when doInBackground returned null.
            SharedComponents.getLoader().hide();
            Activity activity = _activityRef.get();
            if(intent != null && activity != null)
            {
                activity.startActivityForResult(intent, PUBLISH_REQUEST_PINTEREST);
                sendCampaign(vo.getId());

                if(friendAppId != null)
                {
                    /**
                     * Save the feed post and remember the friend as the last one sent to
                     */
                    ServerCommunicator.saveFeedPost(vo.getId(), friendAppId, getPublishType(), _gaTracker);
                    AppSettings.getInstance().setLastSendUid(friendOriginId);
                }
            }
        }
    }
}
