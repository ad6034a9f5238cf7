/*
 * Builds and maintains the friends list screen, where each birthday or holiday becomes a list row
 * and extra rows are mixed in around today's entries: a rotating promo banner, an add-birthday
 * banner, a trending row, a celebrity row and up to two native ads. setupFriendsAdapter fills
 * _items from a sorted friend list and creates the FriendListAdapter only when the ListView has
 * none. Later changes go through the adapter or through _items. Ads may arrive after the list is
 * built; in that case a sticky EventBus listener inserts them later. The banner rotation index,
 * close times and last viewed index are kept in PreferencesHelper, so they persist between
 * screens. A separate crosspromo image banner is shown above the list.
 */
package com.ixvelix.bday.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.VipStatus;
import com.ixvelix.bday.adapters.FriendListAdapter;
import com.ixvelix.bday.adapters.delegates.BaseAdapterDelegate;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.AdsInitializedEvent;
import com.ixvelix.bday.events.DataInitializedEvent;
import com.ixvelix.bday.events.DataInvalidatedEvent;
import com.ixvelix.bday.events.KiipSelectEvent;
import com.ixvelix.bday.interfaces.ICallback;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.AdsManager;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.utils.FriendsListScrollListener;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.CrosspromoVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.NativeAdVO;
import com.ixvelix.bday.vos.TrendingVO;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.greenrobot.event.EventBus;

import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

public class ChooseFriendFragment extends DispatcherFragment {

  /**
   * Set by initControls from onCreateView, or lazily by refreshFriendsList; the other list methods
   * expect it to be non-null.
   */
  private ListView _pullRefreshListView;
  /**
   * Stays null until setupFriendsAdapter creates an adapter. The onResume, onDestroy-time and Kiip
   * paths test or use it.
   */
  private FriendListAdapter _newFriendListAdapter;
  /**
   * Holds a friend list received before the fragment was attached; onActivityCreated replays it
   * and then empties it.
   */
  private ArrayList<BirthdayVO> _friendsToAdd = new ArrayList<BirthdayVO>();
  private ArrayList<BaseAdapterDelegate> _items = new ArrayList<BaseAdapterDelegate>();
  /**
   * Guards against inserting native ads twice into the same _items; it is reset whenever _items is
   * rebuilt.
   */
  private volatile boolean _isPubNativeAdded = false;
  private volatile boolean _isKiipAdded = false;
  /**
   * Once the crosspromo banner is closed, initBanner keeps it hidden for the life of this fragment
   * instance.
   */
  private boolean _wasBannerClosed = false;
  /**
   * Counts createNextBanner attempts, so its recursion stops after three banner kinds have been
   * tried; onResume resets it.
   */
  private int _bannerTries = 0;
  private RemoveItemObserver _removeItemObserver;

  private void sendAnalyticsScreen(String screen) {
    BdayApplication application = (BdayApplication) getActivity().getApplication();
    Tracker tracker = application.getTracker();
    tracker.set("&cd", screen);
    tracker.send(new HitBuilder().build());
  }

  /**
   * The friend index is used directly as a position in _items. If no friend from defaultIndex on
   * has dayOfTheYear at or after today, the first ad goes to position 0.
   */
  private void adsInitialized(int size, ArrayList<BirthdayVO> friends) {
    if (_isPubNativeAdded) {
      return;
    }
    int adPosition = 0;
    int defaultIndex = FriendsListManager.getInstance().getDefaultIndex();
    for (int i = defaultIndex; i < size; ++i) {
      BirthdayVO friend = friends.get(i);
      if (friend.dayOfTheYear == Utils.DAY_OF_YEAR || friend.dayOfTheYear > Utils.DAY_OF_YEAR) {
        adPosition = i;
        break;
      }
    }
    if (_isKiipAdded) {
      ++adPosition;
    }
    NativeAdVO nextAd = AdsManager.getInstance().getNextAd();
    if (null != nextAd) {
      // The flag is set only when an ad is actually available, so a later call can still try if no
      // ad was ready the first time.
      _isPubNativeAdded = true;
      // put an ad before today's birthdays
      _items.add(adPosition, BaseAdapterDelegate.createNativeAdDelegate(nextAd));

      // put an ad between next-days birthdays
      adPosition += 8;
      int count = _items.size();
      // Clamps the second ad into the list. For example, a first ad at 5 gives 13; with 10 items
      // that becomes 9.
      if (adPosition > count) {
        adPosition = count - 1;
      }
      nextAd = AdsManager.getInstance().getNextAd();
      if (null != nextAd) {
        _items.add(adPosition, BaseAdapterDelegate.createNativeAdDelegate(nextAd));
      }
    }
  }

  /**
   * Returns null unless at least seven whole days have passed since the banner was closed and a
   * last viewed index is stored. Any exception, such as an index outside the contacts array, also
   * yields null.
   */
  private BaseAdapterDelegate createAddBdayBanner() {
    try {
      LongSparseArray<BirthdayVO> friends = FriendsListManager.getInstance().getContactsWoInfo();

      long closeBdayBannerTime = PreferencesHelper.getAddBdayBannerCloseTime(getActivity());
      long currentBdayTime = Calendar.getInstance().getTimeInMillis();

      int lastViewedIndex;
      // Integer division drops partial days, so 6 days and 23 hours counts as 6 and the banner is
      // still suppressed.
      int daysAfterClosedBday = (int) ((currentBdayTime - closeBdayBannerTime) / (24 * 60 * 60 * 1000));
      if (daysAfterClosedBday >= 7) {
        lastViewedIndex = PreferencesHelper.getLastViewedIndex(getActivity());
        if (lastViewedIndex == -1)
          return null;
      } else {
        return null;
      }
      return BaseAdapterDelegate.createAddBirthdayDelegate(friends.get(friends.keyAt(lastViewedIndex)));
    } catch (Exception ignore) {
    }
    return null;
  }

  /**
   * Banners rotate through 0 (Facebook login), 1 (VIP purchase) and 2 (contacts access). Each one
   * needs two whole days since it was last closed. An ineligible kind advances the stored index
   * modulo 3 and recurses. For example, stored 2 with contacts permission already granted saves 0
   * and tries Facebook next. With _bannerTries capped at 3, the recursion ends after one full
   * cycle.
   */
  private BaseAdapterDelegate createNextBanner() {
    if (_bannerTries >= 3) {
      return null;
    }
    int lastBanner = PreferencesHelper.getLastClosedBanner(getActivity());

    switch (lastBanner) {
      case 0:
        long fbTimeLastClose = PreferencesHelper.getFBBannerCloseTime(getActivity());
        long currentFbTime = Calendar.getInstance().getTimeInMillis();
        int twoDaysFromFbClick = (int) ((currentFbTime - fbTimeLastClose) / (24 * 60 * 60 * 1000));
        // The Facebook banner is offered only when the current social provider is not Facebook.
        if (!(AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider)) {
          if (twoDaysFromFbClick >= 2) {
            return BaseAdapterDelegate.createFBBannerDelegate();
          }
        }
        break;
      case 1:
        long vipTimeLastClose = PreferencesHelper.getVipBannerCloseTime(getActivity());
        long currentVipTime = Calendar.getInstance().getTimeInMillis();
        int twoDaysFromVipClick = (int) ((currentVipTime - vipTimeLastClose) / (24 * 60 * 60 * 1000));
        if (twoDaysFromVipClick >= 2) {
          if (!VipStatus.isVip2()) {
            // A zero value means in-app VIP purchase is disabled, so no VIP banner is shown.
            int paymentEnabled = AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled();
            if (paymentEnabled != 0) {
              return BaseAdapterDelegate.createVipBannerDelegate();
            }
          }
        }
        break;
      case 2:
        long contactsTimeLastClose = PreferencesHelper.getContactsBannerCloseTime(getActivity());
        long currentContactsTime = Calendar.getInstance().getTimeInMillis();
        int daysFromContactClick = (int) ((currentContactsTime - contactsTimeLastClose) / (24 * 60 * 60 * 1000));
        if (daysFromContactClick >= 2) {
          // Runtime contact permission exists only on Android M and later, so older versions skip
          // straight to the next banner.
          if (!Utils.isCurrentVersionM()) {
            break;
          }
          boolean hasPermission = Utils.doWeHavePermission(getActivity(), Manifest.permission.READ_CONTACTS);
          if (!hasPermission) {
            return BaseAdapterDelegate.createContactsBannerDelegate();
          }
        }
        break;
      default:
        // Reached only if the stored rotation index lies outside 0 to 2.
        throw new IllegalArgumentException("No such banner");
    }
    ++_bannerTries;
    PreferencesHelper.saveLastClosedBanner(getActivity(), (lastBanner + 1) % 3);
    return createNextBanner();
  }

  /**
   * The container starts hidden and becomes visible only once Picasso has produced the image, so a
   * failed load leaves no empty strip.
   */
  private void initBanner() {
    final View container = getView().findViewById(R.id.crosspromo_banner_container);
    container.setVisibility(View.GONE);
    if (_wasBannerClosed || VipStatus.isVip2()) {
      return;
    }
    final CrosspromoVO crosspromo = AppSettings.getInstance().getSettings().getCrosspromo();
    if (null != crosspromo) {
      final ImageView banner = (ImageView) getView().findViewById(R.id.img_crosspromo_banner);
      final View closeButton = getView().findViewById(R.id.img_close_crosspromo_banner);
      int color = crosspromo.getColor();
      // A colour of -1 keeps the layout's own background.
      if (color != -1) {
        container.setBackgroundColor(color);
      }
      String url = ServerCommunicator.IMAGES_SERVER_URL + "cross-promo/" + crosspromo.getImageUrl();
      Picasso.get().load(url).transform(new Transformation() {
        @Override
        public String key() {
          return "crosspromo_banner";
        }

        @Override
        public Bitmap transform(Bitmap source) {
          if (getActivity() == null)
            return source;
          // Picasso runs transformations off the main thread, so the visibility change is posted
          // to the UI thread.
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              container.setVisibility(View.VISIBLE);
            }
          });
          int width = getResources().getDisplayMetrics().widthPixels;
          // Scales down wider images to the screen width while keeping the aspect ratio. For
          // example, 2160x540 on a 1080-pixel screen becomes 1080x270. The original bitmap is
          // recycled after scaling.
          if (source.getWidth() > width) {
            int newHeight = width * source.getHeight() / source.getWidth();
            Bitmap newSource = Bitmap.createScaledBitmap(source, width, newHeight, true);
            source.recycle();
            source = newSource;
          }
          return source;
        }
      }).into(banner, new Callback() {
        @Override
        public void onSuccess() {
          container.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Exception ex) {
        }
      });
      banner.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Closing first hides the banner and sets _wasBannerClosed, so it stays hidden when the
          // user comes back from the browser.
          closeButton.performClick();
          sendAnalyticsAction("Crosspromo menu", "banner_tapped", null);
          String url = crosspromo.getUrl();
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          sendAnalyticsAction(crosspromo.getCategory(), crosspromo.getAction(), crosspromo.getLabel());
        }
      });
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          _wasBannerClosed = true;
          container.setVisibility(View.GONE);
        }
      });
    }
  }

  private void initControls(View view) {
    _pullRefreshListView = (ListView) view.findViewById(R.id.pull_refresh_expandable_list);
  }

  /**
   * The title resource id is stored in the arguments so it survives fragment recreation.
   */
  public static ChooseFriendFragment newInstance(int title) {
    Bundle args = new Bundle();
    args.putInt("title", title);
    ChooseFriendFragment ChooseFriendFragment = new ChooseFriendFragment();
    ChooseFriendFragment.setArguments(args);
    return ChooseFriendFragment;
  }

  /**
   * Before any adapter exists, the banner goes straight into _items. Afterwards it is inserted
   * through the adapter, so the list is notified.
   */
  private void processingBanner(int i, BaseAdapterDelegate bannerDelegate) {
    if (_newFriendListAdapter == null) {
      _items.add(i, bannerDelegate);
    } else {
      _newFriendListAdapter.insert(bannerDelegate, i);
    }
  }

  /**
   * Puts the first of today's celebrities before the first friend after today, searching from
   * index. The returned position lies just past the inserted row; when nothing is inserted, index
   * is returned unchanged.
   */
  private int setupCelebrities(ArrayList<BirthdayVO> friends, int size, int index) {
    List<CelebrityVO> celebs = FriendsListManager.getInstance().getTodayCelebrities();
    if (celebs.size() > 0 && PreferencesHelper.isCelebritiesEnabled(getActivity())) {
      for (int i = index; i < size; ++i) {
        BirthdayVO friend = friends.get(i);
        if (friend.dayOfTheYear > Utils.DAY_OF_YEAR) {
          CelebrityVO celeb = celebs.get(0);
          _items.add(i, BaseAdapterDelegate.createCelebrityDelegate(celeb));
          ++i;
          return i;
        }
      }
    }
    return index;
  }

  /**
   * Synchronized because it can be reached both from lifecycle callbacks and from EventBus
   * listeners. An empty list leaves the existing items and adapter unchanged.
   */
  private synchronized void setupFriendsAdapter(final ArrayList<BirthdayVO> friends) {
    // Before attachment there is no activity or view, so the list is kept for onActivityCreated.
    if (!isAdded()) {
      _friendsToAdd = friends;
      return;
    }
    final int size = friends.size();
    boolean adapterCreated = false;
    if (size != 0) {
      _items.clear();
      _isPubNativeAdded = false;
      _isKiipAdded = false;

      int defaultIndex = FriendsListManager.getInstance().getDefaultIndex();
      int todayIndex = defaultIndex;
      for (int i = 0; i < size; ++i) {
        // The rotating banner goes directly before the friend at the default scroll position.
        if (i == defaultIndex) {
          setupListBanner(defaultIndex);
        }
        BirthdayVO friend = friends.get(i);
        BaseAdapterDelegate delegate;
        if (friend instanceof HolidayVO) {
          HolidayVO holiday = (HolidayVO) friend;
          delegate = BaseAdapterDelegate.createHolidayDelegate(holiday, getActivity());
        } else {
          delegate = BaseAdapterDelegate.createBirthdayDelegate(friend, getActivity());
        }
        _items.add(delegate);

        // Ends up as the _items position just after the last entry for today; with no entry for
        // today, it keeps defaultIndex.
        if (friend.dayOfTheYear == Utils.DAY_OF_YEAR) {
          todayIndex = _items.size();
        }
      }
      todayIndex = setupTrending(todayIndex);
      setupCelebrities(friends, size, todayIndex);

      ICallback callback = new ICallback() {
        @Override
        public void call() {
          adsInitialized(size, friends);
        }
      };

      // VIP users get no native ads. For everyone else, ads are inserted now if loaded, or
      // otherwise when the sticky AdsInitializedEvent arrives.
      if (!AppSettings.getInstance().getUser().isVip()) {
        if (AdsManager.getInstance().isAnyAdExists()) {
          callback.call();
        } else {
          EventBus.getDefault().registerSticky(new AdsListener());
        }
      }

      FriendListAdapter friendsListAdapter = (FriendListAdapter) _pullRefreshListView.getAdapter();
      if (friendsListAdapter == null) {
        _newFriendListAdapter = new FriendListAdapter(_pullRefreshListView.getContext(), R.layout.layout_friend_item, _items);
        adapterCreated = true;
        _pullRefreshListView.setAdapter(_newFriendListAdapter);
        _pullRefreshListView.setOnScrollListener(new FriendsListScrollListener(getActivity()));
        _pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BaseAdapterDelegate item = (BaseAdapterDelegate) _newFriendListAdapter.getItem(position);
            EventBus.getDefault().post(item.getSelectEvent());
          }
        });
      } else {
        // An existing adapter is only refreshed here; the item-click and dispatcher listeners
        // below are not attached to it again.
        friendsListAdapter.notifyDataSetChanged();
      }
      _pullRefreshListView.setSelection(defaultIndex);
    }
    if (!adapterCreated) {
      return;
    }
    // These listeners are added once, for each adapter newly created above.
    _newFriendListAdapter.getDispatcher().addEventListener("onGiftSelected", new ISelectListener() {
      @Override
      public void handleItemSelectEvent(EventObject eventObject) {
        fireItemSelectEvent("onGiftSelected", "");
      }
    });
    _newFriendListAdapter.getDispatcher().addEventListener("onCloseFbBanner", new ISelectListener() {
      @Override
      public void handleItemSelectEvent(EventObject event) {
        // The stored rotation index still names the banner that is on screen, so it tells which
        // close time to record before the index is advanced.
        BaseAdapterDelegate obj = (BaseAdapterDelegate) event.getSource();
        int lastBanner = PreferencesHelper.getLastClosedBanner(getActivity());
        switch (lastBanner) {
          case 0:
            sendAnalyticsAction("Featured Banner", "Login with FB", "close");
            PreferencesHelper.saveFBBannerCloseTime(getActivity(), System.currentTimeMillis());
            break;
          case 1:
            sendAnalyticsAction("Featured Banner", "Purchase VIP", "close");
            PreferencesHelper.saveVipBannerCloseTime(getActivity(), System.currentTimeMillis());
            break;
          case 2:
            sendAnalyticsAction("Featured Banner", "Add from contacts", "close");
            PreferencesHelper.saveContactsBannerCloseTime(getActivity(), System.currentTimeMillis());
            break;
        }
        PreferencesHelper.saveLastClosedBanner(getActivity(), (lastBanner + 1) % 3);
        BaseAdapterDelegate bannerDelegate = createNextBanner();
        if (bannerDelegate != null) {
          // The replacement is inserted at the closed banner's position before the old one is
          // removed, so it takes the same place in the list.
          _newFriendListAdapter.insert(bannerDelegate, _newFriendListAdapter.getPosition(obj));
        }
        _newFriendListAdapter.remove(obj);
      }
    });
  }

  /**
   * The rotating banner takes priority. Without it, the add-birthday banner is used only when it
   * exists and the user is VIP2. The result is the position after any inserted banner.
   */
  private int setupListBanner(int adapterIndex) {
    BaseAdapterDelegate bannerDelegate = createNextBanner();
    BaseAdapterDelegate addBdayBannerDelegate = createAddBdayBanner();
    if (null != bannerDelegate) {
      processingBanner(adapterIndex, bannerDelegate);
    } else if (null == addBdayBannerDelegate || !VipStatus.isVip2()) {
      return adapterIndex;
    } else {
      processingBanner(adapterIndex, addBdayBannerDelegate);
    }
    adapterIndex++;
    return adapterIndex;
  }

  /**
   * Returns the position after the trending row, so the celebrity row is placed after it.
   */
  private int setupTrending(int todayIndex) {
    TrendingVO trendingFriend = CategoriesManager.getInstance().getTrending();
    if (null != trendingFriend) {
      _items.add(todayIndex++, BaseAdapterDelegate.createTrendingDelegate(trendingFriend));
    }
    return todayIndex;
  }

  public void clear() {
    if (null != _newFriendListAdapter) {
      _newFriendListAdapter.clear();
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.layout_fragment_friends;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The crosspromo banner and the friends list are set up only now, because both need the view
    // and the activity.
    sendAnalyticsAction("Choose a Friends", "friends_shown", null);
    initBanner();
    // A list saved before attachment takes precedence over reloading a fresh sorted copy.
    if (_friendsToAdd.size() > 0) {
      setupFriendsAdapter(_friendsToAdd);
      _friendsToAdd.clear();
    } else {
      ArrayList<BirthdayVO> friends = FriendsListManager.getInstance().getCopySortedFriends();
      setupFriendsAdapter(friends);
      AdsManager.getInstance().onResume();
      sendAnalyticsScreen("Choose a Friend");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _removeItemObserver = new RemoveItemObserver();
    // Kiip reward taps are received from creation until onDestroy.
    EventBus.getDefault().register(_removeItemObserver);
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(_removeItemObserver);
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    initControls(rootView);
    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    AdsManager.getInstance().onPause();
    // The shared floating menu is hidden whenever this screen leaves the foreground.
    SharedComponents.getFabMenu().setVisibility(View.GONE);
  }

  @Override
  public void onResume() {
    super.onResume();
    AdsManager.getInstance().onResume();
    // Gives createNextBanner three new attempts on each resume.
    _bannerTries = 0;
    // The last sent uid is marked once and then reset to -1, so returning again does not mark it a
    // second time.
    if (AppSettings.getInstance().getLastSendUid() != -1 && null != _newFriendListAdapter) {
      _newFriendListAdapter.setMarkItem(AppSettings.getInstance().getLastSendUid());
      AppSettings.getInstance().setLastSendUid(-1);
    }
    if (null != _pullRefreshListView) {
      _pullRefreshListView.setSelection(FriendsListManager.getInstance().getDefaultIndex());
    }
    int lastBanner = PreferencesHelper.getLastClosedBanner(getActivity());
    // Advancing the rotation here means each resume offers the next banner kind.
    PreferencesHelper.saveLastClosedBanner(getActivity(), (lastBanner + 1) % 3);

    // An empty friends list leaves no adapter. The banner is put back at the position returned by
    // removeBanner.
    if (null != _newFriendListAdapter) {
      setupListBanner(_newFriendListAdapter.removeBanner());
      _newFriendListAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Clearing the ListView's adapter and nulling the field makes setupFriendsAdapter build a new
   * adapter with fresh listeners.
   */
  public void refreshFriendsList() {
    if (null != _pullRefreshListView) {
      _pullRefreshListView.setAdapter(null);
      if (null != _newFriendListAdapter) {
        _newFriendListAdapter.clear();
        _newFriendListAdapter = null;
      }
      setupFriendsAdapter(FriendsListManager.getInstance().getCopySortedFriends());
    } else {
      // If the view exists but its controls were not yet found, they are looked up and the refresh
      // is retried.
      if (null != getView()) {
        initControls(getView());
        refreshFriendsList();
      }
    }
  }

  public void registerAdsListener() {
    // A sticky registration also receives an AdsInitializedEvent that was posted earlier.
    EventBus.getDefault().registerSticky(new AdsListener());
  }

  public void removeAds() {
    refreshFriendsList();
    if (getView() != null) {
      View view = getView().findViewById(R.id.img_close_crosspromo_banner);
      // Clicking the close button hides the crosspromo banner and keeps it closed for this
      // fragment.
      view.performClick();
    }
  }

  public class AdsListener {
    public void onEvent(AdsInitializedEvent e) {
      // Unregisters first, so each listener inserts ads at most once.
      EventBus.getDefault().unregister(this);
      // Reloads the sorted friends so positions match the current data rather than the list from
      // the original build.
      ArrayList<BirthdayVO> friends = FriendsListManager.getInstance().getCopySortedFriends();
      adsInitialized(friends.size(), friends);
      FriendListAdapter friendsListAdapter = (FriendListAdapter) _pullRefreshListView.getAdapter();
      if (friendsListAdapter != null) {
        friendsListAdapter.notifyDataSetChanged();
      }
    }
  }

  public class RemoveItemObserver {
    /**
     * Removes the tapped Kiip row from the list after reporting the tap.
     */
    public void onEvent(KiipSelectEvent e) {
      sendAnalyticsAction("kiip", "daily", "reward tapped");
      _newFriendListAdapter.remove(e.getItem());
    }
  }

  public class LoadBirthdaysListener {
    public void onEventMainThread(DataInitializedEvent e) {
      // Events for other data sets are ignored, and the listener stays registered until data set
      // 700 arrives.
      if (e.getInitializedData().contains(700)) {
        ArrayList<BirthdayVO> friends = FriendsListManager.getInstance().getCopySortedFriends();
        setupFriendsAdapter(friends);
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Hides the loading indicator that updateFriendsList showed.
              fireItemLoadEvent("onStartRequest", View.GONE);
            }
          });
        }
        EventBus.getDefault().unregister(this);
        Logger.debug("ChooseFriendFragment.updateFriendsList.LoadBirthdaysListener - processed");
      }
    }
  }

  public void updateFriendsList() {
    // Shows the loading indicator until LoadBirthdaysListener handles the reload.
    fireItemLoadEvent("onStartRequest", View.VISIBLE);
    // A fresh listener is never already registered, so each call registers a new instance.
    // Each instance unregisters itself only once data set 700 has been reported as initialized
    // (on the main thread: the list is rebuilt there).
    LoadBirthdaysListener listener = new LoadBirthdaysListener();
    if (!EventBus.getDefault().isRegistered(listener)) {
      EventBus.getDefault().register(listener);
      Logger.debug("ChooseFriendFragment.updateFriendsList.LoadBirthdaysListener - registed");
    }
    // Requests a reload of data set 700; the DataInitializedEvent that reports its completion
    // triggers the rebuild.
    EventBus.getDefault().post(new DataInvalidatedEvent(700));
  }
}
