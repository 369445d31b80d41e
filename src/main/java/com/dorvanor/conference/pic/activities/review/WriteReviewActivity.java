/*
 * Lets the current Firebase user write or edit a star rating and text review for one speaker,
 * session or exhibitor of the current event, and saves it to the Realtime Database. A caller
 * builds the start intent with newIntent, passing three type flags, the item key and an optional
 * earlier rating. onCreate reads these extras, builds one database reference per type under event
 * id, item key and user uid, and pre-fills the form. The send menu item calls sendReview, which
 * the isPostingReview flag guards. On success the activity sets RESULT_OK with the new rating,
 * shows a non-cancelable dialog and finishes three seconds later; on failure it shows a toast and
 * allows a retry.
 */
package com.dorvanor.conference.pic.activities.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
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
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.EventRatings;
import com.dorvanor.conference.pic.themed.ThemedActivity;

public class WriteReviewActivity extends ThemedActivity {

    public static final String TAG = WriteReviewActivity.class.getSimpleName();

    /**
     * Extra keys that newIntent writes and onCreate reads back; EVENT_RATING carries the earlier
     * rating used to pre-fill the form.
     */
    public static final String EVENT_IS_SPEAKER_RATING = "is_speaker_rating_tag";
    public static final String EVENT_IS_SESSION_RATING = "is_session_rating_tag";
    public static final String EVENT_IS_EXHIBITOR_RATING = "is_exhibitor_rating_tag";
    public static final String EVENT_ITEM_KEY = "item_key";
    public static final String EVENT_RATING = "event_rating_old";

    /**
     * Holds this activity, so the casts to Activity and AppCompatActivity below always succeed.
     */
    private Context mContext;
    /**
     * Created on the main thread in onCreate, so autoDismissTask runs there.
     */
    private Handler mHandler;
    /**
     * Kept in a field so onDestroy can dismiss a dialog that is still showing.
     */
    private AlertDialog reviewSuccessDialog;
    /**
     * Each reference ends at ratings list, item key, user uid; it stays null if building it threw.
     */
    private DatabaseReference writeSpeakerRatingDatabaseRef;
    private DatabaseReference writeSessionRatingDatabaseRef;
    private DatabaseReference writeExhibitorRatingDatabaseRef;
    private AppCompatRatingBar ratingBarReview;
    private ProgressBar progressBar;
    private EditText editTextReview;
    private boolean isSpeakerRating;
    private boolean isSessionRating;
    private boolean isExhibitorRating;
    private EventRatings eventRatings;
    private String itemKey;

    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;

    /**
     * Set before sendReview starts and cleared on every success or failure path, so repeated taps
     * on send cannot start a second write while one is running.
     */
    private boolean isPostingReview = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_review);
        mContext = this;
        mHandler = new Handler();

        // Without extras all three flags stay false, so sendReview always ends in onReviewNotSent.
        if (getIntent().getExtras() != null) {
            isSpeakerRating = getIntent().getExtras().getBoolean(EVENT_IS_SPEAKER_RATING, false);
            isSessionRating = getIntent().getExtras().getBoolean(EVENT_IS_SESSION_RATING, false);
            isExhibitorRating = getIntent().getExtras().getBoolean(EVENT_IS_EXHIBITOR_RATING, false);
            eventRatings = getIntent().getExtras().getParcelable(EVENT_RATING);
            // Bundle.getString returns the default "" when the key is missing or maps to null.
            itemKey = getIntent().getExtras().getString(EVENT_ITEM_KEY, "");
        }

        // All three references are built whatever the flags say. An exception at any step, for
        // example a missing event or user, leaves that reference and every later one null, so
        // sendReview reports a failure instead of crashing.
        try {
            writeSpeakerRatingDatabaseRef = DatabaseTablesHelper.getEventSpeakerRatingsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId()).child(itemKey).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            writeSessionRatingDatabaseRef = DatabaseTablesHelper.getEventSessionRatingsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId()).child(itemKey).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            writeExhibitorRatingDatabaseRef = DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId()).child(itemKey).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar = findViewById(R.id.progress_bar);

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);

        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);

        // A false centerTitle puts the text in the normal title view and clears the centered one.
        setToolbarTitle("Write a Review", false);

        editTextReview = findViewById(R.id.edit_text_review);
        ratingBarReview = findViewById(R.id.rating_bar_review);

        // The review text is copied only when it is non-empty. The rating is copied only when it
        // is above zero, so a stored 0 leaves the bar at its layout default.
        if(eventRatings != null) {
            if (eventRatings.getReview() != null && eventRatings.getReview().length() > 0) {
                editTextReview.setText(eventRatings.getReview());
            }

            // getRating returns a boxed value, so it is null-checked before being unboxed for the
            // comparison and for setRating.
            if (eventRatings.getRating() != null && eventRatings.getRating() > 0) {
                ratingBarReview.setRating(eventRatings.getRating());
            }
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Asks for the options menu to be rebuilt, which runs onCreateOptionsMenu and inflates the
        // send item.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog's window from outliving the activity when the timer's
        // finish() destroys it.
        if(reviewSuccessDialog != null) {
            reviewSuccessDialog.dismiss();
        }
    }

    /**
     * Creates the intent that starts the {@link WriteReviewActivity} activity
     */
    public static Intent newIntent(Context context, boolean isSpeakerRating, boolean isSessionRating, boolean isExhibitorRating, String itemKey, @Nullable EventRatings eventRatings) {
        Intent nextScreen;

        nextScreen = new Intent(context, WriteReviewActivity.class);

        // Every value goes into one bundle under the key constants above. A null eventRatings is
        // stored as null, so onCreate pre-fills nothing.
        Bundle nextScreenBundle = new Bundle();
        nextScreenBundle.putBoolean(EVENT_IS_SPEAKER_RATING, isSpeakerRating);
        nextScreenBundle.putBoolean(EVENT_IS_SESSION_RATING, isSessionRating);
        nextScreenBundle.putBoolean(EVENT_IS_EXHIBITOR_RATING, isExhibitorRating);
        nextScreenBundle.putString(EVENT_ITEM_KEY, itemKey);
        nextScreenBundle.putParcelable(EVENT_RATING, eventRatings);
        nextScreen.putExtras(nextScreenBundle);

        return nextScreen;
    }

    /**
     * Exactly one of the two title views shows the text, and the other is cleared so stale text
     * from an earlier call cannot remain.
     */
    public void setToolbarTitle(String title, boolean centerTitle) {
        if (centerTitle) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     * The result extra carries the rating just written.
     */
    private void showReviewSuccessDialog(EventRatings newEventRatings) {
        // The result is set before the dialog appears, so it is already in place when
        // autoDismissTask calls finish().
        Intent intent = new Intent();
        intent.putExtra("event_rating_object", newEventRatings);
        setResult(RESULT_OK, intent);

        isPostingReview = false;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(((Activity)mContext).getLayoutInflater().inflate(R.layout.dialog_review_success, null));
        // Back presses and outside taps cannot close the dialog; only the 3000 ms timer below ends
        // the screen.
        builder.setCancelable(false);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reviewSuccessDialog = builder.create();
                if(reviewSuccessDialog != null) {
                    // Skips show() on an activity that is already finishing.
                    if(!reviewSuccessDialog.isShowing() && !isFinishing()) {
                        reviewSuccessDialog.show();
                    }
                }
                // Posted even when the dialog was not shown, so the screen still closes after 3000
                // ms.
                mHandler.postDelayed(autoDismissTask, 3000);
            }
        });
    }

    /**
     * Only finishes the activity; onDestroy then dismisses the dialog.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        Log.d(TAG, "Selected item: " + id);

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.item_write_review:
                // Ignores the tap while a write is in flight; the flag is set before sendReview so
                // a second tap sees it at once.
                if(!isPostingReview) {
                    isPostingReview = true;
                    sendReview();
                }
                return true;

            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                // Returning false lets the framework handle items this screen does not know.
                return false;
        }
    }

    /** The flag is cleared, so the user can tap send again to retry. */
    private void onReviewNotSent() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Clearing the flag re-enables the send item for another attempt.
        isPostingReview = false;
        // Reached on three kinds of failure: no type flag set, a null reference, or a failed
        // write.
        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
    }

    private void sendReview() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Built fresh from the current form rather than from eventRatings, so the saved data
        // always matches what is on screen.
        EventRatings eventRating = new EventRatings();
        // The float is truncated to long, so 3.5 stars is stored as 3 and 0.5 as 0.
        eventRating.setRating((long) ratingBarReview.getRating());
        // Trimmed, so a review of only spaces is stored as an empty string.
        eventRating.setReview(editTextReview.getText().toString().trim());

        // The flags are checked in this order and the first true one wins. If none is set, or its
        // reference is missing, nothing is written and the user is told to try again.
        if (isSpeakerRating) {
            if (writeSpeakerRatingDatabaseRef != null) {
                // setValue replaces the whole node at the user's uid, so sending again overwrites
                // this user's earlier rating for the item instead of adding a second one.
                writeSpeakerRatingDatabaseRef.setValue(eventRating.toMapRating()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        // Cleared again inside showReviewSuccessDialog; clearing it twice has no
                        // extra effect.
                        isPostingReview = false;
                        showReviewSuccessDialog(eventRating);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // The error is only logged; the user sees just the generic toast.
                        exception.printStackTrace();
                        onReviewNotSent();
                    }
                });
            } else {
                onReviewNotSent();
            }
        } else if (isSessionRating) {
            if (writeSessionRatingDatabaseRef != null) {
                writeSessionRatingDatabaseRef.setValue(eventRating.toMapRating()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // This branch shows the dialog before hiding the progress bar, while the
                        // speaker branch hides it first; both hide it in the end.
                        isPostingReview = false;
                        showReviewSuccessDialog(eventRating);

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        exception.printStackTrace();
                        onReviewNotSent();
                    }
                });
            } else {
                // The session reference is null, either from a build exception in onCreate or from
                // a failed lookup.
                onReviewNotSent();
            }
        } else if (isExhibitorRating) {
            if (writeExhibitorRatingDatabaseRef != null) {
                writeExhibitorRatingDatabaseRef.setValue(eventRating.toMapRating()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        isPostingReview = false;
                        showReviewSuccessDialog(eventRating);

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        exception.printStackTrace();
                        onReviewNotSent();
                    }
                });
            } else {
                // The exhibitor reference was built last in onCreate, so an exception at any
                // earlier step leaves it null.
                onReviewNotSent();
            }
        } else {
            // No type flag was set, so there is no destination for the write.
            onReviewNotSent();
        }
    }
}
