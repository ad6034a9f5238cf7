/*
 * Shows the privacy text from the bundled asset html/privacy.html in a WebView and logs an app
 * activation on each resume.
 */
package com.ixvelix.bday.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvelix.bday.R;
import com.ixvelix.bday.fragments.PrivacyFragment;
import com.facebook.appevents.AppEventsLogger;

public class PrivacyActivity extends AppCompatActivity {
    public WebView webView;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_screen_privacy_main);
        this.webView = (WebView) findViewById(R.id.privacy_block);
        this.webView.loadUrl("file:///android_asset/html/privacy.html");
        PrivacyFragment fragment = (PrivacyFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_privacy);
        TextView confirmButton = (TextView) findViewById(R.id.btn_confirm);
    }

    public void onPause() {
        super.onPause();
        // Uses the same push animations as the contacts-access screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }
}
