/*
 * Runs the main conference screen after sign-in: it loads the event's data in a fixed chain, then
 * hosts the chosen feature fragment in one container. The chain starts with a single read of the
 * event's feature list, then goes event, tracks, keywords, user, networking, profile picture and
 * user keywords, each step started from the previous step's observer, so nothing downstream runs
 * until the step before it has emitted. Drawer items and bottom tabs both switch fragments through
 * changeFragment. The shared mIsDrawerShown flag decides whether the toolbar icon opens the drawer
 * or acts as back. One positive-button callback serves both the exit and the forced log-out
 * dialogs and tells them apart by which one is added. A Handler-driven sequence steps a
 * full-screen party overlay through black, cyan and hidden.
 */
package com.dorvanor.conference.pic.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.welcome.EventsListActivity;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.fragments.DocumentsFragment;
import com.dorvanor.conference.pic.fragments.GameMechanicsFragment;
import com.dorvanor.conference.pic.fragments.PaginatedNewsFeedFragment;
import com.dorvanor.conference.pic.fragments.PartyFeatureFragment;
import com.dorvanor.conference.pic.fragments.SponsorsListFragment;
import com.dorvanor.conference.pic.fragments.TradeXFragment;
import com.dorvanor.conference.pic.fragments.exhibitors.ExhibitorsFragment;
import com.dorvanor.conference.pic.fragments.faq.FaqFragment;
import com.dorvanor.conference.pic.fragments.info.FeedbackFragment;
import com.dorvanor.conference.pic.fragments.info.InfoFragment;
import com.dorvanor.conference.pic.fragments.networking.NetworkingAccessFragment;
import com.dorvanor.conference.pic.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.pic.fragments.networking.NetworkingInfoShareFragment;
import com.dorvanor.conference.pic.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.pic.fragments.poll.RecyclerPollFragment;
import com.dorvanor.conference.pic.fragments.separate_camera.SeparateCameraFragment;
import com.dorvanor.conference.pic.fragments.session.myagenda.MyAgendaFragment;
import com.dorvanor.conference.pic.fragments.session.schedule.ScheduleFragment;
import com.dorvanor.conference.pic.fragments.socialmedia.SocialFeedFragment;
import com.dorvanor.conference.pic.fragments.speaker.SpeakerListFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.EventFeatures;
import com.dorvanor.conference.pic.models.FeaturesObject;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.Track;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.repositories.EventsRepository;
import com.dorvanor.conference.pic.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.pic.repositories.KeywordRepository;
import com.dorvanor.conference.pic.repositories.TracksRepository;
import com.dorvanor.conference.pic.repositories.UserRepository;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;
import com.dorvanor.conference.pic.viewmodels.EventsViewModel;
import com.dorvanor.conference.pic.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.pic.viewmodels.KeywordViewModel;
import com.dorvanor.conference.pic.viewmodels.TracksViewModel;
import com.dorvanor.conference.pic.viewmodels.UserViewmodel;
import com.dorvanor.conference.pic.views.NegativeCustomDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * mToolbar, mThemeUtil and startListeningForPoints are used here but not declared here, so they
 * come from the superclass chain, which also declares the getEventId, getUserUid and
 * getSnackBarParentView hooks overridden below.
 */
public class DashboardActivity extends PointsNotificationActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnTabSelectListener, NegativeCustomDialog.NegativeCustomDialogCallbacks, FeedbackFragment.OnFeedbackFormSubmittedListener {

    private static final String TAG = DashboardActivity.class.getSimpleName();

    /**
     * Filled by the feature query, one entry per child of the event's features node, and handed to
     * ThemeUtil.updateDrawerUI in styleDashboard; it is cleared before each query so a second
     * query does not append duplicates.
     */
    private List<FeaturesObject> featuresObjectList;
    private DrawerLayout nestedScrollViewInfoDetails;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Drawer Variables
     */
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;
    private ImageButton mExitDrawerButton;
    /**
     * True while the toolbar icon shows the tinted menu icon (drawer mode), false while it shows
     * the back arrow; the toolbar listener, onOptionsItemSelected and onBackPressed all branch on
     * it.
     */
    private boolean mIsDrawerShown;

    /**
     * Firebase
     */
    private User mUser;
    /**
     * Set only when a received event passes the company check in getEventQuery; the tracks and
     * keywords steps then write into this same object, and the feedback drawer entry stays
     * inactive while it is null.
     */
    private Event mEvent;
    private DatabaseReference mUserDatabaseReference;
    private EventsViewModel eventsViewModel;
    private UserViewmodel userViewmodel;
    private TracksViewModel eventTracksViewModel;
    private KeywordViewModel keywordViewModel;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    /**
     * Always this activity; every observer in the loading chain is bound to it, so the observers
     * stop with the activity's lifecycle.
     */
    private LifecycleOwner lifecycleOwner;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    /**
     * Shown when getEventQuery starts and dismissed at the end of the chain or when the event or
     * user comes back null.
     */
    private ProgressDialog mRetrievingEventDetailsProgressDialog;

    private Context mContext;
    private FragmentManager mFragmentManager;

    /**
     * Static so other code can reach the live dashboard; the weak reference lets the activity be
     * collected after it is destroyed, and each onCreate replaces it.
     */
    public static WeakReference<DashboardActivity> dashboardActivityWeakReference;

    /**
     * DialogFragment
     */
    private NegativeCustomDialog mExitAppDialog;
    /**
     * Its title, message and button depend on the single-event preference, and onPositivePressed
     * checks the same preference to pick the matching action.
     */
    private NegativeCustomDialog mForceLogOutDialog;

    private Query eventFeaturesQuery;
    /**
     * Points at event-features/<eventId>; the query field is this same reference with no filter,
     * so the whole node is read.
     */
    private DatabaseReference eventFeaturesQueryDatabaseReference;

    /**
     * For Party Feature
     */
    private RelativeLayout layoutPartyFeature;
    private TextView textIlluminate;
    private ImageView imageViewLightBulb;
    /**
     * Current step of the party sequence, matching STEP_A to STEP_C; moveSequence advances it and
     * resets it to 0 after the last step.
     */
    private int whiteCtr = 0;
    private Boolean isWhite = true;
    /**
     * Created lazily by startSequence or resetPartyFeature, bound to the looper of the thread that
     * first calls them.
     */
    private Handler mHandler;
    /**
     * Delay in milliseconds before the first party step runs after startSequence.
     */
    private static int SPLASH_TIME_OUT = 100;



    /**
     * The new-task and clear-task flags make the dashboard the only activity in its task, so back
     * from here leaves the app instead of returning to sign-in.
     */
    public static Intent newIntent(Context packageContext){
        Intent i = new Intent(packageContext, DashboardActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        mContext = this;
        mFragmentManager = getSupportFragmentManager();
        featuresObjectList = new ArrayList<>();

        // Each creation overwrites the static reference, so it always points at the latest
        // dashboard instance.
        dashboardActivityWeakReference = new WeakReference<>(this);

        coordinatorLayout = findViewById(R.id.activity_coordinator_layout);

        // Created once here and reused by every later show and dismiss in the loading chain.
        mRetrievingEventDetailsProgressDialog = UiUtil.initializeProgressDialog(
                mContext, getString(R.string.prompt_retrieving_event_details));

        /**
         * Setting up of view models
         */
        lifecycleOwner = this;
        // Providers obtained from this activity keep their view models across configuration
        // changes, and init is called on each of them below on every onCreate.
        eventsViewModel = getViewModelProvider(this, null).get(EventsViewModel.class);
        userViewmodel = getViewModelProvider(this, null).get(UserViewmodel.class);
        eventTracksViewModel = getViewModelProvider(this, null).get(TracksViewModel.class);
        keywordViewModel = getViewModelProvider(this, null).get(KeywordViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(this, null).get(FirebaseStorageImageViewModel.class);
        // Every repository except the user one is keyed by the event id stored in preferences, so
        // the event must be chosen before this activity starts.
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(mContext), null));
        keywordViewModel.init(new KeywordRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventTracksViewModel.init(new TracksRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventsViewModel.init(new EventsRepository(ConstantsHelper.getPrefsEventId(mContext)));
        // Assumes a signed-in Firebase user: with none, getFirebaseUser() returns null and
        // getUid() throws here.
        userViewmodel.init(new UserRepository(ConferenceApplication.getInstance().getFirebaseUser().getUid()));

        /**
         * If event is found valid
         */
        mUserDatabaseReference = DatabaseTablesHelper.getCurrentUserLoggedInDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());
        eventFeaturesQueryDatabaseReference = FirebaseDatabase.getInstance().getReference().child("event-features").child(ConstantsHelper.getPrefsEventId(mContext));
        eventFeaturesQuery = eventFeaturesQueryDatabaseReference;
        // keepSynced keeps a local copy of this node updated, so the single-value read below can
        // be answered from the local cache while offline.
        eventFeaturesQuery.keepSynced(true); //for  offline persistence

        // The toolbar must exist before setupDrawer, because the drawer toggle is built around
        // mToolbar.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);

        /**
         * Drawer Menu Setup
         */
        setupDrawer();

        /**
         * Dialogs
         */
        mExitAppDialog = NegativeCustomDialog.newInstance("Exit",
                "Are you sure you want to exit the application?",
                "No",
                "Yes");

        // The single-event preference picks the forced-dialog text: a log-out prompt when only one
        // event exists, otherwise a return to the events list.
        if (ConstantsHelper.getPrefsSingleEventOnly(mContext)){
            mForceLogOutDialog = NegativeCustomDialog.newInstance("No Valid Event Found",
                    "You are not a participant in any event hosted by this company. Please ask the organizers regarding your registration for this event.",
                    null,
                    "Log-Out");
        } else {
            mForceLogOutDialog = NegativeCustomDialog.newInstance("Not a Valid Event",
                    "This event is not part of the company's list of events.",
                    null,
                    "Back to Events List");
        }

        /**
         * Party Feature Variables
         */
        setPartyFeatureVariables();

        // Starts the whole loading chain; the event, colors, drawer styling and first fragment all
        // follow from this query's callback.
        startEventFeaturesQuery();
    }

    /**
     * Builds the drawer toggle, drawer listeners and exit button, then enters drawer mode; it runs
     * from onCreate after the toolbar is set up.
     */
    private void setupDrawer(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle((Activity) mContext, mDrawerLayout, mToolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Syncs the toggle's icon with whether the drawer is currently open.
        mDrawerToggle.syncState();
        // With the drawer indicator disabled (showDrawerNavigation always disables it), the toggle
        // passes toolbar icon taps to this listener instead of toggling the drawer itself, so
        // drawer mode opens the drawer and home mode behaves as back.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsDrawerShown) {
                    mDrawerLayout.openDrawer(Gravity.START);
                } else {
                    onBackPressed();
                }
            }
        });

        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Expects the navigation view to have at least one header view containing the exit button.
        mExitDrawerButton = mNavigationView.getHeaderView(0).findViewById(R.id.button_exit_drawer);
        mExitDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts in drawer mode with the tinted menu icon before any fragment is shown.
        showDrawerNavigation();
    }

    /**
     * Every call in this class passes a null factory, so the default provider for the activity is
     * always used.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity fragmentActivity, @Nullable ViewModelProvider.Factory factory){
        if (null != factory)
            return ViewModelProviders.of(fragmentActivity, factory);

        else return ViewModelProviders.of(fragmentActivity);
    }

    /**
     * The null check only guards the case where onCreate has not yet built the query.
     */
    private void startEventFeaturesQuery(){
        if (eventFeaturesQuery != null) {
            // Cleared first so that a repeated query replaces the list instead of appending to it.
            featuresObjectList.clear();
            ConstantsHelper.clearEventFeatures();
            // A single-value listener fires once and then detaches, so later changes to the
            // features node do not restart the chain.
            eventFeaturesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()){
                            FeaturesObject featureObject = ds.getValue(FeaturesObject.class);
                            if (featureObject != null) {
                                // The snapshot's key is copied onto the object, so each feature
                                // carries the name it was stored under.
                                featureObject.setFeatureKey(ds.getKey());
                                featureObject.setFeatureAvailability(mContext);
                                featuresObjectList.add(featureObject);
                            }
                        }
                        // Event features queries
                        getEventQuery();
                    }
                    else {
                        //Proceed to get event data even though feature list was not received
                        getEventQuery();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Even on failure the chain goes on to getEventQuery, and the forced dialog is
                    // also shown, so the user may see both a loaded event and that dialog.
                    Log.e(TAG, "DB error on event features", databaseError.toException());
                    getEventQuery(); //Proceed to get event data even though feature list was not received
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.showToastMessage(mContext,
                                    "Sorry an error occurred while fetching the event's available features");
                            // Checking isAdded keeps the same dialog fragment from being shown
                            // twice, which would fail because a fragment cannot be added twice.
                            if (mForceLogOutDialog != null && !mForceLogOutDialog.isAdded()){
                                mForceLogOutDialog.show(getSupportFragmentManager(), mForceLogOutDialog.getTag());
                            }
                        }
                    });
                }
            });
        }
    }

    private void updateFeatures() {
        EventFeatures features = new EventFeatures(mContext);

        Log.d(TAG, "Navigation view size: " + mNavigationView.getMenu().size());
        for (int i = 0; i < mNavigationView.getMenu().size(); i++){
            MenuItem menuItem = mNavigationView.getMenu().getItem(i);
            String itemTitle = menuItem.getTitle().toString();
            Log.d(TAG, "Drawer item: " + itemTitle);
            if (itemTitle.equalsIgnoreCase(getString(R.string.label_speakers))) menuItem.setVisible(features.getSpeakersEnabled());
            else if (itemTitle.equalsIgnoreCase(getString(R.string.label_exhibitors))) menuItem.setVisible(features.getExhibitorsEnabled());
            else if (itemTitle.equalsIgnoreCase(getString(R.string.label_sponsors))) menuItem.setVisible(features.getSponsorsEnabled());
            else if (itemTitle.equalsIgnoreCase(getString(R.string.label_social_feed))) menuItem.setVisible(features.getSocialFeedEnabled());
            else if (itemTitle.equalsIgnoreCase(getString(R.string.label_networking))) menuItem.setVisible(features.getNetworkingEnabled());
            else if (itemTitle.equalsIgnoreCase(getString(R.string.label_documents))) menuItem.setVisible(features.getDocumentsEnabled());
            else if (itemTitle.equalsIgnoreCase(getString(R.string.label_trade_x))) continue;
            else if (itemTitle.equalsIgnoreCase(getString(R.string.label_game_mechanics))) menuItem.setVisible(features.getLeaderboardEnabled());
            else if (itemTitle.equalsIgnoreCase("FAQ")) menuItem.setVisible(features.getFAQsEnabled());
        }
    }

    /**
     * Both dialogs are dismissed when the activity stops; a dismiss after the state is saved can
     * throw, so any exception is caught and printed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mExitAppDialog != null && mExitAppDialog.isAdded()) {
                mExitAppDialog.dismiss();
            }
            if (mForceLogOutDialog != null && mForceLogOutDialog.isAdded())
                mForceLogOutDialog.dismiss();
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * On a real finish, and not on a rotation or other configuration change, the cache directory
     * is emptied recursively.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations())
            deleteTempFiles(getCacheDir());
    }

    /**
     * Depth first: files are deleted, subdirectories are recursed into, and then the directory
     * itself is deleted; the top directory passed in is deleted as well, and only that last
     * delete's result is returned.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        return file.delete();
    }



    /**
     * Order matters: an open drawer is closed first, then a back stack entry is popped, then
     * drawer mode asks to exit, and only otherwise does the default back run. For example, with
     * one detail fragment pushed, back pops it, the count drops from 1 to 0 and the menu icon
     * returns.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else if (mFragmentManager.getBackStackEntryCount() > 0) {
            // The immediate pop runs at once, so the count checked next already reflects it.
            mFragmentManager.popBackStackImmediate();
            if (mFragmentManager.getBackStackEntryCount() == 0) {
                showDrawerNavigation();
            }
        } else if (mIsDrawerShown){
            try {
                // If showing the exit dialog throws, the default back behaviour runs instead,
                // which finishes the activity.
                if (mExitAppDialog != null && !mExitAppDialog.isAdded())
                    mExitAppDialog.show(getSupportFragmentManager(), mExitAppDialog.getTag());

            } catch (Exception exception){
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button follows the same rule as the toolbar listener: back in home mode,
            // open the drawer in drawer mode.
            case android.R.id.home :
                if (!mIsDrawerShown) {
                    onBackPressed();
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                return true;
            default:
                // Unknown items fall through to the superclass, which decides the return value.
                Log.e(TAG, "No Implementation for Menu Item: " + item.getTitle());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Items are matched by their title text and not by their ids, so a drawer title must match one
     * of these literals exactly; any other title only logs a warning. Each fragment passed here is
     * newly created and not yet added, so its getTag() is null and it is added without a tag. The
     * false flag clears the back stack before the switch.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem menuItem) {

        // The drawer closes and drawer mode is restored before the switch, whichever item was
        // picked.
        closeDrawer();
        showDrawerNavigation();
        Log.e("DW", "Drawer closing");

        Log.d(TAG, "Drawer item with name " + menuItem.getTitle() + " is clicked");
        String itemTitle = menuItem.getTitle().toString();

        switch (itemTitle){
            case "Speakers":
                Log.e("DW", "Drawer speaker selected");
                Log.d("DW", "Drawer speakers is selected");
                SpeakerListFragment speakersFragment = SpeakerListFragment.newInstance();
                changeFragment(speakersFragment, speakersFragment.getTag(), false);
                break;
            case "Exhibitors":
            // Both titles open the same exhibitors fragment.
            case "Infinity Awards Winners":
                Log.d(TAG, "Drawer exhibitors is selected");
                ExhibitorsFragment exhibitorsFragment = ExhibitorsFragment.newInstance();
                changeFragment(exhibitorsFragment, exhibitorsFragment.getTag(), false);
                break;
            case "Sponsors":
                Log.d(TAG, "Drawer sponsors is selected");
                SponsorsListFragment sponsorsFragment = SponsorsListFragment.newInstance();
                changeFragment(sponsorsFragment, sponsorsFragment.getTag(), false);
                break;
            case "Social Feed":
                Log.d(TAG, "Drawer social feed is selected");
                SocialFeedFragment socialFeedFragment = SocialFeedFragment.newInstance();
                changeFragment(socialFeedFragment, socialFeedFragment.getTag(), false);
                break;

            case "Networking":
                Log.d(TAG, "Drawer networking is selected");
                // Chooses between the full networking screen and the access screen by whether the
                // app's user, which the networking screens update, has event networking data.
                if (ConferenceApplication.getInstance().getCurrentUser().getEventNetworking() != null) {
                    NetworkingFragment networkingFragment = NetworkingFragment.newInstance();
                    changeFragment(networkingFragment, networkingFragment.getTag(), false);
                } else {
                    NetworkingAccessFragment networkingAccessFragment = NetworkingAccessFragment.newInstance();
                    changeFragment(networkingAccessFragment, networkingAccessFragment.getTag(), false);
                }
                break;
            case "Documents":
                Log.d(TAG, "Drawer downloadables is selected");
                DocumentsFragment documentsFragment = DocumentsFragment.newInstance();
                changeFragment(documentsFragment, documentsFragment.getTag(), false);
                break;
            case "Trade X":
                Log.d(TAG, "Drawer trade x is selected");
                TradeXFragment tradeXFragment = TradeXFragment.newInstance();
                changeFragment(tradeXFragment, tradeXFragment.getTag(), false);
                break;
            case "Game Mechanics":
                Log.d(TAG, "Drawer game mechanics is selected");
                GameMechanicsFragment gameMechanicsFragment = GameMechanicsFragment.newInstance();
                changeFragment(gameMechanicsFragment, gameMechanicsFragment.getTag(), false);
                break;
            case "Party":
                Log.d(TAG, "Drawer game mechanics is selected");
                PartyFeatureFragment partyFeatureFragment = PartyFeatureFragment.newInstance();
                changeFragment(partyFeatureFragment, partyFeatureFragment.getTag(), false);
                break;
            case "FAQs":
                Log.d(TAG, "Drawer FAQ is selected");
                FaqFragment faqFragment = FaqFragment.newInstance();
                changeFragment(faqFragment, faqFragment.getTag(), false);
                break;
            case "Info":
                InfoFragment infoFragment = InfoFragment.newInstance();
                changeFragment(infoFragment, infoFragment.getTag(), false);
                break;
            case "Schedule":
                Log.d(TAG, "Tab schedules is selected");
                ScheduleFragment scheduleFragment = ScheduleFragment.newInstance();
                changeFragment(scheduleFragment, scheduleFragment.getTag(), false);
                break;
            case "My Agenda":
                Log.d(TAG, "Tab my agenda is selected");
                MyAgendaFragment previousAgendaFragment = MyAgendaFragment.newInstance();
                changeFragment(previousAgendaFragment, previousAgendaFragment.getTag(), false);
                break;
            case "News Feed":
                Log.d(TAG, "Tab news feed is selected");
                PaginatedNewsFeedFragment newsFeedFragment = PaginatedNewsFeedFragment.newInstance();
                changeFragment(newsFeedFragment, newsFeedFragment.getTag(), false);
                break;
            case "Feedback Form":
            // Both titles open the feedback form, but only once an event has been accepted; before
            // that, selecting either only logs.
            case "Evaluation Form":
                Log.d(TAG, "Drawer item feedback form is selected");
                if (mEvent != null) {
                    FeedbackFragment feedbackFormFragment = FeedbackFragment.newInstance();
                    changeFragment(feedbackFormFragment, feedbackFormFragment.getTag(), false);
                } else Log.d(TAG, "Event is null");
                break;

            case "Camera Filters":
            // Both titles open the same camera fragment.
            case "Camera":
                SeparateCameraFragment separateCameraFragment = SeparateCameraFragment.newInstance();
                changeFragment(separateCameraFragment, separateCameraFragment.getTag(), false);
                break;

            case "Poll":
                RecyclerPollFragment recyclerPollFragment = RecyclerPollFragment.newInstance();
                changeFragment(recyclerPollFragment, recyclerPollFragment.getTag(), false);
                break;

            default:
                Log.w(TAG, "No implementation yet for item " + itemTitle);
        }

        // Returning true tells the NavigationView to show the item as selected.
        return true;
    }

    /**
     * Bottom bar tabs replace the current fragment with no tag and clear the back stack; a tab id
     * that matches no case does nothing apart from clearing the drawer selection.
     */
    @Override
    public void onTabSelected(@IdRes int tabId) {
        // Unchecked first so that no drawer entry appears active while a tab's fragment is shown.
        unselectDrawerItems();
        switch (tabId){
            case R.id.tab_schedule:
                Log.d(TAG, "Tab schedules is selected");
                ScheduleFragment scheduleFragment = ScheduleFragment.newInstance();
                changeFragment(scheduleFragment, null, false);
                break;

            case R.id.tab_my_agenda:
                Log.d(TAG, "Tab my agenda is selected");
                MyAgendaFragment myAgendaFragment = MyAgendaFragment.newInstance();
                changeFragment(myAgendaFragment, null, false);
                break;

            case R.id.tab_news_feed:
                Log.d(TAG, "Tab news feed is selected");
                PaginatedNewsFeedFragment newsFeedFragment = PaginatedNewsFeedFragment.newInstance();
                changeFragment(newsFeedFragment, null, false);
                break;
            case R.id.tab_info:
                Log.d(TAG, "Tab info is selected");
                InfoFragment infoFragment = InfoFragment.newInstance();
                changeFragment(infoFragment, null, false);
                break;
        }
    }

    private void unselectDrawerItems(){
        int size = mNavigationView.getMenu().size();
        for (int i = 0; i < size; i++){
            mNavigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Reconnect restarts the chain from getEventQuery, not from the feature query, so the features
     * loaded earlier are kept.
     */
    private void showRetryConnectionDialog(){
        new AlertDialog.Builder(mContext)
                .setTitle("Network Error")
                .setMessage("Unable to connect to the internet. Please try again later.")
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getEventQuery();
                    }
                }).create().show();
    }

    /**
     * Switches Fragment in Dashboard
     * @param fragment
     * @param addToBackStack set to true for fragments with home button navigations
     */
    public void changeFragment(Fragment fragment, @Nullable String tag, boolean addToBackStack){
        // The false branch is for top-level screens: the back stack is cleared and drawer mode is
        // restored; the true branch pushes a detail screen that back will pop.
        if (!addToBackStack) {

            /**
             * Clears back stack for bottom navigation tabs
             */
            for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++){
                // popBackStack is asynchronous, so the count read by the loop does not drop while
                // it runs; with 2 entries it queues 2 pops, and these run before the replace
                // committed below.
                mFragmentManager.popBackStack();
            }
            // When already on the UI thread, runOnUiThread runs the icon change at once; otherwise
            // it posts it to that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDrawerNavigation();
                }
            });
            try {
                // A commit after the activity has saved its state throws IllegalStateException; it
                // is caught and printed, and that switch is dropped.
                mFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment, tag)
                        .commit();
            } catch (IllegalStateException ex){
                ex.printStackTrace();
            }
        } else {
            // Switches the toolbar to the animated back arrow so that its tap pops this entry
            // through onBackPressed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHomeNavigation();
                }
            });

            try {
                // The four animations cover the enter, exit, pop-enter and pop-exit of this
                // transaction, and addToBackStack lets onBackPressed undo it.
                mFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_left, R.anim.fade_out_instant, R.anim.fade_out_instant, R.anim.slide_right)
                        .replace(R.id.fragment_container, fragment, tag)
                        .addToBackStack(null)
                        .commit();
            } catch (IllegalStateException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * A ValueAnimator runs from 0 to 1 over 500 ms with deceleration, and each frame feeds the
     * offset to the toggle as a drawer slide and sets a freshly wrapped back arrow tinted in the
     * event's primary color. The flag turns false at once, before the animation ends.
     */
    private void showHomeNavigation(){
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offset = (float)valueAnimator.getAnimatedValue();
                mDrawerToggle.onDrawerSlide(mDrawerLayout, offset);
                Drawable arrow = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.btn_back_purple_24px,
                        getTheme()));
                DrawableCompat.setTint(arrow, mThemeUtil.getPrefsEventPrimaryColor());
                mDrawerToggle.setHomeAsUpIndicator(arrow);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(500);
        valueAnimator.start();

        mIsDrawerShown = false;
    }

    /**
     * No animation here: the flag is set, and a wrapped menu icon tinted in the event's primary
     * color becomes the up indicator with the drawer indicator disabled, so toolbar taps reach the
     * listener from setupDrawer.
     */
    private void showDrawerNavigation(){
        mIsDrawerShown = true;

        Drawable drawerIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_menu_black_24dp,
                getTheme()));
        DrawableCompat.setTint(drawerIcon, mThemeUtil.getPrefsEventPrimaryColor());

        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(drawerIcon);
    }

    /**
     * Closes only when open, so calling it on a closed drawer has no effect.
     */
    private void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Only one of the two title views holds text at a time; the other is cleared, so switching
     * from a centred to a normal title leaves no stale text.
     */
    public void setToolbarTitle(String title, boolean centerTitle) {
        if (centerTitle) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only to a fragment added with NetworkingInfoShareFragment's tag;
        // other fragments do not get results through this method.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(NetworkingInfoShareFragment.TAG);
        if (null != fragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * First step after the features query, and also the restart point for the retry dialog. Each
     * call registers another observer on the main event LiveData, and every emission runs the
     * branch logic below again.
     */
    private void getEventQuery(){
        mRetrievingEventDetailsProgressDialog.show();
        eventsViewModel.getMainEvent().observe(this, new Observer<Event>() {
            @Override
            public void onChanged(@Nullable Event event) {
                if (event != null){
                    // An event is accepted only when its company id equals this fixed literal.
                    // Otherwise the forced dialog is shown and the progress dialog is left
                    // showing, since this branch does not dismiss it.
                    if (event.getCompanyId().equals("LLLqj60KfDOEKDj9rrKIuySfmS72")) {
                        Log.d(TAG, "Event received onChange: " + event.toString());
                        mEvent = event;

                        // The event is published app-wide before styling, so the fragment opened
                        // in styleDashboard can read it.
                        ConferenceApplication.getInstance().setEvent(mEvent);

                        //Set colors
                        initializeEventColors(mEvent.getEventAppPrimaryColor(), mEvent.getEventAppAccentColor());

                        // Opens the first drawer item's fragment now, before tracks, keywords and
                        // user data have loaded.
                        styleDashboard();

                        // Continues the chain; the later steps write tracks and keywords into
                        // mEvent.
                        getEventTracksList();
                    } else {
                        if (mForceLogOutDialog != null && !mForceLogOutDialog.isAdded()){
                            mForceLogOutDialog.show(getSupportFragmentManager(), mForceLogOutDialog.getTag());
                        }
                    }
                } else {
                    //network error
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    showRetryConnectionDialog();
                }
            }
        });
    }

    /**
     * Stores the colors only when both are present; if either is null, whatever colors were stored
     * before stay in use.
     */
    private void initializeEventColors(String eventAppPrimaryColor, String eventAppAccentColor) {
        if (eventAppPrimaryColor != null && eventAppAccentColor != null) {
            Log.d(TAG, "Setting event colors: " + eventAppPrimaryColor + ":" + eventAppAccentColor);
            ThemeUtil.setPrefsEventPrimaryColor(mContext, eventAppPrimaryColor);
            ThemeUtil.setPrefsEventAccentColor(mContext, eventAppAccentColor);
        } else Log.w(TAG, "No event colors initialized for this event. Using default colors.");
    }

    private void styleDashboard(){
        // Restyles the drawer from the theme and the loaded feature list, which by now is either
        // filled or empty after a failed or missing read.
        ThemeUtil.updateDrawerUI(mThemeUtil, mContext, mNavigationView, featuresObjectList);
        Drawable drawerClose = mExitDrawerButton.getDrawable();
        ThemeUtil.tintDrawableColor(drawerClose, mThemeUtil.getPrefsEventPrimaryColor());
        // The exit button's own drawable is tinted and set back on it.
        mExitDrawerButton.setImageDrawable(drawerClose);

        /**
         * Setting up of Fragments
         */
        onNavigationItemSelected(mNavigationView.getMenu().getItem(0));
        // Calling the selection handler directly does not check the item in the drawer, so it is
        // checked here by hand.
        mNavigationView.getMenu().getItem(0).setChecked(true);
        // Tints whatever navigation icon the toolbar holds at this moment, which
        // showDrawerNavigation has just set to the menu icon.
        mToolbar.getNavigationIcon().setColorFilter(mThemeUtil.getPrefsEventPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        // A one-shot preference: it is cleared before the notifications fragment opens, so that
        // screen opens on startup only once. The fragment is pushed with a back stack entry, so
        // back returns to the first drawer item's fragment.
        if (ConstantsHelper.getPrefsHasNotifs(mContext)){
            Log.d(TAG, "Opening notif fragment from startup");
            ConstantsHelper.setPrefsHasNotifs(mContext, false);
            MainNotificationFragment fragment = MainNotificationFragment.newInstance();
            changeFragment(fragment, fragment.getTag(), true);
        } else Log.d(TAG, "Notif is false");
    }

    /**
     * Both branches continue the chain; a null list only leaves the event's tracks unset. Each
     * time this LiveData emits, the rest of the chain runs again.
     */
    private void getEventTracksList(){
        eventTracksViewModel.getTrackList().observe(lifecycleOwner, new Observer<List<Track>>() {
            @Override
            public void onChanged(@Nullable List<Track> tracks) {
                if (tracks != null){
                    mEvent.setEventTracks(new ArrayList<>(tracks));
                    getEventKeywordsList();
                }
                else {
                    // Proceed, instead of showing error message
                    getEventKeywordsList();
                }
            }
        });
    }
    /**
     * With or without keywords, the event is published app-wide again so it carries the tracks and
     * keywords loaded so far before the user steps begin.
     */
    private void getEventKeywordsList(){
        keywordViewModel.getEventKeywordList().observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if (keywords != null){
                    mEvent.setEventKeywords(new ArrayList<>(keywords));
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                } else {
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                }
            }
        });
    }
    /**
     * Loads the signed-in user by Firebase uid; a null result dismisses the progress dialog and
     * offers the retry dialog, which restarts the chain from getEventQuery.
     */
    private void getUserLoggedInDetails(){
        userViewmodel.getUserData(ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(
                lifecycleOwner, new Observer<User>() {
                    @Override
                    public void onChanged(@Nullable User user) {
                        if (user != null){
                            mUser = user;
                            getUserNetworking();
                        } else {
                            mRetrievingEventDetailsProgressDialog.dismiss();
                            showRetryConnectionDialog();
                        }
                    }
                });
    }
    /**
     * Replaces mUser with the result of the networking check for this event before the picture
     * step reads its key.
     */
    private void getUserNetworking(){
        userViewmodel.checkUserNetworking(mUser.getUserKey(), ConstantsHelper.getPrefsEventId(mContext)).observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                mUser = user;
                userViewmodel.removeObservers(lifecycleOwner);
                getUserProfilePicture();
            }
        });
    }
    /**
     * A null Uri keeps whatever image the user already had; the chain continues either way.
     */
    private void getUserProfilePicture(){
        firebaseStorageImageViewModel.getUserProfileUri(mUser.getUserKey()).observe(lifecycleOwner, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                if (uri != null) mUser.setImageUrl(uri);
                getEventUserSelectedKeywordsList();
            }
        });
    }
    /**
     * Final step: the event keyword list is passed as its current LiveData value, which is null if
     * it has never emitted. Both branches publish the user app-wide, dismiss the progress dialog
     * and start listening for points only when the leaderboard preference is on; only the non-null
     * branch stores the chosen keywords.
     */
    private void getEventUserSelectedKeywordsList(){
        keywordViewModel.getUserKeywordList(
                ConstantsHelper.getPrefsEventId(mContext),
                mUser.getUserKey(),
                keywordViewModel.getEventKeywordList().getValue())
                .observe(lifecycleOwner, new Observer<List<Keyword>>() {
                    @Override
                    public void onChanged(@Nullable List<Keyword> userSelectedKeywords) {
                    if (userSelectedKeywords != null){
                        mUser.setChosenKeywords(new ArrayList<>(userSelectedKeywords));
                        //Set user to app
                        ConferenceApplication.getInstance().setCurrentUser(mUser);
                        mRetrievingEventDetailsProgressDialog.dismiss();
                        if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) startListeningForPoints();
                    } else {
                        mRetrievingEventDetailsProgressDialog.dismiss();

                        ConferenceApplication.getInstance().setCurrentUser(mUser);
                        if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) startListeningForPoints();
                    }
                    }
                });
    }

    private void handleDatabaseError(DatabaseError databaseError){
        if (mRetrievingEventDetailsProgressDialog != null && mRetrievingEventDetailsProgressDialog.isShowing()){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mRetrievingEventDetailsProgressDialog.dismiss();
                    }catch (Exception ignored){
                        ignored.printStackTrace();
                    }

                }
            });
        }
        Log.e(TAG, "Error in retrieving User in db", databaseError.toException());
        showRetryConnectionDialog();
    }

    @Override
    public void onNegativePressed() {

    }

    /**
     * Both dialogs report here, so whichever one is added tells which was confirmed: exit finishes
     * the activity; the forced dialog logs out in single-event mode, or clears the stored event id
     * and opens the events list otherwise.
     */
    @Override
    public void onPositivePressed() {
        if (mExitAppDialog.isAdded())
            finish();
        else if (mForceLogOutDialog.isAdded()) {
            if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                // With a uid, the push token is removed and logout and sign-in follow inside
                // deletePushNotifTokenFromFirebase; without one, logout and sign-in happen here
                // directly.
                if (ConferenceApplication.getInstance().getFirebaseUser().getUid() != null) {
                    deletePushNotifTokenFromFirebase(ConferenceApplication.getInstance().getFirebaseUser().getUid());
                } else {
                    ConferenceApplication.getInstance().logout(mContext);
                    startActivity(SignInActivity.newIntent(mContext));
                }
            } else {
                ConstantsHelper.removeEventId();
                startActivity(EventsListActivity.newIntent(mContext));
            }
        }
    }

    @Override
    protected String getEventId() {
        // Always read from preferences, so it matches the id the repositories were built with in
        // onCreate.
        return ConstantsHelper.getPrefsEventId(this);
    }

    @Override
    protected String getUserUid() {
        // Stays at its initial value when the application or its Firebase user is missing, so
        // callers never receive null from here.
        String userId = "";

        if (ConferenceApplication.getInstance() != null
                && ConferenceApplication.getInstance().getFirebaseUser() != null) {

            userId = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        }

        return userId;
    }

    /**
     * Shows a long snackbar anchored on the view returned by getSnackBarParentView, not on the
     * main coordinator layout.
     */
    public void showSnackbar(String snackBarMessage) {
        android.support.design.widget.Snackbar.make(getSnackBarParentView(), snackBarMessage,
                android.support.design.widget.Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected View getSnackBarParentView() {
        return findViewById(R.id.coordinator_layout_snackbar);
    }

    @Override
    public void onFeedbackFormSubmitted() {
        // After a submitted feedback form the dashboard goes back to the first drawer item,
        // checked and with the toolbar icon re-tinted, the same as after loading in
        // styleDashboard.
        onNavigationItemSelected(mNavigationView.getMenu().getItem(0));
        mNavigationView.getMenu().getItem(0).setChecked(true);
        mToolbar.getNavigationIcon().setColorFilter(mThemeUtil.getPrefsEventPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Deletes this device's token entry under user-company-registration-tokens/<userKey>/<fixed
     * literal>/<device id>, since setValue(null) removes a node, then logs out and opens sign-in.
     * The device id is the build serial, or the Android ID when the serial is null or the text
     * "null".
     */
    public void deletePushNotifTokenFromFirebase(String userKey){

        // From API 26 the serial comes from Build.getSerial, which needs READ_PHONE_STATE; without
        // that permission no entry is removed, but logout and sign-in still follow.
        if (Build.VERSION.SDK_INT >= 26) {
            PermissionUtil permissionUtil = new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);
            if (permissionUtil.isPermissionGranted()) {
                String serial = Build.getSerial();
                if (serial != null && !serial.equals("null")) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userKey)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(serial).setValue(null);
                } else {
                    String android_id = Settings.Secure.getString(this.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userKey)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(android_id).setValue(null);
                }
            }
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        } else {
            // Below API 26 the static Build.SERIAL field is read directly, with no permission
            // check.
            String serial = Build.SERIAL;
            if (serial != null && !serial.equals("null")) {
                FirebaseDatabase.getInstance().getReference()
                        .child("user-company-registration-tokens")
                        .child(userKey)
                        .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                        .child(serial).setValue(null);
            } else {
                String android_id = Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                FirebaseDatabase.getInstance().getReference()
                        .child("user-company-registration-tokens")
                        .child(userKey)
                        .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                        .child(android_id).setValue(null);
            }
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        }
    }

    // -- ============================================= --
    //             Party Feature
    // -- ============================================= --
    /**
     * Party Feature Accessories
     */

    private Runnable blinkRunnable = new Runnable() {
        // Each run performs one step of the party sequence; moveSequence decides whether to post
        // this same runnable again.
        @Override
        public void run() {
            moveSequence();
        }
    };

    /**
     * Step values matched against whiteCtr: black pause, cyan with text and bulb, then hide.
     */
    private static final int STEP_A = 0;
    private static final int STEP_B = 1;
    private static final int STEP_C = 2;
    /**
     * Must run before startSequence, resetPartyFeature or moveSequence, since those touch these
     * views; onCreate calls it before the feature query starts.
     */
    private void setPartyFeatureVariables() {

        layoutPartyFeature = findViewById(R.id.layout_party_feature);
        textIlluminate = findViewById(R.id.text_illuminate);
        imageViewLightBulb = findViewById(R.id.image_light_bulb);
    }

    /**
     * Shows the overlay in black and sets the starting step. Any pending step is removed before
     * posting again, so repeated calls never run two sequences at once. For example,
     * startSequence(0) gives black after 100 ms, cyan 2 s later, then hidden 5 s after that;
     * startSequence(1) skips the black step.
     */
    public void startSequence(int whiteCtr) {
        layoutPartyFeature.setBackgroundColor(ContextCompat.getColor(this, R.color.color_black));
        layoutPartyFeature.setVisibility(View.VISIBLE);
        isWhite = true;
        this.whiteCtr = whiteCtr;
        if (mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);

        } else if (blinkRunnable != null) {
            mHandler.removeCallbacks(blinkRunnable);
            mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
        }
    }

    /**
     * Resets the step and hides the overlay on the UI thread, then cancels any pending step. If no
     * handler existed yet, one is created, so a later startSequence takes its remove-and-post
     * branch.
     */
    public void resetPartyFeature() {

        whiteCtr = 0;
        isWhite = true;

        DashboardActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);
                layoutPartyFeature.setVisibility(View.GONE);

            }
        });

        if (mHandler == null) {
            mHandler = new Handler();
        } else if (blinkRunnable != null) {
            mHandler.removeCallbacks(blinkRunnable);
        }
    }



    /**
     * Steps A and B each post the next step (after 2000 ms and 5000 ms) and advance the counter;
     * step C hides everything, resets to 0 and posts nothing, which ends the sequence. A counter
     * above 2 matches no case, so it only hides the text and leaves the overlay as it was.
     */
    private void moveSequence() {
        textIlluminate.setVisibility(View.GONE);
        switch (whiteCtr) {
            case STEP_A: //black

                layoutPartyFeature.setBackgroundColor(ContextCompat
                        .getColor(mContext, R.color.color_black));

                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);

                mHandler.postDelayed(blinkRunnable, 2000);
                whiteCtr++;
                break;

            case STEP_B: //cyan

                layoutPartyFeature.setBackgroundColor(ContextCompat
                        .getColor(mContext, R.color.color_cyan));
                textIlluminate.setVisibility(View.VISIBLE);
                imageViewLightBulb.setVisibility(View.VISIBLE);
                mHandler.postDelayed(blinkRunnable, 5000);
                whiteCtr++;
                break;

            case STEP_C:
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);
                layoutPartyFeature.setVisibility(View.GONE);
                whiteCtr = 0;
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results requested through the activity arrive here, so they are passed on by
        // hand to every visible fragment; hidden or detached fragments do not receive them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragmentList = fragmentManager.getFragments();
            for (Fragment f : fragmentList) {
                if (f.isVisible()) {
                    f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
