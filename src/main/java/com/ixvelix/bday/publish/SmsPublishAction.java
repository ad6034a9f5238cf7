/*
 * Shares a card as a text message. publish stores the card and friend ids, finds the friend in a
 * sorted copy of the friends list when an app id is given, reports analytics and the campaign, and
 * saves a feed post. It then picks a path by whether the device has telephony: an sms: view
 * intent, or a plain-text ACTION_SEND. Both paths build the message on a background thread, trying
 * a shortened card link first and falling back to the full link. Each path then starts the
 * activity and releases the tracker and activity reference, so the instance serves a single
 * publish.
 */
package com.ixvelix.bday.publish;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.share.SmsShareVO;

import h0.c_2;
import h0.d_2;

import java.util.ArrayList;

public class SmsPublishAction extends PublishAction
{
    public long friendOriginId;
    public String friendAppId;
    public CardVO vo;

    /**
     * Picks the event name by whether the card is among the holiday cards. The card id and
     * _category go into the same hit, which is then passed to _gaTracker.
     */
    private void sendAnalytics(CardVO vo)
    {
        String eventName;
        d_2<c_2> hitBuilder;
        String id = null;
        if (CategoriesManager.getInstance().isCardBelongsToHolidays(vo.getId()))
        {
            id = "" + vo.getId();
            hitBuilder = new c_2();
            eventName = "holiday_card_sent";
        }
        else
        {
            id = "" + vo.getId();
            hitBuilder = new c_2();
            eventName = "birthday_card_sent";
        }
        hitBuilder.b("&ec", eventName);
        hitBuilder.b("&ea", id);
        hitBuilder.b("&el", _category);

        _gaTracker.d(hitBuilder.a());
    }

    @Override
    public String getPublishType()
    {
        return "sms";
    }

    @Override
    public void publish(long uid, final CardVO vo, String appId)
    {
        this.friendOriginId = uid;
        this.vo = vo;
        this.friendAppId = appId;
        // The "sms" template is assumed to be an SmsShareVO. Its link and message builders are
        // used by both share paths.
        final SmsShareVO shareVO = (SmsShareVO) AppSettings.getInstance().getSettings().getTemplate("sms");
        ArrayList<BirthdayVO> friends = FriendsListManager.getInstance().getCopySortedFriends();
        BirthdayVO friend = null;
        if(appId != null)
        {
            for (BirthdayVO candidate : friends)
            {
                // A match needs an origin id other than -1 that equals uid. With no match, or with
                // a null appId, friend stays null and the SMS opens with no recipient.
                if (candidate.getOriginId() != -1 && candidate.getOriginId() == uid)
                {
                    friend = candidate;
                    break;
                }
            }
        }

        // Leaves before any analytics, campaign or server call once the activity is gone.
        if(_activityRef.get() == null)
            return;

        sendAnalytics(vo);
        // The campaign is reported before the share thread starts (it releases the tracker), not
        // after the user completes the send.
        sendCampaign(vo.getId());
        // The feed post and the last-send uid are recorded only for friends who have an app id.
        if(appId != null)
        {
            ServerCommunicator.saveFeedPost(vo.getId(), appId, "sms", _gaTracker);
            AppSettings.getInstance().setLastSendUid(uid);
        }
        // Devices with telephony get an sms: intent that can carry a recipient. Other devices get
        // a generic text share that can also carry the card image.
        if (_activityRef.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            shareViaSmsTo(shareVO, friend);
        }
        else
        {
            shareViaAnyTo(shareVO, friend);
        }
    }

    public void shareViaAnyTo(final SmsShareVO shareVO, final BirthdayVO friend)
    {
        // The loader is hidden on the UI thread once the message text is ready.
        SharedComponents.getLoader().show();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String imageURI = null;
                try
                {
                    // If saving fails, the error is logged and imageURI stays null, so the share
                    // goes out as text only.
                    imageURI = saveCardImage(vo);
                } catch (Exception e)
                {
                    Logger.log("Problem to save image", e);
                }

                try
                {
                    String shortUrl = null;
                    try
                    {
                        shortUrl = Utils.getShortUrl(shareVO.getLink("" + vo.getId()));
                        String message = shareVO.getMessage(shortUrl);
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    catch (Exception e)
                    {
                        // Fall back to the full link when shortening fails
                        Logger.log("Problem to get shorten link", e);
                        String message = shareVO.getMessage(shareVO.getLink("" + vo.getId()));
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                }
                finally
                {
                    // The finally block runs even if building the fallback message throws, so the
                    // loader is hidden and the references are released in every case.
                    if(_activityRef != null && _activityRef.get() != null)
                    {
                        _activityRef.get().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SharedComponents.getLoader().hide();
                            }
                        });
                        if (imageURI != null)
                        {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageURI));
                        }
                        _activityRef.get().startActivityForResult(intent, 3001);
                    }
                    // Clearing these ends this instance's use; publish reads _activityRef.get()
                    // directly, so the action is single-use.
                    _gaTracker = null;
                    if(_activityRef != null)
                    {
                        _activityRef.clear();
                    }
                    _activityRef = null;
                }
            }
        });

        th.start();
    }

    public void shareViaSmsTo(final SmsShareVO shareVO, BirthdayVO fbFriend)
    {

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // If there is no friend app id or no phone number, the URI is a bare "sms:" and the user
        // picks the recipient in the messaging app.
        String phone = "";
        if (friendAppId != null)
        {
            if (fbFriend != null && fbFriend.getPhone() != null)
                phone = fbFriend.getPhone();
        }
        intent.setData(Uri.parse("sms:" + phone));
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String shortUrl = null;
                try
                {
                    shortUrl = Utils.getShortUrl(shareVO.getLink("" + vo.getId()));
                    String message = shareVO.getMessage(shortUrl);
                    // The messaging app reads the text from the "sms_body" extra; EXTRA_TEXT is
                    // used only on the generic share path.
                    intent.putExtra("sms_body", message);
                }
                catch (Exception e)
                {
                    // Fall back to the full link when shortening fails
                    Logger.log("Problem to get shorten link", e);
                    String message = shareVO.getMessage(shareVO.getLink("" + vo.getId()));
                    intent.putExtra("sms_body", message);
                }
                finally
                {
                    if(_activityRef != null && _activityRef.get() != null)
                    {
                        _activityRef.get().startActivityForResult(intent, 3001);
                    }
                    _gaTracker = null;
                    if(_activityRef != null)
                    {
                        _activityRef.clear();
                    }
                    _activityRef = null;
                }
            }
        });

        th.start();
    }
}
