/*
 * Reads an event's news-feed posts from Firebase Realtime Database and marks whether the signed-in
 * user liked a post. The constructor resolves the event's post node and keeps it synced. One
 * method reads a single post once; another streams posts one at a time through a child listener
 * kept in a field. checkIfUserLikedNewsFeedPost takes a LiveData that already holds a post and
 * looks up that post's entry under a separate likes node.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.NewsFeedPosts;

public class NewsFeedPostRepository {
    /**
     * Set only by the event-key constructor; all reads here start from it.
     */
    private DatabaseReference newsFeedPostDatabaseReference;
    private FirebaseDatabase firebaseDatabase;
    private static NewsFeedPostRepository sInstance;
    /**
     * Listener currently attached to the post node; kept so the next getListOfNewsfeedPosts call
     * can detach it.
     */
    private ChildEventListener newsFeedPostListChildEventListener;

    public NewsFeedPostRepository() {
    }

    public NewsFeedPostRepository(String eventKey) {
        sInstance = this;

        //Database Reference initialization
        firebaseDatabase = FirebaseDatabase.getInstance();
        newsFeedPostDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(firebaseDatabase.getReference(), eventKey);
        newsFeedPostDatabaseReference.keepSynced(true);

    }

    /**
     * Reads posts/<singleKey> once; a missing post or a cancelled read posts null.
     */
    public LiveData<NewsFeedPosts> getSingleNewsFeedPostSingleValueListener(String singleKey) {
        final MutableLiveData<NewsFeedPosts> data = new MutableLiveData<>();
        newsFeedPostDatabaseReference.child(singleKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                    NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                    data.postValue(newsFeedPost);

                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * Existing posts arrive first, one onChildAdded call each. Later additions, changes and
     * removals then each replace the single post held. A burst of posts made before the main
     * thread runs may reach observers only as the last one.
     */
    public LiveData<NewsFeedPosts> getListOfNewsfeedPosts() {

        final MutableLiveData<NewsFeedPosts> data = new MutableLiveData<>();
        // A listener from an earlier call is detached, and a new listener posts into the LiveData
        // returned here.
        if (newsFeedPostListChildEventListener != null) {
            // The post node never changes, so removing from it always targets the node the old
            // listener was added to.
            newsFeedPostDatabaseReference.removeEventListener(newsFeedPostListChildEventListener);
        }
            newsFeedPostListChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                        data.postValue(newsFeedPosts);

                    } else {
                        data.postValue(null);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                        data.postValue(newsFeedPosts);
                    } else {
                        data.postValue(null);
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // A removed post is posted with its last contents, with no marker telling it
                    // apart from an added one.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                        data.postValue(newsFeedPosts);
                    } else {
                        data.postValue(null);
                    }
                }

                // Reorderings are ignored and post nothing.
                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    data.postValue(null);
                }
            };
            newsFeedPostDatabaseReference.addChildEventListener(newsFeedPostListChildEventListener);


        return data;
    }

    /**
     * Works on the caller's LiveData and returns that same object. If it holds no post yet,
     * nothing is read. Otherwise the child keys under likes/<newsFeedKey> are user ids, and a key
     * equal to the signed-in user's uid marks the held post as liked, in place. For example, likes
     * children u1 and u7 with current uid u7 give setLiked(true).
     */
    public LiveData<NewsFeedPosts> checkIfUserLikedNewsFeedPost(final MutableLiveData<NewsFeedPosts> data, String eventKey) {
        if (data.getValue() != null) {
            DatabaseTablesHelper.getEventPostsLikesDatabaseReference(firebaseDatabase.getReference(), eventKey)
                    .child(data.getValue().getNewsFeedKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // setLiked is only ever called with true, so a post already marked liked stays
                    // liked. Whatever the node holds, the held post is posted again after this
                    // check, so observers are notified even when nothing changed.
                    if (dataSnapshot != null)
                        if (dataSnapshot.getValue() != null)
                            if (dataSnapshot.getChildrenCount() > 0) {
                                for (DataSnapshot values : dataSnapshot.getChildren()) {
                                    // With no application instance or no signed-in user, the liked
                                    // flag is left untouched.
                                    if (ConferenceApplication.getInstance() != null) {
                                        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                                            try {
                                                if (values.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                                    data.getValue().setLiked(true);
                                                }
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                }
                            }
                    // Posting it back to livedata
                    data.postValue(data.getValue());
                }

                // A cancelled read posts nothing, so observers keep the value they already had.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        return data;
    }
}
