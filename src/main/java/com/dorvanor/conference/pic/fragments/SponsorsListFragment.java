/*
 * Shows the current event's sponsors in a vertical list, fed by an activity-scoped
 * SponsorViewModel rather than by direct database listeners. onCreate binds both view models to
 * repositories for the event id stored in preferences. onCreateView builds the empty list and its
 * adapter. onStart subscribes to sponsor updates and bumps an analytics counter. Each non-empty
 * update is shown at once, then getImageUri walks the list one entry at a time to attach image
 * URIs before handing the list to the adapter again.
 */
package com.dorvanor.conference.pic.fragments;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.dorvanor.conference.pic.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.EventPartners;
import com.dorvanor.conference.pic.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.pic.repositories.SponsorRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.pic.viewmodels.SponsorViewModel;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListFragment extends ThemedFragment {

  public static final String TAG = "SponsorsListFragment";

  private RecyclerView recyclerView;
  private Activity mActivity;
  /**
   * Replaced with a fresh copy on each non-null sponsor update rather than edited in place, so the
   * adapter only sees changes through setData.
   */
  private ArrayList<EventPartners> sponsorsList;
  private DatabaseReference exhibitorsListDataReference;
  private SponsorsAdapter exhibitorsAdapter;
  private StorageReference exhibitorStorageReference;
  private TextView emptyStateText;
  private ProgressBar progressBar;
  private SponsorViewModel sponsorViewModel;
  private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
  private Query getAllSponsorsQuery;
  private ValueEventListener getAllSponsorsListEventListener;
  /**
   * Set to this fragment in onCreateView and used as the owner for every observe and
   * removeObservers call, tying observers to the fragment lifecycle.
   */
  private LifecycleOwner lifecycleOwner;

  public static SponsorsListFragment newInstance() {
    SponsorsListFragment fragment = new SponsorsListFragment();
    return fragment;
  }

  /**
   * A null factory falls back to the default ViewModelProviders factory, and every call here
   * passes null. Both view models are scoped to the host activity, so other fragments of that
   * activity get the same instances.
   */
  private ViewModelProvider getViewModelProvider(
      FragmentActivity activity, @Nullable ViewModelProvider.Factory factory) {
    if (factory != null) {
      return ViewModelProviders.of(activity, factory);
    } else {
      return ViewModelProviders.of(activity);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sponsorViewModel = getViewModelProvider(getActivity(), null).get(SponsorViewModel.class);
    firebaseStorageImageViewModel =
        getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
    // Both repositories take the event id from preferences, while the references built in
    // onCreateView use the event held by the application instance.
    sponsorViewModel.init(new SponsorRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    firebaseStorageImageViewModel.init(
        new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(getActivity()), null));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_sponsors_list, container, false);
    mActivity = getActivity();
    lifecycleOwner = this;
    emptyStateText = view.findViewById(R.id.textview_empty_state_text);
    emptyStateText.setText("No Sponsors Found");
    progressBar = view.findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.VISIBLE);

    // Any exception while resolving the event or its references is only printed; the view is still
    // built and returned.
    try {
      exhibitorsListDataReference =
          DatabaseTablesHelper.getEventPartnersDatabaseReference(
              ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
              ConferenceApplication.getInstance().getEvent().getEventId());
      exhibitorStorageReference =
          StorageHelper.getStorageRefForEventPartners(
              ConferenceApplication.getInstance().getRootFirebaseStorage(),
              ConferenceApplication.getInstance().getEvent().getEventId());
    } catch (Exception e) {
      e.printStackTrace();
    }

    sponsorsList = new ArrayList<>();
    recyclerView = view.findViewById(R.id.recycler_view_list);
    exhibitorsAdapter = new SponsorsAdapter(mActivity, sponsorsList);
    recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
    recyclerView.setAdapter(exhibitorsAdapter);
    FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_sponsors),false);

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (sponsorsList != null) {
      sponsorsList.clear();
    }

    // Removing earlier observers first keeps each restart from stacking another observer for the
    // same owner, which would otherwise process each update more than once.
    sponsorViewModel.removeObservers(lifecycleOwner);
    sponsorViewModel
        .getSponsorsList()
        .observe(lifecycleOwner, new Observer<List<EventPartners>>() {
          @Override
          public void onChanged(@Nullable final List<EventPartners> eventPartners) {
            // A null update keeps the current list, so the size check below reflects whatever was
            // held before.
            if (eventPartners != null) {
              sponsorsList = new ArrayList<>(eventPartners);
            }

            if (sponsorsList.size() > 0) {
              mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  emptyStateText.setVisibility(View.GONE);
                  progressBar.setVisibility(View.GONE);
                }
              });
              // The list is shown right away without images; getImageUri(0) passes the same list
              // again once every entry has been visited.
              exhibitorsAdapter.setData(sponsorsList);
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
        });


    // Runs on every onStart, so each start of the fragment adds one to the counter.
    runTransaction();
  }

  // Increments the Android sponsor-views counter for the current event.
  private void runTransaction() {
    FirebaseDatabase.getInstance().getReference()
            .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("sponsors-views")
                    .child("android")
            .runTransaction(new Transaction.Handler() {
              @Override
              public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData == null) {
                  return Transaction.success(mutableData);
                }
                // Counts arrive as Long, so an absent node counts as 0: the first transaction
                // writes 1, and a stored 41 becomes 42.
                long count = mutableData.getValue() == null ? 0 : (long)mutableData.getValue();
                count = count + 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
              }

              // The outcome of the transaction, including any error, is not acted on.
              @Override
              public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

              }
            });
  }

  /**
   * Attaches image URIs one entry at a time. The observer for index count calls this again for
   * count + 1, so only one image lookup is outstanding at once. After the last index it stops
   * observing, hides the progress bar and pushes the list to the adapter. For example, with three
   * sponsors the lookups run for 0, 1 and 2, and setData follows the answer for 2.
   */
  private void getImageUri(final int count) {

    try {
      // Dropping the previous step's observer first ensures only the lookup for the current index
      // can advance the chain.
      firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
      firebaseStorageImageViewModel.getSponsorImage(sponsorsList.get(count).getKey())
              .observe(lifecycleOwner, new Observer<Uri>() {
                @Override
                public void onChanged(@Nullable final Uri uri) {
                  // The bounds check covers the list having been replaced by a shorter one while
                  // the lookup was pending. A null URI leaves the entry's image unset but still
                  // moves on.
                  if (uri != null && count < sponsorsList.size()) {
                    sponsorsList.get(count).setImageUrl(uri);
                  }
                  int nextCount = count + 1;
                  if (nextCount < sponsorsList.size()) {
                    getImageUri(nextCount);
                  } else {
                    firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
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
    } catch (IndexOutOfBoundsException e) {
      // An index past the end, for instance after the list shrank, ends the chain without the
      // final setData.
      e.printStackTrace();
    }
  }
}
