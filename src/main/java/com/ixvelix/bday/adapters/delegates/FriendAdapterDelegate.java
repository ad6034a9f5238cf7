/*
 * Renders one friend's birthday row and flips it between a main face and a send face. The
 * constructor caches whether the birthday falls on today's day of the year and builds the select
 * event. getView binds the text, the today styling and the sent badge, then setupView picks the
 * avatar source. The holder from the latest getView is kept in _holder, which the click listeners
 * and animateBackward use to flip between layoutMain and layoutSend. markItem flags the birthday
 * as sent when its origin id matches.
 */
package com.ixvelix.bday.adapters.delegates;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.events.FriendSelectEvent;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.CircleTransformation;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.FBAvatarLoader;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class FriendAdapterDelegate extends BaseAdapterDelegate {
    private BirthdayVO _birthday;

    /**
     * A DisplayMetrics density value; DENSITY_TV turns off the flip animation and the hardware
     * rendering of the today label.
     */
    private int _density;
    private boolean _isToday;
    private Transformation _transformation = new CircleTransformation();
    /**
     * Overwritten on every getView call, so animateBackward and the click listeners act on the
     * holder this delegate bound most recently.
     */
    private ViewHolder _holder;
    /**
     * Lazily built key; it stays null until getNameIdHash runs once.
     */
    private String _nameIdHash = null;

    public FriendAdapterDelegate(BirthdayVO bdayVO, int density) {
        super();
        this._density = density;
        this._birthday = bdayVO;
        this._isToday = bdayVO.dayOfTheYear == Utils.DAY_OF_YEAR;
        this._selectEvent = new FriendSelectEvent(bdayVO);
    }

    /**
     * Builds the key from the first word of the name followed by the origin id. For example, the
     * name "Ann Lee" with origin id 42 gives "Ann42". A name without spaces is used whole, and the
     * name must be non-null.
     */
    private String getNameIdHash() {
        if (_nameIdHash == null) {
            String name = _birthday.getName();
            if (name.contains(" ")) {
                name = name.substring(0, name.indexOf(" "));
            }
            _nameIdHash = name + _birthday.getOriginId();
        }
        return _nameIdHash;
    }

    private void setupView(ViewHolder holder, BirthdayVO friend) {
    	// Origin sources 0 and 3 both load the avatar through FBAvatarLoader, using the token
    	// string of the current Facebook access token.
    	if (friend.getOriginSource() == 0) {
            FBAvatarLoader.loadFBAvatar(holder.icon, friend.getOriginId(), AccessToken.getCurrentAccessToken().getToken());
        } else if (friend.getOriginSource() == 3) {
    		FBAvatarLoader.loadFBAvatar(holder.icon, friend.getOriginId(), AccessToken.getCurrentAccessToken().getToken());
    	} else {
            // Other sources prefer an explicit avatar URI string, shown circle-cropped over a
            // blank-avatar placeholder.
            if (friend.getAvatar() != null) {
                Picasso picasso = Picasso.get();
                Uri avatarUri = Uri.parse(friend.getAvatar());
                picasso.load(avatarUri)
                        .placeholder(FBAvatarLoader.getBlankAvatarFor(holder.icon))
                        .transform(_transformation)
                        .into(holder.icon);
            } else {
                // For source 1, the origin id is used as the contact id only if the contact stored
                // under that id has the same first-name-plus-id key. Otherwise the contact is
                // looked up by its md hash, and a zero id means neither lookup found one.
                if (friend.getOriginSource() == 1) {
                    BirthdayVO origin = (BirthdayVO) FriendsListManager.getInstance().getContacts().get(friend.getOriginId());
                    long thumbId = origin != null && origin.getNameOriginIdHash().equals(getNameIdHash())
                            ? friend.getOriginId() : 0l;
                    if (thumbId == 0) {
                        origin = (BirthdayVO) FriendsListManager.getInstance().getContactsMdHashKeyed().get(friend.getMdHash());
                        thumbId = origin != null ? origin.getOriginId() : 0;
                    }
                    if (thumbId != 0) {
                        // Builds the contacts provider photo URI by appending the photo directory
                        // to the contact's URI, then returns early so that the blank avatar below
                        // does not replace it.
                        Uri contactPhoto = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, thumbId);
                        contactPhoto = Uri.withAppendedPath(contactPhoto, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                        Picasso picasso = Picasso.get();
                        picasso.load(contactPhoto)
                                .placeholder(FBAvatarLoader.getBlankAvatarFor(holder.icon))
                                .transform(_transformation)
                                .into(holder.icon);
                        return;
                    }
                }

                // Fallback: a female or a generic blank avatar drawable, chosen by _birthday's
                // gender, which must be non-null.
                Picasso picasso = Picasso.get();
                picasso.load(_birthday.getGender().equals("female") ? R.drawable.bg_avatar_female_blank : R.drawable.bg_avatar_blank)
                        .placeholder(FBAvatarLoader.getBlankAvatarFor(holder.icon))
                        .transform(_transformation)
                        .into(holder.icon);
            }
        }
    }

    private void startRotationAnim(final View from, final View to) {
        // On DENSITY_TV, or when the device model string contains that value, the two faces swap
        // instantly with no animation.
        if (_density == DisplayMetrics.DENSITY_TV || Build.MODEL.contains("GT-I9300")) {
            from.setVisibility(View.GONE);
            to.setVisibility(View.VISIBLE);
        } else {
            // Otherwise hide_flipping runs on the outgoing face for 150 ms. Only when it ends is
            // that face hidden and the incoming one made visible and animated with show_flipping,
            // so the two halves run one after the other.
            ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(from.getContext(), R.anim.hide_flipping);
            anim.setDuration(150);
            anim.setTarget(from);
            anim.start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    from.setVisibility(View.GONE);
                    ObjectAnimator showAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(from.getContext(), R.anim.show_flipping);
                    showAnim.setDuration(150);
                    showAnim.setTarget(to);
                    to.setVisibility(View.VISIBLE);
                    showAnim.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    @Override
    public void animateBackward() {
        // Flips the last bound row from the send face back to the main face.
        startRotationAnim(_holder.layoutSend, _holder.layoutMain);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public View getView(Context context, final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            _holder = new ViewHolder();
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.layout_friend_item, parent, false);
            _holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            _holder.imgThumbIcon = (ImageView) convertView.findViewById(R.id.img_thumb_icon);
            _holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            _holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            _holder.txtSent = (TextView) convertView.findViewById(R.id.txt_sent);
            _holder.txtToday = (TextView) convertView.findViewById(R.id.txt_today);
            _holder.layoutSend = convertView.findViewById(R.id.layout_send);
            _holder.layoutMain = convertView.findViewById(R.id.layout_main);
            _holder.layoutBg = convertView.findViewById(R.id.layout_bg);

            convertView.setTag(_holder);

            if (_density == DisplayMetrics.DENSITY_TV && _isToday) {
                Utils.disableHardwareRendering(_holder.txtToday);
            }

        } else {
            _holder = (ViewHolder) convertView.getTag();
        }

        _holder.txtName.setText(_birthday.getName());
        _holder.txtDate.setText(DateFormatterUtil.formatDate(_birthday));

        // A recycled row may have been left flipped, so every bind resets it to the main face with
        // no rotation.
        _holder.layoutSend.setVisibility(View.GONE);
        _holder.layoutMain.setVisibility(View.VISIBLE);
        _holder.layoutMain.setRotationX(0);
        _holder.layoutSend.setRotationX(0);

        // The flip and its listeners are wired only when gifting is enabled in the app settings.
        // Clicking the main face fires onOpenBirthday with this delegate and flips to the send
        // face. The gift button fires onGiftSelected with the birthday and flips back.
        if (AppSettings.getInstance().getSettings().isGiftingEnabled()) {
            _holder.layoutSend.findViewById(R.id.layout_gift).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dispatcher.fireItemSelectEvent("onGiftSelected", _birthday);
                    startRotationAnim(_holder.layoutSend, _holder.layoutMain);
                }
            });

            _holder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dispatcher.fireItemSelectEvent("onOpenBirthday", FriendAdapterDelegate.this);
                    startRotationAnim(_holder.layoutMain, _holder.layoutSend);
                }
            });
        }

        // The sent badge follows the birthday's sent flag, which markItem may set.
        _holder.txtSent.setVisibility(_birthday.wasSentInSixMonthes() ? View.VISIBLE : View.GONE);

        Resources res = context.getResources();
        // Both branches set the same group of properties, so a recycled row's previous state is
        // fully overwritten; the ripple background is applied only on API 21 and later.
        if (_isToday) {
            _holder.txtToday.setVisibility(View.VISIBLE);
            _holder.layoutBg.setBackgroundColor(Color.parseColor("#04adc9"));
            _holder.txtDate.setTextColor(Color.WHITE);
            _holder.txtName.setTextColor(Color.WHITE);
            _holder.imgThumbIcon.setImageResource(R.drawable.ic_cake_white);
            _holder.txtSent.setBackgroundResource(R.drawable.shape_sent_bg_today);
            _holder.txtSent.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_tick_white), null, null, null);
            if (Build.VERSION.SDK_INT >= 21) {
                _holder.layoutMain.setBackgroundResource(R.drawable.ripple_rect);
            }
        } else {
            // clear the today gui cuz of reuse
            _holder.txtToday.setVisibility(View.GONE);
            _holder.layoutBg.setBackgroundColor(0);
            _holder.txtDate.setTextColor(res.getColor(R.color.common_friend_item_text));
            _holder.txtName.setTextColor(res.getColor(R.color.common_friend_item_text));
            _holder.imgThumbIcon.setImageResource(R.drawable.ic_cake);
            _holder.layoutMain.setBackgroundColor(0);
            _holder.txtSent.setBackgroundResource(R.drawable.shape_sent_bg);
            _holder.txtSent.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_tick), null, null, null);
        }

        // The placeholder is shown first so that a recycled row does not display the previous
        // friend's avatar while setupView starts its load.
        _holder.icon.setImageDrawable(_placeholderIcon);
        setupView(_holder, _birthday);

        return convertView;
    }


    @Override
    public boolean markItem(long id) {
    	if (_birthday.getOriginId() == id) {
            // diff is the number of days since the birthday this year, and the first test accepts
            // birthdays from 0 to 31 days ago. The second test covers the year wrap: taking
            // MAX_DAYS_IN_YEAR as 366 and today as day 10, any dayOfTheYear of 345 or later
            // passes.
            int diff = (Utils.DAY_OF_YEAR - _birthday.dayOfTheYear);
            if ((diff <= 31 && diff >= 0) || Utils.MAX_DAYS_IN_YEAR - 31 + Utils.DAY_OF_YEAR <= _birthday.dayOfTheYear) {
                _birthday.setWasSentInSixMonthes(true);
            }
            // A matching id returns true even when the date falls outside the window and nothing
            // is flagged.
            return true;
        } else {
            return false;
        }
    }

    public static class ViewHolder {
        public ImageView icon;
        public ImageView imgThumbIcon;
        public TextView txtName;
        public TextView txtDate;
        public TextView txtSent;
        public TextView txtToday;
        public View layoutSend;
        public View layoutMain;
        public View layoutBg;

        private ViewHolder() {}
    }
}
