/*
 * Inflates its layout, loads the local policy page and wires the confirm button.
 */
package com.ixvelix.bday.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.ixvelix.bday.R;

/**
 * Body of PrivacyActivity: the bundled privacy policy in a WebView and a confirm button that
 * closes the screen with RESULT_OK.
 */
public class PrivacyFragment extends Fragment {
    private static final String PRIVACY_URL = "file:///android_asset/html/privacy.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_privacy, container, false);
        // Loaded from the app's assets, so no network is needed.
        ((WebView) view.findViewById(R.id.privacy_block)).loadUrl(PRIVACY_URL);
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, and a click then does
                // nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    // The activity that started PrivacyActivity for a result receives RESULT_OK in
                    // onActivityResult.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
        return view;
    }
}
