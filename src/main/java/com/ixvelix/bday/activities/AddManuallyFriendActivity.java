/*
 * Hosts the add-friend fragment and hands the friend it creates back to the caller. The fragment's
 * save callback puts getCreatedFriend() under "friend", sets result code 2222 and finishes. The
 * toolbar's close icon and title are set again on every resume.
 */
package com.ixvelix.bday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvelix.bday.R;
import com.ixvelix.bday.fragments.AddFriendFragment;
import com.ixvelix.bday.interfaces.ICallback;
import com.ixvelix.bday.utils.NavigationDrawable;
import com.facebook.appevents.AppEventsLogger;

public class AddManuallyFriendActivity extends AppCompatActivity {
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_screen_add_manually);
        final AddFriendFragment fragment = (AddFriendFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_add_manually);
        // The fragment decides when this runs, and getCreatedFriend() is read at that moment
        // rather than when the callback is set.
        fragment.setSaveBehaviour(new ICallback() {
            public void call() {
                Intent returnedIntent = new Intent();
                returnedIntent.putExtra("friend", fragment.getCreatedFriend());
                AddManuallyFriendActivity.this.setResult(2222, returnedIntent);
                AddManuallyFriendActivity.this.finish();
            }
        });
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Every menu item, including the toolbar navigation button, acts as back, so the screen leaves
     * without setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        onBackPressed();
        return true;
    }

    public void onPause() {
        super.onPause();
        // The push animations apply to the transition that follows the pause.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        NavigationDrawable navigationDrawable = new NavigationDrawable(getResources());
        navigationDrawable.setImageResource(R.drawable.ic_close);
        toolbar.setNavigationIcon(navigationDrawable);
        toolbar.setTitle(R.string.add_friend);
    }
}
