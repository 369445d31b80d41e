// Stand-in for Twitter Kit's CompactTweetView (Twitter Kit is not served here): the author's name and
// @handle, the date and the text, in the given style. There is no action bar (like/share) to enable.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends LinearLayout {

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(new ContextThemeWrapper(context, styleResId));
        setOrientation(VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        addLine(tweet.user == null ? "" : tweet.user.name + " @" + tweet.user.screenName);
        addLine(tweet.createdAt);
        addLine(tweet.text);
    }

    private void addLine(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        addView(view);
    }

    public void setTweetActionsEnabled(boolean enabled) {
    }
}
