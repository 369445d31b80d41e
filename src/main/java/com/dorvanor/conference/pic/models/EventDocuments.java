/*
 * Describes one document attached to an event: a key, a file extension, a display name and an
 * optional Uri. The snapshot constructor fills the key, extension and name from Firebase, while
 * the Uri is set only through the setter or restored from a Parcel. writeToParcel and the Parcel
 * constructor handle the four fields in the same order.
 */
package com.dorvanor.conference.pic.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class EventDocuments implements Parcelable {

    private String key;
    private String fileExtension;
    private String name;
    /**
     * Never read from a snapshot, so it stays null until it is set.
     */
    private Uri documentUri;


    // empty constructor for firebase
    public EventDocuments() {
    }

    // custom constructor while query the particular keys


    public EventDocuments(DataSnapshot _snapshot) {
        // The key comes from the snapshot itself; the other fields start null and stay null when
        // their child is absent.
        this.key = _snapshot.getKey();

        for (DataSnapshot _data : _snapshot.getChildren()) {
            if (_data.getKey() != null) {
                String _key = _data.getKey();
                // Trimmed and lower-cased so that "Name " matches; keys other than the two cases
                // are ignored.
                _key = _key.trim().toLowerCase();

                switch (_key) {
                    case "file_extension":
                        // Only String values are copied; anything else leaves the field null.
                        if (_data.getValue() instanceof String) {
                            this.fileExtension = (String) _data.getValue();
                        }
                        break;
                    case "name":
                        if(_data.getValue() instanceof String){
                            this.name = (String) _data.getValue();
                        }
                        break;
                }

            }
        }
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    public void setDocumentUri(Uri documentUri) {
        this.documentUri = documentUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.fileExtension);
        dest.writeString(this.name);
        // The Uri is written as a Parcelable with the same flags, and readParcelable with Uri's
        // class loader reads it back, null included.
        dest.writeParcelable(this.documentUri, flags);
    }

    /**
     * Reads key, extension, name and Uri in the order writeToParcel writes them.
     */
    protected EventDocuments(Parcel in) {
        this.key = in.readString();
        this.fileExtension = in.readString();
        this.name = in.readString();
        this.documentUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventDocuments> CREATOR = new Parcelable.Creator<EventDocuments>() {
        @Override
        public EventDocuments createFromParcel(Parcel source) {
            return new EventDocuments(source);
        }

        @Override
        public EventDocuments[] newArray(int size) {
            return new EventDocuments[size];
        }
    };

    @Override
    public String toString() {
        return "EventDocuments{" +
                "key='" + key + '\'' +
                ", fileExtension='" + fileExtension + '\'' +
                ", name='" + name + '\'' +
                ", documentUri=" + documentUri +
                '}';
    }
}
