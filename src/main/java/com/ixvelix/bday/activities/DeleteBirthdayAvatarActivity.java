/*
 * Closes at once without showing a layout. It returns result code -1 with "remove_avatar" set to
 * true, so launching it works as a request to remove the avatar.
 */
package com.ixvelix.bday.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DeleteBirthdayAvatarActivity extends AppCompatActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.putExtra("remove_avatar", true);
        setResult(-1, intent);
        finish();
    }
}
