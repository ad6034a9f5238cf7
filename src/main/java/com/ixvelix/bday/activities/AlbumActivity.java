/*
 * Shows a full-screen looping pager of card images, started with a list of image strings and the
 * index to open at. A confirmed single tap and a back press both leave through smoothExit.
 */
package com.ixvelix.bday.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.CardsPagerAdapter;
import com.loopingviewpager.LoopViewPager;

import java.util.ArrayList;

public class AlbumActivity extends AppCompatActivity {
    public static final String ALBUM_IMAGES = "ALBUM_IMAGES";
    public static final String IMG_NUMBER = "IMG_NUMBER";
    private int imgNumber;
    private LoopViewPager pager;

    /**
     * On API 19 and lower the activity just finishes. Later versions first scroll the pager back
     * to imgNumber, then call finishAfterTransition 300 ms later so the scroll has time to settle.
     */
    private void smoothExit() {
        if (Build.VERSION.SDK_INT <= 19) {
            finish();
        } else {
            this.pager.setCurrentItem(this.imgNumber, true);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    AlbumActivity.this.finishAfterTransition();
                }
            }, 300);
        }
    }

    /**
     * The extras use the same keys as the constants above. i is the index opened first and the one
     * the pager returns to on exit.
     */
    public static void show(Context context, ArrayList<String> array, int i) {
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putStringArrayListExtra("ALBUM_IMAGES", array);
        intent.putExtra("IMG_NUMBER", i);
        context.startActivity(intent);
    }

    public void onBackPressed() {
        smoothExit();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_album);
        ArrayList<String> arrayList = getIntent().getStringArrayListExtra("ALBUM_IMAGES");
        // Falls back to -1 if the extra is missing.
        this.imgNumber = getIntent().getIntExtra("IMG_NUMBER", -1);
        this.pager = (LoopViewPager) findViewById(R.id.pager);
        this.pager.setAdapter(new CardsPagerAdapter(this, arrayList));
        this.pager.setCurrentItem(this.imgNumber);
        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                AlbumActivity.this.smoothExit();
                return false;
            }
        });
        // The detector only watches touches. Returning false passes every event on to the pager,
        // so swipes keep paging while a confirmed single tap closes the album.
        this.pager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectorCompat.onTouchEvent(event);
                return false;
            }
        });
    }
}
