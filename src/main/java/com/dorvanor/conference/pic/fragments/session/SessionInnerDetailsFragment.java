/*
 * Fills a session detail screen with the date and time, venue, summary, related topics and
 * speakers of a session passed in through the fragment arguments, with topic names looked up in
 * the application's current event. Speakers are loaded by a chain of asynchronous lookups, one
 * speaker at a time, where each success or failure callback starts the next index instead of a
 * loop. A first pass reads missing image URLs from the event's speaker storage, and a second pass
 * tries the user storage for those still missing. At the end of a chain, speakers that have a user
 * object are sorted by name, handed to the adapter, and the progress bar is hidden. Both passes
 * share the speakerList, speakerAdapter, progressBar and mActivity fields, so onCreateView must
 * set them before the first call.
 */
package com.dorvanor.conference.pic.fragments.session;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.SpeakerAdapter;
import com.dorvanor.conference.pic.helpers.DateUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

/**
 * Shows the details of a session
 */
public class SessionInnerDetailsFragment extends Fragment {

    private static final String TAG = "SessionInnerDetailsFragment";
    /**
     * Bundle key under which newInstance stores the session and onCreate reads it back.
     */
    private static final String ARG_SESSION = "session";

    private Session session;
    private Event event;
    private TextView sessionDateTimeText;
    private TextView sessionVenueDurationText;
    private TextView sessionSeats;
    private TextView sessionSummaryText;
    private LinearLayout sessionSummaryLinearLayout;
    private LinearLayout sessionRelatedTopicsLinearLayout;
    private TextView sessionRelatedTopicsText;
    private LinearLayout sessionSpeakersLinearLayout;
    private RecyclerView sessionSpeakersRecyclerView;
    private TextView textViewSpeakerHeader;
    /**
     * Created only when the session has speakers; each finished pass replaces its data through
     * setData.
     */
    private SpeakerAdapter speakerAdapter;
    private StorageReference speakerStorageReference;
    private ProgressBar progressBar;
    /**
     * Starts null, becomes an empty list in onCreateView and is then replaced by the session's own
     * speaker list, which both passes index into and update with image URLs.
     */
    private ArrayList<Speaker> speakerList = null;

    /**
     * Captured in onCreateView so the storage callbacks can reach runOnUiThread without calling
     * getActivity later.
     */
    private Activity mActivity;


    /**
     * The system re-creates fragments through this no-argument constructor and restores their
     * arguments, which is why the session travels in the bundle rather than through a constructor
     * parameter.
     */
    public SessionInnerDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment
     */
    public static SessionInnerDetailsFragment newInstance(Session session) {
        // The session must be Parcelable to go into the bundle; callers should use this factory,
        // because onCreateView reads session without a null check.
        SessionInnerDetailsFragment fragment = new SessionInnerDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the session stays null, and the view setup that follows would fail on
        // it.
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
            Log.d(TAG, "Session received: " + session.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // The event supplies the keyword list used to turn the session's keyword ids into names.
        event = ConferenceApplication.getInstance().getEvent();

        View view = inflater.inflate(R.layout.fragment_session_inner_details, container, false);

        textViewSpeakerHeader = (TextView) view.findViewById(R.id.textview_speaker_label);

        // session's date time
        sessionDateTimeText = (TextView) view.findViewById(R.id.text_session_date_time);
        sessionDateTimeText.setText(DateUtil.getSessionDetailsDateTime(getContext(), session.getStartTimestamp(), session.getEndTimestamp()));

        // session's venue
        sessionVenueDurationText = (TextView) view.findViewById(R.id.text_session_venue_duration);
        sessionVenueDurationText.setText(session.getVenue());

        sessionSeats = (TextView) view.findViewById(R.id.text_session_seats);
        // The seats line is hidden for every session.
        sessionSeats.setVisibility(View.GONE);

        // session's details
        sessionSummaryLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_session_summary);
        sessionSummaryText = (TextView) view.findViewById(R.id.text_session_summary);
        // A description that is only whitespace counts as empty and hides the whole summary
        // section, not just the text.
        if (session.getDescription() != null && !session.getDescription().trim().isEmpty()) {
            sessionSummaryText.setText(session.getDescription());
        } else {
            sessionSummaryLinearLayout.setVisibility(View.GONE);
        }

        // other related subjects
        sessionRelatedTopicsLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_session_related_topics);
        sessionRelatedTopicsText = (TextView) view.findViewById(R.id.text_session_related_topics);
        // An empty or missing keyword list hides the topics section; ids with no match in the
        // event are skipped.
        if (session.getKeywords() != null && !session.getKeywords().isEmpty()) {
            StringBuilder keywords = new StringBuilder();

            for (String key : session.getKeywords()) {
                // Each session keyword scans the event keywords and stops at the first matching
                // id, so a duplicate id in the event adds its name only once per session keyword.
                for (Keyword eventKey : event.getEventKeywords()) {
                    if (key.equals(eventKey.getKeywordId())) {
                        keywords.append(eventKey.getName() + ", ");
                        break;
                    }
                }
            }

            String resultString = keywords.toString();

            if (!resultString.isEmpty()) {
                // Drops the trailing ", " left by the loop, for example "Android, Cloud, " becomes
                // "Android, Cloud". If no id matched, the text view keeps what the layout gave it
                // and the section stays visible.
                sessionRelatedTopicsText.setText(resultString.substring(0, resultString.length() - 2));
            }
        } else {
            sessionRelatedTopicsLinearLayout.setVisibility(View.GONE);
        }

        // session's speakers
        sessionSpeakersLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_session_speakers);
        sessionSpeakersRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_session_speakers);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        try {
            // If this lookup throws, the reference stays null, and the first pass falls into its
            // generic catch as soon as a speaker needs a storage lookup, showing the list as it
            // stands.
            speakerStorageReference = StorageHelper.getStorageRefForReadingSpeakers(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The adapter below is built on this empty list, so nothing is shown until a pass calls
        // setData.
        speakerList = new ArrayList<>();

        if (session.getSpeakers() != null && !session.getSpeakers().isEmpty()) {
            // set the header
            if (session.getSpeakers().size() > 1) {
                textViewSpeakerHeader.setText("SPEAKERS");
            } else {
                textViewSpeakerHeader.setText("SPEAKER");
            }

            // fetch speaker profile images
            progressBar.setVisibility(View.VISIBLE);
            speakerAdapter = new SpeakerAdapter(getContext(), speakerList);
            sessionSpeakersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            sessionSpeakersRecyclerView.setAdapter(speakerAdapter);

            // Reassigning the field does not change the adapter's list; the passes fill image URLs
            // into the session's speakers and hand a new filtered list to the adapter.
            speakerList = session.getSpeakers();
            // Returns right away after starting the chain, so the view is returned while lookups
            // are still running and the progress bar stays visible.
            getImageUri(0);

        } else {
            sessionSpeakersLinearLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * First of two passes over speakerList, one speaker per call. A speaker without an image URL
     * is looked up as "<speakerKey>.jpg" under the event's speaker storage. The second pass,
     * getUserProfilePicture(0), starts only when the last speaker's download here succeeds or
     * fails. If the last speaker already has a URL or has no user object, the list is shown
     * straight away instead.
     */
    private void getImageUri(final int count) {
        try {
            // each speaker's profile image is fetched separately, one after another
            if (count < speakerList.size()) {
                // A speaker without a user object gets no lookup and is left out of the list shown
                // at the end.
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    if (speakerList.get(count).getSpeakerUserObject().getImageUrl() != null) {
                        // image uri already exists
                        if ((count + 1) < speakerList.size()) {
                            getImageUri(count + 1);
                        } else {
                            // runOnUiThread runs the hide directly when already on the UI thread
                            // and posts it otherwise, so this works whichever path reached the end
                            // of the chain.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

                            // Only speakers with a user object reach the adapter; a missing image
                            // URL does not exclude a speaker.
                            ArrayList<Speaker> speakerListValid = new ArrayList<>();

                            for (final Speaker speaker : speakerList) {
                                if (speaker.getSpeakerUserObject() != null) {
                                    speakerListValid.add(speaker);
                                }
                            }

                            sortAlphabetically(speakerListValid);

                            speakerAdapter.setData(speakerListValid);
                        }
                    } else {
                        // get image from firebase
                        speakerStorageReference
                                .child(speakerList.get(count).getSpeakerKey() + ".jpg")
                                .getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    // Runs once the download URL lookup for this index completes;
                                    // the index is checked again before use, and a null Uri leaves
                                    // the speaker unchanged while the chain still moves on.
                                    @Override
                                    public void onSuccess(Uri pictureUri) {
                                        if (count < speakerList.size()) {
                                            try {
                                                if (pictureUri != null && count < speakerList.size()) {
                                                    if (speakerList.get(count) != null && speakerList.get(count).getSpeakerUserObject() != null) {
                                                        speakerList.get(count).getSpeakerUserObject().setImageUrl(pictureUri);
                                                    }
                                                }

                                                // fetching speakers' profile image from storage reference is an asynchronous process
                                                // which will be complete at some arbitrary time in the future,
                                                // so a loop cannot be used to fetch all speakers' images, this has to be called
                                                // after each request is finished to get next speaker's profile picture uri
                                                if ((count + 1) < speakerList.size()) {
                                                    getImageUri(count + 1);
                                                } else {
                                                    // The second pass restarts from index 0 and skips
                                                    // every speaker that now has a URL, so only those
                                                    // whose speaker storage lookup failed get a user
                                                    // storage lookup.
                                                    getUserProfilePicture(0);
                                                }

                                            } catch (NullPointerException e) {
                                                // A NullPointerException inside the success callback
                                                // still advances the chain, but on the last speaker
                                                // it shows the list directly instead of starting the
                                                // second pass.
                                                e.printStackTrace();
                                                if ((count + 1) < speakerList.size()) {
                                                    getImageUri(count + 1);
                                                } else {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                        }
                                                    });

                                                    ArrayList<Speaker> speakerListValid = new ArrayList<>();

                                                    for (Speaker speaker : speakerList) {
                                                        if (speaker.getSpeakerUserObject() != null) {
                                                            speakerListValid.add(speaker);
                                                        }
                                                    }

                                                    sortAlphabetically(speakerListValid);

                                                    speakerAdapter.setData(speakerListValid);
                                                }
                                            }
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception ex) {
                                        // A failed lookup leaves this speaker without a URL and
                                        // moves on. On the last speaker the second pass starts,
                                        // which shows the list when it finishes.
                                        if ((count + 1) < speakerList.size()) {
                                            getImageUri(count + 1);
                                        } else {
                                            getUserProfilePicture(0);
                                        }
                                    }
                                });
                    }

                } else {
                    // The last speaker having no user object ends the first pass here, so earlier
                    // speakers whose lookup failed get no second pass.
                    if ((count + 1) < speakerList.size()) {
                        getImageUri(count + 1);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        ArrayList<Speaker> speakerListValid = new ArrayList<>();

                        for (Speaker speaker : speakerList) {
                            if (speaker.getSpeakerUserObject() != null) {
                                speakerListValid.add(speaker);
                            }
                        }

                        sortAlphabetically(speakerListValid);

                        speakerAdapter.setData(speakerListValid);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });

            ArrayList<Speaker> speakerListValid = new ArrayList<>();

            for (Speaker speaker : speakerList) {
                if (speaker.getSpeakerUserObject() != null) {
                    speakerListValid.add(speaker);
                }
            }

            sortAlphabetically(speakerListValid);

            speakerAdapter.setData(speakerListValid);
        }
    }

    /**
     * Second pass, built the same way as getImageUri but reading each missing image from the user
     * storage keyed by the speaker key. Trace with two speakers, neither with a URL: the first
     * pass finds A in speaker storage and fails on B, then calls this with 0; A now has a URL so
     * index 1 runs, B is looked up in user storage, and on success or failure the list of both is
     * shown.
     */
    private void getUserProfilePicture(final int count) {
        try {
            if (count < speakerList.size()) {
                if (speakerList.get(count).getSpeakerUserObject() != null) {
                    // Speakers that already have a URL are passed over without a request, so a
                    // pass over only such speakers ends synchronously.
                    if (speakerList.get(count).getSpeakerUserObject().getImageUrl() != null) {
                        if ((count + 1) < speakerList.size()) {
                            getUserProfilePicture(count + 1);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

                            ArrayList<Speaker> speakerListValid = new ArrayList<>();

                            for (Speaker speaker : speakerList) {
                                if (speaker.getSpeakerUserObject() != null) {
                                    speakerListValid.add(speaker);
                                }
                            }

                            sortAlphabetically(speakerListValid);

                            speakerAdapter.setData(speakerListValid);
                        }
                    } else {
                        // image not exists, so read it from the user's storage
                        StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), speakerList.get(count).getSpeakerKey())
                                .getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    // The callback re-checks the index; if it is out of range
                                    // nothing runs, including the step that hides the progress
                                    // bar.
                                    @Override
                                    public void onSuccess(Uri pictureUri) {
                                        if (count < speakerList.size()) {
                                            if (pictureUri != null && count < speakerList.size()) {
                                                if (speakerList.get(count) != null && speakerList.get(count).getSpeakerUserObject() != null) {
                                                    speakerList.get(count).getSpeakerUserObject().setImageUrl(pictureUri);
                                                }
                                            }

                                            if ((count + 1) < speakerList.size()) {
                                                getUserProfilePicture(count + 1);
                                            } else {

                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                });

                                                ArrayList<Speaker> speakerListValid = new ArrayList<>();

                                                for (Speaker speaker : speakerList) {
                                                    if (speaker.getSpeakerUserObject() != null) {
                                                        speakerListValid.add(speaker);
                                                    }
                                                }

                                                sortAlphabetically(speakerListValid);

                                                speakerAdapter.setData(speakerListValid);
                                            }
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception ex) {
                                        // A failed user storage lookup leaves the speaker without
                                        // a URL but still shown, since the filter checks only the
                                        // user object.
                                        if ((count + 1) < speakerList.size()) {
                                            getUserProfilePicture(count + 1);
                                        } else {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });

                                            ArrayList<Speaker> speakerListValid = new ArrayList<>();

                                            for (Speaker speaker : speakerList) {
                                                if (speaker.getSpeakerUserObject() != null) {
                                                    speakerListValid.add(speaker);
                                                }
                                            }

                                            sortAlphabetically(speakerListValid);

                                            speakerAdapter.setData(speakerListValid);
                                        }
                                    }
                                });
                    }
                } else {
                    // Every branch that reaches the last index here shows the list, unlike the
                    // first pass, which may hand over to this one.
                    if ((count + 1) < speakerList.size()) {
                        getUserProfilePicture(count + 1);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        ArrayList<Speaker> speakerListValid = new ArrayList<>();

                        for (Speaker speaker : speakerList) {
                            if (speaker.getSpeakerUserObject() != null) {
                                speakerListValid.add(speaker);
                            }
                        }

                        sortAlphabetically(speakerListValid);

                        speakerAdapter.setData(speakerListValid);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Errors in this pass are only logged, so the progress bar stays visible if one occurs
            // before the list is shown.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field, so this sorts the filtered copy in place and leaves the
     * session's list in its original order.
     */
    private void sortAlphabetically(ArrayList<Speaker> speakerList) {
        try {
            Collections.sort(speakerList, new Comparator<Speaker>() {
                public int compare(Speaker speakerA, Speaker speakerB) {
                    // A pair where either speaker or its user object is null compares as equal and
                    // keeps its relative order, since Collections.sort is stable.
                    if (speakerA != null && speakerB != null && speakerA.getSpeakerUserObject() != null && speakerB.getSpeakerUserObject() != null) {
                        String key1 = "", key2 = "";
                        // Last names decide only when first names are exactly equal; the
                        // comparison is case-sensitive.
                        if (speakerA.getSpeakerUserObject().getFirstName().equals(speakerB.getSpeakerUserObject().getFirstName())) {
                            // if 2 speakers have same first name, compare 2 speakers' last names
                            key1 = speakerA.getSpeakerUserObject().getLastName();
                            key2 = speakerB.getSpeakerUserObject().getLastName();
                        } else {
                            // compare 2 speakers' first names
                            key1 = speakerA.getSpeakerUserObject().getFirstName();
                            key2 = speakerB.getSpeakerUserObject().getFirstName();
                        }

                        // String.compareTo orders by character code, so "Ana" comes before "Ben",
                        // and for equal first names "Sam Kim" comes before "Sam Lee"; a lowercase
                        // name such as "ana" sorts after any capitalised one.
                        return key1.compareTo(key2);
                    } else {
                        return 0;
                    }

                }
            });

        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
