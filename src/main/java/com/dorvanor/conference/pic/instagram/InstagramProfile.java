/*
 * Holds an access token and its account, filled by Gson from JSON shaped like the OAuth answer and
 * passed between activities as a Parcelable. Gson maps access_token, full_name and profile_picture
 * through SerializedName, and maps id and username by field name. The parcel form flattens the
 * nested User into five strings, which the Parcel constructor reads back in the same order into a
 * new User.
 */
package com.dorvanor.conference.pic.instagram;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of Instagram's OAuth access token request, read with Gson:
 * {"access_token": "...", "user": {"id", "username", "full_name", "profile_picture"}}.
 */
public class InstagramProfile implements Parcelable {

    @SerializedName("access_token")
    private String accessToken;
    private User user;

    /**
     * Gson builds the object through this no-argument constructor before it sets the fields.
     */
    public InstagramProfile() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        // Only the user is printed; the access token is left out of the text.
        return "InstagramProfile{" +
                "user=" + user +
                '}';
    }

    /**
     * The Instagram account the token belongs to.
     */
    public static class User {
        private String id;
        private String username;
        @SerializedName("full_name")
        private String fullName;
        @SerializedName("profile_picture")
        private String profilePicture;

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return "User{" +
                    "id='" + id + '\'' +
                    ", username='" + username + '\'' +
                    ", fullName='" + fullName + '\'' +
                    '}';
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        // The user must be non-null here, because its fields are read directly. The order token,
        // id, username, full name, picture must match the Parcel constructor.
        dest.writeString(user.id);
        dest.writeString(user.username);
        dest.writeString(user.fullName);
        dest.writeString(user.profilePicture);
    }

    protected InstagramProfile(Parcel in) {
        accessToken = in.readString();
        user = new User();
        user.id = in.readString();
        user.username = in.readString();
        user.fullName = in.readString();
        user.profilePicture = in.readString();
    }

    public static final Parcelable.Creator<InstagramProfile> CREATOR = new Parcelable.Creator<InstagramProfile>() {
        @Override
        public InstagramProfile createFromParcel(Parcel source) {
            return new InstagramProfile(source);
        }

        @Override
        public InstagramProfile[] newArray(int size) {
            return new InstagramProfile[size];
        }
    };
}
