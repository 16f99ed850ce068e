/*
 * Holds one account's profile as a value object with getters and no setters, and moves it between
 * Android components through a Parcel. writeToParcel writes the eight fields in a fixed order.
 * CREATOR hands the Parcel to the private constructor, which reads them back in that same order.
 * Two instances are equal when their ids are equal, whatever the other fields hold.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account's profile. following and hearted are kept as the server sends them; tagCount and
 * heartCount are the account's tag and heart counts.
 */
public class ProfileItem extends BaseItem {

    private String id;
    private String name;
    private String displayName;
    private String image;
    private String following;
    private String hearted;
    private int tagCount;
    private int heartCount;

    public ProfileItem(String id, String name, String displayName, String image, String following,
                       String hearted, int tagCount, int heartCount) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.image = image;
        this.following = following;
        this.hearted = hearted;
        this.tagCount = tagCount;
        this.heartCount = heartCount;
    }

    public ProfileItem(String id, String name, String displayName, String image) {
        // The short form leaves following and hearted null and both counts 0.
        this(id, name, displayName, image, null, null, 0, 0);
    }

    private ProfileItem(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in parameter order. That
        // order must match writeToParcel exactly. Swapping two reads of the same type would not
        // fail; it would silently put one field's value into another.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt(), in.readInt());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImage() {
        return image;
    }

    public String getFollowing() {
        return following;
    }

    public String getHearted() {
        return hearted;
    }

    public int getTagCount() {
        return tagCount;
    }

    public int getHeartCount() {
        return heartCount;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only ids are compared, so two copies of the same account with different counts or images
        // are equal.
        return obj instanceof ProfileItem && ((ProfileItem) obj).getId().equals(getId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor; change both together.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(image);
        dest.writeString(following);
        dest.writeString(hearted);
        dest.writeInt(tagCount);
        dest.writeInt(heartCount);
    }

    /**
     * Android rebuilds Parcelable objects through a public static field named CREATOR.
     * createFromParcel defers to the private constructor, and newArray only allocates an empty
     * array.
     */
    public static final Parcelable.Creator<ProfileItem> CREATOR = new Parcelable.Creator<ProfileItem>() {
        public ProfileItem createFromParcel(Parcel in) {
            return new ProfileItem(in);
        }

        public ProfileItem[] newArray(int size) {
            return new ProfileItem[size];
        }
    };
}
