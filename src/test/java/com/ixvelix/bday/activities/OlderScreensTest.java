/*
 * Robolectric tests that open the older activities once launchAndStart has run, and check what
 * each one shows or starts. These activities add items from contacts, share a card, reload the
 * session and choose a friend. Each test builds its screen with Robolectric and passes the mode
 * and the chosen card or friend as intent extras. It then waits with settle and inspects the
 * screen's text, the fragments found by tag or container id, or the next intent recorded on the
 * activity's shadow. Cards under test are read from the first category CategoriesManager holds, so
 * those tests read the catalog only after start-up has run.
 */
package com.ixvelix.bday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.fragments.ChooseFriendFragment;
import com.ixvelix.bday.fragments.FeedbackFragment;
import com.ixvelix.bday.fragments.LoadDataFragment;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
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
        // The contacts import belongs to a signed-in user, so the test first proves that start-up
        // left an access token in the preferences.
        assertNotNull(PreferencesHelper.getAccessToken(RuntimeEnvironment.getApplication()));
        // what_to_load 1 selects the mode whose screen offers the contacts import, as the two
        // assertions below check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddItemsListActivity.class).putExtra("what_to_load", 1);
        AddItemsListActivity screen = Robolectric.buildActivity(AddItemsListActivity.class, intent).setup().get();
        settle(3000);
        assertTrue(screen(screen).contains(screen.getString(R.string.add_from_contacts)));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("load_list"));
    }

    @Test
    public void shareCardOpensWithACatalogCard() throws Exception {
        launchAndStart();
        // The card is read only after launchAndStart, so it is one that the loaded catalog
        // actually holds.
        CardVO card = CategoriesManager.getInstance().getFirstCategory().getCards().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareCardActivity.class).putExtra("card", card);
        ShareCardActivity screen = Robolectric.buildActivity(ShareCardActivity.class, intent).setup().get();
        settle(2000);
        // The screen not finishing, together with the "[Like]" text, shows the activity accepted
        // the parcelled card and drew its content.
        assertFalse(screen.isFinishing());
        assertTrue(screen(screen).contains("[Like]"));
    }

    @Test
    public void loadDataRestoresTheSessionInTheLauncherAndOpensChooseFriend() throws Exception {
        // This drains the intent the launcher already started during launchAndStart, so the later
        // getNextStartedActivity returns only what the data load starts.
        shadowOf(launchAndStart()).getNextStartedActivity();
        Intent reinit = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class).putExtra("reinit", true);
        // The reinit extra is set, and only create and start run here; the load fragment is placed
        // by hand below.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, reinit).create().start().get();
        // commitNow attaches the fragment at once, so its loading is under way before settle
        // waits. The empty Intent gives it no extra input.
        launch.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragments_container, LoadDataFragment.newInstance(new Intent()), "load_data").commitNow();
        settle(3000);
        Intent next = shadowOf(launch).getNextStartedActivity();
        // A restored session leads on to the friend chooser.
        assertEquals(ChooseFriendActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void chooseFriendOpensTheFriendListAndItsMenuTheFeedbackScreen() throws Exception {
        launchAndStart();
        ChooseFriendActivity screen = Robolectric.buildActivity(ChooseFriendActivity.class).setup().get();
        settle(3000);
        assertFalse(screen.isFinishing());
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("choose_friend"));
        assertTrue(screen(screen).contains("[New Year]"));

        // The header's left button opens the side menu, whose items open screens in place of the list.
        screen.findViewById(R.id.click_action).performClick();
        // Each menu item is found by its wrapper id and clicked through the btn view inside it.
        screen.findViewById(R.id.img_bugs).findViewById(R.id.btn).performClick();
        settle(1000);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragments_container) instanceof FeedbackFragment);
        assertTrue(screen(screen).contains(screen.getString(R.string.send_feedback)));

        // The user sends a report and goes back to the list before the server answers.
        ((EditText) screen.findViewById(R.id.edit_message)).setText("Please add more cards");
        screen.findViewById(R.id.btn_send).performClick();
        screen.findViewById(R.id.click_action).performClick();
        // The send-a-card item puts the friend list back into the container, even though the
        // feedback request was only just sent.
        screen.findViewById(R.id.img_send_a_card).findViewById(R.id.btn).performClick();
        settle(1500);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragments_container) instanceof ChooseFriendFragment);
    }

    @Test
    public void chooseFriendOpensACardById() throws Exception {
        launchAndStart();
        CardVO card = CategoriesManager.getInstance().getFirstCategory().getCards().get(0);
        // screen_behavior 3 with a card_id makes the chooser open that one card, which the title
        // check below confirms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseFriendActivity.class)
                .putExtra("screen_behavior", 3).putExtra("card_id", card.getId());
        ChooseFriendActivity screen = Robolectric.buildActivity(ChooseFriendActivity.class, intent).setup().get();
        settle(3000);
        assertFalse(screen.isFinishing());
        assertTrue(screen(screen).contains(card.getTitle()));
    }

    @Test
    public void chooseFriendOpensTheCategoriesForAFriendThenACategorysCardsThenSharesACard() throws Exception {
        launchAndStart();
        // screen_behavior 1 with a friend id and name opens the category list for that friend, and
        // the name appears among the screen's texts as "[Ann]".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseFriendActivity.class)
                .putExtra("screen_behavior", 1).putExtra("friend_id", 7L).putExtra("friend_name", "Ann");
        ChooseFriendActivity screen = Robolectric.buildActivity(ChooseFriendActivity.class, intent).setup().get();
        settle(2000);
        ListView list = screen.findViewById(R.id.category_list);
        // The first category is taken before the click, so its first card can be compared with the
        // card the share intent carries.
        CategoryVO category = (CategoryVO) list.getItemAtPosition(0);
        assertTrue(screen(screen).contains("[Ann]"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle(2000);
        GridView grid = screen.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareCardActivity.class.getName(), share.getComponent().getClassName());
        // The card travels as a parcelable extra, and only the ids are compared.
        assertEquals(category.getCards().get(0).getId(), ((CardVO) share.getParcelableExtra("card")).getId());
    }

    @Test
    public void chooseFriendMenuLogsInWithFacebook() throws Exception {
        launchAndStart();
        // A test account set up in the SDK answers the Facebook login started from the menu.
        com.facebook.FacebookSdk.setTestAccount("7101", "Menu Face", "menu@example.com", "fbmenu");
        ChooseFriendActivity screen = Robolectric.buildActivity(ChooseFriendActivity.class).setup().get();
        settle(3000);
        screen.findViewById(R.id.click_action).performClick();
        screen.findViewById(R.id.img_login_with_facebook).findViewById(R.id.btn).performClick();
        // The login round trip gets the longest wait in this class.
        settle(8000);
        assertTrue(AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider);
        assertTrue(AppSettings.getInstance().getSocialProvider().isInitialized());
        // The provider's token must be the one saved in the preferences, so screens that read the
        // preferences see the Facebook session.
        assertEquals(AppSettings.getInstance().getSocialProvider().getAccessToken(), PreferencesHelper.getAccessToken(screen));
    }
}
