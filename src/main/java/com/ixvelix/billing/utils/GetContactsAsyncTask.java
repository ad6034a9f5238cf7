/*
 * Loads device contacts off the UI thread and turns each named one into a BirthdayVO carrying
 * phone, email and raw birthday text. doInBackground runs getContacts, which first builds three
 * lookups keyed by contact id (birthdays, phones, emails) and then walks the contacts table,
 * joining each row to those lookups by id. onPostExecute runs on the UI thread, removes contacts
 * already present among the friends list, and fires ON_LOAD_COMPLETE with what remains. Listener
 * registration and event firing are all delegated to one Dispatcher, so a listener must be added
 * before the task completes to receive the result.
 */
package com.ixvelix.billing.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.util.LongSparseArray;

import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.utils.interfaces.ILoadListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class GetContactsAsyncTask extends AsyncTask<Void, Void, ArrayList<BirthdayVO>>  implements IDispatcher
	{
		public GetContactsAsyncTask(Activity activity)
			{
				super();
				// Held weakly so a running task does not keep the activity from being collected;
				// getContacts checks it before querying.
				_activity = new WeakReference<Activity>(activity);
			}

		private WeakReference<Activity> _activity;
		/**
		 * All listener bookkeeping is delegated here; most of the wrappers below are synchronized
		 * on this task, so calls from different threads are serialized.
		 */
		private IDispatcher _dispatcher = new Dispatcher();
		
		@Override
		public synchronized void addEventListener(String event, ILoadListener listener)
			{
				_dispatcher.addEventListener(event, listener);
			}
		@Override
		public synchronized void removeEventListener(String event, ILoadListener listener)
			{
				_dispatcher.removeEventListener(event, listener);
			}
		@Override
		public synchronized void addEventListener(String event, ISelectListener listener)
			{
				_dispatcher.addEventListener(event, listener);
			}
		@Override
		public synchronized void removeEventListener(String event, ISelectListener listener)
			{
				_dispatcher.removeEventListener(event, listener);
			}
		@Override
		public synchronized void fireItemSelectEvent(String event, Object data)
			{
				_dispatcher.fireItemSelectEvent(event, data);
			}
		@Override
		public synchronized void fireItemLoadEvent(String event, Object data)
			{
				_dispatcher.fireItemLoadEvent(event, data);
			}
		@Override
		public void removeAllListeners()
			{
				_dispatcher.removeAllListeners();
			}
		public static final String ON_LOAD_COMPLETE = "onLoadComplete";
		@Override
		protected ArrayList<BirthdayVO> doInBackground(Void... params)
			{
				return getContacts();
			}

		@Override
		protected void onPostExecute(ArrayList<BirthdayVO> contacts)
			{
				// Iterates a shallow copy of the manager's sorted friends, not the manager's list
				// itself.
				ArrayList<BirthdayVO> currentFriends = (ArrayList<BirthdayVO>) FriendsListManager.getInstance().getSortedFriends().clone();
				for (BirthdayVO currentFriend : currentFriends)
					{
						// drop contacts that are already in the friends list
						if(!(currentFriend instanceof HolidayVO) && currentFriend.getOriginSource()==1)
							{
								long originId = currentFriend.getOriginId();
								// Every contact whose origin id matches is removed, not just the
								// first, so duplicate ids are all dropped; the cost grows as
								// friends times contacts.
								Iterator<BirthdayVO> iterator = contacts.iterator();
								while(iterator.hasNext())
									if(originId == iterator.next().getOriginId())
										iterator.remove();
								
							}	
					}
				
				// Fired even when nothing is left, including the empty list returned when the
				// activity was already gone.
				fireItemLoadEvent(ON_LOAD_COMPLETE, contacts);
			}

		private ArrayList<BirthdayVO> getContacts()
			{
				// The helper queries below call _activity.get() again without a check. The local
				// reference keeps the activity reachable until they have finished.
				Activity activity = _activity == null ? null : _activity.get();
				// The activity has already been collected, so no query runs and an empty list
				// reaches onPostExecute.
				if (activity == null)
					return new ArrayList<BirthdayVO>();
				
				ArrayList<BirthdayVO> contacts = new ArrayList<BirthdayVO>();

				// Each map holds one value per contact id, so a contact with several birthdays,
				// phones or emails keeps only the row read last.
				LongSparseArray<String> dates = getContactsBirthdays();
				LongSparseArray<String> phones = getContactPhones();
				LongSparseArray<String> emails = getContactEmails();

				// Read contacts list
				ContentResolver cr = activity.getContentResolver();
				String[] PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };

				// Sorted by display name with localized collation, so the returned list keeps that
				// order.
				Cursor cur = cr.query(Contacts.CONTENT_URI, PROJECTION, null, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

				int idColumn = cur.getColumnIndex(Contacts._ID);
				int photoIdColumn = cur.getColumnIndex(Contacts.PHOTO_ID);
				int nameColumn = cur.getColumnIndex(Contacts.DISPLAY_NAME);

				while (cur.moveToNext())
					{
						BirthdayVO birthdayVO = new BirthdayVO();

						String name = cur.getString(nameColumn);
						// Rows without a display name are skipped entirely.
						if (name != null)
							{
								// set name
								birthdayVO.setName(name.trim());

								// set source
								birthdayVO.setSource("android-contact");
								/*
								 * set gender as unknown
								 */
								birthdayVO.setGender("unknown");

								/*
								 * set contact id
								 */
								birthdayVO.setOriginId(cur.getLong(idColumn));

								// Stores the PHOTO_ID column value as text; it is null when the
								// contact has no photo.
								birthdayVO.setUserPicURL(cur.getString(photoIdColumn));

								long key = birthdayVO.getOriginId();
								// Offsets the contact id by 100000 to form the app id; for
								// example, contact 42 becomes "100042".
								long id = 100000L + key;
								birthdayVO.setAppId(String.valueOf(id));

								/*
								 * set phone number
								 */
								birthdayVO.setPhone(phones.get(key));

								/*
								 * set email
								 */
								birthdayVO.setEmail(emails.get(key));

								// The birthday text is passed through unparsed; like phone and
								// email, it is null when the lookup map has no entry for this id.
								birthdayVO.setUnparseableDate(dates.get(key));

								// add result birthdayVO into list
								contacts.add(birthdayVO);
							}

					}

				cur.close();

				return contacts;
			}

		private LongSparseArray<String> getContactsBirthdays()
			{
				Uri uri = ContactsContract.Data.CONTENT_URI;

				String[] projection = new String[] { Phone.DISPLAY_NAME, Phone.CONTACT_ID, Event.START_DATE };

				// Keeps only rows whose MIME type is the event type, bound as a selection
				// argument, and whose event type is birthday, which is inlined as a number.
				String where = ContactsContract.Data.MIMETYPE + "= ? AND " + Event.TYPE + "=" + Event.TYPE_BIRTHDAY;
				String[] selectionArgs = new String[] { Event.CONTENT_ITEM_TYPE };
				Cursor cursor = _activity.get().getContentResolver().query(uri, projection, where, selectionArgs, null);

				int bDayColumn = cursor.getColumnIndex(Event.START_DATE);
				int idColumn = cursor.getColumnIndex(Event.CONTACT_ID);

				LongSparseArray<String> items = new LongSparseArray<String>();
				while (cursor.moveToNext())
					{
						String bDay = cursor.getString(bDayColumn);
						// The contact id is read as an int and widened to the long key that
						// getContacts later looks up.
						items.put(cursor.getInt(idColumn), bDay);

					}
				cursor.close();
				return items;
			}

		private LongSparseArray<String> getContactPhones()
			{
				LongSparseArray<String> result = new LongSparseArray<String>();
				Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

				String[] projection = { Phone.CONTACT_ID, Phone.NUMBER };

				// Queries every phone row on the device with no filter; only the contact id and
				// the number are projected.
				Cursor phones = _activity.get().getContentResolver().query(CONTENT_URI, projection, null, null, null);

				int phoneNumberColumn = phones.getColumnIndex(Phone.NUMBER);

				int idColumn = phones.getColumnIndex(Phone.CONTACT_ID);

				while (phones.moveToNext())
					{
						String phoneNumber = phones.getString(phoneNumberColumn);
						result.put(phones.getInt(idColumn), phoneNumber);
					}

				phones.close();

				return result;
			}

		private LongSparseArray<String> getContactEmails()
			{
				LongSparseArray<String> result = new LongSparseArray<String>();
				Uri CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

				// Email.DATA is the column holding the email address itself.
				String[] projection = { Email.CONTACT_ID, Email.DATA };

				Cursor emails = _activity.get().getContentResolver().query(CONTENT_URI, projection, null, null, null);

				int emailColumn = emails.getColumnIndex(Email.DATA);

				int idColumn = emails.getColumnIndex(Email.CONTACT_ID);

				while (emails.moveToNext())
					{
						String email = emails.getString(emailColumn);
						result.put(emails.getInt(idColumn), email);
					}

				emails.close();

				return result;
			}
	}
