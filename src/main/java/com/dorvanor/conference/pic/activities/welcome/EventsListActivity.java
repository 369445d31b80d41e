/*
 * Builds a list of the signed-in user's events from two view models. getUserEventsId supplies the
 * user's event ids. getEventDetails is then observed once for each id. Each event that arrives is
 * appended to one shared list, which is handed to the adapter again. The activity is the lifecycle
 * owner of every observer.
 */
package com.dorvanor.conference.pic.activities.welcome;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.EventsRecyclerAdapter;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.repositories.EventsRepository;
import com.dorvanor.conference.pic.repositories.UserRepository;
import com.dorvanor.conference.pic.viewmodels.EventsViewModel;
import com.dorvanor.conference.pic.viewmodels.UserViewmodel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the events of the signed-in user when they take part in more than one. A tap on an event
 * (handled by EventsRecyclerAdapter) stores its id and opens the dashboard.
 */
public class EventsListActivity extends AppCompatActivity {

    private static final String TAG = "EventsListActivity";

    private ProgressBar progressBar;
    private EventsRecyclerAdapter eventsRecyclerAdapter;
    private UserViewmodel userViewmodel;
    private EventsViewModel eventsViewModel;
    /**
     * The activity itself, so every observer stops when the activity is destroyed.
     */
    private LifecycleOwner lifecycleOwner;
    /**
     * Filled by all the per-event observers together. The adapter receives this same list each
     * time.
     */
    private List<Event> events;

    /**
     * NEW_TASK with CLEAR_TASK, like the dashboard and sign in: callers start this screen without
     * finishing themselves.
     */
    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, EventsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);

        lifecycleOwner = this;
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_events);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventsRecyclerAdapter = new EventsRecyclerAdapter(this);
        recyclerView.setAdapter(eventsRecyclerAdapter);

        // The view model and its repository are set up before getUserEvents, which uses both.
        userViewmodel = ViewModelHelper.getViewModelProvider(this, null).get(UserViewmodel.class);
        userViewmodel.init(new UserRepository(null));
        eventsViewModel = ViewModelHelper.getViewModelProvider(this, null).get(EventsViewModel.class);
        eventsViewModel.init(new EventsRepository(null));

        getUserEvents();
    }

    /**
     * Reads the user's event ids, then each event's details. Rows are shown as the details arrive.
     */
    private void getUserEvents() {
        progressBar.setVisibility(View.VISIBLE);
        // Each call starts with an empty list.
        events = new ArrayList<>();

        userViewmodel.getUserEventsId(ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(lifecycleOwner, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> eventIds) {
                // The bar hides as soon as the id list arrives, before any event details have
                // loaded.
                progressBar.setVisibility(View.GONE);
                // A null id list leaves the list empty, and no rows appear.
                if (eventIds == null) {
                    Log.w(TAG, "User has no events");
                    return;
                }

                // One observer per id. Rows appear in the order the details arrive, not the order
                // of the ids.
                for (String eventId : eventIds) {
                    eventsViewModel.getEventDetails(eventId).observe(lifecycleOwner, new Observer<Event>() {
                        @Override
                        public void onChanged(@Nullable Event event) {
                            // Ids whose details come back null are left out.
                            if (event != null) {
                                events.add(event);
                                // Example with ids [a, b]: after a arrives the adapter gets [a],
                                // and after b it gets [a, b].
                                eventsRecyclerAdapter.setData(events);
                            }
                        }
                    });
                }
            }
        });
    }
}
