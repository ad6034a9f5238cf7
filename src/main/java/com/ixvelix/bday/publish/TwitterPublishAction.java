/*
 * Shares a card to Twitter. publish stores the card and friend ids, shows the loader and runs a
 * Worker AsyncTask. In the background, the worker builds the tweet text from the "twitter"
 * template. With no friend app id it uses holiday, celebrity or trending wording, in that order of
 * preference; otherwise it uses a thank-you or birthday line for the friend. It adds a shortened
 * card link and builds an intent aimed at the Twitter app, or a web tweet URL when that app is
 * absent. onPostExecute hides the loader, starts the intent and only then reports the campaign and
 * feed post.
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
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.SuperCategoryVO;
import com.ixvelix.bday.vos.TrendingVO;
import com.ixvelix.bday.vos.share.TwitterShareVO;

import java.util.List;

public class TwitterPublishAction extends PublishAction
{
    public CardVO vo;
    public long friendOriginId;
    public String friendAppId;

    @Override
    public String getPublishType()
    {
        return "twitter";
    }

    @Override
    public void publish(final long uid, final CardVO vo, String appId)
    {
        SharedComponents.getLoader().show();

        this.friendOriginId = uid;
        this.vo = vo;
        this.friendAppId = appId;

        new Worker().execute();
    }

    /**
     * As an inner class it reads vo, friendAppId and friendOriginId from the enclosing action. The
     * private constructor leaves publish as the only place that creates it.
     */
    public class Worker extends AsyncTask<Void, Void, Intent>
    {
        private Worker() {}

        @Override
        public Intent doInBackground(Void... params)
        {
            TwitterShareVO settings = (TwitterShareVO) AppSettings.getInstance().getSettings().getTemplate("twitter");
            // A null result makes onPostExecute start nothing, though the loader is still hidden.
            if (settings == null)
            {
                return null;
            }
            // The text stays empty when no holiday copy, celebrity or trending entry is found.
            String text = "";
            if (friendAppId == null)
            {
                String copy = getHolidayCopyByCard(vo);
                if (copy != null)
                {
                    text = settings.getHolidayText(copy);
                }
                else
                {
                    CelebrityVO celebrity = getCelebrityByCard(vo);
                    if (celebrity != null)
                    {
                        text = settings.getCelebrityText(celebrity.getName(), celebrity.getTags());
                    }
                    else
                    {
                        TrendingVO trending = CategoriesManager.getInstance().getTrending();
                        if (trending != null)
                        {
                            text = settings.getTrendText(trending.getName(), trending.getTags());
                        }
                    }
                }
            }
            else
            {
                BirthdayVO friend = getFriend(friendOriginId, friendAppId);

                String friendName = getFriendName(friend);

                SuperCategoryVO superCategory = CategoriesManager.getInstance().getSuperCategoryByCardId(vo.getId());

                // The thank-you super category wins over birthday wording even when friendName is
                // empty. A friend name gives the template's birthday text; without one, a fixed
                // greeting is used.
                if (superCategory != null && superCategory.getStringId().equals("thank_you_cards"))
                {
                    text = "Thank You, " + friendName;
                }
                else
                if (!friendName.equals(""))
                {
                    text = settings.getBirthdayText(friendName);
                }
                else
                {
                    text = "Wishing you a Happy Birthday!";
                }

            }
            String link = settings.getLink("" + vo.getId());
            try
            {
                // If shortening fails, the full link is kept.
                link = Utils.getShortUrl(link);
            } catch (Exception e)
            {
                Logger.log("Problem to get shorten link", e);
            }

            // appendQueryParameter encodes each value. This URI is the data of the app-targeted
            // intent and of the web fallback.
            Uri uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text)
                    .appendQueryParameter("url", link)
                    .appendQueryParameter("via", "bday_cards")
                    .build();

            // For text T and link L, the message is "T L via @bday_cards", matching the via
            // parameter of the web URI.
            String message = text + " " + link + " via @bday_cards";
            String imageURI = saveSquareCardImage(vo);
            Intent intent = new Intent(Intent.ACTION_SEND, uri);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (imageURI != null)
            {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageURI));
            }
            intent.setType("text/plain");
            // Prefer the Twitter app; otherwise fall back to the web intent
            boolean isTwitterFound = false;
            // The activity is checked only after the image has been saved, and the package query
            // below needs it.
            Activity activity = _activityRef.get();
            if (activity == null)
            {
                return null;
            }
            List<ResolveInfo> resolves = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The first resolved activity whose package starts with com.twitter.android is set as
            // the explicit target.
            for (ResolveInfo info : resolves)
            {
                if (info.activityInfo.packageName.startsWith("com.twitter.android"))
                {
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    isTwitterFound = true;
                    break;
                }
            }

            if (isTwitterFound == false)
            {
                // The fallback is a new intent, so the image and text extras are dropped; the text
                // and link then travel only in the URI's query.
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            return intent;
        }

        @Override
        public void onPostExecute(Intent intent)
        {
            SharedComponents.getLoader().hide();
            Activity activity = _activityRef.get();
            if (intent != null && activity != null)
            {
                // Unlike the SMS action, reporting here happens only after an intent was actually
                // started.
                activity.startActivityForResult(intent, 3002);
                sendCampaign(vo.getId());
                if (friendAppId != null)
                {
                    ServerCommunicator.saveFeedPost(vo.getId(), friendAppId, "twitter", _gaTracker);
                    AppSettings.getInstance().setLastSendUid(friendOriginId);
                }
            }
        }
    }
}
