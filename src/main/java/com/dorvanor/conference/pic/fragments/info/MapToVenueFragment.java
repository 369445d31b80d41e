/*
 * Shows the conference venue as a pinned marker on an embedded map, with its address, and offers a
 * bottom sheet of navigation apps for directions. onCreateView reads the shared Event from the
 * application object, fills in the address and asks the MapView for its map asynchronously;
 * onMapReady then adds the marker and zooms in. Each lifecycle callback is passed on to the
 * MapView, which needs these calls to render and keep its state. onResume rebuilds the directions
 * sheet every time, so its buttons match the apps installed at that moment.
 */
package com.dorvanor.conference.pic.fragments.info;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;

public class MapToVenueFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = "MapToVenueFragment";
    /**
     * Created in setupGetDirectionsOptionsDialog and replaced on every onResume, so it is null
     * until the first resume; the click listener and onDestroyView read it.
     */
    private BottomSheetDialog mGetDirectionsOptionsBottomSheetDialog;
    private GoogleMap mMap;
    private Event mEvent;

    private MapView mVenueMapView;
    private TextView mVenueAddressText;
    private Button mGetDirectionsButton;

    public MapToVenueFragment() {
        // Required empty public constructor
    }

    public static MapToVenueFragment newInstance() {
        return new MapToVenueFragment();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string
                        .label_map_to_venue),

                false);
        // Assigned before getMapAsync below, so onMapReady and the sheet's button listeners can
        // read the event's name, address and coordinates.
        mEvent = ConferenceApplication.getInstance().getEvent();
        Log.d(TAG, "Event details: " + mEvent.toString());
        View fragmentView = inflater.inflate(R.layout.fragment_map_to_venue, container, false);
        mVenueMapView = fragmentView.findViewById(R.id.map_venue);
        mVenueAddressText = fragmentView.findViewById(R.id.text_venue_address);
        mVenueAddressText.setText(mEvent.getEventAddress());
        mGetDirectionsButton = fragmentView.findViewById(R.id.button_get_directions);
        mGetDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same two checks decide which buttons setupGetDirectionsOptionsDialog leaves
                // visible; when neither app is found, a toast is shown instead of an empty sheet.
                if (isGoogleMapsInstalled() || isWazeInstalled()) {
                    mGetDirectionsOptionsBottomSheetDialog.show();
                } else {
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string
                                .  message_no_get_directions_app));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        // The MapView has to receive onCreate, with the saved state, before getMapAsync or any
        // other lifecycle call is forwarded to it.
        mVenueMapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mVenueMapView.getMapAsync(this);

        return fragmentView;
    }

    /**
     * Opens the URL in any activity that handles ACTION_VIEW; checking resolveActivity first
     * avoids an ActivityNotFoundException, and the call does nothing when no handler exists.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mVenueMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVenueMapView.onResume();
        // The field is overwritten on the next line, so a sheet still showing is dismissed first;
        // otherwise the old dialog would stay on screen with no remaining reference to close it.
        if (mGetDirectionsOptionsBottomSheetDialog != null && mGetDirectionsOptionsBottomSheetDialog.isShowing()) {
            mGetDirectionsOptionsBottomSheetDialog.dismiss();
        }
        setupGetDirectionsOptionsDialog();

    }

    @Override
    public void onPause() {
        super.onPause();
        mVenueMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mVenueMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mVenueMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mVenueMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view destroyed before any onResume; dismissing keeps the dialog
        // window from outliving the fragment's view.
        if (mGetDirectionsOptionsBottomSheetDialog != null) {
            mGetDirectionsOptionsBottomSheetDialog.dismiss();
        }
        mVenueMapView.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The same coordinates place the marker and centre the camera below.
        LatLng latLng = new LatLng(mEvent.getEventLatitude(), mEvent.getEventLongitude());
        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(mEvent.getEventName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_pin)));
        // Zoom in, animating the camera (15 = streets level zoom)
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * The waze: URI here is only used to see whether any installed app handles that scheme; its
     * coordinates are never used for navigation.
     */
    private boolean isWazeInstalled() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=100" +
                ".43,100.43&navigate=yes"));
        return intent.resolveActivity(getActivity().getPackageManager()) != null;
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which maps to
     * false; flag 0 asks for no extra metadata.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps" +
                    ".maps" +
                    "", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a fresh cancelable sheet and hides each button whose app is not installed, so only
     * launchable choices remain.
     */
    private void setupGetDirectionsOptionsDialog() {
        mGetDirectionsOptionsBottomSheetDialog = new BottomSheetDialog(getContext());
        mGetDirectionsOptionsBottomSheetDialog.setCancelable(true);
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout
                .dialog_get_directions, null, false);
        Button googleMapsButton = sheetView.findViewById(R.id.button_google_maps);
        if (isGoogleMapsInstalled()) {
            googleMapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mGetDirectionsOptionsBottomSheetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url = "http://maps.google" +
                            ".com/maps?q=loc:" +
                            mEvent
                                    .getEventLatitude
                                            () +
                            "," + mEvent
                            .getEventLongitude
                                    () + " (" + mEvent.getEventAddress() + ")";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
        } else {
            googleMapsButton.setVisibility(View.GONE);
        }
        Button wazeButton = sheetView.findViewById(R.id.button_waze);
        if (isWazeInstalled()) {
            wazeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mGetDirectionsOptionsBottomSheetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url = "waze://?ll=" +
                            mEvent
                                    .getEventLatitude
                                            ()
                            +
                            "," + mEvent
                            .getEventLongitude
                                    () + "&navigate=yes";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Re-resolving at click time covers the app being removed after the sheet was
                    // built; in that case the click only logs.
                    if (intent.resolveActivity(getActivity().getPackageManager()) !=
                            null) {
                        startActivity(intent);
                    } else {
                        Log.d(TAG, "No Intent available to handle action");
                    }
                }
            });
        } else {
            wazeButton.setVisibility(View.GONE);
        }
        // The content view is set once both buttons have been wired or hidden.
        mGetDirectionsOptionsBottomSheetDialog.setContentView(sheetView);
    }


}
