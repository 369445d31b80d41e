/*
 * Shows the event's info screen: tagline, description, date range with address, a logo from an
 * activity-scoped view model, and buttons that open the map, leaderboards, feedback form, activity
 * area, profile and notifications screens. onCreateView binds the views and reads the event from
 * the application singleton. onStart then loads co-presenter sponsors once, fetches their images
 * one at a time before handing the list to the adapter, and increments an Android info-view
 * counter in a database transaction. It also attaches a live listener on the event's party-feature
 * flag that drives the hosting DashboardActivity until onStop detaches it.
 */
package com.dorvanor.conference.pic.fragments.info;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.pic.fragments.leaderboards.OptimizedLeaderboardsFragment;
import com.dorvanor.conference.pic.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.EventFeatures;
import com.dorvanor.conference.pic.models.EventPartners;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.FirebaseStorageImageViewModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * This fragment class shows information about the event
 */
public class InfoFragment extends ThemedFragment {

    private static final String TAG = "InfoFragment";
    //UI Elements
    private ImageView mEventLogo;
    private TextView textViewEventTagLine;
    private TextView mEventTimeLocationText;
    private TextView mAboutTheEventDescriptionText;
    private Button mMapVenueButton;

    private TextView emptyStateText;
    private RelativeLayout layoutSponsors;
    private LinearLayout layoutLeaderboard;
    private Button mViewLeaderboardsButton;
    private LinearLayout mFeedbackFormLinearLayout;
    private Button mFeedbackFormButton;

    private Button mActivityAreaButton;
    private Event mEvent;
    private Activity mActivity;
    private FirebaseStorageImageViewModel mFirebaseStorageImageViewModel;
    private RecyclerView recyclerView;
    private ArrayList<EventPartners> sponsorsList;
    private DatabaseReference exhibitorsListDataReference;
    private StorageReference exhibitorStorageReference;
    private SponsorsAdapter exhibitorsAdapter;
    private ProgressBar progressBar;
    private LinearLayout linearLayoutDetailsLayout;
    /**
     * Despite its name, holds the value listener on the party-feature flag; it is rebuilt on each
     * onStart and removed in onStop.
     */
    private ValueEventListener childEventListener;
    /**
     * Built lazily by setExhibitorListener on the first onStart and reused afterwards, together
     * with getAllSponsorsQuery.
     */
    private ValueEventListener getAllSponsorsListener;
    private Query getAllSponsorsQuery;

    private DatabaseReference eventDatabaseReference;
    /**
     * Index handed to DashboardActivity.startSequence; it is reset to 0 every time the party flag
     * changes.
     */
    private int whiteCtr = 0;
    private Query partyFeatureQuery;
    /**
     * Seeded from the event model in setPartyFeatureVariables, then overwritten by each Boolean
     * the party-flag listener receives.
     */
    private Boolean isPartyFeatureOn = false;


    public InfoFragment() {
        // Required empty public constructor
    }

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_info), false);

        mEvent = ConferenceApplication.getInstance().getEvent();
        mActivity = getActivity();
        sponsorsList = new ArrayList<>();
        // Scoping the view model to the activity means the logo uri is shared with anything else
        // that asks through the same activity.
        mFirebaseStorageImageViewModel = ViewModelProviders.of(getActivity()).get(FirebaseStorageImageViewModel.class);
        // Inflate the layout for this fragment
        View thisView = inflater.inflate(R.layout.fragment_info, container, false);
        textViewEventTagLine = thisView.findViewById(R.id.text_event_tagline);
        if (mEvent != null)
            textViewEventTagLine.setText(mEvent.getEventTagLine());
        mEventTimeLocationText = thisView.findViewById(R.id.text_digicon_time_location);
        mAboutTheEventDescriptionText = thisView.findViewById(R.id.text_about_the_event_description);
        if (mEvent != null)
            mAboutTheEventDescriptionText.setText(mEvent.getEventStringDescription());
        mMapVenueButton = thisView.findViewById(R.id.button_map_to_venue);
        mMapVenueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapToVenueFragment mapFragment = MapToVenueFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), mapFragment);
            }
        });


        mActivityAreaButton = thisView.findViewById(R.id.button_activity_area);
        mEventLogo = thisView.findViewById(R.id.image_event_logo);
        // The observer is tied to this fragment's lifecycle, so it gets the current logo uri when
        // started and again on every change.
        mFirebaseStorageImageViewModel.getEventLogoImage().observe(this, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri bannerUri) {
                Log.i(TAG, "Retrieved banner uri: " + bannerUri);
                UiUtil.loadImageCenterInside(mActivity, bannerUri, mEventLogo);
            }
        });

        layoutLeaderboard = thisView.findViewById(R.id.layout_leaderboards_info);
        mViewLeaderboardsButton = thisView.findViewById(R.id.button_view_leaderboards);
        mViewLeaderboardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptimizedLeaderboardsFragment leaderboardsFragment = OptimizedLeaderboardsFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), leaderboardsFragment);
            }
        });

        mFeedbackFormLinearLayout = thisView.findViewById(R.id.linear_layout_feedback_form);

        mFeedbackFormButton = thisView.findViewById(R.id.button_feedback_form);
        mFeedbackFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an event or with an empty timestamp list, the click does nothing. Times
                // are compared in epoch milliseconds: if the last timestamp is 1000 and the clock
                // reads 999, the toast is shown; at 1000 or later the feedback screen opens.
                if (mEvent != null)
                    if (mEvent.getTimestampList().size() > 0) {
                        // The form opens only from the last event timestamp on
                        if (new Date().getTime() >= (long) (mEvent.getTimestampList().get(mEvent.getTimestampList().size() - 1))) {
                            FeedbackFragment feedbackFragment = FeedbackFragment.newInstance();
                            FragmentNavigationHelper.changeFragment(getActivity(), feedbackFragment);
                        } else {
                            // The toast failure is caught so that a failed toast does not crash
                            // the click handler.
                            try {
                                UiUtil.showToastMessage(mActivity, "Evaluation form will be available on the last day");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }


            }
        });


        layoutSponsors = thisView.findViewById(R.id.layout_sponsors);


        // The leaderboard section is shown only when the leaderboard feature flag is on.
        EventFeatures featuresSetter = new EventFeatures(mActivity);
        if (featuresSetter.getLeaderboardEnabled()) {
            layoutLeaderboard.setVisibility(View.VISIBLE);
        } else {
            layoutLeaderboard.setVisibility(View.GONE);
        }
        // The sponsors section is hidden
        layoutSponsors.setVisibility(View.GONE);

        // The empty-state text and progress bar are still toggled by the sponsor loader, even
        // though their section starts hidden.
        emptyStateText = thisView.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No Sponsors Found");
        progressBar = thisView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // The partner database and storage references are built only when an event is loaded. If
        // building them throws, both stay null; getImageUri then skips image lookups.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            try {
                exhibitorsListDataReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
                exhibitorStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        recyclerView = thisView.findViewById(R.id.recycler_view_list);
        exhibitorsAdapter = new SponsorsAdapter(mActivity, sponsorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(exhibitorsAdapter);

        setPartyFeatureVariables();
        if (mEvent != null) {
            Log.d(TAG, "Event is not null");
            Log.d(TAG, "Details: " + mEvent.getEventStartTimestamp() + "|" + mEvent.getEventEndTimestamp() + "|" + mEvent.getEventAddress());
            // formatDateRange reads both timestamps as epoch milliseconds, and FORMAT_SHOW_YEAR
            // makes the year appear in the range. The address is appended after " @ ".
            String formattedInterval = DateUtils.formatDateRange(mActivity, mEvent.getEventStartTimestamp(), mEvent.getEventEndTimestamp(),
                    DateUtils.FORMAT_SHOW_YEAR);
            mEventTimeLocationText.setText(formattedInterval + " @ " + mEvent.getEventAddress());
        }
        // This runs once per view creation, so the activity area button reflects the cached uri
        // first and the storage result later.
        checkActivityArea();
        return thisView;
    }

    private void setPartyFeatureVariables() {
        // The event id here comes from the stored prefs, while the partner references above use
        // the loaded event's own id.
        eventDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));

        // The flag starts from the locally loaded event; the live listener from
        // readyPartyEventListener replaces it once the database answers.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null)
            isPartyFeatureOn = ConferenceApplication.getInstance().getEvent().getEventIsPartyFeatureEnabled();
    }


    @Override
    public void onStart() {
        super.onStart();
        if (ConstantsHelper.getPrefsSponsorsEnabled(mActivity)) {
            // On a later onStart, the listener from the first one is reused. Clearing the list
            // first keeps a second load from appending duplicate sponsors.
            if (getAllSponsorsQuery != null && getAllSponsorsListener != null) {
                if (sponsorsList != null)
                    sponsorsList.clear();
                getAllSponsorsQuery.removeEventListener(getAllSponsorsListener);
                // keepSynced keeps the partner node cached locally. The single-value listener
                // fires once and then detaches itself, so onStop has nothing to remove for it.
                getAllSponsorsQuery.keepSynced(true);
                getAllSponsorsQuery.addListenerForSingleValueEvent(getAllSponsorsListener);
            } else {
                if (sponsorsList != null)
                    sponsorsList.clear();
                // setExhibitorListener must run before the query is used, because it is what
                // assigns getAllSponsorsQuery.
                setExhibitorListener();
                getAllSponsorsQuery.keepSynced(true);
                getAllSponsorsQuery.addListenerForSingleValueEvent(getAllSponsorsListener);
            }
        } else {
            layoutSponsors.setVisibility(View.GONE);
        }

        // Both calls run on every onStart, so each time the screen becomes visible the counter
        // goes up by one and the party listener is attached again.
        runTransaction();
        readyPartyEventListener();
    }

    // Increments the info view counter for android in the event analytics
    private void runTransaction() {
        // The counter lives at event-analytics/<prefs event id>/info-views/android. A transaction
        // is used so that concurrent increments from other devices are not lost; Firebase reruns
        // doTransaction with fresh data on conflict.
        FirebaseDatabase.getInstance().getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("info-views")
                .child("android")

                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        if (mutableData == null) {
                            return Transaction.success(mutableData);
                        }

                        // Firebase returns whole numbers as Long, so the cast holds for a numeric
                        // node. A missing value counts as 0, so the first view stores 1, and a
                        // stored 41 becomes 42.
                        long counter = mutableData.getValue() != null ? (long) mutableData.getValue() : 0;

                        counter++;

                        Log.e(TAG, "Value is: " + counter);

                        mutableData.setValue(counter);

                        return Transaction.success(mutableData);
                    }

                    // The outcome of the transaction is ignored, so a failed increment is neither
                    // retried nor reported.
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError,
                                           boolean b,
                                           @Nullable DataSnapshot dataSnapshot) {
                    }
                });
    }

    // Shows the activity area button when an activity area image is available
    public void checkActivityArea() {
        try {
            // If no event is loaded, getEventId throws here and the outer catch hides the button
            // and clears the cached uri.
            final StorageReference reference = StorageHelper.getStorageRefForReadingActivityArea(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
            // Show the button right away if an activity area uri is stored in the prefs
            final Uri activityAreaUri = ConstantsHelper.getPrefsActivityAreaUri(mActivity);
            // The cached uri lets the button appear before the network answers. The storage lookup
            // below then confirms or removes it.
            if (activityAreaUri != null) {
                mActivityAreaButton.setVisibility(View.VISIBLE);
                ActivityAreaFragment.newInstance(activityAreaUri);
                mActivityAreaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityAreaFragment activityAreaFragment = ActivityAreaFragment.newInstance(activityAreaUri);
                        FragmentNavigationHelper.changeFragment(getActivity(), activityAreaFragment);
                    }
                });
            }

            // Fetch again to check if the activity area has been removed or is newly added
            reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(final Uri uri) {
                    // A fresh download url replaces the cached one, both in the click handler and
                    // in the prefs for the next visit.
                    mActivityAreaButton.setVisibility(View.VISIBLE);
                    mActivityAreaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityAreaFragment activityAreaFragment = ActivityAreaFragment.newInstance(uri);
                            FragmentNavigationHelper.changeFragment(getActivity(), activityAreaFragment);
                        }
                    });
                    ConstantsHelper.setPrefsActivityAreaUri(mActivity, uri);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.e(TAG, "Failed to get activity area", exception);
                    // A failed lookup, for example when no activity area image exists, hides the
                    // button and forgets the cached uri.
                    mActivityAreaButton.setVisibility(View.GONE);
                    ConstantsHelper.setPrefsActivityAreaUri(mActivity, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mActivityAreaButton.setVisibility(View.GONE);
            ConstantsHelper.setPrefsActivityAreaUri(mActivity, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the party-flag listener is detached here. It is the one listener this screen
        // attaches with addValueEventListener.
        if (partyFeatureQuery != null && childEventListener != null)
            partyFeatureQuery.removeEventListener(childEventListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_info_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlisted menu ids are only logged. The method returns false for every item, so the
        // framework treats the selection as not consumed.
        int id = item.getItemId();
        switch (id) {
            case R.id.item_view_profile:
                ProfileFragment profileFragment = ProfileFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), profileFragment);
                break;
            case R.id.item_view_notifications:
                MainNotificationFragment mainNotificationFragment = MainNotificationFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), mainNotificationFragment);
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
        }
        return false;
    }

    private void setExhibitorListener() {
        // The query is the whole event-partners node with no ordering or filter, so every partner
        // is read and filtered on the client.
        getAllSponsorsQuery = exhibitorsListDataReference;
        getAllSponsorsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        // Type matching: "Sponsor" passes the case-insensitive check, and "gold
                        // sponsor" passes contains. "Gold Sponsor" passes neither, because
                        // contains is case-sensitive. A matching entry is kept only if its
                        // category lower-cases to exactly "co-presenter".
                        EventPartners eventPartners = new EventPartners(dataSnapshot1);
                        // Only co-presenter sponsors are listed
                        if (eventPartners.getType().trim().equalsIgnoreCase("sponsor") || eventPartners.getType().trim().contains("sponsor")) {
                            if (eventPartners.getCategory() != null) {
                                if (eventPartners.getCategory().toLowerCase().equals("co-presenter")) {
                                    sponsorsList.add(new EventPartners(dataSnapshot1));
                                }
                            }

                        }
                    }
                    // getImageUri starts at index 0, so it is called only when at least one
                    // sponsor matched. Otherwise the spinner stops and the empty-state text shows.
                    if (sponsorsList.size() > 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.GONE);
                            }
                        });
                        getImageUri(0);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors are only logged, so a cancelled read leaves the progress bar visible.
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    // Loads the sponsor images one after another, then hands the list to the adapter
    private void getImageUri(final int count) {
        // Images are requested one at a time: each callback moves on to count + 1, and only the
        // last index hides the progress bar and gives the list to the adapter. With 3 sponsors the
        // chain runs 0, 1, 2, and at 2 the check 3 < 3 fails, ending the chain.
        try {
            if (exhibitorStorageReference != null) {
                // Each sponsor's image is looked up as "<partner key>.jpg" under the event's
                // partner storage folder.
                exhibitorStorageReference.child(sponsorsList.get(count).getKey() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(final Uri uri) {
                        try {
                            // The bounds and null checks protect against the list changing between
                            // the request and its callback.
                            if (uri != null && count < sponsorsList.size() && sponsorsList.get(count) != null)
                                sponsorsList.get(count).setImageUrl(uri);

                            if (count + 1 < sponsorsList.size())
                                getImageUri(count + 1);
                            else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                exhibitorsAdapter.setData(sponsorsList);
                            }
                        } catch (NullPointerException e) {
                            if (count + 1 < sponsorsList.size())
                                getImageUri(count + 1);
                            else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                exhibitorsAdapter.setData(sponsorsList);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A missing or failed image, for example when no file exists for that key,
                        // only skips that sponsor's picture; the chain continues.
                        if (count + 1 < sponsorsList.size())
                            getImageUri(count + 1);
                        else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            exhibitorsAdapter.setData(sponsorsList);
                        }
                    }
                });
            } else {
                // Without a storage reference the loop walks every index synchronously, and the
                // adapter gets the list with no images set.
                if (count + 1 < sponsorsList.size())
                    getImageUri(count + 1);
                else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    exhibitorsAdapter.setData(sponsorsList);
                }
            }
        } catch (Exception e) {
            // Any other exception ends the chain here, which leaves the progress bar visible and
            // the adapter without this load's data.
            e.printStackTrace();
        }
    }

    private void readyPartyEventListener() {
        childEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only a Boolean value acts; a missing value or a value of any other type is
                // ignored.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    if (dataSnapshot.getValue() instanceof Boolean) {
                        isPartyFeatureOn = (Boolean) dataSnapshot.getValue();
                        // Writing the flag back to the shared event model keeps other readers of
                        // ConferenceApplication's event in step with the database.
                        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null)
                            ConferenceApplication.getInstance().getEvent().setEventIsPartyFeatureEnabled(isPartyFeatureOn);

                        if (isPartyFeatureOn) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Starting the sequence touches the activity's views, so it
                                    // runs on the UI thread from index 0. The cast requires the
                                    // host activity to be DashboardActivity.
                                    whiteCtr = 0;
                                    ((DashboardActivity) getActivity()).startSequence(whiteCtr);
                                }
                            });
                        } else {
                            // Turning the flag off resets the counter and tells the activity to
                            // undo the party feature.
                            whiteCtr = 0;
                            ((DashboardActivity) getActivity()).resetPartyFeature();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("DS", databaseError.getMessage());
                Log.e("DS", databaseError.getDetails());
            }
        };

        // On later calls the query already exists, so only the newly built listener is attached to
        // it.
        if (partyFeatureQuery != null) {
            partyFeatureQuery.removeEventListener(childEventListener);
            partyFeatureQuery.addValueEventListener(childEventListener);
        } else {
            // The first call builds the query on the is_party_feature_enabled child of the prefs
            // event node.
            partyFeatureQuery = eventDatabaseReference.child("is_party_feature_enabled");
            partyFeatureQuery.addValueEventListener(childEventListener);
        }
    }
}
