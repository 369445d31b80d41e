/*
 * Shows the current user's chosen keywords in a checkable list. Next saves the checked state under
 * the event-user-keywords node for this event and the signed-in user, then opens the
 * selected-keywords screen. onCreate reads the user, the event and the database references from
 * the application singleton, wires the toolbar, Skip and Next, and finally builds the list through
 * updateUi. The adapter's keyword list is the state shared between setup and the Next handler,
 * which reads its checked flags. Skip stores a preference to bypass the welcome flow and opens the
 * dashboard instead.
 */
package com.dorvanor.conference.pic.activities.welcome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileKeywordsSetupActivity extends AppCompatActivity {

    private static final String TAG = ProfileKeywordsSetupActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private SwipeRefreshLayout mTopicsSwipeRefreshLayout;
    private RecyclerView mTopicsRecyclerView;
    private KeywordAdapter mKeywordAdapter;
    private Button mSkipButton;
    private Button mNextButton;

    private DatabaseReference mDatabase;
    private ProgressDialog mRetrievingTopicsProgressDialog;
    private ProgressDialog mUpdatingProfileProgressDialog;

    private Context mContext;
    private Event mEvent;
    private DatabaseReference mEventsDatabaseReference;
    /**
     * The user's chosen keywords, read at the end of onCreate. They are the adapter's data and are
     * also forwarded to the next screen alongside the adapter's list.
     */
    private ArrayList<Keyword> mKeywords;
    private User mUser;

    private DatabaseReference mEventKeywordsDatabaseReference;

    /**
     * Carries no extras. The screen gets its user and event from the application singleton, so
     * those must be set before this intent is started.
     */
    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, ProfileKeywordsSetupActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_topics_setup);

        mContext = this;

        // get a reference to the database service
        mDatabase = FirebaseDatabase.getInstance().getReference(); // root reference

        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_updating_profile));

        // Get current user
        mUser = ConferenceApplication.getInstance().getCurrentUser();

        // Fetch event details
        mEvent = ConferenceApplication.getInstance().getEvent();

        // Set reference of current event
        mEventsDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConstantsHelper.getPrefsEventId(mContext));

        // Initialize progress dialog to show retrieving message
        mRetrievingTopicsProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.label_retrieving_topics));

        // Setup toolbar
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        // Back button
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                // Going back is paired with a right slide, the reverse of the left slide used
                // after a successful Next.
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        mSkipButton = (Button) findViewById(R.id.button_skip);
        // This activity is not finished here, so it stays on the back stack beneath the dashboard.
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip welcome screen (setup)
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);

                // Go to next screen
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mNextButton = (Button) findViewById(R.id.button_next);
        // The handler reads mKeywordAdapter, which is only created at the end of onCreate. Clicks
        // can only arrive after onCreate returns, so the adapter exists by then.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // get list of keywords with their checked state
                final ArrayList<Keyword> keywords = mKeywordAdapter.getKeywords();

                // save it here
                Map<String, Object> keywordsUpdate = new HashMap<>();

                // check if user has checked any keyword
                boolean isAnyChecked = false;
                // Every keyword gets an entry: true when checked, null when not. For example, with
                // A checked and B unchecked the map is {A: true, B: null}, so one updateChildren
                // call writes A and deletes B under the user's node.
                for (Keyword keyword : keywords) {
                    // check if any one is checked
                    if (keyword.isChecked()) {
                        isAnyChecked = true;
                    }

                    // update database reference
                    if (keyword.isChecked()) keywordsUpdate.put(keyword.getKeywordId(), true);
                    else keywordsUpdate.put(keyword.getKeywordId(), null);
                }

                // When nothing is checked, no write happens and the stored keywords stay as they
                // were; the user only sees a toast.
                if (isAnyChecked) {
                    // update database - set checked entries, delete unchecked ones
                    mUpdatingProfileProgressDialog.show();
                    // The path is event-user-keywords, then the event id, then the Firebase Auth
                    // uid rather than any id from mUser. A signed-in Firebase user is required at
                    // this point.
                    mDatabase
                            .child("event-user-keywords")
                            .child(mEvent.getEventId())
                            .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .updateChildren(keywordsUpdate, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {

                                        // Dismissal is wrapped so that an exception there is only
                                        // printed and does not stop the model update and
                                        // navigation that follow.
                                        try {
                                            mUpdatingProfileProgressDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // The in-memory user and the application singleton are
                                        // updated only after the write succeeds, so they match
                                        // what was stored. Unchecked keywords are still in the
                                        // list passed to setChosenKeywords.
                                        Log.d(TAG, "Updating of user keywords succeeded");

                                        // save the topics in the current user model
                                        mUser.setChosenKeywords(keywords);
                                        // set the updated user in the application context
                                        ConferenceApplication.getInstance().setCurrentUser(mUser);

                                        // Go to next screen
                                        Intent intent = ProfileChooseSelectedKeywordsSetupActivity.newIntent(mContext, keywords, mKeywords);
                                        startActivity(intent);
                                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);

                                    } else {

                                        try {
                                            mUpdatingProfileProgressDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // On failure the dialog is closed and the error is only
                                        // logged. The user stays on this screen with the
                                        // selections unchanged and can press Next again.
                                        Log.e(TAG, "Updating of user keywords failed", databaseError.toException());
                                    }
                                }
                            });
                } else {
                    // notify user
                    try {
                        UiUtil.showToastMessage(mContext, "No topics selected");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // This must be read before updateUi, because the adapter is built from mKeywords. An empty
        // list gives an empty screen, on which Next only shows the toast.
        mKeywords = mUser.getChosenKeywords();
        Log.d(TAG, "User chosen keywords: " + mKeywords.toString());

        // setup recycler view for topics
        mTopicsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_topics);
        // update ui
        updateUi();
    }

    private void updateUi() {
        // On the first call this sets the layout manager and creates the adapter. Later calls
        // reattach the existing adapter, so checked states are kept rather than rebuilt from
        // mKeywords.
        if (mKeywordAdapter == null) {
            mTopicsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

            // Setup adapter
            mKeywordAdapter = new KeywordAdapter(mContext, mKeywords, true);
            mTopicsRecyclerView.setAdapter(mKeywordAdapter);
        } else {
            mTopicsRecyclerView.setAdapter(mKeywordAdapter);
        }
    }


}
