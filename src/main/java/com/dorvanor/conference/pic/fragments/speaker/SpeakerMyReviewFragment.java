/*
 * Shows the signed-in user's own rating and review of one speaker, and lets them open the review
 * editor. The speaker comes from the fragment arguments, and onCreate initialises a view model
 * with a repository for the event id saved in preferences. Every onStart subscribes again to the
 * live rating for this speaker and the current Firebase user. Each value either fills and shows
 * the review panel or hides it. The write button opens the editor only when the parent
 * SpeakerDetailsFragment reports participation. A successful result updates the panel from the
 * returned rating and asks the parent to reload the speaker.
 */
package com.dorvanor.conference.pic.fragments.speaker;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.review.WriteReviewActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventRatings;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.repositories.EventRatingsRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.EventRatingsViewModel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

public class SpeakerMyReviewFragment extends ThemedFragment {

    private static final String TAG = "SpeakerMyReviewFragment";
    /**
     * Extras key read in onActivityResult to get the updated rating returned by the review editor.
     */
    public static final String EVENT_RATING_OBJECT = "event_rating_object";
    private static final String SPEAKER_TAG = "speaker_object";
    /**
     * Ties the editor launch to its result; any other request code falls through to the superclass
     * handler.
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;

    private TextView textViewWriteReviewButton;
    private Speaker speaker;

    private Activity mActivity;

    private LinearLayout layoutSpeakerReview;
    private AppCompatRatingBar ratingBarReview;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewTimestamp;
    private TextView textViewReviewBody;
    private DatabaseReference eventSpeakerRatingsDatabaseRef;

    /**
     * Latest rating by the current user for this speaker, or null when there is none. It is set by
     * the observer and by onActivityResult, read by showReviewLayout, and handed to the editor on
     * launch.
     */
    private EventRatings eventRatings;
    private Query findReviewQuery;


    private EventRatingsViewModel eventRatingsViewModel;
    private LifecycleOwner lifecycleOwner;
    /**
     * Current subscription, kept so findReview can detach its observers before subscribing again.
     */
    private LiveData<EventRatings> speakerEventRatingLiveData;


    /**
     * Storing the speaker as a Parcelable argument lets it survive the system re-creating the
     * fragment; onCreate reads it back.
     */
    public static SpeakerMyReviewFragment newInstance(Speaker speaker) {
        SpeakerMyReviewFragment fragment = new SpeakerMyReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    public SpeakerMyReviewFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The speaker must be supplied through newInstance, because findReview and the click
        // handler both call speaker.getSpeakerKey().
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }


        // init runs on every onCreate with a new repository keyed by the event id saved in
        // preferences.
        eventRatingsViewModel = ViewModelHelper
                .getViewModelProvider(getActivity(), null)
                .get(EventRatingsViewModel.class);
        EventRatingsRepository repository = new EventRatingsRepository(ConstantsHelper.getPrefsEventId(getActivity()));
        eventRatingsViewModel.init(repository);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mActivity = getActivity();
        // The fragment is its own lifecycle owner, so observers registered in findReview follow
        // the fragment's lifecycle.
        lifecycleOwner = this;

        final View rootView = inflater.inflate(R.layout.fragment_speaker_my_review, container, false);


        layoutSpeakerReview = rootView.findViewById(R.id.layout_speaker_review);
        textViewReviewAuthor = rootView.findViewById(R.id.textview_review_author);
        textViewReviewTimestamp = rootView.findViewById(R.id.textview_review_timestamp);
        textViewReviewBody = rootView.findViewById(R.id.textview_review);
        ratingBarReview = rootView.findViewById(R.id.rating_bar_review);
        textViewWriteReviewButton = rootView.findViewById(R.id.textview_write_review_button);


        eventSpeakerRatingsDatabaseRef = DatabaseTablesHelper
                .getEventSpeakerRatingsListDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

        textViewWriteReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The participation flag lives on the parent; under any other parent a tap only
                // logs a warning.
                if (getParentFragment() instanceof SpeakerDetailsFragment) {
                    if (((SpeakerDetailsFragment) getParentFragment()).isUserParticipating) {

                        // eventRatings may be null here when the user has not rated this speaker
                        // yet.
                        Intent intent = WriteReviewActivity.newIntent(mActivity,
                                true,
                                false,
                                false,
                                speaker.getSpeakerKey(),
                                eventRatings
                        );

                        // Starting from the fragment routes the result back to this fragment's
                        // onActivityResult with REQUEST_CODE_WRITE_REVIEW.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_REVIEW);

                    } else {
                        UiUtil.showToastMessage(getContext(),
                                getString(R.string.error_message_prohibited_write_speaker_review));
                    }
                } else {
                    Log.w(TAG, "Parent fragment isn't SpeakerDetailsFragment");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the editor or another screen subscribes again
        // to current data.
        findReview();
    }

    private void hideReviewLayout() {
        Log.d(TAG, "Hiding review layout");
        // Posted to the UI thread so it can be called from any thread; it hides the whole panel,
        // including the author, body and stars.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSpeakerReview.setVisibility(LinearLayout.GONE);
            }
        });

    }

    private void showReviewLayout() {
        Log.d(TAG, "Showing review layout");
        // The runnable reads eventRatings when it runs, not when it is posted, so a later
        // assignment to the field is what gets shown.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                layoutSpeakerReview.setVisibility(LinearLayout.VISIBLE);

                String name = ConferenceApplication.getInstance().getCurrentUser().getFirstName()
                        + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();

                // Runs of tabs, newlines or carriage returns become one space; for example, a
                // first name of "Mary\tJo" shows as "by Mary Jo Lee".
                textViewReviewAuthor.setText("by "
                        + name.replaceAll("[\\t\\n\\r]+", " "));
                // An empty review clears the body so text from an earlier rating does not linger.
                if (eventRatings.getReview().length() > 0) {
                    textViewReviewBody.setText(eventRatings.getReview());
                } else {
                    textViewReviewBody.setText("");
                }


                ratingBarReview.setRating(eventRatings.getRating());

            }
        });
    }

    public void findReview() {

        // Detaching first stops repeated onStart calls from leaving observers on an old LiveData.
        if (speakerEventRatingLiveData != null) {
            speakerEventRatingLiveData.removeObservers(lifecycleOwner);
        }
        // Keyed by the speaker key and the signed-in user's uid, so only this user's rating for
        // this speaker is observed.
        speakerEventRatingLiveData = eventRatingsViewModel
                .getSpeakerEventRating(speaker.getSpeakerKey(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        speakerEventRatingLiveData
                .observe(lifecycleOwner, new Observer<EventRatings>() {
                    @Override
                    public void onChanged(@Nullable EventRatings eventRatings) {
                        // Null means this user has no rating; clearing the field means the next
                        // editor launch gets no existing rating.
                        if (eventRatings != null) {
                            Log.e(TAG, "Has Ratings");
                            SpeakerMyReviewFragment.this.eventRatings = eventRatings;
                            showReviewLayout();
                        } else {
                            Log.e(TAG, "Has no rating?");
                            SpeakerMyReviewFragment.this.eventRatings = null;
                            hideReviewLayout();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");
        switch (requestCode) {
            // On RESULT_OK the returned rating is shown at once, without waiting for the LiveData
            // to emit.
            case REQUEST_CODE_WRITE_REVIEW: {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "User updated review");
                    if (data != null) {
                        // If the intent has no extras, the panel keeps its current state.
                        if (data.getExtras() != null) {
                            eventRatings = data.getExtras().getParcelable(EVENT_RATING_OBJECT);

                            if (eventRatings != null) {
                                showReviewLayout();
                            } else {
                                hideReviewLayout();

                            }
                        }
                    } else {
                        Log.i(TAG, "No filter data received");
                    }
                    // The parent is asked to reload its speaker even when no rating came back,
                    // provided the result was OK.
                    if (getParentFragment() != null && getParentFragment() instanceof SpeakerDetailsFragment) {
                        ((SpeakerDetailsFragment) getParentFragment()).findSpeaker();
                    }
                } else {
                    Log.i(TAG, "User did not the review. Doing nothing");
                }
                break;
            }
            // Unknown request codes get the default Fragment handling.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
