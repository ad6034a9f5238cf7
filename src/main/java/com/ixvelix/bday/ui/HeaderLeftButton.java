/*
 * Header button layout whose child views supply an icon, a click target and a badge; the badge
 * shows the sum of unclaimed SessionM achievements and three FriendsListManager counts.
 * setImageResource swaps the icon, stores it in _lastResource and redraws the badge, and
 * setOnClickListener redraws the badge again with that stored icon, so the icon choice decides
 * whether the badge appears. The constructors add no child views, so every method expects
 * img_back_resource, portal_btn and click_action to come from the inflated layout.
 */
package com.ixvelix.bday.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.managers.TypefaceManager;
import com.sessionm.api.SessionM;

public class HeaderLeftButton extends RelativeLayout
{
    /**
     * Last icon passed to setImageResource; it stays 0 until that call, and 0 is never a valid
     * resource id, so a badge drawn before then stays invisible.
     */
    private int _lastResource;

    public HeaderLeftButton(Context context)
    {
        super(context);
    }

    public HeaderLeftButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HeaderLeftButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setImageResource(int resource)
    {
        ImageView button = (ImageView) findViewById(R.id.img_back_resource);
        button.setImageResource(resource);

        TextView txtBadge = (TextView) findViewById(R.id.portal_btn);
        _lastResource = resource;

        initBadgeText(resource, txtBadge);

    }

    private void initBadgeText(int resource, TextView txtBadge) {
        int unclaimedAchievementCount = SessionM.getInstance().getUser().getUnclaimedAchievementCount();
        int friendsCountWithTodayBirthday = FriendsListManager.getInstance().getFriendsCountWithTodayBirthday();
        int addingFriends = FriendsListManager.getInstance().getAddingFriends();
        int todayHolidays = FriendsListManager.getInstance().getTodayHolidays();

        // The badge shows in white on its background only when the count is above zero and the
        // icon is the slide-panel drawable; otherwise background and text go transparent, but the
        // number is still set, so the badge keeps its size. E.g. 2 achievements + 1 birthday + 0 +
        // 0 gives "3", visible only with that icon.
        int count = unclaimedAchievementCount + friendsCountWithTodayBirthday + addingFriends + todayHolidays;

        if(count == 0 || resource != R.drawable.model_btn_slide_panel){
            txtBadge.setBackgroundResource(android.R.color.transparent);
            txtBadge.setTextColor(getResources().getColor(android.R.color.transparent));
        }
        else{
            txtBadge.setBackgroundResource(R.drawable.shape_badge_background);
            txtBadge.setTextColor(getResources().getColor(android.R.color.white));
        }

        txtBadge.setText(count + "");
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener)
    {
        // The listener goes on the click_action child instead of this layout, which gets none from
        // this method.
        View clickAction = findViewById(R.id.click_action);
        clickAction.setOnClickListener(onClickListener);

        TextView txtBadge = (TextView) findViewById(R.id.portal_btn);
        initBadgeText(_lastResource, txtBadge);

        // The typeface is applied after the badge text is refreshed, with that text passed as the
        // sample.
        TypefaceManager.setupTypeface(txtBadge, 0, txtBadge.getText().toString());
    }

    public void hideBadgeCount() {
        // Nothing in this class makes the badge visible again; later recalculations change only
        // its text and colours.
        findViewById(R.id.portal_btn).setVisibility(View.GONE);
    }

    public void recalculateBadgeCount() {
        int count = SessionM.getInstance().getUser().getUnclaimedAchievementCount() +
                FriendsListManager.getInstance().getFriendsCountWithTodayBirthday() +
                FriendsListManager.getInstance().getAddingFriends() +
                FriendsListManager.getInstance().getTodayHolidays();

        TextView txtBadge = (TextView) findViewById(R.id.portal_btn);
        txtBadge.setText(count + "");

        // Unlike initBadgeText, this ignores the current icon: any positive count shows the badge,
        // whatever the icon.
        if(count > 0){
            txtBadge.setBackgroundResource(R.drawable.shape_badge_background);
            txtBadge.setTextColor(getResources().getColor(android.R.color.white));
        }
        else{
            txtBadge.setBackgroundResource(android.R.color.transparent);
            txtBadge.setTextColor(getResources().getColor(android.R.color.transparent));
        }
    }
}
