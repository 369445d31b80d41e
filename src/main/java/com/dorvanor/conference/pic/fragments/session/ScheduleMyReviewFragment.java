/*
 * Shows and edits the signed-in user's rating of one session. On each onStart, findReview observes
 * the rating and shows or hides the review block; the eventRatings field caches the result. The
 * write button passes that cached rating to WriteReviewActivity, and only participants may use it.
 * When the review comes back, onActivityResult updates the block from the result extras. It then
 * asks the parent SessionDetailsFragment to reload its sessions.
 */
package com.dorvanor.conference.pic.fragments.session;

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

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.review.WriteReviewActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventRatings;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.repositories.EventRatingsRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.EventRatingsViewModel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

/**
 * "My Review" tab of a ratable session: shows the user's own rating of the session and opens
 * WriteReviewActivity to write or change it. The session counterpart of SpeakerMyReviewFragment,
 * using the same layout.
 */
public class ScheduleMyReviewFragment extends ThemedFragment {

    private static final String TAG = "ScheduleMyReviewFragment";
    /**
     * Extra key under which the write-review result carries the rating.
     */
    public static final String EVENT_RATING_OBJECT = "event_rating_object";
    private static final String SESSION_TAG = "session_object";
    /**
     * Lets onActivityResult tell the review result apart from other results.
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;

    /**
     * Required. findReview and the write button both read its id.
     */
    private Session session;
    private Activity mActivity;
    private LifecycleOwner lifecycleOwner;

    private LinearLayout layoutSessionReview;
    private AppCompatRatingBar ratingBarReview;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewBody;

    /**
     * The last rating read or returned, or null until one exists. It is passed to the editor and
     * read by showReviewLayout.
     */
    private EventRatings eventRatings;
    private EventRatingsViewModel eventRatingsViewModel;
    /**
     * Kept so findReview can drop the previous LiveData's observers before observing a new one.
     */
    private LiveData<EventRatings> sessionEventRatingLiveData;

    public static ScheduleMyReviewFragment newInstance(Session session) {
        ScheduleMyReviewFragment fragment = new ScheduleMyReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(SESSION_TAG, session);
        fragment.setArguments(args);
        return fragment;
    }

    public ScheduleMyReviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            session = getArguments().getParcelable(SESSION_TAG);
        }

        eventRatingsViewModel = ViewModelHelper
                .getViewModelProvider(getActivity(), null)
                .get(EventRatingsViewModel.class);
        // The repository is built from the event id stored in preferences.
        eventRatingsViewModel.init(new EventRatingsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for runOnUiThread in the show and hide helpers.
        mActivity = getActivity();
        lifecycleOwner = this;

        // Uses the speaker review layout, so the view ids are the speaker ones.
        View rootView = inflater.inflate(R.layout.fragment_speaker_my_review, container, false);

        layoutSessionReview = rootView.findViewById(R.id.layout_speaker_review);
        textViewReviewAuthor = rootView.findViewById(R.id.textview_review_author);
        textViewReviewBody = rootView.findViewById(R.id.textview_review);
        ratingBarReview = rootView.findViewById(R.id.rating_bar_review);
        TextView textViewWriteReviewButton = rootView.findViewById(R.id.textview_write_review_button);

        textViewWriteReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only participants of the session may review it; SessionDetailsFragment keeps
                // that state.
                if (getParentFragment() instanceof SessionDetailsFragment) {
                    if (((SessionDetailsFragment) getParentFragment()).isUserParticipating) {
                        // Sends the session id and the cached rating, which is null if none has
                        // been read yet.
                        Intent intent = WriteReviewActivity.newIntent(mActivity,
                                false,
                                true,
                                false,
                                session.getSessionId(),
                                eventRatings);

                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_REVIEW);
                    } else {
                        UiUtil.showToastMessage(getContext(),
                                getString(R.string.error_message_prohibited_interaction_session));
                    }
                } else {
                    Log.w(TAG, "Parent fragment isn't SessionDetailsFragment");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the block is current when the user returns to this tab.
        findReview();
    }

    private void hideReviewLayout() {
        // Posted to the UI thread because it is also called from the observer and from
        // onActivityResult.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSessionReview.setVisibility(LinearLayout.GONE);
            }
        });
    }

    private void showReviewLayout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSessionReview.setVisibility(LinearLayout.VISIBLE);

                String name = ConferenceApplication.getInstance().getCurrentUser().getFirstName()
                        + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();
                // Collapses each run of tabs or line breaks into one space. For example,
                // "Ann\tMarie" becomes "Ann Marie".
                textViewReviewAuthor.setText("by " + name.replaceAll("[\\t\\n\\r]+", " "));
                // A rating without review text shows an empty body.
                textViewReviewBody.setText(eventRatings.getReview() != null ? eventRatings.getReview() : "");
                ratingBarReview.setRating(eventRatings.getRating());
            }
        });
    }

    /**
     * Reads the user's rating of this session; none hides the review layout.
     */
    public void findReview() {
        // Without this, each onStart would add one more LiveData stream updating the same views.
        if (sessionEventRatingLiveData != null) {
            sessionEventRatingLiveData.removeObservers(lifecycleOwner);
        }
        sessionEventRatingLiveData = eventRatingsViewModel
                .getSessionEventRating(session.getSessionId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        sessionEventRatingLiveData
                .observe(lifecycleOwner, new Observer<EventRatings>() {
                    @Override
                    public void onChanged(@Nullable EventRatings eventRatings) {
                        // Null means the user has not rated this session.
                        if (eventRatings != null) {
                            ScheduleMyReviewFragment.this.eventRatings = eventRatings;
                            showReviewLayout();
                        } else {
                            hideReviewLayout();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are handed to the superclass unchanged.
        if (requestCode != REQUEST_CODE_WRITE_REVIEW) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "User updated review");
            // A result without extras leaves the block as it is, but the parent is still
            // refreshed.
            if (data != null && data.getExtras() != null) {
                eventRatings = data.getExtras().getParcelable(EVENT_RATING_OBJECT);
                if (eventRatings != null) {
                    showReviewLayout();
                } else {
                    // A result that carries no rating hides the block.
                    hideReviewLayout();
                }
            }
            // The session's average rating and review count changed with the review.
            if (getParentFragment() instanceof SessionDetailsFragment) {
                ((SessionDetailsFragment) getParentFragment()).getSessionList();
            }
        }
    }
}
