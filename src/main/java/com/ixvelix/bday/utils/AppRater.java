/*
 * Counts app launches and shows a rating prompt once enough launches and enough days have passed
 * since the first recorded launch. appLaunched is meant to run on each launch: it increments and
 * commits the count, records the first launch time if it is missing, and opens AppRaterDialog when
 * both thresholds are met. The dialog's choice either opens the store page, resets both counters,
 * or stops all future prompts through the "dontshowagain" flag. All state is kept in the
 * "apprater" shared preferences and written through one Editor that is passed on to the dialog
 * listener.
 */
package com.ixvelix.bday.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.ui.dialogs.AppRaterDialog;

import java.util.EventObject;

public class AppRater {
    private final static String APP_PNAME = "com.ixvelix.bday";

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    @SuppressLint("CommitPrefEdits")
    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once the flag is set, no launches are counted and no prompt is shown again.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        Editor editor = prefs.edit();
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        setLaunchCount(editor, launch_count);

        // A stored 0 means no first launch has been recorded yet, which is also the state after
        // option 2 resets it.
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            setDateFirstLaunch(editor, date_firstLaunch);
        }
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // 3 days is 3 × 86,400,000 = 259,200,000 ms, which still fits in an int. Both
            // conditions must hold, and until an option is chosen the prompt appears again on
            // every later launch.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }
    }

    private static void setDateFirstLaunch(Editor editor, long launch) {
        editor.putLong("date_firstlaunch", launch);
        editor.commit();
    }

    private static void setLaunchCount(Editor editor, long launch) {
        editor.putLong("launch_count", launch);
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final Editor editor) {
        // The context must be a FragmentActivity, because the dialog is shown through its support
        // fragment manager; any other context makes the cast fail.
        FragmentManager ft = ((FragmentActivity) mContext).getSupportFragmentManager();

        final AppRaterDialog dlg = new AppRaterDialog();
        dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
        dlg.show(ft, "rater_dialog");
        dlg.addEventListener(new ISelectListener() {

            @Override
            public void handleItemSelectEvent(EventObject event) {
                // The event source is an Integer option index; any value other than 1, 2 or 3 only
                // closes the dialog.
                int selectedIndex = (Integer) event.getSource();
                switch (selectedIndex) {
                    case 1:
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME));
                        mContext.startActivity(intent);
                        break;
                    case 2:
                        // Resetting both counters restarts the cycle: the next launch records a
                        // new first-launch time and the count begins again from 1.
                        setDateFirstLaunch(editor, 0);
                        setLaunchCount(editor, 0);
                        break;
                    case 3:
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        break;
                }

                dlg.dismiss();
                // The listener removes itself after the first choice, so a selection is handled
                // only once.
                dlg.removeEventListener(this);
            }
        });
    }

}
