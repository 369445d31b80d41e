/*
 * Shows one news feed post passed in through the intent and lets the user like it, read its
 * comments live, post new ones and, as its author, delete it. onCreate binds the views and the
 * post header. onStart attaches two Realtime Database child listeners: one over the event's post
 * list, filtered to this post's key, and one over this post's comment node. onStop detaches both.
 * Each added comment passes through two lookups, the author record and then the profile picture
 * URL, before it lands in the shared newsFeedCommentsList, which is de-duplicated by key, sorted
 * by timestamp and handed to the adapter. Likes change the screen before the write and roll back
 * on failure, and a deleted post brings up a dialog that leaves the screen after three seconds.
 */
package com.dorvanor.conference.pic.activities.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.NewsFeedCommentsAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.NewsFeedComments;
import com.dorvanor.conference.pic.models.NewsFeedPosts;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.views.CustomDialog;
import com.dorvanor.conference.pic.views.bottomsheetdialogs.PostDeletionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Implements both dialog callback sets. onPositivePressed and onNegativePressed come from the
 * comment confirmation dialog, and onDeletePressed and onCancelPressed come from the post deletion
 * bottom sheet.
 */
public class WriteCommentActivity extends AppCompatActivity implements CustomDialog.CustomDialogCallbacks, PostDeletionDialog.PostDeletionDialogCallbacks {

    /**
     * Used only for the warning about an unhandled menu item; the database callbacks log under
     * their own literal tags.
     */
    public static final String TAG = WriteCommentActivity.class.getSimpleName();

    /**
     * Extra key under which newIntent stores the post parcelable and onCreate reads it back; both
     * sides must use this same key.
     */
    public static final String POST_OBJECT = "nf_post_object";

    private Context mContext;

    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;

    private BottomSheetDialogFragment bottomSheetDialogFragment;

    private ImageView mProfilePhoto;
    private TextView mProfileUserName;
    private TextView mPostTimestamp;
    private TextView mPostContent;
    private ImageView mImageViewContent;
    private TextView mLikeButton;
    private TextView mCommentButton;
    private TextView mLikes;

    private RecyclerView recyclerViewComments;
    private NewsFeedCommentsAdapter newsFeedCommentsAdapter;
    private List<NewsFeedComments> newsFeedCommentsList;

    private ProgressBar progressBar;

    private EditText editTextCommentBox;
    private TextView postCommentButton;

    /**
     * Confirmation shown before posting; only its positive button leads to onPositivePressed,
     * which does the actual send.
     */
    private CustomDialog postCommentDialog;

    /**
     * Each listener is built once by the set*Listener methods and kept, so onStart can re-attach
     * the same instance after onStop detached it.
     */
    private ChildEventListener newsFeedPostsChildListener, newsFeedCommentsChildListener;
    private Query getNewsFeedPostsQuery, getNewsFeedCommentsQuery;

    /**
     * The likes reference stays null if building it throws in onCreate. The posts and comments
     * references are assigned only in the set*Listener methods, so deletePost and sendComment
     * depend on onStart having run them.
     */
    private DatabaseReference newsFeedPostsDatabaseReference, eventCommentsDatabaseReference, eventLikesDatabaseReference;

    /**
     * The post on display; the posts listener replaces it with a rebuilt object each time this
     * post is added or changed.
     */
    private NewsFeedPosts newsFeedPosts;

    /**
     * Non-null once the post-deleted dialog has been shown; onStart uses that to show it again
     * when the screen comes back.
     */
    private AlertDialog postDeletedDialog;
    /**
     * Runs autoDismissTask after a delay; onStop cancels any pending run.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_comment);

        // The extras may be absent or lack the post, because newIntent skips a null post, so
        // newsFeedPosts can stay null; setPostDetails and onCreateOptionsMenu check for that.
        if (getIntent().getExtras() != null) {
            newsFeedPosts = getIntent().getExtras().getParcelable(POST_OBJECT);
        }

        // Needs the current event from the application. Any exception is printed and the reference
        // stays null, so likes then change only on screen.
        try {
            eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference
                    (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        mContext = this;

        mHandler = new Handler();

        // The same dialog instance, with these fixed texts, is reused for every comment.
        postCommentDialog = CustomDialog.newInstance("Post Comment", "Are you sure you want to post this comment? You will not be able to edit nor delete it.", "CANCEL", "POST");

        mProfilePhoto = findViewById(R.id.image_person_profile_photo);
        mProfileUserName = findViewById(R.id.textview_post_user_name);
        mPostTimestamp = findViewById(R.id.textview_post_timestamp);
        mPostContent = findViewById(R.id.textview_post_message);
        mImageViewContent = findViewById(R.id.image_post_photo);
        mLikeButton = findViewById(R.id.textview_post_like_button);
        mCommentButton = findViewById(R.id.textview_comment_button);
        mLikes = findViewById(R.id.textview_post_likes);

        recyclerViewComments = findViewById(R.id.recycler_view_comments);
        newsFeedCommentsAdapter = new NewsFeedCommentsAdapter(this);
        // Working copy filled by the comment callbacks; the adapter receives it only through
        // setData.
        newsFeedCommentsList = new ArrayList<>();
        recyclerViewComments.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerViewComments.setAdapter(newsFeedCommentsAdapter);

        editTextCommentBox = findViewById(R.id.edit_text_comment_box);
        postCommentButton = findViewById(R.id.textview_post_comment_button);

        progressBar = findViewById(R.id.progress_bar);

        // Set up the toolbar
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);

        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        // Passing false puts the title in the normal position and blanks the centred one.
        setToolbarTitle("Post Comment", false);

        postCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if the edit text box has any content in it
                if (editTextCommentBox.getText().toString().trim().length() > 0) {
                    // The isAdded guard keeps a quick second tap from showing the already attached
                    // dialog fragment again.
                    if (!postCommentDialog.isAdded()) {
                        postCommentDialog.show(getSupportFragmentManager(), postCommentDialog.getTag());
                    }
                } else {
                    ToastUtil.makeToast(mContext, "You cannot send a blank comment");
                }
            }
        });

        // Bottom sheet opened from the options menu; its buttons call back into onDeletePressed
        // and onCancelPressed.
        bottomSheetDialogFragment = new PostDeletionDialog();

        setPostDetails();
    }

    /**
     * Binds the header views from newsFeedPosts and does nothing when there is no post. It runs in
     * onCreate and again each time the posts listener installs a rebuilt post, so each branch sets
     * its view explicitly. A null name, timestamp or content leaves the earlier text in place.
     */
    private void setPostDetails() {
        if (newsFeedPosts != null) {

            if (newsFeedPosts.getAuthorUser() != null && newsFeedPosts.getAuthorUser().getImageUrl() != null) {
                UiUtil.loadImageCircle
                        (mContext,
                                newsFeedPosts.getAuthorUser().getImageUrl(),
                                R.drawable.img_profile_placeholder,
                                mProfilePhoto,
                                newsFeedPosts.getAuthorUser().getImageOrientation());
            } else {
                // Set the default image for the user in the news feed
                mProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            // The post image uses the post's own orientation value, while the avatar above uses
            // the author's.
            if (newsFeedPosts.getImageUri() != null) {
                mImageViewContent.setVisibility(View.VISIBLE);

                UiUtil.loadImageNewsFeedPost
                        (mContext,
                                newsFeedPosts.getImageUri(),
                                R.drawable.img_placeholder_post,
                                mImageViewContent,
                                newsFeedPosts.getOrientation());
            } else {
                // Hide the image view
                mImageViewContent.setVisibility(View.GONE);
            }

            if (newsFeedPosts.getAuthorUser() != null) {
                // Runs of tabs, newlines and carriage returns collapse to one space so the name
                // stays on one line; for example, first "Ana\n" and last "Lee" give "Ana\n Lee",
                // which is shown as "Ana  Lee".
                String name = newsFeedPosts.getAuthorUser().getFirstName() + " " + newsFeedPosts.getAuthorUser().getLastName();

                mProfileUserName.setText(name.replaceAll("[\\t\\n\\r]+", " "));
            }

            if (newsFeedPosts.getTimestamp() != null) {
                mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(newsFeedPosts.getTimestamp()));
            }

            if (newsFeedPosts.getContent() != null) {
                mPostContent.setText(newsFeedPosts.getContent());
            }

            // Re-set on every rebind. The click handler reads the field at click time, so it
            // always toggles the currently installed post object.
            mLikeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            likeCommentFunction(newsFeedPosts);
                        }
                    });

            // A null liked flag counts as not liked here.
            if (newsFeedPosts.getLiked() != null && newsFeedPosts.getLiked()) {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            } else {
                mLikeButton.setText("Like");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
            }

            // The comment button is disabled on this screen; commenting goes through the comment
            // box and postCommentButton.
            mCommentButton.setEnabled(false);

            // The count is shown as it stands with no singular form, so a count of 1 shows as "1
            // likes".
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
        }
    }

    /**
     * Optimistic toggle: the label, colour, flag and count change at once, then the write goes to
     * the likes reference under the post key and the user's uid, setting true to like or null to
     * remove the entry. previousLikes keeps the old text so a failed write can restore it exactly.
     * For example, 5 likes and not liked becomes "Liked" and "6 likes"; if the write fails, the
     * text returns to "5 likes", the flag to false and the count to 6−1=5.
     */
    private void likeCommentFunction(NewsFeedPosts newsFeedPosts) {
        if (newsFeedPosts.getLiked()) {
            // Unlike the post
            final CharSequence previousLikes = mLikes.getText();
            mLikeButton.setText("Like");
            newsFeedPosts.setTotalLikes(newsFeedPosts.getTotalLikes() - 1L);
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
            mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
            newsFeedPosts.setLiked(false);

            // With no likes reference the change exists only on screen and is not written
            // anywhere.
            if (eventLikesDatabaseReference != null) {
                eventLikesDatabaseReference
                        .child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(null)
                        .addOnFailureListener(new OnFailureListener() {
                            // The rollback acts on the activity field rather than the parameter,
                            // so it changes whichever post object the posts listener most recently
                            // installed.
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                ThrowableExtension.printStackTrace(e);
                                mLikeButton.setText("Liked");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                                mLikes.setText(previousLikes);
                                WriteCommentActivity.this.newsFeedPosts.setLiked(true);
                                WriteCommentActivity.this.newsFeedPosts.setTotalLikes(WriteCommentActivity.this.newsFeedPosts.getTotalLikes() + 1L);
                                ToastUtil.makeToast(mContext, "Sorry, an error occurred during unliking the post");
                            }
                        });
            }
        } else {
            // Like the post
            final CharSequence previousLikes = mLikes.getText();
            mLikeButton.setText("Liked");
            mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            newsFeedPosts.setLiked(true);
            newsFeedPosts.setTotalLikes(newsFeedPosts.getTotalLikes() + 1L);
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");

            if (eventLikesDatabaseReference != null) {
                eventLikesDatabaseReference
                        .child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(true)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                ThrowableExtension.printStackTrace(e);
                                mLikeButton.setText("Like");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                                mLikes.setText(previousLikes);
                                WriteCommentActivity.this.newsFeedPosts.setLiked(false);
                                WriteCommentActivity.this.newsFeedPosts.setTotalLikes(WriteCommentActivity.this.newsFeedPosts.getTotalLikes() - 1L);
                                ToastUtil.makeToast(mContext, "Sorry, an error occurred during liking the post");
                            }
                        });
            }
        }
    }

    /**
     * Builds the launch intent for this screen; a null post yields an empty bundle and a screen
     * without post details.
     */
    public static Intent newIntent(Context packageContext, NewsFeedPosts newsFeedPosts) {
        Intent intent = new Intent(packageContext, WriteCommentActivity.class);

        Bundle bundle = new Bundle();

        if (newsFeedPosts != null) {
            bundle.putParcelable(POST_OBJECT, newsFeedPosts);
        }

        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Set the toolbar's title
     *
     * @param title         - the title to be displayed in the toolbar
     * @param isCenterTitle - a boolean stating whether the title is to be displayed in the center position
     */
    public void setToolbarTitle(String title, boolean isCenterTitle) {
        // If the title is to be center positioned
        if (isCenterTitle) {
            // Only one of the two title views holds text at a time; the other is cleared.
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            // The title is to be shown in the normal position
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     * On the first start the listeners do not exist yet, so the else branches build them through
     * set*Listener and attach them. On later starts, after onStop detached them, the same
     * instances are removed and re-attached so each is registered once. Attaching a child listener
     * replays every existing child through onChildAdded, which is why the comment list is cleared
     * first: the comments are rebuilt, not merged twice. keepSynced(true) keeps these locations
     * cached on the device.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If the post was deleted while the screen was away, onStop has dismissed the dialog and
        // cancelled its timer, so it is shown and armed again here.
        if (postDeletedDialog != null) {
            showPostDeletedDialog();
        }

        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null) {
            if (newsFeedCommentsList != null) {
                newsFeedCommentsList.clear();
            }
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
            getNewsFeedCommentsQuery.keepSynced(true);
            getNewsFeedCommentsQuery.addChildEventListener(newsFeedCommentsChildListener);
        } else {
            if (newsFeedCommentsList != null) {
                newsFeedCommentsList.clear();
            }
            // setNewsFeedCommentsListener also starts a one-off read that hides the progress bar
            // for a post with no comments.
            setNewsFeedCommentsListener();
            getNewsFeedCommentsQuery.addChildEventListener(newsFeedCommentsChildListener);
        }

        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
            getNewsFeedPostsQuery.keepSynced(true);
            getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
        } else {
            setNewsFeedPostListener();
            getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
        }
    }

    /**
     * Cancelling the comment confirmation needs no action; the typed text stays in the box.
     */
    @Override
    public void onNegativePressed() {

    }

    /**
     * Deletion path from the bottom sheet: close it, show the progress bar, then call deletePost.
     * The bar is hidden again only on failure, because success is followed by the post-deleted
     * dialog.
     */
    @Override
    public void onDeletePressed() {
        if (bottomSheetDialogFragment != null && bottomSheetDialogFragment.isAdded()) {
            bottomSheetDialogFragment.dismiss();
        }
        progressBar.setVisibility(View.VISIBLE);
        deletePost();
    }

    @Override
    public void onCancelPressed() {
        if (bottomSheetDialogFragment != null && bottomSheetDialogFragment.isAdded()) {
            bottomSheetDialogFragment.dismiss();
        }
    }

    /**
     * Acts only while the confirmation dialog is attached. The text is trimmed again, so "  hi  "
     * is saved as "hi". The box is cleared at once, before the write finishes. The comment appears
     * only when the comments listener receives it back, and a failed write does not put the text
     * back.
     */
    @Override
    public void onPositivePressed() {
        if (postCommentDialog.isAdded()) {
            String comment = editTextCommentBox.getText().toString().trim();
            NewsFeedComments newsFeedComments = new NewsFeedComments();
            newsFeedComments.setCommentAuthorKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            newsFeedComments.setComment(comment);
            sendComment(newsFeedComments);
            editTextCommentBox.setText("");
        }
    }

    /**
     * Repeats the listener removal that onStop already performs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove Event Listeners
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }

        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null) {
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
        }
    }

    /**
     * Dismisses every dialog, cancels the pending auto-dismiss and detaches both listeners, so no
     * database callback updates this screen while it is stopped; onStart restores the listeners.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Dismiss the bottom sheet dialog fragment
        if (bottomSheetDialogFragment != null && bottomSheetDialogFragment.isAdded()) {
            bottomSheetDialogFragment.dismiss();
        }

        // Dismiss the post comment dialog
        if (postCommentDialog != null && postCommentDialog.isAdded() && postCommentDialog.isVisible()) {
            postCommentDialog.dismiss();
        }

        if (postDeletedDialog != null) {
            postDeletedDialog.dismiss();
        }
        // Without this, a pending auto-dismiss would call onBackPressed on a stopped activity.
        mHandler.removeCallbacks(autoDismissTask);

        // Remove Event Listener
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }

        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null) {
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
        }
    }

    /**
     * Makes a fresh builder on each call. The runnable returns early while an earlier dialog is
     * still showing, so the deletePost success path and the onChildRemoved path together produce
     * one dialog and one scheduled auto-dismiss. The dialog is not cancellable, so the timer is
     * what closes it, and keeping it in postDeletedDialog makes onStart show it again.
     */
    private void showPostDeletedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_post_removed, null));
        builder.setCancelable(false);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (postDeletedDialog != null && postDeletedDialog.isShowing()) {
                    return;
                }
                postDeletedDialog = builder.show();
                // After 3000 ms autoDismissTask leaves the screen.
                mHandler.postDelayed(autoDismissTask, 3000);
            }
        });
    }

    /**
     * Leaves the screen through onBackPressed; showPostDeletedDialog posts it and onStop removes
     * it.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    /**
     * The options menu is inflated only when the signed-in uid equals the post's author key, so
     * only the author sees the delete option. Any exception is printed and leaves the menu empty;
     * true is returned either way.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (newsFeedPosts != null) {
                if (ConferenceApplication.getInstance().getFirebaseUser().getUid().equals(newsFeedPosts.getAuthorKey())) {
                    // We are the owners of the newsfeed post
                    getMenuInflater().inflate(R.menu.menu_post_options, menu);
                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Opens the deletion bottom sheet unless it is already attached.
            case R.id.item_show_options:
                if (!bottomSheetDialogFragment.isAdded()) {
                    bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                }
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                // Take no action
                Log.w(TAG, "No implementation yet for menu item: " + id);
                return false;
        }
    }

    /**
     * Listens to the whole post list of the current event, ordered by created_at_timestamp, but
     * acts only on the child whose key matches this post, so events for other posts are ignored.
     * On attach, onChildAdded delivers this post once, which refreshes the header with stored
     * values such as the like count.
     */
    private void setNewsFeedPostListener() {

        newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference
                (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());

        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.
                orderByChild("created_at_timestamp");

        newsFeedPostsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                if (snapshot != null && snapshot.getValue() != null &&
                        snapshot.getKey().equals(newsFeedPosts.getNewsFeedKey())) {

                    // The post is rebuilt from the snapshot, but the author user, the liked flag
                    // and the image are carried over from the current object so the header, like
                    // button and photo keep their state.
                    NewsFeedPosts actualNewsFeedPosts = new NewsFeedPosts(snapshot);

                    actualNewsFeedPosts.setAuthorUser(newsFeedPosts.getAuthorUser());
                    actualNewsFeedPosts.setLiked(newsFeedPosts.getLiked());
                    actualNewsFeedPosts.setImageUri(newsFeedPosts.getImageUri());

                    // The field is replaced rather than changed in place, so from here on the like
                    // click handler and the like rollbacks use this new object.
                    newsFeedPosts = actualNewsFeedPosts;

                    setPostDetails();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                if (snapshot.getKey().equals(newsFeedPosts.getNewsFeedKey())) {

                    NewsFeedPosts actualNewsFeedPosts = new NewsFeedPosts(snapshot);

                    actualNewsFeedPosts.setAuthorUser(newsFeedPosts.getAuthorUser());
                    actualNewsFeedPosts.setLiked(newsFeedPosts.getLiked());
                    actualNewsFeedPosts.setImageUri(newsFeedPosts.getImageUri());

                    newsFeedPosts = actualNewsFeedPosts;

                    setPostDetails();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // The dialog comes up whoever deleted the post, including the author's own
                // deletion, which deletePost also reports; the isShowing check in
                // showPostDeletedDialog keeps it to one dialog.
                if (newsFeedPosts != null && newsFeedPosts.getNewsFeedKey() != null &&
                        snapshot.getKey().equals(newsFeedPosts.getNewsFeedKey())) {
                    // The current post has been removed
                    try {
                        showPostDeletedDialog();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                // Do nothing
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("NFeed Post", "DB Error Details: " + error.getDetails());
                Log.e("NFeed Post", "DB Error Message: " + error.getMessage());
            }
        };
    }

    /**
     * Sets eventCommentsDatabaseReference, which sendComment relies on, and queries the comment
     * node under this post's key, so newsFeedPosts must be non-null when this runs.
     */
    private void setNewsFeedCommentsListener() {
        eventCommentsDatabaseReference = DatabaseTablesHelper.getEventPostsCommentsDatabaseReference
                (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

        getNewsFeedCommentsQuery = eventCommentsDatabaseReference.child(newsFeedPosts.getNewsFeedKey());

        // A post without comments gets no onChildAdded, so one read hides the progress bar for it.
        getNewsFeedCommentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getChildrenCount() == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        // Each added comment starts the author and picture lookups; for a flagged post every
        // comment is skipped. Comments enter the list as their lookups finish rather than in
        // delivery order, and sortByTimestamp restores the order.
        newsFeedCommentsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                if (snapshot != null && snapshot.getValue() != null) {
                    final NewsFeedComments newsFeedComment = new NewsFeedComments(snapshot);

                    if (!newsFeedPosts.getFlagged()) {
                        callUserDetailsListener(newsFeedComment);
                    }
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // Replaces the matching entry in place, keeping its already fetched author, then
            // passes the comment to the adapter's changeData; the list is not re-sorted. A key
            // that is not in the list reaches only the adapter.
            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
                NewsFeedComments newsFeedComment = new NewsFeedComments(snapshot);

                for (int i = 0; i < newsFeedCommentsList.size(); i++) {
                    if (newsFeedCommentsList.get(i).getCommentKey().equals(newsFeedComment.getCommentKey())) {
                        newsFeedComment.setCommentAuthorUser(newsFeedCommentsList.get(i).getCommentAuthorUser());
                        newsFeedCommentsList.set(i, newsFeedComment);
                        break;
                    }
                }

                newsFeedCommentsAdapter.changeData(newsFeedComment);
            }

            // Removed comments are only logged; they stay in the list and on screen.
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                Log.e("Write Comment Tag", "Comment Removed");
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {
                // Not required
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("CFeed Post", "DB Error Details: " + error.getDetails());
                Log.e("CFeed Post", "DB Error Message: " + error.getMessage());
            }
        };
    }

    /**
     * One read of the author's user record, marked keepSynced so it stays cached for later
     * comments by the same author. If the record is absent or empty, the comment never reaches the
     * list.
     */
    private void callUserDetailsListener(final NewsFeedComments actualNewsComment) {
        Query getUserDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference
                (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        actualNewsComment.getCommentAuthorKey());

        getUserDetailsQuery.keepSynced(true);

        getUserDetailsQuery
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            actualNewsComment.setCommentAuthorUser(dataSnapshot.getValue(User.class));
                            getUserProfilePicture(actualNewsComment);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
                    }
                });
    }

    /**
     * Final lookup: the download URL of the author's picture in storage. Both outcomes then do the
     * same work: drop any entry with the same comment key, add this one, sort, hand the list to
     * the adapter and hide the bar. The removal keeps one entry per key when comments are
     * replayed; for example, with [c1, c2] and c2 arriving again, c2 is removed, re-added and
     * sorted, giving [c1, c2].
     */
    private void getUserProfilePicture(final NewsFeedComments actualNewsFeedPost) {
        try {
            StorageHelper.getStorageRefForUsers
                    (ConferenceApplication.getInstance().getRootFirebaseStorage(),
                            actualNewsFeedPost.getCommentAuthorKey())
                    .getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(final Uri uri) {
                            if (uri != null) {
                                // The URL goes onto the author object from the user record; on
                                // failure that object keeps whatever image URL the record held.
                                actualNewsFeedPost.getCommentAuthorUser().setImageUrl(uri);
                            }

                            // Remove any earlier entry of this comment to avoid duplicates
                            for (int i = 0; i < newsFeedCommentsList.size(); i++) {
                                if (newsFeedCommentsList.get(i).getCommentKey().equals(actualNewsFeedPost.getCommentKey())) {
                                    newsFeedCommentsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedCommentsList.add(actualNewsFeedPost);

                            sortByTimestamp();

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    newsFeedCommentsAdapter.setData(newsFeedCommentsList);
                                }
                            });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The profile picture could not be fetched; show the comment without it
                            // Remove any earlier entry of this comment to avoid duplicates
                            for (int i = 0; i < newsFeedCommentsList.size(); i++) {
                                if (newsFeedCommentsList.get(i).getCommentKey().equals(actualNewsFeedPost.getCommentKey())) {
                                    newsFeedCommentsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedCommentsList.add(actualNewsFeedPost);

                            sortByTimestamp();

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    newsFeedCommentsAdapter.setData(newsFeedCommentsList);
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Sorts ascending, oldest first: timestamps 300, 100 and 200 become 100, 200, 300. A null
     * comment or null timestamp compares as equal. A ConcurrentModificationException from the sort
     * is printed, and the list is used as it stands.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(newsFeedCommentsList, new Comparator<NewsFeedComments>() {
                @Override
                public int compare(NewsFeedComments o1, NewsFeedComments o2) {
                    if (o1 == null || o2 == null) {
                        return 0;
                    }

                    if (o1.getCommentTimestamp() == null || o2.getCommentTimestamp() == null) {
                        return 0;
                    }

                    return o1.getCommentTimestamp().compareTo(o2.getCommentTimestamp());
                }
            });
        } catch (ConcurrentModificationException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * push() creates a new unique child key under the post's comment node, so every send adds a
     * new entry. The success handler is empty because the comment reaches the screen through the
     * comments listener. On failure the bar is hidden and a toast asks the user to send again.
     */
    private void sendComment(final NewsFeedComments newsFeedComments) {
        eventCommentsDatabaseReference
                .child(newsFeedPosts.getNewsFeedKey())
                .push()
                .setValue(newsFeedComments.toMapComment())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a comment again");
                    }
                });
    }

    /**
     * Writes null to this post's node in the event post list, which setNewsFeedPostListener must
     * already have referenced. Comments and likes kept under the other references are not touched
     * here.
     */
    private void deletePost() {
        newsFeedPostsDatabaseReference
                .child(newsFeedPosts.getNewsFeedKey())
                .setValue(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Show the post deleted dialog when the author removed their own post
                        if (newsFeedPosts.getAuthorKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                            showPostDeletedDialog();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        progressBar.setVisibility(View.GONE);
                        ToastUtil.makeToast(mContext, "Sorry, an error occurred during deleting the post");
                    }
                });
    }
}
