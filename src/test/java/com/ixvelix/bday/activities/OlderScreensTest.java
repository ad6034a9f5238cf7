package com.ixvelix.bday.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older screen generation as it comes into the build, opened after the app's sign-up. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest extends AppTest {

    @Test
    public void addItemsListOpensTheContactsImportForTheSignedInUser() throws Exception {
        launchAndStart();
        assertNotNull(PreferencesHelper.getAccessToken(RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddItemsListActivity.class).putExtra("what_to_load", 1);
        AddItemsListActivity screen = Robolectric.buildActivity(AddItemsListActivity.class, intent).setup().get();
        settle(3000);
        System.out.println("SCREEN " + screen(screen));
        assertTrue(screen(screen).contains(screen.getString(R.string.add_from_contacts)));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("load_list"));
    }
}
