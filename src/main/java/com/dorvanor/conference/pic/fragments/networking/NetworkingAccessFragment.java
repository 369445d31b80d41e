/*
 * Shows the networking entry screen, a layout with one button, and sets the toolbar title to the
 * networking label each time the view is created. When the host is DashboardActivity, a tap on the
 * button asks the host to replace this screen with a new NetworkingInfoShareFragment, registered
 * under that fragment's TAG.
 */
package com.dorvanor.conference.pic.fragments.networking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.themed.ThemedFragment;

/**
 * Entry screen of the networking feature; its button leads on to sharing the user's networking info.
 */
public class NetworkingAccessFragment extends ThemedFragment {

    public NetworkingAccessFragment() {
    }

    /**
     * Attaches an empty Bundle, so getArguments() is non-null in onCreate even though no values
     * are stored.
     */
    public static NetworkingAccessFragment newInstance() {
        NetworkingAccessFragment fragment = new NetworkingAccessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_networking_access, container, false);

        Button button = (Button) view.findViewById(R.id.button_network_access);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Under any other host the tap does nothing; the check also keeps the cast below
                // from throwing ClassCastException.
                if (getActivity() instanceof DashboardActivity) {
                    NetworkingInfoShareFragment fragment = NetworkingInfoShareFragment.newInstance();
                    ((DashboardActivity) getActivity()).changeFragment(fragment, NetworkingInfoShareFragment.TAG, false);
                }
            }
        });

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);

        return view;
    }

}
