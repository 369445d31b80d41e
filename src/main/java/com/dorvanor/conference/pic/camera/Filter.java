/*
 * Carries one photo filter overlay, both as a Firebase Realtime Database record and as a
 * Parcelable passed between Android components. Firebase maps only the url and extension
 * properties, because every other accessor carries @Exclude; name, the drawable ids and the
 * selection flag exist only in memory and in parcels. Parcel writes and reads use one fixed field
 * order, so the two must change together.
 */
package com.dorvanor.conference.pic.camera;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

public class Filter implements Parcelable{

    private boolean isSelected = false;
    private String name;
    private int drawableDisplay;
    private int drawableId;
    private String url;
    private String extension;


    /**
     * Rebuilds filters from parcels, for example when FilterFragment reads its arguments bundle.
     */
    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    /**
     * Firebase's getValue(Filter.class) needs this public no-argument constructor, after which the
     * url and extension setters fill the mapped fields.
     */
    public Filter() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; isSelected travels as one byte,
     * with any nonzero value meaning true.
     */
    protected Filter(Parcel in) {
        isSelected = in.readByte() != 0;
        name = in.readString();
        drawableDisplay = in.readInt();
        drawableId = in.readInt();
        url = in.readString();
        extension = in.readString();
    }

    public Filter(boolean isSelected, String name, int drawableId) {
        this.isSelected = isSelected;
        this.name = name;
        this.drawableId = drawableId;
    }

    public Filter(boolean isSelected, String name, int drawableDisplay, int drawableId) {
        this.isSelected = isSelected;
        this.name = name;
        this.drawableDisplay = drawableDisplay;
        this.drawableId = drawableId;
    }

    @Exclude
    public int getDrawableDisplay() {
        return drawableDisplay;
    }

    @Exclude
    public void setDrawableDisplay(int drawableDisplay) {
        this.drawableDisplay = drawableDisplay;
    }

    @Exclude
    public boolean isSelected() {
        return isSelected;
    }

    @Exclude
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Exclude
    public String getName() {
        return name;
    }

    @Exclude
    public void setName(String name) {
        this.name = name;
    }

    @Exclude
    public int getDrawableId() {
        return drawableId;
    }

    @Exclude
    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    @PropertyName("url")
    public String getUrl() {
        return url;
    }

    @PropertyName("url")
    public void setUrl(String url) {
        this.url = url;
    }

    @PropertyName("extension")
    public String getExtension() {
        return extension;
    }

    @PropertyName("extension")
    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: flag byte, name, display id, drawable id,
        // url, extension.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(drawableDisplay);
        dest.writeInt(drawableId);
        dest.writeString(url);
        dest.writeString(extension);
    }


}
