/*
 * Shows one event partner, passed in as a Parcelable argument: its name, picture, average rating
 * with its count, an optional booth description, and either the exhibitor or the installation
 * button row, chosen from the partner's type text. On every start it reads the signed-in user's
 * own rating for this partner from Firebase once, then shows or hides the review block. On the
 * first start of each instance it also adds one to an Android view counter through a transaction.
 * Review buttons open WriteReviewActivity for a result, and the rating it returns replaces
 * `eventRatings`, which findReview, the click handlers and showReviewLayout all share. The scan
 * menu item opens the QR scanner, and a successful scan hides that item.
 */
package com.dorvanor.conference.pic.fragments.exhibitors;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.review.WriteReviewActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventPartners;
import com.dorvanor.conference.pic.models.EventRatings;
import com.dorvanor.conference.pic.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.pic.themed.ThemedFragment;

public class ExhibitorDetailsFragment extends ThemedFragment
{
    public static final String TAG = ExhibitorDetailsFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "event_partner_object";
    /**
     * Extra key that onActivityResult reads the returned rating from.
     */
    public static final String EVENT_RATING_OBJECT  = "event_rating_object";
    /**
     * The two request codes let onActivityResult tell a review result from a scan result.
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;
    private static final int REQUEST_CODE_SCAN_OBJECT = 101;

    private EventPartners eventPartners;
    /**
     * Null until findReview finds a stored rating or the review screen returns one; the review
     * buttons pass it on as it is, so it can still be null then.
     */
    private EventRatings eventRatings;

    private Activity mActivity;
    private ImageView mExhibitorPhoto;
    private TextView mExhibitorName;
    private RatingBar  mExhibitorRatingBar;
    private TextView mExhibitorRatingCount;
    private TextView goToWebsiteButton;
    private TextView writeReviewButton;
    private TextView writeReviewInstallation;
    private LinearLayout layoutExhibitorReview;
    private LinearLayout layoutExhibitorButtons;
    private LinearLayout layoutInstallationButtons;
    private LinearLayout layoutBoothsDescription;
    private AppCompatRatingBar ratingBarReview;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewTimestamp;
    private TextView textViewReviewBody;
    private TextView textViewBoothsDescription;
    /**
     * Kept so onActivityResult can hide the scan item after a successful scan; null until
     * onCreateOptionsMenu has run.
     */
    private Menu menu;


    /**
     * Stays null if building the reference throws in onCreateView; findReview then does nothing
     * and the review block keeps its layout default.
     */
    private DatabaseReference exhibitorDatabaseRef;

    /**
     * Holds the latest review query so onStop can turn off the keepSynced that findReview turned
     * on.
     */
    private Query findReviewQuery;

    /**
     * A plain field that is not saved in the state bundle, so a newly created instance starts
     * false and counts the view again.
     */
    private boolean viewCounted;

    public ExhibitorDetailsFragment()
    {
        // Required empty public constructor
    }

    /**
     * Keeping the partner in the arguments bundle lets the system rebuild the fragment with the
     * same partner; onCreate reads it back under the same key.
     */
    public static ExhibitorDetailsFragment newInstance(EventPartners eventPartners)
    {
        ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, eventPartners);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            eventPartners = getArguments().getParcelable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);

        mActivity = getActivity();

        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        mExhibitorPhoto = view.findViewById(R.id.image_exhibitor_photo);
        mExhibitorName = view.findViewById(R.id.text_exhibitor_name);
        mExhibitorRatingBar = view.findViewById(R.id.rating_bar_exhibitor);
        mExhibitorRatingCount = view.findViewById(R.id.text_exhibitor_ratings_count);

        layoutExhibitorButtons = view.findViewById(R.id.layout_exhibitor_buttons);
        layoutInstallationButtons = view.findViewById(R.id.layout_installation_buttons);
        layoutBoothsDescription = view.findViewById(R.id.layout_booth_details);
        textViewBoothsDescription = view.findViewById(R.id.text_booths_description);

        if(this.eventPartners  != null) {
            // A null or empty description hides the whole booth details block, not just its text.
            if(this.eventPartners.getDescription() != null && this.eventPartners.getDescription().length() > 0){
                layoutBoothsDescription.setVisibility(View.VISIBLE);
                textViewBoothsDescription.setText(this.eventPartners.getDescription());
            } else {
                layoutBoothsDescription.setVisibility(View.GONE);
            }
            // The test is the trimmed type equal to "exhibitor" ignoring case, or the trimmed type
            // containing lower-case "exhibitor". For example, "Exhibitor " passes the first test
            // and "gold exhibitor" passes the second, but "EXHIBITOR BOOTH" fails both, since
            // contains is case-sensitive, and so gets the installation buttons.
            if(this.eventPartners.getType().trim().equalsIgnoreCase("exhibitor") || this.eventPartners.getType().trim().contains("exhibitor")){
                layoutExhibitorButtons.setVisibility(View.VISIBLE);
                layoutInstallationButtons.setVisibility(View.GONE);
            } else {
                layoutExhibitorButtons.setVisibility(View.GONE);
                layoutInstallationButtons.setVisibility(View.VISIBLE);
            }
        }

        mExhibitorName.setText(eventPartners.getName());
        mExhibitorRatingBar.setRating(eventPartners.getAverageRating().floatValue());
        // The count is wrapped in brackets, so 12 ratings shows as "(12)".
        mExhibitorRatingCount.setText("("+ eventPartners.getTotalRatingCount() + ")");

        // With no image URL the placeholder is set directly; with one, the placeholder is passed
        // to the loader as well.
        if(eventPartners.getImageUrl() != null)
        {
            Log.e(TAG,"Loads Image");

            UiUtil.loadImageCircle(mActivity,
                    eventPartners.getImageUrl(),
                    R.drawable.img_profile_placeholder,
                    mExhibitorPhoto);
        }
        else
        {
            mExhibitorPhoto.setImageResource(R.drawable.img_profile_placeholder);
        }

        goToWebsiteButton = view.findViewById(R.id.textview_go_to_website_button);
        layoutExhibitorReview = view.findViewById(R.id.layout_exhibitor_review);
        textViewReviewAuthor = view.findViewById(R.id.textview_review_author);
        textViewReviewTimestamp = view.findViewById(R.id.textview_review_timestamp);
        textViewReviewBody = view.findViewById(R.id.textview_review);
        ratingBarReview = view.findViewById(R.id.rating_bar_review);
        writeReviewButton = view.findViewById(R.id.textview_write_review_button);
        writeReviewInstallation = view.findViewById(R.id.textview_write_review_button_installation);




        // Any failure in getting the event or the reference is printed and swallowed, leaving
        // exhibitorDatabaseRef null.
        try
        {
            exhibitorDatabaseRef = DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both review buttons build the same intent from the partner key and the current
        // eventRatings; which one the user sees depends on the type check above.
        writeReviewInstallation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = WriteReviewActivity.newIntent(
                        mActivity,
                        false,
                        false,
                        true,
                        eventPartners.getKey(),
                        eventRatings);

                startActivityForResult(intent, REQUEST_CODE_WRITE_REVIEW);
            }
        });

        writeReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = WriteReviewActivity.newIntent(
                        mActivity,
                        false,
                        false,
                        true,
                        eventPartners.getKey(),
                        eventRatings);

                startActivityForResult(intent, REQUEST_CODE_WRITE_REVIEW);
            }
        });


        goToWebsiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-null, non-empty URL is opened; otherwise the user gets a toast.
                if (eventPartners.getWebsiteUrl() != null && eventPartners.getWebsiteUrl().length() > 0)
                {
                    openWebPage(eventPartners.getWebsiteUrl());
                }
                else
                {
                    ToastUtil.makeToast(mActivity, "Sorry, no link to website found");
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_scan_booth, menu);
        // Item 0 is taken as the scan entry from menu_scan_booth. It shows only when the trade
        // preference is on and the partner is not already marked scanned.
        if(menu != null && menu.getItem(0) != null){
            if(ConstantsHelper.getPrefsTradeXEnabled(mActivity)){
                if(eventPartners.getScanned()){
                    menu.getItem(0).setVisible(false);
                } else {
                    menu.getItem(0).setVisible(true);
                }
            } else {
                menu.getItem(0).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.item_scan_qr:
                // The result comes back to onActivityResult under REQUEST_CODE_SCAN_OBJECT.
                startActivityForResult(ScanQrWithToolbarActivity.newIntentBooth
                        (getContext(), 4, eventPartners.getKey()), REQUEST_CODE_SCAN_OBJECT);
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                // Returning false lets other handlers take menu items this fragment does not
                // handle.
                return false;
        }
        return true;
    }

    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // If no installed app can view the URL, nothing happens, rather than startActivity
        // throwing ActivityNotFoundException.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    /*
     * Lifecycle Methods
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // This runs on every start, including a return from the review or scan screen. Each return
        // reloads the review; the view is counted only once per fragment instance.
        findReview();
        if (!viewCounted) {
            viewCounted = true;
            runTransaction();
        }
    }

    @Override
    public void onStop()
    {
        // onStop comes before the next onStart, so the query that findReview will replace is
        // always unsynced first.
        if (findReviewQuery != null) {
            findReviewQuery.keepSynced(false);
        }
        super.onStop();
    }

    /**
     * Adds one to event-partners/<eventId>/<partnerKey>/views/android. Firebase may call
     * doTransaction more than once if the stored value changes while it runs, so the count is read
     * from currentData each time and not kept here. Failures, both thrown and reported in
     * onComplete, are ignored.
     */
    private void runTransaction(){
        DatabaseReference mQuery;
        try {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = firebaseDatabase.getReference();
            mQuery =  databaseReference.child("event-partners").child(ConstantsHelper.getPrefsEventId(mActivity)).child(eventPartners.getKey()).child("views").child("android");

            mQuery.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    // With no current data the transaction commits without a change.
                    if (currentData == null) {
                        return Transaction.success(currentData);
                    }
                    // A missing value counts as 0, so the first view stores 1 and a stored 41
                    // becomes 42; the cast expects the stored value to be a whole number.
                    long currentViews = 0;
                    if (currentData.getValue() != null) {
                        currentViews = (long) currentData.getValue();
                    }
                    currentViews = currentViews+ 1;
                    currentData.setValue(currentViews);
                    return Transaction.success(currentData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * Find Existing Review
     */
    private void hideReviewLayout()
    {
        // Have to run on UI thread since getting data from background thread (Firebase)
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                layoutExhibitorReview.setVisibility(LinearLayout.GONE);
            }
        });
    }

    private void showReviewLayout()
    {
        // Have to run on UI thread since getting data from background thread (Firebase)
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                layoutExhibitorReview.setVisibility(LinearLayout.VISIBLE);
                // The author line uses the current user's own names, since this block only shows
                // that user's review.
                String fullName = ConferenceApplication.getInstance().getCurrentUser().getFirstName() + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();

                // Each run of tabs, newlines or carriage returns becomes one space, so "Ann\n" and
                // "Lee" give "by Ann  Lee", with two spaces left after the newline is replaced.
                String logMessage = "by " + fullName.replaceAll("[\\t\\n\\r]+"," ");
                textViewReviewAuthor.setText(logMessage);

                // An empty review shows a blank body instead of the text from an earlier load.
                if(eventRatings.getReview().length() > 0)
                {
                    textViewReviewBody.setText(eventRatings.getReview());
                }
                else
                {
                    textViewReviewBody.setText("");
                }

                // longValue drops any fraction before it reaches the bar, so a stored 3.5 shows as
                // 3 stars.
                ratingBarReview.setRating(eventRatings.getRating().longValue());
            }
        });
    }


    /**
     * Reads <partnerKey>/<user uid> under the event's exhibitor ratings. keepSynced keeps that
     * path cached and fresh until onStop. The listener fires once, so later changes to the rating
     * do not reach this screen until the next start. A missing value hides the review block; a
     * present one is parsed into eventRatings and shown.
     */
    public void findReview()
    {
        if (exhibitorDatabaseRef != null) {
            findReviewQuery = exhibitorDatabaseRef.child(eventPartners.getKey())
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            findReviewQuery.keepSynced(true);

            findReviewQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        hideReviewLayout();
                    } else {
                        eventRatings = new EventRatings(dataSnapshot, eventPartners.getKey());
                        showReviewLayout();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read only logs, leaving the review block as it was.
                    Log.e("Speaker Rating", "DB Error Details: " + databaseError.getDetails());
                    Log.e("Speaker Rating", "DB Error Message: " + databaseError.getMessage());
                }
            });
        }
    }

    /*
     * Listen for Write Review callback
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "In onActivityResult(...)");

        // What request code are we responding to?
        if (requestCode == REQUEST_CODE_WRITE_REVIEW)
        {
            // Did Activity result OK?
            if(resultCode == Activity.RESULT_OK)
            {
                Log.i(TAG, "User updated review");

                if(data != null)
                {
                    if(data.getExtras() != null)
                    {
                        // The returned rating replaces whatever findReview loaded; a result
                        // without that extra hides the review block.
                        eventRatings = ((EventRatings) data.getExtras().getParcelable(EVENT_RATING_OBJECT));

                        if (eventRatings != null)
                        {
                            showReviewLayout();
                        }
                        else
                        {
                            hideReviewLayout();
                        }
                    }
                }
                else
                {
                    Log.i(TAG, "No filter data received");
                }
            }
            else
            {
                Log.i(TAG, "User did not update the filter list. Doing nothing");
            }
        } else if (requestCode == REQUEST_CODE_SCAN_OBJECT){
            Log.e(TAG,"User Scanned Object");
            if(resultCode == Activity.RESULT_OK)
            {
                Log.e(TAG,"Scanned Object Is Ok");
                // Hiding item 0 after a good scan matches onCreateOptionsMenu, which hides it for
                // partners already scanned.
                if(menu != null && menu.getItem(0) != null){
                    menu.getItem(0).setVisible(false);
                }
            }
        }
        else
        {
            // Other request codes go to the base class; an OK review result with no extras falls
            // through without any change.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
