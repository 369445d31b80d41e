/*
 * Shows the current event's FAQs in a vertical list. onCreate gets a FaqViewModel and initialises
 * it with a FaqRepository built from the event id stored in preferences. onCreateView inflates the
 * layout and connects a FaqAdapter to the RecyclerView. Each onStart shows the progress bar and
 * observes the view model's FAQ list; the first delivery hides the bar and either passes a
 * non-empty list to the adapter or shows a toast. onStop removes observers for the same owner, and
 * the view model must be initialised in onCreate before onStart runs.
 */
package com.dorvanor.conference.pic.fragments.faq;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.faq.FaqAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Faq;
import com.dorvanor.conference.pic.repositories.FaqRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.FaqViewModel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for viewing FAQs
 */

public class FaqFragment extends ThemedFragment {

    private static final String TAG = FaqFragment.class.getSimpleName();

    /**
     * Empty list handed to the adapter when it is built, so the RecyclerView has something to bind
     * before data arrives; FAQs from the view model go to the adapter's setData, not into this
     * list.
     */
    private ArrayList<Faq> mFaqArrayList;
    private Activity mActivity;
    private FaqAdapter mFaqAdapter;
    private RecyclerView mFaqRecyclerView;
    private ProgressBar mProgressBar;

    /**
     * Set to the fragment itself in onCreateView; onStart observes with it and onStop removes
     * observers for it, so both calls use the same owner.
     */
    private LifecycleOwner lifecycleOwner;
    private FaqViewModel faqViewModel;
    private FragmentActivity fragmentActivity;

    public FaqFragment() {
        mFaqArrayList = new ArrayList<>();
    }

    /**
     * Method that creates a new instance of the FaqsFragment
     *
     * @return newly created FaqFragment
     */
    public static FaqFragment newInstance() {
        return new FaqFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentActivity = getActivity();

        // Get the ViewModel
        faqViewModel = ViewModelHelper.getViewModelProvider(fragmentActivity, null).get(FaqViewModel.class);

        // Initialize the repository
        faqViewModel.init(
                new FaqRepository(
                        ConstantsHelper.getPrefsEventId(fragmentActivity)));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        // AppCompat applies this switch to the whole process, and it is set before the list rows
        // are created so they can load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        lifecycleOwner = this;

        // Layout references
        mFaqRecyclerView = rootView.findViewById(R.id.recycler_view_faq);
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_faqs), false);

        // Create the adapter to convert the array to views
        mActivity = getActivity();
        mFaqAdapter = new FaqAdapter(mThemeUtil, mActivity, mFaqArrayList);

        // Create the layout manager for this RecyclerView and sets it to the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mFaqRecyclerView.setLayoutManager(layoutManager);
        mFaqRecyclerView.setAdapter(mFaqAdapter);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        mProgressBar.setVisibility(View.VISIBLE);

        // A new observer is registered on every start, and onStop removes observers for this
        // owner, so each visible period has its own registration.
        faqViewModel.getFaqList().observe(lifecycleOwner, new Observer<List<Faq>>() {

            @Override
            public void onChanged(@Nullable List<Faq> faqList) {
                Log.d(TAG, "onChanged called");
                // Hidden on every delivery, whether the list is full, empty or null.
                mProgressBar.setVisibility(View.GONE);

                if (faqList != null) {
                    Log.d(TAG, "FAQs found: " + faqList.toString());

                    if (faqList.size() > 0) {
                        // A list of three FAQs replaces the adapter's data; an empty or null list
                        // leaves the adapter's previous contents in place and only shows a toast.
                        mFaqAdapter.setData((ArrayList<Faq>) faqList);
                    } else {
                        Log.d(TAG, "FAQs for this event is empty");
                        UiUtil.showToastMessage(
                                fragmentActivity,
                                "Sorry, no Faqs found");
                    }
                } else {
                    Log.d(TAG, "There are no FAQs for this event");
                    UiUtil.showToastMessage(
                            fragmentActivity,
                            "Sorry, no Faqs found");
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Guards against either field not having been set when the fragment stops.
        if (lifecycleOwner != null && faqViewModel != null) {
            faqViewModel.removeObservers(lifecycleOwner);
        }
    }
}
