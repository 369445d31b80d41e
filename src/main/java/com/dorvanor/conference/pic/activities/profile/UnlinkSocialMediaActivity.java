/*
 * Shows which social account is connected and lets the user ask for it to be unlinked. The
 * "social_code" extra picks the account. It sets the toolbar title, the "Connected as" text built
 * from the current user, and a button listener. Pressing the button returns RESULT_OK with the
 * same code under "unlink" and finishes; no unlinking happens in this class. An unmatched code
 * leaves the text empty and the button without a listener.
 */
package com.dorvanor.conference.pic.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.info.EditProfileActivity;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.models.User;

public class UnlinkSocialMediaActivity extends AppCompatActivity {

    /**
     * Account codes read from the "social_code" extra and sent back unchanged under the "unlink"
     * extra of the result.
     */
    public static final int FB_LINK = 0;
    public static final int TWITTER_LINK = 1;
    public static final int LINKED_IN_LINK = 2;
    public static final int INSTAGRAM_IN_LINK = 3;

    private Toolbar mToolbar;
    private Context mContext;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    private User mUser;
    /**
     * -1 is both the initial value and the getIntExtra default when no code is passed; it matches
     * no case in the switch.
     */
    private int chosenSocialAccount = -1;
    private Intent intent;
    private Button unlinkButton;
    private TextView textViewConnectionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlink_social_media);
        mContext = this;
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mToolbarNormalTitleTextView = (TextView)findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView)findViewById(R.id.text_toolbar_center_title);
        unlinkButton = (Button)findViewById(R.id.button_unlink);
        textViewConnectionContent = (TextView)findViewById(R.id.textview_connection_message);
        // The current user must be non-null here, because its name fields are read immediately
        // with no check.
        mUser = ConferenceApplication.getInstance().getCurrentUser();
        // Built from both names with one space between them, for example "First" and "Last" give
        // "First Last".
        String fullName = mUser.getFirstName() + " " + mUser.getLastName();
        chosenSocialAccount = getIntent().getIntExtra("social_code", -1);

        // This Intent is never started; it only carries the "unlink" extra back to the caller
        // through setResult.
        intent = new Intent(mContext, EditProfileActivity.class);

        switch(chosenSocialAccount) {
            case FB_LINK:
                setToolbarTitle(getString(R.string.label_facebook), false);
                // Each run of tabs, CRs and LFs becomes one space, for example "Ann\r\n" plus "
                // Lee" gives "Ann\r\n Lee", which becomes "Ann  Lee" with two spaces, since the
                // original separator is kept.
                textViewConnectionContent.setText("Connected as " + fullName.replaceAll("[\\t\\n\\r]+", " "));
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intent.putExtra("unlink",FB_LINK);
                        // Calling finish directly does not go through onBackPressed, so the
                        // slide-to-right transition is not applied on this path.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case TWITTER_LINK:
                // Twitter and Instagram show the stored handle or username instead of the full
                // name.
                textViewConnectionContent.setText("Connected as " + mUser.getTwitterScreenName());
                setToolbarTitle(getString(R.string.label_twitter), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intent.putExtra("unlink",TWITTER_LINK);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case LINKED_IN_LINK:
                textViewConnectionContent.setText("Connected as " + fullName.replaceAll("[\\t\\n\\r]+", " "));
                setToolbarTitle(getString(R.string.label_linkedin), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intent.putExtra("unlink",LINKED_IN_LINK);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case INSTAGRAM_IN_LINK:
                textViewConnectionContent.setText("Connected as " + mUser.getInstagramUsername());
                setToolbarTitle(getString(R.string.label_linkedin), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intent.putExtra("unlink",INSTAGRAM_IN_LINK);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Both toolbar navigation and the system back key end up here, so both exits use the
        // slide-to-right transition.
        super.onBackPressed();
        AnimationUtil.slideToRightTransition(this);
    }

    /**
     * Exactly one of the two title views holds the text and the other is cleared, so a title set
     * earlier in the other position does not linger.
     */
    public void setToolbarTitle(String title, boolean isCenter) {
        if (isCenter) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }
}
