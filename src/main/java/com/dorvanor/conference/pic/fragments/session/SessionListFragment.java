/*
 * Shows one day's sessions of the current event in a filtered list and lets the signed-in user
 * join or leave them. Arguments from newInstance are read in onCreate; views, dialogs and the
 * user's database reference are built in onCreateView; onResume binds the adapter, runs the filter
 * and attaches a child listener that marks sessions joined or not by key. A join button stores the
 * session in mSessionToProcess and opens a confirm dialog, whose callbacks then write or clear the
 * user's node under event-session-participants. onStop detaches the listener and dismisses any
 * visible dialog.
 */
package com.dorvanor.conference.pic.fragments.session;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.SessionAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SessionListFragment extends Fragment implements CustomDialog.CustomDialogCallbacks {
  private static final String TAG = "SessionListFragment";
  private static final String ARG_SESSIONS = ConferenceApplication.class.getPackage() + ".sessions";
  private static final String ARG_DAY_NUMBER = ConferenceApplication.class.getPackage() + ".dayNumber";
  private static final String ARG_EVENT = ".eventId";
  private static final String ARG_FILTER_TYPE = ".filterType";

  /**
   * The list passed in as an argument; the adapter and the details screen are both given this same
   * reference.
   */
  private ArrayList<Session> mSessions;
  private int mDayNumber;
  private String mFilterType;

  private RecyclerView mSessionsRecyclerView;
  private SessionAdapter mSessionAdapter;
  private DatabaseReference mEventParticipantSessionsDatabaseReference;
  private ChildEventListener mEventParticipantSessionChildEventListener;
  /**
   * Session whose join or unjoin dialog is open. It is set by the join button and read by both
   * dialog callbacks, so it must be set before either dialog shows.
   */
  private Session mSessionToProcess;

  private Event mEvent;

  private CustomDialog mJoinDialog;
  private CustomDialog mUnjoinDialog;
  private LinearLayout mEmptyMessageLinearLayout;

  public SessionListFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param sessions the sessions that need to be loaded in the list
   * @param dayNumber the day number of the sessions
   * @param filter the filter type
   * @return A new instance of fragment SessionListFragment.
   */
  public static SessionListFragment newInstance(ArrayList<Session> sessions, int dayNumber, String filter ) {
    SessionListFragment fragment = new SessionListFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(ARG_SESSIONS, sessions);
    args.putInt(ARG_DAY_NUMBER, dayNumber);
    args.putString(ARG_FILTER_TYPE, filter);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle params = getArguments();
    // getArguments is non-null only when arguments were set, as newInstance does; without them
    // these reads throw.
    mSessions = params.getParcelableArrayList(ARG_SESSIONS);
    mDayNumber = params.getInt(ARG_DAY_NUMBER);
    mFilterType = params.getString(ARG_FILTER_TYPE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_session, container, false);

    mJoinDialog = CustomDialog.newInstance(getString(R.string.title_join_session),
        getString(R.string.message_join_session_dialog),
        getString(R.string.label_no_thanks),
        getString(R.string.label_join));
    mUnjoinDialog = CustomDialog.newInstance(getString(R.string.title_unjoin_session),
        getString(R.string.message_unjoin_session_dialog),
        getString(R.string.label_cancel),
        getString(R.string.label_unjoin));

    mEvent = ConferenceApplication.getInstance().getEvent();
    // Points at the current user's sessions for this event. It needs a signed-in user and a loaded
    // event, because the results of getCurrentUser and getEvent are dereferenced directly.
    mEventParticipantSessionsDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
        mEvent.getEventId(),
        FirebaseAuth.getInstance().getCurrentUser().getUid());

    mSessionsRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_sessions);
    mSessionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    mEmptyMessageLinearLayout = (LinearLayout) view.findViewById(R.id.linear_layout_empty_list_message);


    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The adapter must exist before the listener is attached, since the listener's callbacks call
    // straight into it.
    updateUI();
    setParticipantSessionsEventListener();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Paired with the add in onResume, so no attendance updates reach the adapter while the
    // fragment is stopped.
    if (mEventParticipantSessionsDatabaseReference != null && mEventParticipantSessionChildEventListener != null) {
      mEventParticipantSessionsDatabaseReference.removeEventListener(mEventParticipantSessionChildEventListener);
    }
    if (mJoinDialog != null && mJoinDialog.isAdded() && mJoinDialog.isVisible()) {
      mJoinDialog.dismiss();
    }
    if (mUnjoinDialog != null && mUnjoinDialog.isAdded() && mUnjoinDialog.isVisible()) {
      mUnjoinDialog.dismiss();
    }
  }

  private void updateUI() {
    // The adapter is built once and kept when the view is re-created. Either way it is set on the
    // current RecyclerView and filtered again.
    if (mSessionAdapter == null) {
      mSessionAdapter = new SessionAdapter(getContext(), mSessions, mEvent.getEventTracks(), mFilterType, new SessionAdapter.SessionAdapterCallbacks() {
        @Override
        public void onSessionClicked(Session session) {
          // The details screen gets the clicked session plus the whole day's list.
          SessionDetailsFragment sessionDetailsFragment = SessionDetailsFragment.newInstance(session, mSessions);
          FragmentNavigationHelper.changeFragment(getActivity(), sessionDetailsFragment);
        }

        @Override
        public void onJoinButtonClicked(Session session) {
          mSessionToProcess = session;
          // For a session that is not joined yet, this asks to join and marks it joined at once so
          // the button reflects the choice. onNegativePressed or a failed write in joinSession
          // sets the mark back.
          if (!session.isJoined()) {
            // isAdded keeps a second tap from showing the same dialog twice.
            if (!mJoinDialog.isAdded()) {
              mJoinDialog.show(getChildFragmentManager(), mJoinDialog.getTag());

            }
            session.setJoined(true);
          } else {
            if (!mUnjoinDialog.isAdded()) {
              mUnjoinDialog.show(getChildFragmentManager(), mUnjoinDialog.getTag());
            }
          }
        }
      });

      mSessionsRecyclerView.setAdapter(mSessionAdapter);
      filterSessionAdapter();
    } else {
      mSessionsRecyclerView.setAdapter(mSessionAdapter);
      filterSessionAdapter();
    }
  }

  private void filterSessionAdapter() {
    // The list stays hidden while the Filter runs on its worker thread. The completion listener,
    // which runs on the main thread, then shows the list and toggles the empty message. For
    // example, a filter that keeps 0 sessions shows only the empty message.
    mSessionsRecyclerView.setVisibility(View.GONE);
    mSessionAdapter.getFilter().filter(mFilterType, new Filter.FilterListener() {
      @Override
      public void onFilterComplete(int i) {
        mSessionsRecyclerView.setVisibility(View.VISIBLE);

        if (mSessionAdapter.getItemCount() == 0) {
          mEmptyMessageLinearLayout.setVisibility(View.VISIBLE);
        } else {
          mEmptyMessageLinearLayout.setVisibility(View.GONE);
        }

      }
    });
  }

  private void setParticipantSessionsEventListener() {
    // The listener is created once. Removing it before adding keeps repeated onResume calls from
    // registering it twice.
    if (mEventParticipantSessionChildEventListener == null) {
      mEventParticipantSessionChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot sessions, String s) {
          // Each child key is taken as a session id. Children already present are also delivered
          // here when the listener is attached, so joined sessions are marked when the list first
          // shows.
          mSessionAdapter.updateSessionAttendance(sessions.getKey(), true);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot sessions) {
          // A removed key marks that session as not joined.
          mSessionAdapter.updateSessionAttendance(sessions.getKey(), false);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          Log.e(TAG, "Error in retrieving child update", databaseError.toException());
        }
      };
    }

    mEventParticipantSessionsDatabaseReference.removeEventListener(mEventParticipantSessionChildEventListener);
    mEventParticipantSessionsDatabaseReference.addChildEventListener(mEventParticipantSessionChildEventListener);
  }

  @Override
  public void onNegativePressed() {
    mSessionAdapter.notifyDataSetChanged();
    // A declined join sets back the mark made when the button was pressed; a cancelled unjoin
    // keeps the session joined.
    if (mSessionToProcess != null) {
      mSessionAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), mUnjoinDialog.isAdded());
    }
  }

  @Override
  public void onPositivePressed() {
    // Which dialog is currently added tells whether the confirmed action is a join or an unjoin.
    if (mJoinDialog.isAdded()) {
      Log.d(TAG, "Joining session: " + mSessionToProcess.toString());
      joinSession();
    } else if (mUnjoinDialog.isAdded()) {
      Log.d(TAG, "Unjoining session: " + mSessionToProcess.toString());
      unjoinSession();
    }
  }

  private void joinSession() {
    // The path is event-session-participants, then event id, session id and user id.
    DatabaseReference df = FirebaseDatabase.getInstance()
        .getReference()
        .child("event-session-participants")
        .child(mEvent.getEventId())
        .child(mSessionToProcess.getSessionId())
        .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

    Map<String, Object> userNode = new HashMap<>();
    userNode.put("type", "reserved");
    // The id is copied now because the completion callback may run after mSessionToProcess has
    // been set to another session.
    final String sessionId = mSessionToProcess.getSessionId();

    // Any write error is shown to the user as the seats-full message, whatever its cause.
    df.setValue(userNode, new DatabaseReference.CompletionListener() {
      @Override
      public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
        if (databaseError == null) {
          Log.d(TAG, "Success: " + databaseReference.getKey());
        } else {
          Log.e(TAG, "Failed to write to db", databaseError.toException());
          try {
            // The callback may arrive after the fragment is detached, so isAdded guards getContext
            // and getString.
            if (isAdded()) {
              UiUtil.showToastMessage(getContext(), getString(R.string.error_message_max_seats_reached));
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          // Because the write failed, this sets back the joined mark made when the button was
          // pressed; the null check covers a callback arriving when no adapter exists.
          if (mSessionAdapter != null) {
            mSessionAdapter.notifyDataSetChanged();
            mSessionAdapter.updateSessionAttendance(sessionId, false);
          }
        }
      }

    });
    Log.d(TAG, "Database reference: " + df.getKey());
  }

  private void unjoinSession() {
    DatabaseReference df = FirebaseDatabase.getInstance()
        .getReference()
        .child("event-session-participants")
        .child(mEvent.getEventId())
        .child(mSessionToProcess.getSessionId())
        .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

    Map<String, Object> userNode = new HashMap<>();
    // The node's only field is null. It is written to the same path that joinSession writes to.
    userNode.put("type", null);


    // Only logs the outcome; a failed unjoin does not change the adapter.
    df.setValue(userNode, new DatabaseReference.CompletionListener() {
      @Override
      public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
        if (databaseError == null) {
          Log.d(TAG, "Success: " + databaseReference.getKey());
        } else {
          Log.e(TAG, "Failed to write to db", databaseError.toException());
        }
      }
    });
    Log.d(TAG, "Database reference: " + df.getKey());
  }

}
