/*
 * Runs whole launches against the local backend and checks what they leave behind. The anonymous
 * start saves a token, fills the card table and hands over to the home screen. A dead backend
 * leads to the error screen. Old settings are reused when they cannot refresh. A located device
 * stores its country. Each test relies on AppTest's per-test reset, and tests that stop the
 * backend or set location values undo that in finally blocks for the tests that follow.
 */
package com.ixvelix.bday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import backend.BackendServer;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.PreferencesHelper;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import locationimpl.LocationClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import playservices.ApiAvailability;

/** The start: also the README's start command, which prints each screen the user sees. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    @Test
    public void firstLaunchStartRegistersLoadsTheDataAndOpensHome() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        // The SCREEN lines print what the user sees at each step.
        System.out.println("SCREEN " + screen(launch));
        find(launch.getWindow().getDecorView(), launch.getString(com.ixvelix.bday.R.string.start)).performClick();
        // Up to 40 rounds of settle(1000), stopping as soon as the launch has queued its next
        // activity.
        for (int i = 0; shadowOf(launch).peekNextStartedActivity() == null && i < 40; i++) settle(1000);

        assertNotNull(PreferencesHelper.getAccessToken(launch));
        // A non-empty card table shows that the data loaded, not only that the user registered.
        Cursor cards = launch.getContentResolver().query(DBContract.CardEntry.CONTENT_URI, null, null, null, null);
        assertTrue(cards.getCount() > 0);
        cards.close();
        // getNextStartedActivity takes the intent off the queue, unlike the peek in the wait loop.
        Intent home = shadowOf(launch).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // The home screen is built from the exact intent the launch sent, extras included.
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, home).setup().get();
        settle(2000);
        System.out.println("SCREEN " + screen(container));
        assertTrue(!container.isFinishing());
    }

    @Test
    public void settingsThatCannotLoadShowTheErrorScreen() throws Exception {
        // Stopped before the launch, so its very first settings request already fails.
        BackendServer.stop();
        try {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            settle(3000);
            Intent next = shadowOf(launch).getNextStartedActivity();
            assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            // Restarted on the same port so the remaining tests of the class still reach it.
            BackendServer.start(8765);
        }
    }

    @Test
    public void settingsPastTheirTimeThatCannotRefreshAreTakenFromTheLastStart() throws Exception {
        launchAndStart();
        // The next start is 40 days later, and the server cannot be reached.
        long longAgo = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
        // commit() writes synchronously, so the older time is stored before the next launch reads
        // it.
        new PreferencesHelper(RuntimeEnvironment.getApplication()).getSharedPreferencesEditor()
                .putString(PreferencesHelper.APP_SETTING_LAST_UPDATE_TIME, Long.toString(longAgo)).commit();
        // Preferences and stored data survive while the in-memory state goes, as when the process
        // restarts.
        resetSingletons();
        BackendServer.stop();
        try {
            Robolectric.buildActivity(LaunchActivity.class).setup();
            settle(3000);
            assertTrue(AppSettings.getInstance().getSettings().isInitialised());
        } finally {
            BackendServer.start(8765);
        }
    }

    /** A geocoder that places every location in Spain (Robolectric's ShadowGeocoder answers per instance). */
    @Implements(Geocoder.class)
    public static class GeocoderInSpain {
        /**
         * Reports a geocoder as present so the app goes on to ask it.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the limit, and always answers with one address whose country
         * code is ES.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryCode("ES");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderInSpain.class)
    public void withPlayServicesAndALocationTheStartStoresTheDevicesCountry() throws Exception {
        // ApiAvailability and LocationClient hold static values that resetSingletons does not
        // clear, hence the finally block.
        ApiAvailability.setAvailable(true);
        Location here = new Location("fused");
        // The coordinates only have to exist; GeocoderInSpain ignores them.
        here.setLatitude(40.4);
        here.setLongitude(-3.7);
        LocationClient.setLastLocation(here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            Robolectric.buildActivity(LaunchActivity.class).setup();
            settle(3000);
            assertEquals("ES", AppSettings.getInstance().getLocation());
        } finally {
            ApiAvailability.setAvailable(false);
            LocationClient.setLastLocation(null);
        }
    }
}
