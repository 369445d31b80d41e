/*
 * Holds one conference user's profile, roles and networking choices, and moves it between three
 * forms: records in the Firebase Realtime Database, Android parcels passed between components, and
 * fresh in-memory copies. The string constants are the database keys, and the annotated getters
 * and setters and the three map builders share them so every write path uses the same names.
 * toMapDetails, toMapSocialMedia and toEditProfile each pick a different subset of fields for
 * partial updates. writeToParcel and the Parcel constructor must list fields in the same order,
 * and the copy constructor, the parcel pair and toString each need the new field whenever one is
 * added.
 */
package com.dorvanor.conference.pic.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class User implements Parcelable {

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String EMAIL = "email";
    public static final String COMPANY = "company";
    public static final String POSITION = "position";
    public static final String GENDER = "gender";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String LINKEDIN_ID = "linkedin_id";
    public static final String INSTAGRAM_USERNAME = "instagram_username";
    public static final String TWITTER_SCREEN_NAME = "twitter_screen_name";
    public static final String HAS_LOGGED_IN = "has_logged_in";
    public static final String ROLE_IS_PARTICIPANT = "role_is_participant";
    public static final String ROLE_IS_COMPANY = "role_is_company";
    public static final String ROLE_IS_USHER = "role_is_usher";

    /**
     * Log tag for the warnings from the profile page getters.
     */
    private static final String TAG = "User";

    /**
     * Key of this user's record; empty until set, and absent from every map this class builds, so
     * a caller writing a map must address the record by key on its own.
     */
    @Exclude
    private String userKey = "";
    /**
     * Local image reference; it travels through copies, parcels and toString but is never placed
     * in a map.
     */
    @Exclude
    private Uri imageUrl;
    /**
     * Orientation value kept alongside the image; defaults to 0 and, like the image, is carried
     * only by copies, parcels and toString.
     */
    @Exclude
    private int imageOrientation = 0;

    /**
     * Profile strings start empty rather than null, so a default User puts empty strings into the
     * maps; setters and parcels can still bring in null, which is why the social media checks test
     * for null before trimming.
     */
    private String email = "";
    private String lastName = "";
    private String firstName = "";
    private String company = "";
    private String position = "";
    private String birthday = "";
    private String gender = "";
    private String contactNumber = "";
    private String facebookId = "";
    private String twitterScreenName = "";
    private String instagramUsername = "";
    private String linkedinId = "";

    /**
     * Three independent role flags; nothing here keeps them exclusive, so a user may hold several
     * roles or none.
     */
    private boolean roleIsParticipant = false;
    private boolean roleIsCompany = false;
    private boolean roleIsUsher = false;

    /**
     * eventNetworking and selectedFilters have no initializer and stay null on a default or
     * first-name-only User, unlike chosenKeywords; callers must null-check them, while the copy
     * constructor replaces null with empty instances.
     */
    private EventNetworking eventNetworking;
    private ArrayList<Keyword> chosenKeywords = new ArrayList<>();
    private HashSet<String> selectedFilters;

    /**
     * Sent in both full maps, so each such write also records the login state.
     */
    private boolean hasLoggedIn = false;

    /**
     * The Firebase mapper needs this no-argument constructor to build a User from a snapshot
     * before filling it through the setters.
     */
    public User() {
    }

    /**
     * Sets only the first name; every other field keeps its declared default, including the null
     * networking object and filters.
     */
    public User(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Copies the key, profile fields, roles, orientation, image and login flag. The collections
     * become new containers, but the Keyword elements and filter strings are shared with the
     * source.
     */
    public User(User user) {
        this.userKey = user.getUserKey();
        this.email = user.getEmail();
        this.lastName = user.getLastName();
        this.firstName = user.getFirstName();
        this.company = user.getCompany();
        this.position = user.getPosition();
        this.birthday = user.getBirthday();
        this.gender = user.getGender();
        this.contactNumber = user.getContactNumber();
        this.facebookId = user.getFacebookId();
        this.twitterScreenName = user.getTwitterScreenName();
        this.instagramUsername = user.getInstagramUsername();
        this.linkedinId = user.getLinkedinId();

        this.roleIsParticipant = user.isRoleIsParticipant();
        this.roleIsCompany = user.isRoleIsCompany();
        this.roleIsUsher = user.isRoleIsUsher();

        this.imageOrientation = user.getImageOrientation();

        // Copy the nested values, falling back to empty ones when the source has none.
        if (user.getSelectedFilters() != null) {
            this.selectedFilters = new HashSet<>(user.getSelectedFilters());
        } else {
            this.selectedFilters = new HashSet<>();
        }
        if (user.getEventNetworking() != null) {
            // The nested networking object is duplicated through its own copy constructor, so how
            // deep that copy goes is decided there, not here.
            this.eventNetworking = new EventNetworking(user.getEventNetworking());
        } else {
            this.eventNetworking = new EventNetworking();
        }
        if (user.getChosenKeywords() != null) {
            this.chosenKeywords = new ArrayList<>(user.getChosenKeywords());
        } else {
            this.chosenKeywords = new ArrayList<>();
        }

        // Uri is immutable, so sharing the reference does not tie the copy to the source.
        this.imageUrl = user.getImageUrl();

        this.hasLoggedIn = user.isHasLoggedIn();
    }

    @Exclude
    public Map<String, Object> toMapDetails() {
        // Values go in as they are, blank or null included, unlike toMapSocialMedia; the role
        // flags and birthday are not carried, so this map cannot change a user's roles.
        HashMap<String, Object> userMap = new HashMap<>();
        userMap.put(EMAIL, email);
        userMap.put(LAST_NAME, lastName);
        userMap.put(FIRST_NAME, firstName);
        userMap.put(COMPANY, company);
        userMap.put(POSITION, position);
        userMap.put(GENDER, gender);
        userMap.put(CONTACT_NUMBER, contactNumber);
        userMap.put(FACEBOOK_ID, facebookId);
        userMap.put(TWITTER_SCREEN_NAME, twitterScreenName);
        userMap.put(LINKEDIN_ID, linkedinId);
        userMap.put(INSTAGRAM_USERNAME, instagramUsername);

        userMap.put(HAS_LOGGED_IN, hasLoggedIn);

        return userMap;
    }

    @Exclude
    public Map<String, Object> toMapSocialMedia() {
        // Example: facebookId "abc", twitterScreenName of two spaces and the other two null give a
        // map holding only facebook_id mapped to "abc". An all-blank user gives an empty map.
        HashMap<String, Object> userMap = new HashMap<>();

        // Only non-blank social media fields are included, so that applying this map
        // does not erase existing values on the database.
        if (facebookId != null && !facebookId.trim().isEmpty()) {
            userMap.put(FACEBOOK_ID, facebookId);
        }
        if (twitterScreenName != null && !twitterScreenName.trim().isEmpty()) {
            userMap.put(TWITTER_SCREEN_NAME, twitterScreenName);
        }
        if (linkedinId != null && !linkedinId.trim().isEmpty()) {
            userMap.put(LINKEDIN_ID, linkedinId);
        }
        if (instagramUsername != null && !instagramUsername.trim().isEmpty()) {
            userMap.put(INSTAGRAM_USERNAME, instagramUsername);
        }

        return userMap;
    }

    @Exclude
    public Map<String, Object> toEditProfile() {
        // Same fields as toMapDetails plus the three role flags, making this the only builder that
        // carries roles; birthday is still left out, and blank values are written as they are.
        HashMap<String, Object> userMap = new HashMap<>();
        userMap.put(EMAIL, email);
        userMap.put(LAST_NAME, lastName);
        userMap.put(FIRST_NAME, firstName);
        userMap.put(COMPANY, company);
        userMap.put(POSITION, position);
        userMap.put(GENDER, gender);
        userMap.put(CONTACT_NUMBER, contactNumber);
        userMap.put(TWITTER_SCREEN_NAME, twitterScreenName);
        userMap.put(FACEBOOK_ID, facebookId);

        userMap.put(ROLE_IS_PARTICIPANT, roleIsParticipant);
        userMap.put(LINKEDIN_ID, linkedinId);
        userMap.put(INSTAGRAM_USERNAME, instagramUsername);

        userMap.put(ROLE_IS_COMPANY, roleIsCompany);
        userMap.put(ROLE_IS_USHER, roleIsUsher);

        userMap.put(HAS_LOGGED_IN, hasLoggedIn);

        return userMap;
    }

    /* for onParcelable */
    protected User(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them; adding, removing or
        // reordering a field on one side alone shifts every later read and scrambles the rest of
        // the user.
        userKey = in.readString();
        imageUrl = in.readParcelable(Uri.class.getClassLoader());
        imageOrientation = in.readInt();
        email = in.readString();
        lastName = in.readString();
        firstName = in.readString();
        company = in.readString();
        position = in.readString();
        birthday = in.readString();
        gender = in.readString();
        contactNumber = in.readString();
        facebookId = in.readString();
        twitterScreenName = in.readString();
        instagramUsername = in.readString();
        linkedinId = in.readString();
        // Each boolean takes one byte, written as 1 for true and 0 for false, so any nonzero byte
        // reads back as true.
        roleIsParticipant = in.readByte() != 0;
        roleIsCompany = in.readByte() != 0;
        roleIsUsher = in.readByte() != 0;
        // Filters travel as a Java-serialized set, so this cast is unchecked; a null set written
        // by writeToParcel comes back as null.
        selectedFilters = (HashSet<String>) in.readSerializable();
        eventNetworking = in.readParcelable(EventNetworking.class.getClassLoader());
        // Keywords are rebuilt one by one with the Keyword creator, so this read must stay paired
        // with writeTypedList on the writing side.
        chosenKeywords = in.createTypedArrayList(Keyword.CREATOR);
        hasLoggedIn = in.readByte() != 0;
    }

    public EventNetworking getEventNetworking() {
        return eventNetworking;
    }

    public void setEventNetworking(EventNetworking eventNetworking) {
        this.eventNetworking = eventNetworking;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @PropertyName(LAST_NAME)
    public String getLastName() {
        return lastName;
    }

    @PropertyName(LAST_NAME)
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @PropertyName(FIRST_NAME)
    public String getFirstName() {
        return firstName;
    }

    @PropertyName(FIRST_NAME)
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @PropertyName(COMPANY)
    public String getCompany() {
        return company;
    }

    @PropertyName(COMPANY)
    public void setCompany(String company) {
        this.company = company;
    }

    @PropertyName(POSITION)
    public String getPosition() {
        return position;
    }

    @PropertyName(POSITION)
    public void setPosition(String position) {
        this.position = position;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    @PropertyName(CONTACT_NUMBER)
    public String getContactNumber() {
        return contactNumber;
    }

    @PropertyName(CONTACT_NUMBER)
    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    @PropertyName(FACEBOOK_ID)
    public String getFacebookId() {
        return facebookId;
    }

    @PropertyName(FACEBOOK_ID)
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    @PropertyName(TWITTER_SCREEN_NAME)
    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    @PropertyName(TWITTER_SCREEN_NAME)
    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    @PropertyName(INSTAGRAM_USERNAME)
    public String getInstagramUsername() {
        return instagramUsername;
    }

    @PropertyName(INSTAGRAM_USERNAME)
    public void setInstagramUsername(String instagramUsername) {
        this.instagramUsername = instagramUsername;
    }

    @PropertyName(LINKEDIN_ID)
    public String getLinkedinId() {
        return linkedinId;
    }

    @PropertyName(LINKEDIN_ID)
    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    @PropertyName(ROLE_IS_PARTICIPANT)
    public boolean isRoleIsParticipant() {
        return roleIsParticipant;
    }

    @PropertyName(ROLE_IS_PARTICIPANT)
    public void setRoleIsParticipant(boolean roleIsParticipant) {
        this.roleIsParticipant = roleIsParticipant;
    }

    @PropertyName(ROLE_IS_COMPANY)
    public boolean isRoleIsCompany() {
        return roleIsCompany;
    }

    @PropertyName(ROLE_IS_COMPANY)
    public void setRoleIsCompany(boolean roleIsCompany) {
        this.roleIsCompany = roleIsCompany;
    }

    @PropertyName(ROLE_IS_USHER)
    public boolean isRoleIsUsher() {
        return roleIsUsher;
    }

    @PropertyName(ROLE_IS_USHER)
    public void setRoleIsUsher(boolean roleIsUsher) {
        this.roleIsUsher = roleIsUsher;
    }

    /**
     * Returns the live list rather than a copy, so a caller adding or removing keywords changes
     * this user directly.
     */
    public ArrayList<Keyword> getChosenKeywords() {
        return chosenKeywords;
    }

    public void setChosenKeywords(ArrayList<Keyword> chosenKeywords) {
        this.chosenKeywords = chosenKeywords;
    }

    /**
     * Also returns the live set, which may be null as noted at the field.
     */
    public HashSet<String> getSelectedFilters() {
        return selectedFilters;
    }

    public void setSelectedFilters(HashSet<String> selectedFilters) {
        this.selectedFilters = selectedFilters;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Appends the stored id unchanged to the site's base address; a null or blank id logs a
     * warning and returns an empty string, so callers should check for empty before opening the
     * result.
     */
    public String getFacebookProfilePageUrl() {
        if (facebookId == null || facebookId.trim().isEmpty()) {
            Log.w(TAG, "No Facebook user linked yet");
            return "";
        }

        return "https://facebook.com/" + facebookId;
    }

    /**
     * Same rule as the Facebook address: a blank or null screen name gives an empty string and a
     * warning instead of an address.
     */
    public String getTwitterProfilePageUrl() {
        if (twitterScreenName == null || twitterScreenName.trim().isEmpty()) {
            Log.w(TAG, "No Twitter user linked yet");
            return "";
        }

        return "https://twitter.com/" + twitterScreenName;
    }

    /**
     * Same rule again for the Instagram username.
     */
    public String getInstagramProfilePageUrl() {
        if (instagramUsername == null || instagramUsername.trim().isEmpty()) {
            Log.w(TAG, "No Instagram user linked yet");
            return "";
        }

        return "https://www.instagram.com/" + instagramUsername;
    }

    @PropertyName(HAS_LOGGED_IN)
    public boolean isHasLoggedIn() {
        return hasLoggedIn;
    }

    @PropertyName(HAS_LOGGED_IN)
    public void setHasLoggedIn(boolean hasLoggedIn) {
        this.hasLoggedIn = hasLoggedIn;
    }

    public int getImageOrientation() {
        return imageOrientation;
    }

    public void setImageOrientation(int imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    @Override
    public String toString() {
        // Prints every field, the image and orientation too, and relies on the nested networking
        // object's and each keyword's own toString for their parts.
        return "User{" +
                "userKey='" + userKey + '\'' +
                ", imageUrl=" + imageUrl +
                ", imageOrientation=" + imageOrientation +
                ", email='" + email + '\'' +
                ", lastName='" + lastName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", company='" + company + '\'' +
                ", position='" + position + '\'' +
                ", birthday='" + birthday + '\'' +
                ", gender='" + gender + '\'' +
                ", contactNumber='" + contactNumber + '\'' +
                ", facebookId='" + facebookId + '\'' +
                ", twitterScreenName='" + twitterScreenName + '\'' +
                ", instagramUsername='" + instagramUsername + '\'' +
                ", linkedinId='" + linkedinId + '\'' +
                ", roleIsParticipant=" + roleIsParticipant +
                ", roleIsCompany=" + roleIsCompany +
                ", roleIsUsher=" + roleIsUsher +
                ", selectedFilters=" + selectedFilters +
                ", eventNetworking=" + eventNetworking +
                ", chosenKeywords=" + chosenKeywords +
                ", hasLoggedIn=" + hasLoggedIn +
                '}';
    }

    /* for onParcelable */
    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract read back by the Parcel constructor; flags are handed
        // on unchanged to the nested parcelable writes.
        dest.writeString(userKey);
        dest.writeParcelable(imageUrl, flags);
        dest.writeInt(imageOrientation);
        dest.writeString(email);
        dest.writeString(lastName);
        dest.writeString(firstName);
        dest.writeString(company);
        dest.writeString(position);
        dest.writeString(birthday);
        dest.writeString(gender);
        dest.writeString(contactNumber);
        dest.writeString(facebookId);
        dest.writeString(twitterScreenName);
        dest.writeString(instagramUsername);
        dest.writeString(linkedinId);
        dest.writeByte((byte) (roleIsParticipant ? 1 : 0));
        dest.writeByte((byte) (roleIsCompany ? 1 : 0));
        dest.writeByte((byte) (roleIsUsher ? 1 : 0));
        dest.writeSerializable(selectedFilters);
        dest.writeParcelable(eventNetworking, flags);
        dest.writeTypedList(chosenKeywords);
        dest.writeByte((byte) (hasLoggedIn ? 1 : 0));
    }

    /**
     * Android finds this static field by name to rebuild users from a parcel; newArray returns an
     * array of nulls, as typed-array reads expect to fill it themselves.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
