// Stand-in for Twitter Kit's TwitterLoginButton (Twitter Kit is not served here). Sign-in is a plain
// stand-in: there is no Twitter app here, so a click signs in at once as the account that the system
// property twitter.user names (its screen name; the id is made from it) and reports success to the
// callback, or reports failure when the property is unset. No sign-in result comes back through
// onActivityResult.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    private Callback<TwitterSession> mCallback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Twitter");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback == null) {
                    throw new IllegalStateException("Callback must not be null, did you call setCallback?");
                }
                String userName = System.getProperty("twitter.user");
                if (userName == null) {
                    mCallback.failure(new TwitterException("Twitter sign-in is not available on this device"));
                } else {
                    mCallback.success(new Result<>(new TwitterSession(userName.hashCode() & 0xffffffffL, userName), null));
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        mCallback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
