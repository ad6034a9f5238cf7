/*
 * Wraps the Facebook SDK for login, permission requests, reading the friends list, sharing card
 * links and liking cards. Outcomes reach listeners through fireItemLoadEvent("onAction", code) and
 * the analytics tracker. Login and permission results arrive through onActivityResult. It forwards
 * them to the static CallbackManager and then, by an args code, retries a pending like or publish,
 * finishes login, or asks for friends permissions. The pending work lives in instance fields
 * (_likeId, _cardVO, _friendOriginId, _friendAppId, _fragmentRef), which _fbFeedCallback also
 * reads to record a sent card. preInitialize must run before any dialog or activity result, since
 * only it creates callbackManager.
 */
package com.ixvelix.bday.providers.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.DeferredCommunicationTask;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.share.FeedShareVO;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import analytics.AnalyticsTracker;
import analytics.EventHitBuilder;
import analytics.SocialHitBuilder;
import analytics.TimingHitBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProvider extends AbstractSocialProvider {

	/**
	 * Event codes fired after like and unlike requests finish; isLiked fires one or the other
	 * depending on whether a like was found.
	 */
	public static final int LIKE   = 18;
	public static final int UNLIKE = 20;
	
	/**
	 * Stored in _mode when case 1014 of onActivityResult finds the friends permission missing.
	 */
	private final static int MODE_ASK_FRIENDS_PERMISSION = 2;	
	private int						_mode 				= 0;
	/**
	 * Held weakly so the provider does not keep a finished activity alive; most uses check get()
	 * for null first.
	 */
	private WeakReference<Activity> _activity;
	private WeakReference<Fragment>	_fragmentRef;
	private boolean 				_isPublishable 		= false;
	/**
	 * Static, so shared by every instance: it holds the token returned by the app server in auth,
	 * not the Facebook token.
	 */
	private static String 			_accessToken;
	/**
	 * Created once in preInitialize and registered with both the login manager and every share
	 * dialog; it must exist before onActivityResult or a share runs.
	 */
	private static CallbackManager 	callbackManager;
	private AnalyticsTracker		_gaTracker;
	/**
	 * Context of the share in progress, kept so onActivityResult can retry publish after a
	 * permission grant and _fbFeedCallback can record the sent card.
	 */
	private String					_friendAppId;			//this is the app id
	private String					_friendAppIdFB;			//this is the facebook id
	private long					_friendOriginId;
	private CardVO					_cardVO;
	/**
	 * -1 means no like is waiting for publish permission; any other value is the card id that like
	 * retries after the grant.
	 */
	private long					_likeId = -1;
	
	
	@Override
	public void setTracker(AnalyticsTracker gaTracker) {
		_gaTracker = gaTracker;
	}
	
	@Override
	public void setActivity(Activity activity, boolean isPublishable) {
		
		// The old weak reference is cleared before it is replaced; a null activity leaves
		// _activity null rather than a reference to null.
		if(_activity != null)
		{
			_activity.clear();
		}
		
		_isPublishable = isPublishable;
		if( activity == null )
		{
			_activity 		= null;
		}
		else 
		{
			_activity 		= new WeakReference<Activity>(activity);
		}
	}
	
	@Override
	public void canPublish(boolean canPublish) {
		_isPublishable = canPublish;
	}
	
	/**
	 * True whenever the SDK holds a current token, even an expired one.
	 */
	public static boolean canBeInitialized() {
		return AccessToken.getCurrentAccessToken() != null;
	}
	
	@Override
	public boolean isInitialized() {
		return canBeInitialized();
	}

	@Override
	public void initialize( Activity activity ) {
		// Resets the publish flag to false, so a share dialog stays hidden until canPublish or
		// setActivity turns it on.
		setActivity(activity, false);
		if (AccessToken.getCurrentAccessToken() != null){
			initSession();
		}
	}

	/**
	 * Starts a read-permission login only when the SDK has no current token.
	 */
	private void initSession() {
		if (AccessToken.getCurrentAccessToken() == null){
			initNewSession();
		}
	}

	private void initNewSession() {
		// Without a live activity nothing is started and no result will arrive.
		if (_activity != null && _activity.get() != null)
		{
			LoginManager.getInstance().logInWithReadPermissions(_activity.get(), AppSettings.PERMISSIONS);
		}
	}

	/**
	 * The login callback registered here only logs; the real handling of login results happens in
	 * onActivityResult through the same callbackManager.
	 */
	public static void preInitialize (final Activity activity ) {
		FacebookSdk.fullyInitialize();
		
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
		    new FacebookCallback<LoginResult>() {
		        @Override
		        public void onSuccess(LoginResult loginResult) {
		        	Log.d("bDayLog", "onSuccess");
		        }

		        @Override
		        public void onCancel() {
		        	Log.d("bDayLog", "onCancel");
		        }

		        @Override
		        public void onError(FacebookException exception) {
		        	Log.d("bDayLog", "FacebookException");
		        }
		    });

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
		// An expired token logs the user out; only a token that has not expired sets the preferred
		// account type to 2.
		if (accessToken != null && accessToken.isExpired()){
			Logger.debug("Facebook provider can be init. Session expired");
			//That means the Token expired
			BCLoginManager.logOutUser(activity);
		}
		
		if (accessToken != null && !accessToken.isExpired()){
			AppSettings.getInstance().setPreferredAccountType(2);
		}
	}

	@Override
	public void askForReadPermissions() {
		
		// Needs _activity to be set. Event 13 is fired as soon as the login starts, before its
		// result comes back.
		LoginManager.getInstance().logInWithReadPermissions(_activity.get(), AppSettings.FRIENDS_PERMISSION);
		fireItemLoadEvent("onAction", 13);
	}

	@Override
	public void askForPublishPermissions() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
		if( _activity != null && _activity.get() != null )
		{
			// The publish login starts only when the current token lacks publish_actions and an
			// activity is alive.
			if (!accessToken.getPermissions().contains("publish_actions")){
				LoginManager.getInstance().logInWithPublishPermissions(_activity.get(), Collections.singletonList("publish_actions"));
			}
		}
	}

	@Override
	public void publish(long friendId, final CardVO cardVO, final String friendAppId, final Fragment fragment) {
		// A friend found by origin id stores the share context and builds a personal message.
		// Otherwise the celebrity path or the card title is used. Example: a received card for a
		// friend named Ann Lee gives "Thank you Ann Lee!", and a sent one gives "Happy birthday
		// Ann Lee!".
		final BirthdayVO thisFriend = FriendsListManager.getInstance().findFriendByOriginId(friendId);
		_cardVO = cardVO;
		final boolean isForReceivedCard = _cardVO.isReceived();
		
		if (thisFriend != null){
			_friendOriginId = friendId;
			_friendAppIdFB = Long.toString(friendId);
			_fragmentRef = new WeakReference<Fragment>(fragment);
			_friendAppId = friendAppId;
			
			// When the share dialog cannot show link content, publishHoliday is used with the
			// birthday wording even for a received card.
			if (ShareDialog.canShow(ShareLinkContent.class)){
				ArrayList<String> facebookFriends = new ArrayList<String>();
				facebookFriends.add(_friendAppIdFB);
				
				StringBuilder	fbPostMessage	= new StringBuilder();
				if( isForReceivedCard )
					fbPostMessage.append( "Thank you " );
				else
					fbPostMessage.append( "Happy birthday " );
				fbPostMessage.append( thisFriend.getName() );
				fbPostMessage.append( "!" );
				
				shareWithFriends(fbPostMessage.toString(), cardVO, facebookFriends);
			}
			else
			{
				StringBuilder	fbPostMessage	= new StringBuilder();
				fbPostMessage.append( "Happy birthday " );
				fbPostMessage.append( thisFriend.getName() );
				fbPostMessage.append( "!" );
				
				publishHoliday(fbPostMessage.toString(), cardVO, friendAppId);
			}
		} else {
			if (friendAppId.equals("celebrity")){
				// Takes the first of today's celebrities and passes a null friend id, so
				// _fbFeedCallback skips the sent-card record.
				CelebrityVO celebrity = FriendsListManager.getInstance().getTodayCelebrities().get(0);
				
				StringBuilder	fbPostMessage	= new StringBuilder();
				fbPostMessage.append( "Happy birthday " );
				fbPostMessage.append( celebrity.getName() );
				fbPostMessage.append( "!" );
				
				publishHoliday(fbPostMessage.toString(), cardVO, null);
			} else {
				publishHoliday(cardVO.getTitle(), cardVO, friendAppId);
			}
		}
	}

	@Override
	public String getAccessToken() {
		return _accessToken;
	}

	/**
	 * Fetches up to 5000 friends with their names, gender, birthday and picture. It converts them
	 * to BirthdayVO, drops blocked ones and hands the list to the listener, or null on an API or
	 * parse error. It needs a current token. If no activity is alive, no request is sent and the
	 * listener is not called.
	 */
	public void requestForFriends(final ILoadListener onFriendsLoadComplete) {
		Bundle params = new Bundle();
		params.putString("fields", "first_name,last_name,gender,birthday,id,picture");
		params.putString("limit", "5000");
		params.putString("access_token", AccessToken.getCurrentAccessToken().getToken());
		
		if( _activity != null && _activity.get() != null )
		{
			// Start time for the timing hit sent after parsing, measuring the whole round trip.
			final long startTime = System.currentTimeMillis();
			GraphRequest.executeBatchAsync(new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends", params, HttpMethod.GET, new GraphRequest.Callback() {
				
				@Override
				public void onCompleted(GraphResponse response) {
					if (response.getError() == null){
						JSONArray data;
						
						try {
							data = response.getJSONObject().getJSONArray("data");
							int length = data.length();
							ArrayList<BirthdayVO> friends = new ArrayList<BirthdayVO>(length);

							for (int i = 0; i < length ;i++){
								JSONObject friendObject;
								BirthdayVO friend = new BirthdayVO();
								
								friendObject = data.getJSONObject(i);
								
								String id = friendObject.getString("id");
								
								
								// The app id gets an "fb" prefix, while the origin id keeps the
								// numeric Facebook id; an id that is not numeric throws
								// NumberFormatException, which the JSONException catch does not
								// handle.
								friend.setAppId("fb" + id);
								friend.setOriginId(Long.parseLong(id));
								
								String name = friendObject.getString("first_name") + " " + friendObject.getString("last_name");
								friend.setName(name);
								
								
								if (friendObject.has("birthday")){
									String birthday = friendObject.getString("birthday");
									
									// Converts month/day[/year] to year-month-day. For example,
									// "05/17/1990" becomes "1990-05-17" and "05/17" becomes
									// "0000-05-17". The literal string "null" leaves the birth
									// date unset.
									StringBuilder birthdayFixed = new StringBuilder();
									if (!birthday.equals("null")){
										String[] birthdayData = birthday.split("/");
										
										if (birthdayData.length > 2){
											birthdayFixed.append(birthdayData[2]);	//Year
											birthdayFixed.append("-");
										} else {
											birthdayFixed.append("0000-");
										}
										
										birthdayFixed.append(birthdayData[0]);	//Month
										birthdayFixed.append("-");
										birthdayFixed.append(birthdayData[1]);	//Day
										
										friend.setBirthDate(birthdayFixed.toString());
									}
								}
								
								// The source depends on whether getMonth reports -1, so a friend
								// with no usable birthday is marked fb-manual.
								friend.setSource(friend.getMonth() == -1 ? "fb-manual" : "fb-auto");
								
								if (friendObject.has("gender"))
									friend.setGender(friendObject.getString("gender"));
								
								if (!FriendsListManager.getInstance().isBlocked(friend))
									friends.add(friend);
							}
							
							// The tracker is used without a null check, so setTracker must have
							// been called before friends are requested.
							AnalyticsTracker tracker = _gaTracker;
							TimingHitBuilder hitBuilder = new TimingHitBuilder();
							hitBuilder.params.put("&utc", "facebook-api");
							hitBuilder.params.put("&utt", Long.toString(System.currentTimeMillis()-startTime));
							hitBuilder.params.put("&utv", "user-friends");
							tracker.send(hitBuilder.build());
							
							onFriendsLoadComplete.onLoadComplete(friends);
						} catch (JSONException e){
							onFriendsLoadComplete.onLoadComplete(null);
							Logger.log("Cannot parse response in friends request", e);
							e.printStackTrace();
						}
					} else {
						onFriendsLoadComplete.onLoadComplete(null);
						Logger.log("Cannot process response in friends request", new Exception());
					}
				}
			}));
		}
	}

	@Override
	public void auth(String login) {
		// Sends the current Facebook token to the app server as a "facebook" login. A reply that
		// contains "error" anywhere, or that is not JSON with access_token, fires event 11.
		// Success stores the server token, sets account type 2 and fires 12. The login argument is
		// not used.
		ServerCommunicator.authUser(AccessToken.getCurrentAccessToken().getToken(), "facebook", new ILoadListener() {
			
			@Override
			public void onLoadComplete(Object data) {
				// Synchronizing on the provider keeps the update of the static token and the event
				// firing in one block with respect to other code locked on this instance.
				synchronized(FacebookProvider.this){
					if (!data.toString().contains("error")){
						try {
							JSONObject obj = new JSONObject(data.toString());
							_accessToken = obj.getString("access_token");
							
							AppSettings.getInstance().setPreferredAccountType(2);
							
							fireItemLoadEvent("onAction", 12);
						} catch (JSONException e) {
							fireItemLoadEvent("onAction", 11);
							Logger.log("Failed to log in", e);
						}
						
					} else {
						fireItemLoadEvent("onAction", 11);
					}
				}		
			}
		});
	}

	@Override
	public boolean isPreInitialized() {
		return canBeInitialized();
	}

	public boolean isGotAnyReadPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
		// True if the token carries any permission at all, read or otherwise.
		return (accessToken != null && accessToken.getPermissions().size() > 0);
	}
	
	@Override
	public boolean isGotReadPermissions(List<String> permissions) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
		if (accessToken == null){
			return false;
		}
		
		// Every listed permission must be present; an empty list gives true as long as a token
		// exists.
		boolean isOK = true;
		for (String permision : permissions){
			isOK &= accessToken.getPermissions().contains(permision);
		}
		
		return isOK;
	}

	@Override
	public boolean isGotPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return (accessToken != null && accessToken.getPermissions().contains("publish_actions"));
	}
	
	@Override
	public void setAccessToken(String token) {
		// A null token triggers a fresh server login instead of clearing the stored token.
		if (token != null){
			_accessToken = token;
		} else {
			innerLogin();
		}
	}
	
	private void innerLogin(){
		
		// When the current provider is the Ixvelix one, its account is joined first and auth
		// runs afterwards in completeInnerLogin; otherwise auth runs at once.
		if( AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider )
			ServerCommunicator.joinAccounts(AppSettings.getInstance().getSocialProvider().getAccessToken(), new ListenerDispatcher(this));
		else
			auth("");
	}
	
	/**
	 * Called through ListenerDispatcher after joinAccounts completes; the join response itself is
	 * ignored, and the account is marked as upgraded before auth runs.
	 */
	void completeInnerLogin(Object data) {
		
		AppSettings.getInstance().markAccountAsJustUpgraded();
		auth("");
	}
	
	private void shareWithFriends(final String msg,final CardVO card, List<String> friends) {
		
		_cardVO = card;
		// Builds the card link from the "feed" template and the card id, and shows it with msg as
		// the quote. The friends list is not read.
		final FeedShareVO template = (FeedShareVO) AppSettings.getInstance().getSettings().getTemplate("feed");
		
		if( _activity != null )
		{
			// The dialog is built and shown on the UI thread; failures there are logged and
			// swallowed, so no event fires for them.
			_activity.get().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						String linkToBDayCard = template.getLink(card.getId() + "");
						ShareLinkContent content = new ShareLinkContent.Builder()
								.setContentUrl(Uri.parse(linkToBDayCard))
								.setQuote(msg)
								.build();
						
						
						
						ShareDialog dialog = new ShareDialog(_activity.get());
						dialog.registerCallback( callbackManager, _fbFeedCallback );
						if (ShareDialog.canShow(ShareLinkContent.class))
						{
							dialog.show(content, ShareDialog.Mode.AUTOMATIC);
						}
					} catch (Exception e) {
						Logger.log("Failed to show Facebook share dialog", e);
					}
				}
				
			});
		}
		// The fragment reference is dropped as soon as the dialog is scheduled, so a later retry
		// from onActivityResult passes a null fragment.
		if( _fragmentRef != null )
			_fragmentRef.clear();
		_fragmentRef = null;
	}
	
	@Override
	public void publishHoliday( final String msg, final CardVO card, final String friend){
		try {
			// Records the card and friend for _fbFeedCallback, sends a "native" event hit and
			// builds link content without a quote, so msg is not shown. The dialog is handed to
			// DeferredCommunicationTask on the UI thread.
			FeedShareVO template = (FeedShareVO) AppSettings.getInstance().getSettings().getTemplate("feed");
			_cardVO = card;
			_friendAppId = friend;
			
			AnalyticsTracker tracker = _gaTracker;
			EventHitBuilder hitBuilder = new EventHitBuilder();
			hitBuilder.set("&ec", "facebook-api");
			hitBuilder.set("&ea", "native");
			tracker.send(hitBuilder.build());
			
			String linkToBDayCard = template.getLink(card.getId() + "");
			final ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(linkToBDayCard))
					.build();
						
			final ShareDialog dialog = new ShareDialog(_activity.get());
			
			dialog.registerCallback(callbackManager, _fbFeedCallback);
			
			_activity.get().runOnUiThread(new DeferredCommunicationTask(this, dialog, content));
			
			if( _fragmentRef != null )
				_fragmentRef.clear();
			_fragmentRef = null;
		}
		catch (Exception e) {
			Logger.log("Run on thread error", e);
		}
	}
	
	public void showHolidayDialog(final ShareDialog dialog,final ShareLinkContent content) {
		
		try {
			
			// The dialog is shown only while the activity is not finishing and publishing has been
			// allowed through setActivity or canPublish; otherwise the attempt is just logged.
			if( !_activity.get().isFinishing() && _isPublishable )
			{
				if (ShareDialog.canShow(ShareLinkContent.class))
				{
					dialog.show(content, ShareDialog.Mode.AUTOMATIC);
				}
			}
			else
				Logger.log( "Failed to show Facebook holiday dialog" );
		} catch (Exception e) {
			Logger.log("Failed to show Facebook holiday dialog", e);
		}
	}
	
	/**
	 * Shared by every share dialog this provider opens. Success, cancel and error all clear
	 * _cardVO, which stops onActivityResult from republishing the same card.
	 */
	private FacebookCallback<Sharer.Result>	_fbFeedCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			// The last send id is stored on every success, even when no card or friend id is held.
			AppSettings.getInstance().setLastSendUid(_friendOriginId);
			
			// track publish to own feed
			if (_friendAppId != null && _cardVO != null){
				// The sent-card count in preferences goes up by one and the feed post is saved on
				// the server, only when both a friend app id and a card are held.
				int count = PreferencesHelper.getSentCardsCount(_activity.get())+1;
				PreferencesHelper.saveSentCards(_activity.get(), count);
				
				ServerCommunicator.saveFeedPost(_cardVO.getId(), _friendAppId, "fb_feed", _gaTracker);
				
				AnalyticsTracker tracker = _gaTracker;
				EventHitBuilder hitBuilder = new EventHitBuilder();
				hitBuilder.set("&ec", "facebook-api");
				hitBuilder.set("&ea", "sent");
				tracker.send(hitBuilder.build());
				
				String str = "";
				SocialHitBuilder socialHitBuilder = new SocialHitBuilder();
				socialHitBuilder.set("&sn", "Facebook");
				socialHitBuilder.set("&sa", "Feed post");
				socialHitBuilder.set("&st",	 (str + _cardVO.getId()));
				_gaTracker.send(socialHitBuilder.build());
			}
			_cardVO = null;
			// Event 5 marks a finished share; cancel and error both fire 8.
			fireItemLoadEvent("onAction", 5);
		}
		@Override
		public void onCancel() {
			_cardVO = null;
			
			AnalyticsTracker tracker = _gaTracker;
			EventHitBuilder hitBuilder = new EventHitBuilder();
			hitBuilder.set("&ec", "facebook-api");
			hitBuilder.set("&ea", "canceled");
			tracker.send(hitBuilder.build());
			
			fireItemLoadEvent("onAction", 8);
		}
		@Override
		public void onError(FacebookException error) {
			_cardVO = null;
			
			AnalyticsTracker tracker = _gaTracker;
			EventHitBuilder hitBuilder = new EventHitBuilder();
			hitBuilder.set("&ec", "facebook-api");
			hitBuilder.set("&ea", "failed");
			tracker.send(hitBuilder.build());
			
			fireItemLoadEvent("onAction", 8);
		}
	};
	
	/**
	 * A null result is passed on as null. Otherwise only friends whose origin id is not already in
	 * the list and who are not blocked are kept. arg0 must be a list of BirthdayVO or the cast
	 * fails.
	 */
	public static void forwardExtraFriends(ILoadListener listener, Object arg0) {
		if (arg0 == null){
			listener.onLoadComplete(null);
		} else {
			ArrayList<BirthdayVO> friends = new ArrayList<BirthdayVO>();
			for (BirthdayVO friend : (ArrayList<BirthdayVO>) arg0){
				
				boolean addBday  = !FriendsListManager.getInstance().isFriendAlreadyExists(friend.getOriginId());
				if (addBday)
					addBday = !FriendsListManager.getInstance().isBlocked(friend);
				if (addBday){
					friends.add(friend);
				}
				
			}
			
			listener.onLoadComplete(friends);
		}
	}

	@Override
	public void requestForExtraFriends( ILoadListener onFriendsLoadComplete ) {
		
		// The dispatcher filters the fetched friends through forwardExtraFriends before the
		// caller's listener sees them.
		requestForFriends(new ListenerDispatcher(onFriendsLoadComplete));
	}

	public void like (final long messageId) {
		
		// Without publish permission the like is deferred: permission is requested and the card id
		// is kept in _likeId so onActivityResult can retry it.
		if (!isGotPublishPermission()){
			
			askForPublishPermissions();
			_likeId = messageId;
			return;
		}
		
		FeedShareVO template = (FeedShareVO) AppSettings.getInstance().getSettings().getTemplate("feed");
		String linkToBDayMsg = template.getLink(messageId + "");
		
		Bundle params = new Bundle();
		params.putString("object", linkToBDayMsg);
		params.putString("url", linkToBDayMsg);
		
		// Posts to "<id>/likes" with the card link from the feed template.
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), 
				messageId + "/likes", params, HttpMethod.POST, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// The pending like is cleared whatever the outcome. An API error still
						// fires LIKE without storing a like id.
						_likeId = -1;
						
						FacebookRequestError error = response.getError();
						if (error != null){
							fireItemLoadEvent("onAction", LIKE);
						} else {
							try {
								JSONObject result	= response.getJSONObject();
								
								String objectId = null;
								
								// A "data" array gives the id of its first entry, and an empty
								// array leaves the id null. Without "data" the top-level "id" is
								// used. A parse failure is logged and fires no event.
								if( result.has( "data" ) )
								{
									JSONArray data		= result.getJSONArray( "data" );
									
									if( data.length() > 0 )
									{
										JSONObject	obj	= data.getJSONObject( 0 );
										
										objectId	= obj.getString( "id" );
									}
								}
								else
									objectId	= result.getString( "id" );
								Logger.log("Like object id:" + objectId);
								setCardLikeId(messageId, objectId);
								fireItemLoadEvent("onAction", LIKE);
							} catch (Exception e){
								Logger.log("Cannot parse like response", e);
							}
						}
					}
				});
		
		request.executeAsync();
	}
	
	/**
	 * Asks whether the user has liked the card; the catalog's card keeps the like id found, and
	 * LIKE (liked) or UNLIKE (not liked) is fired.
	 */
	public void isLiked (final long messageId) {
		new GraphRequest(AccessToken.getCurrentAccessToken(), messageId + "/likes", null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				String likeId = null;
				// An API error or a parse failure leaves likeId null, so UNLIKE is fired.
				if (response.getError() == null){
					try {
						JSONArray data = response.getJSONObject().getJSONArray("data");
						likeId = data.length() > 0 ? data.getJSONObject(0).getString("id") : null;
						setCardLikeId(messageId, likeId);
					} catch (Exception e){
						Logger.log("Cannot parse likes response", e);
					}
				}
				fireItemLoadEvent("onAction", likeId != null ? LIKE : UNLIKE);
			}
		}).executeAsync();
	}

	public void unlike (String likeId) {
		// UNLIKE is fired whatever the response, and the card's stored like id is left unchanged.
		new GraphRequest(AccessToken.getCurrentAccessToken(), likeId, null, HttpMethod.DELETE, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				fireItemLoadEvent("onAction", UNLIKE);
			}
		}).executeAsync();
	}

	private void setCardLikeId(long cardId, String likeId) {
		CardVO vo = CategoriesManager.getInstance().getCardById(cardId);
		// A card not found in the catalog is skipped without error.
		if (vo != null)
			vo.setLikeId(likeId);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data, int args){
		// The SDK callbacks, including login and share results, run here first; the args code then
		// picks what to resume, and other codes do nothing more.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		switch(args){
		case 1:
		case 2:
		case 9:
			// After a grant with a live activity, the server receives the new token. A pending
			// like is retried first, and otherwise a pending publish with its stored friend and
			// card.
			if (accessToken != null && _activity != null && _activity.get() != null){
				callbackManager.onActivityResult(requestCode, resultCode, data);
				ServerCommunicator.updateToken(AccessToken.getCurrentAccessToken().getToken());

				if (_likeId != -1){
					like(_likeId);
				} else if (_cardVO != null) {
					publish(_friendOriginId, _cardVO, _friendAppId, _fragmentRef != null ? _fragmentRef.get() : null);
				}
			}
			break;
		case 3:
			if (accessToken != null && _activity != null && _activity.get() != null){
				callbackManager.onActivityResult(requestCode, resultCode, data);

				// A valid token counts as a finished login: it is tracked, the server login runs
				// through innerLogin, and this provider becomes the app's social provider. An
				// expired token is tracked as a canceled permission.
				if (!accessToken.isExpired()){
					AnalyticsTracker tracker = _gaTracker;
					EventHitBuilder hitBuilder = new EventHitBuilder();
					hitBuilder.set("&ec", "Login");
					hitBuilder.set("&ea", "logged_in_succesfully");
					tracker.send(hitBuilder.build());
					innerLogin();
					AppSettings.getInstance().setPreferredAccountType(2);
					AppSettings.getInstance().setSocialProvider(this);
				} else {
					AnalyticsTracker tracker = _gaTracker;
					EventHitBuilder hitBuilder = new EventHitBuilder();
					hitBuilder.set("&ec", "Login");
					hitBuilder.set("&ea", "permission_canceled");
					tracker.send(hitBuilder.build());
				}
			}
			break;

		case 1014:
			// Assumes the current social provider is a FacebookProvider; any other type makes the
			// cast throw.
			FacebookProvider socialProvider = (FacebookProvider) AppSettings.getInstance().getSocialProvider();
			if (!socialProvider.isGotReadPermissions(AppSettings.FRIENDS_PERMISSION)){
				_mode = MODE_ASK_FRIENDS_PERMISSION;
				// The friends permission is asked through the held fragment when one is still
				// alive, otherwise through the activity.
				if (_fragmentRef != null && _fragmentRef.get() != null)
					socialProvider.askForFriendsPermissions(_fragmentRef.get());
				else
					socialProvider.askForReadPermissions();
			}
			break;
		}
	}
	
	public void askForFriendsPermissions(Fragment fragment){
		// Like askForReadPermissions, it fires event 13 right away, before the login result
		// arrives.
		LoginManager.getInstance().logInWithReadPermissions(fragment, AppSettings.FRIENDS_PERMISSION);
		fireItemLoadEvent("onAction", 13);
	}
	
	public void clearLike(){
		// Drops the pending like so the next onActivityResult does not retry it.
		_likeId = -1;
	}
}
