/*
 * Shows a speaker's name, photo, average rating and review count from the Speaker passed in the
 * fragment arguments, and hosts two tabs built from that same Speaker. onCreate reads the argument
 * and initialises the SessionViewModel for the stored event id. onCreateView fills the header and
 * starts a step-by-step walk over the speaker's sessions that sets the public isUserParticipating
 * flag. onStart rebuilds the tab adapter and increments an Android view counter under the
 * speaker's database node. The speaker must be non-null by onCreateView, because the header reads
 * it without a check.
 */
package com.dorvanor.conference.pic.fragments.speaker;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.SpeakerDetailsPageAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.repositories.SessionsRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.SessionViewModel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

import java.util.Locale;
import java.util.Set;

/**
 * Shows details and information about speaker, the rating and sessions
 * that the speaker will lead
 */
public class SpeakerDetailsFragment extends ThemedFragment {

    /**
     * Argument key that newInstance writes the Speaker under and onCreate reads it back from, so
     * the two must stay in step.
     */
    private final static String SPEAKER_TAG = "speaker_object";
    /**
     * Used as the log tag for the session walk below.
     */
    public static final String SPEAKER_FRAG_TAG = "SpeakerDetailsFragment";

    private ImageView mPersonProfilePhoto;
    private RatingBar mPersonRatingBar;
    private TextView mPersonName;
    private TextView mPersonRatingCountText;
    private TabLayout tabLayout;

    private Speaker speaker;
    private ViewPager viewPager;
    private SpeakerDetailsPageAdapter speakerDetailsPageAdapter;

    private DatabaseReference eventSpeakerDatabaseRef;

    private FragmentActivity fragmentActivity;

    private SessionViewModel sessionViewModel;

    private LifecycleOwner lifecycleOwner;

    /**
     * Set to true by determineSpeakerSessionsAttending once any session qualifies; nothing in this
     * class sets it back to false.
     */
    public boolean isUserParticipating = false;

    private DatabaseReference eventSessionDatabaseReference, eventSessionParticipantsDatabaseReference;
    private ChildEventListener eventSessionParticipantsChildListener;

    /**
     * Packs the Speaker as a Parcelable argument, so it is restored along with the fragment;
     * onCreate unpacks it.
     */
    public static SpeakerDetailsFragment newInstance(Speaker speaker) {
        SpeakerDetailsFragment speakerDetailsFragment = new SpeakerDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(SPEAKER_TAG, speaker);
        speakerDetailsFragment.setArguments(bundle);

        return speakerDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

        // The view model is initialised here with a repository for the event id stored in
        // preferences; determineSpeakerSessionsAttending relies on this having run first.
        sessionViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SessionViewModel.class);
        sessionViewModel.init(new SessionsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_speaker_details, container, false);

        fragmentActivity = getActivity();

        // Reference to the event's speaker list, used only by findSpeaker to read this speaker's
        // node by key.
        eventSpeakerDatabaseRef =
                DatabaseTablesHelper.getEventSpeakersListDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        mPersonProfilePhoto = (ImageView) view.findViewById(R.id.image_person_profile_photo);
        mPersonName = (TextView) view.findViewById(R.id.text_person_name);
        mPersonRatingBar = (RatingBar) view.findViewById(R.id.rating_bar_person);
        mPersonRatingCountText = (TextView) view.findViewById(R.id.text_person_ratings_count);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        // Name is first and last name joined by one space; a null speaker or null user object
        // throws here.
        mPersonName.setText(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());
        mPersonRatingBar.setRating(speaker.getAverageRating().floatValue());
        // Count is wrapped in parentheses, e.g. 12 reviews shows "(12)"; findSpeaker formats it
        // through the format_total_reviews string instead.
        mPersonRatingCountText.setText("(" + speaker.getTotalReviews() + ")");

        lifecycleOwner = this;

        // Without an image URL the placeholder is set directly; otherwise it is passed to
        // loadImageCircle along with the stored orientation.
        if (speaker.getSpeakerUserObject().getImageUrl() != null) {
            UiUtil.loadImageCircle(
                    getContext(),
                    speaker.getSpeakerUserObject().getImageUrl(),
                    R.drawable.img_profile_placeholder,
                    mPersonProfilePhoto,
                    speaker.getSpeakerUserObject().getImageOrientation());
        } else {
            mPersonProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
        }

        // Starts the walk at index 0; each later step is started from observer callbacks, so the
        // walk carries on after onCreateView returns.
        determineSpeakerSessionsAttending(0);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the fragment builds a fresh adapter with new child
        // fragments and adds one more view to the counter.
        setupViewPager(viewPager);
        runTransaction();
    }

    /**
     * Reads this speaker's node once and copies only the average rating and total reviews into the
     * existing speaker before updating the two widgets; a node with no value leaves everything
     * unchanged, and errors in onCancelled are ignored.
     */
    public void findSpeaker() {
        ValueEventListener speakerValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Speaker changedSpeaker = new Speaker(dataSnapshot);
                    speaker.setAverageRating(changedSpeaker.getAverageRating());
                    speaker.setTotalReviews(changedSpeaker.getTotalReviews());
                    mPersonRatingBar.setRating((float)speaker.getAverageRating().doubleValue());
                    mPersonRatingCountText.setText(String.format(
                            Locale.getDefault(), getString(R.string.format_total_reviews),
                            speaker.getTotalReviews()));
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        eventSpeakerDatabaseRef.child(speaker.getSpeakerKey()).addListenerForSingleValueEvent(speakerValueEventListener);
    }

    /**
     * Increments event-speakers/<event id>/<speaker key>/views/android from the default database
     * root. A transaction can run again with a newer value, but because each run reads the current
     * value and adds one, concurrent views are not lost. Exceptions thrown while building the path
     * are caught and printed.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase.getInstance().getReference().
                    child("event-speakers").
                    child(ConstantsHelper.getPrefsEventId(fragmentActivity)).
                    child(speaker.getSpeakerKey()).
                    child("views").child("android").
                    runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            // A null snapshot is returned unchanged as a success.
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            }

                            Long totalViews = 0L;
                            if (mutableData.getValue() != null) {
                                // A missing value counts as 0, so the first view writes 1; an
                                // existing value is cast to long, e.g. 41 becomes 42 and is
                                // written back.
                                totalViews = (long)mutableData.getValue();
                            }

                            totalViews++;
                            mutableData.setValue(totalViews);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                            // do nothing
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both tabs receive the same Speaker; tabLayout is bound after setAdapter so it can take the
     * "Details" and "My Review" titles from the adapter.
     */
    private void setupViewPager(ViewPager viewPager) {
        speakerDetailsPageAdapter = new SpeakerDetailsPageAdapter(getChildFragmentManager());
        speakerDetailsPageAdapter.addFragment(SpeakerInnerDetailsFragment.newInstance(speaker), "Details");
        speakerDetailsPageAdapter.addFragment(SpeakerMyReviewFragment.newInstance(speaker), "My Review");
        speakerDetailsPageAdapter.notifyDataSetChanged();


        viewPager.setAdapter(speakerDetailsPageAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Checks the speaker's sessions one at a time, where count is the position in the key set's
     * iteration order. The walk only continues while isUserParticipating is false. A session the
     * user checked in to, or one that is open to all and ratable, sets the flag, and the next step
     * then stops.
     */
    private void determineSpeakerSessionsAttending(final int count) {
        try {
            if (speaker.getSessionIdList() != null) {
                Set<String> sessionIds = speaker.getSessionIdList().keySet();

                // Ends the walk once count reaches the number of keys, e.g. with three sessions
                // counts 0, 1 and 2 are processed and count 3 returns here.
                if (sessionIds.size() == count) {
                    Log.d(SPEAKER_FRAG_TAG, "Count has already exceeded session list size. Ending.");
                    return;
                }

                String sessionId = "";

                // Linear scan that keeps the key at position count; this relies on the key set
                // iterating in the same order on each call.
                int i = 0;
                for (String sessionKey : sessionIds) {
                    if (i == count) {
                        sessionId = sessionKey;
                    }
                    i++;
                }

                Log.d(SPEAKER_FRAG_TAG, "Processing session for count " + count + ": " + sessionId);

                // An empty or blank key schedules no next step, so the walk ends.
                if (!sessionId.trim().isEmpty()) {
                    if (isUserParticipating) {
                        Log.d(SPEAKER_FRAG_TAG, "User is already participating. Ignoring check on session " + sessionId);
                    } else {
                        // Observers on lifecycleOwner are cleared through the view model before
                        // this step attaches its own.
                        sessionViewModel.removeAllObservers(lifecycleOwner);
                        // Final copy so the inner anonymous observer can use the session id.
                        final String attendedSessionId = sessionId;
                        // Attendance is looked up by event id, session id and the current user's
                        // uid.
                        sessionViewModel
                                .getSessionAttendanceDetails(
                                        ConstantsHelper.getPrefsEventId(fragmentActivity),
                                        sessionId,
                                        ConferenceApplication.getInstance().getFirebaseUser().getUid())
                                .observe(lifecycleOwner, new Observer<DataSnapshot>() {
                            @Override
                            public void onChanged(@Nullable DataSnapshot dataSnapshot) {
                                // The user's entry holds a check-in "logs" child once attended.
                                if (dataSnapshot != null && dataSnapshot.hasChild("logs")) {
                                    // The next step sees the flag and stops, or returns if this
                                    // was the last key.
                                    isUserParticipating = true;
                                    determineSpeakerSessionsAttending(count + 1);
                                    return;
                                }
                                // Without a check-in log, the session record itself decides: a
                                // session open to all and ratable also counts.
                                sessionViewModel.getSession(attendedSessionId).observe(lifecycleOwner, new Observer<Session>() {
                                    @Override
                                    public void onChanged(@Nullable Session session) {
                                        if (session != null) {
                                            if (session.isOpenToAll() && session.isRatable()) {
                                                isUserParticipating = true;
                                            }
                                        }
                                        // Called whether or not the session matched, so a null or
                                        // non-matching session simply moves the walk to the next
                                        // key.
                                        determineSpeakerSessionsAttending(count + 1);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    Log.d(SPEAKER_FRAG_TAG, "Session is empty. Doing nothing.");
                }
            } else {
                Log.w(SPEAKER_FRAG_TAG, "Speaker list is null. Unable to determine speaker session attendance");
            }
        } catch (Exception ex) {
            // Only exceptions thrown during this call are caught; observer callbacks run later,
            // outside this try.
            ex.printStackTrace();
        }
    }
}
