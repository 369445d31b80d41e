/*
 * Writes and reads the comments on an event's news-feed posts in Firebase Realtime Database, where
 * comments sit under the event's comment node, first by post id and then by push id. The
 * constructor resolves that node and keeps it synced. writeNewsFeedComment appends one comment,
 * getListOfNewsFeedPostComment reads a post's comments once, and
 * getListOfNewsFeedCommentsViaChildListener streams them one at a time. The streaming method keeps
 * its listener and the reference it is attached to in fields, so each instance watches one post at
 * a time.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.NewsFeedComments;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedCommentRepository {
    /**
     * Static; assigned by each event-key construction.
     */
    private static NewsFeedCommentRepository sInstance;
    /**
     * Set only by the event-key constructor; every method here builds on it.
     */
    private DatabaseReference newsFeedCommentsDatabaseReference;
    private FirebaseDatabase firebaseDatabase;
    /**
     * Listener attached by the latest streaming call; the next call removes it before attaching a
     * new one.
     */
    private ChildEventListener newsFeedCommentListChildEventListener;
    /**
     * Node the listener above is attached to. It is kept so that removal targets the same post the
     * listener was added to.
     */
    private DatabaseReference newsFeedCommentListDatabaseReference;

    public NewsFeedCommentRepository() {
    }


    public NewsFeedCommentRepository(String eventKey) {
        sInstance = this;
        //Database Reference Initialization
        firebaseDatabase = FirebaseDatabase.getInstance();
        newsFeedCommentsDatabaseReference = DatabaseTablesHelper.getEventPostsCommentsDatabaseReference(firebaseDatabase.getReference(), eventKey);
        newsFeedCommentsDatabaseReference.keepSynced(true);
    }

    /**
     * push() creates a new unique child key under the post, so concurrent comments do not
     * overwrite each other. The comment is stored in the map form given by toMapComment. Success
     * does nothing, failure only prints the stack trace, and the caller receives no result.
     */
    public void writeNewsFeedComment(String newsFeedId, NewsFeedComments newsFeedComment) {

        newsFeedCommentsDatabaseReference.child(newsFeedId).push().setValue(newsFeedComment.toMapComment()).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();

            }
        });
    }

    /**
     * One-time read of all comments on a post. A post with no comments, or a read that is
     * cancelled, posts null, not an empty list.
     */
    public LiveData<List<NewsFeedComments>> getListOfNewsFeedPostComment(String currentNewsFeedId) {
        final MutableLiveData<List<NewsFeedComments>> data = new MutableLiveData<>();
        newsFeedCommentsDatabaseReference.child(currentNewsFeedId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {

                        List<NewsFeedComments> list = new ArrayList<>();

                        // Children come back in key order, which for push keys is the order of
                        // creation.
                        for (DataSnapshot values : dataSnapshot.getChildren()) {
                            NewsFeedComments newsFeedComments = new NewsFeedComments(values);
                            list.add(newsFeedComments);
                        }
                        data.postValue(list);

                    } else {
                        data.postValue(null);
                    }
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
     * The returned LiveData holds one comment at a time, not a list. Each added, changed or
     * removed comment replaces the value, with nothing marking which event it was. Because
     * postValue delivers only the latest of several posts made before the main thread runs, an
     * observer may miss comments that arrive in a burst.
     */
    public LiveData<NewsFeedComments> getListOfNewsFeedCommentsViaChildListener(String newsFeedPostId) {
        final MutableLiveData<NewsFeedComments> data = new MutableLiveData<>();
        // Each call detaches the listener of the previous call and attaches a new one to the
        // given post, which posts into the LiveData returned here.
        if (newsFeedCommentListChildEventListener != null) {
            // Once its listener is removed, the LiveData from the previous call receives no
            // further values.
            newsFeedCommentListDatabaseReference.removeEventListener(newsFeedCommentListChildEventListener);
        }
            // Firebase first calls onChildAdded once for every existing comment, then again for
            // each comment added later.
            newsFeedCommentListChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        NewsFeedComments newsFeedComment = new NewsFeedComments(dataSnapshot);
                        data.postValue(newsFeedComment);
                    } else {
                        data.postValue(null);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        NewsFeedComments newsFeedComment = new NewsFeedComments(dataSnapshot);
                        data.postValue(newsFeedComment);
                    } else {
                        data.postValue(null);
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // A removed comment is posted with its last contents, in the same way as
                        // an added one.
                        NewsFeedComments newsFeedComment = new NewsFeedComments(dataSnapshot);
                        data.postValue(newsFeedComment);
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
            // The reference is stored before the listener is attached, so the next call detaches
            // from this post.
            newsFeedCommentListDatabaseReference = newsFeedCommentsDatabaseReference.child(newsFeedPostId);
            newsFeedCommentListDatabaseReference.addChildEventListener(newsFeedCommentListChildEventListener);


        return data;

    }
}
