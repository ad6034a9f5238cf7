/*
 * Stores and reads friends' birthdays, holidays and contact sync hashes in a local SQLite database
 * reached through DBHelper, turning rows into BirthdayVO, HolidayVO and SyncVO objects. Most
 * methods open the database, run one query or write, then close the database and the helper and
 * set _helper to null, so an instance serves a single operation and callers make a new
 * DBCommunicator for the next one. A static lock serializes most calls across instances. Several
 * read methods fall back to the FriendsListManager in-memory list when the helper reports no
 * database. The nearest-birthday and sorted-by-date reads compute a number per friend and hand
 * both lists to setupNearestDates, which picks the smallest values in order.
 */
package com.ixvelix.bday.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.SyncVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DBCommunicator {

	/**
	 * Set to null after most operations, so a second call on the same instance finds no helper;
	 * getSyncBirthdays and the in-memory fallback paths leave it in place.
	 */
	private DBHelper _helper;
	/**
	 * Static, so synchronized blocks in different DBCommunicator objects still exclude each other
	 * on the same database; addFriend, both removeFriend overloads and getAllFriends run without
	 * it.
	 */
	private static Object sync = new Object();

	public DBCommunicator(Context context) {
		_helper = new DBHelper(context);
	}

	/**
	 * Overwrites the row whose app_id equals the JSON "id" value; if no row matches, nothing is
	 * inserted. A missing JSON key or a database error is logged and swallowed, leaving the row
	 * unchanged.
	 */
	public void updateFriend(JSONObject object) {
		SQLiteDatabase db = null;
		synchronized (sync) {
			try {
				db = _helper.getWritableDatabase();
				ContentValues row = new ContentValues();
				String appUserId = object.getString("id");
				row.put("birthday", object.getString("birthday"));
				row.put("user_id", object.getString("object_id"));
				row.put("app_id", appUserId);
				row.put("source", object.getString("source"));
				// The stored name is first and last name joined by one space, e.g. "Ann" and "Lee"
				// become "Ann Lee".
				row.put("_name", object.getString("first_name") + " " + object.getString("last_name"));
				db.update("friends", row, "app_id=?", new String[] { appUserId });
			} catch (Exception e) {
				Logger.log("Failed to update db", e);
			} finally {
				// The database and helper are closed only when the open succeeded; if
				// getWritableDatabase threw, _helper keeps its value.
				if (db != null) {
					db.close();
					_helper.close();
					_helper = null;
				}
			}
		}
	}

	public void addFriend(BirthdayVO friend) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		ContentValues row = new ContentValues();
		// Birthday is stored as a year-month-day string without zero padding; an unknown year (-1)
		// is written as "0000", so year -1, month 3, day 7 gives "0000-3-7".
		row.put("birthday",
				(friend.getYear() == -1 ? "0000" : friend.getYear()) + "-" + friend.getMonth() + "-"
						+ friend.getDay());
		row.put("user_id", friend.getOriginId());
		row.put("app_id", friend.getAppId());
		row.put("source", friend.getSource());
		row.put("_name", friend.getName());
		db.insert("friends", null, row);
		_helper.close();
		_helper = null;
		db.close();
	}

	/**
	 * Deletes every row with this app_id; an id that matches nothing deletes nothing.
	 */
	public void removeFriend(String id) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		db.delete("friends", "app_id=?", new String[] { id });
		db.close();
		_helper.close();
		_helper = null;
	}

	public void removeFriend(BirthdayVO friend) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		// Same delete as the String overload, keyed by the object's app id.
		db.delete("friends", "app_id=?", new String[] { friend.getAppId() });
		_helper.close();
		_helper = null;
		db.close();
	}

	public int getFriendsCount() {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			// The count comes from the cursor over the whole table, not a COUNT query.
			Cursor cursor = db.query("friends", null, null, null, null, null, null);
			int count = cursor.getCount();
			cursor.close();
			db.close();
			_helper.close();
			_helper = null;
			return count;
		}
	}

	/**
	 * Returns friends keyed by origin id, read from the user_id column as a long; rows sharing a
	 * user_id overwrite each other, so the last one read wins. Without a database it builds the
	 * same map from the in-memory sorted copy and leaves _helper open.
	 */
	public LongSparseArray<BirthdayVO> getAllFriends() {
		SQLiteDatabase db;
		if (!_helper.isExist()) {
			List<BirthdayVO> list = FriendsListManager.getInstance().getCopySortedFriends();
			LongSparseArray<BirthdayVO> result = new LongSparseArray<BirthdayVO>();
			for (BirthdayVO b : list)
				result.put(b.getOriginId(), b);
			return result;
		}
		db = _helper.getReadableDatabase();
		Cursor cursor = db.query("friends", null, null, null, null, null, null);
		LongSparseArray<BirthdayVO> result = new LongSparseArray<BirthdayVO>();

		if (cursor.moveToFirst()) {
			int appUserIdColIndex = cursor.getColumnIndex("user_id");
			int appIdColIndex = cursor.getColumnIndex("app_id");
			int nameColIndex = cursor.getColumnIndex("_name");
			int birthdayIndex = cursor.getColumnIndex("birthday");
			int sourceColIndex = cursor.getColumnIndex("source");
			int picUrlIndex = cursor.getColumnIndex("avatar");
			do {
				String bday = cursor.getString(birthdayIndex);
				BirthdayVO bd = new BirthdayVO();
				bd.setName(cursor.getString(nameColIndex));

				// A null birthday column leaves the object's date unset instead of passing null
				// on.
				if (bday != null) {
					bd.setBirthDate(bday);
				}
				bd.setSource(cursor.getString(sourceColIndex));
				bd.setUserPicURL(cursor.getString(picUrlIndex));
				bd.setOriginId(cursor.getLong(appUserIdColIndex));
				bd.setAppId(cursor.getString(appIdColIndex));
				result.put(bd.getOriginId(), bd);

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		_helper.close();
		_helper = null;
		return result;
	}

	/**
	 * Returns up to count friends whose birthday is not today, ordered by the day offset from
	 * Utils.getDayDifference. An empty friends table yields null, while the in-memory path yields
	 * a possibly empty list.
	 */
	public List<BirthdayVO> getFriendsWithNearestBirthday(int count) {
		synchronized (sync) {
			Calendar cal = Calendar.getInstance();

			List<Integer> daysArray = new ArrayList<Integer>();

			if (_helper.isExist()) {
				SQLiteDatabase db = _helper.getWritableDatabase();
				Cursor cursor = db.query("friends", null, null, null, null, null, null);
				if (cursor.moveToFirst()) {

					int appUserIdColIndex = cursor.getColumnIndex("user_id");
					int appIdColIndex = cursor.getColumnIndex("app_id");
					int nameColIndex = cursor.getColumnIndex("_name");
					int birthdayIndex = cursor.getColumnIndex("birthday");
					int sourceColIndex = cursor.getColumnIndex("source");
					int picUrlIndex = cursor.getColumnIndex("avatar");
					ArrayList<BirthdayVO> unsortedFriends = new ArrayList<BirthdayVO>();
					do {
						String bday = cursor.getString(birthdayIndex);
						if (bday != null) {
							BirthdayVO bd = new BirthdayVO();
							bd.setName(cursor.getString(nameColIndex));
							bd.setBirthDate(bday);
							bd.setOriginId(cursor.getLong(appUserIdColIndex));
							bd.setAppId(cursor.getString(appIdColIndex));
							bd.setSource(cursor.getString(sourceColIndex));
							bd.setUserPicURL(cursor.getString(picUrlIndex));
							// The birth year is swapped for the current year so the offset depends
							// only on month and day; it is put back before the friend is kept.
							int trueYear = bd.getYear();
							bd.setYear(cal.get(Calendar.YEAR));
							int dayDifference = Utils.getDayDifference(bd);
							if (dayDifference != 0) {
								if (dayDifference < 0)
									dayDifference = 365 + dayDifference;
								daysArray.add(dayDifference);
								bd.setYear(trueYear);
								unsortedFriends.add(bd);
							}
						}
					} while (cursor.moveToNext());

					List<BirthdayVO> result = setupNearestDates(count, daysArray, unsortedFriends);
					cursor.close();
					db.close();
					_helper.close();
					_helper = null;
					return result;
				}
				cursor.close();
				db.close();
				_helper.close();
				_helper = null;
				// Null rather than an empty list when the table has no rows; callers must handle
				// both.
				return null;
			}
			List<BirthdayVO> unsortedFriends;

			unsortedFriends = new ArrayList<BirthdayVO>();
			for (BirthdayVO b : FriendsListManager.getInstance().getCopySortedFriends()) {
				int trueYear = b.getYear();
				// The in-memory objects have their year changed for the calculation and restored
				// right after, before any filtering.
				b.setYear(cal.get(Calendar.YEAR));
				int dayDifference = Utils.getDayDifference(b);
				b.setYear(trueYear);
				if (dayDifference != 0) {
					if (dayDifference < 0)
						dayDifference = 365 + dayDifference;
					daysArray.add(dayDifference);
					unsortedFriends.add(b);
				}
			}

			return setupNearestDates(count, daysArray, unsortedFriends);
		}
	}

	/**
	 * Collects friends whose offset is zero. Unlike getFriendsWithNearestBirthday, the stored year
	 * is not replaced before comparing. Returns an empty list, never null, on both paths.
	 */
	public List<BirthdayVO> getFriendsWithTodayBirthday() {
		synchronized (sync) {
			List<BirthdayVO> result = new ArrayList<BirthdayVO>();
			if (_helper.isExist()) {
				SQLiteDatabase db = _helper.getWritableDatabase();
				Cursor cursor = db.query("friends", null, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					int appUserIdColIndex = cursor.getColumnIndex("user_id");
					int appIdColIndex = cursor.getColumnIndex("app_id");
					int nameColIndex = cursor.getColumnIndex("_name");
					int birthdayIndex = cursor.getColumnIndex("birthday");
					int sourceColIndex = cursor.getColumnIndex("source");
					int picUrlIndex = cursor.getColumnIndex("avatar");
					do {
						String bday = cursor.getString(birthdayIndex);
						if (bday != null) {
							BirthdayVO bd = new BirthdayVO();
							bd.setName(cursor.getString(nameColIndex));
							bd.setBirthDate(bday);
							bd.setOriginId(cursor.getLong(appUserIdColIndex));
							bd.setAppId(cursor.getString(appIdColIndex));
							bd.setSource(cursor.getString(sourceColIndex));
							bd.setUserPicURL(cursor.getString(picUrlIndex));

							if (Utils.getDayDifference(bd) == 0)
								result.add(bd);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.close();
				_helper.close();
				_helper = null;
				return result;
			}

			List<BirthdayVO> sortedFriends = FriendsListManager.getInstance().getCopySortedFriends();
			for (BirthdayVO b : sortedFriends)
				if (Utils.getDayDifference(b) == 0) {
					result.add(b);
				}

			return result;
		}
	}

	/**
	 * Collects friends whose birthday column is null. Returns null when the table has no rows and
	 * a possibly empty list otherwise; it opens the database without checking isExist.
	 */
	public List<BirthdayVO> getFriendsWithNoBirthday() {
		synchronized (sync) {

			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.query("friends", null, null, null, null, null, null);
			List<BirthdayVO> result = null;
			if (cursor.moveToFirst()) {
				int appUserIdColIndex = cursor.getColumnIndex("user_id");
				int appIdColIndex = cursor.getColumnIndex("app_id");
				int nameColIndex = cursor.getColumnIndex("_name");
				int birthdayIndex = cursor.getColumnIndex("birthday");
				int sourceColIndex = cursor.getColumnIndex("source");
				int picUrlIndex = cursor.getColumnIndex("avatar");
				result = new ArrayList<BirthdayVO>();
				do {
					String bday = cursor.getString(birthdayIndex);
					if (bday == null) {
						BirthdayVO bd = new BirthdayVO();
						bd.setBirthDate(bday);
						bd.setName(cursor.getString(nameColIndex));
						bd.setOriginId(cursor.getLong(appUserIdColIndex));
						bd.setAppId(cursor.getString(appIdColIndex));
						bd.setSource(cursor.getString(sourceColIndex));
						bd.setUserPicURL(cursor.getString(picUrlIndex));
						result.add(bd);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			_helper.close();
			_helper = null;
			return result;
		}
	}

	/**
	 * Selection sort over two parallel lists: for min(count, size) rounds it scans the remaining
	 * values for the smallest and moves that value and its friend out of the inputs into the
	 * result. Both lists must have the same length and share indices, and both are changed.
	 * Because the comparison is strict, ties go to the lowest index: values [30, 5, 5] with count
	 * 2 return the second friend, then the third.
	 */
	private List<BirthdayVO> setupNearestDates(int count, List<Integer> daysArray, List<BirthdayVO> unsortedFriends) {
		List<BirthdayVO> result = new ArrayList<BirthdayVO>();
		int totalFriends = daysArray.size();
		int i, j;
		for (i = 0, j = Math.min(totalFriends, count); i < j; ++i) {
			int smallestValue = Integer.MAX_VALUE;
			int smallestIndex = 0;
			for (int k = 0; k < totalFriends; ++k) {
				int currentVal = daysArray.get(k);
				if (currentVal < smallestValue && result.indexOf(unsortedFriends.get(k)) == -1) {
					smallestValue = currentVal;
					smallestIndex = k;
				}
			}
			// Removing from both lists at the same index keeps them aligned, and lowering
			// totalFriends keeps the inner scan within the shrunken lists.
			result.add(unsortedFriends.remove(smallestIndex));
			daysArray.remove(smallestIndex);
			--totalFriends;
		}

		return result;
	}

	/**
	 * Returns up to friendsQuantity friends who have a birthday, ordered by day of year from
	 * January rather than by distance from today. Each is also flagged when a card was sent within
	 * the last six months. A negative quantity gives an empty list; an empty table gives null.
	 */
	public List<BirthdayVO> getFriendsSortedByDate(int friendsQuantity) {
		synchronized (sync) {

			if (friendsQuantity < 0)
				return new ArrayList<BirthdayVO>();

			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);

			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.query("friends", null, null, null, null, null, null);

			long currentTime = cal.getTimeInMillis();
			cal.add(Calendar.MONTH, 6);
			// Length in milliseconds of the next six calendar months from now, so it varies with
			// the months it spans.
			long halfYearFuture = cal.getTimeInMillis() - currentTime;

			int currentDay = Utils.DAY_OF_YEAR;
			BirthdayVO bd = new BirthdayVO();
			List<BirthdayVO> result = null;
			if (cursor.moveToFirst()) {
				int appUserIdColIndex = cursor.getColumnIndex("user_id");
				int appIdColIndex = cursor.getColumnIndex("app_id");
				int nameColIndex = cursor.getColumnIndex("_name");
				int birthdayIndex = cursor.getColumnIndex("birthday");
				int sourceColIndex = cursor.getColumnIndex("source");
				int picUrlIndex = cursor.getColumnIndex("avatar");
				ArrayList<BirthdayVO> unsortedFriends = new ArrayList<BirthdayVO>();
				ArrayList<Integer> daysArray = new ArrayList<Integer>();
				int min = 365;
				do {
					String bday = cursor.getString(birthdayIndex);
					if (bday != null) {
						bd = new BirthdayVO();
						bd.setName(cursor.getString(nameColIndex));
						bd.setOriginId(cursor.getLong(appUserIdColIndex));
						bd.setBirthDate(bday);
						bd.setAppId(cursor.getString(appIdColIndex));
						// True when less than that six-month span has passed since
						// CategoriesManager's recorded send time for this app id.
						bd.setWasSentInSixMonthes(currentTime - CategoriesManager.getInstance().getTimeWhenCardSent(bd.getAppId()) < halfYearFuture);
						bd.setSource(cursor.getString(sourceColIndex));
						bd.setUserPicURL(cursor.getString(picUrlIndex));
						int trueYear = bd.getYear();
						bd.setYear(year);
						// dayOfTheYear is read while the year is the current one, so the sort key
						// is this year's day of year for the birthday; the true year is restored
						// afterwards.
						daysArray.add(bd.dayOfTheYear);
						bd.setYear(trueYear);
						unsortedFriends.add(bd);

						int dayDifference = currentDay - bd.dayOfTheYear;

						if (dayDifference < min && dayDifference >= 0) {
							min = dayDifference;
						}
					}
				} while (cursor.moveToNext());

				result = setupNearestDates(friendsQuantity, daysArray, unsortedFriends);
			}
			cursor.close();
			db.close();
			_helper.close();
			_helper = null;
			return result;
		}
	}

	/**
	 * Returns holidays whose start date falls on Utils.DAY_OF_YEAR; the end date is stored on the
	 * object but not used in the match. Without a database it filters the in-memory list for
	 * HolidayVO entries on that day.
	 */
	public List<HolidayVO> getTodayHoliday() {
		synchronized (sync) {

			List<HolidayVO> result = new ArrayList<HolidayVO>();
			if (_helper.isExist()) {
				SQLiteDatabase db = _helper.getWritableDatabase();
				Cursor cursor = db.query("holidays", null, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					int bDayIndex = cursor.getColumnIndex("holiday_start");
					int nameColIndex = cursor.getColumnIndex("_name");
					int idIndex = cursor.getColumnIndex("holiday_id");
					int endDateIndex = cursor.getColumnIndex("holiday_end");
					do {
						String endDate = cursor.getString(endDateIndex);
						String bday = cursor.getString(bDayIndex);
						HolidayVO bd = new HolidayVO();
						bd.setName(cursor.getString(nameColIndex));
						bd.setBirthDate(bday);
						bd.setEndDate(endDate);
						bd.setId(cursor.getInt(idIndex));
						if (Utils.DAY_OF_YEAR == bd.dayOfTheYear)
							result.add(bd);
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.close();
				_helper.close();
				_helper = null;
				return result;
			}

			List<BirthdayVO> sortedFriends = FriendsListManager.getInstance().getCopySortedFriends();

			for (BirthdayVO b : sortedFriends) {
				if (Utils.DAY_OF_YEAR == b.dayOfTheYear && b instanceof HolidayVO) {
					result.add((HolidayVO) b);
				}
			}
			return result;
		}
	}

	/**
	 * Replaces the whole friends table in one transaction: delete all rows, then insert each
	 * friend that is not a HolidayVO, using bound arguments instead of literal values.
	 */
	public void addFriends(List<BirthdayVO> friends) {

		synchronized (sync) {
			final int friendsCount = friends.size();
			SQLiteDatabase db = _helper.getWritableDatabase();
			// PUSH FRIENDS TO DB
			db.beginTransaction();
			db.execSQL("DELETE FROM friends");

			StringBuilder fullStatement;

			final int maxInsertsCount = 1;
			// With one insert per batch this runs friendsCount + 1 times; for 3 friends the ranges
			// are [0,1), [1,2), [2,3) and [3,3), and the last, empty one is skipped by the length
			// check below.
			final int executionIterations = 1 + friendsCount / maxInsertsCount;
			String birhdatbKey = "birthday";
			String userIdKey = "user_id";
			String app_idkey = "app_id";
			String source = "source";
			String name = "_name";
			for (int i = 0; i < executionIterations; ++i) {
				fullStatement = new StringBuilder();
				StringBuilder statement = new StringBuilder();
				StringBuilder values = new StringBuilder();
				List<Object> bindArgs = new ArrayList<Object>();
				String startPart = statement.append("INSERT INTO ").append("friends").append(" (").append(birhdatbKey).append(",").append(userIdKey)
						.append(",").append(app_idkey).append(",").append(source).append(",").append(name).append(") VALUES (").toString();
				for (int lim = Math.min(maxInsertsCount * (i + 1), friendsCount), j = maxInsertsCount * i; j < lim; ++j) {
					BirthdayVO f = friends.get(j);
					// Holidays share the input list type but are not written here; addHolidays
					// stores them.
					if (f instanceof HolidayVO)
						continue;
					values.append("?,?,?,?,?,");
					bindArgs.add((f.getYear() == -1 ? "0000" : f.getYear()) + "-" + f.getMonth() + "-" + f.getDay());
					bindArgs.add(String.valueOf(f.getOriginId()));
					bindArgs.add(String.valueOf(f.getAppId()));
					bindArgs.add(String.valueOf(f.getSource()));
					bindArgs.add(f.getName());
				}
				final int valuesLength = values.length();

				if (valuesLength == 0)
					continue;
				// removing the ","
				values = values.replace(valuesLength - 1, valuesLength, "");
				fullStatement.append(startPart).append(values).append(");");

				db.execSQL(fullStatement.toString(), bindArgs.toArray());				
			}
			// Marking the transaction successful before ending it commits the delete and all
			// inserts together.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			_helper.close();
			_helper = null;
		}
	}

	public void clearFriends() {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			// Removes every friend row in one statement without a transaction.
			db.execSQL("DELETE FROM friends");
			db.close();
			_helper.close();
			_helper = null;
		}
	}

	/**
	 * Returns the first row with this app_id, or null when none matches.
	 */
	public BirthdayVO getFriendById(String id) {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select * from friends where app_id=?", new String[] { id });
			BirthdayVO bd = null;
			if (cursor.moveToFirst()) {
				int appUserIdColIndex = cursor.getColumnIndex("user_id");
				int appIdColIndex = cursor.getColumnIndex("app_id");
				int nameColIndex = cursor.getColumnIndex("_name");
				int birthdayIndex = cursor.getColumnIndex("birthday");
				int sourceColIndex = cursor.getColumnIndex("source");
				int picUrlIndex = cursor.getColumnIndex("avatar");
				bd = new BirthdayVO();
				bd.setName(cursor.getString(nameColIndex));
				bd.setAppId(cursor.getString(appIdColIndex));
				bd.setSource(cursor.getString(sourceColIndex));
				bd.setUserPicURL(cursor.getString(picUrlIndex));

				String bday = cursor.getString(birthdayIndex);
				if (bday != null) {
					bd.setBirthDate(bday);
				}
				bd.setOriginId(cursor.getLong(appUserIdColIndex));
			}
			cursor.close();
			db.close();
			_helper.close();
			_helper = null;
			return bd;
		}
	}

	/**
	 * Puts birthdays to sync table
	 * 
	 * @param syncs
	 */
	public void putBirthdaysSync(List<SyncVO> syncs) {
		// Writes all entries as one multi-row INSERT inside a transaction. appId and id go in
		// unquoted; the hash is single-quoted with embedded quotes doubled, so a'b becomes 'a''b'.
		// The trailing comma becomes a semicolon, and an empty list runs no statement but still
		// commits.
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			db.beginTransaction();
			StringBuilder statement = new StringBuilder();
			statement.append("INSERT INTO ").append("contacts_sync").append(" (").append("user_id").append(",").append("contact_id").append(",")
					.append("hash").append(") VALUES ");
			for (SyncVO vkId : syncs) {
				statement.append("(").append(vkId.appId).append(",").append(vkId.id).append(",'").append(vkId.getHash().replace("'", "''")).append("'),");
			}
			if (!syncs.isEmpty()) {
				statement.replace(statement.length() - 1, statement.length(), ";");
				db.execSQL(statement.toString());
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			_helper.close();
			_helper = null;
		}
	}

	public void modifyBirthdaysSync(List<SyncVO> list) {
		// An empty list would leave an empty "IN ()" condition, which is not valid SQL.
		if (list.isEmpty())
			return;
		// Builds one UPDATE with a CASE on user_id, e.g. appIds 4 and 9 give "UPDATE contacts_sync
		// SET hash = CASE user_id WHEN 4 THEN 'x' WHEN 9 THEN 'y' END WHERE user_id IN (4,9);".
		// The IN clause matters because a CASE with no ELSE yields NULL, which would wipe the hash
		// of every unlisted row.
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			StringBuilder updateStatement = new StringBuilder();
			updateStatement.append("UPDATE ").append("contacts_sync").append(" SET ").append("hash").append(" = CASE ").append("user_id");
			StringBuilder condition = new StringBuilder();
			condition.append("(");
			for (SyncVO sync : list) {
				updateStatement.append(" WHEN ").append(sync.appId).append(" THEN '").append(sync.getHash().replace("'", "''")).append("'");
				condition.append(sync.appId).append(",");
			}
			// Drops the trailing comma after the last id before the list is closed.
			condition.setLength(condition.length() - 1);
			updateStatement.append(" END WHERE ").append("user_id").append(" IN ").append(condition.append(");"));
			db.execSQL(updateStatement.toString());
			_helper.close();
			_helper = null;
			db.close();
		}
	}

	/**
	 * Returns sync entries keyed by the integer contact_id, so duplicate ids keep the last row
	 * read. If the database cannot be opened it returns an empty array. The helper is not closed
	 * or cleared, so the instance can still be used.
	 */
	public SparseArray<SyncVO> getSyncBirthdays() {
		synchronized (sync) {
			SparseArray<SyncVO> result = new SparseArray<SyncVO>();
			SQLiteDatabase db;
			try {
				db = _helper.getReadableDatabase();
			} catch (Exception e) {
				return result;
			}
			Cursor cursor = db.query("contacts_sync", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				int vkIdIndex = cursor.getColumnIndex("contact_id");
				int phIdIndex = cursor.getColumnIndex("user_id");
				int hashIndex = cursor.getColumnIndex("hash");
				do {
					SyncVO sync = new SyncVO();
					sync.appId = cursor.getString(phIdIndex);
					sync.id = cursor.getInt(vkIdIndex);
					sync.setHash(cursor.getString(hashIndex));
					result.put(sync.id, sync);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return result;
		}
	}

	/**
	 * Deletes every sync row for this user_id.
	 */
	public void removeSyncBirthday(String appUserId) {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			db.delete("contacts_sync", "user_id=?", new String[] { appUserId });
			db.close();
			_helper.close();
			_helper = null;
		}
	}

	/**
	 * Replaces all holidays. The delete runs before beginTransaction, so it is committed on its
	 * own even if a later insert fails. Each element is cast to HolidayVO, so any other BirthdayVO
	 * in the list throws ClassCastException. The name is quoted with single quotes doubled.
	 */
	public void addHolidays(List<BirthdayVO> holidays) {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			db.execSQL("DELETE FROM holidays");
			db.beginTransaction();
			int holidaysCount = holidays.size();
			HolidayVO holiday;
			StringBuilder insertStatement;
			for (int i = 0; i < holidaysCount; ++i) {
				insertStatement = new StringBuilder();
				holiday = (HolidayVO) holidays.get(i);
				insertStatement.append("INSERT INTO ").append("holidays").append(" (").append("_name").append(",").append("holiday_start").append(",")
						.append("holiday_id").append(",").append("holiday_end").append(") VALUES (");
				insertStatement.append("'").append(holiday.getName().replace("'", "''")).append("'").append(",");
				// Start and end are both built from the same month and day with year "0000", so
				// every stored holiday ends on the day it starts.
				insertStatement.append("'").append("0000" + "-" + holiday.getMonth() + "-" + holiday.getDay()).append("'").append(",");
				insertStatement.append("'").append(holiday.getId()).append("'").append(",");
				insertStatement.append("'").append("0000" + "-" + holiday.getMonth() + "-" + holiday.getDay()).append("'")
						.append(");");
				db.execSQL(insertStatement.toString());
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			_helper.close();
			_helper = null;
		}
	}
}
