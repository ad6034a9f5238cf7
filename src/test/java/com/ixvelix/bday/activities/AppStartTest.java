package com.ixvelix.bday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import backend.BackendServer;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.PreferencesHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: also the README's start command, which prints each screen the user sees. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    @Test
    public void firstLaunchStartRegistersLoadsTheDataAndOpensHome() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        System.out.println("SCREEN " + screen(launch));
        find(launch.getWindow().getDecorView(), launch.getString(com.ixvelix.bday.R.string.start)).performClick();
        for (int i = 0; shadowOf(launch).peekNextStartedActivity() == null && i < 40; i++) settle(1000);

        assertNotNull(PreferencesHelper.getAccessToken(launch));
        Cursor cards = launch.getContentResolver().query(DBContract.CardEntry.CONTENT_URI, null, null, null, null);
        assertTrue(cards.getCount() > 0);
        cards.close();
        Intent home = shadowOf(launch).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, home).setup().get();
        settle(2000);
        System.out.println("SCREEN " + screen(container));
        assertTrue(!container.isFinishing());
    }

    @Test
    public void settingsThatCannotLoadShowTheErrorScreen() throws Exception {
        BackendServer.stop();
        try {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            settle(3000);
            Intent next = shadowOf(launch).getNextStartedActivity();
            assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            BackendServer.start(8765);
        }
    }
}
