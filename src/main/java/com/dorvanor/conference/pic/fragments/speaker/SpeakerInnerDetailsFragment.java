/*
 * Shows the biography of the Speaker passed as an argument and sets up one button. When the
 * speaker has at least one session id, the button opens SpeakerSessionsListFragment for that
 * speaker; otherwise it shows a toast.
 */
package com.dorvanor.conference.pic.fragments.speaker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.themed.ThemedFragment;

public class SpeakerInnerDetailsFragment extends ThemedFragment {

    /**
     * Same key string as the parent fragment but a separate constant; newInstance and onCreate
     * here must agree on it.
     */
    private static final String SPEAKER_TAG = "speaker_object";

    private Speaker speaker;
    /**
     * Captured in onCreateView and used only by the toast; the navigation listener calls
     * getActivity() at click time instead.
     */
    private Activity mActivity;

    public static SpeakerInnerDetailsFragment newInstance(Speaker speaker) {
        SpeakerInnerDetailsFragment speakerInnerDetailsFragment = new SpeakerInnerDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(SPEAKER_TAG, speaker);
        speakerInnerDetailsFragment.setArguments(bundle);

        return speakerInnerDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_speaker_inner_details, container, false);

        mActivity = getActivity();

        TextView goToSessionButton = (TextView)view.findViewById(R.id.textview_go_to_session_button);
        TextView biographyText = (TextView)view.findViewById(R.id.textview_speaker_biography);

        // With no arguments the speaker is null, so the biography stays empty and the button gets
        // no listener.
        if (speaker != null) {
            biographyText.setText(speaker.getBiography());

            // A null or empty session map takes the toast path, so the list fragment only ever
            // opens for a speaker with at least one session.
            if (speaker.getSessionIdList() != null && speaker.getSessionIdList().size() > 0) {
                goToSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentNavigationHelper.changeFragment(getActivity(), SpeakerSessionsListFragment.newInstance(speaker));
                    }
                });
            } else {
                goToSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToastUtil.makeToast(mActivity, "Sorry, this speaker has no sessions");
                    }
                });
            }
        }

        return view;
    }
}
