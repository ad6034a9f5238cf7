/*
 * Runs the launch screen and decides where the app opens. If friends and a user are already cached
 * and no "reinit" extra is set, onCreate sends the user straight on to ContainerActivity.
 * Otherwise it starts settings loading, data tasks, ad and location lookups, and the first-launch
 * fragment; navigation then waits until that fragment reports "onAllRequestsComplete". A deep link
 * is read from intent extras, from VIEW data or from a server request, kept in _deepLinkingLink,
 * and turned into ContainerActivity extras by proceedDeepLinking. onCreate must build
 * _googleApiClient before onStart connects it, and must set deferredProcess before any callback
 * can use it.
 */
package com.ixvelix.bday.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import locationimpl.LocationClient;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.FetchAddressAsyncTask;
import com.ixvelix.bday.data.FetchAdsAsyncTask;
import com.ixvelix.bday.data.FetchNotCachingDataAsyncTask;
import com.ixvelix.bday.data.FetchNotUserSpecificDataAsyncTask;
import com.ixvelix.bday.data.InitializeDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.data.SyncDataAsyncTask;
import com.ixvelix.bday.events.AppSettingsLoadedEvent;
import com.ixvelix.bday.events.DataInitializedEvent;
import com.ixvelix.bday.fragments.FirstLaunchFragment;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.services.UpdateApplicationService;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.UniversalImageLoader;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.ApplicationSettingsVO;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.TrendingVO;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Api.AbstractClientBuilder;
import com.google.android.gms.common.api.Api.Client;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.l_2;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

import de.greenrobot.event.EventBus;

import analytics.EventBuilder;
import analytics.Tracker;
import analytics.TrackerBuilder;

import locationapi.LocationServices;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import signin.AuthApi;
import signin.AuthOptions;

import signinclient.AuthClient;

import playservices.ApiAvailability;
import playservices.ConnectionResult;

import gms.api.internal.ClientConnectionListener;

public class LaunchActivity extends FragmentActivity {

	public static final String FYBER_APP_ID = "YOUR_FYBER_APP_ID";
	public static final String FYBER_TOKEN = "YOUR_FYBER_TOKEN";

	private static final String CONNECTION_ERROR_DIALOG = "connection_error_dialog";
	private static final String FRAGMENT_FIRST_LAUNCH = "first_launch";
	private static final String TARGET_URL = "target_url";
	public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1011;
	/**
	 * Assigned only at the end of initGooglePlayServices. It stays null on the fast path, where
	 * onCreate returns before building it.
	 */
	public GoogleApiClient _googleApiClient;

	/**
	 * True between onPause and onResume. While it is true, the connection receiver neither adds
	 * nor removes the error dialog, so no fragment transaction is tried while the screen is in the
	 * background.
	 */
	private boolean _isPaused = false;
	/**
	 * Static, so it outlives individual activity instances in the same process. Each slow-path
	 * onCreate adds one, and clearActivity sets it back to zero. Example: three slow launches that
	 * never reach clearActivity leave it at 3; the fourth launch logs the user out, resets it to
	 * 0, then adds one to make 1.
	 */
	private static int _reloadedCount;
	/**
	 * Holds the first link found by checkDeeplinks, from the Facebook or target_url extra, then
	 * site VIEW data, then the server. It is read by proceedDeepLinking and by
	 * _allRequestCompleteListener.
	 */
	private Uri _deepLinkingLink = null;
	/**
	 * Common navigation callback. Passing null opens ContainerActivity using the launch intent's
	 * extras; any other value does nothing.
	 */
	private ILoadListener deferredProcess;
	private CallbackManager callbackManager;

	/**
	 * Set in onResume only when no fragment with the FRAGMENT_FIRST_LAUNCH tag exists yet.
	 * clearActivity clears it.
	 */
	private FirstLaunchFragment _firstLaunchFragment;

	private BroadcastReceiver _connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Receives only these two actions, which registerConnectionReceiver registers.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
					|| intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// The tag lookup means only one dialog exists at a time. A "connection lost" event
				// is sent only when the dialog is really being shown.
				if (!isConnectionExist() && getSupportFragmentManager().findFragmentByTag(CONNECTION_ERROR_DIALOG) == null && !_isPaused) {
					final Tracker t = getTracker();

					EventBuilder builder = new EventBuilder();
					builder.set("&ec", "connection");
					builder.set("&ea", "lost");

					t.send(builder.build());
					showConnectionError();
				}

				// When the connection returns, the dialog is removed by its tag rather than
				// dismissed. This lets the same tag check work again on the next loss.
				if (isConnectionExist() && getSupportFragmentManager().findFragmentByTag(CONNECTION_ERROR_DIALOG) != null && !_isPaused) {

					final FragmentManager fM = getSupportFragmentManager();
					Fragment alertDialog = getSupportFragmentManager().findFragmentByTag(CONNECTION_ERROR_DIALOG);
					if (alertDialog != null) {
						FragmentTransaction transaction = fM.beginTransaction();
						transaction.remove(alertDialog);
						transaction.commit();
					}
				}
			}
		}
	};

	
	/**
	 * Builds a client by hand with only LocationServices.API and no options. It adds the connected
	 * and failed listeners, builds each API's client with shared ClientSettings, allows at most
	 * one API that needs sign-in, and checks scopes. It then adds the client to the shared
	 * GoogleApiClient set and stores it in _googleApiClient. It must run before onStart calls
	 * connect().
	 */
	private void initGooglePlayServices() {
		// Create GoogleApiClient

		Set mScopes = new HashSet<>();
		Set mRequiredScopes = new HashSet<>();
		ArrayMap mRequestedScopes = new ArrayMap<>();
		ApiAvailability mClock = ApiAvailability.INSTANCE;
		Api.AbstractClientBuilder<AuthClient, AuthOptions> mAuthApiImpl = AuthApi.CLIENT_BUILDER;

		ArrayList<ConnectionCallbacks> mConnectedListeners = new ArrayList<>();
		ArrayList<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
		Map<Api<?>, Object> mInternalClientApis = new ArrayMap<>();
		Context mApplicationContext = this;

		Looper mLooper = getMainLooper();
		String mPackageName = getPackageName();
		String mPackageClassName = getClass().getName();
		int mClientId = -1;

		ConnectionCallbacks connectedCallbacks = new ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle bundle) {
				// On M and above without fine-location permission, the address task still runs,
				// but with a null location instead of a cached fix.
				if (Utils.isCurrentVersionM() &&
						!Utils.doWeHavePermission(LaunchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					FetchAddressAsyncTask addressTask = new FetchAddressAsyncTask(getApplicationContext(), null);
					addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return;
				}

				Location cachedLoc = null;

				GoogleApiClient client = _googleApiClient;

				Preconditions.checkArgument(client != null, "GoogleApiClient parameter is required.");
				LocationClient googleApiClient = client.getClient(LocationServices.c);
				Preconditions.checkState(googleApiClient != null, "GoogleApiClient is not configured to use the LocationServices.API Api. Pass this" + "into GoogleApiClient.Builder#addApi() to use this feature.");

				android.content.Context context = client.getContext();
				String attributionTag = null;

				// getAttributionTag is called by reflection only on API 30 and above. Any
				// reflection failure leaves the tag null, and the lookup continues with null.
				if (Build.VERSION.SDK_INT >= 30 && context != null) {
					try {
						Method getAttributionTagMethod = android.content.Context.class.getMethod("getAttributionTag");
						attributionTag = (String) getAttributionTagMethod.invoke(context);
					} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
						// No attribution tag available.
					}
				}

				// Any exception while reading the last location counts as no location. This way
				// the address task below still runs once on every successful connect.
				try {
					cachedLoc = googleApiClient.getLastLocation(attributionTag);
				} catch (Exception ex) {
					cachedLoc = null;
				}

				// Both branches start the same task; only the location passed differs. A null
				// location is left for FetchAddressAsyncTask to handle.
				if (cachedLoc != null) {
					FetchAddressAsyncTask addressTask = new FetchAddressAsyncTask(getApplicationContext(), cachedLoc);
					addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {

					FetchAddressAsyncTask addressTask = new FetchAddressAsyncTask(getApplicationContext(), null);
					addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			@Override
			public void onConnectionSuspended(int i) {
				Logger.log("onConnectionSuspended");
			}
		};

		if (connectedCallbacks == null) throw new NullPointerException("Listener must not be null");

		mConnectedListeners.add(connectedCallbacks);


		OnConnectionFailedListener failedCallback = new OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				Logger.log("onConnectionFailed");
			}
		};
		if (failedCallback == null) throw new NullPointerException("Listener must not be null");

		mFailedListeners.add(failedCallback);
		Api API = LocationServices.API;

		if (API == null) throw new NullPointerException("Api must not be null");
		// Mapped to null, so the client builder later receives null as its options object.
		mInternalClientApis.put(API, null);

		if (API.a == null) {
			throw new NullPointerException("Base client builder must not be null");
		} else {
			// The list added here is empty, so mScopes and mRequiredScopes both stay empty. That
			// keeps them equal for the sign-in scope check further down.
			List imp = Collections.emptyList();
			mRequiredScopes.addAll(imp);
			mScopes.addAll(imp);
		}

		// The map was just given one entry, so this branch cannot throw here and the else branch
		// always runs.
		if (mInternalClientApis.isEmpty()) {
			throw new IllegalArgumentException("must call addApi() to add at least one API");
		} else {
			// AuthOptions.DEFAULT is used unless the map holds an entry for AuthApi.API; in that
			// case that entry's value replaces it.
			AuthOptions authOptions = AuthOptions.DEFAULT;
			if (mInternalClientApis.containsKey(AuthApi.API)) {
				AuthOptions authOpt = (AuthOptions) mInternalClientApis.get(AuthApi.API);
				authOptions = authOpt;
			}
			ClientSettings clientSettings = new ClientSettings(null, mScopes,
					mRequestedScopes, 0, null, mPackageName, mPackageClassName,
					authOptions);
			Api<?> implicitSignInApi = null;

			Map optionalApiSettings = clientSettings.d;
			Map<Api<?>, Boolean> optionalApis = new ArrayMap<>();
			Map apis = new ArrayMap<>();
			ArrayList<ClientConnectionListener> connectionListeners = new ArrayList<>();
			
			// Each API gets an optional flag from the settings map and its own
			// ClientConnectionListener. That listener is passed to buildClient as both the
			// connection callback and the failure callback.
			for (Api api : mInternalClientApis.keySet()) {
				Object optionsObject = mInternalClientApis.get(api);
				boolean optional = optionalApiSettings.get(api) != null;
				optionalApis.put(api, optional);
				ClientConnectionListener clientConnectionListener = new ClientConnectionListener(api, optional);
				connectionListeners.add(clientConnectionListener);

				AbstractClientBuilder builder = api.a;
				Preconditions.checkNotNull(builder);
				Client mClient = builder.buildClient(mApplicationContext, mLooper, clientSettings, optionsObject, clientConnectionListener, clientConnectionListener);
				apis.put(api.b, mClient);
				// Only one built client may need sign-in; a second one throws. The StringBuilder
				// capacity adds 21, which is the length of " cannot be used with ". For names "A"
				// and "B" that gives 1 + 21 + 1 = 23 characters, the exact length of "A cannot be
				// used with B".
				if (mClient.requiresSignIn()) {
					if (implicitSignInApi != null) {
						String firstName = api.c;
						String secondName = implicitSignInApi.c;
						StringBuilder sb = new StringBuilder(String.valueOf(firstName).length() + 21 + String.valueOf(secondName).length());
						sb.append(firstName);
						sb.append(" cannot be used with ");
						sb.append(secondName);
						throw new IllegalStateException(sb.toString());
					}
					implicitSignInApi = api;
				}
			}
			// When a sign-in API is present, any scope set here that is not also required causes a
			// failure. With both sets empty, as above, the check passes.
			if (implicitSignInApi != null) {
				boolean equal = mScopes.equals(mRequiredScopes);
				Object[] variableString = new Object[1];
				variableString[0] = implicitSignInApi.c;
				if (!equal) {
					throw new IllegalStateException(String.format("Must not set scopes in GoogleApiClient.Builder when using %s. Set account in GoogleSignInOptions.Builder instead.", variableString));
				}
			}

			int sessionID = l_2.j(apis.values(), true);
			l_2 mImpl = new l_2(mApplicationContext, new ReentrantLock(), mLooper, clientSettings, mClock, mAuthApiImpl, optionalApis, mConnectedListeners, mFailedListeners, apis, mClientId, sessionID, connectionListeners);

			Set<GoogleApiClient> allClients = GoogleApiClient.d;
			// The shared client set is locked while the new client is added, so concurrent
			// additions from elsewhere cannot interleave.
			synchronized (allClients) {
				allClients.add(mImpl);
			}
			_googleApiClient = mImpl;
		}
	}

	/**
	 * A null intent skips navigation and hands null to the callback, which opens the default
	 * screen. Otherwise an event is tracked only when action is non-null, with category, action
	 * and label as "&ec", "&ea" and "&el". Social-provider listeners are dropped before the new
	 * activity starts with CLEAR_TOP, and then this activity finishes.
	 */
	private void processIntent(Intent i, ILoadListener callBack, String action, String category, String label) {
		if (i == null) {
			callBack.onLoadComplete(null);
		} else {
			if (action != null) {
				Tracker t = this.getTracker();

				EventBuilder builder = new EventBuilder();
				builder.set("&ec", category);
				builder.set("&ea", action);
				builder.set("&el", label);

				t.send(builder.build());
			}

			AppSettings.getInstance().getSocialProvider().removeAllListeners();
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Acts only when there is no access token and the settings turn on forced registration. It
	 * marks the user as force-registered and tracks the sign-up either way. If the first-launch
	 * fragment exists, it auto-logs in on the UI thread, because this method can be reached from
	 * the requestDeepLink callback. Otherwise it calls the static FirstLaunchFragment entry point.
	 */
	private void useForceRegistration() {
		final FirstLaunchFragment fragment = (FirstLaunchFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_FIRST_LAUNCH);

		if (PreferencesHelper.getAccessToken(this) == null && AppSettings.getInstance().getSettings().isForcedRegistrationUsed()) {
			if (fragment != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						PreferencesHelper.setForceRegistrationUser(LaunchActivity.this);

						final Tracker t = getTracker();

						TrackerBuilder<EventBuilder> builder = new EventBuilder();
						builder.set("&ec", "Forced_install");
						builder.set("&ea", "Forced_user_sign_up");

						t.send(builder.build());

						fragment.autoLogin();
					}
				});
			} else {
				PreferencesHelper.setForceRegistrationUser(LaunchActivity.this);

				final Tracker t = getTracker();

				TrackerBuilder<EventBuilder> builder = new EventBuilder();
				builder.set("&ec", "Forced_install");
				builder.set("&ea", "Forced_user_sign_up");

				t.send(builder.build());

				FirstLaunchFragment.useForceRegistration();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_screen_launch);

		// onActivityResult forwards results to this manager.
		this.callbackManager = CallbackManager.Factory.create();

		turnOnFBSync();
		// Static field, so every later image load uses this activity's cache directory.
		UniversalImageLoader.CACHE_DIRECTORY = this.getCacheDir().toString();

		deferredProcess = new ILoadListener() {

			@Override
			public void onLoadComplete(Object data) {
				// A non-null value means another path has already navigated, so nothing happens.
				if (data != null) {
					return;
				}

				// Any exception thrown while building or starting the intent ends the callback
				// without navigating and without tracking.
				try {
					final Intent i = new Intent(LaunchActivity.this, ContainerActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					if (getIntent().getBooleanExtra("trends", false)) {
						TrendingVO trendingVO = CategoriesManager.getInstance().getTrending();

						// The trending card is read with get(0) only after applyCardsToTrends
						// returns true, meaning a card was added. Without a card, the default
						// screen_behavior 0 is used.
						if (trendingVO != null && applyCardsToTrends()) {

							i.putExtra("screen_behavior", 3);
							i.putExtra("card", (Parcelable) trendingVO.getCards().get(0));
							i.putExtra("trends", true);
						} else {
							i.putExtra("screen_behavior", 0);
						}
					} else if (getIntent().getStringExtra("name") != null) {
						// A missing "friend" extra becomes -1, so the lookup then depends on the
						// name.
						BirthdayVO friend = FriendsListManager.getInstance().findEventByIdOrName(getIntent().getLongExtra("friend", -1), getIntent().getStringExtra("name"));

						i.putExtra("screen_behavior", 1);
						i.putExtra("friend", friend);
					} else {
						i.putExtra("screen_behavior", 0);
					}

					AppSettings.getInstance().getSocialProvider().removeAllListeners();
					startActivity(i);

					final Tracker t = getTracker();

					TrackerBuilder<EventBuilder> builder = new EventBuilder();
					builder.set("&ec", "Login");
					builder.set("&ea", "everything_loaded");

					t.send(builder.build());

					clearActivity();
				} catch (Exception e) {
				}
			}
		};

		// Fast path: no reinit request, at least one cached friend, and a known user. Deep links
		// are resolved right away. A NumberFormatException from a non-numeric id in the link falls
		// back to the default screen. clearActivity then finishes inside onCreate, so the platform
		// skips onStart and goes to onDestroy.
		if (!getIntent().getBooleanExtra("reinit", false) && FriendsListManager.getInstance().getCopySortedFriends().size() > 0 && AppSettings.getInstance().getUser() != null) {
			checkDeeplinks();
			if (_deepLinkingLink != null) {
				try {
					proceedDeepLinking(deferredProcess);
				} catch (NumberFormatException e) {
					deferredProcess.onLoadComplete(null);
				}
			} else {
				deferredProcess.onLoadComplete(null);
			}
			clearActivity();
			return;
		}
		
		// Only the slow path builds the location client that onStart connects.
		initGooglePlayServices();

		if (PreferencesHelper.isForceRegistrationUser(this)) {
			final Tracker t = getTracker();

			TrackerBuilder<EventBuilder> builder = new EventBuilder();
			builder.set("&ec", "Forced_install");
			builder.set("&ea", "Forced_user_re-entry");

			t.send(builder.build());
		}

		// Registered before initAppSettings so the AppSettingsLoadedEvent cannot be missed. The
		// dispatcher runs checkDeeplinks again and then unregisters itself.
		AppSettingsLoaderDispatcher appSettingsLoaderDispatcher = new AppSettingsLoaderDispatcher();
		EventBus.getDefault().register(appSettingsLoaderDispatcher);

		AppSettings.getInstance().initAppSettings(this);
		new FetchNotCachingDataAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		AppEventsLogger.newLogger(this.getApplicationContext());

		// Reaching 3 means three slow launches in a row never got to clearActivity. The user is
		// logged out and the counter starts again.
		if (_reloadedCount >= 3) {
			Logger.debug("Reload count > 3");
			BCLoginManager.logOutUser(this.getApplicationContext());
			_reloadedCount = 0;
		}

		_reloadedCount++;
		// Both providers are pre-initialized before initializeProviders picks the active social
		// provider used below.
		IxvelixProvider.preInitialize(this);
		FacebookProvider.preInitialize(this);

		AppSettings.getInstance().initializeProviders();

		AppSettings.getInstance().getPreferredAccountType();

		if (AppSettings.getInstance().getSocialProvider() != null) {
			AppSettings.getInstance().getSocialProvider().setTracker(this.getTracker());
		}

		// Waits for a DataInitializedEvent whose data contains 600, marks the first-launch load as
		// complete, and then unregisters itself.
		DataInitializeObserver dataInitializeObserver = new DataInitializeObserver();
		EventBus.getDefault().register(dataInitializeObserver);

		String accessToken = PreferencesHelper.getAccessToken(this);

		// With a saved token, the provider receives it and user data is both initialized and
		// synced. Without one, only data that is not user-specific is fetched.
		if (accessToken != null) {
			AppSettings.getInstance().getSocialProvider().setAccessToken(accessToken);
			InitializeDataAsyncTask initTask = new InitializeDataAsyncTask(getApplicationContext());
			initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			SyncDataAsyncTask syncDataAsyncTask = new SyncDataAsyncTask(getApplicationContext());
			syncDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			FetchNotUserSpecificDataAsyncTask fetchNotUserSpecificDataAsyncTask = new FetchNotUserSpecificDataAsyncTask(getApplicationContext());
			fetchNotUserSpecificDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Ads are fetched only when online and either no user is known or VipStatus.isVip2() is
		// false.
		if (isConnectionExist() && (AppSettings.getInstance().getUser() == null || !VipStatus.isVip2())) {
			FetchAdsAsyncTask fetchAdsAsyncTask = new FetchAdsAsyncTask(getApplicationContext());
			fetchAdsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// A widget ID of -1 means the launch did not come from a widget. Example: on a tablet with
		// index "2", the action is "Android-Widget_Tablet_2_Clicks".
		if (getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) != -1) {
			String deviceType = getResources().getBoolean(R.bool.isTablet) ? "Tablet" : "Mobile";

			final Tracker t = getTracker();

			EventBuilder builder = new EventBuilder();
			builder.set("&ec", "widget");
			builder.set("&ea", "Android-Widget_" + deviceType + "_" + getIntent().getStringExtra("widget_class_index") + "_Clicks");

			t.send(builder.build());
		}

		// "celebrity" takes priority over "trends". With both set, the category is "Celebrity";
		// with neither, it is "local-notification".
		if (getIntent().getStringExtra("is_from_notification") != null) {
			final Tracker t = getTracker();
			if (!getIntent().getBooleanExtra("celebrity", false) && !getIntent().getBooleanExtra("trends", false)) {
				EventBuilder eventBuilder = new EventBuilder();
				eventBuilder.set("&ec", "local-notification");
				eventBuilder.set("&ea", "Android-notificationTapped");
				t.send(eventBuilder.build());
			} else {
				EventBuilder eventBuilder = new EventBuilder();
				if (!getIntent().getBooleanExtra("celebrity", false)) {
					eventBuilder.set("&ec", "trends");
				} else {
					eventBuilder.set("&ec", "Celebrity");
				}
				eventBuilder.set("&ea", "Android-notificationTapped");
				t.send(eventBuilder.build());
			}

			AppSettings.getInstance().setFromNotification(true);
		}

		// Dimensions in pixels are cut to int. For example, 7.9 becomes 7.
		AppSettings.CORNER_ROUND = (int) getResources().getDimension(R.dimen.avatar_corner_round);
		AppSettings.AVATAR_BORDER = (int) getResources().getDimension(R.dimen.card_border);

		overridePendingTransition(R.anim.push_down, R.anim.none_animation);
		Utils.initNotificationsTimer(this, PreferencesHelper.getNotifyHour(this), PreferencesHelper.getNotifyMinute(this));

		// Restores the saved language on a worker thread. A Looper is prepared for the calls made
		// there and quit before the thread ends.
		Thread languageRestoreThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				int prefLang = PreferencesHelper.getLanguage(LaunchActivity.this);
				Utils.changeLanguage(LaunchActivity.this, prefLang);

				Looper looper = Looper.myLooper();
				if (looper != null) {
					looper.quit();
				}
			}
		});
		languageRestoreThread.start();

		// Registered only on the slow path. That is why onDestroy wraps the unregister call in a
		// try block: on the fast path the receiver was never registered.
		registerConnectionReceiver();
		// Runs again once settings have loaded, through AppSettingsLoaderDispatcher. Links found
		// in the intent are simply set again.
		checkDeeplinks();

		startService(new Intent(this, UpdateApplicationService.class));
	}

	/**
	 * Looks up the first trending card ID in the local catalogue and attaches that card to the
	 * trending object. It returns false if there are no IDs or the card is unknown.
	 */
	private boolean applyCardsToTrends() {
		TrendingVO trendingVO = CategoriesManager.getInstance().getTrending();

		if (trendingVO.getCardIds() != null && trendingVO.getCardIds().length > 0) {
			CardVO card = CategoriesManager.getInstance().getCardById(trendingVO.getCardIds()[0]);
			if (card != null) {
				trendingVO.addCard(card);
				return true;
			}
		}

		return false;
	}

	/**
	 * Sources are tried in order: Facebook or target_url extras, then site VIEW data, then the
	 * server. The first one that sets _deepLinkingLink stops the search.
	 */
	private void checkDeeplinks() {

		setupFacebookDeeplink();
		if (_deepLinkingLink != null) {
			return;
		}

		setupSiteDeeplink();
		if (_deepLinkingLink != null) {
			return;
		}

		// Asynchronous: the link may arrive after the caller has already checked _deepLinkingLink.
		// A non-null result still triggers forced registration.
		ServerCommunicator.requestDeepLink(new ILoadListener() {
			@Override
			public void onLoadComplete(Object data) {
				_deepLinkingLink = (Uri) data;
				if (_deepLinkingLink != null) {
					useForceRegistration();
				}
			}
		});
	}

	private boolean isConnectionExist() {
		return Utils.isConnectionExist(this);
	}

	/**
	 * Chooses the target from the link and passes it to processIntent. Substring checks run in
	 * order, so a URI containing "create_card" is never treated as "manage" or "view_card".
	 * Non-numeric IDs throw NumberFormatException to the caller. Both callers catch it and fall
	 * back to the default screen.
	 */
	private void proceedDeepLinking(final ILoadListener deferredProcess) {
		if (this.isFinishing()) {
			return;
		}

		Intent i = new Intent(LaunchActivity.this, ContainerActivity.class);
		String param = null;
		String action = null;

		// Sets the friend extra only when the "bcuid" query value matches a known friend; the
		// action is tracked either way.
		if (_deepLinkingLink.toString().contains("create_card")) {
			String uid = _deepLinkingLink.getQueryParameter("bcuid");
			BirthdayVO friend = FriendsListManager.getInstance().findFriendById(uid);

			if (friend != null) {
				i.putExtra("friend", friend);
				i.putExtra("screen_behavior", 1);
			}

			action = "Email digest";
		} else if (_deepLinkingLink.toString().contains("manage")) {
			i.putExtra("screen_behavior", 4);
		} else if (_deepLinkingLink.toString().contains("view_card") || _deepLinkingLink.toString().matches(".*\\/card\\/\\d+(\\?.*)?")) {
			// A "cid" query value wins. Otherwise the last path segment is used. Example: path
			// "/card/123" gives param "123".
			param = _deepLinkingLink.getQueryParameter("cid");
			if (param == null) {
				String path = _deepLinkingLink.getPath();
				if (path != null) {
					if (path.contains("?")) {
						param = path.substring(path.lastIndexOf("/") + 1, path.indexOf("?"));
					} else {
						param = path.substring(path.lastIndexOf("/") + 1);
					}
				}
			}
			if (param == null) {
				return;
			}
			long cardId = Long.parseLong(param);
			final CardVO card = CategoriesManager.getInstance().getCardById(cardId);

			// If the card is not in the local catalogue, it is fetched from the server. The result
			// is handled on the UI thread. No data means default navigation; otherwise the card
			// screen opens and this activity finishes.
			if (card == null) {
				ServerCommunicator.retrieveTemplateCardById(param, new ILoadListener() {
					@Override
					public void onLoadComplete(Object data) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (data != null) {
									CardVO card = (CardVO) data;

									final Intent i = new Intent(LaunchActivity.this, ContainerActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("screen_behavior", 3);
									i.putExtra("card", card);

									final Tracker t = getTracker();

									TrackerBuilder<EventBuilder> builder = new EventBuilder();
									builder.set("&ec", "deeplink");
									builder.set("&ea", "View card");
									builder.set("&el", String.valueOf(card.getId()));

									t.send(builder.build());

									AppSettings.getInstance().getSocialProvider().removeAllListeners();
									startActivity(i);
									finish();
								} else {
									deferredProcess.onLoadComplete(null);
								}
							}
						});
					}
				});
				return;
			}

			i.putExtra("screen_behavior", 3);
			i.putExtra("card", card);

			action = "View card";

			// Cards that belong to a holiday are tracked as "Holiday card" instead of "View card".
			if (CategoriesManager.getInstance().isCardBelongsToHolidays(cardId)) {
				action = "Holiday card";
			}
		} else if (_deepLinkingLink.getPath().matches("(?i)/card/[[0-9][a-z]-]*")) {
			param = _deepLinkingLink.getQueryParameter("id");

			Logger.debug("card deeplink ID#" + param);
			if (param != null) {
				long id = Long.parseLong(param);
				CardVO card = CategoriesManager.getInstance().getCardById(id);

				if (card != null) {
					i.putExtra("screen_behavior", 3);
					i.putExtra("card", card);

					action = "View card";

					if (CategoriesManager.getInstance().isCardBelongsToHolidays(id)) {
						action = "Holiday card";
					}
				}
			}
		} else if (_deepLinkingLink.getPath().matches("(?i)/holiday/[[0-9][a-z]-]*")) {
			param = _deepLinkingLink.getQueryParameter("id");

			Logger.debug("holiday deeplink ID#" + param);
			if (param != null) {
				// Holiday and category IDs are parsed as int, while card IDs are parsed as long.
				int id = Integer.parseInt(param);
				HolidayVO holiday = (HolidayVO) CategoriesManager.getInstance().getHolidayById(id);

				if (holiday != null) {
					i.putExtra("friend", holiday);
					i.putExtra("screen_behavior", 1);

					action = "Holiday";
				}
			}
		} else if (_deepLinkingLink.getPath().matches("(?i)/category/[[0-9][a-z]-]*")) {
			param = _deepLinkingLink.getQueryParameter("id");

			Logger.debug("category deeplink ID#" + param);
			if (param != null) {
				int id = Integer.parseInt(param);
				CategoryVO category = (CategoryVO) CategoriesManager.getInstance().getCategoryById(id);

				if (category != null) {
					i.putExtra("category", category);
					i.putExtra("screen_behavior", 1);

					action = "Category";
				}
			}
		} else {
			// Links of any other shape return without starting an activity and without calling
			// deferredProcess.
			return;
		}

		// Tracked under the "deeplink" category, with the parsed ID as label. When action stays
		// null, as for "manage", nothing is tracked.
		processIntent(i, deferredProcess, action, "deeplink", param);
	}

	private void registerConnectionReceiver() {
		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		usbFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(_connectionReceiver, usbFilter);
	}

	private void setupFacebookDeeplink() {
		if (getIntent().getExtras() != null) {
			Uri uri;

			if (getIntent().getExtras().getString(TARGET_URL) == null) {
				uri = getIntent().getData();
			} else {
				uri = Uri.parse(getIntent().getExtras().getString(TARGET_URL));
			}

			try {
				String appsFlyerURL = uri.toString();

				_deepLinkingLink = Uri.parse(URLDecoder.decode(appsFlyerURL.substring(appsFlyerURL.lastIndexOf(TARGET_URL)).substring(TARGET_URL.length() + 1), "UTF-8"));
			} catch (Exception e) {
				_deepLinkingLink = uri;
			}

			if (_deepLinkingLink != null) {
				useForceRegistration();
			}
		}
	}

	/**
	 * Only ACTION_VIEW data whose path contains /card/, /holiday/ or /category/ counts as a site
	 * link.
	 */
	private void setupSiteDeeplink() {
		String action = getIntent().getAction();
		String data = getIntent().getDataString();
		if (Intent.ACTION_VIEW.equals(action) && data != null && data.matches(".*(/card/|/holiday/|/category/).*")) {
			_deepLinkingLink = Uri.parse(data);

			useForceRegistration();
		}

	}

	/**
	 * The dialog cannot be cancelled. Confirming while still offline shows a new dialog, so the
	 * user cannot get past it until the connection returns.
	 */
	private void showConnectionError() {
		final AlertDialog dialog = AlertDialog.newInstance(1, getString(R.string.warning), getString(R.string.connection_error), getString(R.string.reconnect));
		dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), CONNECTION_ERROR_DIALOG);

		dialog.getDispatcher().addEventListener("onConfirm", new ISelectListener() {

			@Override
			public void handleItemSelectEvent(EventObject event) {
				if (!isConnectionExist()) {
					showConnectionError();
				}
			}
		});
	}

	/**
	 * For every device account whose type contains "facebook", contact syncing is turned on and
	 * set to run automatically.
	 */
	private void turnOnFBSync() {
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) {
			if (account.type.contains("facebook")) {
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			}
		}
	}

	/**
	 * The counter is reset only on the first call, while the activity is not yet finishing. The
	 * view cleanup is posted to the UI thread either way, because this is also called from
	 * callbacks.
	 */
	public void clearActivity() {
		if (!isFinishing()) {
			_reloadedCount = 0;
			finish();

		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_firstLaunchFragment != null) {
					_firstLaunchFragment.clear();
				}

				Utils.unbindDrawables(findViewById(R.id.content_layout));

				System.gc();
			}
		});
	}

	public Tracker getTracker() {
		return ((BdayApplication) getApplication()).getTracker();
	}

	/**
	 * The Facebook callback manager gets the result first. Auto-login runs only when the launch
	 * carried data, no token is saved yet, and the fragment exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		this.callbackManager.onActivityResult(requestCode, resultCode, intent);

		FirstLaunchFragment fragment = (FirstLaunchFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_FIRST_LAUNCH);
		if (getIntent().getData() != null && PreferencesHelper.getAccessToken(this) == null && fragment != null) {
			fragment.autoLogin();
		}

		if (!isConnectionExist() && getSupportFragmentManager().findFragmentByTag(CONNECTION_ERROR_DIALOG) == null) {
			showConnectionError();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clearActivity();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		try {
			unregisterReceiver(_connectionReceiver);
		} catch (Exception e) {
			Logger.log("Receiver is not registered in some case", e);
		}

		DataInitializeObserver dataInitializeObserver = new DataInitializeObserver();
		if (EventBus.getDefault().isRegistered(dataInitializeObserver)) {
			EventBus.getDefault().unregister(dataInitializeObserver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		_isPaused = true;

		if (AppSettings.getInstance().getSocialProvider() == null) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the READ_CONTACTS request is handled, and only the first grant result is checked.
		if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS) {
			FirstLaunchFragment fragment = (FirstLaunchFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_FIRST_LAUNCH);
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				fragment.addFromContacts();
			}
		}
	}

	/**
	 * Restarts data initialization when a token exists and initialization has neither finished nor
	 * started. The fragment is added only once, so its "onAllRequestsComplete" listener is
	 * attached a single time.
	 */
	@Override
	public void onResume() {
		super.onResume();

		_isPaused = false;

		String accessToken = PreferencesHelper.getAccessToken(this);

		if (accessToken != null && !InitializeDataAsyncTask.isInitializedAlready() && !InitializeDataAsyncTask.isInProcess()) {
			InitializeDataAsyncTask initTask = new InitializeDataAsyncTask(getApplicationContext());
			initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		Utils.DAY_OF_YEAR = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();

		if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_FIRST_LAUNCH) == null) {
			_firstLaunchFragment = FirstLaunchFragment.newInstance(getIntent() != null && getIntent().getData() != null, getIntent().getBooleanExtra("force_restart", false), getIntent().getBooleanExtra("reinit", false));
			_firstLaunchFragment.addEventListener("onAllRequestsComplete", _allRequestCompleteListener);
			tran.replace(R.id.fragments_container, _firstLaunchFragment, FRAGMENT_FIRST_LAUNCH);
		}

		// Committed even when nothing was added.
		tran.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		_googleApiClient.connect();
	}

	@Override
	public void onStop() {
		// Both unregister calls pass new instances, not the ones registered in onCreate.
		super.onStop();
		AppSettingsLoaderDispatcher appSettingsLoaderDispatcher = new AppSettingsLoaderDispatcher();
		EventBus.getDefault().unregister(appSettingsLoaderDispatcher);

		DataInitializeObserver dataInitializeObserver = new DataInitializeObserver();
		EventBus.getDefault().unregister(dataInitializeObserver);

		// Disconnects only when connected, so a stop before the connection finishes does nothing
		// here.
		if (_googleApiClient != null && (_googleApiClient.isConnected())) {
			_googleApiClient.disconnect();
		}
	}

	/**
	 * Runs when the first-launch fragment finishes its requests. For a just-installed user with no
	 * stored location, an address lookup starts. Widgets are refreshed, and then the app
	 * navigates. Any exception, such as a bad link ID, still ends in default navigation.
	 */
	private ILoadListener _allRequestCompleteListener = new ILoadListener() {
		@Override
		public void onLoadComplete(Object obj) {
			try {
				if (AppSettings.getInstance().getUser() != null && AppSettings.getInstance().getUser().isJustInstalled() && AppSettings.getInstance().getLocation() == null) {
					FetchAddressAsyncTask addressTask = new FetchAddressAsyncTask(getApplicationContext(), null);
					addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				Utils.updateAllWidgets(LaunchActivity.this);

				if (_deepLinkingLink != null) {
					proceedDeepLinking(deferredProcess);
				} else {
					deferredProcess.onLoadComplete(null);
				}
			} catch (Exception e) {
				Logger.log("Deferred navigation failed", e);
				deferredProcess.onLoadComplete(null);
			}
		}
	};

	/**
	 * Static, so it holds no reference to the activity. It only acts on the event carrying 600.
	 */
	public static class DataInitializeObserver {
		public void onEvent(DataInitializedEvent event) {

			Log.d("bDayLog", "DataInitializedEvent");
			
			if (event.getInitializedData().contains(600)) {
				Log.d("bDayLog", "event.getInitializedData");
				FirstLaunchFragment.markLoadAsCompleted();
				EventBus.getDefault().unregister(this);
			}
		}

		;
	}

	/**
	 * Handles a single settings-loaded event. Once settings are available it runs checkDeeplinks
	 * again, asks for a grab when a token exists, and unregisters itself. If the event has no
	 * activity, it returns early and stays registered for the next event.
	 */
	public static class AppSettingsLoaderDispatcher {
		public void onEvent(AppSettingsLoadedEvent event) {
			Activity activity = event.getActivity();
			ApplicationSettingsVO appSettingVO = event.getAppSettingVO();

			if (activity == null) {
				return;
			}

			((LaunchActivity) activity).checkDeeplinks();

			if (PreferencesHelper.getAccessToken(activity) != null) {
				appSettingVO.needToGrab();
			}

			EventBus.getDefault().unregister(this);
		}
	}
}
