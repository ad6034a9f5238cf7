/*
 * Shows one greeting card, passed in the "card" extra and optionally tied to a "friend" extra, and
 * lets the user like it or send it by SMS, email or Facebook, or buy it first if it is a locked
 * paid card. onCreate checks the session, wires the buttons, subscribes _socialListener to the
 * shared social provider and loads the card image from the bitmap cache or the network. Once the
 * image arrives, paintBottomLayout tints the button bar and slides it in. Purchase, login and
 * publish results come back through onActivityResult and the listener fields. Every exit goes
 * through the close button, which returns was_published and was_bought to the caller.
 */
package com.ixvelix.bday.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.Purchase;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.IPublishable;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.LoginManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.publish.PublishAction;
import com.ixvelix.bday.ui.LoaderImageView;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.ui.dialogs.PublishChoiceDialog;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.data.FetchCustomUserSpecificDataAsyncTask;
import com.ixvelix.bday.data.FetchUserSpecificDataAsyncTask;
import com.ixvelix.bday.utils.InAppPurchase;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.UserVO;
import com.ixvelix.bday.utils.UniversalImageLoader;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;

public class ShareCardActivity extends FragmentActivity {
	
	
	/**
	 * Loading spinner that also works as a click blocker, since onCreate gives it an empty click
	 * listener; showBlocker toggles it.
	 */
	private LoaderImageView _loadingListProgress;
	private CardVO _selectedCard;
	private LoginManager _loginManager;
	private Tracker _gaTracker;
	private BirthdayVO _selectedFriend;
	/**
	 * Stays -1 unless the server accepts the payment, which sets it to 1; returned to the caller
	 * as "was_bought".
	 */
	private int _cardWasBought = -1;
	private Purchase _purchase;
	/**
	 * Set when a publish finishes (request 3001 or social event 5) and read by the close handler,
	 * so it must be set before that click.
	 */
	private boolean _cardWasPublished=false;
	/**
	 * Set when Like needs a Facebook login first, so onActivityResult can send the like once the
	 * login result comes back.
	 */
	private boolean _likeStatusChanged=false;
	/**
	 * Set when a holiday card waits on a Facebook login; afterFacebookInstallAction publishes it
	 * and clears the flag.
	 */
	private boolean _needToPublish;

	
    /**
     * Goes through the close handler so Back returns the same result and removes the provider
     * listeners just as the close button does.
     */
    @Override
    public void onBackPressed() {
        findViewById(R.id.img_close).performClick();
    }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		 // Request 10001 is the in-app purchase flow; if InAppPurchase does not handle it, the
		 // base class gets it, and in both cases the spinner shown by startCardBuy is hidden.
		 if (requestCode == 10001) {
			 if (!InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data))
			 {
				 super.onActivityResult(requestCode, resultCode, data);
			 }
			 showBlocker(false);
		 }
		 else if (requestCode == 3001){
			 // The flag is set before the close click so the returned "was_published" extra is
			 // true.
			 _cardWasPublished = true;
			 findViewById(R.id.img_close).performClick();
			 new FetchCustomUserSpecificDataAsyncTask(this, 800).execute();
			 if (_selectedFriend != null){
				 Calendar c = Calendar.getInstance();
					long now = c.getTimeInMillis();		  
					c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 31);
					// c was moved 31 days back, so sixMonthes is negative: minus the length of
					// those 31 days in milliseconds, about -2,678,400,000 when no clock change
					// falls in between.
					long sixMonthes = c.getTimeInMillis() - now;
					
					boolean wasSent = true;
					// wasSent stays true unless now is ahead of the current clock by more than
					// that 31-day span.
					if (now - System.currentTimeMillis() > -sixMonthes)
						wasSent = false;
					
					// only friends whose birthday passed within the last 31 days are marked
					int dayDifference = Utils.DAY_OF_YEAR - _selectedFriend.dayOfTheYear;
					// Example: if Utils.DAY_OF_YEAR is 100 and the friend's dayOfTheYear is 80,
					// the difference is 20, which is in range, so the flag is stored; a difference
					// of -5 or 40 leaves the friend unchanged.
					if (dayDifference <= 31 && dayDifference >= 0)
						_selectedFriend.setWasSentInSixMonthes(wasSent);
			 }
		 }
		 else
		 {
			 super.onActivityResult(requestCode, resultCode, data);
			 if (_loginManager != null)
			 {
				 _loginManager.onActivityResult(requestCode, resultCode, data);
				 // Sends the like that was asked for before the Facebook login started.
				 if (_likeStatusChanged)
				 {
					 _loginManager.like(_selectedCard.getId());
				 }
			 }
			 
			 if (AppSettings.getInstance().getSocialProvider().isPreInitialized())
			 {
			 AppSettings.getInstance().getSocialProvider().onActivityResult(requestCode, resultCode, data, 1);				 
			 }
		 }
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_screen_share_card); 
       
        UserVO user = AppSettings.getInstance().getUser();
        // Without a user or a social provider the screen cannot work, so it restarts
        // LaunchActivity with "reinit" and finishes; the else branch keeps the rest from running.
        if (user == null || AppSettings.getInstance().getSocialProvider() == null)
        {
        	Intent intent = new Intent(ShareCardActivity.this, LaunchActivity.class);
        	intent.putExtra("reinit", true);
        	startActivity(intent);
        	finish();
        }
        else
        	{
	        	findViewById(R.id.img_twitter).setVisibility(View.GONE);
	        	
	        	_loadingListProgress = (LoaderImageView)findViewById(R.id.loading_cards_progress);
	        	_loadingListProgress.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Swallows clicks while the loader is shown
						
					}});
	        	
	        	_gaTracker = ((BdayApplication)getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);
	        	_selectedCard  = getIntent().getParcelableExtra("card"); 
	        	_selectedFriend  = getIntent().getParcelableExtra("friend");
	        	// This exit also clears the stored user, and it returns before the provider
	        	// listener is added, which is why onDestroy checks _selectedCard.
	        	if (_selectedCard == null || AppSettings.getInstance().getUser() == null)
	        	{
	        		Intent intent = new Intent(ShareCardActivity.this, LaunchActivity.class);
	        		startActivity(intent);
	        		AppSettings.getInstance().setUser(null);
	        		finish();
	        		return;
	        	}
	        	
				// The listener added here is removed by removeAllListeners in the close handler,
				// or on its own in onDestroy.
				// afterFacebookInstallAction adds it again after a Facebook login.
				AppSettings.getInstance().getSocialProvider().setActivity(this,true);
				AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);
				
				final View buttonsLayout = findViewById(R.id.layout_content);
	        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();
	    		// A zero-length animation pushes the button bar down by its own layout height,
	    		// hiding it until showButtonsLayout animates it back to 0; this needs lp.height to
	    		// be a fixed pixel size.
	    		ObjectAnimator animator = ObjectAnimator.ofFloat(buttonsLayout, "translationY", new float[]{0,(lp.height)});	
	    		animator.setDuration(0).start();
	        	
	    		// origin sources 0 and 3 may still be published to Facebook
	    		if (_selectedFriend != null && _selectedFriend.getOriginSource() != 0 && _selectedFriend.getOriginSource() != 3)
	    		{
	    			findViewById(R.id.img_fb).setVisibility(View.GONE);
	    		}
	    		
	    		 if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
	    	    	 findViewById(R.id.img_sms).setVisibility(View.GONE);
	    		 }
	    		 
	    		 if (AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider)
	    		 {
	    			 FacebookProvider facebook = (FacebookProvider)AppSettings.getInstance().getSocialProvider();
	    			 // Asks for this card's like state only when the provider is Facebook; nothing
	    			 // here reads a return value.
	    			 facebook.isLiked(_selectedCard.getId());
	    		 }
	        	findViewById(R.id.img_like).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						showBlocker(true);
						// With Facebook as the provider the like toggles at once; any other
						// provider needs a Facebook login first, and the like is sent from
						// onActivityResult.
						if (AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider)
			    		 {
			    			 FacebookProvider facebook = (FacebookProvider)AppSettings.getInstance().getSocialProvider();
			    			 changeCardLike(facebook);
			    		 }
			    		 else{
							loginWithFacebook();
							_likeStatusChanged=true;
			    		 }
						
						
					}});
	        	
	        	
	        	findViewById(R.id.img_lock).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						
					}});
	        	// Single exit path: hides the spinner, sets result code 1 with both flags, clears
	        	// the login manager and detaches every provider listener before finishing.
	        	findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						
						
						overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);

						showBlocker(false);
						Intent data = new Intent();
						_loadingListProgress.setVisibility(View.GONE);
						_loadingListProgress.clearAnimation();
						data.putExtra("was_published", _cardWasPublished);
						data.putExtra("was_bought", _cardWasBought);
						setResult(1,data);
						if (_loginManager != null)
							_loginManager.clear();
						AppSettings.getInstance().getSocialProvider().removeAllListeners();
						finish();
						
					}});
	        	
	        	findViewById(R.id.img_twitter).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						
					}});
	        	
	        	
	        	findViewById(R.id.img_sms).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						// The three send buttons share a pattern: a locked card starts the
						// purchase, otherwise a publisher is made with channel 1 (SMS), 2 (email)
						// or 0 (Facebook).
						if (isCardLocked())
						{
							startCardBuy();
						}
						else
						{
						IPublishable publishable = PublishAction.createPublishableObject(getTracker(), ShareCardActivity.this, 1);
		                // With no friend the origin id is -1 and the app id is null; the Facebook
		                // button passes an empty string instead.
		                publishable.publish(_selectedFriend==null?-1:_selectedFriend.getOriginId(),
		                		        _selectedCard, _selectedFriend==null?null:_selectedFriend.getAppId());
						}
					}});
	        	
	        	findViewById(R.id.img_email).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						if (isCardLocked())
						{
							startCardBuy();
						}
						else
						{
						IPublishable publishable = PublishAction.createPublishableObject(getTracker(), ShareCardActivity.this, 2);
		                publishable.publish(_selectedFriend==null?-1:_selectedFriend.getOriginId(),
		                		           _selectedCard, _selectedFriend==null?null:_selectedFriend.getAppId());
						}
					}});
	        	
	        	findViewById(R.id.img_fb).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						if (isCardLocked())
						{
							startCardBuy();
						}
						else
						{
						IPublishable publishable = PublishAction.createPublishableObject(getTracker(), ShareCardActivity.this, 0);
		                publishable.publish(_selectedFriend==null?-1:_selectedFriend.getOriginId(),
		                		_selectedCard, _selectedFriend==null?"":_selectedFriend.getAppId());
						}
					}});
	        	
	        	
	        	// Locked cards show the lock icon; billing setup runs on a background thread, and
	        	// only when in-app purchases are enabled.
	        	if (!isCardLocked())
	        	{
	        		findViewById(R.id.img_lock).setVisibility(View.GONE);
	        	}
	        	else
	        	{
	        		new Thread(new Runnable(){

						@Override
						public void run() {
							if (AppSettings.IS_IN_APP_PURCHASES_ENABLED)
							{
							InAppPurchase.getInstance().setup(ShareCardActivity.this, getTracker());
							}
							
						}}).start();
	        	}
			
			_loadingListProgress.setVisibility(View.GONE);
	        
	        final ImageView imgCard  = (ImageView)findViewById(R.id.img_card);
			final String url = _selectedCard.getImageFull();
			final String cardURL = ServerCommunicator.IMAGES_SERVER_URL + "cards/" + url;
			
			
			
			// The full image URL is the cache key, so a card loaded once is shown next time
			// without a network request.
			Bitmap bmp = BitmapCache.getCachedImage(cardURL);
			if (bmp != null)
			{
				imgCard.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgCard.setImageBitmap(bmp);
				
				int h = bmp.getHeight();
				int w = bmp.getWidth();
				
				paintBottomLayout(bmp, h, w);
			}
			else
			{
				UniversalImageLoader loader = new UniversalImageLoader(cardURL, new ILoadListener(){

					@Override
					public void onLoadComplete(final Object obj) {
						// The loader calls back off the UI thread, so the bitmap is applied
						// through runOnUiThread, and is skipped if the activity is already
						// finishing.
						if (obj != null && !isFinishing())
						{
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Bitmap bmp = (Bitmap)obj;
									imgCard.setImageBitmap(bmp);
									imgCard.setScaleType(ImageView.ScaleType.CENTER_CROP);
									
									int h = bmp.getHeight();
									int w = bmp.getWidth();
									
									// Stores the bitmap under the same URL key read above.
									BitmapCache.addBitmapToMemoryCache(cardURL, bmp);
									paintBottomLayout(bmp, h, w);
			  				}});
						}
					}});
				loader.start();
			}
    		
        } 
    }
	
	/**
	 * Shows the spinner and starts the purchase; the result arrives in _purchaseCompletedListener,
	 * and onActivityResult with request 10001 hides the spinner.
	 */
	protected void startCardBuy() {
		_loadingListProgress.setVisibility(View.VISIBLE);
		InAppPurchase.getInstance().purchaseDPI(_selectedCard.getId(), _purchaseCompletedListener);
	}
	
	
	/**
	 * Runs from _installListener only for a returning user, the first time the welcome-back dialog
	 * is shown. It subscribes _socialListener again and sends a holiday card that was waiting on
	 * the login.
	 */
	private void afterFacebookInstallAction(){
		AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);
		if (_needToPublish){
			showPublishDialog();
			_needToPublish = false;
		}
	}

	private void showPublishDialog() {
		// Holiday cards go straight to Facebook. Under the Ixvelix provider, the user must log
		// in to Facebook first, and publishing waits for afterFacebookInstallAction.
		if (CategoriesManager.getInstance().isCardBelongsToHolidays(_selectedCard.getId()))
		 {
			if (AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider)
			{
				loginWithFacebook();
				_needToPublish = true;
			}
			else
			{
				IPublishable publishable = PublishAction.createPublishableObject(getTracker(), ShareCardActivity.this, 0);
				publishable.publish(_selectedFriend==null?-1:_selectedFriend.getOriginId(),
                       _selectedCard, _selectedFriend==null?"":_selectedFriend.getAppId());
			}
		 }
		 else
		 {
			// Other cards get a choice dialog; its Facebook button follows the same origin-source
			// rule as img_fb in onCreate.
			FragmentManager fm = getSupportFragmentManager();
			final PublishChoiceDialog dlg = new PublishChoiceDialog();
			dlg.showFacebookButton(_selectedFriend == null ||_selectedFriend.getOriginSource() == 0 || _selectedFriend.getOriginSource() == 3);
			dlg.setStyle(0, R.style.SimpleDialogTheme);
			dlg.show(fm, "publish_dialog");
			// The event names must match those the dialog's dispatcher fires; each handler
			// publishes on its channel and then dismisses the dialog.
			dlg.getDispatcher().addEventListener("onEmailPublish", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					IPublishable publishable = PublishAction.createPublishableObject(getTracker(), ShareCardActivity.this, 2);
					publishable.publish(_selectedFriend.getOriginId(),
	                        _selectedCard, _selectedFriend.getAppId());
					dlg.dismiss();
					
				}});
			dlg.getDispatcher().addEventListener("onSMSPublish", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					IPublishable publishable = PublishAction.createPublishableObject(getTracker(), ShareCardActivity.this, 1);
					publishable.publish(_selectedFriend.getOriginId(),
		                        _selectedCard, _selectedFriend.getAppId());
					dlg.dismiss();
					
				}});
			dlg.getDispatcher().addEventListener("onFacebokkPublish", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					IPublishable publishable = PublishAction.createPublishableObject(getTracker(), ShareCardActivity.this, 0);
	                publishable.publish(_selectedFriend==null?-1:_selectedFriend.getOriginId(),
	                		_selectedCard, _selectedFriend==null?"":_selectedFriend.getAppId());
	                dlg.dismiss();
				}});
			dlg.getDispatcher().addEventListener("onCancel", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					// Cancel only hides the spinner; nothing is published.
					showBlocker(false);
				}});
		}
	}
	
	
	@Override
	public void onDestroy(){
		_gaTracker = null;
		// The listener was only added when _selectedCard was set, so the early exits in onCreate
		// skip the removal.
		if (_selectedCard != null && AppSettings.getInstance().getSocialProvider() != null)
			AppSettings.getInstance().getSocialProvider().removeEventListener("onAction", _socialListener);
		super.onDestroy();
	}
	
	protected void showBlocker(boolean value){
		int visibility = value?View.VISIBLE:View.GONE;
		_loadingListProgress.setVisibility(visibility);
	}
	
	
	
	/**
	 * A fresh LoginManager is made on every call, replacing any earlier one. Install success and
	 * failure hide the spinner on the UI thread, like and unlike go to the shared listeners, and a
	 * declined permission (false) hides the spinner at once.
	 */
	protected void loginWithFacebook() {
		showBlocker(true);
			
			 _loginManager = new LoginManager(this, new ArrayList<BirthdayVO>(), getTracker(), true);
			 
			 _loginManager.addEventListener("onSuccessInstall", new ILoadListener(){
				 @Override
				 public void onLoadComplete(final Object e) {
					 
					 runOnUiThread(new Runnable(){
							@Override
							public void run() {
								showBlocker(false);
							}
						});
				 }});
			 
			 _loginManager.addEventListener("onLike", _likeListener);
			 _loginManager.addEventListener("onUnlike", _unlikeListener);
			 _loginManager.addEventListener("onFailInstall", new ILoadListener(){
				 @Override
				 public void onLoadComplete(final Object e) {
					 
					 runOnUiThread(new Runnable(){
							@Override
							public void run() {
								showBlocker(false);
							}
						});
				 }});
			 _loginManager.addEventListener("onPermissionsAccepted", new ILoadListener(){
				 @Override
				 public void onLoadComplete(final Object e) {
					// The event source holds a Boolean, true when the permissions were accepted.
					Boolean value = (Boolean)((EventObject)e).getSource();
					if (!value)
						 showBlocker(false);
				 }});
			 
			 _loginManager.loginToFacebook();
	}
	
	/**
	 * Clears the like id and restores full opacity on the Like button; the spinner stays up only
	 * if the login manager asks for that.
	 */
	private ILoadListener _unlikeListener = new ILoadListener(){

		@Override
		public void onLoadComplete(Object e) {
			
			_selectedCard.setLikeId(null);
			if (!isFinishing())
			{
				runOnUiThread(new Runnable(){

				@Override
				public void run() {
					final View btnLike = findViewById(R.id.img_like);
					btnLike.setEnabled(true);
					ObjectAnimator a = ObjectAnimator.ofFloat(btnLike, "alpha", new float[]{1});
					a.setDuration(300);
					a.start(); 
					if (_loginManager == null || !_loginManager.isNotHideLoaderAfterLike())
						 showBlocker(false);
				}});
			}
		}};
	
	/**
	 * Copies the like id from the catalog's copy of the card and dims the Like button to half
	 * opacity to show the liked state.
	 */
	private ILoadListener _likeListener = new ILoadListener(){

		@Override
		public void onLoadComplete(Object e) {
			
			CardVO card = CategoriesManager.getInstance().getCardById(_selectedCard.getId());
			_selectedCard.setLikeId(card.getLikeId());
			
			if (!isFinishing())
			{
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					final View btnLike = findViewById(R.id.img_like);
					btnLike.setEnabled(true);
					ObjectAnimator a = ObjectAnimator.ofFloat(btnLike, "alpha", new float[]{0.5f});
					a.setDuration(300);
					a.start(); 
					if (_loginManager == null || !_loginManager.isNotHideLoaderAfterLike())
						 showBlocker(false);
				}});
			}
		}};
	
	/**
	 * A null result means the purchase failed: a toast is shown. Otherwise the unlock is tracked
	 * and the receipt JSON and signature are sent to the server, and _savePaymentListener handles
	 * the reply.
	 */
	private ILoadListener _purchaseCompletedListener = new ILoadListener(){
		
		@Override
		public void onLoadComplete(Object e) {
			_purchase = (Purchase)e;
			if (_purchase == null)
			{
				String error = getResources().getString(R.string.purchase_complete_error);
				Toast.makeText(ShareCardActivity.this, error, Toast.LENGTH_LONG).show();
				showBlocker(false);
			}
			else
			{
				showBlocker(false);
				getTracker().send(new HitBuilders.EventBuilder()
		        		 .setCategory("Premium Card")
		        		 .setAction("premium_card_is_unlocked")
		        		 .setLabel(null)
		        		 .build());
			 		 
				ServerCommunicator.savePayment(String.valueOf(_selectedCard.getId()), 
						_purchase.getOriginalJson(), _purchase.getSignature(), _savePaymentListener);
			}
			
		}};
	
	/**
	 * Always refreshes user-specific data and hides the spinner once that is done. The reply is
	 * then checked: a string containing "error" is shown as a toast, null gets a generic toast,
	 * and anything else unlocks the card.
	 */
	private ILoadListener _savePaymentListener = new ILoadListener(){

		@Override
		public void onLoadComplete(final Object e) {
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					new FetchCustomUserSpecificDataAsyncTask(ShareCardActivity.this, 400){
						@Override
						public void onPostExecute(Boolean e) {
							super.onPostExecute(e);
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									showBlocker(false);
								}});
						}}.execute();
					
				if (e != null)
				{
					if (e.toString().indexOf("error") != -1)
					{						
						Toast.makeText(ShareCardActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Marks both the selected card and the catalog's copy as purchased, so
						// isCardLocked turns false and the send buttons publish instead of
						// starting a purchase.
						_cardWasBought = 1;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								findViewById(R.id.img_lock).setVisibility(View.GONE);								
							}});
						
						_selectedCard.setPurchased(true);
						CardVO vo = CategoriesManager.getInstance().getCardById(_selectedCard.getId());
						if (vo != null)
							vo.setPurchased(true);
					}
				}
				else
				{
					Toast.makeText(ShareCardActivity.this, "Problem to make purchase", Toast.LENGTH_LONG).show();
				}				
				}});
		}};

	/**
	 * Runs after the user-data fetch for social event 2 succeeds. For a returning user it shows
	 * the welcome-back dialog at most once, using the saved preference, and only then calls
	 * afterFacebookInstallAction.
	 */
	private ILoadListener _installListener = new ILoadListener(){
		@Override
		public void onLoadComplete(Object obj) {
			if (!isFinishing())
			{
				showBlocker(false);
				if (!AppSettings.getInstance().getUser().isJustInstalled())
				{
					if (!PreferencesHelper.isComebackDialogShown(getApplicationContext()))
					{
						AlertDialog dlg = new AlertDialog();
						dlg.setStyle(0, R.style.SimpleDialogTheme);
						Bundle bundle = new Bundle();
						bundle.putInt("mode", 1);
						bundle.putString("message", getString(R.string.welcome_back));
						bundle.putString("title", getString(R.string.congrats));
						dlg.setArguments(bundle);
						dlg.show(getSupportFragmentManager(),"welcome_back_dialog");
						PreferencesHelper.saveComebackDialogShown(getApplicationContext(), true);
						afterFacebookInstallAction();
					}
				}
			}
		}};
	
		private ILoadListener _failListener = new ILoadListener(){
			
			@Override
			public void onLoadComplete(Object obj) { 
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showBlocker(false);
					}});
			}};
			
	/**
	 * Routes the provider's integer event codes: 1 hides the spinner, 18 and 20 reuse the like and
	 * unlike listeners, 2 refetches user data, 5 marks the card published and closes, and 12 saves
	 * the access token. Any other code is ignored.
	 */
	private ILoadListener _socialListener = new ILoadListener(){

		@Override
		public void onLoadComplete(Object e) {
			
			Integer event = (Integer)((CustomEvent)e).getSource();
			switch (event){
			case 1:
				
				_loadingListProgress.setVisibility(View.GONE);
				break;
			case 18:
				_likeListener.onLoadComplete(null);
				break;
			case 20:
				_unlikeListener.onLoadComplete(null);
				break;
			case 2:
				new FetchUserSpecificDataAsyncTask(ShareCardActivity.this) {
					@Override
					public void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						(result ? _installListener : _failListener).onLoadComplete(result);
					}
				}.execute();
				break;
				
			case 5:
				_cardWasPublished = true;
				findViewById(R.id.img_close).performClick();
				break;
				
			case 12:
				PreferencesHelper.saveAccessToken(ShareCardActivity.this, AppSettings.getInstance().getSocialProvider().getAccessToken());
				break;
			}

		}};
		
		/**
		 * Reverses the hiding done in onCreate, sliding the bar from its own height back to 0 over
		 * 300 ms.
		 */
		private View showButtonsLayout()
		{
			final View buttonsLayout = findViewById(R.id.layout_content);
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();
    			ObjectAnimator animator = ObjectAnimator.ofFloat(buttonsLayout, "translationY", new float[]{lp.height,0});	
    		animator.setDuration(300);
    		animator.start();
    		
    		return buttonsLayout;
		}
		
		/**
		 * Averages the colour of the image's bottom row so the button bar blends with the card's
		 * lower edge.
		 */
		private void paintBottomLayout(Bitmap bmp, int h, int w)
		{
    		int[] rowColors = new int[w];
    		
    		int totalRed = 0;
    		int totalGreen = 0;
    		int totalBlue = 0;
    		
    		int numPixels=0;
    		
    		// Reads only the last row, y = h - 1, w pixels wide, into rowColors.
    		bmp.getPixels(rowColors, 0, w, 0, h - 1, w, 1);
    		for (int i = 0; i < rowColors.length; i++){
    			int col = rowColors[i];
    			numPixels++;
    			totalRed   += Color.red (col);
    			totalGreen += Color.green (col);
    			totalBlue  += Color.blue (col);
    		}
    		
    		// Example: with two pixels (200,100,0) and (100,50,40), the totals are (300,150,40)
    		// and the average is (150,75,20).
    		int newColor = Color.rgb(totalRed / numPixels, totalGreen / numPixels, totalBlue / numPixels);
    		
    		final View buttonsLayout = showButtonsLayout();
    		
    		buttonsLayout.setBackgroundColor(newColor);	        	
			_loadingListProgress.setVisibility(View.GONE);
		}
		
		/**
		 * A liked card is unliked using its stored like id; otherwise it is liked by card id.
		 */
		private void changeCardLike(FacebookProvider facebook){
			if (!_selectedCard.isLiked())
			{
				facebook.like(_selectedCard.getId());
			}
			else
			{
				facebook.unlike(_selectedCard.getLikeId());
			}
		}
		
		/**
		 * Locked means flagged as paid (1) and not yet bought, either earlier or through
		 * _savePaymentListener.
		 */
		private boolean isCardLocked(){
			return (_selectedCard.isPaid() == 1 && !_selectedCard.isPurchased());
		}
		
		/**
		 * Looks the tracker up from the application on each call, so it does not depend on
		 * _gaTracker, which onDestroy sets to null.
		 */
		protected Tracker getTracker(){
			Tracker tracker = ((BdayApplication)getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);
			return tracker;
		}
		
}
