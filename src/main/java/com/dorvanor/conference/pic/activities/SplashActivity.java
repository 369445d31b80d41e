/*
 * Shows a full-screen splash layout, then after a fixed delay opens the sign-in screen and
 * finishes itself, so back does not return here. The runnable is posted in onCreate and removed in
 * onDestroy, so a splash closed early never starts sign-in.
 */
package com.dorvanor.conference.pic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.helpers.SystemUtils;

public class SplashActivity extends AppCompatActivity {
     private static final String TAG = "SplashActivity";

    /**
     * The delay is in milliseconds, so 3000 keeps the splash up for three seconds.
     */
    private static final long SPLASH_TIME_OUT_MILL_SEC = 3000;

    /**
     * This Handler is created with the activity, so it posts to the main thread's looper.
     */
    private final Handler mHandler = new Handler();
    private Runnable mSplashRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtils.setFullScreen(SplashActivity.this);

        setContentView(R.layout.activity_splash);
        //Show the activity for a certain amount of time before transitioning to the next activity
        mSplashRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = SignInActivity.newIntent(SplashActivity.this);
                startActivity(intent);
                finish();
            }
        };
        mHandler.postDelayed(mSplashRunnable, SPLASH_TIME_OUT_MILL_SEC);
    }

    @Override
    protected void onDestroy() {
        // This removes the pending launch so that a destroyed splash cannot open sign-in later.
        mHandler.removeCallbacks(mSplashRunnable);
        super.onDestroy();
    }
}
