/*
 * Publishes a card through the app's FacebookProvider on the calling thread, with no background
 * task. It chooses a celebrity, trend, holiday or birthday post from the third argument and the
 * card's holiday membership. Every path first sends the campaign hit. Only the paths past the
 * early returns send an event and then release the tracker, fragment and activity references.
 */
package com.ixvelix.bday.publish;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.vos.CardVO;

import analytics.AnalyticsTracker;
import analytics.EventHitBuilder;
import analytics.HitParamsBuilder;

public class FacebookPublishAction extends PublishAction
{
    public static final String CELEBRITY = "celebrity";
    public static final String TREND = "trend";

    @Override public String getPublishType()
    {
        return "fb_feed";
    }

    @Override
    public void publish(long friendOriginId, CardVO vo, String type)
    {
        FacebookProvider provider = (FacebookProvider) AppSettings.getInstance().getSocialProvider();
        sendCampaign(vo.getId());
        // The CELEBRITY and TREND markers return early, skipping the event hit and the release of
        // references below.
        if(type!= null)
        {

            if(type.equals(CELEBRITY))
            {
                provider.publish(friendOriginId, vo, type, _fragmentRef != null ? _fragmentRef.get() : null);
                return;
            }
            else if(type.equals(TREND))
            {
                // A trend post is published once, here.
                provider.publishHoliday(vo.getTitle(), vo, null);
                return;
            }
        }

        boolean holiday = CategoriesManager.getInstance().isCardBelongsToHolidays(vo.getId());

        // A holiday card goes out with its holiday's copy text whatever the type. A non-holiday
        // card with a null type goes out with its title, still logged as holiday_card_sent. Any
        // other type becomes a birthday post to the friend.
        if (holiday || type == null)
        {
            if (holiday)
            {
                sendEvent("holiday_card_sent", vo.getId() + "", _category);
                provider.publishHoliday(
                        CategoriesManager.getInstance().getHolidayByCard(vo.getId()).getCopyText(),
                        vo, type
                );
            }
            else
            {
                sendEvent("holiday_card_sent", vo.getId() + "", _category);
                provider.publishHoliday(vo.getTitle(), vo, null);
            }
        }
        else
        {
            sendEvent("birthday_card_sent", vo.getId() + "", _category);
            provider.publish(friendOriginId, vo, type, _fragmentRef != null ? _fragmentRef.get() : null);
        }

        // Cleared only after sendCampaign and sendEvent have used it.
        _gaTracker = null;
        if (_fragmentRef != null)
        {
            _fragmentRef.clear();
            _fragmentRef = null;
        }

        _activityRef.clear();
        _activityRef = null;
    }

    /**
     * Builds one event hit from the three values and sends it through the stored tracker.
     */
    private void sendEvent(String eventCategory, String eventAction, String eventLabel)
    {
        AnalyticsTracker tracker = _gaTracker;
        HitParamsBuilder<EventHitBuilder> builder = null;

        builder = new EventHitBuilder();
        builder.set("&ec", eventCategory);
        builder.set("&ea", eventAction);
        builder.set("&el", eventLabel);
        tracker.send(builder.build());
    }
}
