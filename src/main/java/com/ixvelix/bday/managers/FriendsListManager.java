/*
 * Keeps one shared in-memory copy of birthdays, holidays, celebrities, blocklist and phone
 * contacts, and rebuilds the timeline after every change by merging holidays and friends into a
 * fresh list ordered by sortKey. Add, modify and remove change _friends under the instance lock
 * and re-sort at once. When the user is signed in, they then call ServerCommunicator, whose
 * callback writes the result to the local DB or undoes the change. requestStarted and
 * requestFinished count calls in flight, so end-of-sync listeners run when that count drops to
 * zero. init must run before getContacts can read anything.
 */
package com.ixvelix.bday.managers;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.LongSparseArray;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.DBCommunicator;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.BlocklistItemVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the friends (birthdays), holidays, celebrities, blocklist and cached contacts in memory.
 * The sorted list is the timeline: belated events of the last 31 days first (oldest first), then
 * today's events and the upcoming ones by days left. Adds, edits and removals are applied here at
 * once and sent to the server in the background; isAllFriendsSynchronised tells when they are done.
 */
public class FriendsListManager {

	/**
	 * Created eagerly, so every caller shares one instance, and every method that touches the
	 * lists locks on it.
	 */
	private static final FriendsListManager _instance = new FriendsListManager();

	private Context _context;
	/**
	 * Birthdays only; holidays live in _holidays and meet them only in the merged list that sort
	 * builds.
	 */
	private ArrayList<BirthdayVO> _friends = new ArrayList<>();
	private ArrayList<BirthdayVO> _holidays = new ArrayList<>();
	/**
	 * Only ever replaced by sort and never changed in place, so a list handed out earlier by
	 * getSortedFriends keeps its old content.
	 */
	private ArrayList<BirthdayVO> _sortedFriends = new ArrayList<>();
	private List<CelebrityVO> _celebrities = new ArrayList<>();
	private List<BlocklistItemVO> _blocklist = new ArrayList<>();
	/**
	 * Null until a read with a context and permission is done; after that, the cached result is
	 * returned.
	 */
	private LongSparseArray<BirthdayVO> _contacts;
	/**
	 * Filled together with _contacts; two contacts with the same md hash overwrite each other, and
	 * the last one read wins.
	 */
	private HashMap<String, BirthdayVO> _contactsMdHashKeyed = new HashMap<>();
	/**
	 * Facebook friends without a month, replaced as a whole by cacheFacebookFriends.
	 */
	private LongSparseArray<BirthdayVO> _fbFriendsWoInfo = new LongSparseArray<>();

	/**
	 * These three lists record the edits made since the last clearEditResults, whether or not the
	 * server took them.
	 */
	private ArrayList<BirthdayVO> _addedFriends = new ArrayList<>();
	private ArrayList<BirthdayVO> _modifiedFriends = new ArrayList<>();
	private ArrayList<BirthdayVO> _deletedFriends = new ArrayList<>();
	private ArrayList<ILoadListener> _endSyncListeners = new ArrayList<>();
	/**
	 * Server calls from the queue methods that have not answered yet; when it reaches zero,
	 * requestFinished runs the end-of-sync listeners.
	 */
	private int _pendingRequests = 0;
	/**
	 * Only counts adds actually sent, so friends that stay local are not included.
	 */
	private int _addingFriends = 0;

	private FriendsListManager() {}

	public static FriendsListManager getInstance() {
		return _instance;
	}

	/**
	 * Keeps the application context, used to read the phone contacts and to store edits.
	 */
	public void init(Context context) {
		// The application context is kept so the singleton never holds on to an activity.
		_context = context.getApplicationContext();
	}

	//------------------------ timeline

	/**
	 * Days since the event this year, 0 today, 1..31 for belated ones.
	 */
	private static int daysAgo(BirthdayVO event) {
		// Adding MAX_DAYS_IN_YEAR before the modulo keeps the result non-negative: with today 100,
		// an event on day 95 gives 5, and one on day 110 gives N-10, where N is MAX_DAYS_IN_YEAR.
		return (Utils.DAY_OF_YEAR - event.dayOfTheYear + Utils.MAX_DAYS_IN_YEAR) % Utils.MAX_DAYS_IN_YEAR;
	}

	/**
	 * Sort key of the timeline: -31..-1 for belated events, 0 today, then days left. Entries
	 * without a date go last.
	 */
	private static int sortKey(BirthdayVO event) {
		// A month of -1 marks an entry with no date.
		if (event.getMonth() == -1) return Integer.MAX_VALUE;
		int ago = daysAgo(event);
		// With today 100, day 95 gives ago 5 and key -5, day 100 gives key 0, and day 110 gives
		// ago N-10, outside the belated window, so key (N-(N-10))%N = 10; events further back than
		// MAX_BELATED_DAYS count as next year's.
		return ago > 0 && ago <= Utils.MAX_BELATED_DAYS ? -ago : (Utils.MAX_DAYS_IN_YEAR - ago) % Utils.MAX_DAYS_IN_YEAR;
	}

	private static int daysLeft(BirthdayVO event) {
		// The modulo turns today (ago 0) into 0 rather than N.
		return (Utils.MAX_DAYS_IN_YEAR - daysAgo(event)) % Utils.MAX_DAYS_IN_YEAR;
	}

	private synchronized void sort() {
		// Holidays go in first; Collections.sort is stable, so a holiday stays ahead of a friend
		// on the same day.
		ArrayList<BirthdayVO> sorted = new ArrayList<>(_holidays);
		sorted.addAll(_friends);
		Collections.sort(sorted, new Comparator<BirthdayVO>() {
			@Override
			public int compare(BirthdayVO a, BirthdayVO b) {
				return Integer.compare(sortKey(a), sortKey(b));
			}
		});
		// Assigned only once fully sorted, so readers never see a list that is half done.
		_sortedFriends = sorted;
	}

	public synchronized void setSortedFriends(ArrayList<BirthdayVO> friends) {
		_friends = new ArrayList<>();
		for (BirthdayVO friend : friends) {
			// Holidays are dropped here because setHolidays supplies them; keeping them would list
			// them twice.
			if (!(friend instanceof HolidayVO)) _friends.add(friend);
		}
		sort();
	}

	public synchronized void setHolidays(List<? extends BirthdayVO> holidays) {
		// Copied, so later changes to the caller's list do not reach the timeline.
		_holidays = new ArrayList<>(holidays);
		sort();
	}

	public synchronized boolean isAnyHolidayExists() {
		return _holidays.size() > 0;
	}

	/**
	 * The live timeline list (friends and holidays); callers clone it before changing it.
	 */
	public synchronized ArrayList<BirthdayVO> getSortedFriends() {
		return _sortedFriends;
	}

	public synchronized ArrayList<BirthdayVO> getCopySortedFriends() {
		// Shallow copy: the list is new, but the events are the same objects.
		return new ArrayList<>(_sortedFriends);
	}

	/**
	 * Friends only (no holidays), by name, for the manage-birthdays screen.
	 */
	public synchronized ArrayList<BirthdayVO> getCopySortedFriendsForManaging() {
		ArrayList<BirthdayVO> res = new ArrayList<>(_friends);
		Collections.sort(res, new Comparator<BirthdayVO>() {
			@Override
			public int compare(BirthdayVO a, BirthdayVO b) {
				// String.valueOf turns a null name into "null", so nameless friends are sorted
				// under that word instead of throwing.
				return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		});
		return res;
	}

	/**
	 * Index of the first event of today or later in the timeline, i.e. the number of belated ones.
	 */
	public synchronized int getDefaultIndex() {
		int i = 0;
		while (i < _sortedFriends.size() && sortKey(_sortedFriends.get(i)) < 0) i++;
		return i;
	}

	public synchronized List<BirthdayVO> getTodayEvents() {
		ArrayList<BirthdayVO> res = new ArrayList<>();
		for (BirthdayVO event : _sortedFriends) {
			// Undated entries are skipped even if their dayOfTheYear happens to match today.
			if (event.getMonth() != -1 && event.dayOfTheYear == Utils.DAY_OF_YEAR) res.add(event);
		}
		return res;
	}

	public synchronized int getTodayHolidays() {
		int count = 0;
		for (BirthdayVO event : getTodayEvents()) if (event instanceof HolidayVO) count++;
		return count;
	}

	public synchronized int getFriendsCountWithTodayBirthday() {
		// Friends are counted as today's events minus today's holidays, which calls getTodayEvents
		// twice.
		return getTodayEvents().size() - getTodayHolidays();
	}

	public synchronized List<CelebrityVO> getTodayCelebrities() {
		ArrayList<CelebrityVO> res = new ArrayList<>();
		for (CelebrityVO celebrity : _celebrities) if (celebrity.dayOfTheYear == Utils.DAY_OF_YEAR) res.add(celebrity);
		return res;
	}

	/**
	 * Up to count events after today (friends and holidays), nearest first, as copies: the widgets
	 * set year 1 on what they format.
	 */
	public List<BirthdayVO> getNearestEvents(int count) {
		// The list is copied under the lock, and the filtering then runs on that copy.
		return nearest(getCopySortedFriends(), count);
	}

	public List<BirthdayVO> getNearestHolidays(int count) {
		synchronized (this) {
			return nearest(new ArrayList<>(_holidays), count);
		}
	}

	private static List<BirthdayVO> nearest(ArrayList<BirthdayVO> events, int count) {
		ArrayList<BirthdayVO> res = new ArrayList<>();
		// daysLeft > 0 leaves out today's events; belated ones have daysLeft close to N, so they
		// sort last.
		for (BirthdayVO event : events) if (event.getMonth() != -1 && daysLeft(event) > 0) res.add(event);
		Collections.sort(res, new Comparator<BirthdayVO>() {
			@Override
			public int compare(BirthdayVO a, BirthdayVO b) {
				return Integer.compare(daysLeft(a), daysLeft(b));
			}
		});
		ArrayList<BirthdayVO> copies = new ArrayList<>();
		// A count of 0 gives an empty list, and a count above the number of matches returns them
		// all.
		for (BirthdayVO event : res.subList(0, Math.min(count, res.size()))) copies.add(copyOf(event));
		return copies;
	}

	/** A copy of the event for a widget, its avatar (that clone leaves out) included. */
	public static BirthdayVO copyOf(BirthdayVO event) {
		BirthdayVO copy = event.clone();
		copy.setAvatar(event.getAvatar());
		return copy;
	}

	//------------------------ lookups

	public synchronized BirthdayVO findFriendById(String appId) {
		// A null id returns null without scanning.
		if (appId == null) return null;
		// The first match in list order wins.
		for (BirthdayVO friend : _friends) if (appId.equals(friend.getAppId())) return friend;
		return null;
	}

	public synchronized BirthdayVO findFriendByOriginId(long originId) {
		for (BirthdayVO friend : _friends) if (friend.getOriginId() == originId) return friend;
		return null;
	}

	public synchronized BirthdayVO findFriendByName(String name) {
		// A null name argument matches no one, because equalsIgnoreCase(null) is false.
		for (BirthdayVO friend : _friends) if (friend.getName() != null && friend.getName().equalsIgnoreCase(name)) return friend;
		return null;
	}

	/**
	 * A widget or notification names an event by origin id (-1 if none) and name.
	 */
	public synchronized BirthdayVO findEventByIdOrName(long id, String name) {
		// A match on origin id wins over a name match, even one earlier in the list; an id of -1
		// skips this pass.
		for (BirthdayVO event : _sortedFriends) if (id != -1 && event.getOriginId() == id) return event;
		// Case-sensitive, unlike findFriendByName.
		for (BirthdayVO event : _sortedFriends) if (event.getName() != null && event.getName().equals(name)) return event;
		return null;
	}

	public boolean isFriendAlreadyExists(long originId) {
		return findFriendByOriginId(originId) != null;
	}

	/**
	 * Same name and same day and month; a year counts only when both know it.
	 */
	public boolean isItSameFriend(BirthdayVO friend, BirthdayVO other) {
		// A year below 1900 counts as unknown: 1990 against 0 matches, but 1990 against 1991 does
		// not.
		return friend.getMdHash().equalsIgnoreCase(other.getMdHash())
				&& (friend.getYear() < 1900 || other.getYear() < 1900 || friend.getYear() == other.getYear());
	}

	//------------------------ celebrities and blocklist

	public synchronized List<CelebrityVO> getCelebrities() {
		// The stored list is returned as is, so callers share it.
		return _celebrities;
	}

	public synchronized void setCelebrities(List<CelebrityVO> celebrities) {
		// The caller's list is kept by reference, not copied.
		_celebrities = celebrities;
	}

	public synchronized void clearCelebrities() {
		_celebrities = new ArrayList<>();
	}

	public synchronized CelebrityVO findCelebrityById(int id) {
		for (CelebrityVO celebrity : _celebrities) if (celebrity.getId() == id) return celebrity;
		return null;
	}

	public synchronized List<BlocklistItemVO> getBlocklist() {
		return _blocklist;
	}

	public synchronized void setBlocklist(List<BlocklistItemVO> blocklist) {
		_blocklist = blocklist;
	}

	public synchronized void clearBlocklist() {
		_blocklist = new ArrayList<>();
	}

	/**
	 * A removed birthday is blocked by name, day and month, so imports do not bring it back.
	 */
	public synchronized boolean isBlocked(BirthdayVO friend) {
		// Nameless entries are never blocked.
		if (friend.getName() == null) return false;
		for (BlocklistItemVO item : _blocklist) {
			try {
				// An exception from one item is logged and that item skipped, so a bad entry does
				// not stop the check.
				if (item.getMdHash().equalsIgnoreCase(friend.getMdHash())) return true;
			} catch (Exception e) {
				Logger.log("Bad blocklist date " + item.getBirthday(), e);
			}
		}
		return false;
	}

	//------------------------ contacts

	/**
	 * Phone contacts by contact id, read once READ_CONTACTS is granted.
	 */
	public synchronized LongSparseArray<BirthdayVO> getContacts() {
		// Once read, the result is kept, even when a failed query left it empty or partial.
		if (_contacts != null) return _contacts;
		LongSparseArray<BirthdayVO> contacts = new LongSparseArray<>();
		// Without a context or the permission, an empty list is returned but not cached, so a call
		// after the permission is granted reads the contacts.
		if (_context == null || _context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			return contacts;
		}
		try {
			// The first query collects birthday rows by contact id; a contact with several
			// birthday rows keeps the last one read.
			Cursor cursor = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Event.START_DATE },
					ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=?",
					new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) }, null);
			LongSparseArray<String> dates = new LongSparseArray<>();
			while (cursor.moveToNext()) dates.put(cursor.getLong(0), cursor.getString(1));
			cursor.close();
			// The second query reads every contact; those with no birthday row get a null date,
			// which is not parsed.
			cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI }, null, null, null);
			while (cursor.moveToNext()) {
				// Contacts without a display name are skipped.
				if (cursor.getString(1) == null) continue;
				BirthdayVO contact = new BirthdayVO();
				contact.setName(cursor.getString(1).trim());
				contact.setSource(BirthdayVO.SOURCE_ANDROID_CONTACT);
				contact.setOriginId(cursor.getLong(0));
				contact.setUserPicURL(cursor.getString(2));
				contact.setUnparseableDate(dates.get(contact.getOriginId()));
				if (contact.getUnparseableDate() != null) contact.parseDate();
				contacts.put(contact.getOriginId(), contact);
				_contactsMdHashKeyed.put(contact.getMdHash(), contact);
			}
			cursor.close();
		} catch (Exception e) {
			// On any failure, the contacts read so far are still cached below.
			Logger.log("Failed to read contacts", e);
		}
		_contacts = contacts;
		return _contacts;
	}

	public synchronized Map<String, BirthdayVO> getContactsMdHashKeyed() {
		// Called only to make sure the map has been filled.
		getContacts();
		return _contactsMdHashKeyed;
	}

	/**
	 * Contacts and Facebook friends with no birthday that are not friends yet, by origin id.
	 */
	public synchronized LongSparseArray<BirthdayVO> getContactsWoInfo() {
		LongSparseArray<BirthdayVO> res = new LongSparseArray<>();
		LongSparseArray<BirthdayVO> contacts = getContacts();
		// Contacts come first; a Facebook friend with the same origin id replaces the contact in
		// the result.
		for (LongSparseArray<BirthdayVO> list : new LongSparseArray[] { contacts, _fbFriendsWoInfo }) {
			for (int i = 0; i < list.size(); i++) {
				BirthdayVO vo = list.valueAt(i);
				// Kept only if it has no date, is not a friend yet and is not blocked.
				if (vo.getMonth() == -1 && !isFriendAlreadyExists(vo.getOriginId()) && !isBlocked(vo)) res.put(vo.getOriginId(), vo);
			}
		}
		return res;
	}

	/**
	 * Refreshes the Facebook friends that have no birthday yet (for the "add a birthday" banner).
	 */
	public void cacheFacebookFriends() {
		ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
		// Only for a Facebook sign-in with a live token; otherwise the cached set stays as it was.
		if (!(provider instanceof FacebookProvider) || AccessToken.getCurrentAccessToken() == null) return;
		((FacebookProvider) provider).requestForFriends(new ILoadListener() {
			@Override
			public void onLoadComplete(Object data) {
				// A null result keeps the previous set.
				if (data == null) return;
				LongSparseArray<BirthdayVO> woInfo = new LongSparseArray<>();
				for (BirthdayVO friend : (ArrayList<BirthdayVO>) data) if (friend.getMonth() == -1) woInfo.put(friend.getOriginId(), friend);
				synchronized (FriendsListManager.this) {
					// Swapped in whole under the lock, so readers see either the old set or the
					// new one.
					_fbFriendsWoInfo = woInfo;
				}
			}
		});
	}

	//------------------------ edit queues

	public synchronized ArrayList<BirthdayVO> getAddedFriends() {
		// The live list is returned, not a copy.
		return _addedFriends;
	}

	public synchronized ArrayList<BirthdayVO> getDeletedFriends() {
		return _deletedFriends;
	}

	/**
	 * Number of added friends still waiting for the server.
	 */
	public synchronized int getAddingFriends() {
		return _addingFriends;
	}

	public synchronized boolean wasFriendsListChanged() {
		return _addedFriends.size() + _modifiedFriends.size() + _deletedFriends.size() > 0;
	}

	public synchronized void clearEditResults() {
		_addedFriends.clear();
		_modifiedFriends.clear();
		_deletedFriends.clear();
	}

	public synchronized boolean isAllFriendsSynchronised() {
		// Also waits for a batch sync that ServerCommunicator marks as running.
		return _pendingRequests == 0 && !ServerCommunicator.isItemsSynchronizationInProcess;
	}

	public boolean isAllFriendsSyncronized() {
		return isAllFriendsSynchronised();
	}

	/**
	 * The listener is called once, when the requests now pending are all answered.
	 */
	public synchronized void setEndSyncronizedListener(ILoadListener listener) {
		// A listener added while nothing is pending is not called now; it waits until the next
		// request finishes.
		_endSyncListeners.add(listener);
	}

	private synchronized void requestStarted() {
		_pendingRequests++;
	}

	private void requestFinished() {
		ArrayList<ILoadListener> listeners;
		synchronized (this) {
			// Returns while other requests are still in flight.
			if (--_pendingRequests > 0) return;
			// Copied and cleared under the lock, then run outside it, so listeners can call back
			// into the manager, and ones added during the calls wait for the next round.
			listeners = new ArrayList<>(_endSyncListeners);
			_endSyncListeners.clear();
		}
		for (ILoadListener listener : listeners) listener.onLoadComplete(null);
	}

	/**
	 * True when the server can take this birthday: signed in and a name with first and last part.
	 */
	private boolean canSend(BirthdayVO vo) {
		ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
		return provider != null && provider.getAccessToken() != null && ServerCommunicator.formSendParams(vo, " ", "") != null;
	}

	private static boolean isSuccess(Object data) {
		// Anything other than a JSONObject without an "error" key, null included, counts as a
		// failure.
		return data instanceof JSONObject && !((JSONObject) data).has("error");
	}

	/**
	 * Writes the birthday and its avatar to the local DB (the provider tables and the friends table).
	 */
	private void store(Context context, BirthdayVO vo, boolean isNew) {
		// The server parameters are reused as DB columns, and access_token is taken out so the
		// token is not stored.
		Map<String, String> params = ServerCommunicator.formSendParams(vo, " ", "");
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> param : params.entrySet()) values.put(param.getKey(), param.getValue());
		values.remove("access_token");
		values.put("_id", vo.getAppId());
		context.getContentResolver().insert(DBContract.BirthdayEntry.CONTENT_URI, values);
		if (vo.getAvatar() != null) {
			ContentValues avatar = new ContentValues();
			avatar.put("_id", vo.getAppId());
			avatar.put(DBContract.BirthdayAvatarEntry.COLUMN_AVATAR_PATH, vo.getAvatar());
			context.getContentResolver().insert(DBContract.BirthdayAvatarEntry.CONTENT_URI, avatar);
		} else {
			// With no avatar, any old avatar row is deleted.
			context.getContentResolver().delete(DBContract.BirthdayAvatarEntry.CONTENT_URI, "_id=?", new String[] { vo.getAppId() });
		}
		// For an edit, the old friends-table row goes before the new one is added.
		if (!isNew) new DBCommunicator(context).removeFriend(vo.getAppId());
		new DBCommunicator(context).addFriend(vo);
	}

	public void addFriendToQueue(final BirthdayVO vo, final Context context) {
		synchronized (this) {
			// Shown on the timeline before the server answers.
			_addedFriends.add(vo);
			_friends.add(vo);
			sort();
			// When it cannot be sent, it stays local only, and no request is counted.
			if (!canSend(vo)) return;
			_addingFriends++;
		}
		requestStarted();
		ServerCommunicator.addFriend(vo, new ILoadListener() {
			@Override
			public void onLoadComplete(Object data) {
				try {
					if (isSuccess(data) && ((JSONObject) data).has("id")) {
						// The server id becomes the appId, which store uses as the row key.
						vo.setAppId(((JSONObject) data).getString("id"));
						store(context, vo, true);
					} else {
						synchronized (FriendsListManager.this) {
							// On failure it leaves the timeline but stays in _addedFriends.
							_friends.remove(vo);
							sort();
						}
					}
				} catch (Exception e) {
					Logger.log("Failed to store added friend", e);
				} finally {
					// Runs even after an exception, so the counters always come back down and
					// isAllFriendsSynchronised can turn true.
					synchronized (FriendsListManager.this) {
						_addingFriends--;
					}
					requestFinished();
				}
			}
		});
	}

	public void modifyFriendToQueue(final BirthdayVO vo, final Context context) {
		synchronized (this) {
			// A just-added friend has no server id yet, so no older copy is looked up.
			BirthdayVO old = vo.isJustAdded() ? null : findFriendById(vo.getAppId());
			if (old != null) _friends.remove(old);
			// When vo is the object already in the list, this prevents adding it twice.
			if (!_friends.contains(vo)) _friends.add(vo);
			_modifiedFriends.add(vo);
			sort();
			// No modify request goes out for a just-added friend or one that cannot be sent; the
			// local change stands.
			if (vo.isJustAdded() || !canSend(vo)) return;
		}
		requestStarted();
		ServerCommunicator.modifyFriend(vo, new ILoadListener() {
			@Override
			public void onLoadComplete(Object data) {
				try {
					// On failure, the in-memory edit is kept and not rolled back.
					if (isSuccess(data)) store(context, vo, false);
				} catch (Exception e) {
					Logger.log("Failed to store modified friend", e);
				} finally {
					requestFinished();
				}
			}
		});
	}

	public void removeFriendToQueue(final BirthdayVO vo, final Context context) {
		final BirthdayVO old;
		synchronized (this) {
			// A just-added friend is matched by contains on the object itself; others are matched
			// by appId.
			old = vo.isJustAdded() ? (_friends.contains(vo) ? vo : null) : findFriendById(vo.getAppId());
			// If no friend was found, remove(null) leaves the list as it is.
			_friends.remove(old);
			_deletedFriends.add(vo);
			sort();
			ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
			// Unlike canSend, only the token is checked here, not the name.
			if (vo.isJustAdded() || provider == null || provider.getAccessToken() == null) return;
		}
		requestStarted();
		ServerCommunicator.removeFriend(context, vo, new ILoadListener() {
			@Override
			public void onLoadComplete(Object data) {
				try {
					if (isSuccess(data)) {
						String[] id = new String[] { vo.getAppId() };
						context.getContentResolver().delete(DBContract.BirthdayEntry.CONTENT_URI, "_id=?", id);
						context.getContentResolver().delete(DBContract.BirthdayAvatarEntry.CONTENT_URI, "_id=?", id);
						new DBCommunicator(context).removeFriend(vo.getAppId());
					} else if (old != null) {
						synchronized (FriendsListManager.this) {
							_friends.add(old);
							sort();
						}
					}
				} catch (Exception e) {
					Logger.log("Failed to remove friend", e);
				} finally {
					requestFinished();
				}
			}
		});
	}

	/**
	 * Sends a batch of birthdays (contacts, Facebook); the ones the server accepted join the list.
	 */
	public void friendsListSynchronization(final Context context, ArrayList<BirthdayVO> items, final ILoadListener listener) {
		ServerCommunicator.friendsListSynchronization(context, items, new ILoadListener() {
			@Override
			public void onLoadComplete(Object data) {
				if (data != null) {
					synchronized (FriendsListManager.this) {
						for (BirthdayVO vo : (ArrayList<BirthdayVO>) data) {
							// Just-added items and ones already present by appId are skipped.
							if (!vo.isJustAdded() && findFriendById(vo.getAppId()) == null) _friends.add(vo);
						}
						sort();
					}
				}
				// The listener is called even when data is null.
				if (listener != null) listener.onLoadComplete(data);
			}
		});
	}
}
