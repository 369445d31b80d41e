/*
 * Lets the user write or edit a note about another participant and saves it under the current
 * user's favorites for the current event. The caller supplies the existing note and the
 * participant's uid as extras, and the note pre-fills the text field. Posting from the menu
 * validates non-empty text, clears the field and writes it. A successful write returns the note as
 * an OK result and finishes. A failed or impossible write restores the text and re-enables
 * posting. isWritingPost blocks repeat posts while a write is in flight.
 */
package com.dorvanor.conference.pic.activities.networking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;

public class WriteNoteActivity extends AppCompatActivity {
    public static final String TAG="WriteNoteActivity";

    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;

    /**
     * This is the other participant's uid, used as the child key under the current user's
     * favorites node.
     */
    private String uid;

    private EditText editTextNote;
    /**
     * This first holds the incoming note, then the trimmed text being posted. It is restored into
     * the field whenever a post fails.
     */
    private String note;
    private ProgressBar progressBar;

    /**
     * This is the current user's favorites node for the current event. It stays null if looking up
     * the event or user throws below.
     */
    private DatabaseReference eventParticipantFavoritesDatabaseReference;
    private Context mContext;
    /**
     * Set when a post starts and cleared when validation or the write fails. Repeated taps on post are
     * ignored while it is set.
     */
    private boolean isWritingPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_note);

        mContext = this;
        // Initialise toolbar and set title
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);

        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        // Passing false shows the left-aligned title and blanks the centered one.
        setToolbarTitle("Write a Note", false);

        // Initialise DB references and vars
        try {
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper
                    .getEventParticpantFavoritesDatabaseReference(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId(),
                            ConferenceApplication.getInstance().getFirebaseUser().getUid()
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }

        editTextNote = (EditText) findViewById(R.id.edit_text_note);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Both extras are optional; a missing extra leaves note or uid null.
        if(getIntent()!=null) {
            note = getIntent().getStringExtra("note");
            uid = getIntent().getStringExtra("uid");
        }

        // Only a non-empty note pre-fills the field; null or "" leaves it blank.
        if (note != null && note.length() > 0) {
            editTextNote.setText(note);
        }
    }

    /**
     * The keys "note" and "uid" must match the ones onCreate reads. The note may be null or empty
     * for a new note.
     */
    public static Intent newIntent(Context ctx, String note,String uid) {
        Intent intent = new Intent(ctx, WriteNoteActivity.class);
        intent.putExtra("note", note);
        intent.putExtra("uid",uid);
        return intent;
    }

    /**
     * Sets the given string as the toolbar title depending upon the center attribute
     *
     * @param title   Title to be set in the toolbar
     * @param isAlign boolean specifying whether to align the toolbar title at the center or not
     */
    public void setToolbarTitle(String title, boolean isAlign) {
        // Only one of the two title views shows text; the other is set to "" so that two titles
        // never overlap.
        if (isAlign) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu_write_note menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_write_note, menu);
        // Returning true makes the inflated menu, including the post item, visible.
        return true;
    }

    /**
     * Handles action bar item clicks.
     *
     * @param item Menu item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.item_post_note:
                // The flag is set before validating, so a second tap during validation or an
                // in-flight write does nothing.
                if (!isWritingPost) {
                    isWritingPost = true;

                    // Validate form
                    boolean validForm = validationCheck();

                    if (validForm) {
                        // Save message text
                        note = editTextNote.getText().toString().trim();

                        // Reset message text
                        editTextNote.setText("");
                        // The field was cleared just before sending. Every failure path in
                        // sendPost puts the saved note back.
                        sendPost();
                    } else {
                        // Resetting the flag lets the user fix the input and post again.
                        isWritingPost = false;
                        ToastUtil.makeToast(mContext, "Please input valid content");
                    }
                }

                return true;

            case android.R.id.home:
                // Go to the previous activity
                onBackPressed();
                return true;
        }

        // Returning false for unhandled items leaves them to the framework's default handling.
        Log.w(TAG, "No implementation yet for menu item: " + id);
        return false;
    }

    /**
     * Checks whether the form fits the requirements before final submission
     *
     * @return isValid If form is valid to proceed
     */
    private boolean validationCheck() {

        // Only the note field is checked. Whitespace-only input such as "   " trims to length 0,
        // marks the field with an error and fails.
        boolean isValid = true;
        int failedCount = 0;

        //Check if Message is valid
        if (editTextNote.getText().toString().trim().length() <= 0) {
            editTextNote.setError("This field is required before posting");
            failedCount += 1;
        }

        if (failedCount > 0) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Sends the note to Firebase database
     *
     */
    private void sendPost() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show loader
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Without a reference nothing is written. The code hides the loader, restores the note and
        // re-enables posting, as on a failed write.
        if (eventParticipantFavoritesDatabaseReference != null) {
            // This writes the trimmed note at favorites/uid/note, replacing any earlier note for
            // that participant.
            eventParticipantFavoritesDatabaseReference.child(uid).child("note").setValue(note).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            ToastUtil.makeToast(mContext, "Successfully written note");
                        }
                    });

                    // The intent only carries the result back to the caller. Its extra key is
                    // "notes", unlike the "note" launch extra.
                    Intent intent=new Intent(mContext, ViewProfileActivity.class);
                    intent.putExtra("notes", note);

                    // RESULT_OK with the note reaches the caller's onActivityResult when this
                    // screen was started for a result.
                    setResult(Activity.RESULT_OK, intent);

                    // isWritingPost is left set here, since the activity is finishing and no
                    // further posts can happen.
                    finish();

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The failure callback logs the error, then does its UI work on the main
                    // thread.
                    Log.e(TAG, "Writing of note, failed", e);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hide loader
                            progressBar.setVisibility(View.GONE);
                            ToastUtil.makeToast(mContext, "Error in sending note to server");
                            editTextNote.setText(note);
                            // The flag is cleared only after the text has been restored, so a
                            // retry posts the same note.
                            isWritingPost = false;

                        }
                    });
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            editTextNote.setText(note);
            isWritingPost = false;
            ToastUtil.makeToast(mContext, "Error in sending note to server");
        }
    }
}
