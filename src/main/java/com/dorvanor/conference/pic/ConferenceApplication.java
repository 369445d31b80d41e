/*
 * Application subclass that, at process start, builds shared services and holds app-wide state in
 * static fields so any screen can reach it through getInstance. onCreate sets up a Picasso loader
 * that logs failed loads, the Instagram service, Firebase database, storage and messaging handles,
 * and the Twitter kit. The signed-in Firebase user and the current event are cached lazily: each
 * getter fills its field from Firebase Auth or shared preferences on first use. Setters and
 * reAuthenticateUser replace the cache, and logout clears it.
 */
package com.dorvanor.conference.pic;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.instagram.InstagramService;
import com.dorvanor.conference.pic.instagram.InstagramServiceGenerator;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.User;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class ConferenceApplication extends MultiDexApplication {

	public final static String COMPANY_ID = "YOUR_COMPANY_ID";

	private static ConferenceApplication sInstance;
	private static FirebaseAnalytics sFirebaseAnalytics;
	private static final String TAG = ConferenceApplication.class.getSimpleName();
	public static String STORAGE_BUCKET = "";

	public static Picasso sPicasso;
	private static InstagramService sInstagramservice;
	private static FirebaseUser sFirebaseUser;
	private static User sCurrentUser;
	private static Event sEvent;

	private DatabaseReference rootFirebaseDatabaseReference;
	private FirebaseStorage rootFirebaseStorage;
	private FirebaseMessaging rootFirebaseMessaging;


	public void onCreate(){
		super.onCreate();
		FirebaseDatabase.getInstance().setLogLevel(Logger.Level.DEBUG);
		// getInstance returns null until this line runs.
		sInstance = this;
		sFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
		builder.listener(new Picasso.Listener() {
			@Override
			public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
				Log.e("Picasso", "Loading Image Failed", exception);
			}
		});
		sPicasso = builder.build();
		sInstagramservice = InstagramServiceGenerator.createService(InstagramService.class);
		// Starts with an empty User, so getCurrentUser returns null only after
		// setCurrentUser(null).
		sCurrentUser = new User();
		// sEvent starts null, so getEvent loads the saved event from shared preferences on first use.
		sEvent = null;

		// Must be computed before the next line, which opens the storage instance for this bucket
		// URL.
		STORAGE_BUCKET =  "gs://"+ FirebaseStorage.getInstance().getReference().getBucket();

		rootFirebaseStorage = FirebaseStorage.getInstance(STORAGE_BUCKET);
		rootFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
		// Asks Firebase to keep the whole root tree synced in the local cache even when no
		// listener is attached.
		rootFirebaseDatabaseReference.keepSynced(true);
		rootFirebaseMessaging = FirebaseMessaging.getInstance();

		TwitterConfig config = new TwitterConfig.Builder(this)
				.twitterAuthConfig(new TwitterAuthConfig(getString(R.string.twitter_consumer_key),getString(R.string.twitter_consumer_secret)))
				.logger(new DefaultLogger(Log.DEBUG))
				.debug(true)
				.build();
		Twitter.initialize(config);

	}

	public static ConferenceApplication getInstance(){
		return sInstance;
	}

	public FirebaseUser getFirebaseUser(){
		// If nobody is signed in the field stays null, so the next call asks FirebaseAuth again.
		if(sFirebaseUser == null) sFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		return sFirebaseUser;
	}

	public void setFirebaseUser(FirebaseUser firebaseUser){
		sFirebaseUser = firebaseUser;
	}

	/**
	 * Updates the cache right away, without waiting for the asynchronous re-authentication to
	 * finish; a null user only clears the cache.
	 */
	public void reAuthenticateUser(FirebaseUser firebaseUser){
		if (firebaseUser != null) {
			// User is signed in
			Log.e(TAG,"Current User is not null");
			String email = ConstantsHelper.getPrefsUserEmail(this);
			String accessCode = ConstantsHelper.getPrefsUserAccessCode(this);
			// Re-authentication starts only when both the email and the access code are saved in
			// preferences; otherwise the user is just cached.
			if(email!=null && accessCode != null){
				Log.e(TAG,"Reauthenticating user");
				firebaseUser.reauthenticate(EmailAuthProvider.getCredential(email, accessCode)).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						// Runs whether the task succeeded or failed, since task.isSuccessful is
						// never checked.
						Log.e(TAG,"User is re-authenticated");
					}
				});
			}
			setFirebaseUser(firebaseUser);
		} else {
			setFirebaseUser(null);
		}
	}

	/**
	 * Clears the saved credentials, signs out of Firebase and drops the cached user, so the next
	 * getFirebaseUser call reads from FirebaseAuth again.
	 */
	public void logout(Context context) {
		ConstantsHelper.clearCredentials();
		FirebaseAuth.getInstance().signOut();
		sFirebaseUser = null;
	}


	public InstagramService getInstagramservice(){
		return sInstagramservice;
	}

	public User getCurrentUser(){
		return sCurrentUser;
	}

	public void setCurrentUser(User currentUser){
		sCurrentUser = currentUser;
	}

	public Event getEvent(){
		// If preferences return null, the field stays null and preferences are read again on every
		// call.
		if(sEvent == null) sEvent = ConstantsHelper.getEventSharedPreference(this);
		return  sEvent;
	}

	public void setEvent(Event event){
		// Saves the event to preferences first and then caches it, so the stored copy and the
		// cached copy stay the same.
		ConstantsHelper.setEventSharedPreference(this,event);
		sEvent = event;
	}

	public DatabaseReference getRootFirebaseDatabaseReference() {
		return rootFirebaseDatabaseReference;
	}

	public void setRootFirebaseDatabaseReference(DatabaseReference rootFirebaseDatabaseReference) {
		this.rootFirebaseDatabaseReference = rootFirebaseDatabaseReference;
	}

	public FirebaseStorage getRootFirebaseStorage() {
		return rootFirebaseStorage;
	}

	public void setRootFirebaseStorage(FirebaseStorage rootFirebaseStorage) {
		this.rootFirebaseStorage = rootFirebaseStorage;
	}

}
