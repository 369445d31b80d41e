/*
 * Shows a welcome-setup screen that lists the keywords the user checked earlier and lets them open
 * session setup for one keyword or go on to the dashboard. newIntent copies the checked keywords
 * out of the full list and packs them, together with a second list, as extras. onCreate unpacks
 * both lists, wires the toolbar and buttons, and then calls updateUi to fill the list. Tapping a
 * keyword starts ProfileSessionsSetupActivity with that keyword and the second list, while Skip
 * stores a preference flag before opening the dashboard.
 */
package com.dorvanor.conference.pic.activities.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.models.Keyword;

import java.util.ArrayList;

public class ProfileChooseSelectedKeywordsSetupActivity extends AppCompatActivity {


    private static final String TAG = ProfileChooseSelectedKeywordsSetupActivity.class.getSimpleName();
    /**
     * Both keys append text to the Package object itself, so the prefix is that object's toString
     * text and not the bare package name; sender and receiver use the same constants, so the keys
     * still match.
     */
    public static final String EXTRA_KEYWORDS = ConferenceApplication.class.getPackage() + ".keywords";
    public static final String EXTRA_CHOSEN_KEYWORDS = ConferenceApplication.class.getPackage() + ".chosenKeywords";

    private ArrayList<Keyword> mKeywords;
    private ArrayList<Keyword> mTopicsChosen;
    private Toolbar mToolbar;
    private Context mContext;
    private RecyclerView mSessionsRecyclerView;
    private KeywordAdapter mSelectedTopicsAdapter;
    private Button mSkipButton;
    private Button mNextButton;

    public static Intent newIntent(Context packageContext, ArrayList<Keyword> allKeywords, ArrayList<Keyword> topics) {
        Intent intent = new Intent(packageContext, ProfileChooseSelectedKeywordsSetupActivity.class);

        // get chosen topics
        ArrayList<Keyword> chosenTopics = new ArrayList<>();
        // Only keywords whose isChecked() returns true are copied, so if none are checked an empty
        // list is still sent.
        for (Keyword t : allKeywords) {
            if (t.isChecked())
                chosenTopics.add(t);
        }

        intent.putExtra(EXTRA_CHOSEN_KEYWORDS, chosenTopics);
        // The topics argument is passed through unchanged and is later handed to each
        // session-setup screen.
        intent.putExtra(EXTRA_KEYWORDS, topics);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_choose_selected_topics_setup);

        // This expects the activity to be started through newIntent, so that both lists are
        // present in the extras.
        Bundle extras = getIntent().getExtras();
        mTopicsChosen = extras.getParcelableArrayList(EXTRA_CHOSEN_KEYWORDS);
        mKeywords = extras.getParcelableArrayList(EXTRA_KEYWORDS);

        Log.d(TAG, "Chosen topics: " + mTopicsChosen.toString());

        // mContext is this activity, which is why it can be cast back to AppCompatActivity for the
        // helper calls.
        mContext = this;
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity)mContext, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                // The transition runs right after onBackPressed, so the screen that is closing
                // slides out to the right.
                AnimationUtil.slideToRightTransition((AppCompatActivity)mContext);
            }
        });


        mSkipButton = (Button)findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip records that the welcome flow should be skipped, whereas Next opens the
                // dashboard without setting that flag.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mNextButton = (Button)findViewById(R.id.button_next);
        // Next starts hidden, and nothing in this class makes it visible again.
        mNextButton.setVisibility(View.GONE);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });


        mSessionsRecyclerView =  (RecyclerView)findViewById(R.id.recycler_view_sessions);


        updateUi();
    }


    private void updateUi() {
        // The adapter is built only once; on any later call the existing adapter is simply
        // attached again.
        if (mSelectedTopicsAdapter == null) {
            mSessionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            // The list shows only the chosen keywords, but a tap forwards the clicked keyword
            // together with the full mKeywords list.
            mSelectedTopicsAdapter = new KeywordAdapter(mContext, mTopicsChosen, false,  new KeywordAdapter.OnKeywordClickedCallbacks() {
                @Override
                public void onKeywordClicked(Keyword keyword) {
                    Intent intent = ProfileSessionsSetupActivity.newIntent(mContext, keyword, mKeywords );
                    startActivity(intent);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity)mContext);
                }
            });
            mSessionsRecyclerView.setAdapter(mSelectedTopicsAdapter);
        }
        else {
            mSessionsRecyclerView.setAdapter(mSelectedTopicsAdapter);
        }
    }
}
