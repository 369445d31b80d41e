/*
 * Shows an event's polls as a pager of question pages that cannot be swiped, and marks which
 * answers the signed-in user already chose. onCreateView resolves two database references from the
 * application's current event and user. onStart clears the list and makes a single read of the
 * event's polls, ordered by key; when any exist, it chains into a single read of the user's
 * answers and then builds the pager. Each outcome sets the progress bar and the state text. The
 * options menu moves one page forward or back to the first, and the page listener switches which
 * of its items is visible.
 */
package com.dorvanor.conference.pic.fragments.poll;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.PollQuestionsPageAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.models.polls.PollAnswers;
import com.dorvanor.conference.pic.models.polls.PollObject;
import com.dorvanor.conference.pic.models.polls.UserPollTally;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewPagerPollFragment extends ThemedFragment {

	private static final String TAG = ViewPagerPollFragment.class.getSimpleName();
	/**
	 * Null when there is no application instance or current event, and then onStart loads nothing.
	 */
	private DatabaseReference pollDatabaseReference;
	/**
	 * Set only when an event and a signed-in user both exist; null makes getAllUserAnsweredPolls
	 * skip the answers read.
	 */
	private DatabaseReference userPollAnswerReference;

	private ProgressBar progressBar;
	private TextView textViewState;

	/**
	 * Filled by the poll read and handed to the adapter one page per poll; onStart clears it so a
	 * restart does not append duplicates.
	 */
	private List<PollObject> pollObjectList;

	/**
	 * Page the menu last moved to; since swiping is disabled, only the menu handler and
	 * setupViewPager change it.
	 */
	private int currentPos = 0;

	private FragmentActivity fragmentActivity;

	private CustomViewPager customViewPager;
	private PollQuestionsPageAdapter pollQuestionsPageAdapter;
	/**
	 * Captured when the menu is created and used later, without a null check, by setupViewPager
	 * and the page listener.
	 */
	private Menu menu;

	public static ViewPagerPollFragment newInstance() {
		return new ViewPagerPollFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the submit and next items never
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_main_poll, container, false);

		fragmentActivity = getActivity();

		pollObjectList = new ArrayList<>();

		FragmentNavigationHelper.setToolbarTitle(getActivity(), "Poll", false);

		customViewPager = view.findViewById(R.id.viewPager);
		progressBar = view.findViewById(R.id.progress_bar);
		textViewState = view.findViewById(R.id.textview_state_text);

		if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {

			pollDatabaseReference = DatabaseTablesHelper.getEventPollReference(
					FirebaseDatabase.getInstance().getReference(),
					ConferenceApplication.getInstance().getEvent().getEventId()
			);

			if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
				userPollAnswerReference = DatabaseTablesHelper.getUserPollAnswers(
						FirebaseDatabase.getInstance().getReference(),
						ConferenceApplication.getInstance().getEvent().getEventId(),
						ConferenceApplication.getInstance().getFirebaseUser().getUid()
				);
			}

		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (pollDatabaseReference != null) {
			// Every start reloads from scratch rather than reusing earlier results.
			pollObjectList.clear();
			getAllPollQuestions();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_poll, menu);
		this.menu = menu;

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.item_submit:
				// Submit jumps back to the first page without animation; this handler writes
				// nothing to the database.
				currentPos = 0;
				customViewPager.setCurrentItem(currentPos, false);
				return true;
			case R.id.item_next:
				// Bounds check: with 3 pages and currentPos 2, 3 < 3 fails, so the pager stays on
				// the last page.
				if ((currentPos + 1) < pollQuestionsPageAdapter.getCount()) {
					customViewPager.setCurrentItem(currentPos + 1);
					currentPos++;
				}
				return true;
			default:
				Log.e(TAG, "No implementation found");
		}

		// Returning false lets normal menu dispatch continue for unhandled items.
		return false;
	}

	private void getAllPollQuestions() {

		progressBar.setVisibility(View.VISIBLE);

		// Read once with no live updates; key ordering sets the order of pages in the pager.
		pollDatabaseReference.orderByKey().addListenerForSingleValueEvent(
				new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						// A missing node (null value) is treated the same as an empty one.
						if (dataSnapshot != null && dataSnapshot.getValue() != null) {
							for (DataSnapshot childUserPollSnapShot : dataSnapshot.getChildren()) {
								pollObjectList.add(
										new PollObject(childUserPollSnapShot)
								);
							}

							if (pollObjectList.size() > 0) {
								// The progress bar stays visible until the answers read finishes.
								getAllUserAnsweredPolls();
							} else {
								textViewState.setText("No Polls Found");
								textViewState.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
							}

						} else {
							textViewState.setText("No Polls Found");
							textViewState.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						Log.e(TAG, "Error Occurred ", databaseError.toException());
						// On failure no pager is built, only the message.
						textViewState.setText("Could not load polls");
						textViewState.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				}
		);

	}

	/**
	 * Matches each child of the user's answer node to the poll with the same key, attaches its
	 * tally, and flags each answer whose key appears in the tally map. For example, an answer
	 * under key p1 with map {a2: true} marks poll p1 answered and its answer a2 chosen.
	 */
	private void getAllUserAnsweredPolls() {
		// No signed-in user: there are no answers to load, show the polls as they are
		if (userPollAnswerReference == null) {
			textViewState.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			setupViewPager(customViewPager);
			return;
		}
		userPollAnswerReference.addListenerForSingleValueEvent(
				new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						if (dataSnapshot != null && dataSnapshot.getValue() != null) {
							for (DataSnapshot userPollAnswer : dataSnapshot.getChildren()) {
								for (PollObject pollObject : pollObjectList) {
									if (pollObject.getPollObjectKey().equals(userPollAnswer.getKey())) {
										pollObject.setPollAnswered(true);
										pollObject.setUserPollTallyList(new UserPollTally(userPollAnswer));
										// Only map keys are compared; the Boolean values are not
										// read.
										for (Map.Entry<String, Boolean> entry : pollObject.getUserPollTallyList().getPollAnswersMap().entrySet()) {
											for (PollAnswers pollAnswers : pollObject.getPollAnswersList()) {
												if (entry.getKey().equals(pollAnswers.getPollAnswerKey())) {
													pollAnswers.setChosenAnswer(true);
													break;
												}
											}
										}
										// Stops scanning polls once the matching key is found, so
										// only the first poll with that key is updated.
										break;
									}
								}
							}

							textViewState.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							setupViewPager(customViewPager);

						} else {
							textViewState.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							setupViewPager(customViewPager);
						}

					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						// On failure the pager is still built, with no answers marked.
						setupViewPager(customViewPager);
						textViewState.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}
				});
	}

	private void setupViewPager(CustomViewPager viewPager) {
		// Callbacks can arrive after the fragment is detached, and the child fragment manager is
		// only usable while attached.
		if (!isAdded()) {
			return;
		}
		pollQuestionsPageAdapter = new PollQuestionsPageAdapter(getChildFragmentManager());
		for (int i = 0; i < pollObjectList.size(); i++) {
			// Each page gets its poll, the total count and its 1-based position; the third of five
			// polls gets (poll, 5, 3).
			pollQuestionsPageAdapter.addFragment(
					SpecificPollFragment.newInstance(pollObjectList.get(i), pollObjectList.size(), i + 1),
					""
			);
		}
		pollQuestionsPageAdapter.notifyDataSetChanged();
		// With zero or one page there is nowhere to move, so both items are hidden.
		if (pollQuestionsPageAdapter.getCount() <= 1) {
			menu.findItem(R.id.item_submit).setVisible(false);
			menu.findItem(R.id.item_next).setVisible(false);
		}
		viewPager.setAdapter(pollQuestionsPageAdapter);
		// A fresh adapter starts at index zero, so the menu's position is reset to match.
		currentPos = 0;
		// Swiping is off so that only the menu moves pages and currentPos stays in step with the
		// pager.
		viewPager.setPagingEnabled(false);
		viewPager.addOnPageChangeListener(
				new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int i, float v, int i1) {

					}

					@Override
					public void onPageSelected(int i) {
						// Swaps next for submit on the last page: with 4 pages, selecting index 3
						// shows submit and hides next, and any other index does the reverse.
						if (i == (pollQuestionsPageAdapter.getCount() - 1)) {
							menu.findItem(R.id.item_submit).setVisible(true);
							menu.findItem(R.id.item_next).setVisible(false);
						} else {
							menu.findItem(R.id.item_submit).setVisible(false);
							menu.findItem(R.id.item_next).setVisible(true);
						}
					}

					@Override
					public void onPageScrollStateChanged(int i) {

					}
				}
		);
	}
}
