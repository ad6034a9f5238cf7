/*
 * Renders one native-ad row and rotates it to the next ad from AdsManager on a timer. getView
 * binds the ad's title, tagline and image, tags the name view with the ad and the icon with this
 * delegate, creates a fresh AnimatingNativeAd for the view and schedules a fade after 15 seconds.
 * When the fade fires onAnimationCompleted, the callback pauses the delegate that owns the view,
 * takes the next ad and rebinds the same view. The name tag is how both callbacks tell whether the
 * view still shows this delegate's ad, and onPause and onResume stop and restart the timer.
 */
package com.ixvelix.bday.adapters.delegates;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.events.PubnativeSelectEvent;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.managers.AdsManager;
import com.ixvelix.bday.vos.AnimatingNativeAd;
import com.ixvelix.bday.vos.NativeAdVO;
import com.squareup.picasso.Picasso;

import analytics.EventBuilder;
import analytics.Tracker;

public class AdAdapterDelegate extends BaseAdapterDelegate {
    /**
     * The ad on screen; it is replaced by AdsManager.getNextAd() after each completed fade.
     */
    private NativeAdVO _ad;
    private AnimatingNativeAd _animatingNativeAd;
    private ILoadListener _animationCallback;
    /**
     * Non-null only while a fade is scheduled; onPause sets it to null, and the runnable reads
     * that as stopped.
     */
    private Handler _handler;

    public AdAdapterDelegate(NativeAdVO pAd) {
        _ad = pAd;
        _selectEvent = new PubnativeSelectEvent(pAd);
        _animationCallback = new ILoadListener() {
            @Override
            public void onLoadComplete(Object pObject) {
                View view = _animatingNativeAd.getView();
                TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
                View imgIcon = view.findViewById(R.id.img_icon);

                // The icon tag holds whichever delegate last bound this view, so the pause reaches
                // the view's current owner, which may be another instance.
                AdAdapterDelegate adapterDelegate = (AdAdapterDelegate) imgIcon.getTag();
                adapterDelegate.onPause();

                // Stops rotating for VIP users, or when the name tag no longer equals this
                // delegate's ad because the view was rebound elsewhere.
                if (AppSettings.getInstance().getUser().isVip() ||
                        !txt_name.getTag().equals(_ad)) {
                    return;
                }

                _ad = AdsManager.getInstance().getNextAd();
                if (_ad != null) {
                    // Rebinding the view at position 0 also calls startChangeAnimation; the call
                    // after it removes that posting first, so only one delayed start remains.
                    getView(view.getContext(), 0, view, (ViewGroup) view.getParent());
                    startChangeAnimation();
                }
            }
        };
    }

    private Runnable _startAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            View view = _animatingNativeAd.getView();
            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);

            // Skips the fade if the delegate was paused or the view now shows a different ad.
            if (_handler == null || !txt_name.getTag().equals(_ad)) {
                return;
            }

            _animatingNativeAd.startFadeAnimation();
        }
    };

    @Override
    public int getType() {
        return AD_TYPE;
    }

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;

        // A new view is inflated through the context cast to Activity; a recycled view reuses the
        // holder stored in its tag.
        if(convertView == null){
            holder = new ViewHolder();
            view = ( (Activity)context ).getLayoutInflater().inflate(R.layout.layout_ad_item, parent, false);
            holder.icon = (ImageView) view.findViewById(R.id.img_icon);
            holder.txtName = (TextView) view.findViewById(R.id.txt_name);
            holder.txtDate = (TextView) view.findViewById(R.id.txt_date);

            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.txtName.setText(_ad.getTitle());
        holder.txtDate.setText(_ad.getTagLine());
        // The two callbacks check these tags: the name tag identifies the ad shown, and the icon
        // tag identifies the delegate that owns the view.
        holder.txtName.setTag(_ad);
        holder.icon.setTag(this);

        String imageUrl = _ad.getImageUrl();

        // A null or empty URL shows the shared grey placeholder directly; otherwise Picasso shows
        // the placeholder while it loads.
        if (imageUrl != null && imageUrl.length() > 0) {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(getPlaceholderIcon(holder.icon))
                    .into(holder.icon);
        } else {
            holder.icon.setImageDrawable(getPlaceholderIcon(holder.icon));
        }

        // Cancels the animation from an earlier bind, so only the newest AnimatingNativeAd reports
        // completion.
        if (_animatingNativeAd != null) {
            _animatingNativeAd.cancel();
        }

        _animatingNativeAd = new AnimatingNativeAd();
        _animatingNativeAd.setView(view);
        _animatingNativeAd.getDispatcher().addEventListener("onAnimationCompleted", new ILoadListener() {
            @Override
            public void onLoadComplete(Object pObject) {
                _animationCallback.onLoadComplete(_animatingNativeAd);
            }
        });

        AdsManager.getInstance().addDelegate(this);

        startChangeAnimation();

        // Every bind sends a "displayed" event labelled with the ad id, including each rebind
        // after a rotation.
        Tracker tracker = ((BdayApplication) ((Activity)context).getApplication()).getTracker();
        EventBuilder builder = new EventBuilder();
        builder.set("&ec", "native-ad1");
        builder.set("&ea", "displayed");
        builder.set("&el", new StringBuilder().append(_ad.getId()).toString());
        tracker.send(builder.build());

        return view;
    }

    /**
     * Removes any pending start before posting on a new Handler, so each delegate has at most one
     * 15000 ms delayed fade.
     */
    private void startChangeAnimation() {
        if (_handler != null) {
            _handler.removeCallbacks(_startAnimationRunnable);
        }
        _handler = new Handler();
        _handler.postDelayed(_startAnimationRunnable, 15000);
    }

    /**
     * Cancels the pending fade and nulls the handler, which also makes the runnable return without
     * fading.
     */
    public void onPause() {
        if (_handler != null) {
            _handler.removeCallbacks(_startAnimationRunnable);
            _handler = null;
        }
    }

    public void onResume() {
        startChangeAnimation();
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView txtName;
        public TextView txtDate;

        private ViewHolder() {}
    }
}
