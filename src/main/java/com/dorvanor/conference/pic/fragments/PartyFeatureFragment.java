/*
 * Runs a flashing screen that switches the root layout between white and black while the event's
 * party flag is true. onCreateView takes the flag's first value from the application's cached
 * event and shows a health warning dialog. Continue starts flashing if the flag is on and attaches
 * a database listener that then starts or stops flashing as the flag changes; Cancel only shows
 * the placeholder and attaches nothing. The loop is a Handler that reposts blinkRunnable after
 * each colour change; onStop removes it and the listener, and onStart reattaches the listener.
 */
package com.dorvanor.conference.pic.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.views.NegativeCustomDialog;

public class PartyFeatureFragment extends Fragment implements NegativeCustomDialog.NegativeCustomDialogCallbacks {
    private RelativeLayout rootLayout;
    private TextView textViewPlaceholder;
    private DatabaseReference eventDatabaseReference;
    private Query partyFeatureQuery;
    /**
     * Created on the first Continue press; while it is null, onStart attaches nothing.
     */
    private ValueEventListener childEventListener;
    private Activity mActivity;
    private boolean isFromStop = false;
    private int mCurrentBrightness = 0;
    private Handler mHandler;
    /**
     * Starts as the cached event's value and is then overwritten by each Boolean the listener
     * receives.
     */
    private Boolean isPartyFeatureOn = false;
    /**
     * Colour last painted; it starts true, so the first tick paints black.
     */
    private Boolean isWhite = true;
    private NegativeCustomDialog healthHazardWarningDialog;
    private Boolean hasCheckedSettings = false;


    /**
     * Delay in milliseconds between colour changes. At 100 ms per colour, a full white-black cycle
     * takes 200 ms, about five flashes a second.
     */
    private static int SPLASH_TIME_OUT =100;
    /**
     * Each run flips the colour, and the method it calls reposts this runnable, so the loop keeps
     * going until removeCallbacks is called on mHandler.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isWhite) {
                Log.e("TAG", "INCREASE BRIGHTNESS");
                increaseBrightness();
            } else {
                Log.e("TAG", "Decrease Brightness");
                decreaseBrightness();
            }
        }
    };

    public static PartyFeatureFragment newInstance() {
        PartyFeatureFragment fragment = new PartyFeatureFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PartyFeatureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_party_feature, container, false);

        mActivity = getActivity();

        rootLayout = (RelativeLayout) view.findViewById(R.id.layout_party_feature);
        textViewPlaceholder = (TextView) view.findViewById(R.id.textview_placeholder);
        textViewPlaceholder.setVisibility(View.GONE);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Party", false);

        // The flag listener is later attached to the is_party_feature_enabled child of this
        // reference.
        eventDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));

        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            isPartyFeatureOn = ConferenceApplication.getInstance().getEvent().getEventIsPartyFeatureEnabled();
        }


        // The fragment implements the dialog's callback interface, so the two buttons land in
        // onNegativePressed and onPositivePressed. The dialog is shown on every view creation.
        healthHazardWarningDialog = NegativeCustomDialog.newInstance("Warning", "Page may contain intense flashing lights which may trigger health issues on photo-sensitivity.", getString(R.string.label_cancel), "Continue");
        healthHazardWarningDialog.show(getChildFragmentManager(), healthHazardWarningDialog.getTag());
        return view;
    }

    private void readyEventListener() {
        childEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Values that are missing or not Boolean are ignored, leaving the current flag and
                // loop unchanged.
                if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof Boolean) {
                    isPartyFeatureOn = (Boolean) dataSnapshot.getValue();

                    if (isPartyFeatureOn) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewPlaceholder.setVisibility(View.GONE);
                                // Removing pending callbacks before reposting keeps a single chain
                                // alive; two chains would each flip the colour and double the
                                // toggle rate.
                                if (mHandler == null) {
                                    mHandler = new Handler();
                                    mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
                                } else {
                                    if (blinkRunnable != null) {
                                        mHandler.removeCallbacks(blinkRunnable);
                                        mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
                                    }
                                }
                            }
                        });


                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewPlaceholder.setVisibility(View.VISIBLE);
                                // Resets to white so the screen is not left black when the flag
                                // turns off mid-cycle.
                                rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_white));
                            }
                        });

                        // Only stops the loop; a handler created here stays idle until the flag
                        // turns on again and posts the runnable.
                        if (mHandler == null) {
                            mHandler = new Handler();
                        } else {
                            if (blinkRunnable != null) {
                                mHandler.removeCallbacks(blinkRunnable);
                            }
                        }
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("DS", databaseError.getMessage());
                Log.e("DS", databaseError.getDetails());
            }
        };


        // The query is built on the first call and reused later; the listener just created is the
        // one attached.
        if (partyFeatureQuery != null) {
            partyFeatureQuery.removeEventListener(childEventListener);
            partyFeatureQuery.addValueEventListener(childEventListener);
        } else {
            partyFeatureQuery = eventDatabaseReference.child("is_party_feature_enabled");
            partyFeatureQuery.addValueEventListener(childEventListener);

        }
    }

    @Override
    public void onNegativePressed() {
        textViewPlaceholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPositivePressed() {
        // If the flag is already on, flashing starts at once. If it is off, the placeholder shows.
        // Either way the listener then follows the flag, starting and stopping the flashing.
        if (isPartyFeatureOn) {
            textViewPlaceholder.setVisibility(View.GONE);
            mHandler = new Handler();
            mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
        } else {
            textViewPlaceholder.setVisibility(View.VISIBLE);
        }
        readyEventListener();
    }


    /**
     * Paints the background white and schedules the next tick; the system brightness setting is
     * not touched.
     */
    private void increaseBrightness() {
        Log.e("TAG", "Change to White");
        isWhite = true;
        rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_white));
        mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
    }

    /**
     * Paints the background black and schedules the next tick, so the next run goes back to white.
     */
    private void decreaseBrightness() {
        isWhite = false;
        rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_black));
        mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);

    }

    private void getDefaultBrightness() {
        try {
            // Reads the system brightness setting into mCurrentBrightness. If the setting is
            // missing, the exception is printed and the field keeps its previous value, 0 at
            // first.
            mCurrentBrightness = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void requestWriteSettingsPermission() {
        // Opens the system screen where the user grants this app permission to modify system
        // settings, addressed by its package URI, using request code 200, and records that the
        // check was made.
        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        startActivityForResult(permissionIntent, 200);
        hasCheckedSettings = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the loop, closes the warning dialog if it is showing, and detaches the database
        // listener. onStart reattaches the listener, and flashing resumes only through the dialog
        // or the listener.
        if (mHandler != null) {
            isFromStop = true;
            mHandler.removeCallbacks(blinkRunnable);
        }

        if (healthHazardWarningDialog != null && healthHazardWarningDialog.isAdded() && healthHazardWarningDialog.isVisible()) {
            healthHazardWarningDialog.dismiss();
        }

        if (partyFeatureQuery != null && childEventListener != null) {
            partyFeatureQuery.removeEventListener(childEventListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattaches only if an earlier Continue press created a listener. A Firebase value
        // listener's first callback delivers the current flag, which restarts flashing if it is
        // on.
        if (partyFeatureQuery != null && childEventListener != null) {
            partyFeatureQuery.addValueEventListener(childEventListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
