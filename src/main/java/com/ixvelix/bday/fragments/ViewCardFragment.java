/*
 * Shows one greeting card full-screen together with a like button, a lock for paid cards, this
 * card's sent and received history, friends whose birthday is today, and a few random cards from
 * the same category. newInstance packs the card, a flag and a category id into the arguments.
 * onCreateView reads the card and shows its image from the cache or a loader. onActivityCreated
 * then asks Facebook whether the card is liked and builds the lists through setupLayouts,
 * refetching sent-card data first unless the flag is set. Results leave the fragment only as named
 * events through fireItemSelectEvent and fireItemLoadEvent. Outside code calls back into like(),
 * unlike() and cardWasBought(), and _needToLoadRequests decides when the shared "start_requst"
 * loading indicator is hidden.
 */
package com.ixvelix.bday.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.managers.LoginManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.ui.LikeButton;
import com.ixvelix.bday.data.FetchCustomUserSpecificDataAsyncTask;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.utils.ContactPhotoLoader;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.FriendImageLoader;
import com.ixvelix.bday.utils.RoundedAvatarDrawable;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.ixvelix.bday.vos.SendReceivedCardVO;
import com.ixvelix.bday.vos.UserVO;
import com.ixvelix.bday.utils.UniversalImageLoader;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.google.android.gms.analytics.HitBuilders;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * onCreateView must run before onActivityCreated, because it sets _card and _btnLike, and
 * onActivityCreated and setupLayouts dereference both without null checks.
 */
public class ViewCardFragment extends DispatcherFragment
{
    /**
     * Event name fired with an empty-string payload when the like button is tapped while the
     * social provider is not Facebook.
     */
    public static final String ON_LOGIN_WITH_FACEBOOK = "onLoginWithFacebook";

    /**
     * The category id is looked up once, here, and read back from the arguments by
     * setupCategoryCards, where -1 switches to a holiday lookup by card id. The is_after_click
     * flag decides in setupLayouts whether sent-card data is fetched again before the sent history
     * and birthday rows are built.
     */
    public static ViewCardFragment newInstance(CardVO pCard, boolean isAfterClick)
    {
        ViewCardFragment fragment = new ViewCardFragment();
        Bundle args = new Bundle();
        args.putParcelable("card", pCard);
        args.putBoolean("is_after_click", isAfterClick);
        args.putInt("category_id", CategoriesManager.getInstance().getCategoryByCardId(pCard.getId()));
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Wrapper around the btn_like view; it is created in onCreateView, then cleared and nulled in
     * onDestroyView so that runnables posted later by like() and unlike() return early.
     */
    private LikeButton             _btnLike;

    /**
     * Number of background replies still expected before the loading indicator is hidden.
     * setupLayouts sets it to 2 or 1, and each like() reply and the sent-data refresh subtract
     * one; whichever brings it to zero or below fires "start_requst" with View.GONE.
     */
    private int                    _needToLoadRequests   = 0;

    /**
     * Friend picked from a birthday row while the card was still locked; cardWasBought replays
     * that selection once and then clears it.
     */
    private BirthdayVO             _selectedBirthday     = null;
    
    /**
     * Read only in onActivityResult, which skips it while it is null.
     */
    private LoginManager           _loginManager;
    
    /**
     * Card read from the arguments in onCreateView and nulled in onDestroyView; the async
     * callbacks check it for null to tell that the view has been torn down.
     */
    private CardVO _card;

    @Override
    public void onDestroyView()
    {
        // Drawables are unbound while getView() still returns the tree, so that the card and
        // avatar bitmaps are released together with the views.
        Utils.unbindDrawables(getView());
        System.gc();
        
        super.onDestroyView();

        if (_btnLike != null)
        {
            _btnLike.clear();
            _btnLike = null;
        }
        
        _card = null;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        if (AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider)
        {
            // The indicator stays visible until the like reply arrives through like() or unlike(),
            // and the button stays disabled until then so that a tap cannot start a second request
            // in the meantime.
            fireItemLoadEvent("start_requst", View.VISIBLE);
            
            FacebookProvider provider = (FacebookProvider) AppSettings.getInstance().getSocialProvider();
            provider.isLiked(_card.getId());
            _btnLike.setEnabled(false);
        }
        
        // The screen name is stored in AppSettings as well as sent as an app-view hit on the
        // inherited analytics tracker.
        String screenName = "View a Card Screen";
        _gaTracker.setScreenName(screenName);
        AppSettings.getInstance().setLastScreenName(screenName);
        _gaTracker.send(new HitBuilders.AppViewBuilder().build());
        
        // setupLayouts sets _needToLoadRequests, which the like reply and the sent-data refresh
        // then count down.
        setupLayouts(getView());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(_loginManager != null)
        {
            // The result is handed to the login manager first, and the card is liked only after
            // that, so the like is sent once the login has completed.
            _loginManager.onActivityResult(requestCode, resultCode, data);
            _loginManager.like(_card.getId());
        }
    }
    
    /**
     * Marks the card as purchased in three places: on _card, in the user's list of purchased ids,
     * and on the card with the same id held by CategoriesManager, when that one exists.
     */
    public void cardWasBought()
    {
        this._card.setPurchased(true);
        UserVO user = AppSettings.getInstance().getUser();
        
        long id = this._card.getId();
        user.addPurchasedCard(id);
        CardVO card = CategoriesManager.getInstance().getCardById(id);
        if(card != null)
            card.setPurchased(true);
        
        // Removing the lock also stops further taps from firing onBuyPremiumCard.
        getView().findViewById(R.id.img_lock).setVisibility(View.GONE);
        
        // When the purchase was started from a birthday row, that friend's selection is fired now,
        // so the send flow continues without a second tap on the row.
        if(_selectedBirthday != null)
        {
            fireItemSelectEvent("onItemSelected", _selectedBirthday);
            _selectedBirthday = null;
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.layout_fragment_view_card;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class builds the view from getLayoutId; this method wires the static labels,
        // the like button, the lock and the card image onto it.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = (Activity) inflater.getContext();
        // Keeps the soft keyboard hidden while this screen is shown.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        TextView tviewName = (TextView) view.findViewById(R.id.txt_static_1);
        TextView tviewDate = (TextView) view.findViewById(R.id.txt_static_2);
        TextView tviewLike = (TextView) view.findViewById(R.id.txt_static_3);
        TextView tviewSend = (TextView) view.findViewById(R.id.txt_static_4);
        TextView tviewMightLike = (TextView) view.findViewById(R.id.txt_static_5);
        _btnLike = new LikeButton(view.findViewById(R.id.btn_like));
        final ImageView imgLock = (ImageView) view.findViewById(R.id.img_lock);
        final ImageView imgCard = (ImageView) view.findViewById(R.id.img_card);

        // The name label's text is passed as the text argument to all five typeface calls below.
        String tviewName_txt = tviewName.getText().toString();

        _card = (CardVO) getArguments().getParcelable("card");
        // The lock is hidden when the card is already purchased or when isPaid() returns 0; for
        // example, an unpurchased card with isPaid() == 1 keeps its lock.
        if(_card.isPurchased() || _card.isPaid() == 0)
            imgLock.setVisibility(View.GONE);
        
        TypefaceManager.setupTypeface(tviewName, 0, tviewName_txt);
        TypefaceManager.setupTypeface(tviewDate, 0, tviewName_txt);
        TypefaceManager.setupTypeface(tviewLike, 0, tviewName_txt);
        TypefaceManager.setupTypeface(tviewSend, 0, tviewName_txt);
        TypefaceManager.setupTypeface(tviewMightLike, 0, tviewName_txt);
        
        String img;
        // Tablets load the horizontal image and phones the full one. The URL is IMAGES_SERVER_URL
        // + "cards/" + file name, and the same string serves as the BitmapCache key.
        if (view.getContext().getResources().getBoolean(R.bool.isTablet))
            img = (_card.getImageHorizontal());
        else
            img = (_card.getImageFull());
        
        final String cardURL = new StringBuilder(ServerCommunicator.IMAGES_SERVER_URL).append("cards/").append(img).toString();
        
        // On Facebook the tap toggles the like state through changeCardLike; otherwise the host is
        // asked, by event, to log in with Facebook first.
        _btnLike.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                fireItemLoadEvent("start_requst", View.VISIBLE);
                
                if (AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider)
                {
                    FacebookProvider facebook = (FacebookProvider) AppSettings.getInstance().getSocialProvider();
                    changeCardLike(facebook);
                }
                else
                    fireItemLoadEvent(ON_LOGIN_WITH_FACEBOOK, "");
            }
        });
        
        // On a cache hit the image is stretched to the screen width with its aspect ratio kept;
        // for example, a width of 1080 and a 540x800 bitmap give a ratio of 2.0 and a height of
        // 1600.
        Bitmap bmp = BitmapCache.getCachedImage(cardURL);
        if(bmp != null)
        {
            imgCard.setImageBitmap(bmp);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgCard.getLayoutParams();
            
            int width = view.getContext().getResources().getDisplayMetrics().widthPixels;
            float widthRatio = ((float)width) / bmp.getWidth();
            int height = (int) ((float)widthRatio * bmp.getHeight());
           
            params.width = width;
            params.height = height;
            imgCard.setLayoutParams(params);
        }
        else
        {
            // On a cache miss the listener moves to the UI thread before touching views, and it
            // skips the result when it is null or the fragment is detached. The bitmap is cached
            // under cardURL only after it is shown, so the next opening takes the cache-hit path.
            UniversalImageLoader loader = new UniversalImageLoader(cardURL, new ILoadListener()
            {
                
                @Override
                public void onLoadComplete(final Object obj)
                {
                    if(obj != null && getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Bitmap bmp = (Bitmap)obj;
                                imgCard.setImageBitmap(bmp);
                                
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgCard.getLayoutParams();
                                
                                int width = view.getContext().getResources().getDisplayMetrics().widthPixels;
                                float widthRatio = ((float)width) / bmp.getWidth();
                                int height = (int) ((float)widthRatio * bmp.getHeight());
                               
                                params.width = width;
                                params.height = height;
                                imgCard.setLayoutParams(params);
                                
                                BitmapCache.addBitmapToMemoryCache(cardURL, bmp);
                            }
                        });
                    }
                }
            });
            
            loader.start();
        }
        
        // Tapping the lock starts the purchase; the outcome comes back through cardWasBought.
        imgLock.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                fireItemSelectEvent("onBuyPremiumCard", _card);
            }
        });
        
        return view;
    }

    /**
     * Applies an unlike reply by clearing the like id both on _card and on CategoriesManager's
     * card, then updates the button on the UI thread. Unlike like(), it hides the indicator
     * without counting down _needToLoadRequests.
     */
    public void unlike()
    {
        if(_card == null)
            return;
        _card.setLikeId(null);
        CardVO vo = CategoriesManager.getInstance().getCardById(_card.getId());
        if(vo != null)
            vo.setLikeId(null);
        
        if(getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    // The runnable may run after onDestroyView has nulled these fields, and this
                    // check skips it in that case.
                    if(_btnLike == null || _card == null)
                        return;
                    _btnLike.setEnabled(true);
                    _btnLike.unlike();
                    
                    ObjectAnimator animator;
                    
                    // The fade direction follows _card.isLiked() as it stands after the like id
                    // was cleared above.
                    if(_card.isLiked())
                        animator = ObjectAnimator.ofFloat(_btnLike, "alpha", 1f, 0.5f);
                    else
                        animator = ObjectAnimator.ofFloat(_btnLike, "alpha", 0.5f, 1f);
                    
                    animator.setDuration(300);
                    animator.start();
                    
                    fireItemLoadEvent("start_requst", View.GONE);
                }
            });
        }
    }

    /**
     * Applies a like reply by copying the like id from CategoriesManager's card into _card. It
     * expects the manager to hold a card with this id that already carries the new like id.
     */
    public void like()
    {
        if(_card == null)
            return;
        CardVO vo = CategoriesManager.getInstance().getCardById(_card.getId());
        _card.setLikeId(vo.getLikeId());
        
        if(getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    if(_btnLike == null || _card == null)
                        return;
                    _btnLike.setEnabled(true);
                    // The button shows whatever state _card now reports, so the same path serves
                    // both the first isLiked answer and a completed like.
                    if(_card.isLiked())
                        _btnLike.like();
                    else
                        _btnLike.unlike();
                    // Counts this reply as one finished request; the indicator stays up while the
                    // sent-data refresh is still pending.
                    _needToLoadRequests--;
                    if(_needToLoadRequests <= 0)
                        fireItemLoadEvent("start_requst", View.GONE);
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The host's content_layout gets a fixed background color whenever this screen pauses.
        getActivity().findViewById(R.id.content_layout).setBackgroundColor(Color.parseColor("#EBD6A0"));
    }
    
    /**
     * Received history and category cards are built at once from data already in memory. Without
     * is_after_click, sent cards are refetched first, and the counter is 2: the refresh plus the
     * like reply. With it, sent history and birthdays are built immediately, and only the like
     * reply is awaited.
     */
    private void setupLayouts(final View view)
    {
        setupReceivedHistory(view);
        setupCategoryCards(view);
        
        if(!getArguments().getBoolean("is_after_click"))
        {
            _needToLoadRequests = 2;
            // Sent cards (data type 800) are fetched again and initialized.
            new FetchCustomUserSpecificDataAsyncTask(getActivity(), 800)
            {
                // The refresh may finish after the user has left, so the rows are built only while
                // the activity is alive and, inside the runnable, only while _card is still set.
                public void onPostExecute(Boolean obj)
                {
                    super.onPostExecute(obj);
                    if(getActivity() != null && !getActivity().isFinishing())
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(_card == null)
                                    return;
                                _needToLoadRequests--;
                                setupSendHistory(view);
                                setupBirthdaysLayout(view);
                                if(_needToLoadRequests <= 0)
                                    fireItemLoadEvent("start_requst", View.GONE);
                            }
                        });
                    }
                }
            }.execute();
        }
        else
        {
            _needToLoadRequests = 1;
            setupSendHistory(view);
            setupBirthdaysLayout(view);
        }
    }

    /**
     * Builds one row for each friend whose dayOfTheYear equals Utils.DAY_OF_YEAR, leaving out
     * HolidayVO entries. When no friend has a birthday today, the whole section container is
     * hidden instead.
     */
    private void setupBirthdaysLayout(final View view)
    {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_birthdays);
        List<BirthdayVO> friends = FriendsListManager.getInstance().getSortedFriends();
        List<BirthdayVO> todaybirthday = new ArrayList<BirthdayVO>();
        for (BirthdayVO vo : friends)
        {
            if(vo.dayOfTheYear == Utils.DAY_OF_YEAR && !(vo instanceof HolidayVO))
            {
                todaybirthday.add(vo);
            }
        }
        
        if (todaybirthday.size() == 0)
        {
            View parent = (View) layout.getParent();
            parent.setVisibility(View.GONE);
        }

        else
        {
            // The calendar is moved back 31 days, and a lenient Calendar rolls a negative day into
            // an earlier month, so sixMonth is minus the length of that 31-day span in
            // milliseconds and -sixMonth is positive.
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 31);
            long sixMonth = (cal.getTimeInMillis() - now);
            for (final BirthdayVO vo : todaybirthday)
            {
                View root = View.inflate(view.getContext(), R.layout.layout_friend_birthday_item, null);

                TextView txt_name = (TextView) root.findViewById(R.id.txt_name);
                txt_name.setText(vo.getName());
                ImageView bg = (ImageView) root.findViewById(R.id.bg);
                bg.setColorFilter(Color.parseColor("#FF8400"), PorterDuff.Mode.MULTIPLY);
                txt_name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                TypefaceManager.setupTypeface(txt_name, 0, vo.getName());

                TextView txt_btn = (TextView) root.findViewById(R.id.txt_like);
                long sixMonthesBefore =  CategoriesManager.getInstance().getTimeWhenCardSent(vo.getAppId());
                // A card counts as recently sent when now minus the send time is at most that
                // span; for example, one sent 10 days ago gives 10 days <= 31 days, so the flag is
                // true.
                boolean wasSentInSixMonthes = (now - sixMonthesBefore) <= -sixMonth;
               
                // For the rows kept above, the difference is 0, so the flag is always refreshed
                // here before it is read.
                int dayDifference = (int)Utils.DAY_OF_YEAR - vo.dayOfTheYear;
                if(dayDifference <= 31 && dayDifference >= 0)
                    vo.setWasSentInSixMonthes(wasSentInSixMonthes);
                
                // Rows with a recent send switch the button to the sent text and icon; the others
                // keep the layout's defaults.
                if (vo.wasSentInSixMonthes())
                {
                    txt_btn.setText(view.getResources().getString(R.string.sent_view_card));
                    txt_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_sent_icon, 0, 0, 0);
                }
                
                TypefaceManager.setupTypeface(txt_btn, 0, txt_btn.getText().toString());

                ImageView icon = (ImageView) root.findViewById(R.id.img_icon);
                ImageView additionIcon = (ImageView) root.findViewById(R.id.img_register_icon);
                initializeCommonFriendIcon(icon, additionIcon, vo, true);

                layout.addView(root);
                
                // A free or purchased card selects the friend straight away. Otherwise the friend
                // is remembered and the purchase is started, and cardWasBought fires the selection
                // after the purchase completes.
                root.findViewById(R.id.btn_like).setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        if(_card.isPurchased() || _card.isPaid() == 0)
                            fireItemSelectEvent("onItemSelected", vo);
                        else
                        {
                            _selectedBirthday = vo;
                            fireItemSelectEvent("onBuyPremiumCard", _card);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the manager's sent list as it stands; without is_after_click, this runs only after the
     * refetch has completed.
     */
    private void setupSendHistory(final View view)
    {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_send_history);
        List<SendReceivedCardVO> sendHistory = CategoriesManager.getInstance().getSentCards();
        initializeHistory(view, layout, sendHistory);
    }

    /**
     * Converts each received card into a SendReceivedCardVO so that both histories share
     * initializeHistory.
     */
    private void setupReceivedHistory(final View view)
    {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_received_history);
        // Received cards are ReceivedCardVOs; their card id, sender name and date make the history rows.
        List<SendReceivedCardVO> receivedHistory = new ArrayList<SendReceivedCardVO>();
        for (ReceivedCardVO received : CategoriesManager.getInstance().getReceivedCards())
        {
            SendReceivedCardVO vo = new SendReceivedCardVO();
            vo.setCardId(received.getId());
            vo.setName(received.getSenderFirstName() + " " + received.getSenderLastName());
            vo.setDate(received.getDate());
            receivedHistory.add(vo);
        }
        initializeHistory(view, layout, receivedHistory);
    }
    
    /**
     * Keeps only the entries whose card id matches this card, and hides the section's parent when
     * none remain. Each row's name comes from a friend found by sender origin id, then from one
     * found by user uid, and otherwise from the entry's own name.
     */
    private void initializeHistory(View view, LinearLayout layout, List<SendReceivedCardVO> history)
    {
        List<SendReceivedCardVO> currHistory = new ArrayList<SendReceivedCardVO>();
        for (SendReceivedCardVO vo : history)
        {
            if(vo.getCardId() == this._card.getId())
                currHistory.add(vo);
        }
        
        if (currHistory.size() == 0)
        {
            ViewGroup parent = (ViewGroup) layout.getParent();
            parent.setVisibility(View.GONE);
        }

        else
        {
            for (SendReceivedCardVO vo : currHistory)
            {
                BirthdayVO foundFriend = FriendsListManager.getInstance().findFriendByOriginId(vo.getSenderOriginId());
                View root = View.inflate(view.getContext(), R.layout.layout_card_history, null);
                TextView txt_name = (TextView) root.findViewById(R.id.txt_name);
                TextView txt_date = (TextView) root.findViewById(R.id.txt_date);

                String name = vo.getName();
                if(foundFriend != null)
                    name = foundFriend.getName();
                else
                {
                    foundFriend = FriendsListManager.getInstance().findFriendById(vo.getUserUid());
                    if(foundFriend != null)
                        name = foundFriend.getName();
                }
                // The date text comes from DateFormatterUtil, with false passed as its second
                // argument.
                String date = DateFormatterUtil.formatDate(vo, false);
                txt_date.setText(date);
                txt_name.setText(name);
                layout.addView(root);
                
                Utils.disableHardwareRendering(root.findViewById(R.id.bg));
                TypefaceManager.setupTypeface(txt_name, 0, txt_name.getText().toString());
                TypefaceManager.setupTypeface(txt_date, 0, txt_date.getText().toString());

                ImageView icon = (ImageView) root.findViewById(R.id.img_icon);
                ImageView additionIcon = (ImageView) root.findViewById(R.id.img_register_icon);
                // foundFriend may be null here, and then the row keeps the default avatar with no
                // badge.
                initializeCommonFriendIcon(icon, additionIcon, foundFriend, false);
            }
        }
    }
    
    /**
     * Sets the default avatar first, so the row never shows an empty image. A cached bitmap keyed
     * by the origin id replaces it at once; otherwise the origin source picks a loader: 0 or 3 use
     * FriendImageLoader, 1 uses ContactPhotoLoader, and 2 uses a built-in avatar chosen by gender.
     */
    private void initializeCommonFriendIcon(final ImageView icon, ImageView imgAdditionIcon, final BirthdayVO vo, boolean isToday)
    {
        icon.setImageBitmap(BitmapCache.getUserDefaultBitmap(getActivity()));
        
        if (vo != null)
        {
            // The badge uses the same source codes as the avatar branches below.
            setAdditionIcon(imgAdditionIcon, vo.getOriginSource());
            
            // The tag holds the same origin id that serves, as a string, as the cache key just
            // below.
            icon.setTag(vo.getOriginId());

            Bitmap savedBmp = BitmapCache.getCachedImage(vo.getOriginId() + "");
            if (savedBmp != null)
            {
                icon.setImageBitmap((Bitmap) savedBmp);
            }
            else
            {
                // Here a null result leaves the default bitmap in place, and a detached fragment
                // drops the result.
                if (vo.getOriginSource() == 0 || vo.getOriginSource() == 3)
                {
                    FriendImageLoader loader = new FriendImageLoader(icon, isToday, new ILoadListener()
                    {
                        @Override
                        public void onLoadComplete(final Object obj)
                        {
                            if(getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (obj != null)
                                            icon.setImageBitmap((Bitmap) obj);
                                    }
                                });
                            }
                        }
                    });

                    loader.execute(vo);
                }
                
                if (vo.getOriginSource() == 1)
                {
                    ContactPhotoLoader loader;
                        loader = new ContactPhotoLoader(false, icon, getActivity(), new ILoadListener()
                                {
                                    
                                    @Override
                                    public void onLoadComplete(final Object obj)
                                    {
                                        // A reply after detach is dropped.
                                        Activity activity = getActivity();
                                        if(activity == null)
                                            return;
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            
                                            @Override
                                            public void run()
                                            {
                                                // A contact without a photo falls back to the male
                                                // avatar resource, replacing the default bitmap.
                                                if(obj == null)
                                                    icon.setImageResource(R.drawable.view_male_avatar);
                                                else
                                                    icon.setImageBitmap((Bitmap) obj);
                                            }
                                        });
                                    }
                                });


                    loader.execute(vo);
                }   
                
                if (vo.getOriginSource() == 2)
                {
                    // Source 2 needs no loading; only a gender equal to "female" picks the female
                    // avatar, and a null or other gender gets the male one.
                    if (vo.getGender() != null && vo.getGender().equals("female"))
                        icon.setImageResource(R.drawable.view_female_avatar);
                    else
                        icon.setImageResource(R.drawable.view_male_avatar);
                }
            }
        }
    }
    
    /**
     * Takes the stored category, or, for id -1, the holiday holding this card, and falls back to
     * the first category. From it, up to 3 cards on a phone or 5 on a tablet are picked at random,
     * each other than the current card and each distinct.
     */
    private void setupCategoryCards(final View view)
    {
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_category_cards);
        ICardsHolder category;
        
        int categoryId = getArguments().getInt("category_id");
        if(categoryId  != -1)
            category = CategoriesManager.getInstance().getCategoryById(categoryId);
        else
            category = CategoriesManager.getInstance().getHolidayByCard(_card.getId());
         
        if(category == null)
            category = CategoriesManager.getInstance().getFirstCategory();
       
        List<CardVO> cards = category.getCards();
        final List<CardVO> list = new ArrayList<CardVO>();
        int length = cards.size();
        // The section is hidden for an empty category, and the picking loop below does not run,
        // because length - 1 is -1.
        if (length == 0)
        {
            View parent = (View) layout.getParent();
            parent.setVisibility(View.GONE);
        }
        
        int count;
        if (!view.getContext().getResources().getBoolean(R.bool.isTablet))
            count = 3;
        else
            count = 5;
        // Draws repeat until enough distinct cards are found. The length - 1 bound leaves room for
        // the excluded current card; for example, 4 cards on a tablet give min(5, 3) = 3 picks.
        while (list.size() < count && list.size() < length - 1)
        {
            int index = (int) Math.floor(Math.random() * length);
            final CardVO card = cards.get(index);
            if (card.getId() != this._card.getId() && list.indexOf(card) == -1)
                list.add(card);
        }

        final Context context = view.getContext();
        for (final CardVO card : list)
        {
            final ImageView icon = new ImageView(context);

            final String url = new StringBuilder(ServerCommunicator.IMAGES_SERVER_URL).append("cards/").append(card.getImage()).toString();
            // The second argument is 1000*60*60*4 = 14,400,000 ms, which is four hours.
            Bitmap bmp = BitmapCache.getCachedImage(url, 1000*60*60*4);
            if(bmp == null)
            {
                // A loaded bitmap is cached even when the fragment is detached, so later openings
                // can use it. Images are added to the layout as their loads complete, so the row
                // order follows completion order, not pick order.
                UniversalImageLoader loader = new UniversalImageLoader(url, new ILoadListener()
                {
                    @Override
                    public void onLoadComplete(Object obj)
                    {
                        if(obj != null)
                        {
                            Bitmap output = (Bitmap) obj;
                            if(getActivity() == null)
                                BitmapCache.addBitmapToMemoryCache(url, output);
                            else
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    
                                    @Override
                                    public void run()
                                    {
                                        BitmapCache.addBitmapToMemoryCache(url, output);
                                        setupMightLikeImage(layout, icon, output, 1, card);
                                    }
                                });
                            }
                        }
                    }
                });
                
                loader.start();
            }
            else
                setupMightLikeImage(layout, icon, bmp, 1, card);
            // A tap fires onCardSelected with the picked card's id.
            icon.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    fireItemSelectEvent("onCardSelected", card.getId());
                }
            });
            
            // The container's margins are set to the same 1-pixel values on every pass of the
            // loop.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.leftMargin = 1;
            layoutParams.rightMargin = 1;
            layout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Adds the icon and sizes it so that count images and their margins fill the screen width:
     * width = (screen - spacing * (2 * count + 2)) / count. For example, 1080 px with spacing 1
     * and count 3 gives (1080 - 8) / 3 = 357, and a 400x600 bitmap then gets height (int)(0.8925 *
     * 600) = 535.
     */
    private void setupMightLikeImage(LinearLayout layout, ImageView icon, Bitmap bmp, int spacing, CardVO card)
    {
        layout.addView(icon);

        int count = 3;
        if (icon.getResources().getBoolean(R.bool.isTablet))
            count = 5;

        int spacingCount = count * 2 + 2;
        int width = icon.getContext().getResources().getDisplayMetrics().widthPixels;
        width = (width - spacing * spacingCount) / count;
        
        float widthRatio = ((float)width) / bmp.getWidth();
        int height = (int) ((float)widthRatio * bmp.getHeight());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.leftMargin = spacing;
        layoutParams.rightMargin = spacing;

        icon.setLayoutParams(layoutParams);

        // The scaled copy matches the view's exact size, and it is what the rounded drawable
        // wraps.
        Bitmap output = Bitmap.createScaledBitmap(bmp, width, height, true);
        // The source bitmap is not recycled once scaled. It is the same object held in
        // BitmapCache, and later cache hits return it.
        
        RoundedAvatarDrawable drawable = new RoundedAvatarDrawable(output, 8f, 0x88000000);
        // The drawable receives both the purchased flag and whether isPaid() is non-zero.
        drawable.setPurchased(card.isPurchased(), card.isPaid() != 0);
        icon.setImageDrawable(drawable);
    }
    
    /**
     * Maps the origin-source codes to badge drawables; any other code leaves the layout's image
     * unchanged.
     */
    private void setAdditionIcon(ImageView img, int sourceOrigin)
    {
        switch (sourceOrigin)
        {
            case 0:
            case 3:
                img.setImageResource(R.drawable.view_facebook_add_icon);
                break;
                
            case 1:
                img.setImageResource(R.drawable.view_contact_icon);
                break;
                
            case 2:
                img.setImageResource(R.drawable.view_self_add_icon);
                break;
        }
       
    }
    
    /**
     * Averages the red, green and blue values over the pixel row at y = 1 of the bitmap, width
     * pixels wide; the height parameter is not read. width must be positive, since pixelCount
     * equals width and is the divisor, and the bitmap needs at least two rows; for example, two
     * pixels with red 200 and 100 average to red 150.
     */
    @SuppressWarnings("unused")
    private int getBackgroundColor(Bitmap bmp, int height, int width)
    {
        int pixel;

        int redBucket = 0;
        int greenBucket = 0;
        int blueBucket = 0;
        int pixelCount = 0;

        int[] buffer = new int[width];

        bmp.getPixels(buffer, 0, width, 0, 1, width, 1);
        for (int i = 0; i < buffer.length; i++)
        {
            pixel = buffer[i];
            pixelCount++;
            redBucket += Color.red(pixel);
            greenBucket += Color.green(pixel);
            blueBucket += Color.blue(pixel);
        }

        int averageColor = Color.rgb(redBucket / pixelCount, greenBucket / pixelCount, blueBucket / pixelCount);

        return averageColor;
    }

    /**
     * Likes by card id when the card is not liked, and otherwise unlikes by its stored like id;
     * the outcome arrives later through like() or unlike().
     */
    private void changeCardLike(FacebookProvider facebook)
    {
        if (!_card.isLiked())
        {
            facebook.like(_card.getId());
        }
        else
            facebook.unlike(_card.getLikeId());
    }
    
    /**
     * Listener that forwards any load result to unlike(), ignoring the result object.
     */
    private ILoadListener _unlikeListener = new ILoadListener()
    {
        @Override
        public void onLoadComplete(Object obj)
        {
            unlike();
        }
    };
    
    /**
     * Listener that forwards any load result to like(), ignoring the result object.
     */
    private ILoadListener _likeListener = new ILoadListener()
    {
        @Override
        public void onLoadComplete(Object obj)
        {
            like();
        }
    };
}
