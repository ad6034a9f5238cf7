/*
 * Shows the contacts-access screen. On the confirm button it finishes with result code 2222 and
 * "contacts" set to "success", without requesting any permission itself.
 */
package com.ixvelix.bday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvelix.bday.R;
import com.ixvelix.bday.fragments.ContactsAccessFragment;
import com.facebook.appevents.AppEventsLogger;

public class ContactsAccessActivity extends AppCompatActivity {
    private static final String FRAGMENT_FIRST_LAUNCH = "first_launch";
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1011;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_screen_contacts_access_main);
        ContactsAccessFragment fragment = (ContactsAccessFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_contact_access);
        ((TextView) findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = 23)
            public void onClick(View view) {
                Intent returnedIntent = new Intent();
                returnedIntent.putExtra("contacts", "success");
                ContactsAccessActivity.this.setResult(2222, returnedIntent);
                ContactsAccessActivity.this.finish();
            }
        });
    }

    /**
     * Uses the mirror of AddManuallyFriendActivity's push animation for the transition that
     * follows the pause.
     */
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    public void onResume() {
        super.onResume();
        // Logs an app activation with the Facebook SDK each time the screen resumes.
        AppEventsLogger.activateApp(getApplication());
    }
}
