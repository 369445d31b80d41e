/*
 * Lets a signed-in event participant choose which contact details are shown for event networking,
 * link missing social accounts, save those choices, or revoke networking entirely. onCreate copies
 * the application-wide user into a working User, resolves the event participants database
 * reference, sets the switches from the user's EventNetworking, and only then attaches listeners.
 * Toggling a switch edits only the working copy; the update menu item writes it under the
 * participant's uid and, on success, copies it into the application user and closes. Social
 * switches for unlinked accounts turn themselves back off and start a login flow; each flow stores
 * an identifier on the working user and pushes it through updateUserSocialMediaFields. Login
 * results come back through onActivityResult, which forwards them to every SDK handler.
 */
package com.dorvanor.conference.pic.activities.networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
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
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.instagram.InstagramProfile;
import com.dorvanor.conference.pic.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.pic.models.EventNetworking;
import com.dorvanor.conference.pic.models.FacebookUser;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.socialmediamodels.LinkedInUserProfile;
import com.dorvanor.conference.pic.themed.ThemedActivity;
import com.dorvanor.conference.pic.views.NegativeCustomDialog;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Screen that edits the networking visibility flags of the current user and acts as the callback
 * target of the revoke confirmation dialog, whose buttons call onPositivePressed and
 * onNegativePressed.
 */
public class NetworkingUpdateInfoActivity extends ThemedActivity implements NegativeCustomDialog.NegativeCustomDialogCallbacks {

    /**
     * Each switch mirrors one flag of EventNetworking; the email and contact number switches are
     * kept so that at least one of them stays on.
     */
    private SwitchCompat switchCompatEmail;

    private SwitchCompat switchCompatContactNumber;

    private SwitchCompat switchCompatFacebook;

    private SwitchCompat switchCompatTwitter;

    private SwitchCompat switchCompatLinkedIn;

    private SwitchCompat switchCompatInstagram;

    /**
     * Opens revokeAccessDialog; the network write only happens after the user confirms in that
     * dialog.
     */
    private Button revokeAccessButton;

    /**
     * Created once in onCreate and reused for every tap; its positive button runs
     * revokeAccessFunction.
     */
    private NegativeCustomDialog revokeAccessDialog;

    /**
     * Created in code rather than found in the layout; it is only used to start the Twitter login
     * through callOnClick and to receive that login's activity result.
     */
    private TwitterLoginButton mTwitterLoginButton;
    /**
     * Always this activity; it is cast to Activity wherever an SDK or runOnUiThread needs one.
     */
    private Context mContext;
    private TextView mNormalToolbarTitleText;
    /**
     * progressDialog covers the networking update write and revokeProgressDialog covers the revoke
     * write; each is shown before its write and dismissed in both callbacks.
     */
    private ProgressDialog progressDialog, revokeProgressDialog;


    public static final String TAG = NetworkingUpdateInfoActivity.class.getSimpleName();

    /**
     * Must exist before linkFacebook registers its callback, because the Facebook login result is
     * delivered through this manager from onActivityResult.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Working copy of the application user; switch edits and newly linked accounts live here until
     * a database write succeeds and they are copied back.
     */
    private User currentUser;

    //networking stuff
    private DatabaseReference eventParticipantsDatabaseReference;

    /**
     * Matched in onActivityResult to recognise the result of the Instagram web view login.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networking_update_info);

        // Lets vector drawables, such as the close icon set on the toolbar below, load from
        // resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The positive label "REVOKE" maps to onPositivePressed and the cancel label maps to
        // onNegativePressed.
        revokeAccessDialog = NegativeCustomDialog.newInstance("Revoke Access", getString(R.string.body_revoke_access_dialog), getString(R.string.label_cancel), "REVOKE");

        mContext = this;
        mToolbar = SystemUtils.setupToolbar(this, true);
        // The navigation icon is a close button, and tapping it goes through onBackPressed so the
        // slide-down transition is played.
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mNormalToolbarTitleText = (TextView) findViewById(R.id.text_toolbar_normal_title);
        // The toolbar title is cleared, so this screen shows no title text.
        mNormalToolbarTitleText.setText("");

        revokeAccessButton = (Button) findViewById(R.id.button_revoke_access);
        revokeAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // isAdded stops a second show of the same fragment instance when the button is
                    // tapped again while the dialog is already open; any exception from showing is
                    // ignored so a tap never crashes the screen.
                    if (!revokeAccessDialog.isAdded()) {
                        revokeAccessDialog.show(getSupportFragmentManager(), revokeAccessDialog.getTag());
                    }
                } catch (Exception e) {
                    //ignore
                }

            }
        });


        progressDialog = UiUtil.initializeProgressDialog(mContext, "Activating Networking Feature");
        revokeProgressDialog = UiUtil.initializeProgressDialog(mContext, "Revoking Access...");

        // A copy is made so unsaved switch changes never leak into the application-wide user if
        // the screen is left without saving.
        currentUser = new User(ConferenceApplication.getInstance().getCurrentUser());

        switchCompatEmail = (SwitchCompat) findViewById(R.id.switch_email);
        switchCompatContactNumber = (SwitchCompat) findViewById(R.id.switch_contact_number);
        switchCompatFacebook = (SwitchCompat) findViewById(R.id.switch_facebook);
        switchCompatTwitter = (SwitchCompat) findViewById(R.id.switch_twitter);
        switchCompatLinkedIn = (SwitchCompat) findViewById(R.id.switch_linked_in);
        switchCompatInstagram = (SwitchCompat) findViewById(R.id.switch_instagram);

        // If the event or the reference cannot be obtained, the field stays null and both
        // updateNetworking and revokeAccessFunction fall through to their "Error Occurred" branch.
        try {
            eventParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Order matters: the Twitter button must exist before the Twitter listener can use it, and
        // switches are set before listeners are attached so that these programmatic setChecked
        // calls do not create an EventNetworking or start a login flow.
        setupSocialMediaVariables();
        setInitialSwitch();

        setListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialogs from staying attached when the screen is left while a
        // write is still pending; the later callbacks still call dismiss, but inside try blocks.
        if (progressDialog != null) progressDialog.dismiss();
        if (revokeProgressDialog != null) revokeProgressDialog.dismiss();
    }

    /**
     * Reads the flags of the working user; with no EventNetworking yet, email and contact number
     * default to on and every social account to off, and these defaults exist only in the switches
     * until some listener creates an EventNetworking.
     */
    private void setInitialSwitch() {
        if (currentUser.getEventNetworking() != null) {
            EventNetworking eventNetworking = currentUser.getEventNetworking();
            switchCompatEmail.setChecked(eventNetworking.getWillShowEmail());
            switchCompatInstagram.setChecked(eventNetworking.getWillShowInstagram());
            switchCompatContactNumber.setChecked(eventNetworking.getWillShowContactNumber());
            switchCompatFacebook.setChecked(eventNetworking.getWillShowFacebook());
            switchCompatTwitter.setChecked(eventNetworking.getWillShowTwitter());
            switchCompatLinkedIn.setChecked(eventNetworking.getWillShowLinkedIn());
        } else {
            //populate new values (default)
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
     * Every listener creates an EventNetworking on the working user the first time any flag is
     * written, so a user without networking data gets one on the first toggle.
     */
    private void setListeners() {
        switchCompatEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (currentUser.getEventNetworking() != null) {
                    currentUser.getEventNetworking().setWillShowEmail(isChecked);
                } else {
                    EventNetworking eventNetworking = new EventNetworking();
                    currentUser.setEventNetworking(eventNetworking);
                    currentUser.getEventNetworking().setWillShowEmail(isChecked);
                }

                //keep at least one contact method shown
                if (!isChecked && !switchCompatContactNumber.isChecked()) {
                    switchCompatContactNumber.setChecked(true);
                }

            }
        });
        // Mirror of the email rule: turning the number off while email is already off forces email
        // back on.
        switchCompatContactNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (currentUser.getEventNetworking() != null) {
                    currentUser.getEventNetworking().setWillShowContactNumber(isChecked);
                } else {
                    EventNetworking eventNetworking = new EventNetworking();
                    currentUser.setEventNetworking(eventNetworking);
                    currentUser.getEventNetworking().setWillShowContactNumber(isChecked);
                }

                if (!isChecked && !switchCompatEmail.isChecked()) {
                    switchCompatEmail.setChecked(true);
                }
            }
        });
        switchCompatLinkedIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // An empty or null LinkedIn id means no account is linked, so the flag can only be
                // written once linking has stored an id.
                if (currentUser.getLinkedinId() != null && currentUser.getLinkedinId().length() > 0) {
                    //linkedin account is present


                    if (currentUser.getEventNetworking() != null) {
                        //networking content set
                        currentUser.getEventNetworking().setWillShowLinkedIn(isChecked);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowLinkedIn(isChecked);
                    }
                } else {
                    if (isChecked) {
                        // Reverting to off fires this listener again with false, which does
                        // nothing here because the id is still empty; after linking succeeds the
                        // switch stays off, so the user has to turn it on again to record the
                        // flag.
                        compoundButton.setChecked(false);
                        linkLinkedIn();
                    }
                }
            }
        });

        switchCompatFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same rule as LinkedIn, using the Facebook id as proof that an account is linked.
                if (currentUser.getFacebookId() != null && currentUser.getFacebookId().length() > 0) {
                    //facebook account is present
                    if (currentUser.getEventNetworking() != null) {
                        //networking content set
                        currentUser.getEventNetworking().setWillShowFacebook(isChecked);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowFacebook(isChecked);
                    }
                } else {
                    if (isChecked) {
                        compoundButton.setChecked(false);
                        linkFacebook();
                    }
                }
            }
        });

        switchCompatTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // For Twitter the stored screen name, not a numeric id, is what marks the account
                // as linked.
                if (currentUser.getTwitterScreenName() != null && currentUser.getTwitterScreenName().length() > 0) {
                    //twitter account is present
                    if (currentUser.getEventNetworking() != null) {
                        //networking content set
                        currentUser.getEventNetworking().setWillShowTwitter(isChecked);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowTwitter(isChecked);
                    }
                } else {
                    if (isChecked) {
                        compoundButton.setChecked(false);
                        // Clicking the hidden login button starts the Twitter login flow; its
                        // result comes back through the callback set in setupSocialMediaVariables.
                        mTwitterLoginButton.callOnClick();
                    }
                }
            }
        });

        switchCompatInstagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The Instagram username, set after the web view login, marks the account as
                // linked.
                if (currentUser.getInstagramUsername() != null && currentUser.getInstagramUsername().length() > 0) {
                    //instagram account is present
                    if (currentUser.getEventNetworking() != null) {
                        //networking content set
                        currentUser.getEventNetworking().setWillShowInstagram(isChecked);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowInstagram(isChecked);
                    }
                } else {
                    if (isChecked) {
                        compoundButton.setChecked(false);
                        // Opens the Instagram login screen; linking completes in onActivityResult.
                        linkInstagram();
                    }
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the activity has begun finishing, so the slide-to-bottom animation is used
        // both for manual closes and for the closes after a successful save or revoke.
        AnimationUtil.slideToBottomTransition(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_networking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.item_update_networking:
                Log.e(TAG, "UPDATING");
                updateNetworking();
                return true;
            default:
                return false;
        }

    }

    @Override
    public void onPositivePressed() {
        // Confirmation from the revoke dialog; revocation never starts without it.
        revokeAccessFunction();
    }

    @Override
    public void onNegativePressed() {

    }

    /**
     * Writes the working user's EventNetworking, converted by toWriteNetworking, to the
     * "networking" child of the participant node keyed by the Firebase uid. On failure the screen
     * stays open so the user can try again; on success the application user takes the new
     * networking data and the screen closes.
     */
    private void updateNetworking() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called from a menu callback on the UI thread, so runOnUiThread runs this at once
                // and the dialog is showing before the write starts.
                progressDialog.show();
            }
        });
        if (eventParticipantsDatabaseReference != null) {
            eventParticipantsDatabaseReference.child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).child("networking")
                    .setValue(currentUser.getEventNetworking().toWriteNetworking())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The dismiss is wrapped so that a failing dismiss still
                                        // lets the error toast appear.
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ToastUtil.makeToast(mContext, "Error Occurred");
                                }
                            });
                            // Write failed
                            Log.e(TAG, "Logging write exception", e);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ToastUtil.makeToast(mContext, "Successfully updated information");
                                }
                            });
                            //update stored current_user
                            ConferenceApplication.getInstance().getCurrentUser().setEventNetworking(currentUser.getEventNetworking());
                            //close
                            onBackPressed();
                        }
                    });
        } else {
            // No participants reference was resolved in onCreate, so nothing is written and only
            // the error is shown.
            progressDialog.dismiss();
            ToastUtil.makeToast(mContext, "Error Occurred");
        }

    }

    /**
     * Revokes networking by writing null to the participant's "networking" child, which removes
     * that node; on success the application user's networking is cleared and the screen closes
     * with RESULT_OK.
     */
    private void revokeAccessFunction() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                revokeProgressDialog.show();
            }
        });
        if (eventParticipantsDatabaseReference != null) {
            eventParticipantsDatabaseReference.child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).child("networking")
                    .setValue(null)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        revokeProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ToastUtil.makeToast(mContext, "Error Occurred");
                                }
                            });
                            // Write failed
                            Log.e(TAG, "Logging write exception", e);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        revokeProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ToastUtil.makeToast(mContext, "You have revoked access to networking");
                                }
                            });
                            //update stored current_user
                            ConferenceApplication.getInstance().getCurrentUser().setEventNetworking(null);
                            // The result is set before onBackPressed finishes the activity, so the
                            // caller receives RESULT_OK and can react to the revocation.
                            setResult(RESULT_OK);
                            onBackPressed();
                        }
                    });
        } else {
            // Same handling as in updateNetworking when no participants reference exists.
            revokeProgressDialog.dismiss();
            ToastUtil.makeToast(mContext, "Error Occurred");
        }
    }

    /**
     * Builds the Facebook callback manager and the off-screen Twitter login button with its result
     * callback; onCreate calls it before any listener that uses either of them.
     */
    private void setupSocialMediaVariables() {
        //Setup Facebook login
        mFacebookCallbackManager = CallbackManager.Factory.create();

        //setup twitter login
        mTwitterLoginButton = new TwitterLoginButton(mContext);

        mTwitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");
                if (result.data != null) {
                    Log.i(TAG, "Received data:\n" + result.data.getUserName() + "\n" + result.data.getUserId());

                    // Only the screen name is kept on the user; the user id is logged but not
                    // stored.
                    currentUser.setTwitterScreenName(result.data.getUserName());
                    updateUserSocialMediaFields();
                } else {
                    Log.w(TAG, "Result data is null");
                }

                //clear active session
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
    }

    /**
     * Starts the Facebook login, then registers the callback; registering after the call still
     * works because the result only arrives later, through mFacebookCallbackManager in
     * onActivityResult.
     */
    private void linkFacebook() {
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile"));

        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());

                //get extra profile info
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        final FacebookRequestError requestError = response.getError();
                        if (requestError != null) {
                            Log.e(TAG, "Error code received: " + requestError.getErrorCode());
                        } else {
                            // The naming policy maps underscore-separated JSON keys onto the
                            // camel-case fields of FacebookUser.
                            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                            FacebookUser facebookUser = gson.fromJson(object.toString(), FacebookUser.class);
                            Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());

                            currentUser.setFacebookId(facebookUser.getId());
                            updateUserSocialMediaFields();

                            //Finally logout session
                            LoginManager.getInstance().logOut();
                        }
                    }
                });
                Bundle bundle = new Bundle();
                // Limits the Graph response to the id, name and link fields.
                bundle.putString("fields", "id,name,link");
                graphRequest.setParameters(bundle);
                graphRequest.executeAsync();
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

    /**
     * Opens the Instagram web view for a result; the profile comes back in onActivityResult under
     * REQUEST_CODE_INSTAGRAM_PERMISSION.
     */
    private void linkInstagram() {
        Intent intent = InstagramWebViewActivity.newIntent(mContext);
        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    private void linkLinkedIn() {
        // Requests only the basic profile scope; once authentication succeeds, a profile request
        // in JSON format is sent with the session held by LISessionManager.
        LISessionManager.getInstance(getApplicationContext()).init((Activity) mContext, Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                Log.i(TAG, "LinkedIn login successful");
                LISession linkedInSession = LISessionManager.getInstance(getApplicationContext()).getSession();
                Log.d(TAG, "Retrieved session: " + (linkedInSession.getAccessToken() != null ? "token present" : "no token"));

                String url = "https://api.linkedin.com/v1/people/~?format=json";

                APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                apiHelper.getRequest(mContext, url, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse result) {
                        Log.i(TAG, "LinkedIn success response code: " + result.getStatusCode());
                        Log.i(TAG, "LinkedIn response details: " + result.getResponseDataAsString());
                        int status = result.getStatusCode();
                        // Only HTTP 200 is parsed; any other status is logged and nothing is
                        // linked.
                        switch (status) {
                            case HttpURLConnection.HTTP_OK:
                                JSONObject response = result.getResponseDataAsJson();

                                Gson gson = new Gson();
                                LinkedInUserProfile linkedInUserProfile = gson.fromJson(response.toString(), LinkedInUserProfile.class);

                                Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile.toString());

                                // The standard profile request URL, not a numeric member id, is
                                // what gets stored as the LinkedIn id, and it is what the LinkedIn
                                // switch checks for.
                                currentUser.setLinkedinId(linkedInUserProfile.getSiteStandardProfileRequest().getUrl());
                                updateUserSocialMediaFields();
                                break;
                            default:
                                Log.w(TAG, "No implementaton for status code: " + status);
                                break;
                        }
                    }

                    @Override
                    public void onApiError(LIApiError error) {
                        Log.e(TAG, "Error with LinkedIn API request", error);
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.e(TAG, "LinkedIn login error: " + error.toString());
            }
        }, true);
    }

    /**
     * Shared last step of every linking flow: the social media fields of the working user are
     * merged into the user's database node with updateChildren, leaving other children of that
     * node untouched.
     */
    private void updateUserSocialMediaFields() {
        Log.d(TAG, "Updated user: " + currentUser.toString());

        DatabaseReference userDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        userDatabaseReference.updateChildren(currentUser.toMapSocialMedia(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.i(TAG, "Successfully updated social media fields");

                    //update current object
                    ConferenceApplication.getInstance().setCurrentUser(new User(currentUser));

                } else {
                    Log.e(TAG, "Error in updating social media fields", databaseError.toException());
                    // On failure the working user is rebuilt from the application user, which
                    // drops the newly linked identifier together with any unsaved switch changes.
                    currentUser = new User(ConferenceApplication.getInstance().getCurrentUser());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the Facebook, Twitter and LinkedIn handlers in turn, because
        // this method cannot tell which of those SDK login screens produced it.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the login button.
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);

        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);

        // The Instagram result is only used when its own request code matches and the web view
        // reported RESULT_OK; a cancelled login changes nothing.
        if (requestCode == REQUEST_CODE_INSTAGRAM_PERMISSION && resultCode == Activity.RESULT_OK) {
            //receive extra information here
            if (data != null) {
                InstagramProfile instagramProfile = data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());
                Toast.makeText(mContext, "Link successful", Toast.LENGTH_SHORT).show();

                //link information to current user

                currentUser.setInstagramUsername(instagramProfile.getUser().getUsername());
                // The access token goes to preferences rather than to the user object, so it is
                // not part of the fields pushed to the database.
                ConstantsHelper.setPrefsUserInstagramAccessToken(mContext, instagramProfile.getAccessToken());
                updateUserSocialMediaFields();
            } else {
                Log.w(TAG, "Instagram profile data is null");
                // A RESULT_OK with no data is treated as a failed link and the user is told to try
                // again.
                Toast.makeText(mContext, "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
