/*
 * Loads a friend's profile picture on a background thread, rounds its corners, caches the bitmap
 * by user id, and hands it to a listener while refreshing app widgets. The execute overloads set
 * the user id (with an optional known URL, or a Context for widget-only updates), tag the target
 * view with that id and start a thread. When no URL is given, the thread first resolves one
 * through ServerCommunicator, caches it in a static map by user id, and then calls run. run drops
 * its view and listener references when it ends, so each instance serves one load.
 */
package com.ixvelix.bday.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.interfaces.ILoadListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FriendImageLoader implements Runnable
{
	private             String _imageURL;
	private             String _userId;
	/**
	 * _userId with a leading "fb" removed, used as the numeric id for the picture URL lookup.
	 */
	private             String _processedId;
	private             View   _image;
	/**
	 * Corner radius 28 and border 4 are passed to the rounding helper along with scale 1.
	 */
	private             int    _round       = 4 * 7;
	private             int    _border      = 1 * 4;
	private             int    _scale       = 1;
	private ILoadListener               _listener;
	private WeakReference<Context>      _context;
	/**
	 * Shared by all instances, so a user's URL is resolved only once per process.
	 */
	private static      Map<String, String> _urls = new HashMap<String, String>();

	public FriendImageLoader( View bmImage, boolean isToday, ILoadListener listener )
	{
		_image    = bmImage;
		_listener = listener;
	}

	public void execute( final BirthdayVO man )
	{
		_userId = "" + man.getOriginId();
		processId( _userId );
		execute( _userId );
	}

	public void execute( String id, String imageURL )
	{
		if( imageURL == null )
			execute( id );
		else
		{
			_userId = id;
			processId( _userId );
			_imageURL = imageURL;
			// The tag is set before the thread starts; run delivers the bitmap only if the view
			// still carries this id, so a view reused for another friend meanwhile keeps its new
			// picture.
			_image.setTag( _userId );
			Thread thread = new Thread( this );
			thread.start();
		}
	}

	public void execute( String id, Context context )
	{
		_context  = new WeakReference<>( context );
		_userId = id;
		execute( id );
	}

	public void execute( final String id )
	{
		Runnable myRunnable = new Runnable()
		{
			public void run()
			{
				if( !_urls.containsKey( _userId ) )
				{
					// Long.parseLong needs a numeric processed id, e.g. "fb123" becomes 123.
					_imageURL = ServerCommunicator.getFBUserPictureUrl( Long.parseLong( _processedId ), "normal", AppSettings.getInstance().getSocialProvider().getAccessToken() );
					_urls.put( _userId, _imageURL );
				}
				else
					_imageURL = _urls.get( _userId );

				FriendImageLoader.this.run();
			}
		};

		_userId = id;
		processId( _userId );
		if( _image != null )
			_image.setTag( _userId );
		Thread returnThread = new Thread( myRunnable );
		returnThread.start();
	}

	public void run()
	{
		Bitmap bmp = BitmapCache.getCachedImage( _userId );
		// A cached bitmap skips the download only when there is a listener and no Context; the
		// Context path always downloads so the widgets get fresh data.
		if( bmp != null && _context == null && _listener != null )
		{
			_listener.onLoadComplete( bmp );
			_listener = null;
			_image    = null;
			return;
		}
		InputStream       is = null;
		HttpURLConnection connection = null;
		try
		{
			URL pictureUrl = new URL( _imageURL );
			connection = ( HttpURLConnection ) pictureUrl.openConnection();
			connection.setReadTimeout( 1000 * 60 );
			connection.setDefaultUseCaches( false );
			connection.setConnectTimeout( 1000 * 60 );
			is = connection.getInputStream();

			bmp = BitmapFactory.decodeStream( is );
			int color = 0xFFA28E72;
			// The weak Context is preferred; otherwise the view's own context is used, so one of
			// the two must be present.
			if( _context != null && _context.get() != null )
			{
				bmp = BitmapProcessingUtil.getRoundedCornerBitmap( bmp, _round, _border, _context.get(), color, _scale );
			}
			else
			{
				bmp = BitmapProcessingUtil.getRoundedCornerBitmap( bmp, _round, _border, _image.getContext(), color, _scale );
			}
			BitmapCache.addBitmapToMemoryCache( _userId, bmp );
		}
		catch( Exception e )
		{
			Logger.log( "Failed to load image " + _imageURL + " " + _userId, e );
		}
		finally
		{
			if( is != null )
			{
				try
				{
					is.close();
				}
				catch( IOException e )
				{
					Logger.log( "Failed to close stream in FriendImageLoader", e );
				}
				is = null;
			}
			if( connection != null )
				connection.disconnect();
		}
		// After a failed download, bmp still holds whatever it had before the failure, possibly
		// null, and that value is passed on.
		if( _image != null && _userId != null && _userId.equals( _image.getTag() ) )
		{
			_listener.onLoadComplete( bmp );
			Utils.updateAllWidgets( _image.getContext() );
		}
		else
		{
			if( _context != null && _context.get() != null )
			{
				try
				{
					Utils.updateAllWidgets( _context.get() );
					_context.clear();
				}
				catch( Exception e )
				{
					Logger.log( "Failed to update widgets", e );
				}
			}
		}
		// Cleared so the finished loader no longer holds the view or the listener.
		_listener = null;
		_image    = null;
	}

	private void processId( String id )
	{
		if( id != null && id.indexOf( "fb" ) != -1 )
			_processedId = id.substring( 2 );
		else
			_processedId = id;
	}
}
