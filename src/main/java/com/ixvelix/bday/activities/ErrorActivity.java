/*
 * Error screen that takes over the app's task. show starts it in a new, cleared task, and its only
 * button relaunches LaunchActivity the same way once a connection exists.
 */
package com.ixvelix.bday.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvelix.bday.R;
import com.ixvelix.bday.utils.Utils;

/**
 * Shown when the app settings or the data cannot be loaded. "Try again" restarts the launch flow
 * from scratch; back leaves the app.
 */
public class ErrorActivity extends AppCompatActivity {

    /**
     * Replaces the task with the error screen. A null context (an activity reference already
     * cleared) shows nothing.
     */
    public static void show(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ErrorActivity.class);
        // NEW_TASK lets a non-activity context start it; CLEAR_TASK removes every other activity,
        // so back has nothing to return to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_screen_error);
        findViewById(R.id.btn_try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the screen stays and only a toast appears, so the user can retry.
                if (!Utils.isConnectionExist(ErrorActivity.this)) {
                    Toast.makeText(ErrorActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(ErrorActivity.this, LaunchActivity.class);
                // "reinit" skips the fast path, so settings and data are loaded again.
                intent.putExtra("reinit", true);
                // Clearing the task again drops this screen, and finish ends it as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
