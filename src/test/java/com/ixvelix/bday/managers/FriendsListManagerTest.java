/*
 * Checks FriendsListManager's shared singleton: the timeline ordering of birthdays and holidays
 * around today, and the add, modify and remove queues and batch sync against the fake server
 * reached through CoreDataTest.server. The ordering test overrides Utils.DAY_OF_YEAR and replaces
 * the manager's lists, restoring both in a finally block, because the singleton outlives each
 * test. The server tests launch the app for a context and token, queue changes, wait with settle,
 * and then compare three places: the server's birthday list, the local database and the manager's
 * memory.
 */
package com.ixvelix.bday.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.data.DBCommunicator;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import com.ixvelix.bday.data.CoreDataTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixvelix.bday.data.CoreDataTest.server;

/** FriendsListManager: the timeline order, today's events and the edit queues reaching the server. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListManagerTest extends AppTest {
    /**
     * This is the process-wide singleton, so any state a test changes stays for later tests unless
     * that test restores it.
     */
    private final FriendsListManager _fm = FriendsListManager.getInstance();

    /**
     * Builds a manual, female friend with no app id yet; the id is filled in once the server
     * accepts the friend.
     */
    private static BirthdayVO friend(String name, String date) {
        BirthdayVO vo = new BirthdayVO();
        vo.setName(name);
        vo.setBirthDate(date);
        vo.setSource(BirthdayVO.SOURCE_MANUAL);
        vo.setGender(BirthdayVO.GENDER_FEMALE);
        return vo;
    }

    private static String names(List<BirthdayVO> list) {
        StringBuilder sb = new StringBuilder();
        for (BirthdayVO vo : list) sb.append(vo.getName()).append(';');
        return sb.toString();
    }

    /**
     * Scans the user's birthdays on the server for the given app id and returns null when it is
     * absent, which is how deletion is checked.
     */
    private static JSONObject onServer(String token, String appId) throws Exception {
        JSONArray data = server("GET", "users/me/birthdays", token, null).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) if (data.getJSONObject(i).getString("id").equals(appId)) return data.getJSONObject(i);
        return null;
    }

    @Test
    public void timelineOrdersBelatedThenTodayThenUpcomingAcrossTheYearEnd() {
        int today = Utils.DAY_OF_YEAR;
        ArrayList<BirthdayVO> before = _fm.getCopySortedFriends();
        // Sets "today" to day 5 of the year, so that December birthdays count as belated across
        // the year end.
        Utils.DAY_OF_YEAR = 5; // January 5th
        try {
            HolidayVO holiday = new HolidayVO();
            holiday.setName("Winter Fair");
            holiday.setBirthDate("2024-01-01");
            holiday.setEndDate("2024-01-10");
            _fm.setHolidays(Arrays.asList(holiday));
            _fm.setSortedFriends(new ArrayList<>(Arrays.asList(friend("Nov First", "1990-11-01"), friend("Jan Tenth", "0000-01-10"),
                    friend("Dec Thirty", "1985-12-30"), friend("Jan Fifth", "2000-01-05"), friend("Dec Twenty", "1980-12-20"))));

            // Belated events come first (December 20, then December 30), then today's events (the
            // holiday covering January 1–10, then the January 5 birthday), then upcoming ones
            // (January 10, then November 1). The year-0000 date still sorts by its month and day.
            assertEquals("Dec Twenty;Dec Thirty;Winter Fair;Jan Fifth;Jan Tenth;Nov First;", names(_fm.getSortedFriends()));
            // The default index is the position of the first of today's events, which is Winter
            // Fair at index 2.
            assertEquals(2, _fm.getDefaultIndex());
            assertEquals("Winter Fair;Jan Fifth;", names(_fm.getTodayEvents()));
            assertEquals(1, _fm.getTodayHolidays());
            assertEquals(1, _fm.getFriendsCountWithTodayBirthday());
            // The nearest events are the next two upcoming ones after today.
            assertEquals("Jan Tenth;Nov First;", names(_fm.getNearestEvents(2)));
        } finally {
            Utils.DAY_OF_YEAR = today;
            ArrayList<HolidayVO> holidays = new ArrayList<>();
            // The saved holidays are taken back out of the old sorted list, because setHolidays
            // replaced them with the test holiday.
            for (BirthdayVO vo : before) if (vo instanceof HolidayVO) holidays.add((HolidayVO) vo);
            _fm.setHolidays(holidays);
            _fm.setSortedFriends(before);
        }
    }

    @Test
    public void addModifyAndRemoveQueuesReachTheServer() throws Exception {
        Context ctx = launchAndStart().getApplicationContext();
        String token = PreferencesHelper.getAccessToken(ctx);
        BirthdayVO vo = friend("Queue" + System.nanoTime() + " Lee", "1991-06-07");
        final boolean[] done = {false};

        _fm.addFriendToQueue(vo, ctx);
        // The listener is set after queuing but before settle runs, so the end of the sync still
        // reaches it.
        _fm.setEndSyncronizedListener(data -> done[0] = true);
        settle(2000);
        assertTrue(done[0] && _fm.isAllFriendsSynchronised());
        // Once the server accepts the friend, the just-added mark is cleared and the friend has an
        // app id used everywhere below.
        assertFalse(vo.isJustAdded());
        assertEquals("1991-06-07", onServer(token, vo.getAppId()).getString("birthday"));
        // The database row is keyed by the same app id under "_id".
        Cursor row = ctx.getContentResolver().query(DBContract.BirthdayEntry.CONTENT_URI, null, "_id=?", new String[] {vo.getAppId()}, null);
        assertEquals(1, row.getCount());
        row.close();
        assertEquals(vo.getName(), new DBCommunicator(ctx).getFriendById(vo.getAppId()).getName());

        // The clone keeps the app id, so the edit updates the same server record.
        BirthdayVO edit = vo.clone();
        edit.setBirthDate("1991-08-09");
        _fm.modifyFriendToQueue(edit, ctx);
        settle(2000);
        assertEquals("1991-08-09", onServer(token, vo.getAppId()).getString("birthday"));

        _fm.removeFriendToQueue(edit, ctx);
        settle(2000);
        assertNull(onServer(token, vo.getAppId()));
        assertNull(_fm.findFriendById(vo.getAppId()));
        // Removing a friend also puts their first name on the user's blocklist.
        assertTrue(server("GET", "users/me/blocklist", token, null).toString().contains(vo.getName().split(" ")[0]));
    }

    @Test
    public void refusedQueueRequestsUndoTheChangeInMemory() throws Exception {
        Context ctx = launchAndStart().getApplicationContext();
        BirthdayVO kept = friend("Kept" + System.nanoTime() + " Lee", "1991-06-07");
        _fm.addFriendToQueue(kept, ctx);
        settle(2000);
        assertNotNull(_fm.findFriendById(kept.getAppId()));

        // After the token is revoked, the server refuses both queued requests that follow.
        AppSettings.getInstance().getSocialProvider().setAccessToken("revoked");
        BirthdayVO refused = friend("Refused" + System.nanoTime() + " Lee", "1991-06-07");
        _fm.addFriendToQueue(refused, ctx);
        _fm.removeFriendToQueue(kept, ctx);
        settle(2000);
        // The refused add is removed from memory, and the adding counter returns to 0.
        assertNull(_fm.findFriendByName(refused.getName()));
        assertEquals(0, _fm.getAddingFriends());
        // The refused removal is undone, so the friend stays in memory, and the manager still
        // reports that it is synchronised.
        assertNotNull(_fm.findFriendById(kept.getAppId()));
        assertTrue(_fm.isAllFriendsSynchronised());
    }

    @Test
    public void batchSyncGivesEachSentBirthdayItsOwnServerId() throws Exception {
        Context ctx = launchAndStart().getApplicationContext();
        String token = PreferencesHelper.getAccessToken(ctx);
        // A one-word name is not sent, so the reply has one part less than the list.
        BirthdayVO mononym = friend("Mom" + System.nanoTime(), "1960-02-03");
        BirthdayVO ann = friend("Ann" + System.nanoTime() + " Sync", "1990-03-04");
        final Object[] result = {null};
        _fm.friendsListSynchronization(ctx, new ArrayList<>(Arrays.asList(mononym, ann)), data -> result[0] = data);
        settle(2000);

        assertNotNull(result[0]);
        assertTrue(mononym.isJustAdded());
        // The first name carries the nanoTime suffix, so only its first three letters are
        // compared.
        assertEquals("Ann", onServer(token, ann.getAppId()).getString("first_name").substring(0, 3));
        assertNotNull(_fm.findFriendById(ann.getAppId()));
        // The unsent one-word friend stays marked just added and never enters the manager's list.
        assertNull(_fm.findFriendByName(mononym.getName()));
    }

    @Test
    public void aSyncThatFailsOnAContactWithNoNameLetsTheNextSyncRun() throws Exception {
        Context ctx = launchAndStart().getApplicationContext();
        String token = PreferencesHelper.getAccessToken(ctx);
        // A friend with a null name makes this sync fail, and no callback is passed.
        _fm.friendsListSynchronization(ctx, new ArrayList<>(Arrays.asList(friend(null, "1960-02-03"))), null);
        settle(2000);

        BirthdayVO ann = friend("Ann" + System.nanoTime() + " Next", "1990-03-04");
        final Object[] result = {null};
        _fm.friendsListSynchronization(ctx, new ArrayList<>(Arrays.asList(ann)), data -> result[0] = data);
        settle(2000);
        // The next sync must still run to its callback and reach the server, so the failed sync
        // did not leave the manager blocked.
        assertNotNull(result[0]);
        assertNotNull(onServer(token, ann.getAppId()));
    }
}
