/*
 * Shows a zoomable image of the event's activity area, loaded from a URI supplied at creation.
 * newInstance stores the URI as a string argument, and onCreate parses it back. onCreateView binds
 * the views, builds a Firebase Storage reference for the event's activity-area file, sets the
 * toolbar title and starts the image load. Picasso fits the image into the PhotoView, and its
 * callback either hides both the progress bar and the empty-state text or replaces the bar with
 * that text.
 */
package com.dorvanor.conference.pic.fragments.info;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Callback;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import uk.co.senab.photoview.PhotoView;

public class ActivityAreaFragment extends ThemedFragment {

    private static final String TAG = ActivityAreaFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the URI string and onCreate reads it back.
     */
    private static final String ARG_URI = "uri";

    private PhotoView mActivityAreaMapPhotoView;
    private TextView textViewEmptyStateText;
    private ProgressBar progressBar;
    private StorageReference activityAreaReference;
    private Uri activityAreaUri;

    public ActivityAreaFragment() {
    }

    /**
     * @return a new instance of ActivityAreaFragment
     */
    public static ActivityAreaFragment newInstance(Uri uri) {
        ActivityAreaFragment activityAreaFragment = new ActivityAreaFragment();
        Bundle args = new Bundle();
        // The Uri is stored as a string, and onCreate turns it back into a Uri with Uri.parse.
        args.putString(ARG_URI, uri.toString());
        activityAreaFragment.setArguments(args);
        return activityAreaFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, activityAreaUri stays null.
        if (args != null) {
            activityAreaUri = Uri.parse(args.getString(ARG_URI));
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_activity_area, container, false);

        mActivityAreaMapPhotoView = rootView.findViewById(R.id.photo_view_activity_area_map);
        textViewEmptyStateText = rootView.findViewById(R.id.textview_empty_state_text);
        progressBar = rootView.findViewById(R.id.progress_bar);

        // Any failure here, such as no event being set on the application, is printed and leaves
        // activityAreaReference null; the image still loads from activityAreaUri, not from this
        // reference.
        try {
            activityAreaReference = StorageHelper.getStorageRefForReadingActivityArea(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId()
            );
        } catch (Exception e) { e.printStackTrace(); }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_activity_area), false);

        // Display the activity area image
        getImageUri();

        return rootView;
    }

    private void getImageUri() {
        progressBar.setVisibility(View.VISIBLE);

        // fit() scales the image to the PhotoView's measured size, and centerInside() keeps the
        // whole image visible without cropping.
        ConferenceApplication.sPicasso.load(activityAreaUri).fit().centerInside().into(mActivityAreaMapPhotoView, new Callback() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "Image loading successful");

                try {
                    // getActivity() returns null once the fragment is detached; the resulting
                    // NullPointerException is caught, so a late callback does nothing.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewEmptyStateText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // On failure the progress bar is hidden and the empty-state text is shown.
            @Override
            public void onError(Exception e) {
                Log.d(TAG, "Image loading failed");
                progressBar.setVisibility(View.GONE);
                textViewEmptyStateText.setVisibility(View.VISIBLE);
            }
        });
    }
}
