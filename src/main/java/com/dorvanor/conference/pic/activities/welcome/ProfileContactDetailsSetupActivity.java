/*
 * Runs the contact-details step of the welcome flow. It shows the current user's email and phone
 * number for editing and lets the user link Facebook, Twitter, LinkedIn and Instagram accounts.
 * The user object from ConferenceApplication is loaded once in onCreate and changed in place by
 * each link callback and by the Next button. Each change is written back to the application and
 * merged into the user's node under users/<uid> in Firebase. Each link button's activated state
 * serves as its linked flag: an unactivated button starts that network's login, and an activated
 * one opens the stored profile page. onActivityResult forwards every result to the Facebook,
 * Twitter and LinkedIn SDKs and handles the Instagram web-view result itself.
 */
package com.dorvanor.conference.pic.activities.welcome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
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
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.instagram.InstagramProfile;
import com.dorvanor.conference.pic.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.pic.models.FacebookUser;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.socialmediamodels.LinkedInUserProfile;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class ProfileContactDetailsSetupActivity extends AppCompatActivity {
    private static final String TAG = ProfileContactDetailsSetupActivity.class.getSimpleName();
    /**
     * Tags the Instagram web-view launch in linkInstagram, so onActivityResult can pick out its
     * result among the results also forwarded to the other SDKs.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;
    private Context mContext;
    private EditText mEmailEditText;
    private EditText mContactNumberEditText;
    private Button mFacebookLinkButton;
    /**
     * Created once in onCreate and fed every activity result, so the login started in linkFacebook
     * can reach the callback registered there.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * The SDK login button is not clicked by the user directly; mTwitterLinkButton triggers it
     * through callOnClick, and it needs every activity result forwarded to it.
     */
    private TwitterLoginButton mTwitterLoginButton;
    private Button mTwitterLinkButton;
    private Button mLinkedInLinkButton;
    private Button mInstagramLinkButton;
    private Button mNextButton;
    private Button mSkipButton;
    /**
     * Shared user object: link callbacks and updateUser modify it in place, then push it back to
     * the application and to Firebase.
     */
    private User mUser;
    private DatabaseReference mDatabase;
    /**
     * Points at users/<uid> for the signed-in Firebase user; both save methods merge their maps
     * into this node.
     */
    private DatabaseReference mUserDatabaseReference;
    private TextView mFacebookUsernameText;
    private TextView mTwitterUsernameText;
    private TextView mLinkedInUsernameText;
    private TextView mInstagramUsernameText;
    /**
     * Shown only by updateUser before the details write, and dismissed by both completion
     * listeners.
     */
    private ProgressDialog mUpdatingProfileProgressDialog;
    private Toolbar mToolbar;

    public static Intent newIntent(Context context) {
        return new Intent(context, ProfileContactDetailsSetupActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_contact_details_setup);

        mContext = this;
        // Precondition: a current user must already be set, because the link setup below reads its
        // fields without a null check.
        mUser = ConferenceApplication.getInstance().getCurrentUser();
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_updating_profile));
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Requires a signed-in Firebase user; its uid selects the child of users that both save
        // methods write to.
        mUserDatabaseReference = mDatabase.child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        // The navigation arrow acts like Back, followed by a slide-to-right transition.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        mEmailEditText = (EditText) findViewById(R.id.edit_text_email);
        mContactNumberEditText = (EditText) findViewById(R.id.edit_text_contact_number);

        // Facebook setup
        mFacebookLinkButton = (Button) findViewById(R.id.button_link_facebook);
        mFacebookCallbackManager = CallbackManager.Factory.create();

        mFacebookLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Activated means a Facebook id is already stored, so the click opens the profile
                // page instead of logging in again.
                if (!mFacebookLinkButton.isActivated()) {
                    linkFacebook();
                } else {
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getFacebookProfilePageUrl());
                }
            }
        });
        mFacebookUsernameText = (TextView) findViewById(R.id.text_facebook_linked_username);
        // Restores linked state on entry: a non-blank stored id activates the button and shows the
        // user's first and last name as stored in the app, not a name fetched from Facebook.
        if (mUser.getFacebookId() != null && !mUser.getFacebookId().trim().isEmpty()) {
            mFacebookUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
            mFacebookLinkButton.setActivated(true);
        }

        // Twitter Setup
        mTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.button_twitter_login);
        mTwitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");
                TwitterSession session = result.data;
                if (session != null) {
                    Log.i(TAG, "Received data:\n" + session.getUserName() + "\n" + session.getUserId());

                    // The screen name is kept on the user, shown through the format_twitter
                    // template with the device locale, and saved at once through
                    // updateUserSocialMediaFields without waiting for Next.
                    mUser.setTwitterScreenName(session.getUserName());
                    mTwitterUsernameText.setText(String.format(Locale.getDefault(), getString(R.string.format_twitter), mUser.getTwitterScreenName()));
                    mTwitterLinkButton.setActivated(true);
                    updateUserSocialMediaFields();
                } else {
                    Log.w(TAG, "Result data is null");
                }

                // Force logout
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
        mTwitterLinkButton = (Button) findViewById(R.id.button_link_twitter);
        mTwitterLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked");
                if (!mTwitterLinkButton.isActivated()) {
                    // Delegates to the SDK's own login button, whose callback set above receives
                    // the outcome.
                    mTwitterLoginButton.callOnClick();
                } else {
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getTwitterProfilePageUrl());
                }
            }
        });
        mTwitterUsernameText = (TextView) findViewById(R.id.text_twitter_linked_username);
        // Same restore rule as Facebook: a non-blank screen name shows the formatted handle and
        // activates the button.
        if (mUser.getTwitterScreenName() != null && !mUser.getTwitterScreenName().trim().isEmpty()) {
            mTwitterUsernameText.setText(String.format(Locale.getDefault(), getString(R.string.format_twitter), mUser.getTwitterScreenName()));
            mTwitterLinkButton.setActivated(true);
        }

        // LinkedIn setup
        mLinkedInLinkButton = (Button) findViewById(R.id.button_link_linkedin);
        mLinkedInUsernameText = (TextView) findViewById(R.id.text_linkedin_linked_username);
        mLinkedInLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mLinkedInLinkButton.isActivated()) {
                    linkLinkedIn();
                } else {
                    // For LinkedIn the stored id is the profile page URL taken from the API
                    // response in linkLinkedIn, so it is opened directly as the address.
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getLinkedinId());
                }
            }
        });
        if (mUser.getLinkedinId() != null && !mUser.getLinkedinId().trim().isEmpty()) {
            mLinkedInUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
            mLinkedInLinkButton.setActivated(true);
        }

        // Instagram setup
        mInstagramLinkButton = (Button) findViewById(R.id.button_link_instagram);
        mInstagramLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mInstagramLinkButton.isActivated()) {
                    linkInstagram();
                } else {
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getInstagramProfilePageUrl());
                }
            }
        });
        mInstagramUsernameText = (TextView) findViewById(R.id.text_instagram_linked_username);
        // A non-blank Instagram username restores the activated button and shows that username.
        if (mUser.getInstagramUsername() != null && !mUser.getInstagramUsername().trim().isEmpty()) {
            mInstagramLinkButton.setActivated(true);
            mInstagramUsernameText.setText(mUser.getInstagramUsername());
        }

        // Skip button
        mSkipButton = (Button) findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the welcome flow as finished without calling updateUser, so edits typed
                // into the email or phone fields are not saved on this path.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                // Single-event builds go straight to the dashboard, and all others go to the event
                // list. After a successful save, updateUser opens the topic step instead of the
                // dashboard.
                if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                    Intent intent = DashboardActivity.newIntent(mContext);
                    startActivity(intent);
                } else {
                    Intent intent = EventsListActivity.newIntent(mContext);
                    startActivity(intent);
                }
            }
        });

        mNextButton = (Button) findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving and navigation both happen in updateUser; the next screen opens only from
                // its completion listener, after Firebase answers.
                updateUser();
            }
        });

        // Runs after every view is bound, so it can fill both edit fields from the user.
        updateUI();
    }

    private void linkInstagram() {
        // The profile comes back in onActivityResult with REQUEST_CODE_INSTAGRAM_PERMISSION,
        // carried as a parcelable extra.
        Intent intent = InstagramWebViewActivity.newIntent(mContext);
        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    private void linkLinkedIn() {
        // Opens a LinkedIn session limited to the basic-profile scope; only after onAuthSuccess
        // does it request the member profile as JSON from the people endpoint.
        LISessionManager.getInstance(getApplicationContext()).init((Activity) mContext, Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                // Request APIs
                Log.i(TAG, "LinkedIn login successful");
                LISessionManager sessionManager = LISessionManager.getInstance(getApplicationContext());
                LISession session = sessionManager.getSession();
                // Logs only whether an access token exists, keeping the token itself out of the
                // log.
                Log.d(TAG, "Retrieved session: " + (session.getAccessToken() != null ? "with access token" : "without access token"));

                String apiUrl = "https://api.linkedin.com/v1/people/~?format=json";
                APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                apiHelper.getRequest(mContext, apiUrl, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse apiResponse) {
                        Log.i(TAG, "LinkedIn success response code: " + apiResponse.getStatusCode());
                        Log.i(TAG, "LinkedIn response details: " + apiResponse.getResponseDataAsString());
                        int code = apiResponse.getStatusCode();
                        // Only 200 is parsed; any other success code is logged and leaves the user
                        // and the UI unchanged.
                        switch (code) {
                            case 200:
                                JSONObject jsonObject = apiResponse.getResponseDataAsJson();
                                Gson gson = new Gson();
                                // Uses default Gson naming, so LinkedInUserProfile fields must
                                // match the JSON keys exactly.
                                LinkedInUserProfile user = gson.fromJson(jsonObject.toString(), LinkedInUserProfile.class);
                                Log.d(TAG, "Retrieved LinkedIn User: " + user.toString());
                                // The standard profile request URL becomes the LinkedIn id; the
                                // activated button later opens it as the profile address.
                                mUser.setLinkedinId(user.getSiteStandardProfileRequest().getUrl());
                                if (mUser.getLinkedinId() != null && !mUser.getLinkedinId().trim().isEmpty()) {
                                    mLinkedInUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
                                    mLinkedInLinkButton.setActivated(true);
                                    updateUserSocialMediaFields();
                                }
                                break;
                            default:
                                Log.w(TAG, "No implementaton for status code: " + code);
                                break;
                        }
                    }

                    @Override
                    public void onApiError(LIApiError liApiError) {
                        Log.e(TAG, "Error with LinkedIn API request", liApiError);
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.e(TAG, "LinkedIn login error: " + error.toString());
            }
        }, true);
    }

    private void linkFacebook() {
        // Asks only for public_profile. The outcome comes back through onActivityResult into
        // mFacebookCallbackManager, which calls the callback registered on the next line.
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile"));
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());
                // After login, a Graph me-request uses the new access token; its callback runs
                // when the asynchronous request completes.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Error code received: " + error.getErrorCode());
                        } else {
                            // The underscore naming policy maps underscored JSON keys onto
                            // camelCase FacebookUser fields, for example a key first_name onto a
                            // field firstName.
                            Gson gson = new GsonBuilder()
                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                    .create();
                            FacebookUser user = gson.fromJson(object.toString(), FacebookUser.class);
                            Log.i(TAG, "Retrieved Facebook user: " + user.toString());
                            mUser.setFacebookId(user.getId());
                            if (mUser.getFacebookId() != null && !mUser.getFacebookId().trim().isEmpty()) {
                                mFacebookUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
                                mFacebookUsernameText.setActivated(true);
                                mFacebookLinkButton.setActivated(true);
                            }
                            // Runs after every Graph response without an error, even when the id
                            // came back blank.
                            updateUserSocialMediaFields();
                            // Force logout
                            LoginManager.getInstance().logOut();
                        }
                    }
                });
                Bundle bundle = new Bundle();
                // Limits the Graph response to id, name and link; only id is copied onto the user.
                bundle.putString("fields", "id,name,link");
                request.setParameters(bundle);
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

    private void updateUI() {
        // A null user leaves both fields empty and is only logged.
        if (mUser != null) {
            mEmailEditText.setText(mUser.getEmail());
            mContactNumberEditText.setText(mUser.getContactNumber());
        } else {
            Log.e(TAG, "User is null. Cannot update UI");
        }
    }

    private void updateUser() {
        String email = mEmailEditText.getText().toString();
        String contactNumber = mContactNumberEditText.getText().toString();

        // A blank field is ignored, not cleared: if the email box is emptied, the old email stays
        // on the user and is saved unchanged.
        if (!TextUtils.isEmpty(email)) {
            mUser.setEmail(email);
        }
        if (!TextUtils.isEmpty(contactNumber)) {
            mUser.setContactNumber(contactNumber);
        }

        Log.d(TAG, "Updated user: " + mUser.toString());
        // The edited user is published to the application before the write, so it holds the new
        // values even if Firebase later reports an error.
        ConferenceApplication.getInstance().setCurrentUser(mUser);

        // Update profile fields in firebase
        mUpdatingProfileProgressDialog.show();
        // updateChildren merges only the keys in toMapDetails into users/<uid> and leaves children
        // outside that map untouched.
        mUserDatabaseReference.updateChildren(mUser.toMapDetails(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                try {
                    // Wrapped so that a failure to dismiss, such as after the activity has been
                    // torn down, cannot stop the navigation below.
                    mUpdatingProfileProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (databaseError == null) {
                    // Successful
                    Log.i(TAG, "Successfully updated user");

                    // Show the topic step (the event is known) or events list
                    ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                    // Single-event builds continue to the keywords setup step; all other builds go
                    // to the event list.
                    if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                        Intent intent = ProfileKeywordsSetupActivity.newIntent(mContext);
                        startActivity(intent);
                    } else {
                        Intent intent = EventsListActivity.newIntent(mContext);
                        startActivity(intent);
                    }
                } else {
                    // On failure the screen stays open with a network-error toast, so the user can
                    // press Next again.
                    Log.e(TAG, "Error in updating user", databaseError.toException());
                    try {
                        UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only update social media fields
     */
    private void updateUserSocialMediaFields() {
        // Called right after each successful link, independently of Next; the write covers only
        // the social-media map, so email and phone on the server stay as they were.
        Log.d(TAG, "Updated user: " + mUser.toString());
        ConferenceApplication.getInstance().setCurrentUser(mUser);

        mUserDatabaseReference.updateChildren(mUser.toMapSocialMedia(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                try {
                    mUpdatingProfileProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A failed write is only logged; the button stays activated and the application's
                // user keeps the link.
                if (databaseError == null) {
                    // Successful
                    Log.i(TAG, "Successfully updated social media fields");
                } else {
                    Log.e(TAG, "Error in updating social media fields", databaseError.toException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to all three SDK handlers, whatever its request code, so each SDK is
        // left to recognise its own request; the Instagram code is checked separately below.
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the Facebook callback manager
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the twitter login button
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);

        // Instagram
        if (requestCode == REQUEST_CODE_INSTAGRAM_PERMISSION && resultCode == Activity.RESULT_OK) {
            // RESULT_OK without data shows a failure toast, while a non-OK Instagram result is
            // ignored silently.
            if (data != null) {
                InstagramProfile profile = data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                Log.i(TAG, "Retrieved instagram profile: " + profile.toString());
                Toast.makeText(mContext, "Link successful", Toast.LENGTH_SHORT).show();

                mUser.setInstagramUsername(profile.getUser().getUsername());
                // The username is saved and the access token stored in preferences only when the
                // username is non-blank; otherwise the success toast above has already shown, but
                // nothing is linked.
                if (mUser.getInstagramUsername() != null && !mUser.getInstagramUsername().trim().isEmpty()) {
                    mInstagramUsernameText.setText(profile.getUser().getUsername());
                    mInstagramLinkButton.setActivated(true);
                    updateUserSocialMediaFields();
                    // Store access token
                    ConstantsHelper.setPrefsUserInstagramAccessToken(mContext, profile.getAccessToken());
                }
            } else {
                Log.w(TAG, "Instagram profile data is null");
                Toast.makeText(mContext, "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
