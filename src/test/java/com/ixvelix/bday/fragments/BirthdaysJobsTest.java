/*
 * Robolectric tests for the birthday jobs of the home screen: adding friends by hand, from the
 * phone's contacts and from Facebook, handling avatars, and editing and removing friends. Each
 * test reaches the home activity through home(), drives forms and dialogs by clicking views, then
 * checks up to three places. These are the backend's birthday list fetched over HTTP, the local
 * database through the content resolver, and FriendsListManager's timeline. Two ContentProvider
 * subclasses give fixed contacts and media answers. Static fixtures, such as Contacts.PEOPLE and
 * the Facebook test account, are restored in finally blocks.
 */
package com.ixvelix.bday.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.FacebookSdk;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.AddManuallyFriendActivity;
import com.ixvelix.bday.activities.ContactsAccessActivity;
import com.ixvelix.bday.activities.DeleteBirthdayAvatarActivity;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.vos.BirthdayVO;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Birthdays: add and edit a friend, add from contacts and from Facebook, manage birthdays. */
@RunWith(RobolectricTestRunner.class)
public class BirthdaysJobsTest extends AppTest {

    /** The phone's contacts as ContactsContract serves them: id, name and birthday event date (or none). */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds an id, a display name and a birthday string, where null means the contact
         * has no birthday event. Tests swap this array and put the original back in finally.
         */
        static Object[][] PEOPLE = {{701L, "Carla Contact", "1985-07-20"}, {702L, "Nora Nodate", null}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor is built from the caller's projection, and RowBuilder.add by column name
            // ignores any column the projection does not list, so one row shape serves every
            // query.
            MatrixCursor c = new MatrixCursor(projection);
            String path = uri.getPath();
            for (Object[] p : PEOPLE) {
                // The path decides who is returned. Exactly "/data" returns only people with a
                // date, any longer path under "/data" returns nobody, and every other path returns
                // everyone. Example: with the default array, "/data" yields only Carla, while a
                // path outside "/data" yields both people.
                if (path.startsWith("/data") && (p[2] == null || !path.equals("/data"))) continue;
                MatrixCursor.RowBuilder row = c.newRow();
                // The same id fills _id and contact_id, so a data row points back at the contact
                // with that id. data1 carries the date string as it is, even when it cannot be
                // read as a date.
                row.add("_id", p[0]).add("contact_id", p[0]).add("display_name", p[1]).add("data1", p[2]);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's media store: for an app targeting below Android 11, Android scans the camera's output file through it. */
    public static class Media extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call, whatever its method and arguments, answers with the same media URI under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * This is set by home() or directly by a test, so closeHome ends whichever home screen was
     * built. It stays null when a test never opens one, and closeHome then does nothing.
     */
    private ActivityController<ContainerActivity> _home;

    /** Ends the home screen, so its EventBus observers do not outlive the test. */
    @After
    public void closeHome() {
        if (_home != null) _home.pause().stop().destroy();
    }

    private ContainerActivity home() throws Exception {
        // The home screen is built from the intent the launcher started, so it gets the same
        // extras it gets in the app.
        LaunchActivity launch = launchAndStart();
        _home = Robolectric.buildActivity(ContainerActivity.class, shadowOf(launch).getNextStartedActivity()).setup();
        // This gives the home screen's first load time to finish before the test touches its
        // views.
        settle(2000);
        return _home.get();
    }

    /** The birthdays the backend keeps for the signed-in account. */
    private static JSONArray serverBirthdays(ContainerActivity a) throws Exception {
        // The request carries the stored access token, so it returns only the birthdays of the
        // account this test signed in with. try-with-resources closes the stream, even when
        // parsing throws.
        try (InputStream in = new URL("http://localhost:8765/users/me/birthdays?access_token=" + PreferencesHelper.getAccessToken(a)).openStream()) {
            // The whole body is read as UTF-8, and only its "data" array is returned; a body
            // without that key throws JSONException.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
        }
    }

    private static AddFriendFragment form(ContainerActivity home) {
        // This returns null once the form has closed, which tests use to prove that a save closed
        // it or that a refused save left it open.
        return (AddFriendFragment) home.getSupportFragmentManager().findFragmentByTag(ContainerActivity.ADD_FRIENDS_FRAGMENT);
    }

    private static void type(AddFriendFragment f, String first, String last) {
        ((TextView) f.getView().findViewById(R.id.edit_first_name)).setText(first);
        ((TextView) f.getView().findViewById(R.id.edit_last_name)).setText(last);
    }

    /** Picks month (0-based) and day in the form's date dialog and confirms. */
    private static void pickDate(AddFriendFragment f, int month, int day) throws Exception {
        f.getView().findViewById(R.id.txt_bday).performClick();
        settle(300);
        // The dialog lives in the form's child fragment manager, not the activity's. The month
        // list position is the 0-based month, and the day grid position is the day minus one; for
        // example, day 9 is position 8.
        View dialog = f.getChildFragmentManager().findFragmentByTag("date_dialog").getView();
        ((ListView) dialog.findViewById(R.id.date_picker_monthslist)).performItemClick(null, month, month);
        ((AdapterView<?>) dialog.findViewById(R.id.date_picker_daysgrid)).performItemClick(null, day - 1, day - 1);
        // OK confirms the choice, and the wait lets the picked date reach txt_bday.
        dialog.findViewById(R.id.btn_ok).performClick();
        settle(300);
    }

    /** FAB "manually": the add-friend form. */
    private static AddFriendFragment manualForm(ContainerActivity home) throws Exception {
        home.findViewById(R.id.fab_manually).performClick();
        settle(500);
        return form(home);
    }

    /** FAB "manually": the form with a name and a date, saved; the friend is then in the timeline. */
    private static BirthdayVO addManually(ContainerActivity home, String first, String last, int month, int day) throws Exception {
        AddFriendFragment f = manualForm(home);
        type(f, first, last);
        pickDate(f, month, day);
        f.getView().findViewById(R.id.btn_save).performClick();
        settle(2000);
        // The lookup uses first and last name joined by one space; it yields null if the save did
        // not add the friend.
        return FriendsListManager.getInstance().findFriendByName(first + " " + last);
    }

    private static JSONObject byName(JSONArray birthdays, String first) throws Exception {
        // This is a linear scan that returns the first entry whose first_name matches, or null,
        // which tests use to assert that a friend is absent.
        for (int i = 0; i < birthdays.length(); i++)
            if (birthdays.getJSONObject(i).getString("first_name").equals(first)) return birthdays.getJSONObject(i);
        return null;
    }

    private static Cursor dbRow(ContainerActivity a, String id) {
        // The row is found by the friend's app id in the birthdays table; the caller must close
        // the cursor.
        return a.getContentResolver().query(DBContract.BirthdayEntry.CONTENT_URI, null, "_id=?", new String[] {id}, null);
    }

    @Test
    public void addingAFriendManuallyStoresItAndSendsItToTheServer() throws Exception {
        ContainerActivity home = home();
        BirthdayVO friend = addManually(home, "Manual", "Adder", 2, 9);

        // The 0-based month 2 arrives as 03 and day 9 as 09. The dialog picks no year, and the
        // expected year part is 0000.
        assertEquals("0000-03-09", byName(serverBirthdays(home), "Manual").getString("birthday"));
        Cursor row = dbRow(home, friend.getAppId());
        assertTrue(row.moveToFirst());
        assertEquals("0000-03-09", row.getString(row.getColumnIndexOrThrow("birthday")));
        row.close();
        assertTrue(FriendsListManager.getInstance().getSortedFriends().contains(friend));
        // A successful save closes the form.
        assertNull(form(home));
    }

    @Test
    public void onTheFirstLaunchAFriendAddedManuallyReturnsAndStartSendsIt() throws Exception {
        // The launcher is built on its own, without launchAndStart, and offers the add-manually
        // button on its screen.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        launch.findViewById(R.id.buttonAddManually).performClick();
        // The add screen is started for a result, so the new friend comes back to the launcher
        // through that result.
        Intent add = shadowOf(launch).getNextStartedActivityForResult().intent;
        AddManuallyFriendActivity screen = Robolectric.buildActivity(AddManuallyFriendActivity.class, add).setup().get();
        AddFriendFragment f = (AddFriendFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_add_manually);
        type(f, "First", "Launcher");
        f.getView().findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        // Saving finishes the add screen with result code 2222, and receiveResult hands that code
        // and the result intent to the launcher under the original request.
        assertEquals(2222, shadowOf(screen).getResultCode());
        shadowOf(launch).receiveResult(add, 2222, shadowOf(screen).getResultIntent());
        settle(500);
        // No date is picked here. Start is pressed only after the result is back, and the friend
        // must reach the server by the time the home screen is built.
        find(launch.getWindow().getDecorView(), launch.getString(R.string.start)).performClick();
        settle(6000);

        _home = Robolectric.buildActivity(ContainerActivity.class, shadowOf(launch).getNextStartedActivity()).setup();
        assertNotNull(byName(serverBirthdays(_home.get()), "First"));
    }

    /** The avatar tap offers the gallery (and the camera); a picked photo goes to the crop screen. */
    private static Uri pickAndCrop(ContainerActivity home, AddFriendFragment f) {
        f.getView().findViewById(R.id.img_icon).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // The gallery answers with an image content URI, which leads the form on to the crop
        // request.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        // The crop reports success with an empty intent. The image is expected at the EXTRA_OUTPUT
        // location the app put in its crop request.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // That output URI is returned, so the test can compare it with the avatar path stored in
        // the database.
        return crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private AddFriendFragment avatarForm() throws Exception {
        // Everything the avatar flow touches is prepared before home opens: the storage
        // permission, the Media provider under the MediaStore authority, and a system chooser
        // activity. The chooser is registered for ACTION_CHOOSER in the default category, so the
        // package manager can resolve the chooser intent the avatar tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);
        ContainerActivity home = home();
        return manualForm(home);
    }

    private static Cursor avatarRow(ContainerActivity home, String name) {
        BirthdayVO friend = FriendsListManager.getInstance().findFriendByName(name);
        // Avatar rows are keyed by the friend's app id, which is found by full name in the
        // manager.
        return home.getContentResolver().query(DBContract.BirthdayAvatarEntry.CONTENT_URI, null, "_id=?", new String[] {friend.getAppId()}, null);
    }

    @Test
    public void anAvatarFromTheGalleryIsCroppedAndStoredWithTheFriend() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected instead of ending the run, so the test can
        // assert there were none. The previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            AddFriendFragment f = avatarForm();
            ContainerActivity home = _home.get();
            type(f, "Avatar", "Owner");
            Uri cropped = pickAndCrop(home, f); // each returning result reloads the friend list
            f.getView().findViewById(R.id.btn_save).performClick();
            settle(2000);

            Cursor c = avatarRow(home, "Avatar Owner");
            assertTrue(c.moveToFirst());
            // The stored avatar path must equal the crop's output URI.
            assertEquals(cropped.toString(), c.getString(c.getColumnIndexOrThrow(DBContract.BirthdayAvatarEntry.COLUMN_AVATAR_PATH)));
            c.close();
            assertNotNull(find(home.getWindow().getDecorView(), "Avatar Owner"));
            // After the reloads from the returning results, the loading indicator must be hidden
            // again.
            assertEquals(View.GONE, home.findViewById(R.id.loading_cards_progress).getVisibility());
            // List.of() equals any empty list, so on failure the message shows the collected
            // throwables.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void removingTheChosenAvatarSavesTheFriendWithoutOne() throws Exception {
        AddFriendFragment f = avatarForm();
        ContainerActivity home = _home.get();
        type(f, "Avatar", "Dropper");
        pickAndCrop(home, f);
        // A second tap on the avatar, with an avatar already chosen, opens the picker again.
        f.getView().findViewById(R.id.img_icon).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // The first initial intent offered next to the picker is the remove-avatar screen.
        Intent remove = (Intent) pick.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(DeleteBirthdayAvatarActivity.class.getName(), remove.getComponent().getClassName());
        DeleteBirthdayAvatarActivity removing = Robolectric.buildActivity(DeleteBirthdayAvatarActivity.class, remove).create().get(); // it finishes in onCreate
        // The remove screen's result is delivered under the picker's request, as when the user
        // chooses remove in the picker.
        shadowOf(home).receiveResult(pick, shadowOf(removing).getResultCode(), shadowOf(removing).getResultIntent());
        f.getView().findViewById(R.id.btn_save).performClick();
        settle(2000);

        Cursor c = avatarRow(home, "Avatar Dropper");
        // No avatar row remains for the friend.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void theLastRowOfTheDateDialogsMonthListIsDecember() throws Exception {
        ContainerActivity home = home();
        AddFriendFragment f = manualForm(home);
        type(f, "Dec", "Ember");
        f.getView().findViewById(R.id.txt_bday).performClick();
        settle(300);
        View dialog = f.getChildFragmentManager().findFragmentByTag("date_dialog").getView();
        ListView months = dialog.findViewById(R.id.date_picker_monthslist);
        // The last position is taken from the adapter's count rather than a fixed index. Day
        // position 24 is day 25, so the field must read month 12, day 25.
        int last = months.getAdapter().getCount() - 1;
        months.performItemClick(null, last, last);
        ((AdapterView<?>) dialog.findViewById(R.id.date_picker_daysgrid)).performItemClick(null, 24, 24);
        dialog.findViewById(R.id.btn_ok).performClick();
        settle(300);

        assertEquals("12 / 25", ((TextView) f.getView().findViewById(R.id.txt_bday)).getText().toString());
    }

    @Test
    public void aFirstNameTheLengthCheckRefusesIsNotSavedAndItsMessageShows() throws Exception {
        ContainerActivity home = home();
        AddFriendFragment f = manualForm(home);
        // The first name " X " is refused by the length rule, so the test checks the toast, then
        // that the manager, the server and the closed form all show no save.
        type(f, " X ", "Shortname");
        f.getView().findViewById(R.id.btn_save).performClick();
        settle(1000);

        assertEquals(home.getString(R.string.first_name_should_be_more_than_1_symbols_and_less_than_50_symbols), ShadowToast.getTextOfLatestToast());
        assertNull(FriendsListManager.getInstance().findFriendByName("X Shortname"));
        assertEquals(0, serverBirthdays(home).length());
        assertNotNull(form(home));
    }

    /** FAB "contacts" with contacts access allowed: the access screen is confirmed and the phone's contacts load. */
    private ContainerActivity fromContacts() throws Exception {
        // Registering the provider under the ContactsContract authority makes the app's contact
        // queries reach it, and READ_CONTACTS is granted so the contacts can load.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContainerActivity home = home();
        home.findViewById(R.id.fab_contacts).performClick();
        // The access screen is started for a result; its confirm result is passed back to home
        // under that request, which starts the contacts load.
        Intent access = shadowOf(home).getNextStartedActivityForResult().intent;
        ContactsAccessActivity accessScreen = Robolectric.buildActivity(ContactsAccessActivity.class, access).setup().get();
        accessScreen.findViewById(R.id.btn_confirm).performClick();
        shadowOf(home).receiveResult(access, shadowOf(accessScreen).getResultCode(), shadowOf(accessScreen).getResultIntent());
        settle(3000);
        return home;
    }

    @Test
    public void contactsWithBirthdaysCanBePickedAndSaved() throws Exception {
        ContainerActivity home = fromContacts();
        ListView list = home.findViewById(R.id.list_edit);
        assertEquals(1, list.getAdapter().getCount()); // the contact without a birthday is not offered here
        // getView builds the first row so it can be passed to performItemClick, which selects
        // Carla.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        home.findViewById(R.id.btn_save_contact).performClick();
        settle(3000);

        JSONObject carla = byName(serverBirthdays(home), "Carla");
        // A contact import is tagged with the "android-contact" source, and the contact's full
        // date, year included, is kept.
        assertEquals("android-contact", carla.getString("source"));
        assertEquals("1985-07-20", carla.getString("birthday"));
        assertNull(byName(serverBirthdays(home), "Nora"));
        // The server's id is looked up as the local _id, so the same record must exist in both
        // places.
        Cursor row = dbRow(home, carla.getString("id"));
        assertTrue(row.moveToFirst());
        row.close();
        // The home screen confirms one added birthday.
        assertTrue(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.added_one_birthday)));
    }

    @Test
    public void aContactWhoseBirthdayCannotBeReadIsNotOfferedWithAnotherContactsDate() throws Exception {
        Object[][] people = Contacts.PEOPLE;
        // Una's date string cannot be read as a date. She must not be offered at all, and Carla
        // must keep her own date, so only one row remains.
        Contacts.PEOPLE = new Object[][] {{701L, "Carla Contact", "1985-07-20"}, {705L, "Una Unread", "sometime"}};
        try {
            ContainerActivity home = fromContacts();
            ListView list = home.findViewById(R.id.list_edit);
            assertEquals(1, list.getAdapter().getCount());
            assertNotNull(find(list, "Carla Contact"));
        } finally {
            Contacts.PEOPLE = people;
        }
    }

    @Test
    public void eachFriendWithoutABirthdayIsPromptedForWhatItsTapOpens() throws Exception {
        Object[][] people = Contacts.PEOPLE;
        // Both friends lack a date, and one name is the start of the other, to check that each row
        // gets its own prompt.
        Contacts.PEOPLE = new Object[][] {{703L, "Ann", null}, {704L, "Ann Lee", null}};
        try {
            ContainerActivity home = fromContacts();
            home.findViewById(R.id.btn_add_without_birthdays).performClick();
            settle(1000);
            ListView list = home.findViewById(R.id.list_edit);
            // Each name TextView sits two levels below its row, so two getParent calls reach the
            // row that takes the click.
            View ann = (View) find(list, "Ann").getParent().getParent(), annLee = (View) find(list, "Ann Lee").getParent().getParent();
            // texts lists a view's texts in brackets, in order, so the two rows show different
            // prompts.
            assertEquals("[Ann][Tap here to set info]", texts(ann));
            assertEquals("[Ann Lee][Tap to add birthday]", texts(annLee));

            // Tapping Ann Lee opens the date dialog inside the without-birthdays fragment, not the
            // add form. Tapping Ann then opens the form with her first name filled in.
            list.performItemClick(annLee, list.getPositionForView(annLee), 0);
            settle(500);
            assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ContainerActivity.ADD_WITHOUT_BIRTHDAYS_FRAGMENT)
                    .getChildFragmentManager().findFragmentByTag("date_dialog"));
            assertNull(form(home));
            list.performItemClick(ann, list.getPositionForView(ann), 0);
            settle(500);
            assertEquals("Ann", ((TextView) form(home).getView().findViewById(R.id.edit_first_name)).getText().toString());
        } finally {
            Contacts.PEOPLE = people;
        }
    }

    @Test
    public void facebookFriendsWithBirthdaysAreAddedAfterTheLogin() throws Exception {
        // reset clears any earlier test account, so only the account set up here answers the
        // login.
        FacebookSdk.reset();
        FacebookSdk.setTestAccount("900", "Owner Face", "owner@example.com", "fbtoken")
                .addFriend("901", "Fiona", "Friend", "03/15/1990", "female").addFriend("902", "Nate", "Nodate", null, "male");
        try {
            ContainerActivity home = home();
            home.findViewById(R.id.fab_facebook).performClick();
            settle(4000);

            JSONArray birthdays = serverBirthdays(home);
            // Only Fiona reaches the server. The screen also offers to add the friends who have no
            // birthday.
            assertEquals(1, birthdays.length());
            assertEquals("1990-03-15", byName(birthdays, "Fiona").getString("birthday"));
            assertTrue(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.add_facebook_friends_w_o_birthdays)));
        } finally {
            FacebookSdk.reset();
        }
    }

    @Test
    public void aFacebookFriendWithAOneWordNameCanBeEditedAndSaved() throws Exception {
        // The camera is granted as in the editing test, because an ad shown after a save asks for
        // it otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FacebookSdk.reset();
        FacebookSdk.setTestAccount("900", "Owner Face", "owner@example.com", "fbtoken")
                .addFriend("903", "Mono", "", "05/20/1990", "female");
        try {
            ContainerActivity home = home();
            home.findViewById(R.id.fab_facebook).performClick();
            settle(4000);
            home.findViewById(R.id.txt_manage_birthdays).performClick();
            settle(1000);
            // The row shows the first and last name joined by a space, so an empty last name
            // leaves the text "Mono " with a trailing space.
            View row = (View) find(home.getWindow().getDecorView(), "Mono ").getParent().getParent();
            row.findViewById(R.id.img_edit).performClick();
            settle(500);
            ((TextView) form(home).getView().findViewById(R.id.edit_email)).setText("mono@example.com");
            form(home).getView().findViewById(R.id.btn_save).performClick();
            settle(2000);

            // The edited email must reach the server for the friend with the one-word name.
            assertEquals("mono@example.com", byName(serverBirthdays(home), "Mono").getString("email"));
        } finally {
            FacebookSdk.reset();
        }
    }

    @Test
    public void withNoFacebookAccountTheLoginIsCancelledAndNothingIsAdded() throws Exception {
        // With no test account set, the login is cancelled. Nothing is added, and the provider
        // stays IxvelixProvider.
        FacebookSdk.reset();
        ContainerActivity home = home();
        home.findViewById(R.id.fab_facebook).performClick();
        settle(3000);
        assertEquals(0, serverBirthdays(home).length());
        assertTrue(AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider);
    }

    @Test
    public void removingAFriendDeletesItLocallyAndOnTheServer() throws Exception {
        ContainerActivity home = home();
        // The month is 0-based, so 5 is the sixth month.
        BirthdayVO friend = addManually(home, "Remo", "Vable", 5, 1);
        home.findViewById(R.id.txt_manage_birthdays).performClick();
        settle(1000);
        View row = (View) find(home.getWindow().getDecorView(), "Remo Vable").getParent().getParent();
        row.findViewById(R.id.img_remove).performClick();
        settle(500);
        ManageBirthdaysFragment manage = (ManageBirthdaysFragment) home.getSupportFragmentManager().findFragmentByTag("manage_birthdays");
        // The removal waits for the confirm dialog, which lives in the manage fragment's child
        // fragment manager.
        manage.getChildFragmentManager().findFragmentByTag("remove_dialog").getView().findViewById(R.id.btn_ok).performClick();
        settle(2000);

        // The friend must be gone from the server, the database, the manager and the screen.
        assertNull(byName(serverBirthdays(home), "Remo"));
        Cursor c = dbRow(home, friend.getAppId());
        assertEquals(0, c.getCount());
        c.close();
        assertNull(FriendsListManager.getInstance().findFriendById(friend.getAppId()));
        assertNull(find(home.getWindow().getDecorView(), "Remo Vable"));
    }

    @Test
    public void editingChangesTheDateAndTheTimelineOrder() throws Exception {
        // The camera was allowed before (the ad shown after a save asks for it otherwise).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ContainerActivity home = home();
        Calendar today = Calendar.getInstance();
        // Today's month and day place the friend at or after the default index in the sorted
        // timeline.
        BirthdayVO friend = addManually(home, "Eddie", "Ted", today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        FriendsListManager friends = FriendsListManager.getInstance();
        assertTrue(friends.getSortedFriends().indexOf(friend) >= friends.getDefaultIndex());

        home.findViewById(R.id.txt_manage_birthdays).performClick();
        settle(1000);
        View row = (View) find(home.getWindow().getDecorView(), "Eddie Ted").getParent().getParent();
        row.findViewById(R.id.img_edit).performClick();
        settle(500);
        Calendar yesterday = Calendar.getInstance();
        // Adding -1 to DAY_OF_YEAR rolls back over month and year ends; for example, the first of
        // a month becomes the last day of the month before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        pickDate(form(home), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        form(home).getView().findViewById(R.id.btn_save).performClick();
        settle(2000);

        // The month gets one added to make it 1-based, and the year part is 0000 as for any date
        // picked in the dialog; for example, 0-based month 4, day 7 gives 0000-05-07.
        String date = String.format("0000-%02d-%02d", yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
        assertEquals(date, byName(serverBirthdays(home), "Eddie").getString("birthday"));
        Cursor c = dbRow(home, friend.getAppId());
        assertTrue(c.moveToFirst());
        assertEquals(date, c.getString(c.getColumnIndexOrThrow("birthday")));
        c.close();
        BirthdayVO edited = friends.findFriendById(friend.getAppId());
        assertTrue(friends.getSortedFriends().indexOf(edited) < friends.getDefaultIndex()); // now belated, before today
    }
}
