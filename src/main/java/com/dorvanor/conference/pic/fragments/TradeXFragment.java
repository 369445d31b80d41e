/*
 * Lists the current event's exhibitors by reading every event partner once from the database and
 * keeping those whose type mentions exhibitor. onCreateView resolves the database and storage
 * locations and builds the listener. onStart clears the list and requests a single read. The
 * listener filters and sorts the entries, then starts a sequential chain that fetches each
 * exhibitor's image download URL from storage. The adapter only receives the list once that chain
 * has visited every entry.
 */
package com.dorvanor.conference.pic.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.TradeXAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.EventPartners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

public class TradeXFragment extends Fragment {

  private RecyclerView recyclerView;
  private Activity mActivity;
  private ArrayList<EventPartners> exhibitorsList;
  private DatabaseReference exhibitorsListDataReference;
  private TradeXAdapter tradeXAdapter;
  private StorageReference exhibitorStorageReference;
  private TextView emptyStateText;
  private ProgressBar progressBar;
  /**
   * Holds the event partners reference; it is assigned together with the listener below in
   * setExhibitorListener.
   */
  private Query getAllSpeakersQuery;
  private ValueEventListener getAllSpeakerEventListener;

  public static TradeXFragment newInstance() {
    TradeXFragment fragment = new TradeXFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_trade_x, container, false);
    mActivity = getActivity();
    emptyStateText = view.findViewById(R.id.textview_empty_state_text);
    emptyStateText.setText("No Exhibitors Found");
    progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.VISIBLE);
    // These references come from the event held by the application instance, not from stored
    // preferences.
    exhibitorsListDataReference =
            DatabaseTablesHelper.getEventPartnersDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
    exhibitorStorageReference =
            StorageHelper.getStorageRefForEventPartners(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());

    exhibitorsList = new ArrayList<>();
    recyclerView = view.findViewById(R.id.recycler_view_list);
    tradeXAdapter = new TradeXAdapter(mActivity, exhibitorsList);
    recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
    recyclerView.setAdapter(tradeXAdapter);
    FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_trade_x), false);

    // Building the listener here means onStart normally finds both fields set and takes its first
    // branch.
    setExhibitorListener();

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The listener appends to exhibitorsList, so the list is cleared before each read, or entries
    // would repeat on every restart. Removing the listener first keeps it from being attached
    // twice at once.
    if (getAllSpeakersQuery != null && getAllSpeakerEventListener != null) {
      exhibitorsList.clear();
      getAllSpeakersQuery.removeEventListener(getAllSpeakerEventListener);
      getAllSpeakersQuery.addListenerForSingleValueEvent(getAllSpeakerEventListener);
    } else {
      exhibitorsList.clear();
      setExhibitorListener();
      getAllSpeakersQuery.addListenerForSingleValueEvent(getAllSpeakerEventListener);
    }
  }

  private void setExhibitorListener() {
    getAllSpeakersQuery = exhibitorsListDataReference;
    getAllSpeakerEventListener =
        new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
              for (DataSnapshot ds : dataSnapshot.getChildren()) {
                EventPartners eventPartners = new EventPartners(ds);
                // Matches a type equal to "exhibitor" in any case, or one containing lowercase
                // "exhibitor". So "Exhibitor" and "Gold exhibitor" pass, while "Gold Exhibitor"
                // does not. Surrounding spaces are trimmed first.
                if (eventPartners.getType().trim().equalsIgnoreCase("exhibitor") || eventPartners.getType().trim().contains("exhibitor")) {
                  exhibitorsList.add(new EventPartners(ds));
                }
              }

              // Sorting happens before the image chain so the indexes used by getImageUri match
              // the final display order.
              sortAlphabetically();

              if (exhibitorsList.size() > 0) {
                mActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    emptyStateText.setVisibility(View.GONE);
                  }
                });
                // The list is non-empty here, so index 0 exists; the progress bar stays visible
                // until the chain finishes.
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
            Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
            Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
            progressBar.setVisibility(View.GONE);
            emptyStateText.setVisibility(View.VISIBLE);
          }
        };
  }

  /**
   * Fetches the download URL for "<key>.jpg" under the event partners storage folder, one
   * exhibitor at a time. Success and failure both advance to count + 1, so a missing image does
   * not stall the chain. After the last index the progress bar is hidden and the list goes to the
   * adapter. For example, with two exhibitors: index 0 fails, index 1 succeeds, then setData runs
   * once.
   */
  private void getImageUri(final int count) {
    exhibitorStorageReference
        .child(exhibitorsList.get(count).getKey() + ".jpg")
        .getDownloadUrl()
        .addOnSuccessListener(
            new OnSuccessListener<Uri>() {
              @Override
              public void onSuccess(Uri uri) {
                // The count check covers the list being cleared by a restart while a request was
                // pending.
                if (uri != null && count < exhibitorsList.size()) {
                  exhibitorsList.get(count).setImageUrl(uri);
                }
                int nextCount = count + 1;
                if (nextCount < exhibitorsList.size()) {
                  getImageUri(nextCount);
                } else {
                  mActivity.runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          progressBar.setVisibility(View.GONE);
                        }
                      });
                  // The adapter gets its first data only here, so nothing is listed until every
                  // image lookup has answered.
                  tradeXAdapter.setData(exhibitorsList);
                }
              }
            })
        .addOnFailureListener(
            new OnFailureListener() {
              @Override
              public void onFailure(@NonNull Exception e) {
                // Same ending as on success, minus setting an image URL, so the entry keeps
                // whatever image it had.
                int count2 = count + 1;
                if (count2 < exhibitorsList.size()) {
                  getImageUri(count2);
                } else {
                  mActivity.runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          progressBar.setVisibility(View.GONE);
                        }
                      });
                  tradeXAdapter.setData(exhibitorsList);
                }
              }
            });
  }

  /**
   * Orders by name descending using String.compareTo, which compares code units case-sensitively.
   * So "Zeta" comes before "Alpha", and "alpha" comes before "Zeta". Entries with null names, then
   * null entries, sort last.
   */
  private void sortAlphabetically() {

    try {
      Collections.sort(exhibitorsList, new Comparator<EventPartners>() {
        @Override
        public int compare(final EventPartners object1, final EventPartners object2) {
          // Worked trace: when only object2's name is null, the result is 0 - 1 = -1, so object1
          // goes first. When both names are null the result is 0, and their order is kept because
          // Collections.sort is stable.
          if (object1 != null && object2 != null) {
            if (object1.getName() != null && object2.getName() != null) {
              return object2.getName().compareTo(object1.getName());
            } else {
              return (object1.getName() == null ? 1 : 0) - (object2.getName() == null ? 1 : 0);
            }
          } else {
            return (object1 == null ? 1 : 0) - (object2 == null ? 1 : 0);
          }
        }
      });
    } catch (ConcurrentModificationException e) {
      e.printStackTrace();
    }
  }
}
