/*
 * Collects a question for one session and writes it to the database. The session comes in as a
 * Parcelable extra set by newIntent. The send menu item checks the text and uses isWritingQuestion
 * so only one write runs at a time. sendQuestion shows a progress bar and pushes the question. On
 * success it sets RESULT_OK and closes. On failure it clears the flag so the user can try again.
 */
package com.dorvanor.conference.pic.activities.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.EventSessionQuestion;
import com.dorvanor.conference.pic.models.Session;

/**
 * Editor for a live question on a session. The question is pushed under the session's questions,
 * where SessionLiveQaFragment's listener picks it up.
 */
public class WriteQuestionActivity extends AppCompatActivity {

    private static final String TAG = "WriteQuestionActivity";
    /**
     * Key shared by newIntent and onCreate. The two must match or the session is not found.
     */
    private static final String EXTRA_SESSION = "session";

    /**
     * Holds this activity. It is cast back for the toolbar setup and for runOnUiThread in the
     * write listeners.
     */
    private Context mContext;
    private Session session;
    private EditText editTextQuestion;
    private ProgressBar progressBar;

    /**
     * Set while a question is being sent, so repeated taps on send are ignored.
     */
    private boolean isWritingQuestion = false;

    public static Intent newIntent(Context context, Session session) {
        Intent intent = new Intent(context, WriteQuestionActivity.class);
        intent.putExtra(EXTRA_SESSION, session);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_question);

        mContext = this;
        SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        ((TextView) findViewById(R.id.text_toolbar_normal_title)).setText("Ask a Question");

        // The session must be present, because sendQuestion reads its id.
        session = getIntent().getParcelableExtra(EXTRA_SESSION);
        editTextQuestion = (EditText) findViewById(R.id.edit_text_question);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.item_post_question:
                // Taps that arrive while a write is running do nothing.
                if (!isWritingQuestion) {
                    String question = editTextQuestion.getText().toString().trim();
                    // The length is taken after trim. A question of only spaces, such as "   ",
                    // becomes "" and gets the field error instead of being sent.
                    if (question.length() > 0) {
                        // The flag is set before the asynchronous write starts. Only the failure
                        // listener clears it, because success closes the screen.
                        isWritingQuestion = true;
                        sendQuestion(question);
                    } else {
                        editTextQuestion.setError("This field is required before posting");
                        ToastUtil.makeToast(mContext, "Please input valid content");
                    }
                }
                // True is returned even for ignored taps, so the event counts as handled.
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Any other menu id falls through to false and is left to the framework.
        Log.w(TAG, "No implementation yet for menu item: " + id);
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition runs after every close: the up button, the back key and a
        // successful send.
        AnimationUtil.slideToRightTransition(this);
    }

    /**
     * Pushes the question, asked by the signed-in user, under
     * event-session-questions of this session. On success the screen closes with RESULT_OK.
     */
    private void sendQuestion(String question) {
        // The bar stays visible until the success or the failure listener hides it.
        progressBar.setVisibility(View.VISIBLE);

        EventSessionQuestion eventSessionQuestion = new EventSessionQuestion();
        eventSessionQuestion.setAskedBy(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        eventSessionQuestion.setQuestion(question);

        // push() creates a new child with a generated key. Each send therefore adds a separate
        // question instead of overwriting an earlier one.
        DatabaseTablesHelper.getEventSessionQuestionsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(),
                session.getSessionId())
                .push()
                .setValue(eventSessionQuestion.toMapPost())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                ToastUtil.makeToast(mContext, "Successfully posted question");
                                // The result is set before onBackPressed finishes the activity, so
                                // the caller receives RESULT_OK.
                                setResult(Activity.RESULT_OK);
                                onBackPressed();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Writing of question failed", e);
                        // Clearing the flag lets the next tap on send try again.
                        isWritingQuestion = false;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                ToastUtil.makeToast(mContext, "Error in sending question to server");
                            }
                        });
                    }
                });
    }
}
