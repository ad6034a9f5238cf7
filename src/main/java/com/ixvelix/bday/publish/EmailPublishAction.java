/*
 * Prepares an email share of a card on a background AsyncTask, then opens a mail chooser. publish
 * stores the friend and card in fields and shows the loader. Worker.doInBackground reads them to
 * pick a subject, build the HTML body from the "email" template, save the card image and wrap it
 * all in a chooser intent. onPostExecute hides the loader, launches the chooser and sends campaign
 * and event hits, plus a feed post for a known friend.
 */
package com.ixvelix.bday.publish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ShareCompat;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.share.EmailShareVO;

import analytics.AnalyticsTracker;
import analytics.EventHitBuilder;
import analytics.HitParamsBuilder;

public class EmailPublishAction extends PublishAction
{
    /**
     * Set by publish so the inner Worker can read them on its background thread.
     */
    public long friendOriginId;
    public String friendAppId;
    public CardVO vo;

    @Override
    public String getPublishType()
    {
        return "email";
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

    /**
     * Non-static so it can read the outer fields and inherited references; the private constructor
     * keeps creation inside this class.
     */
    public class Worker extends AsyncTask<Void, Void, Intent>
    {
        private Worker() {}

        @Override public Intent doInBackground(Void... voids)
        {
            EmailShareVO template = (EmailShareVO) AppSettings.getInstance().getSettings().getTemplate("email");
            if(template == null) return null;

            String subject = "";
            BirthdayVO friend = getFriend(friendOriginId, friendAppId);
            String username = getFriendName(friend);

            // Subject rule: an empty first name (no friend app id, or no friend with that origin
            // id) or a holiday card takes the holiday copy. A received card thanks the friend by
            // first name. Anything else fills the template placeholder, e.g. a friend named "Sam
            // Lee" puts "Sam" in place of ##RECEPIENT_FIRST_NAME##.
            if(username.equals("") || CategoriesManager.getInstance().isCardBelongsToHolidays(vo.getId()))
            {
                subject = getHolidayCopyByCard(vo);
            }
            else if(vo.isReceived())
            {
                subject = "Thank you " + username;
            }
            else
            {
                subject = template.getSubject().replace("##RECEPIENT_FIRST_NAME##", username);
            }

            String link = template.getLink(vo.getId() + "");
            String text = template.getMessage(link);
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(_activityRef.get());

            builder.setType("message/rfc822");

            String email = "";

            // With no friend app id, no matched friend or no stored email, the recipient stays an
            // empty string.
            if (friendAppId != null && friend != null && friend.getEmail() != null)
            {
                email = friend.getEmail();
            }

            builder.addEmailTo(email);

            builder.setSubject(subject);

            /**
             * On API 23 the link is also appended after the message
             */
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            {
                text += "\n" + template.getLink(vo.getId() + "");
            }

            builder.setHtmlText(text);

            builder.setChooserTitle("Send mail...");

            // The download and MediaStore insert run here, off the main thread; null means the
            // mail goes without an attachment.
            String mediaUrl = saveCardImage(vo);

            if(mediaUrl != null)
            {
                builder.setStream(Uri.parse(mediaUrl));
            }


            return builder.createChooserIntent();
        }

        @Override public void onPostExecute(Intent intent)
        {
            // Hidden unconditionally so the loader shown in publish closes even when no intent was
            // built.
            SharedComponents.getLoader().hide();

            Activity activity = _activityRef.get();
            if (intent != null && activity != null)
            {
                activity.startActivityForResult(intent, PUBLISH_REQUEST);
                _activityRef.clear();
                _activityRef = null;
                sendCampaign(vo.getId());
                sendAnalytics(vo);

                if(friendAppId != null)
                {
                    /**
                     * Save the feed post and remember the friend as the last one sent to
                     */
                    ServerCommunicator.saveFeedPost(vo.getId(), friendAppId, getPublishType(), _gaTracker);
                    AppSettings.getInstance().setLastSendUid(friendOriginId);
                }

                // Cleared last because sendCampaign, sendAnalytics and saveFeedPost above all read
                // it.
                _gaTracker = null;
            }
        }
    }

    /**
     * Sends one event hit whose category depends on whether the card is a holiday card, whose
     * action is the card id and whose label is the value from setCategory, which may be null.
     */
    private void sendAnalytics(CardVO vo)
    {
        String value = "";
        AnalyticsTracker tracker = _gaTracker;
        HitParamsBuilder<EventHitBuilder> builder = null;

        if(CategoriesManager.getInstance().isCardBelongsToHolidays(vo.getId()))
        {
            value = vo.getId() + "";
            builder = new EventHitBuilder();
            builder.set("&ec", "holiday_card_sent");
        }
        else
        {
            value = vo.getId() + "";
            builder = new EventHitBuilder();
            builder.set("&ec", "birthday_card_sent");
        }

        builder.set("&ea", value);
        builder.set("&el", _category);
        tracker.send(builder.build());
    }
}
