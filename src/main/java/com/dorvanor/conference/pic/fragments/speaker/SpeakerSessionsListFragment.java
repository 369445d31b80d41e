/*
 * Loads the sessions of the speaker passed in the fragment arguments, keeps those whose start time
 * falls inside the current event's start and end, and adds more data to them in a fixed chain of
 * steps: sort by day and time, the signed-in user's joined flags, keywords, the event's speakers
 * linked to those sessions, each speaker's user record, and profile image URIs. Each step observes
 * a view model result, and its callback starts the next step, so the steps run one after another;
 * the per-index steps call themselves again with the next index. sessionArrayList and mSpeakerList
 * are shared by all steps, and sessionArrayList is the same list the adapter was built with.
 * onCreate must initialise the view models and onCreateView must set the owner, lists and speaker
 * before onStart clears the lists and restarts the chain at index 0.
 */
package com.dorvanor.conference.pic.fragments.speaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.SpeakerSessionAdapter;
import com.dorvanor.conference.pic.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.pic.repositories.SessionsRepository;
import com.dorvanor.conference.pic.repositories.SpeakerRepository;
import com.dorvanor.conference.pic.repositories.UserRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.pic.viewmodels.SessionViewModel;
import com.dorvanor.conference.pic.viewmodels.SpeakerViewModel;
import com.dorvanor.conference.pic.viewmodels.UserViewmodel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment listing the sessions of a speaker.
 * <p/>
 */
public class SpeakerSessionsListFragment extends ThemedFragment {
    public static final String TAG = SpeakerSessionsListFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the speaker and onCreate reads it back.
     */
    private static final String SPEAKER_TAG = "speaker_object";
    private Activity mActivity;
    private Query mEventSessionSpeakersQuery;
    private ValueEventListener mGetAllSpeakerEventListener;
    private DatabaseReference mSpeakerListDatabaseReference;
    /**
     * Distinct speakers linked to the loaded sessions; replaced in retrieveSessionSpeakers and
     * then walked by index to attach user records and images.
     */
    private ArrayList<Speaker> mSpeakerList;
    /**
     * Session ids of the speaker, taken from the keys of its session-id map in the map's own key
     * order; getSessionList fetches them by index.
     */
    private List<String> sessionIdList;
    private ArrayList<String> mSessionsJoined;
    private DatabaseReference mSessionParticipantsDatabaseReference;
    private StorageReference speakerStorageReference;
    private ProgressDialog mLoadingScheduleProgressDialog;
    /**
     * Filtered sessions for this speaker; the adapter and the details fragment receive this same
     * list instance, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<Session> sessionArrayList;
    private Speaker speaker;
    private RecyclerView recyclerView;
    private SpeakerSessionAdapter speakerSessionAdapter;
    private AppBarLayout appBarLayout;
    private ProgressBar progressBar;
    private SessionViewModel sessionViewModel;
    private SpeakerViewModel speakerViewModel;
    private UserViewmodel userViewmodel;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    /**
     * Set to this fragment in onCreateView and used as the owner for every observe and observer
     * removal in the chain.
     */
    private LifecycleOwner lifecycleOwner;

    public SpeakerSessionsListFragment() {
    }

    /**
     * Puts the speaker into the arguments bundle rather than a field, because the framework
     * restores arguments when it recreates the fragment.
     */
    public static SpeakerSessionsListFragment newInstance(Speaker speaker) {
        final SpeakerSessionsListFragment fragment = new SpeakerSessionsListFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }
        // All four view models come from a provider built on the host activity, and each is then
        // given a repository before any data is requested.
        speakerViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SpeakerViewModel.class);
        sessionViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SessionViewModel.class);
        userViewmodel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(UserViewmodel.class);
        firebaseStorageImageViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
        // Every repository except the user one is built with the event id stored in preferences,
        // so all lookups are limited to that event.
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(getActivity()), null));
        userViewmodel.init(new UserRepository(null));
        speakerViewModel.init(new SpeakerRepository(ConstantsHelper.getPrefsEventId(getActivity())));
        sessionViewModel.init(new SessionsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_speaker_sessions_list, container, false);
        // These fields are set here, not in onCreate, and getSessionList depends on them, which
        // works because onStart runs after onCreateView.
        lifecycleOwner = this;
        mActivity = getActivity();
        mSpeakerList = new ArrayList<>();
        mSessionsJoined = new ArrayList<>();
        sessionArrayList = new ArrayList<>();
        sessionIdList = new ArrayList<>();
        progressBar = view.findViewById(R.id.progress_bar);
        // The dialog is created here; in the shown code it is only dismissed, in onDetach.
        mLoadingScheduleProgressDialog = UiUtil.initializeProgressDialog(getContext(), getString(R.string.prompt_loading_schedules));
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Session List", false);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        appBarLayout.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_view_sessions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter also gets the tracks of the application's current event; a click opens the
        // details screen with the clicked session and the whole session list.
        speakerSessionAdapter = new SpeakerSessionAdapter(getContext(), sessionArrayList, ConferenceApplication.getInstance().getEvent().getEventTracks(), null, new SpeakerSessionAdapter.SessionAdapterCallbacks() {
            @Override
            public void onSessionClicked(Session session) {
                SessionDetailsFragment sessionDetailsFragment = SessionDetailsFragment.newInstance(session, sessionArrayList);
                FragmentNavigationHelper.changeFragment(getActivity(), sessionDetailsFragment);
            }
        });
        recyclerView.setAdapter(speakerSessionAdapter);
        // Replaces the empty list made above; it needs a speaker in the arguments with a
        // session-id map, since both are read without a null check.
        sessionIdList = new ArrayList<>(speaker.getSessionIdList().keySet());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing on every start stops a return to this fragment from adding the same sessions,
        // speakers and joined ids a second time, since the chain adds to these lists again.
        if (mSpeakerList != null) {
            mSpeakerList.clear();
        }
        if (mSessionsJoined != null) {
            mSessionsJoined.clear();
        }
        if (sessionArrayList != null) {
            sessionArrayList.clear();
        }
        // Starts the chain at the first session id; the rest of the steps follow from the
        // callbacks.
        getSessionList(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mLoadingScheduleProgressDialog != null) {
            mLoadingScheduleProgressDialog.dismiss();
        }
    }

    /**
     * Fetches the session at index count and, whatever the result, goes on to count + 1 until the
     * last id is handled. With three ids the calls run for 0, 1 and 2; after index 2, count + 1 =
     * 3 is not below 3, so the list is sorted and retrieveJoinedSessions starts. All three
     * branches below share that same tail and differ only in whether the session is added.
     */
    private void getSessionList(final int count) {
        progressBar.setVisibility(View.VISIBLE);
        // Observers are removed for this owner before each new observe, so that only the current
        // index's callback moves the chain forward.
        sessionViewModel.removeAllObservers(lifecycleOwner);
        sessionViewModel.getSession(sessionIdList.get(count)).observe(lifecycleOwner, new Observer<Session>() {
            @Override
            public void onChanged(@Nullable Session session) {
                if (session != null) {
                    final Event thisEvent = ConferenceApplication.getInstance().getEvent();
                    // Both bounds are inclusive: with an event running from 1000 to 2000, a
                    // session starting at 2000 is kept and one starting at 2001 is skipped, while
                    // its index still advances.
                    if (session.getStartTimestamp() >= thisEvent.getEventStartTimestamp() && session.getStartTimestamp() <= thisEvent.getEventEndTimestamp()) {
                        sessionArrayList.add(session);
                        if (count + 1 < sessionIdList.size()) {
                            Log.e(TAG, "Getting next session");
                            getSessionList(count + 1);
                        } else {
                            sessionViewModel.removeAllObservers(lifecycleOwner);
                            Log.e(TAG, "retrieve joined sessions");
                            // Sorting happens once, after the last id, so that later steps and the
                            // adapter see the sessions in day and time order.
                            Session.arrangeSessionsByDayAndTime(sessionArrayList, ConferenceApplication.getInstance().getEvent());
                            Log.d(TAG, "Retrieved sessions: " + sessionArrayList.toString());
                            retrieveJoinedSessions();
                        }
                    } else {
                        if (count + 1 < sessionIdList.size()) {
                            Log.e(TAG, "Getting next session");
                            getSessionList(count + 1);
                        } else {
                            sessionViewModel.removeAllObservers(lifecycleOwner);
                            Log.e(TAG, "retrieve joined sessions");
                            Session.arrangeSessionsByDayAndTime(sessionArrayList, ConferenceApplication.getInstance().getEvent());
                            Log.d(TAG, "Retrieved sessions: " + sessionArrayList.toString());
                            retrieveJoinedSessions();
                        }
                    }
                } else {
                    // A missing session hides the bar, but the next getSessionList call shows it
                    // again when more ids remain.
                    progressBar.setVisibility(View.GONE);
                    if (count + 1 < sessionIdList.size()) {
                        Log.e(TAG, "Getting next session");
                        getSessionList(count + 1);
                    } else {
                        sessionViewModel.removeAllObservers(lifecycleOwner);
                        Log.e(TAG, "retrieve joined sessions");
                        Session.arrangeSessionsByDayAndTime(sessionArrayList, ConferenceApplication.getInstance().getEvent());
                        Log.d(TAG, "Retrieved sessions: " + sessionArrayList.toString());
                        retrieveJoinedSessions();
                    }
                }
            }
        });
    }

    /**
     * Needs a signed-in Firebase user, since its uid is read without a check; it marks each loaded
     * session whose id is in the user's joined ids for this event.
     */
    private void retrieveJoinedSessions() {
        sessionViewModel.removeAllObservers(lifecycleOwner);
        sessionViewModel.getJoinedSessionsId(ConferenceApplication.getInstance().getFirebaseUser().getUid(), ConstantsHelper.getPrefsEventId(mActivity)).observe(lifecycleOwner, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> sessionIdList) {
                if (sessionIdList != null) {
                    // A fresh list is made on each result; a null result leaves it empty, and both
                    // branches go on to load the keywords.
                    mSessionsJoined = new ArrayList<>();
                    mSessionsJoined.addAll(sessionIdList);
                    for (String sessionId : mSessionsJoined) {
                        for (Session session : sessionArrayList) {
                            if (sessionId.equals(session.getSessionId())) {
                                session.setJoined(true);
                                // Stops at the first session with that id, so only the first of
                                // any duplicate sessions is marked.
                                break;
                            }
                        }
                    }
                    retrieveSessionKeywords();
                } else {
                    mSessionsJoined = new ArrayList<>();
                    retrieveSessionKeywords();
                }
            }
        });
    }

    /**
     * The keyword snapshot has one child per session id, and the keys of that child's children are
     * the keywords. For example, a child s1 whose children are ai and ml gives session s1 the list
     * [ai, ml]; sessions with no matching child keep their keywords unchanged.
     */
    private void retrieveSessionKeywords() {
        sessionViewModel.removeAllObservers(lifecycleOwner);
        sessionViewModel.getAllSessionKeywords(ConstantsHelper.getPrefsEventId(mActivity)).observe(lifecycleOwner, new Observer<DataSnapshot>() {
            @Override
            public void onChanged(@Nullable DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    for (DataSnapshot keywordSpeakers : dataSnapshot.getChildren()) {
                        for (Session session : sessionArrayList) {
                            if (keywordSpeakers.getKey().equals(session.getSessionId())) {
                                ArrayList<String> keywordsList = new ArrayList<>();
                                for (DataSnapshot keyword : keywordSpeakers.getChildren()) {
                                    keywordsList.add(keyword.getKey());
                                }
                                session.setKeywords(keywordsList);
                            }
                        }
                    }
                    retrieveSessionSpeakers();
                } else {
                    // Whether or not keywords arrived, the chain goes on to the speakers.
                    sessionViewModel.removeAllObservers(lifecycleOwner);
                    retrieveSessionSpeakers();
                }
            }
        });
    }

    /**
     * Reads every speaker of the event and keeps those whose session-id map has an entry for any
     * loaded session, keyed by speaker key in a HashMap. A speaker linked to both s1 and s2 is
     * therefore stored only once.
     */
    private void retrieveSessionSpeakers() {
        speakerViewModel.removeObservers(lifecycleOwner);
        speakerViewModel.getSpeakersList().observe(lifecycleOwner, new Observer<List<Speaker>>() {
            @Override
            public void onChanged(@Nullable List<Speaker> speakerArrayList) {
                // The observer is removed on its first callback, so a later change in the speaker
                // list does not run the rest of the chain again.
                speakerViewModel.removeObservers(lifecycleOwner);
                if (speakerArrayList != null) {
                    if (speakerArrayList.size() > 0) {
                        HashMap<String, Speaker> allSpeakers = new HashMap<>();
                        for (Session session : sessionArrayList) {
                            for (Speaker speaker : speakerArrayList) {
                                if (speaker.getSessionIdList() != null) {
                                    if (speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        allSpeakers.put(speaker.getSpeakerKey(), speaker);
                                    }
                                }
                            }
                        }
                        // The list order comes from the HashMap, so it follows no sort.
                        mSpeakerList = new ArrayList<>(allSpeakers.values());
                        // With no linked speakers the sessions go straight to the adapter without
                        // speakers; when the event's speaker list is null or empty, only the bar
                        // is hidden and the adapter is not updated here.
                        if (mSpeakerList.size() > 0) {
                            callSpeakerDetailsListener(0);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            speakerSessionAdapter.updateSessionList(sessionArrayList);
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads the user record for the speaker at index count, using its speaker key as the user id,
     * and attaches it when found. When the last index is done, image loading starts at index 0.
     */
    private void callSpeakerDetailsListener(final int count) {
        userViewmodel.removeObservers(lifecycleOwner);
        userViewmodel.getUserData(mSpeakerList.get(count).getSpeakerKey()).observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                if (user != null) {
                    mSpeakerList.get(count).setSpeakerUserObject(user);
                }
                if (count + 1 < mSpeakerList.size()) {
                    callSpeakerDetailsListener(count + 1);
                } else {
                    userViewmodel.removeObservers(lifecycleOwner);
                    getImageUri(0);
                }
            }
        });
    }

    /**
     * Sets the speaker profile image URI on the speaker's user object; speakers without a user
     * object are skipped but the index still advances. If an index is out of range, the catch
     * clears the observers and the chain stops there.
     */
    private void getImageUri(final int index) {
        try {
            final int count = index;
            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            firebaseStorageImageViewModel.getSpeakerProfileUri(mSpeakerList.get(count).getSpeakerKey()).observe(lifecycleOwner, new Observer<Uri>() {
                @Override
                public void onChanged(@Nullable Uri uri) {
                    if (uri != null) {
                        // A URI is only stored when a user object exists, since the URI is kept on
                        // that object and not on the speaker.
                        if (count < mSpeakerList.size() && mSpeakerList.get(count).getSpeakerUserObject() != null) {
                            mSpeakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                        }
                    }
                    if (count + 1 < mSpeakerList.size()) {
                        getImageUri(count + 1);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        getUserProfilePicture(0);
                    }
                }
            });

        } catch (IndexOutOfBoundsException exc) {
            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            exc.printStackTrace();
        }
    }

    /**
     * A second image pass: speakers whose user object still has no image URL get the user profile
     * URI instead, and speakers that already have one are skipped. After the last index the
     * sessions are linked to their speakers and the adapter is refreshed. All three end paths
     * below repeat that same assembly.
     */
    private void getUserProfilePicture(final int index) {
        try {
            final int count = index;
            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            if (mSpeakerList.get(count) != null && mSpeakerList.get(count).getSpeakerUserObject() != null) {
                if (mSpeakerList.get(count).getSpeakerUserObject().getImageUrl() != null) {
                    if (count + 1 < mSpeakerList.size()) {
                        getUserProfilePicture(count + 1);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        // The final view changes are posted to the main thread, as the bar and
                        // adapter must be updated there.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // Each session gets the speakers whose session-id map has its id;
                                // for example, s1 shared by speakers A and B gets [A, B], and a
                                // session with no linked speaker gets an empty list.
                                for (Session session : sessionArrayList) {
                                    ArrayList<Speaker> speakerArrayList = new ArrayList<>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null) {
                                            if (speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                                speakerArrayList.add(speaker);
                                            }
                                        }
                                    }
                                    session.setSpeakers(speakerArrayList);
                                }
                                speakerSessionAdapter.updateSessionList(sessionArrayList);
                            }
                        });
                    }
                } else {
                    // Only reached when the user object is present, which was checked above, so
                    // its use inside the callback needs no further null check.
                    firebaseStorageImageViewModel.getUserProfileUri(mSpeakerList.get(count).getSpeakerKey()).observe(lifecycleOwner, new Observer<Uri>() {
                        @Override
                        public void onChanged(@Nullable Uri uri) {
                            if (uri != null) {
                                if (count < mSpeakerList.size()) {
                                    mSpeakerList.get(count).getSpeakerUserObject().setImageUrl(uri);
                                }
                            }
                            if (count + 1 < mSpeakerList.size()) {
                                getUserProfilePicture(count + 1);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        if (count + 1 < mSpeakerList.size()) {
                                            getUserProfilePicture(count + 1);
                                        } else {
                                            for (Session session :sessionArrayList) {
                                                ArrayList<Speaker> speakerArrayList = new ArrayList<>();
                                                for (Speaker speaker : mSpeakerList) {
                                                    if (speaker.getSessionIdList() != null) {
                                                        if (speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                                            speakerArrayList.add(speaker);
                                                        }
                                                    }
                                                }
                                                session.setSpeakers(speakerArrayList);
                                            }
                                            speakerSessionAdapter.updateSessionList(sessionArrayList);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                // A speaker with no user object gets no image lookup; the pass moves on, or
                // finishes when this was the last speaker.
                if (count + 1 < mSpeakerList.size()) {
                    getUserProfilePicture(count + 1);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            if (count + 1 < mSpeakerList.size()) {
                                getUserProfilePicture(count + 1);
                            } else {
                                for (Session session : sessionArrayList) {
                                    ArrayList<Speaker> speakerArrayList = new ArrayList<>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null) {
                                            if (speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                                speakerArrayList.add(speaker);
                                            }
                                        }
                                    }
                                    session.setSpeakers(speakerArrayList);
                                }
                                speakerSessionAdapter.updateSessionList(sessionArrayList);
                            }
                        }
                    });
                }
            }
        } catch (IndexOutOfBoundsException exc) {
            // An out-of-range index ends the pass here, without refreshing the adapter.
            exc.printStackTrace();
        }
    }
}
