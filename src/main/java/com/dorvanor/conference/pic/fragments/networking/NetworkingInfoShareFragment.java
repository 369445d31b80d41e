/*
 * Lets the signed-in attendee choose which contact details and social accounts to share for event
 * networking, and saves that choice under the event's participant record in Firebase. Switch
 * listeners edit the EventNetworking object held by the fragment's currentUser. A social switch
 * whose account is not linked yet stays off and starts that service's login instead. Each login
 * path (Facebook, Twitter, LinkedIn, Instagram) ends in updateUserSocialMediaFields, which writes
 * the linked id to the user's record, while the save menu item calls activateNetworking to write
 * the sharing flags. Login results come back through onActivityResult, which hands them to every
 * SDK and handles the Instagram request itself.
 */
package com.dorvanor.conference.pic.fragments.networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.instagram.InstagramProfile;
import com.dorvanor.conference.pic.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.pic.models.EventNetworking;
import com.dorvanor.conference.pic.models.FacebookUser;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.socialmediamodels.LinkedInUserProfile;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

public class NetworkingInfoShareFragment extends ThemedFragment {
    /**
     * Request code for the Instagram web login started by linkInstagram; onActivityResult matches
     * on it to read the returned profile.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;
    public static final String TAG = "NetworkingInfoShareFragment";

    private Activity mActivity;
    private CoordinatorLayout coordinatorLayout;
    private User currentUser;
    private DatabaseReference eventParticipantsDatabaseReference;
    /**
     * Receives Facebook login results, but only because onActivityResult forwards every activity
     * result to it.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Never added to the layout; the Twitter switch triggers it with callOnClick, and its callback
     * stores the screen name.
     */
    private TwitterLoginButton mTwitterLoginButton;
    /**
     * Shown by activateNetworking and dismissed by that method's callbacks or by onStop, so it
     * does not stay up once the fragment is no longer visible.
     */
    private ProgressDialog progressDialog;

    private SwitchCompat switchCompatEmail;
    private SwitchCompat switchCompatContactNumber;
    private SwitchCompat switchCompatFacebook;
    private SwitchCompat switchCompatTwitter;
    private SwitchCompat switchCompatLinkedIn;
    private SwitchCompat switchCompatInstagram;

    public static NetworkingInfoShareFragment newInstance() {
        return new NetworkingInfoShareFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_networking_info_share, container, false);
        // Without this the save item from onCreateOptionsMenu never appears, and
        // activateNetworking cannot be reached.
        setHasOptionsMenu(true);
        mActivity = getActivity();
        coordinatorLayout = (CoordinatorLayout) inflatedView.findViewById(R.id.fragment_coordinator_layout);
        progressDialog = UiUtil.initializeProgressDialog(getContext(), "Activating Networking Feature");

        //Initial Setup
        currentUser = new User(ConferenceApplication.getInstance().getCurrentUser());
        switchCompatEmail = (SwitchCompat) inflatedView.findViewById(R.id.switch_email);
        switchCompatContactNumber = (SwitchCompat) inflatedView.findViewById(R.id.switch_contact_number);
        switchCompatFacebook = (SwitchCompat) inflatedView.findViewById(R.id.switch_facebook);
        switchCompatTwitter = (SwitchCompat) inflatedView.findViewById(R.id.switch_twitter);
        switchCompatLinkedIn = (SwitchCompat) inflatedView.findViewById(R.id.switch_linked_in);
        switchCompatInstagram = (SwitchCompat) inflatedView.findViewById(R.id.switch_instagram);
        // If any part of this lookup throws, for example when no event is set, the reference stays
        // null and activateNetworking later reports an error instead of writing.
        try {
            eventParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(),
                getString(R.string.label_networking), false);
        // The starting states are set before setListeners attaches the listeners, so these
        // setChecked calls neither write flags nor open a login flow.
        setInitialSwitch();
        setListeners();
        // Runs before the user can touch a switch, so mTwitterLoginButton and the Facebook
        // callback manager exist by the time a listener or onActivityResult needs them.
        setupSocialMediaVariables();
        return inflatedView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the save dialog from outliving the visible fragment when a write
        // is still pending.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Leaves currentUser with a non-null EventNetworking in every branch, which activateNetworking
     * relies on when it calls toWriteNetworking.
     */
    private void setInitialSwitch() {
        if (currentUser.getEventNetworking() != null) { //Networking settings already exist
            // Email and contact number are forced on whatever was saved before, so both switches
            // start checked and the stored flags match them.
            currentUser.getEventNetworking().setWillShowContactNumber(true);
            currentUser.getEventNetworking().setWillShowEmail(true);

            switchCompatEmail.setChecked(true);
            switchCompatContactNumber.setChecked(true);
            // Social switches mirror the saved flags as they are, without checking whether an
            // account is still linked.
            switchCompatInstagram.setChecked(currentUser.getEventNetworking().getWillShowInstagram());
            switchCompatFacebook.setChecked(currentUser.getEventNetworking().getWillShowFacebook());
            switchCompatTwitter.setChecked(currentUser.getEventNetworking().getWillShowTwitter());
            switchCompatLinkedIn.setChecked(currentUser.getEventNetworking().getWillShowLinkedIn());
        } else { //Environment not yet setup
            if (currentUser.getEventNetworking() != null) { //Will show contact info must always be true
                currentUser.getEventNetworking().setWillShowContactNumber(true);
                currentUser.getEventNetworking().setWillShowEmail(true);
            } else {
                // A first-time setup gets a fresh EventNetworking with only the two contact flags
                // set; every social switch below starts off.
                EventNetworking eventNetworking = new EventNetworking();
                currentUser.setEventNetworking(eventNetworking);
                currentUser.getEventNetworking().setWillShowEmail(true);
                currentUser.getEventNetworking().setWillShowContactNumber(true);
            }

            //Set switches
            switchCompatEmail.setChecked(true);
            switchCompatContactNumber.setChecked(true);
            switchCompatLinkedIn.setChecked(false);
            switchCompatInstagram.setChecked(false);
            switchCompatFacebook.setChecked(false);
            switchCompatTwitter.setChecked(false);
            switchCompatLinkedIn.setChecked(false);
        }
    }

    /**
     * Each listener creates an EventNetworking first if none exists, so a flag always has an
     * object to go into before it is set.
     */
    private void setListeners() {
        //Update switch states
        switchCompatEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Example: contact number is already off and the user turns email off. b is false and
            // contact number is unchecked, so contact number is set checked; that fires its own
            // listener with true and stores willShowContactNumber true. A toggle therefore cannot
            // leave both off.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentUser.getEventNetworking() != null) {
                    currentUser.getEventNetworking().setWillShowEmail(b);
                } else {
                    EventNetworking eventNetworking = new EventNetworking();
                    currentUser.setEventNetworking(eventNetworking);
                    currentUser.getEventNetworking().setWillShowEmail(b);
                }

                //Contact number cannot be off at the same time email is off as well
                if (!b && !switchCompatContactNumber.isChecked())
                    switchCompatContactNumber.setChecked(true);
            }
        });

        switchCompatContactNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Mirror of the email rule: turning contact number off while email is off turns email
            // back on through its listener.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentUser.getEventNetworking() != null) {
                    currentUser.getEventNetworking().setWillShowContactNumber(b);
                } else {
                    EventNetworking eventNetworking = new EventNetworking();
                    currentUser.setEventNetworking(eventNetworking);
                    currentUser.getEventNetworking().setWillShowContactNumber(b);
                }

                //Email cannot be off at the same time contact number is off as well
                if (!b && !switchCompatEmail.isChecked())
                    switchCompatEmail.setChecked(true);
            }
        });

        switchCompatLinkedIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // A LinkedIn account counts as linked when linkedinId is non-null and non-empty.
            // Without one, turning the switch on is undone at once and the LinkedIn login starts;
            // setChecked(false) re-enters this listener with b false, which does nothing when no
            // id is stored. After a successful link the switch is still off, so the user must
            // toggle it again to share.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentUser.getLinkedinId() != null && currentUser.getLinkedinId().length() > 0) {
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowLinkedIn(b);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowLinkedIn(b);
                    }
                } else { //Id does not exist
                    if (b) { //Turning switch on will make the user link his or her LinkedIn account
                        compoundButton.setChecked(false);
                        linkLinkedIn();
                    }
                }
            }

        });

        switchCompatFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same pattern as LinkedIn, keyed on facebookId: a linked account only records the
            // flag, otherwise turning it on reverts the switch and starts the Facebook login.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentUser.getFacebookId() != null && currentUser.getFacebookId().length() > 0) {
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowFacebook(b);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowFacebook(b);
                    }
                } else { //Id does not exist
                    if (b) { //Turning switch on will make the user link his or her facebook account
                        compoundButton.setChecked(false);
                        linkFacebook();
                    }
                }
            }
        });

        switchCompatTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same pattern keyed on the Twitter screen name; the login is started through the
            // hidden button's click, whose callback is set in setupSocialMediaVariables.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentUser.getTwitterScreenName() != null && currentUser.getTwitterScreenName().length() > 0) {
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowTwitter(b);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowTwitter(b);
                    }
                } else { //Id does not exist
                    if (b) { //Turning switch on will make the user link his or her Twitter account
                        compoundButton.setChecked(false);
                        mTwitterLoginButton.callOnClick();
                    }
                }
            }
        });

        switchCompatInstagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same pattern keyed on the Instagram username; linking goes through a web login
            // activity whose result arrives in onActivityResult.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentUser.getInstagramUsername() != null && currentUser.getInstagramUsername().length() > 0) {
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowInstagram(b);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowInstagram(b);
                    }
                } else { //Id does not exist
                    if (b) { //Turning switch on will make the user link his or her Instagram account
                        compoundButton.setChecked(false);
                        linkInstagram();
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the save item that onOptionsItemSelected turns into a call to activateNetworking.
        inflater.inflate(R.menu.menu_save_networking, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true only for the save item; any other id returns false so the host activity or
        // other fragments may handle it.
        switch (id) {
            case R.id.item_save_networking:
                activateNetworking();
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                return false;
        }

        return true;
    }

    /**
     * Writes the sharing flags to the participant node for the signed-in uid under the child
     * "networking", using the toWriteNetworking form of currentUser's EventNetworking.
     */
    private void activateNetworking() {
        // The dialog is shown through runOnUiThread; every path below dismisses it the same way,
        // whatever thread its callback arrives on.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

        // Null when the lookup in onCreateView threw; the else branch then reports an error
        // without writing.
        if (eventParticipantsDatabaseReference != null) {
            eventParticipantsDatabaseReference
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("networking")
                    .setValue(currentUser.getEventNetworking().toWriteNetworking())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Dismissal sits in a try so that a failing dismiss still lets the
                            // error toast appear.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ToastUtil.makeToast(mActivity, "Error Occurred");
                                }
                            });

                            Log.e(TAG, "Logging write exception", e);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        // The application's user gets the new networking settings only here, after
                        // the write succeeds, so a failed save leaves it with its earlier
                        // settings.
                        @Override
                        public void onSuccess(Void aVoid) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ToastUtil.makeToast(mActivity, "Successfully activated networking");
                                }
                            });

                            //Update local variables after update to firebase is successful
                            ConferenceApplication.getInstance().getCurrentUser().setEventNetworking(currentUser.getEventNetworking());

                            //Check the current activity and fragment will be set according to it
                            if (mActivity instanceof DashboardActivity) {
                                // Only a DashboardActivity host shows the points snackbar and
                                // moves on to NetworkingFragment; any other host stays on this
                                // screen after the toast.
                                NetworkingFragment networkingFragment = NetworkingFragment.newInstance();

                                ((DashboardActivity) mActivity).showSnackbar("You have earned 20 points!");
                                ((DashboardActivity) mActivity).changeFragment(networkingFragment, networkingFragment.getTag(), false);
                            }
                        }
                    });
        } else {
            // No write is attempted, so the dialog is dismissed right away with a generic error
            // toast.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastUtil.makeToast(mActivity, "Error Occurred");
                }
            });
        }
    }

    /**
     * Creates the Facebook callback manager and the off-screen Twitter login button with its
     * result callback; the Facebook callback itself is registered in linkFacebook.
     */
    private void setupSocialMediaVariables() {
        //Set up with facebook first
        mFacebookCallbackManager = CallbackManager.Factory.create();

        //Set up with twitter after
        mTwitterLoginButton = new TwitterLoginButton(getContext());
        // On success the screen name becomes the Twitter link and is persisted through
        // updateUserSocialMediaFields.
        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");
                if (result.data != null) {
                    Log.i(TAG, "Received data:\n" + result.data.getUserName() + "\n" + result.data.getUserId());
                    // Only the screen name is kept; the active session is cleared afterwards in
                    // either branch, so no Twitter login is held once linking ends.
                    currentUser.setTwitterScreenName(result.data.getUserName());
                    updateUserSocialMediaFields();
                } else {
                    Log.w(TAG, "Result data is null");
                }

                //Clear active session
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException e) {
                // A failed login is only logged; the Twitter switch stays off because its listener
                // already reverted it.
                Log.e(TAG, "Twitter login failed", e);
            }
        });
    }

    /**
     * Starts the login first and then registers the callback; the result reaches it later through
     * onActivityResult, so the callback is in place by then.
     */
    private void linkFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile"));

        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());

                //Retrieve user data
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // An error response is only logged with its code; no Facebook id
                                // is stored and the switch stays off.
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    Log.e(TAG, "Error code received: " + error.getErrorCode());
                                } else {
                                    //Retrieve fields of interest
                                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                                    // The naming policy maps snake_case keys in the Graph response
                                    // onto the camelCase fields of FacebookUser.
                                    FacebookUser facebookUser = gson.fromJson(object.toString(), FacebookUser.class);
                                    Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());

                                    //Update and persist current user object
                                    currentUser.setFacebookId(facebookUser.getId());
                                    // Only the id is stored as the Facebook link, and logging out
                                    // right after means no Facebook session is kept.
                                    updateUserSocialMediaFields();
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // Asks the Graph API for id, name and link; of these only the id is kept on the
                // user.
                parameters.putString("fields", "id,name,link");
                request.setParameters(parameters);
                // Runs in the background; onCompleted above fires once the response arrives.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login error: " + error.getMessage(), error);
            }
        });
    }

    private void linkInstagram() {
        // The result comes back in onActivityResult under REQUEST_CODE_INSTAGRAM_PERMISSION,
        // carrying an InstagramProfile extra.
        Intent instagramIntent = InstagramWebViewActivity.newIntent(getContext());
        startActivityForResult(instagramIntent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    private void linkLinkedIn() {
        // Opens a LinkedIn session with basic-profile scope; on success it fetches the profile as
        // JSON and stores one URL from it as the LinkedIn id.
        LISessionManager.getInstance(FacebookSdk.getApplicationContext()).init(getActivity(), Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                Log.i(TAG, "LinkedIn login successful");
                LISession session = LISessionManager.getInstance(FacebookSdk.getApplicationContext()).getSession();
                // Validity is only logged; the profile request is sent either way.
                Log.d(TAG, "Retrieved session, valid: " + session.isValid());

                //Retrieve data needed
                String url = "https://api.linkedin.com/v1/people/~?format=json";

                APIHelper apiHelper = APIHelper.getInstance(FacebookSdk.getApplicationContext());
                apiHelper.getRequest(getContext(), url, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse result) {
                        Log.i(TAG, "LinkedIn success response code: " + result.getStatusCode());
                        Log.i(TAG, "LinkedIn response details: " + result.getResponseDataAsString());

                        // Only HTTP 200 links the account; any other status is logged and no id is
                        // stored.
                        switch (result.getStatusCode()) {
                            case HttpURLConnection.HTTP_OK: //Success 200
                                JSONObject jsonObject = result.getResponseDataAsJson();
                                Gson gson = new Gson();
                                LinkedInUserProfile linkedInUserProfile = gson.fromJson(jsonObject.toString(), LinkedInUserProfile.class);
                                // The stored linkedinId is the URL in siteStandardProfileRequest,
                                // so this relies on the response carrying that object.
                                Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile.toString());
                                //Update and persist current user object
                                currentUser.setLinkedinId(linkedInUserProfile.getSiteStandardProfileRequest().getUrl());
                                updateUserSocialMediaFields();
                                break;
                            default:
                                Log.w(TAG, "No implementaton for status code: " + result.getStatusCode());
                        }
                    }

                    @Override
                    public void onApiError(LIApiError error) {
                        // API failures are logged only; the LinkedIn switch stays off.
                        Log.e(TAG, "Error with LinkedIn API request", error);
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {
                // Auth failures are logged only, and no profile request is made.
                Log.e(TAG, "LinkedIn login error: " + error.toString());
            }
        }, true);
    }

    /**
     * Writes the social media fields for the signed-in uid. A copy of currentUser becomes the
     * application's user only when the write completes with no error.
     */
    private void updateUserSocialMediaFields() {
        // updateChildren writes only the keys in toMapSocialMedia, so other children of the user
        // node stay as they were.
        Log.d(TAG, "Updated user: " + currentUser.toString());
        //Get user database ref
        DatabaseTablesHelper.getUserDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid())
                .updateChildren(currentUser.toMapSocialMedia(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            Log.i(TAG, "Successfully updated social media fields");

                            //Persist current user object in application
                            ConferenceApplication.getInstance().setCurrentUser(new User(currentUser));
                        } else {
                            Log.e(TAG, "Error in updating social media fields", databaseError.toException());
                            // On a failed write, currentUser is rebuilt from the application's
                            // user. Switch changes not yet saved are kept, so they still match
                            // the switches.
                            EventNetworking pendingNetworking = currentUser.getEventNetworking();
                            currentUser = new User(ConferenceApplication.getInstance().getCurrentUser());
                            currentUser.setEventNetworking(pendingNetworking);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "In onActivityResult");
        // Every result is handed in turn to the Facebook, Twitter and LinkedIn handlers, each left
        // to pick out its own request; the Instagram request is handled by the switch below.
        super.onActivityResult(requestCode, resultCode, data);

        //Target from phone's app (facebook only, through graph api request)
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        //Target from phone's twitter app (twitter only)
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);

        //Target from phone's linkedin app (linkedin only)
        LISessionManager.getInstance(FacebookSdk.getApplicationContext()).onActivityResult(getActivity(), requestCode, resultCode, data);

        // Only RESULT_OK links an Instagram account; a cancelled result does nothing, and the
        // switch stays off until the user toggles it again after linking.
        switch (requestCode) { //Permission request
            case REQUEST_CODE_INSTAGRAM_PERMISSION:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The username goes onto the user record and is written to Firebase, while
                        // the access token is kept only in preferences.
                        InstagramProfile instagramProfile = data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                        Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());
                        Toast.makeText(getContext(), "Link successful", Toast.LENGTH_SHORT).show();

                        //Save username and access token in preferences
                        currentUser.setInstagramUsername(instagramProfile.getUser().getUsername());
                        ConstantsHelper.setPrefsUserInstagramAccessToken(getContext(), instagramProfile.getAccessToken());
                        updateUserSocialMediaFields();
                    } else {
                        Log.w(TAG, "Instagram profile data is null");
                        Toast.makeText(getContext(), "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
