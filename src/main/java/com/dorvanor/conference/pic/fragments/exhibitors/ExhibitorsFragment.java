/*
 * Hosts the exhibitors screen: it sets the toolbar title and puts an ExhibitorsListFragment,
 * created with true, into the layout's container as a child fragment. On every start it adds one
 * to a shared Android booth-views counter for the current event through a Firebase transaction.
 */
package com.dorvanor.conference.pic.fragments.exhibitors;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.ExhibitorsListPageAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.themed.ThemedFragment;

public class ExhibitorsFragment extends ThemedFragment
{

    private ExhibitorsListPageAdapter networkingListPageAdapter;

    private Activity mActivity;

    public ExhibitorsFragment()
    {
        // Required empty constructor
    }

    public static ExhibitorsFragment newInstance()
    {
        return new ExhibitorsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_exhibitors, container, false);
        mActivity = getActivity();

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_exhibitors), false);

        // replace swaps out any list already in the container, so a rebuilt view never stacks two
        // lists; the commit is applied later, not at once.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, ExhibitorsListFragment.newInstance(true)).commit();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This counts on every start, including a return from another screen, unlike the details
        // screen, which counts once per instance.
        runTransaction();
    }

    /**
     * Adds one to event-analytics/<eventId>/booth-views/android. A missing value counts as 0, so
     * the first start stores 1, and a stored 9 becomes 10. Firebase may call doTransaction again
     * if the value changes while it runs, so the count comes from currentData each time. The
     * result in onComplete is ignored, and unlike the details screen this path has no try/catch.
     */
    private void runTransaction(){
        DatabaseReference mQuery;
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = firebaseDatabase.getReference();
        mQuery =  databaseReference.child("event-analytics").child(ConstantsHelper.getPrefsEventId(mActivity)).child("booth-views").child("android");

        mQuery.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                if (currentData == null) {
                    return Transaction.success(currentData);
                }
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
    }
}
