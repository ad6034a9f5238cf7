/*
 * Reads and writes the app's settings as typed key-value pairs in one private SharedPreferences
 * file named "BD". The settings cover cache and notification timestamps, the access token and its
 * expiry, the update interval, the daily notification time, feature toggles, language, a manual
 * index and an auth identifier. Each save opens an editor, writes one or two keys and calls
 * commit, which writes to disk synchronously before returning, so a call on the UI thread waits
 * for the write. Each getter supplies its own default for a key never saved, so callers must know
 * these sentinel values.
 */
package com.ixvelix.bday.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper
{
	/**
	 * Every method reads and writes this one file; changing the name means previously stored
	 * settings are no longer read.
	 */
	private static final String  PREFERENCES_NAME = "BD";

	private PreferencesHelper() {}

	/**
	 * Save time of last cache operation
	 *
	 * @param context
	 */
	public static void saveCacheTime( Context context, long time )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		// Read back by getCacheTime under the same key, where -1 means never saved.
		editor.putLong( "last_time", time );

		editor.commit();
	}


	/**
	 * Save time of last notification shown
	 *
	 * @param context
	 */
	public static void saveNotificationTime( Context context, long time )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong( "last_notification_time", time );

		editor.commit();
	}

	/**
	 * Get time of last notification shown
	 *
	 * @param context
	 */
	public static long getNotificationTime( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// Returns -1 until saveNotificationTime has run once.
		return settings.getLong( "last_notification_time", -1 );
	}




	/**
	 * Saves facebook access token
	 *
	 * @param accessToken facebook access token
	 */
	public static void saveAccessToken( Context context, String accessToken )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		// getAccessToken returns null until this runs; with SharedPreferences, putting a null
		// string removes the key, which gives the same null back.
		editor.putString( "access_token", accessToken );

		editor.commit();
	}

	/**
	 * Returns access token.
	 * Returns <tt>null</tt> in case if it was not stored.
	 *
	 * @return facebook access token
	 */
	public static String getAccessToken( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		return settings.getString( "access_token", null );
	}


	/**
	 * Returns access token expiration time.
	 * Returns <tt>-1</tt> in case if it was not stored.
	 *
	 * @return facebook access token expiration time
	 */
	public static long getTokenExpireTime( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		return settings.getLong( "access_token_expire_time", -1 );
	}

	/**
	 * Saves facebook access token expiration time
	 *
	 * @param time expiration time
	 */
	public static void saveAccessTokenExpireTime( Context context, long time )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong( "access_token_expire_time", time );

		editor.commit();
	}


	public static int getUpdateTime( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// Defaults to 86400 (60 × 60 × 24) when no interval has been saved.
		return settings.getInt( "update_time", 60 * 60 * 24 );
	}

	public static void saveUpdateTime( Context context, int value )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt( "update_time", value );

		editor.commit();
	}

	public static int getNotifyHour( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// With nothing saved, this hour and the minute default of 0 give a notify time of 9:00.
		return settings.getInt( "update_time_hour", 9 );
	}

	public static int getNotifyMinute( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		return settings.getInt( "update_time_minute", 0 );
	}

	public static long getCacheTime( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		return settings.getLong( "last_time", -1 );
	}

	public static void saveNotifyTime( Context context, int hour, int minutes )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		// Hour and minute go into the same commit, so a reader never sees one updated without the
		// other.
		editor.putInt( "update_time_hour", hour );
		editor.putInt( "update_time_minute", minutes );

		editor.commit();
	}

	public static void saveFacebookRemindEnabled( Context context, boolean value )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean( "facebook_remind_enabled", value );

		editor.commit();
	}

	public static void saveNotificationsEnabled( Context context, boolean value )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean( "remind_enabled", value );

		editor.commit();
	}

	public static boolean isFacebookRemindEnabled( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// Facebook reminders default to off, while general notifications default to on.
		return settings.getBoolean( "facebook_remind_enabled", false );
	}

	public static boolean isNotificationsEnabled( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// The key is "remind_enabled", the same key saveNotificationsEnabled writes.
		return settings.getBoolean( "remind_enabled", true );
	}

	public static void saveComebackDialogShown( Context context, boolean value )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		// Once saved as true, isComebackDialogShown returns true across restarts; its default is
		// false.
		editor.putBoolean( "comeback_dialog_shown", value );

		editor.commit();
	}

	public static boolean isComebackDialogShown( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		return settings.getBoolean( "comeback_dialog_shown", false );
	}


	public static void saveLanguage( Context context, int value )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt( "application_language", value );

		editor.commit();
	}

	public static int getLanguage( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// getInt throws ClassCastException when the key holds a value that is not an int; the
		// catch turns that into -1, the same value as never saved.
		int lang = -1;
		try
		{
			lang = settings.getInt( "application_language", -1 );
		}
		catch( Exception e )
		{
			//Nothing
		}
		return lang;
	}

	public static void saveManualIndex( Context context, int index )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		// Once persisted, this value is what getManualIndex returns from then on.
		editor.putInt( "manual_index", index );

		editor.commit();
	}

	public static int getManualIndex( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		int index = -10000;
		try
		{
			// With no saved index, the default is a fresh random number from 10000 to 19999 (the
			// floor of 0..9999.99 plus 10000). It is not stored, so calls made before
			// saveManualIndex can return different values; -10000 comes back only if the read
			// throws.
			index = settings.getInt( "manual_index", (int) ( Math.floor( Math.random() * 10000 ) + 10000 ) );
		}
		catch( Exception e )
		{
			//Nothing
		}
		return index;
	}

	public static void setFacebookLoginHideTime( Context context, long time )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		// The key name says "shown", but it holds the time passed in here, which
		// getFacebookLoginHideTime reads back.
		editor.putLong( "facebook_login_shown", time );

		editor.commit();
	}

	public static long getFacebookLoginHideTime( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		long time = -10000;
		try
		{
			// Returns 0 when never saved and -10000 when the key holds a value that is not a long.
			time = settings.getLong( "facebook_login_shown", 0 );
		}
		catch( Exception e )
		{
			//Nothing
		}
		return time;
	}

	public static boolean ismPointsNotificationsEnabled( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// Defaults to enabled when never saved.
		return settings.getBoolean( "mpoints_notifications", true );
	}

	public static void savemPointsNotificationsEnabled( Context context, boolean isChecked )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean( "mpoints_notifications", isChecked );

		editor.commit();
	}

	public static void saveSessionMEnable( Context context, boolean enabled )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean( "session_m_enabled", enabled );

		editor.commit();
	}

	public static boolean isSessionMEnabled( Context context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// Defaults to enabled when never saved.
		return settings.getBoolean( "session_m_enabled", true );
	}

	/**
	 * Takes an Activity but writes to the same "BD" file as the Context methods.
	 */
	public static void saveAuthIdentifier( Activity context, String identifier )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putString( "auth_identifier", identifier );

		editor.commit();
	}

	public static String getAuthIdentifier( Activity context )
	{
		SharedPreferences settings = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		// Returns null until saveAuthIdentifier has run.
		return settings.getString( "auth_identifier", null );
	}
}
