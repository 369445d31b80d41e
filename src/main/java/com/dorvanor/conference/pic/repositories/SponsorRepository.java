/*
 * Builds an event's sponsor list from two Realtime Database nodes: the sponsor categories and the
 * event's partners. getSponsorsList reads all categories once and sorts them by order. The private
 * overload then queries the partners of one category at a time, starting each query from the
 * previous query's callback, and appends the filtered, sorted sponsors to the shared
 * mainSponsorsList. After the last category the accumulated list is posted. A missing category
 * node, a category node with no entries or a cancelled read posts null, and a newer
 * getSponsorsList call makes older chains stop.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.EventPartners;
import com.dorvanor.conference.pic.models.SponsorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class SponsorRepository {

    private static SponsorRepository sInstance;

    private FirebaseDatabase firebaseDatabase;

    private DatabaseReference sponsorsDatabaseReference;
    private DatabaseReference sponsorTypeDatabaseReference;

    /**
     * Accumulator filled in category order across the chained queries. It is also the very list
     * posted to observers, and the next getSponsorsList call clears it in place.
     */
    private List<EventPartners> mainSponsorsList;

    /**
     * The LiveData of the latest getSponsorsList call. Only its chain appends to mainSponsorsList.
     */
    private MutableLiveData<List<EventPartners>> currentSponsorsListLiveData;

    public SponsorRepository() {

    }

    /**
     * Only this constructor creates mainSponsorsList and both references, so getSponsorsList needs
     * it. The partners node is scoped to eventId, while the category node is taken from the root
     * without it.
     */
    public SponsorRepository(String eventId) {
        sInstance = SponsorRepository.this;
        mainSponsorsList = new ArrayList<>();
        firebaseDatabase = FirebaseDatabase.getInstance();
        sponsorsDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(firebaseDatabase.getReference(), eventId);
        sponsorsDatabaseReference.keepSynced(true);
        sponsorTypeDatabaseReference = DatabaseTablesHelper.getEventSponsorCategories(firebaseDatabase.getReference());
        sponsorTypeDatabaseReference.keepSynced(true);
    }

    public LiveData<List<EventPartners>> getSponsorsList() {
        // Clearing first and then replacing currentSponsorsListLiveData keeps an older chain's
        // results out of the new list.
        mainSponsorsList.clear();
        final MutableLiveData<List<EventPartners>> sponsorsListLiveData = new MutableLiveData<>();
        currentSponsorsListLiveData = sponsorsListLiveData;
        sponsorTypeDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<SponsorType> sponsorTypeList = new ArrayList<>();
                    SponsorType sponsorType;
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        sponsorType = ds.getValue(SponsorType.class);
                        // The node key is stored on each category because the partner query
                        // filters by it.
                        sponsorType.setKey(ds.getKey());
                        sponsorTypeList.add(sponsorType);
                    }
                    try {
                        Collections.sort(sponsorTypeList, new Comparator<SponsorType>() {
                            @Override
                            public int compare(SponsorType sponsorType, SponsorType sponsorType2) {
                                // Sorts ascending by order; a pair where either order is null
                                // compares as equal.
                                if (sponsorType.getOrder() != null && sponsorType2.getOrder() != null) {
                                    return sponsorType.getOrder().compareTo(sponsorType2.getOrder());
                                }
                                return 0;
                            }
                        });
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    }
                    // An existing category node with no entries posts null.
                    if (!sponsorTypeList.isEmpty()) {
                        getSponsorsList(sponsorsListLiveData, sponsorTypeList, 0);
                    } else {
                        sponsorsListLiveData.postValue(null);
                    }
                } else {
                    sponsorsListLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                sponsorsListLiveData.postValue(null);
            }
        });

        return sponsorsListLiveData;
    }

    // Loads the sponsors of one category at a time, following the sorted category list
    private void getSponsorsList(final MutableLiveData<List<EventPartners>> sponsorsListLiveData, final List<SponsorType> sponsorTypeList, final int count) {

        sponsorsDatabaseReference.orderByChild("category")
                .equalTo(sponsorTypeList.get(count).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A chain started by an earlier getSponsorsList call finds a newer
                        // LiveData here and stops without touching mainSponsorsList.
                        if (sponsorsListLiveData != currentSponsorsListLiveData) {
                            return;
                        }
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            List<EventPartners> sponsorsList = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                EventPartners sponsor = new EventPartners(ds);
                                // Keeps a partner only if its trimmed type equals "sponsor" in any
                                // case or contains lowercase "sponsor". Other partner types in the
                                // same category are dropped.
                                if (sponsor.getType().trim().equalsIgnoreCase("sponsor")
                                        || sponsor.getType().trim().contains("sponsor")) {
                                    sponsor.setCategoryName(sponsorTypeList.get(count).getName());
                                    sponsorsList.add(sponsor);
                                }
                            }
                            // Sorting covers one category at a time, so the posted list is grouped
                            // by category order first and by sponsor order second.
                            sortByCategoryOrder(sponsorsList);
                            mainSponsorsList.addAll(sponsorsList);
                            if ((count + 1) >= sponsorTypeList.size()) {
                                // Posts the accumulated list, which is empty if no category had
                                // any matching sponsors.
                                sponsorsListLiveData.postValue(mainSponsorsList);
                            } else {
                                getSponsorsList(sponsorsListLiveData, sponsorTypeList, count + 1);
                            }
                        } else {
                            // A category with no partners still advances the chain, so it does not
                            // stop the later categories from loading.
                            if ((count + 1) >= sponsorTypeList.size()) {
                                sponsorsListLiveData.postValue(mainSponsorsList);
                            } else {
                                getSponsorsList(sponsorsListLiveData, sponsorTypeList, count + 1);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failure at any step posts null, even when earlier categories were
                        // already appended.
                        sponsorsListLiveData.postValue(null);
                    }
                });
    }

    /**
     * Orders one category's sponsors ascending by their order value; a null entry or a null order
     * on either side compares as equal.
     */
    private void sortByCategoryOrder(List<EventPartners> sponsorsList) {
        try {
            Collections.sort(sponsorsList, new Comparator<EventPartners>() {
                @Override
                public int compare(EventPartners eventPartners, EventPartners eventPartners2) {
                    if (eventPartners != null && eventPartners2 != null) {
                        if (eventPartners.getOrder() != null && eventPartners2.getOrder() != null) {
                            return eventPartners.getOrder().compareTo(eventPartners2.getOrder());
                        }
                        return 0;
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
