/*
 * Shows an event's news feed as a list of posts read from Firebase Realtime Database, newest
 * first, fetched five at a time. Each page is a query on created_at_timestamp whose child listener
 * stays attached until the fragment stops, so later changes and removals in loaded pages reach the
 * list. Every accepted post passes through a chain of single reads before it is placed in
 * newsFeedPostsList: its likes, then its author record, then the author's keywords, and when
 * networking is enabled the author's participant record. The counter size and the list length
 * together decide when a page is complete; only then is the list sorted, handed to the adapter and
 * isLoadingPosts cleared, which lets the scroll listener ask for the next, older page. Post images
 * and author pictures are then fetched through a queue guarded by isLoadingImages, and the list is
 * republished when the queue drains.
 */
package com.dorvanor.conference.pic.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.NewsFeedPostAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventNetworking;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.NewsFeedPosts;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class PaginatedNewsFeedFragment extends Fragment
{

	public static final String TAG = "PaginatedNewsFeedFragment";

	private Activity mActivity;

	/**
	 * Posts that have finished their read chain, newest first after each sortByTimestamp; it is
	 * passed to the adapter through setData, and each older page is anchored on its last element.
	 */
	private List<NewsFeedPosts> newsFeedPostsList;
	/**
	 * Holds each page's query at the same index as its listener in newsFeedChildEventListeners;
	 * the lifecycle methods pair them by index to detach them, and an empty list tells
	 * callNewsFeedListeners that the first page is still to be requested.
	 */
	private List<Query> newsFeedQueryList;
	/**
	 * Keys of every post accepted by a page listener; a key found here is skipped, which drops the
	 * repeated anchor post at the top of each older page and any repeat delivery of the same
	 * child.
	 */
	private List<String> newsFeedKeyList;

	/**
	 * Page sizes waiting for the index-based image walk; when a walk ends, the next size is taken
	 * from the front and the walk restarts at position 0.
	 */
	private List<Integer> imageQueueListOriginalSize;
	/**
	 * Posts waiting for their image downloads; takeNextQueuedPost takes them from the front one
	 * after another while isLoadingImages is set.
	 */
	private List<NewsFeedPosts> imageQueueNewsfeedPosts;

	private RecyclerView recyclerView;
	private NewsFeedPostAdapter newsFeedPostsAdapter;

	private ImageView mProfilePhoto;
	private TextView emptyText;
	private TextView writePostButton;

	private DatabaseReference newsFeedPostsDatabaseReference;

	private SwipeRefreshLayout swipeRefreshLayout;

	private LinearLayoutManager linearLayoutManager;
	private ProgressBar progressBar;

	private List<ChildEventListener> newsFeedChildEventListeners;
	private Query getNewsFeedPostCount;
	/**
	 * Folder of post images; a post's image is read from its key plus ".jpg".
	 */
	private StorageReference storageReference;

	/**
	 * Posts per query; because an older page repeats its anchor post, it adds at most four new
	 * posts.
	 */
	private static final int PAGINATION_COUNT = 5;
	/**
	 * Count of posts accepted by the page listeners so far; a page counts as complete once
	 * newsFeedPostsList holds at least this many posts.
	 */
	long size = 0;

	public static final int REQUEST_CODE_WRITE_COMMENT = 102;

	public static final int REQUEST_CODE_WRITE_POST = 101;

	/**
	 * Becomes true on the first publish of the list; the scroll listener requests no page before
	 * that.
	 */
	private boolean isFragmentInstantiated = false;
	/**
	 * Set while a page is being loaded; while it is set, callNewsFeedListeners only logs and
	 * returns.
	 */
	private boolean isLoadingPosts = false;
	/**
	 * Set while one post's image downloads run; posts that finish their read chain meanwhile join
	 * imageQueueNewsfeedPosts instead of starting their own downloads.
	 */
	private boolean isLoadingImages = false;

	public PaginatedNewsFeedFragment() { }

	public static PaginatedNewsFeedFragment newInstance() { return new PaginatedNewsFeedFragment(); }

	/**
	 * Builds fresh lists, views and the adapter; the first page is not requested here but in
	 * onStart, which the fragment lifecycle runs after this method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		newsFeedPostsList = new ArrayList<>();
		newsFeedChildEventListeners = new ArrayList<>();
		newsFeedQueryList = new ArrayList<>();
		newsFeedKeyList = new ArrayList<>();

		imageQueueListOriginalSize = new ArrayList<>();
		imageQueueNewsfeedPosts = new ArrayList<>();
		mActivity = getActivity();

		View rootView = inflater.inflate(R.layout.fragment_news_feed, container, false);
		mProfilePhoto = (ImageView) rootView.findViewById(R.id.image_person_profile_photo);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_news_feed);
		linearLayoutManager = new LinearLayoutManager(mActivity);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		emptyText = (TextView) rootView.findViewById(R.id.textview_empty_text);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_newsfeed);
		newsFeedPostsAdapter = new NewsFeedPostAdapter(mActivity);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(newsFeedPostsAdapter);

		writePostButton = (TextView) rootView.findViewById(R.id.textview_write_post_button);
		FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_news_feed), false);

		writePostButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent newIntent = WritePostActivity.newIntent(mActivity);
				startActivityForResult(newIntent, REQUEST_CODE_WRITE_POST);
			}
		});

		// Both utils are handed to the adapter; here the grant is only checked and logged, and
		// nothing waits on it.
		PermissionUtil permissionUtilRead = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
		PermissionUtil permissionUtilWrite = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		newsFeedPostsAdapter.setPermissionUtilRead(permissionUtilRead);
		newsFeedPostsAdapter.setPermissionUtilWrite(permissionUtilWrite);

		if(permissionUtilRead.isPermissionGranted() && permissionUtilWrite.isPermissionGranted())
		{
			Log.d(TAG, "Permissions granted");
		}

		// Storage, database and scroll paging are set up only when the application singleton holds
		// an event and both Firebase roots; otherwise newsFeedPostsDatabaseReference stays null
		// and callNewsFeedListeners starts no query.
		if(ConferenceApplication.getInstance() != null
				&& ConferenceApplication.getInstance().getEvent() != null
				&& ConferenceApplication.getInstance().getRootFirebaseStorage() != null
				&& ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null)
		{
			// Both references are built from the event id saved in preferences, while the like,
			// keyword and participant reads use getEvent().getEventId(); if either helper throws,
			// the trace is printed and that reference stays null.
			try
			{
				storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConstantsHelper.getPrefsEventId(mActivity));
				newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance()
						.getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if(ConferenceApplication.getInstance().getCurrentUser() != null
					&& ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null)
			{
				UiUtil.loadImageCircle(mActivity, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(), R.drawable.img_profile_placeholder, mProfilePhoto,
						ConferenceApplication.getInstance().getCurrentUser().getImageOrientation());
			}

			// Pull-to-refresh is turned off; only onStart empties and reloads the feed, and only
			// scrolling extends it.
			swipeRefreshLayout.setEnabled(false);

			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
				{
					super.onScrollStateChanged(recyclerView, newState);
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					super.onScrolled(recyclerView, dx, dy);

					// Only downward scrolls can ask for an older page.
					if (dy > 0)
					{
						// getChildCount counts the attached rows and getItemCount all adapter
						// rows, so the test below holds once the last row is on screen. Example:
						// 10 rows, first visible row 6 and 4 rows attached give 4 + 6 >= 10, and
						// the next page is requested.
						int totalItemCount = linearLayoutManager.getChildCount();
						int totalCount = linearLayoutManager.getItemCount();
						int pastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

						if (!isLoadingPosts && isFragmentInstantiated)
						{
							if ((totalItemCount + pastVisibleItem) >= totalCount)
							{
								// findFirstVisibleItemPosition is -1 when no row is visible, and a
								// list shorter than one page is treated as complete, so both cases
								// request nothing.
								if (pastVisibleItem >= 0 && totalCount >= PAGINATION_COUNT)
								{
									callNewsFeedListeners();
								}
							}
						}
					}
				}
			});
		}

		return rootView;
	}

	/**
	 * Rebuilds the feed from scratch on every start: listeners left from an earlier start are
	 * detached, every list, the counter and the adapter are emptied, and the first page is
	 * requested again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Must return to 0 along with the emptied list; otherwise the publish test
			// newsFeedPostsList.size() >= size would compare against posts from the earlier run.
			size = 0;

			if(newsFeedQueryList != null && newsFeedChildEventListeners != null && !newsFeedQueryList.isEmpty() && !newsFeedChildEventListeners.isEmpty())
			{
				for(int j = 0; j < newsFeedQueryList.size(); j++)
				{
					if(j < newsFeedChildEventListeners.size())
					{
						newsFeedQueryList.get(j).removeEventListener(newsFeedChildEventListeners.get(j));
					}
				}
			}

			newsFeedPostsList.clear();
			newsFeedPostsAdapter.clearData();
			newsFeedQueryList.clear();
			newsFeedChildEventListeners.clear();
			newsFeedKeyList.clear();

			imageQueueNewsfeedPosts.clear();
			imageQueueListOriginalSize.clear();

			progressBar.setVisibility(View.VISIBLE);
			// Cleared before the call because a page may still have been loading when the fragment
			// stopped, and callNewsFeedListeners does nothing while the flag is set.
			isLoadingPosts = false;

			callNewsFeedListeners();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Detaches every page listener so no child events reach the lists while stopped; the queries
	 * stay in newsFeedQueryList until onStart clears them.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(newsFeedQueryList != null && newsFeedChildEventListeners != null && !newsFeedQueryList.isEmpty() && !newsFeedChildEventListeners.isEmpty())
		{
			for (int j = 0; j < newsFeedQueryList.size(); j++)
			{
				if (j < newsFeedChildEventListeners.size())
				{
					newsFeedQueryList.get(j).removeEventListener(newsFeedChildEventListeners.get(j));
				}
			}
		}
	}

	/**
	 * Detaches the page listeners again, pairing queries and listeners by index as onStop does.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(newsFeedQueryList != null && newsFeedChildEventListeners != null && !newsFeedQueryList.isEmpty() && !newsFeedChildEventListeners.isEmpty())
		{
			for(int j = 0; j < newsFeedQueryList.size(); j++)
			{
				if(j < newsFeedChildEventListeners.size())
				{
					newsFeedQueryList.get(j).removeEventListener(newsFeedChildEventListeners.get(j));
				}
			}
		}
	}

	/**
	 * Only logs the result from WritePostActivity; the list is not reloaded here, and other
	 * request codes go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "In onActivityResult(...)");
		if(requestCode == REQUEST_CODE_WRITE_POST)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Log.i(TAG, "User posted a new post");
			}
			else
			{
				Log.i(TAG, "Something went wrong in post result");
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Requests the next page. The first call queries the five newest posts, each later call the
	 * five posts ending at the oldest listed post, which is returned again. isLoadingPosts is
	 * cleared by the publish step, by an older page that brings nothing new, or by onStart.
	 */
	private void callNewsFeedListeners()
	{
		if(!isLoadingPosts)
		{
			progressBar.setVisibility(View.VISIBLE);
			isLoadingPosts = true;

			if (newsFeedPostsDatabaseReference != null)
			{
				/* First time call*/
				if (newsFeedQueryList.size() <= 0)
				{
					// limitToLast on created_at_timestamp keeps the five newest posts, and the
					// live listener follows that window: a newer post entering it is added, and
					// the post pushed out is removed.
					Query query = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp").limitToLast(PAGINATION_COUNT);
					ChildEventListener childEventListener = new ChildEventListener()
					{
						@Override
						public void onChildAdded(DataSnapshot dataSnapshot, String s)
						{
							if (dataSnapshot != null && dataSnapshot.getValue() != null)
							{
								NewsFeedPosts postsDetails = new NewsFeedPosts(dataSnapshot);
								if (!newsFeedKeyList.contains(postsDetails.getNewsFeedKey()))
								{
									newsFeedKeyList.add(postsDetails.getNewsFeedKey());
									// Counts the post as accepted before its reads finish; the
									// publish step waits until the list length reaches this count.
									size++;
									// The count exceeds one page once later pages have loaded or a
									// live post has arrived.
									if(size > PAGINATION_COUNT)
									{
										Log.e(TAG, "Original NF Post Size: " + newsFeedPostsList.size());
									}
									// Starts this post's read chain; the post is placed in
									// newsFeedPostsList only when the chain ends, in
									// getUserKeywords or getUserNetworking.
									checkLikedStatus(postsDetails);
								}

								// The progress bar stays visible while the chain runs, and the
								// empty text is hidden once any post arrives.
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										progressBar.setVisibility(View.VISIBLE);
										emptyText.setVisibility(View.GONE);
									}
								});
							}
							else
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										progressBar.setVisibility(View.GONE);
										emptyText.setVisibility(View.VISIBLE);
									}
								});
							}
						}

						@Override
						public void onChildChanged(DataSnapshot dataSnapshot, String s)
						{
							// The post rebuilt from the snapshot lacks what the chain added, so
							// the stored post's author and, when set, its image URI are copied
							// over before it replaces the stored entry; the adapter receives it
							// even when no stored entry matched.
							NewsFeedPosts updatePosts = new NewsFeedPosts(dataSnapshot);
							for(int i = 0; i < newsFeedPostsList.size(); i++)
							{
								if(newsFeedPostsList.get(i).getNewsFeedKey().equals(updatePosts.getNewsFeedKey()))
								{
									updatePosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
									if(newsFeedPostsList.get(i).getImageUri() != null)
									{
										updatePosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
									}
									newsFeedPostsList.set(i, updatePosts);
									break;
								}
							}

							newsFeedPostsAdapter.changeData(updatePosts);
						}

						@Override
						public void onChildRemoved(DataSnapshot dataSnapshot)
						{
							NewsFeedPosts postsDetails = new NewsFeedPosts(dataSnapshot);
							for(int j = 0; j < newsFeedPostsList.size(); j++)
							{
								if(dataSnapshot.getKey().equals(newsFeedPostsList.get(j).getNewsFeedKey()))
								{
									newsFeedPostsList.remove(j);
									// Lowering the count keeps the publish test in step with the
									// shorter list.
									size--;
									break;
								}
							}
							// A post that only left this page's window can come back with an older page.
							newsFeedKeyList.remove(dataSnapshot.getKey());
							// The adapter is told separately because it holds its own rows.
							newsFeedPostsAdapter.removeData(postsDetails);
						}

						// Moves and cancellations are ignored; display order comes from
						// sortByTimestamp.
						@Override
						public void onChildMoved(DataSnapshot dataSnapshot, String s)
						{

						}

						@Override
						public void onCancelled(DatabaseError databaseError)
						{

						}
					};

					// The listener and its query are stored at the same index so the lifecycle
					// methods can detach them together.
					query.addChildEventListener(childEventListener);
					newsFeedChildEventListeners.add(childEventListener);
					newsFeedQueryList.add(query);
					// An event without posts delivers no child, so one read shows the empty text.
					query.addListenerForSingleValueEvent(new ValueEventListener()
					{
						@Override
						public void onDataChange(DataSnapshot dataSnapshot)
						{
							if (dataSnapshot == null || !dataSnapshot.hasChildren())
							{
								progressBar.setVisibility(View.GONE);
								emptyText.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onCancelled(DatabaseError databaseError)
						{

						}
					});
				}
				else
				{
					// The list is sorted newest first, so its last element is the oldest post.
					// endAt with that post's timestamp and key includes the post itself. Example:
					// listed posts A to E with E oldest; the query returns E plus up to four older
					// posts, E is skipped by the key check, and size grows from 5 to at most 9.
					Query query = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp")
							.limitToLast(PAGINATION_COUNT)
							.endAt(newsFeedPostsList.get(newsFeedPostsList.size() - 1).getTimestamp(), newsFeedPostsList.get(newsFeedPostsList.size() - 1).getNewsFeedKey());

					ChildEventListener childEventListener = new ChildEventListener()
					{
						@Override
						public void onChildAdded(DataSnapshot dataSnapshot, String s)
						{
							if (dataSnapshot != null && dataSnapshot.getValue() != null)
							{
								NewsFeedPosts postsDetails = new NewsFeedPosts(dataSnapshot);

								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										progressBar.setVisibility(View.VISIBLE);
										emptyText.setVisibility(View.GONE);
									}
								});

								// Only posts not yet accepted by any page start a read chain.
								if (!newsFeedKeyList.contains(postsDetails.getNewsFeedKey()))
								{
									newsFeedKeyList.add(postsDetails.getNewsFeedKey());
									size++;
									checkLikedStatus(postsDetails);
								}
							}
							else
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										progressBar.setVisibility(View.GONE);
										emptyText.setVisibility(View.VISIBLE);
									}
								});
							}
						}

						@Override
						public void onChildChanged(DataSnapshot dataSnapshot, String s)
						{
							NewsFeedPosts updatePosts = new NewsFeedPosts(dataSnapshot);
							for(int i = 0; i < newsFeedPostsList.size(); i++)
							{
								if(newsFeedPostsList.get(i).getNewsFeedKey().equals(updatePosts.getNewsFeedKey()))
								{
									updatePosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
									if(newsFeedPostsList.get(i).getImageUri() != null)
									{
										updatePosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
									}
									newsFeedPostsList.set(i, updatePosts);
									break;
								}
							}

							newsFeedPostsAdapter.changeData(updatePosts);
						}

						@Override
						public void onChildRemoved(DataSnapshot dataSnapshot)
						{
							// The key stays in newsFeedKeyList here, so a later delivery of the
							// same post is skipped.
							NewsFeedPosts postsDetails = new NewsFeedPosts(dataSnapshot);
							for(int j = 0; j < newsFeedPostsList.size(); j++)
							{
								if(dataSnapshot.getKey().equals(newsFeedPostsList.get(j).getNewsFeedKey()))
								{
									newsFeedPostsList.remove(j);
									size--;
									break;
								}
							}
							newsFeedPostsAdapter.removeData(postsDetails);
						}

						@Override
						public void onChildMoved(DataSnapshot dataSnapshot, String s)
						{

						}

						@Override
						public void onCancelled(DatabaseError databaseError)
						{

						}
					};

					query.addChildEventListener(childEventListener);
					newsFeedChildEventListeners.add(childEventListener);
					newsFeedQueryList.add(query);
					// A page that brings no new post has nothing to publish, so loading ends here.
					query.addListenerForSingleValueEvent(new ValueEventListener()
					{
						@Override
						public void onDataChange(DataSnapshot dataSnapshot)
						{
							// When new posts were accepted, size exceeds the list length here and
							// the publish step ends the load instead. Example: 5 listed, size 5,
							// only the anchor returned: 5 >= 5 ends it.
							if (newsFeedPostsList.size() >= size)
							{
								progressBar.setVisibility(View.GONE);
								isLoadingPosts = false;
							}
						}

						@Override
						public void onCancelled(DatabaseError databaseError)
						{

						}
					});
				}
			}
		}
		else
		{
			Log.e(TAG, "Still loading posts");
		}
	}

	/**
	 * First step of a post's read chain: reads the likes stored under the post's key and marks the
	 * post liked when a child key equals the signed-in user's uid. Every branch that receives a
	 * snapshot, empty or not, and a failed read all continue to callUserDetailsListener, so likes
	 * never hold a post back.
	 */
	private void checkLikedStatus(final NewsFeedPosts actualNewsPost)
	{
		DatabaseReference databaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
				ConferenceApplication.getInstance().getEvent().getEventId()).child(actualNewsPost.getNewsFeedKey());

		// keepSynced keeps this like node held in the local cache and updated after the single
		// read ends.
		databaseReference.keepSynced(true);
		databaseReference.addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onDataChange(DataSnapshot dataSnapshot)
			{
				if (dataSnapshot != null)
				{
					if (dataSnapshot.getValue() != null)
					{
						if (dataSnapshot.getChildrenCount() > 0)
						{
							for (DataSnapshot snapshot : dataSnapshot.getChildren())
							{
								if(ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null)
								{
									try
									{
										// A match only ever sets the flag to true; no branch here
										// clears it.
										if (snapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid()))
										{
											actualNewsPost.setLiked(true);
										}
									}
									catch (NullPointerException e)
									{
										e.printStackTrace();
									}
								}
							}

							callUserDetailsListener(actualNewsPost);
						}
						else
						{
							callUserDetailsListener(actualNewsPost);
						}
					}
					else
					{
						callUserDetailsListener(actualNewsPost);
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError)
			{
				Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
				Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
				callUserDetailsListener(actualNewsPost);
			}
		});
	}

	/**
	 * Loads the author record into the post. A post whose author record is missing goes on
	 * without an author, so it does not hold back its page.
	 */
	private void callUserDetailsListener(final NewsFeedPosts actualNewsPost)
	{
		Query databaseReference = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), actualNewsPost.getAuthorKey());
		databaseReference.keepSynced(true);
		databaseReference.addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onDataChange(DataSnapshot dataSnapshot)
			{
				if (dataSnapshot != null)
				{
					if (dataSnapshot.getValue() != null)
					{
						// getValue maps the record's fields onto User; the node key is not among
						// them, so it is set separately.
						User actualUser = dataSnapshot.getValue(User.class);
						actualUser.setUserKey(dataSnapshot.getKey());
						actualNewsPost.setAuthorUser(actualUser);
					}
					// Keywords are read even when the author record is missing.
					getUserKeywords(actualNewsPost);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError)
			{
				Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
				Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
				getUserKeywords(actualNewsPost);
			}
		});
	}

	/**
	 * Third step of the chain: matches the author's keyword ids for this event against the event's
	 * keywords, then either places the post, when networking is off in preferences, or passes it
	 * to getUserNetworking. The same placement runs whether the keyword node exists, is absent or
	 * the read fails.
	 */
	private void getUserKeywords(final NewsFeedPosts actualNewsPost)
	{
		Query databaseReference = DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), actualNewsPost.getAuthorKey());

		databaseReference.keepSynced(true);
		databaseReference.addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onDataChange(DataSnapshot dataSnapshot)
			{
				if (dataSnapshot != null && dataSnapshot.getValue() != null)
				{
					Log.e("Keywords", "User Keywords exist");
					ArrayList<Keyword> userKeywordsList = new ArrayList<Keyword>();

					// Each child key of the author's keyword node is a keyword id; ids with no
					// match in the event's list are dropped.
					for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren())
					{
						String key = dataSnapshot1.getKey();

						if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0)
						{
							for (Keyword actualKeyword : ConferenceApplication.getInstance().getEvent().getEventKeywords())
							{
								if(actualKeyword.getKeywordId().equals(key))
								{
									// chosenKeyword is the same object held in the event's keyword
									// list, so the checked flag is set on that shared instance.
									Keyword chosenKeyword = actualKeyword;
									chosenKeyword.setChecked(true);
									userKeywordsList.add(chosenKeyword);
									break;
								}
							}
						}
					}

					// The keyword list is attached only when the author record loaded.
					if (actualNewsPost.getAuthorUser() != null)
					{
						actualNewsPost.getAuthorUser().setChosenKeywords(userKeywordsList);
					}

					if (!ConstantsHelper.getPrefsNetworkingEnabled(mActivity))
					{
						// Any entry with the same key is removed before the post is appended, so a
						// post that runs the chain twice is listed once; order is restored by
						// sorting.
						for(int i = 0; i < newsFeedPostsList.size(); i++)
						{
							if(newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey()))
							{
								newsFeedPostsList.remove(i);
								break;
							}
						}

						newsFeedPostsList.add(actualNewsPost);

						// Example: a first page of five sets size to 5; the first four posts to
						// finish see lengths 1 to 4, below 5, and wait in the image queue, while
						// the fifth sees 5, sorts, publishes all five and starts its own image
						// downloads, which then drain the four queued posts.
						if (newsFeedPostsList.size() >= size)
						{
							sortByTimestamp();

							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progressBar.setVisibility(View.GONE);
									// Besides an older page that brings no new post, this is the only
									// place isLoadingPosts is cleared, so no further page can load
									// until a page has been fully published.
									isLoadingPosts = false;
									// Marks the first publish, which lets the scroll listener
									// start paging.
									isFragmentInstantiated = true;
									newsFeedPostsAdapter.setData(newsFeedPostsList);
								}
							});

							// isLoadingImages can still be set from an earlier page's downloads;
							// then this post waits in the queue.
							if (!isLoadingImages)
							{
								getStorageUrl(actualNewsPost);
							}
							else
							{
								imageQueueNewsfeedPosts.add(actualNewsPost);
							}
						}
						else
						{
							// Posts of an unfinished page wait here until the page is published.
							imageQueueNewsfeedPosts.add(actualNewsPost);
						}
					}
					else
					{
						getUserNetworking(actualNewsPost);
					}
				}
				else
				{
					// Without a keyword node the author gets no keyword list, and the post is
					// placed the same way.
					if (!ConstantsHelper.getPrefsNetworkingEnabled(mActivity))
					{
						for(int i = 0; i < newsFeedPostsList.size(); i++)
						{
							if(newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey()))
							{
								newsFeedPostsList.remove(i);
								break;
							}
						}

						newsFeedPostsList.add(actualNewsPost);

						if (newsFeedPostsList.size() >= size)
						{
							sortByTimestamp();

							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progressBar.setVisibility(View.GONE);
									isLoadingPosts = false;
									isFragmentInstantiated = true;
									newsFeedPostsAdapter.setData(newsFeedPostsList);
								}
							});

							if (!isLoadingImages)
							{
								getStorageUrl(actualNewsPost);
							}
							else
							{
								imageQueueNewsfeedPosts.add(actualNewsPost);
							}
						}
						else
						{
							imageQueueNewsfeedPosts.add(actualNewsPost);
						}
					}
					else
					{
						getUserNetworking(actualNewsPost);
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError)
			{
				Log.e("Keywords", databaseError.getMessage());
				Log.e("Keywords", databaseError.getDetails());

				// A failed keyword read places the post as if the keyword node were missing.
				if (!ConstantsHelper.getPrefsNetworkingEnabled(mActivity))
				{
					for(int i = 0; i < newsFeedPostsList.size(); i++)
					{
						if(newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey()))
						{
							newsFeedPostsList.remove(i);
							break;
						}
					}

					newsFeedPostsList.add(actualNewsPost);

					if (newsFeedPostsList.size() >= size)
					{
						sortByTimestamp();

						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressBar.setVisibility(View.GONE);
								isLoadingPosts = false;
								isFragmentInstantiated = true;
								newsFeedPostsAdapter.setData(newsFeedPostsList);
							}
						});

						if (!isLoadingImages)
						{
							getStorageUrl(actualNewsPost);
						}
						else
						{
							imageQueueNewsfeedPosts.add(actualNewsPost);
						}
					}
					else
					{
						imageQueueNewsfeedPosts.add(actualNewsPost);
					}
				}
				else
				{
					getUserNetworking(actualNewsPost);
				}
			}
		});
	}

	/**
	 * Last step of the chain when networking is on: reads the author's participant record for this
	 * event, attaches its networking child to the author when both exist, and places the post as
	 * getUserKeywords does. The post is placed in every outcome, also when the record or its
	 * networking child is missing.
	 */
	private void getUserNetworking(final NewsFeedPosts actualNewsPost)
	{
		DatabaseReference databaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId())
				.child(actualNewsPost.getAuthorKey());

		databaseReference.keepSynced(true);
		databaseReference.addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onDataChange(DataSnapshot dataSnapshot)
			{
				if (dataSnapshot != null && dataSnapshot.getValue() != null)
				{
					if (dataSnapshot.hasChild("networking"))
					{
						if (actualNewsPost.getAuthorUser() != null)
						{
							// The networking data is attached only when the author record loaded.
							actualNewsPost.getAuthorUser().setEventNetworking(new EventNetworking(dataSnapshot.child("networking")));
						}

						for(int i = 0; i < newsFeedPostsList.size(); i++)
						{
							if(newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey()))
							{
								newsFeedPostsList.remove(i);
								break;
							}
						}
						newsFeedPostsList.add(actualNewsPost);

						if (newsFeedPostsList.size() >= size)
						{
							sortByTimestamp();

							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progressBar.setVisibility(View.GONE);
									isLoadingPosts = false;
									isFragmentInstantiated = true;
									newsFeedPostsAdapter.setData(newsFeedPostsList);
								}
							});

							if (!isLoadingImages)
							{
								getStorageUrl(actualNewsPost);
							}
							else
							{
								imageQueueNewsfeedPosts.add(actualNewsPost);
							}
						}
						else
						{
							imageQueueNewsfeedPosts.add(actualNewsPost);
						}

					}
					else
					{
						for(int i = 0; i < newsFeedPostsList.size(); i++)
						{
							if(newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey()))
							{
								newsFeedPostsList.remove(i);
								break;
							}
						}

						newsFeedPostsList.add(actualNewsPost);

						if (newsFeedPostsList.size() >= size)
						{
							sortByTimestamp();

							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progressBar.setVisibility(View.GONE);
									isLoadingPosts = false;
									isFragmentInstantiated = true;
									newsFeedPostsAdapter.setData(newsFeedPostsList);
								}
							});

							if (!isLoadingImages)
							{
								getStorageUrl(actualNewsPost);
							}
							else
							{
								imageQueueNewsfeedPosts.add(actualNewsPost);
							}
						}
						else
						{
							imageQueueNewsfeedPosts.add(actualNewsPost);
						}
					}
				}
				else
				{
					for(int i = 0; i < newsFeedPostsList.size(); i++)
					{
						if(newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey()))
						{
							newsFeedPostsList.remove(i);
							break;
						}
					}

					newsFeedPostsList.add(actualNewsPost);

					if (newsFeedPostsList.size() >= size)
					{
						sortByTimestamp();

						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressBar.setVisibility(View.GONE);
								isLoadingPosts = false;
								isFragmentInstantiated = true;
								newsFeedPostsAdapter.setData(newsFeedPostsList);
							}
						});

						if (!isLoadingImages)
						{
							getStorageUrl(actualNewsPost);
						}
						else
						{
							imageQueueNewsfeedPosts.add(actualNewsPost);
						}
					}
					else
					{
						imageQueueNewsfeedPosts.add(actualNewsPost);
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError)
			{
				Log.e("Networking", databaseError.getMessage());
				Log.e("Networking", databaseError.getDetails());
				// A failed read lists the post as if no participant record exists.
				onDataChange(null);
			}
		});
	}

	/**
	 * Starts one post's image downloads: fetches the post image's download URL when the post has
	 * none, then continues to getUserProfilePicture whether that fetch succeeds or fails. Setting
	 * isLoadingImages makes posts that finish later wait in the queue; takeNextQueuedPost clears
	 * it once the queue is empty.
	 */
	private void getStorageUrl(final NewsFeedPosts actualNewsFeedPosts)
	{
		try
		{
			if(!isLoadingImages)
			{
				isLoadingImages = true;
			}

			if(actualNewsFeedPosts.getImageUri() == null)
			{
				storageReference.child(actualNewsFeedPosts.getNewsFeedKey() + ".jpg").getDownloadUrl()
						.addOnSuccessListener(new OnSuccessListener<Uri>()
						{
							@Override
							public void onSuccess(Uri uri)
							{
								if (uri != null)
								{
									actualNewsFeedPosts.setImageUri(uri);
								}

								try
								{
									// The entry with this key is replaced by this object, which
									// now holds the image URI.
									for (int i = 0; i < newsFeedPostsList.size(); i++)
									{
										if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey()))
										{
											newsFeedPostsList.set(i, actualNewsFeedPosts);
											break;
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								getUserProfilePicture(actualNewsFeedPosts);
							}
						})
						.addOnFailureListener(new OnFailureListener()
						{
							@Override
							public void onFailure(@NonNull Exception exception)
							{
								// A missing post image does not stop the chain; the author picture
								// is still tried.
								getUserProfilePicture(actualNewsFeedPosts);
							}
						});
			}
			else
			{
				// A post that already holds an image URI skips the download.
				getUserProfilePicture(actualNewsFeedPosts);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the author's picture only when the author is known and has no image URL yet, then
	 * moves to the next queued post. A post without an author moves on at once.
	 */
	private void getUserProfilePicture(final NewsFeedPosts actualNewsFeedPost)
	{
		if(actualNewsFeedPost.getAuthorUser() != null && actualNewsFeedPost.getAuthorUser().getImageUrl() == null)
		{
			StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), actualNewsFeedPost.getAuthorKey())
					.getDownloadUrl()
					.addOnSuccessListener(new OnSuccessListener<Uri>()
					{
						@Override
						public void onSuccess(Uri uri)
						{
							if (uri != null)
							{
								// The URI is set on the author object that the post holds.
								actualNewsFeedPost.getAuthorUser().setImageUrl(uri);
							}

							try
							{
								for (int i = 0; i < newsFeedPostsList.size(); i++)
								{
									if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey()))
									{
										newsFeedPostsList.set(i, actualNewsFeedPost);
										break;
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							takeNextQueuedPost();
						}
					})
					.addOnFailureListener(new OnFailureListener()
					{
						@Override
						public void onFailure(@NonNull Exception exception)
						{
							try
							{
								for (int i = 0; i < newsFeedPostsList.size(); i++)
								{
									if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey()))
									{
										// On failure the post is written back unchanged, and the
										// queue still advances.
										newsFeedPostsList.set(i, actualNewsFeedPost);
										break;
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							takeNextQueuedPost();
						}
					});

		}
		else
		{
			takeNextQueuedPost();
		}
	}

	/**
	 * Starts the downloads of the next queued post. When the queue is empty, downloads end: the
	 * list is sorted and republished with the images found.
	 */
	private void takeNextQueuedPost()
	{
		if(!imageQueueNewsfeedPosts.isEmpty())
		{
			// Taking from the front keeps queue order; the next post's downloads start only when
			// this post's have ended.
			getStorageUrl(imageQueueNewsfeedPosts.remove(0));
		}
		else
		{
			// Clearing the flag lets the next post that finishes its chain start its own downloads
			// at once.
			isLoadingImages = false;
			// The list is sorted and republished so the adapter receives the URIs found.
			sortByTimestamp();
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.setVisibility(View.GONE);
					newsFeedPostsAdapter.setData(newsFeedPostsList);
				}
			});
		}
	}

	/**
	 * Index-based walk over newsFeedPostsList: fetches the post image at each position from the
	 * given one up to originalSize - 1, one after another, then walks the range again for author
	 * pictures from position 0. Success, failure and an exception all move to the next position.
	 * Example: originalSize 3 from position 0 visits 0, 1 and 2, then calls
	 * getUserProfilePicture(0, 3).
	 */
	private void getStorageUrl(final int position, final int originalSize)
	{
		try
		{
			if(!isLoadingImages)
			{
				isLoadingImages = true;
			}

			if(newsFeedPostsList.get(position).getImageUri() == null)
			{
				final NewsFeedPosts actualNewsFeedPosts = newsFeedPostsList.get(position);
				storageReference.child(actualNewsFeedPosts.getNewsFeedKey() + ".jpg").getDownloadUrl()
						.addOnSuccessListener(new OnSuccessListener<Uri>()
						{
							@Override
							public void onSuccess(Uri uri)
							{
								if (uri != null)
								{
									actualNewsFeedPosts.setImageUri(uri);
								}

								for (int i = 0; i < newsFeedPostsList.size(); i++)
								{
									if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey()))
									{
										newsFeedPostsList.set(i, actualNewsFeedPosts);
										break;
									}
								}

								int nextPosition = position + 1;
								// The last position hands over to the author-picture walk instead
								// of advancing.
								if(nextPosition < originalSize)
								{
									getStorageUrl(nextPosition, originalSize);
								}
								else
								{
									getUserProfilePicture(0, originalSize);
								}
							}
						})
						.addOnFailureListener(new OnFailureListener()
						{
							@Override
							public void onFailure(@NonNull Exception exception)
							{
								int nextPosition = position + 1;
								if(nextPosition < originalSize)
								{
									getStorageUrl(nextPosition, originalSize);
								}
								else
								{
									getUserProfilePicture(0, originalSize);
								}
							}
						});
			}
			else
			{
				int nextPosition = position + 1;
				if(nextPosition < originalSize)
				{
					getStorageUrl(nextPosition, originalSize);
				}
				else
				{
					getUserProfilePicture(0, originalSize);
				}
			}
		}
		catch (Exception e)
		{
			// An exception, such as a position past the list end, is printed and the walk still
			// advances.
			e.printStackTrace();

			int nextPosition = position + 1;
			if(nextPosition < originalSize)
			{
				getStorageUrl(nextPosition, originalSize);
			}
			else
			{
				getUserProfilePicture(0, originalSize);
			}
		}
	}

	/**
	 * Second half of the index walk: when the post at position has a known author without an image
	 * URL, it fetches that picture and, on success or failure, moves to position + 1. After the
	 * last position the list is sorted and republished, then the walk restarts at 0 with the next
	 * size from imageQueueListOriginalSize, or isLoadingImages is cleared when none is queued.
	 */
	private void getUserProfilePicture(final int position, final int originalSize)
	{
		try
		{
			// A position past the end of the list starts no download.
			if(position < newsFeedPostsList.size())
			{
				final NewsFeedPosts actualNewsFeedPost = newsFeedPostsList.get(position);

				if (actualNewsFeedPost.getAuthorUser() != null && actualNewsFeedPost.getAuthorUser().getImageUrl() == null)
				{
					StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), actualNewsFeedPost.getAuthorKey())
							.getDownloadUrl()
							.addOnSuccessListener(new OnSuccessListener<Uri>()
							{
								@Override
								public void onSuccess(Uri uri)
								{
									if (uri != null)
									{
										actualNewsFeedPost.getAuthorUser().setImageUrl(uri);
									}

									for (int i = 0; i < newsFeedPostsList.size(); i++)
									{
										if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey()))
										{
											newsFeedPostsList.set(i, actualNewsFeedPost);
											break;
										}
									}

									if (position + 1 < originalSize)
									{
										getUserProfilePicture(position + 1, originalSize);
									}
									else
									{
										sortByTimestamp();
										mActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												progressBar.setVisibility(View.GONE);
												newsFeedPostsAdapter.setData(newsFeedPostsList);
											}
										});

										// Each queued size starts a fresh walk from position 0
										// over the list as it stands then.
										if (!imageQueueListOriginalSize.isEmpty())
										{
											int originalPostSize = imageQueueListOriginalSize.remove(0);
											getStorageUrl(0, originalPostSize);
										}
										else
										{
											isLoadingImages = false;
										}
									}
								}
							})
							.addOnFailureListener(new OnFailureListener()
							{
								@Override
								public void onFailure(@NonNull Exception exception)
								{
									for (int i = 0; i < newsFeedPostsList.size(); i++)
									{
										if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey()))
										{
											newsFeedPostsList.set(i, actualNewsFeedPost);
											break;
										}
									}

									if (position + 1 < originalSize)
									{
										getUserProfilePicture(position + 1, originalSize);
									}
									else
									{
										sortByTimestamp();
										mActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												progressBar.setVisibility(View.GONE);
												newsFeedPostsAdapter.setData(newsFeedPostsList);
											}
										});

										if (!imageQueueListOriginalSize.isEmpty())
										{
											int originalPostSize = imageQueueListOriginalSize.remove(0);
											getStorageUrl(0, originalPostSize);
										}
										else
										{
											isLoadingImages = false;
										}
									}
								}
							});
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sorts newsFeedPostsList in place, newest first, by comparing o2's timestamp with o1's;
	 * paging relies on this order because each older page is anchored on the last element. A pair
	 * in which either post or timestamp is null compares as equal.
	 */
	private void sortByTimestamp()
	{
		try
		{
			Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>()
			{
				@Override
				public int compare(NewsFeedPosts o1, NewsFeedPosts o2)
				{
					if (o1 != null && o2 != null)
					{
						if (o1.getTimestamp() != null && o2.getTimestamp() != null)
						{
							return o2.getTimestamp().compareTo(o1.getTimestamp());
						}
					}
					return 0;
				}
			});
		}
		catch (ConcurrentModificationException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles request codes 2 and 3 and ignores all others; both show a toast when the first
	 * result is not a grant. For code 2 a grant only builds a write-permission util and calls
	 * isPermissionGranted on it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
			{
				// An empty grantResults array counts as denied, so code 2 then shows the toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					PermissionUtil permissionUtilWrite = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					permissionUtilWrite.isPermissionGranted();
				}
				else
				{
					ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
				}
				return;
			}

			case 3:
			{
				// Code 3 does nothing further on a grant.
				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
				}
				return;
			}
		}
	}
}
