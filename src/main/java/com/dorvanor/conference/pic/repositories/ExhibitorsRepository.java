/*
 * Builds the list of an event's partners for one user, keeping either exhibitors or installations,
 * sorted by name and flagged with the ones the user has scanned. getExhibitorsList reads the
 * partners node once, filters by type and sorts, then calls getScannedExhibitorsList, which reads
 * the user's scanned-partners node once and marks matches before posting. Both references come
 * from the constructor's event key and user id, and a non-empty list reaches observers only after
 * the second read completes.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.EventPartners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ExhibitorsRepository {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference exhibitorsDatabaseReference;
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;


    private static ExhibitorsRepository sInstance;

    public ExhibitorsRepository(String eventKey,String userId) {

        sInstance = this;

        this.firebaseDatabase = FirebaseDatabase.getInstance();

        this.exhibitorsDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(firebaseDatabase.getReference(), eventKey);
        this.eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseRefernece(firebaseDatabase.getReference(), eventKey,userId);
    }

    /**
     * Leaves both references null, so getExhibitorsList throws a NullPointerException on an
     * instance built this way.
     */
    public ExhibitorsRepository() {
    }

    /**
     * isExhibitors chooses the kind kept: true keeps exhibitor types, false keeps installation
     * types; it is unboxed only when a matching partner is found, so null throws at that point.
     */
    public LiveData<List<EventPartners>> getExhibitorsList(final Boolean isExhibitors) {

        final MutableLiveData<List<EventPartners>> mutableLiveData = new MutableLiveData<>();
        this.exhibitorsDatabaseReference.keepSynced(true);
        this.exhibitorsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<EventPartners> exhibitors = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        EventPartners partner = new EventPartners(snapshot);
                        // The exhibitor test runs first, so a type such as "exhibitor
                        // installation" counts as an exhibitor; equalsIgnoreCase accepts
                        // "EXHIBITOR", but contains is case-sensitive, so "Main Exhibitor" matches
                        // neither test. A null type throws a NullPointerException.
                        if (partner.getType().trim().equalsIgnoreCase("exhibitor") || partner.getType().trim().contains("exhibitor")) {
                            if (isExhibitors) {
                                exhibitors.add(new EventPartners(snapshot));
                            }
                        } else if (partner.getType().trim().contains("installation")) {
                            if (!isExhibitors)
                                exhibitors.add(new EventPartners(snapshot));
                        }
                    }
                    // Sorting happens before scan flags are set, so the posted order depends only
                    // on names.
                    sortAlphabetically(exhibitors);
                    // An empty filtered list posts null at once and skips the scanned-partners
                    // read.
                    if (exhibitors.size() > 0) {
                        getScannedExhibitorsList(exhibitors, mutableLiveData);
                    } else
                        mutableLiveData.postValue(null);
                } else {
                    mutableLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mutableLiveData.postValue(null);
            }
        });
        return mutableLiveData;
    }

    private void getScannedExhibitorsList(final List<EventPartners> exhibitorsList, final MutableLiveData<List<EventPartners>> mutableLiveData) {

        Query query = eventParticipantExhibitorsDatabaseReference;
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If the user has scanned nothing, the node is absent and the unmarked list is
                // posted.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    ArrayList<String> scannedPartnerKeys = new ArrayList<>();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Each child key under the user's scanned node is taken as a partner key;
                        // the child values are not read.
                        scannedPartnerKeys.add(snapshot.getKey());
                    }

                    for (EventPartners eventPartners : exhibitorsList) {
                        // Matching compares EventPartners.getKey against the collected keys;
                        // partners not found are left as they are.
                        if (scannedPartnerKeys.contains(eventPartners.getKey())) {
                            eventPartners.setScanned(true);
                        }
                    }
                    mutableLiveData.postValue(exhibitorsList);
                } else {
                    mutableLiveData.postValue(exhibitorsList);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the list is still posted, just without scan marks, so a
                // failed scan lookup never hides the partners.
                mutableLiveData.postValue(exhibitorsList);
            }
        });
    }



    /**
     * Orders in place by lower-cased name. A null partner or a null name sorts after all named
     * partners.
     */
    private void sortAlphabetically(List<EventPartners> exhibitors) {

        try {
            Collections.sort(exhibitors, new Comparator<EventPartners>() {
                @Override
                public int compare(EventPartners eventPartners, EventPartners eventPartners1) {
                    if (eventPartners == null || eventPartners.getName() == null) {
                        return (eventPartners1 == null || eventPartners1.getName() == null) ? 0 : 1;
                    }
                    if (eventPartners1 == null || eventPartners1.getName() == null) {
                        return -1;
                    }
                    // Both names are lower-cased in the default locale before comparing, so
                    // "apple" sorts before "Banana", whereas a plain compareTo would put "Banana"
                    // first.
                    return eventPartners.getName().toLowerCase().compareTo(eventPartners1.getName().toLowerCase());
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }


    }


}
