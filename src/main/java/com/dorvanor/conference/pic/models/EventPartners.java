/*
 * Holds one partner record built from a Firebase Realtime Database child snapshot and passes it
 * between Android components through a Parcel. The snapshot constructor matches each child key
 * against the string constants below. Fields the snapshot does not supply (categoryName,
 * orderByCategory, isScanned and imageUrl) are left for setters to fill after construction.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * a Parcel carries no field names.
 */
package com.dorvanor.conference.pic.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class EventPartners implements Parcelable {

    /**
     * Child keys expected under each partner node in the database. The snapshot constructor
     * switches on them, so renaming one here changes which stored field is read.
     */
    private static final String TYPE = "type";
    private static final String CATEGORY = "category";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String WEBSITE_URL = "website_url";
    private static final String AVERAGE_RATING = "average_rating";
    private static final String TOTAL_RATING_COUNT = "ratings_count";
    private static final String ORDER = "order";
    private static final String IS_FEATURED_SPONSOR = "is_featured_sponsor";

    private String key;
    /**
     * Empty strings, zero and false are the defaults. A partner that lacks a child, or stores it
     * with the wrong type, still ends the snapshot constructor with non-null values in these
     * fields.
     */
    private String type = "", category = "", name = "", categoryName = "", description = "", websiteUrl = "";
    private Double averageRating = 0.0;
    private Long totalRatingCount = 0L, order = 0L, orderByCategory = 0L;
    private Boolean isFeaturedSponsor = false, isScanned = false;

    /**
     * Never filled from the snapshot, so it stays null until setImageUrl is called.
     */
    private Uri imageUrl;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public Long getTotalRatingCount() {
        return totalRatingCount;
    }

    public void setTotalRatingCount(Long totalRatingCount) {
        this.totalRatingCount = totalRatingCount;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Boolean getFeaturedSponsor() {
        return isFeaturedSponsor;
    }

    public void setFeaturedSponsor(Boolean featuredSponsor) {
        isFeaturedSponsor = featuredSponsor;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Long getOrderByCategory() {
        return orderByCategory;
    }

    public void setOrderByCategory(Long orderByCategory) {
        this.orderByCategory = orderByCategory;
    }

    public Boolean getScanned() {
        return isScanned;
    }

    public void setScanned(Boolean scanned) {
        isScanned = scanned;
    }

    /**
     * Takes the node's own key as key, then walks its direct children once. Each recognised child
     * whose value has the expected Java type is copied. Unknown keys fall through the switch, and
     * mismatched types are skipped, so the field keeps its default.
     */
    public EventPartners(DataSnapshot childSnap) {
        this.key = childSnap.getKey();
        for (DataSnapshot snap : childSnap.getChildren()) {
            switch (snap.getKey()) {
                case TYPE:
                    if (snap.getValue() instanceof String)
                        this.type = (String) snap.getValue();
                    break;

                case CATEGORY:
                    if (snap.getValue() instanceof String)
                        this.category = (String) snap.getValue();
                    break;

                case NAME:
                    if (snap.getValue() instanceof String)
                        this.name = (String) snap.getValue();
                    break;

                case DESCRIPTION:
                    if (snap.getValue() instanceof String)
                        this.description = (String) snap.getValue();
                    break;

                case WEBSITE_URL:
                    if (snap.getValue() instanceof String)
                        this.websiteUrl = (String) snap.getValue();
                    break;

                case AVERAGE_RATING:
                    // Firebase returns whole numbers as Long, so a stored rating of 4 arrives as
                    // Long 4 and becomes 4.0, while 4.5 arrives as a Double. Any other type leaves
                    // the rating at 0.0.
                    if (snap.getValue() instanceof Double)
                        this.averageRating = (Double) snap.getValue();
                    else if (snap.getValue() instanceof Long)
                        this.averageRating = ((Long) snap.getValue()).doubleValue();
                    break;

                case TOTAL_RATING_COUNT:
                    if (snap.getValue() instanceof Long)
                        this.totalRatingCount = (Long) snap.getValue();
                    break;

                case ORDER:
                    // Only Long is accepted. An order stored as a decimal such as 2.5 comes back
                    // as a Double and is ignored, leaving 0.
                    if (snap.getValue() instanceof Long)
                        this.order = (long) snap.getValue();
                    break;

                case IS_FEATURED_SPONSOR:
                    if (snap.getValue() instanceof Boolean)
                        this.isFeaturedSponsor = (boolean) snap.getValue();
                    break;
            }
        }
    }

    /**
     * No-argument constructor leaves every field at its declared default, with key and imageUrl
     * null.
     */
    public EventPartners() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeString(category);
        parcel.writeString(name);
        parcel.writeString(categoryName);
        parcel.writeString(description);
        parcel.writeString(websiteUrl);
        parcel.writeValue(averageRating);
        parcel.writeValue(totalRatingCount);
        parcel.writeValue(order);
        parcel.writeValue(isFeaturedSponsor);
        parcel.writeString(key);
        parcel.writeValue(orderByCategory);
        parcel.writeValue(isScanned);
        // The Uri goes last as a nested Parcelable, and the flags are passed through unchanged.
        parcel.writeParcelable(imageUrl, i);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Swapping two adjacent reads,
     * for example category and name, would silently put the category text into the name.
     */
    protected EventPartners(Parcel parcel) {
        this.type = parcel.readString();
        this.category = parcel.readString();
        this.name = parcel.readString();
        this.categoryName = parcel.readString();
        this.description = parcel.readString();
        this.websiteUrl = parcel.readString();
        this.averageRating = (Double) parcel.readValue(Double.class.getClassLoader());
        this.totalRatingCount = (Long) parcel.readValue(Long.class.getClassLoader());
        this.order = (Long) parcel.readValue(Long.class.getClassLoader());
        this.isFeaturedSponsor = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.key = parcel.readString();
        this.orderByCategory = (Long) parcel.readValue(Long.class.getClassLoader());
        this.isScanned = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.imageUrl = parcel.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Android finds this field by name to rebuild instances from a Parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<EventPartners> CREATOR = new Parcelable.Creator<EventPartners>() {
        @Override
        public EventPartners createFromParcel(Parcel source) {
            return new EventPartners(source);
        }

        @Override
        public EventPartners[] newArray(int size) {
            return new EventPartners[size];
        }
    };
}
