/*
 * Reads and writes the friends and holidays SQLite tables through a DBHelper and turns rows into
 * BirthdayVO or HolidayVO objects. Each method that opens the database closes the database and the
 * helper when it is done and sets _helper to null, so an instance can serve one such call and
 * callers create a new instance for each. Most of the methods hold a lock shared by all instances.
 * When the helper reports that the database does not exist, the queries for the nearest friends,
 * today's birthdays, all friends and today's holidays use FriendsListManager's sorted in-memory
 * list instead. The nearest-birthday and sorted-by-date queries both rank their rows with
 * setupNearestDates.
 */
package com.ixvelix.bday.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DBCommunicator {

	private DBHelper _helper;

	/**
	 * The lock is static, so the synchronized blocks exclude each other across every
	 * DBCommunicator instance, not only within one.
	 */
	private static Object sync = new Object();

	public DBCommunicator(Context context) {
		_helper = new DBHelper(context);
	}

	/**
	 * Deletes the rows whose app_id matches; if no row matches, nothing is deleted.
	 */
	public void removeFriend(String id) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		db.delete("friends", "app_id=?", new String[] { id });
		db.close();
		_helper.close();
		_helper = null;
	}

	/**
	 * Only the first matching row is read; the method returns null when no row has this app_id.
	 */
	public BirthdayVO getFriendById(String id) {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			String[] query = { id };
			Cursor cursor = db.rawQuery("select * from friends where app_id=?",
					query);
			BirthdayVO vo = null;
			if (cursor.moveToFirst()) {
				int idColIndex = cursor.getColumnIndex("user_id");
				int appIdColIndex = cursor.getColumnIndex("app_id");
				int nameColIndex = cursor.getColumnIndex("_name");
				int bdayColIndex = cursor.getColumnIndex("birthday");
				int sourceColIndex = cursor.getColumnIndex("source");
				int userIconColIndex = cursor.getColumnIndex("avatar");

				vo = new BirthdayVO();
				vo.setName(cursor.getString(nameColIndex));
				vo.setAppId(cursor.getString(appIdColIndex));
				vo.setSource(cursor.getString(sourceColIndex));
				vo.setUserPicURL(cursor.getString(userIconColIndex));
				String date = cursor.getString(bdayColIndex);

				// When the birthday column is null, the birth date is left unset rather than being
				// given null.
				if (date != null) {
					vo.setBirthDate(date);
				}
				vo.setOriginId(cursor.getLong(idColIndex));
			}

			cursor.close();
			db.close();
			_helper.close();
			_helper = null;

			return vo;
		}
	}

	/**
	 * Returns up to count friends ordered by the fewest days until their next birthday, leaving
	 * out anyone whose birthday is today. The database branch returns null when the table is
	 * empty.
	 */
	public List<BirthdayVO> getFriendsWithNearestBirthday(int count) {
		synchronized (sync) {
			List<BirthdayVO> data = null;
			Calendar today = Calendar.getInstance();
			List<Integer> differenceDays = new ArrayList<Integer>();
			if (!_helper.isExist()) {
				List<BirthdayVO> friends = FriendsListManager.getInstance().getSortedFriends();
				List<BirthdayVO> nearestFriends = new ArrayList<BirthdayVO>();
				for (BirthdayVO vo : friends) {
					int birthYear = vo.getYear();
					// The current year is set so that getDayDifference measures this year's
					// occurrence, and the birth year is then put back on the shared object.
					vo.setYear(today.get(Calendar.YEAR));
					int days = Utils.getDayDifference(vo);
					vo.setYear(birthYear);
					if (days == 0) {
						continue;
					}
					// A birthday that has already passed this year gives a negative difference,
					// and adding 365 moves it to next year, e.g. -10 becomes 355.
					if (days < 0) {
						days += 365;
					}
					differenceDays.add(days);
					nearestFriends.add(vo);
				}
				data = setupNearestDates(count, differenceDays, nearestFriends);
			} else {
				SQLiteDatabase db = _helper.getWritableDatabase();
				Cursor cursor = db.query("friends", null, null,
						null, null, null, null);
				if (cursor.moveToFirst()) {
					int idColIndex = cursor.getColumnIndex("user_id");
					int appIdColIndex = cursor.getColumnIndex("app_id");
					int nameColIndex = cursor.getColumnIndex("_name");
					int bdayColIndex = cursor.getColumnIndex("birthday");
					int sourceColIndex = cursor.getColumnIndex("source");
					int userIconColIndex = cursor
							.getColumnIndex("avatar");

					List<BirthdayVO> nearestBirthdaysData = new ArrayList<BirthdayVO>();
					BirthdayVO vo;
					do {
						String date = cursor.getString(bdayColIndex);
						// In a do-while loop, continue jumps to the moveToNext condition, so rows
						// without a birthday are skipped and the cursor still advances.
						if (date == null) {
							continue;
						}
						vo = new BirthdayVO();
						vo.setName(cursor.getString(nameColIndex));
						vo.setBirthDate(date);
						vo.setOriginId(cursor.getLong(idColIndex));
						vo.setAppId(cursor.getString(appIdColIndex));
						vo.setSource(cursor.getString(sourceColIndex));
						vo.setUserPicURL(cursor.getString(userIconColIndex));

						int birthYear = vo.getYear();
						vo.setYear(today.get(Calendar.YEAR));
						int days = Utils.getDayDifference(vo);
						if (days == 0) {
							continue;
						}
						if (days < 0) {
							days += 365;
						}
						differenceDays.add(days);
						vo.setYear(birthYear);

						nearestBirthdaysData.add(vo);

					} while (cursor.moveToNext());
					data = setupNearestDates(count, differenceDays,
							nearestBirthdaysData);
				}

				cursor.close();
				db.close();
				_helper.close();
				_helper = null;
			}

			return data;
		}
	}

	/**
	 * Runs count rounds; each round finds the entry with the smallest difference, removes it from
	 * both lists and appends it to the result, so the result is in ascending order and ties go to
	 * the lower index. Both input lists are changed. E.g. differences [30, 5, 200] with count 2
	 * first take 5, leaving [30, 200], and then take 30.
	 */
	private List<BirthdayVO> setupNearestDates(int count,
			List<Integer> differenceDays, List<BirthdayVO> friends) {
		List<BirthdayVO> data = new ArrayList<BirthdayVO>();
		int listSize = differenceDays.size();
		// A count larger than the list returns every entry, and a zero or negative count returns
		// an empty list.
		int forSize = Math.min(listSize, count);
		for (int j = 0; j < forSize; ++j) {
			int curMinValue = Integer.MAX_VALUE;
			int curNearestDateIndex = 0;
			for (int i = curNearestDateIndex; i < listSize; ++i) {
				if (differenceDays.get(i) < curMinValue
						&& data.indexOf(friends.get(i)) == -1) {
					curMinValue = differenceDays.get(i);
					curNearestDateIndex = i;
				}
			}
			data.add(friends.remove(curNearestDateIndex));
			differenceDays.remove(curNearestDateIndex);
			// listSize shrinks with each removal so that the inner loop stays within the shortened
			// lists.
			--listSize;
		}
		return data;
	}

	/**
	 * Returns only the friends whose birthday column is null, or null when the table has no rows
	 * at all.
	 */
	public List<BirthdayVO> getFriendsWithNoBirthday() {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.query("friends", null, null, null,
					null, null, null);
			List<BirthdayVO> data = null;
			if (cursor.moveToFirst()) {
				int idColIndex = cursor.getColumnIndex("user_id");
				int appIdColIndex = cursor.getColumnIndex("app_id");
				int nameColIndex = cursor.getColumnIndex("_name");
				int bdayColIndex = cursor.getColumnIndex("birthday");
				int sourceColIndex = cursor.getColumnIndex("source");
				int userIconColIndex = cursor.getColumnIndex("avatar");

				data = new ArrayList<BirthdayVO>();
				BirthdayVO vo;
				do {
					String date = cursor.getString(bdayColIndex);
					if (date == null) {
						vo = new BirthdayVO();
						vo.setBirthDate(date);
						vo.setName(cursor.getString(nameColIndex));
						vo.setOriginId(cursor.getLong(idColIndex));
						vo.setAppId(cursor.getString(appIdColIndex));
						vo.setSource(cursor.getString(sourceColIndex));
						vo.setUserPicURL(cursor.getString(userIconColIndex));
						data.add(vo);
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
			_helper.close();
			_helper = null;

			return data;
		}
	}

	public void clearFriends() {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			String header = "DELETE FROM friends";
			db.execSQL(header);

			db.close();
			_helper.close();
			_helper = null;
		}
	}

	/**
	 * Keeps the rows whose getDayDifference is zero. It returns an empty list rather than null,
	 * and its fallback branch returns before the database is opened.
	 */
	public List<BirthdayVO> getFriendsWithTodayBirthday() {
		synchronized (sync) {
			List<BirthdayVO> data = new ArrayList<BirthdayVO>();
			if (!_helper.isExist()) {
				List<BirthdayVO> friends = FriendsListManager.getInstance().getSortedFriends();
				for (BirthdayVO vo : friends) {
					if (Utils.getDayDifference(vo) == 0) {
						data.add(vo);
					}
				}
				return data;
			}
			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.query("friends", null, null, null,
					null, null, null);

			if (cursor.moveToFirst()) {
				int idColIndex = cursor.getColumnIndex("user_id");
				int appIdColIndex = cursor.getColumnIndex("app_id");
				int nameColIndex = cursor.getColumnIndex("_name");
				int bdayColIndex = cursor.getColumnIndex("birthday");
				int sourceColIndex = cursor.getColumnIndex("source");
				int userIconColIndex = cursor.getColumnIndex("avatar");

				BirthdayVO vo;
				do {
					String date = cursor.getString(bdayColIndex);
					if (date == null) {
						continue;
					}
					vo = new BirthdayVO();
					vo.setName(cursor.getString(nameColIndex));
					vo.setBirthDate(date);
					vo.setOriginId(cursor.getLong(idColIndex));
					vo.setAppId(cursor.getString(appIdColIndex));
					vo.setSource(cursor.getString(sourceColIndex));
					vo.setUserPicURL(cursor.getString(userIconColIndex));

					if (Utils.getDayDifference(vo) == 0) {
						data.add(vo);
					}

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
			_helper.close();

			_helper = null;

			return data;

		}
	}

	/**
	 * Counts rows by loading the whole table, so rows with or without a birthday are all counted.
	 */
	public int getFriendsCount() {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.query("friends", null, null, null,
					null, null, null);

			int count = cursor.getCount();

			cursor.close();
			db.close();
			_helper.close();
			_helper = null;

			return count;
		}
	}

	/**
	 * A negative count returns an empty list and an empty table returns null. Otherwise up to
	 * count friends who have a birthday are returned in ascending order of day of the year,
	 * starting from January rather than from today.
	 */
	public List<BirthdayVO> getFriendsSortedByDate(int count) {
		synchronized (sync) {
			List<BirthdayVO> data = null;
			if (count < 0) {
				data = new ArrayList<BirthdayVO>();
				return data;
			}

			Calendar now = Calendar.getInstance();

			int currentYear = now.get(Calendar.YEAR);
			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.query("friends", null, null, null,
					null, null, null);
			long today = now.getTimeInMillis();
			// sixMonth is the length, in milliseconds, of the six calendar months starting now.
			now.add(Calendar.MONTH, 6);
			long sixMonth = now.getTimeInMillis() - today;
			int minDayDifference = 365;
			int currentDay = Utils.DAY_OF_YEAR;
			BirthdayVO minBirthday = new BirthdayVO();

			if (cursor.moveToFirst()) {
				int idColIndex = cursor.getColumnIndex("user_id");
				int appIdColIndex = cursor.getColumnIndex("app_id");
				int nameColIndex = cursor.getColumnIndex("_name");
				int bdayColIndex = cursor.getColumnIndex("birthday");
				int sourceColIndex = cursor.getColumnIndex("source");
				int userIconColIndex = cursor.getColumnIndex("avatar");

				data = new ArrayList<BirthdayVO>();
				BirthdayVO vo;
				List<Integer> differenceDays = new ArrayList<Integer>();
				do {
					String date = cursor.getString(bdayColIndex);
					if (date == null) {
						continue;
					}
					vo = new BirthdayVO();
					vo.setName(cursor.getString(nameColIndex));
					vo.setOriginId(cursor.getLong(idColIndex));
					vo.setBirthDate(date);
					vo.setAppId(cursor.getString(appIdColIndex));

					long time = CategoriesManager.getInstance()
							.getTimeWhenCardSent(vo.getAppId());
					// A friend is flagged when the last card to this app id was sent less than
					// sixMonth ago, e.g. two months before today.
					vo.setWasSentInSixMonthes(today - time < sixMonth);
					vo.setSource(cursor.getString(sourceColIndex));
					vo.setUserPicURL(cursor.getString(userIconColIndex));
					int savedYear = vo.getYear();
					// dayOfTheYear is read while the current year is set, and the birth year is
					// restored afterwards.
					vo.setYear(currentYear);

					differenceDays.add(vo.dayOfTheYear);

					vo.setYear(savedYear);

					data.add(vo);
					int difference = currentDay - vo.dayOfTheYear;
					if (difference < minDayDifference && difference >= 0) {
						minDayDifference = difference;
					}
				} while (cursor.moveToNext());
				// differenceDays holds day-of-year numbers rather than distances, so the earliest
				// calendar dates win, e.g. day 40 comes before day 300.
				data = setupNearestDates(count, differenceDays, data);
			}

			cursor.close();
			db.close();
			_helper.close();
			_helper = null;

			return data;
		}
	}

	/**
	 * Runs without the lock. Rows are keyed by user_id, so when an id repeats the last row read is
	 * kept. Rows without a birthday are included.
	 */
	public LongSparseArray<BirthdayVO> getAllFriends() {
		if (!_helper.isExist()) {
			List<BirthdayVO> friends = FriendsListManager.getInstance().getSortedFriends();
			LongSparseArray<BirthdayVO> data = new LongSparseArray<BirthdayVO>();
			for (BirthdayVO friend: friends) {
				data.put(friend.getOriginId(), friend);
			}
			return data;
		}
		SQLiteDatabase db = _helper.getReadableDatabase();
		Cursor cursor = db.query("friends", null, null, null, null,
				null, null);

		BirthdayVO vo;
		LongSparseArray<BirthdayVO> data = new LongSparseArray<BirthdayVO>();
		if (cursor.moveToFirst()) {
			int idColIndex = cursor.getColumnIndex("user_id");
			int appIdColIndex = cursor.getColumnIndex("app_id");
			int nameColIndex = cursor.getColumnIndex("_name");
			int bdayColIndex = cursor.getColumnIndex("birthday");
			int sourceColIndex = cursor.getColumnIndex("source");
			int userIconColIndex = cursor.getColumnIndex("avatar");
			do {
				String date = cursor.getString(bdayColIndex);

				vo = new BirthdayVO();
				vo.setName(cursor.getString(nameColIndex));
				if (date != null) {
					vo.setBirthDate(date);
				}

				vo.setSource(cursor.getString(sourceColIndex));
				vo.setUserPicURL(cursor.getString(userIconColIndex));
				vo.setOriginId(cursor.getLong(idColIndex));
				vo.setAppId(cursor.getString(appIdColIndex));
				data.put(vo.getOriginId(), vo);

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		_helper.close();
		_helper = null;
		return data;
	}

	public void addFriend(BirthdayVO vo) {
		SQLiteDatabase db = _helper.getWritableDatabase();

		StringBuilder builder_user = new StringBuilder();
		ContentValues values_user = new ContentValues();
		// The birthday is stored as year-month-day without zero padding, and an unknown year of -1
		// is stored as 0000; e.g. year -1, month 3 and day 7 give 0000-3-7. The avatar column is
		// not written.
		values_user.put(
				"birthday",
				builder_user
						.append(vo.getYear() == -1 ? "0000" : vo.getYear())
						.append("-").append(vo.getMonth()).append("-")
						.append(vo.getDay()).toString());
		values_user.put("user_id", vo.getOriginId());
		values_user.put("app_id", vo.getAppId());
		values_user.put("source", vo.getSource());
		values_user.put("_name", vo.getName());
		db.insert("friends", null, values_user);

		_helper.close();

		_helper = null;
		db.close();
	}

	/**
	 * Rewrites the row with the same app_id, using addFriend's birthday format; if no row matches,
	 * nothing changes.
	 */
	public void modifyFriend(BirthdayVO vo) {

		SQLiteDatabase db = _helper.getWritableDatabase();

		StringBuilder builder_user = new StringBuilder();
		ContentValues values_user = new ContentValues();
		values_user.put(
				"birthday",
				builder_user
						.append(vo.getYear() == -1 ? "0000" : vo.getYear())
						.append("-").append(vo.getMonth()).append("-")
						.append(vo.getDay()).toString());
		values_user.put("user_id", vo.getOriginId());
		values_user.put("app_id", vo.getAppId());
		values_user.put("source", vo.getSource());
		values_user.put("_name", vo.getName());
		db.update("friends", values_user, "app_id=?", new String[]{vo.getAppId()});

		_helper.close();

		_helper = null;
		db.close();
	}

	public void removeFriend(BirthdayVO vo) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		db.delete("friends", "app_id=?", new String[]{vo.getAppId()});

		_helper.close();

		_helper = null;
		db.close();
	}

	/**
	 * Replaces the whole friends table with users inside one transaction. An empty list returns
	 * early and leaves the table unchanged.
	 */
	public void addFriends(List<BirthdayVO> users) {
		synchronized (sync) {

			int length = users.size();
			if (length == 0) {
				return;
			}
			SQLiteDatabase db = _helper.getWritableDatabase();

			String header = "DELETE FROM friends";
			// The table is wiped before the new rows are written, inside the same transaction.
			db.beginTransaction(); // manually start it
			db.execSQL(header);

			// With one record per statement, maxRecords is length + 1, e.g. 3 users give 4 passes.
			// The last pass finds i >= length, builds no values and is skipped.
			final int maxSqlVars = 1; // records per insert statement
			int maxRecords = length / maxSqlVars + 1; // number of insert statements

			for (int iY = 0; iY < maxRecords; iY++) { // loop through and insert
														// each one
				StringBuilder sql = new StringBuilder();
				StringBuilder sqlHeaders = new StringBuilder(); // overwritten
																// each time
				StringBuilder sqlBinds = new StringBuilder(); // overwritten each
																// time
				sqlHeaders.append("INSERT INTO ").append("friends")
						.append(" (").append("birthday").append(",")
						.append("user_id").append(",").append("app_id").append(",")
						.append("source").append(",")
						.append("_name").append(") VALUES (");
				for (int i = (iY * maxSqlVars); i < ((iY + 1) * maxSqlVars); i++) { // insert
																					// batch
																					// of
																					// records
					if (i >= length) {
						break;
					}
					BirthdayVO user = users.get(i);
					// HolidayVO entries are never written to the friends table.
					if (user instanceof HolidayVO) {
						continue;
					}
					int month = user.getMonth();
					int day = user.getDay();
					// The values are placed directly in the SQL text, so every single quote in the
					// app id, source and name is doubled. A null app id or source is written as
					// the text null.
					sqlBinds.append("'").append(user.getYear() == -1 ? "0000" : user.getYear())
							.append("-").append(month).append("-")
							.append(day).append("','")
							.append(user.getOriginId()).append("','")
							.append(String.valueOf(user.getAppId()).replace("'", "''")).append("','")
							.append(String.valueOf(user.getSource()).replace("'", "''")).append("','");
					String name = user.getName();
					name = name.replace("'", "''");
					sqlBinds.append(name)
							.append("',");
				}
				// binds is empty when the pass skipped a HolidayVO or ran past the end of the
				// list, and in that case no statement runs.
				int binds = sqlBinds.length();
				if (binds == 0) {
					continue;
				}
				sqlBinds = sqlBinds.replace(binds - 1, binds, // remove last
																// comma
					"");
				sql.append(sqlHeaders).append(sqlBinds).append(");"); // concat
																		// both
																		// parts
																		// of
																		// the
																		// string
																		// and
																		// execute
				db.execSQL(sql.toString());
			}

			db.setTransactionSuccessful(); // set your transaction
										// as complete
			db.endTransaction(); // end (or if not successful,
									// rollback)
			db.close();
			_helper.close();
			_helper = null;
		}
	}

	/**
	 * Replaces the holidays table. Every element must be a HolidayVO, or the cast throws. The
	 * start and end dates are both written as 0000-month-day.
	 */
	public void addHolidays(List<BirthdayVO> holidays) {
		synchronized (sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();

			String header = "DELETE FROM holidays";
			// This delete runs before beginTransaction, so it is committed on its own, outside the
			// insert transaction.
			db.execSQL(header);

			db.beginTransaction();

			int length = holidays.size();
			for (int i = 0; i < length; ++i) {
				HolidayVO holiday = (HolidayVO) holidays.get(i);

				String query = "INSERT INTO holidays (_name,holiday_start,holiday_id,holiday_end) VALUES ";
				StringBuilder query_builder = new StringBuilder(query);
				String name = holiday.getName();
				name = name.replace("'", "''");
				query_builder.append("('").append(name).append("','").append("0000")
						.append("-").append(holiday.getMonth()).append("-")
						.append(holiday.getDay()).append("','")
						.append(holiday.getId()).append("','").append("0000")
						.append("-").append(holiday.getMonth()).append("-")
						.append(holiday.getDay()).append("');");

				query = query_builder.toString();
				db.execSQL(query);
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			db.close();
			_helper.close();
			_helper = null;
		}
	}

	/**
	 * Returns the holidays whose dayOfTheYear equals Utils.DAY_OF_YEAR, so that field must already
	 * hold today's value, as the widget adapter sets it before its query. The result is empty
	 * rather than null when nothing matches.
	 */
	public List<HolidayVO> getTodayHoliday() {
		synchronized (sync) {
			List<HolidayVO> holidays = new ArrayList<HolidayVO>();
			if (!_helper.isExist()) {
				List<BirthdayVO> items = FriendsListManager.getInstance().getSortedFriends();
				for (BirthdayVO friend: items) {
					if (Utils.DAY_OF_YEAR == friend.dayOfTheYear && friend instanceof HolidayVO) {
						HolidayVO holiday = (HolidayVO) friend;
						holidays.add(holiday);
					}
				}
				return holidays;
			}
			SQLiteDatabase db = _helper.getWritableDatabase();
			Cursor cursor = db.query("holidays", null, null, null,
					null, null, null);

			if (cursor.moveToFirst()) {
				int startDateColIndex = cursor.getColumnIndex("holiday_start");
				int holidayColIndex = cursor.getColumnIndex("_name");
				int holidayIdColIndex = cursor.getColumnIndex("holiday_id");
				int endDateColIndex = cursor.getColumnIndex("holiday_end");

				do {
					String endDate = cursor.getString(endDateColIndex);
					String startDate = cursor.getString(startDateColIndex);

					HolidayVO holiday = new HolidayVO();
					holiday.setName(cursor.getString(holidayColIndex));
					holiday.setBirthDate(startDate);
					holiday.setEndDate(endDate);
					holiday.setId(cursor.getInt(holidayIdColIndex));

					if (Utils.DAY_OF_YEAR == holiday.dayOfTheYear) {
						holidays.add(holiday);
					}

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
			_helper.close();

			_helper = null;
			return holidays;

		}
	}
	
	/**
	 * Overwrites the row whose app_id equals the JSON id, and _name is first_name and last_name
	 * joined by a space. A missing key throws a JSONException, which is logged, and the database
	 * is still closed in finally.
	 */
	public void updateFriend(JSONObject friendJS) {
		synchronized (sync) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = _helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				String appId = friendJS.getString("id");
				values.put("birthday", friendJS.getString("birthday"));
				values.put("user_id", friendJS.getString("object_id"));
				values.put("app_id", appId);
				values.put("source", friendJS.getString("source"));
				values.put("_name", friendJS.getString("first_name")+" "+friendJS.getString("last_name"));
				db.update("friends", values, "app_id=?", new String[]{appId});
			} catch (Exception e) {
				Logger.log("Failed to update db", e);
			} finally {
				// _helper is closed and set to null only if the database was opened; if
				// getWritableDatabase threw, the helper stays set.
				if (db != null) {
					db.close();
					_helper.close();
					_helper = null;
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
