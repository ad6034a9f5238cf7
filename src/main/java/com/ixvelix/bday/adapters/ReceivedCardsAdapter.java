/*
 * Lists sent or received greeting cards. Each row shows the other person's avatar, their name, the
 * date, a source icon, and a card thumbnail with a premium badge for paid cards.
 * formSendReceivedCards copies the items into the adapter's own list, both at construction and in
 * swapItems, which also switches between sent and received mode. For each row, getView finds the
 * other person through FriendsListManager and the card through CategoriesManager. It then fills
 * the avatar with initializeCommonFriendIcon and the card image from BitmapCache, downloading the
 * card with UniversalImageLoader when no cached copy exists.
 */
package com.ixvelix.bday.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.DBCommunicator;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.utils.ContactPhotoLoader;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.FriendImageLoader;
import com.ixvelix.bday.utils.RoundedAvatarDrawable;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.SendReceivedCardVO;
import com.ixvelix.bday.utils.UniversalImageLoader;
import com.ixvelix.bday.interfaces.ILoadListener;

import java.util.List;

public class ReceivedCardsAdapter extends ArrayAdapter<SendReceivedCardVO>
{

	/**
	 * True when the list shows sent cards: the label reads as sent-to and the other person is
	 * found by user uid. False shows the from label and finds the sender by origin id.
	 */
	private boolean _isSent;

// =================================================================================================
// INNER CLASS VIEW HOLDER 
// =================================================================================================	
	private class ViewHolder
	{
		public ImageView icon;
		public ImageView card;
		public ImageView premiumIcon;
		public ImageView imgAdditionIcon;
		public TextView txtName;
		public TextView txtDate;		
	}	
// =================================================================================================
// CONSTRUCTOR 
// =================================================================================================	
	public ReceivedCardsAdapter(Context context, int textViewResourceId, List<SendReceivedCardVO> cards, boolean isSent) 
	{
		// super is called without the list, so the adapter starts with an empty list of its own
		// and formSendReceivedCards adds each card to it.
		super(context, textViewResourceId);
		
		formSendReceivedCards(cards);
						
		_isSent = isSent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		
		// With no items, a bare row is inflated and returned with no holder and no data bound.
		if (getCount() == 0) 
		{
			row = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.layout_received_card_item, null);
			
		}
		else 
		{
			final SendReceivedCardVO vo = getItem(position);
			
			ViewHolder holder = null;
						
			if (row == null)  
			{
				row = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.layout_received_card_item, null);
				
				holder = new ViewHolder();
				holder.icon = (ImageView)row.findViewById(R.id.img_icon);
				holder.premiumIcon = (ImageView)row.findViewById(R.id.img_premium_icon);
				holder.card = (ImageView)row.findViewById(R.id.img_card);
				holder.txtName = (TextView)row.findViewById(R.id.txt_name);
				holder.txtDate = (TextView)row.findViewById(R.id.txt_date);
				holder.imgAdditionIcon = (ImageView)row.findViewById(R.id.img_register_icon);
				
				TextView txtDateStatic = (TextView)row.findViewById(R.id.txt_static1);
				
				TextView txtFromStatic = (TextView)row.findViewById(R.id.txt_static);
				
				TypefaceManager.setupTypeface(holder.txtDate, Typeface.NORMAL, txtFromStatic.getText().toString());
				TypefaceManager.setupTypeface(txtFromStatic, Typeface.NORMAL, txtFromStatic.getText().toString());
				TypefaceManager.setupTypeface(txtDateStatic, Typeface.NORMAL, txtDateStatic.getText().toString());
				
				holder.txtDate.setText(DateFormatterUtil.formatDate(vo));
				
				Utils.disableHardwareRendering(holder.card);
																
				row.setTag(holder);
			}
			else  
			{
				holder = (ViewHolder)row.getTag();
			}								
			
			// The label is looked up and set on every bind because it depends on _isSent, which
			// swapItems can change while rows are recycled.
			TextView txtFromStatic = (TextView)row.findViewById(R.id.txt_static);
			
			txtFromStatic.setText(_isSent? getContext().getString(R.string.sent_to) : getContext().getString(R.string.from));
									
			holder.txtName.setText(vo.getName());
			holder.txtDate.setText(DateFormatterUtil.formatDate(vo));
			
			TypefaceManager.setupTypeface(holder.txtName, Typeface.NORMAL, txtFromStatic.getText().toString());
			
			setAdditionIcon(holder.imgAdditionIcon, vo.getOriginSource());
			
			BirthdayVO bdayVO = null;
			
			// Received cards match a friend by the sender's origin id, and sent cards by the
			// recipient's user uid; a null match leaves the default avatar.
			if (_isSent == false) bdayVO = FriendsListManager.getInstance().findFriendByOriginId(vo.getSenderOriginId());		
			else bdayVO = FriendsListManager.getInstance().findFriendById(vo.getUserUid());						
			
			initializeCommonFriendIcon(holder, bdayVO, false);			
			
			final ViewHolder finalHolder = holder;
			
			// Clearing the tag first means a download still running for this row's previous card
			// no longer matches, so its image is not shown.
			finalHolder.card.setTag(null);
			
			CardVO cardVO = CategoriesManager.getInstance().getCardById(vo.getCardId());
			
			if (cardVO == null) 
			{
				// A card id unknown to CategoriesManager gets the default card image and no
				// premium badge.
				finalHolder.card.setImageDrawable(BitmapCache.getDefaultCardBitmap(getContext()));
				finalHolder.premiumIcon.setVisibility(View.GONE);
			}
			else 
			{
				final String cardURL = ServerCommunicator.IMAGES_SERVER_URL + "cards/" + cardVO.getImage() ;
				
				finalHolder.card.setTag(cardURL);
				
				// Two caches are tried in turn: a bitmap from the immediate cache is shown as it
				// is, while one from getCachedImage or a fresh download is wrapped in a
				// RoundedAvatarDrawable.
				Bitmap bmp = BitmapCache.getBitmapFromImmediateCache(cardURL);			
				
				// isPaid() returns an int; any non-zero value shows the premium badge.
				finalHolder.premiumIcon.setVisibility(cardVO.isPaid() == 0? View.GONE : View.VISIBLE);
				
				if (bmp != null)  
				{
					finalHolder.card.setImageBitmap(bmp);
				}
				else 
				{
					Bitmap cachedImage = BitmapCache.getCachedImage(cardURL, 14400000L);			
										
					
					if (cachedImage == null) 
					{
						// The default card shows until the download finishes. The card view's tag
						// is checked so a recycled row does not get another card's image.
						finalHolder.card.setImageDrawable(BitmapCache.getDefaultCardBitmap(getContext()));
						
						UniversalImageLoader task = new UniversalImageLoader(cardURL, new ILoadListener() 
						{
							@Override
							public void onLoadComplete(Object obj)
							{
								if (obj != null) 
								{
									final Bitmap output = (Bitmap)obj;									
																		
									BitmapCache.addBitmapToMemoryCache(cardURL, output);
									
									// View.post runs the update on the UI thread, where the card
									// view may be changed.
									finalHolder.card.post(new Runnable() 
									{
										@Override
										public void run()
										{											
											if (cardURL.equals(finalHolder.card.getTag())) finalHolder.card.setImageDrawable(new RoundedAvatarDrawable(output, 8, Color.parseColor("#88000000")));
										}
									});																		 								
								}
							}
						});
						
						task.start();
					}
					else 
					{
						finalHolder.card.setImageDrawable(new RoundedAvatarDrawable(cachedImage, 8, Color.parseColor("#88000000")));
					}															
				}
			}
			
		}						
		
		return row;
	}
	
	/**
	 * Picks the source icon from the origin code: 0 and 3 share one icon, 1 and 2 each have their
	 * own, and any other value leaves the image as it was.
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
	 * Every avatar starts as the default user bitmap. For a known friend, it then uses the bitmap
	 * cached under the origin id as a string, or loads one by origin source: 0 or 3 through
	 * FriendImageLoader, 1 through ContactPhotoLoader, and 2 from a gender-based drawable. getView
	 * always passes false for isToday.
	 */
	private void initializeCommonFriendIcon(ViewHolder holder, BirthdayVO vo, boolean isToday)  
	{
		final ImageView icon = holder.icon;
		
		holder.icon.setImageBitmap(BitmapCache.getUserDefaultBitmap(getContext()));
		
		if (vo != null)
		{	    	
			holder.icon.setTag(vo.getOriginId());
			
			Bitmap bmp = BitmapCache.getCachedImage("" + vo.getOriginId());
			
			if (bmp != null) 
			{
				holder.icon.setImageBitmap(bmp);
			}			
			else  
			{
				if (vo.getOriginSource() == 0 || vo.getOriginSource() == 3) // from facebook
		    	{					
		    		FriendImageLoader task = new FriendImageLoader(holder.icon, isToday, new ILoadListener() 
		    		{				
						@Override
						public void onLoadComplete(final Object obj)
						{
							// Loader callbacks move to the UI thread through the Activity before
							// touching the icon; a null result here keeps the default bitmap.
							Activity act = (Activity)getContext();	
							
							act.runOnUiThread(new Runnable() 
							{				
								@Override
								public void run()
								{
									if (obj != null) icon.setImageBitmap((Bitmap)obj);
								}
							});
						}
					});
		    		
		    		task.execute(vo);
		    	}
				
		    	if (vo.getOriginSource() == 1) // from contacts 
		    	{
		    		ContactPhotoLoader task = new ContactPhotoLoader(false, icon, getContext(), new ILoadListener() 
		    		{				
						@Override
						public void onLoadComplete(final Object obj)
						{
							Activity act = (Activity)getContext();	
							
							act.runOnUiThread(new Runnable() 
							{				
								@Override
								public void run()
								{
									// When the contact has no photo, the male avatar replaces the
									// default bitmap.
									if (obj == null) icon.setImageResource(R.drawable.view_male_avatar);
									else icon.setImageBitmap((Bitmap)obj);
								}
							});
						}
					});
		    		
		    		task.execute(vo);
		    	}		    					
		    	
		    	if (vo.getOriginSource() == 2) // added manually
		    	{
		    		// Only the exact string "female" picks the female avatar; a null or any other
		    		// gender gets the male one.
		    		int avatar = (vo.getGender() != null && vo.getGender().equals("female"))? R.drawable.view_female_avatar : R.drawable.view_male_avatar;										
		    		
		    		icon.setImageResource(avatar);
		    	}
			}
		}
	}	
// =================================================================================================
// PUBLIC METHODS
// =================================================================================================	
	public void swapItems(List<SendReceivedCardVO> friendsWithNearestBirthday, boolean isSent) 
	{
		// _isSent changes even when the new list is null, but then the items stay as they are and
		// no redraw is requested.
		_isSent = isSent;
		
		if (friendsWithNearestBirthday != null) 
		{
			// The old items are cleared before the new ones are added, and the list is then told
			// to redraw.
			clear();
			formSendReceivedCards(friendsWithNearestBirthday);
			notifyDataSetChanged();
		}
	}	
	
	private void formSendReceivedCards(List<SendReceivedCardVO> list)  
	{
		DBCommunicator communicator = new DBCommunicator(getContext());
		
		communicator.getAllFriends();
		
		// Adds each card in list order; swapItems checks for null before calling this, while the
		// constructor passes its list straight through.
		for (SendReceivedCardVO vo : list)  
		{								
			add(vo);
			
			if (vo.getName() != null)  
			{
			}
		}
	}		
}
