/*
 * Maps content URIs onto DBHelper's SQLite tables. table validates the path and names the table,
 * while where and whereArgs narrow an item URI to its row by adding a leading _id condition.
 * Queries register their URI for change notification. Every write that changed at least one row
 * calls notifyChange on the same URI, so observing cursors reload.
 */
package com.ixvelix.bday.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Serves the DBHelper tables under authority DBContract.CONTENT_AUTHORITY. The first path segment
 * is the table (every DBContract path equals its table name); a second segment is a row _id.
 */
public class BdayContentProvider extends ContentProvider {

	/**
	 * Whitelist of table names; any first segment outside it makes table throw.
	 */
	private static final List<String> TABLES = Arrays.asList(DBContract.PATH_USER, DBContract.PATH_BIRTHDAY,
			DBContract.PATH_BIRTHDAY_AVATAR, DBContract.PATH_CARD, DBContract.PATH_HOLIDAY, DBContract.PATH_CATEGORY_CARD,
			DBContract.PATH_HOLIDAY_CARD, DBContract.PATH_RECEIVED_CARD, DBContract.PATH_SENTCARD, DBContract.PATH_CATEGORY,
			DBContract.PATH_SUPERCATEGORIES, DBContract.PATH_TEMPLATES, DBContract.PATH_CELEBRITIES,
			DBContract.PATH_CELEBRITY_CARD, DBContract.PATH_BLOCKLIST, DBContract.PATH_CARDS_PACK);

	private DBHelper _helper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database is opened on the first getReadableDatabase or
		// getWritableDatabase call.
		_helper = new DBHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Example: /card is the whole table and /card/5 is row 5, while an empty path, /card/5/x
		// or /unknown throws IllegalArgumentException.
		if (segments.isEmpty() || segments.size() > 2 || !TABLES.contains(segments.get(0))) {
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return segments.get(0);
	}

	private static boolean isItem(Uri uri) {
		return uri.getPathSegments().size() == 2;
	}

	private static String where(Uri uri, String selection) {
		if (!isItem(uri)) return selection;
		// The caller's selection goes in parentheses so an OR inside it cannot widen the _id
		// match. Example: /card/5 with "kind=?" and ["a"] becomes "_id=? AND (kind=?)" with ["5",
		// "a"].
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isItem(uri)) return selectionArgs;
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		// The row id goes first to match the leading _id=? placeholder.
		args[0] = uri.getLastPathSegment();
		if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		// For example, /card gives vnd.android.cursor.dir/ followed by the authority and /card.
		return (isItem(uri) ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
				+ "/" + DBContract.CONTENT_AUTHORITY + "/" + table(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = _helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Ties the cursor to this URI, so notifyChange on it reaches the cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = _helper.getWritableDatabase().insert(table(uri), null, values);
		// insert returns -1 on failure; then null is returned and nobody is notified.
		if (id == -1) return null;
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = table(uri);
		SQLiteDatabase db = _helper.getWritableDatabase();
		int count = 0;
		// All rows share one transaction. A row whose insert returns -1 is skipped and not
		// counted, and the rest are still committed.
		db.beginTransaction();
		try {
			for (ContentValues row : values) {
				if (db.insert(table, null, row) != -1) count++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Sends one notification for the whole batch, and none when nothing was inserted.
		if (count > 0) notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = _helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0) notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = _helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0) notifyChange(uri);
		return count;
	}
}
