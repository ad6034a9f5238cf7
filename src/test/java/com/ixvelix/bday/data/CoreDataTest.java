/*
 * Checks the data layer beneath the screens: the sign-up done by launchAndStart, the batch load
 * into the database and memory, a second launch, a 401 during a batch, and the content provider
 * itself. Results are read through provider queries, the managers' in-memory state and direct HTTP
 * calls to the local backend. The async tasks are driven by calling doInBackground on the test
 * thread, so their effects can be checked on the next line. A new process is imitated by clearing
 * the in-memory user and the CategoriesManager singleton while the database stays.
 */
package com.ixvelix.bday.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.vos.BirthdayVO;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's core data layer: sign-up, the batch load into DB and memory, the second launch, 401, the provider. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest extends AppTest {

    /** A direct call to the replacement backend, as another client of the same account. */
    public static JSONObject server(String method, String path, String token, String body) throws Exception {
        // The token goes in the query string and the path is appended after /graph/, so callers
        // pass paths relative to that root.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/graph/" + path + "?access_token=" + token).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            // setDoOutput must be set before getOutputStream. The body is written only for calls
            // that have one.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // For a status of 400 or above, getInputStream throws, so the error body is read from the
        // error stream and parsed the same way.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes Scanner return the whole stream as one token. An empty body
        // throws NoSuchElementException, not returning empty JSON.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    private static int count(Context ctx, Uri uri) {
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        // The cursor is closed before returning, so repeated counts do not leave cursors open.
        c.close();
        return n;
    }

    @Test
    public void anonymousSignUpStoresTheTokenAndTheBatchLoadFillsDatabaseAndMemory() throws Exception {
        Context ctx = launchAndStart();
        String token = PreferencesHelper.getAccessToken(ctx);
        assertNotNull(token);
        // The server's own id for the account must match both the user in memory and the first
        // column of the stored user row.
        String id = server("GET", "v1.1/users/me", token, null).getString("id");
        assertEquals(id, AppSettings.getInstance().getUser().getAppId());
        Cursor user = ctx.getContentResolver().query(DBContract.UserEntry.CONTENT_URI, null, null, null, null);
        assertTrue(user.moveToFirst());
        assertEquals(id, user.getString(0));
        user.close();
        assertTrue(count(ctx, DBContract.CategoryEntry.CONTENT_URI) > 0 && count(ctx, DBContract.TemplatesEntry.CONTENT_URI) > 0);
        assertTrue(CategoriesManager.getInstance().isAnyCardExists() && CategoriesManager.getInstance().isAnyCategoryExists());
        assertTrue(FriendsListManager.getInstance().isAnyHolidayExists());
    }

    @Test
    public void secondLaunchLoadsFromTheDatabaseThenSyncsWithTheServer() throws Exception {
        Context ctx = launchAndStart().getApplicationContext();
        String token = PreferencesHelper.getAccessToken(ctx);
        String appId = AppSettings.getInstance().getUser().getAppId();
        String name = "Nora" + System.nanoTime();
        // The birthday is added on the server directly, not through the app, so the app can only
        // learn of it by syncing.
        String added = server("PUT", "users/me/birthdays", token, "first_name=" + name + "&last_name=Sync&gender=female&birthday=1990-03-04&source=manual&object_id=7").getString("id");
        // A new process: the user and the catalogue are gone from memory, the database stays.
        AppSettings.getInstance().setUser(null);
        // Clearing the singleton's field means getInstance below cannot return the catalogue the
        // sign-up left in memory.
        Field f = CategoriesManager.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);

        // doInBackground runs synchronously here, and it must return true when it rebuilds from
        // the database.
        assertTrue(new InitializeDataAsyncTask(ctx).doInBackground());
        assertEquals(appId, AppSettings.getInstance().getUser().getAppId());
        assertTrue(CategoriesManager.getInstance().isAnyCardExists());
        // Right after the database load, the birthday added on the server is still unknown.
        assertNull(FriendsListManager.getInstance().findFriendById(added));

        // The sync must bring the birthday into both memory and the birthday table, which is
        // checked by its _id.
        new SyncDataAsyncTask(ctx).doInBackground();
        assertEquals(name + " Sync", FriendsListManager.getInstance().findFriendById(added).getName());
        Cursor row = ctx.getContentResolver().query(DBContract.BirthdayEntry.CONTENT_URI, null, "_id=?", new String[] {added}, null);
        assertEquals(1, row.getCount());
        row.close();
    }

    @Test
    public void anUnauthorizedBatchPartLogsTheUserOut() throws Exception {
        Context ctx = launchAndStart().getApplicationContext();
        assertTrue(count(ctx, DBContract.UserEntry.CONTENT_URI) > 0);
        // The bad token is set both in preferences and on the provider, so the batch cannot fall
        // back on the valid one.
        PreferencesHelper.saveAccessToken(ctx, "revoked");
        AppSettings.getInstance().getSocialProvider().setAccessToken("revoked");

        DataLoader loader = new DataLoader(ctx);
        // Only the user and birthday parts are requested, and one unauthorized part is enough for
        // loadData to return false.
        loader.requiredUser();
        loader.requiredBirthdays();
        assertFalse(loader.loadData());
        // The settle lets the logout work triggered by the failed batch finish before the checks.
        settle(1000);
        assertNull(PreferencesHelper.getAccessToken(ctx));
        assertNull(AppSettings.getInstance().getUser());
        assertEquals(0, count(ctx, DBContract.UserEntry.CONTENT_URI));
        // After the logout, the catalogue table is emptied along with the user.
        assertEquals(0, count(ctx, DBContract.CategoryEntry.CONTENT_URI));
    }

    @Test
    public void providerAndFriendsTableInsertQueryUpdateDelete() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentResolver r = ctx.getContentResolver();
        ContentValues row = new ContentValues();
        row.put("_id", "501");
        row.put("first_name", "Ann");
        row.put("last_name", "Lee");
        row.put("gender", "female");
        row.put("birthday", "1990-03-04");
        row.put("object_id", "9");
        row.put("source", "manual");
        assertNotNull(r.insert(DBContract.BirthdayEntry.CONTENT_URI, row));
        // Single rows are addressed by the _id appended to the table's URI, which update and
        // delete below use.
        Uri item = Uri.withAppendedPath(DBContract.BirthdayEntry.CONTENT_URI, "501");
        ContentValues change = new ContentValues();
        change.put("last_name", "Hart");
        // Update and delete return the number of rows affected, so 1 shows that only the addressed
        // row changed.
        assertEquals(1, r.update(item, change, null, null));
        Cursor c = r.query(DBContract.BirthdayEntry.CONTENT_URI, new String[] {"last_name"}, "first_name=?", new String[] {"Ann"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Hart", c.getString(0));
        c.close();
        assertEquals(1, r.delete(item, null, null));
        assertEquals(0, count(ctx, DBContract.BirthdayEntry.CONTENT_URI));

        // The same row is then written through DBCommunicator, using the value object instead of
        // column names.
        BirthdayVO vo = new BirthdayVO();
        vo.setName("Ann Lee");
        vo.setBirthDate("1990-03-04");
        vo.setSource(BirthdayVO.SOURCE_MANUAL);
        vo.setOriginId(9);
        vo.setAppId("501");
        new DBCommunicator(ctx).addFriend(vo);
        // getDay gives the day of the stored birthday string, here 04, read back as 4.
        assertEquals(4, new DBCommunicator(ctx).getFriendById("501").getDay());
        // The update takes the server's JSON field names, and the friend's name is rebuilt from
        // first_name and last_name.
        new DBCommunicator(ctx).updateFriend(new JSONObject("{\"id\":\"501\",\"birthday\":\"1990-03-05\",\"object_id\":\"9\",\"source\":\"manual\",\"first_name\":\"Ann\",\"last_name\":\"Hart\"}"));
        assertEquals("Ann Hart", new DBCommunicator(ctx).getFriendById("501").getName());
        new DBCommunicator(ctx).removeFriend("501");
        // After removeFriend, the lookup by the same id returns null, not a stale row.
        assertNull(new DBCommunicator(ctx).getFriendById("501"));
    }
}
