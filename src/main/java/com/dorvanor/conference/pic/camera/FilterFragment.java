/*
 * Shows one filter as a pager page. The Filter arrives parceled in the fragment arguments, and the
 * view shows either its remote image or its bundled drawable, with a progress bar covering the
 * load.
 */
package com.dorvanor.conference.pic.camera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;

public class FilterFragment extends Fragment {
    /**
     * Arguments key under which newInstance stores the whole parceled Filter, not only a drawable
     * id.
     */
    public static final String DRAWABLE_ID = "drawableId";
    public ImageView imageView;
    private Filter filter;
    private Activity mActivity;
    private ProgressBar progressBar;

    public static FilterFragment newInstance(Filter filter) {
        FilterFragment f = new FilterFragment();
        Bundle args = new Bundle();
        args.putParcelable(DRAWABLE_ID, filter);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the Filter that newInstance parceled, so a recreated fragment shows the same
        // filter.
        filter = getArguments().getParcelable(DRAWABLE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_image_pager, container, false);
        imageView = rootView.findViewById(R.id.image);
        progressBar = rootView.findViewById(R.id.progress_bar);

        // A null or empty url falls back to the bundled drawable resource in drawableId and hides
        // the spinner at once, since nothing loads asynchronously.
        if (filter.getUrl() == null ||
                (filter.getUrl() != null && filter.getUrl().isEmpty())) {
            imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, filter.getDrawableId()));
            progressBar.setVisibility(View.GONE);
            return rootView;
        }
        // Otherwise the shared Picasso instance fetches the url, scaled to fit the view. Either
        // outcome hides the spinner, so a failed load leaves an empty image rather than a spinning
        // one.
        ConferenceApplication.sPicasso.load(filter.getUrl()).fit().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
            }
        });
        return rootView;
    }
}
