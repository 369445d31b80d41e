/*
 * Static helpers that set the enter and exit animations of an activity's next transition, pairing
 * a slide resource with no_change for the other side; call one right after startActivity or finish
 * so it applies.
 */
package com.dorvanor.conference.pic.helpers;

import android.support.v7.app.AppCompatActivity;

import com.dorvanor.conference.pic.R;

public class AnimationUtil {

    public static void slideToRightTransition(AppCompatActivity act) {
        act.overridePendingTransition(R.anim.no_change, R.anim.slide_right);
    }

    public static void slideToLeftTransition(AppCompatActivity act) {
        act.overridePendingTransition(R.anim.slide_left, R.anim.no_change);
    }

    public static void slideToTopTransition(AppCompatActivity act) {
        act.overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    public static void slideToBottomTransition(AppCompatActivity act) {
        act.overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }
}
