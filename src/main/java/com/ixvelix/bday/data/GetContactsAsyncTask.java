/*
 * Loads the device's contacts on a background thread, attaches each contact's birthday from the
 * contacts provider, and then matches the result against the app's friend list before handing it
 * to listeners. doInBackground calls getContacts, which first builds a map from contact id to
 * birthday string and then walks the contacts table sorted by display name. onPostExecute passes
 * that list to createFriendsList, either on its own thread or on a newly started one.
 * createFriendsList either drops contacts already present as friends or swaps in the matching
 * friend objects, then fires an "onLoadComplete" load event carrying the list. Every listener call
 * is forwarded to the single Dispatcher created in the constructor.
 */
package com.ixvelix.bday.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.LongSparseArray;

import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class GetContactsAsyncTask extends AsyncTask<Void, Void, ArrayList<BirthdayVO>> implements IDispatcher {

    private IDispatcher         _dispatcher;
    /**
     * Held weakly so a running task does not keep the activity alive; getContacts returns an empty
     * list once the activity has been collected.
     */
    private WeakReference<Activity> _activity;
    /**
     * When true, onPostExecute runs the friend-list matching and the load event on a new thread
     * instead of the thread that calls onPostExecute.
     */
    private boolean             _isNeedToUseNewThread = false;
    /**
     * Selects the matching mode in createFriendsList: false removes contacts that are already
     * friends, true replaces them with the friend objects. Only the three-argument constructor can
     * set it.
     */
    private boolean _useAllContacts = false;
    /**
     * CONSTRUCTOR
     */
    public GetContactsAsyncTask(Activity activity, boolean isNeedToUseNewThread) {
        // Leaves _useAllContacts at false, so createFriendsList removes duplicates instead of
        // replacing them.
        _dispatcher = new Dispatcher();
        _activity = new WeakReference<>(activity);
        _isNeedToUseNewThread = isNeedToUseNewThread;
    }

    public GetContactsAsyncTask(Activity activity, boolean isNeedToUseNewThread,boolean useAllContacts) {
        // Same setup as the two-argument constructor, plus the matching mode.
        _dispatcher = new Dispatcher();
        _activity = new WeakReference<>(activity);
        _isNeedToUseNewThread = isNeedToUseNewThread;
        _useAllContacts = useAllContacts;
    }
    /**
     * PRIVATE FUNCTIONS
     */
    private void createFriendsList(ArrayList<BirthdayVO> fromContactsList) {
        // Friends are read once from FriendsListManager; the loaded contacts are then matched
        // against them by origin id.
        ArrayList<BirthdayVO> fromFriendList = FriendsListManager.getInstance().getCopySortedFriends();

        // Default mode: each android-contact friend (origin source 1, not a holiday) removes the
        // first contact with the same origin id, so a contact that is already a friend is not
        // offered twice. Example: friends with origin ids 5 and 9 and contacts with ids 3, 5 and 7
        // leave contacts 3 and 7.
        if(!_useAllContacts) {
            for (BirthdayVO friend : fromFriendList) {
                //filter holidays && social providers(not android-contact)
                if (friend instanceof HolidayVO || friend.getOriginSource() != 1)
                    continue;

                long contactId = friend.getOriginId();
                //find by origin_id android-contact
                for (Iterator<BirthdayVO> iterator = fromContactsList.iterator(); iterator.hasNext(); ) {
                    BirthdayVO contactBirthday = iterator.next();
                    if (contactId == contactBirthday.getOriginId()) {
                        //prevent a duplicate
                        iterator.remove();
                        break;
                    }
                }
            }
        }else{
            // Replace mode: each friend whose origin id equals a contact's id takes that contact's
            // slot. The list keeps its size and display-name order but holds the friend objects,
            // with no filter on holidays or source. Both sizes are read once, which works because
            // set never changes the list's length.
            int friendCount = fromFriendList.size();
            int contactCount = fromContactsList.size();
            for (int i = 0; i < friendCount ; i++) {
                for (int j = 0; j < contactCount; j++) {
                    BirthdayVO friend = fromFriendList.get(i);
                    BirthdayVO contactBirthday = fromContactsList.get(j);
                    if(contactBirthday.getOriginId() == friend.getOriginId()){
                        fromContactsList.set(j,friend);
                        break;
                    }
                }
            }
        }


        // Fired on whichever thread ran createFriendsList; in new-thread mode that is not the UI
        // thread where onPostExecute runs, so listeners may be called off the UI thread.
        fireItemLoadEvent("onLoadComplete", fromContactsList);
    }
    private LongSparseArray<String> getContactEmails(ContentResolver contentResolver) {
        // Maps contact id to one email address; a later row for the same contact overwrites an
        // earlier one, so only the last address read is kept.
        LongSparseArray<String> contactsBirthdays = new LongSparseArray<>();
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                null, null, null);

        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
        int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

        while(cursor.moveToNext()) {
            contactsBirthdays.put(cursor.getInt(idIndex),cursor.getString(nameIndex));
        }
        cursor.close();
        return contactsBirthdays;
    }
    private LongSparseArray<String> getContactPhones(ContentResolver contentResolver) {
        // Maps contact id to one phone number, and the last row per contact wins. If the query or
        // the scan throws, the catch below returns whatever was collected so far, which may be
        // nothing.
        LongSparseArray<String> contactsBirthdays = new LongSparseArray<>();
        String[] PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DATA1};

        try {
            Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION,
                    null, null, null);

            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
            int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

            while (cursor.moveToNext()) {
                contactsBirthdays.put(cursor.getInt(idIndex), cursor.getString(nameIndex));
            }
            cursor.close();

        }catch (Exception e){
        }

        return contactsBirthdays;
    }
    private ArrayList<BirthdayVO> getContacts() {
        // The activity may be gone by the time the background work runs. Without it there is no
        // ContentResolver, so an empty list is returned, and createFriendsList still fires its
        // event with that list.
        Activity activity = _activity == null ? null : _activity.get();
        if(activity == null)
            return new ArrayList<BirthdayVO>();

        ContentResolver contentResolver = activity.getContentResolver();
        ArrayList<BirthdayVO> data = new ArrayList<BirthdayVO>();

        // Birthdays are fetched up front into an id-keyed map, so each contact row below needs
        // only a lookup instead of its own query.
        LongSparseArray<String> contactsBirthdays = getContactsBirthdays(contentResolver);
        getContactPhones(contentResolver);

        String[] PROJECTION = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID
        };

        // The localized display-name sort sets the list's order, and createFriendsList keeps that
        // order in both modes.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        int photoIdIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
        int nameIndex = cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME);


        while (cursor.moveToNext()) {
            BirthdayVO birthdayVO = new BirthdayVO();
            String contactName = cursor.getString(nameIndex);
            // Rows without a display name are skipped, so such contacts never appear, even if they
            // have a birthday.
            if(contactName == null)
                continue;

            birthdayVO.setName(contactName.trim());
            birthdayVO.setSource("android-contact");
            birthdayVO.setGender("unknown");
            birthdayVO.setOriginId(cursor.getLong(idIndex));

            birthdayVO.setUserPicURL(cursor.getString(photoIdIndex));

            long id = birthdayVO.getOriginId();

            birthdayVO.setPhone("NULL");
            birthdayVO.setEmail("NULL");
            // LongSparseArray.get returns null for a contact with no birthday row, so such
            // contacts keep a null date string.
            birthdayVO.setUnparseableDate(contactsBirthdays.get(id));

            // parseDate runs only when there is a date string and the month is still -1; contacts
            // without a birthday string are never parsed.
            if(birthdayVO.getUnparseableDate() != null && birthdayVO.getMonth() == -1) {
                birthdayVO.parseDate();
            }

            // Contacts that FriendsListManager reports as blocked are dropped before matching, so
            // they never reach listeners in either mode.
            if(!FriendsListManager.getInstance().isBlocked(birthdayVO))
                data.add(birthdayVO);
        }

        cursor.close();

        return data;
    }
    private LongSparseArray<String> getContactsBirthdays(ContentResolver contentResolver) {

        try {
            // Selects only data rows of the event content type whose event type is birthday; the
            // MIME type is a bound argument and the type constant is written into the selection.
            // If a contact has several birthday rows, the last one read overwrites the rest in the
            // map.
            Cursor eventCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Event.START_DATE},
                    ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                    new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE},
                    null);

            int eventIndex = eventCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
            int idIndex = eventCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID);

            String birthday;
            LongSparseArray<String> contactsBirthdays = new LongSparseArray<>();
            while (eventCursor.moveToNext()) {
                birthday = eventCursor.getString(eventIndex);
                contactsBirthdays.put(eventCursor.getInt(idIndex), birthday);
            }
            eventCursor.close();
            return contactsBirthdays;
        }catch (Exception e){
            // If the query or the scan throws, an empty map is returned, so contacts still load,
            // only without birthdays.
            return new LongSparseArray<>();
        }
    }
    /**
     * PUBLIC FUNCTIONS
     */
    @Override
    public synchronized void addEventListener(String type, ILoadListener callback) {
        // The listener methods are synchronized on this task, so registering and firing from the
        // UI thread and from the optional extra thread do not interleave.
        _dispatcher.addEventListener(type, callback);
    }
    @Override
    public synchronized void addEventListener(String type, ISelectListener callback) {
        _dispatcher.addEventListener(type, callback);
    }

    @Override
    public ArrayList<BirthdayVO> doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread; only the provider reads happen here, and matching
        // waits for onPostExecute.
        return getContacts();
    }

    @Override
    public synchronized void fireItemLoadEvent(String type, Object options) {
        _dispatcher.fireItemLoadEvent(type, options);
    }
    @Override
    public synchronized void fireItemSelectEvent(String type, Object options) {
        _dispatcher.fireItemSelectEvent(type, options);
    }
    @Override
    public void onPostExecute(final ArrayList<BirthdayVO> contacts) {

        // In new-thread mode, the friend scan and event firing move off the UI thread, which is
        // where AsyncTask calls onPostExecute.
        if(_isNeedToUseNewThread){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createFriendsList(contacts);
                }
            }).start();
        } else {
            createFriendsList(contacts);
        }

    }
    @Override
    public void removeAllListeners() {
        _dispatcher.removeAllListeners();
    }
    @Override
    public synchronized void removeEventListener(String type, ILoadListener callback) {
        _dispatcher.removeEventListener(type, callback);
    }
    @Override
    public synchronized void removeEventListener(String type, ISelectListener callback) {
        _dispatcher.removeEventListener(type, callback);
    }
}
