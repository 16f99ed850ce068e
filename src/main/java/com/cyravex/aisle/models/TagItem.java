/*
 * Holds one tag with its counts, this account's heart and follow state, and optionally its
 * collections, and moves it through a Parcel. The public constructor sets only the first thirteen
 * fields. type and privacyLevel are set only when a tag is read from a Parcel and otherwise stay
 * 0, and collections stays null until setCollections is called. hearted and following are stored
 * as the ints 1 or 0 and exposed as booleans. The only mutators are setHeartCount, setHearted,
 * setFollowing and setCollections. Equality uses the id alone.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag that the account owns or follows. labels is the raw JSON array of label texts; times are
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC or null. The collections travel with the tag.
 */
public class TagItem extends BaseItem {

    private String id;
    private String accountId;
    private String title;
    private String description;
    private String location;
    private String labels;
    private String image;
    private int heartCount;
    private int followerCount;
    private int hearted;
    private int following;
    private String createdAt;
    private String followedAt;
    private int type;
    private int privacyLevel;
    private CollectionItem[] collections;

    public TagItem(String id, String accountId, String title, String description, String location,
                   String labels, String image, int heartCount, int followerCount, int hearted,
                   int following, String createdAt, String followedAt) {
        this.id = id;
        this.accountId = accountId;
        this.title = title;
        this.description = description;
        this.location = location;
        this.labels = labels;
        this.image = image;
        this.heartCount = heartCount;
        this.followerCount = followerCount;
        this.hearted = hearted;
        this.following = following;
        this.createdAt = createdAt;
        this.followedAt = followedAt;
    }

    /**
     * Arguments are evaluated left to right, so the thirteen reads inside this(...) follow
     * parameter order. The three reads after it must come in the same order as the last three
     * writes in writeToParcel.
     */
    private TagItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readString(), in.readString());
        type = in.readInt();
        privacyLevel = in.readInt();
        // If writeTypedArray was given a null array, createTypedArray returns null here. A tag
        // that travelled without collections therefore arrives with null, not with an empty array.
        collections = in.createTypedArray(CollectionItem.CREATOR);
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getLabels() {
        return labels;
    }

    public String getImage() {
        return image;
    }

    public int getHeartCount() {
        return heartCount;
    }

    public void setHeartCount(int heartCount) {
        this.heartCount = heartCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public boolean isHearted() {
        // Only exactly 1 reads as true. Any other stored value, such as 2, reads as false.
        return hearted == 1;
    }

    public void setHearted(boolean hearted) {
        // Stores 1 or 0 so that isHearted gives back the same boolean.
        this.hearted = hearted ? 1 : 0;
    }

    public boolean isFollowing() {
        return following == 1;
    }

    public void setFollowing(boolean following) {
        // Same 1/0 encoding as hearted, so isFollowing gives back the same boolean.
        this.following = following ? 1 : 0;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getFollowedAt() {
        return followedAt;
    }

    public int getType() {
        return type;
    }

    public int getPrivacyLevel() {
        return privacyLevel;
    }

    public CollectionItem[] getCollections() {
        // Returns the array field itself, so the caller and this tag share it.
        return collections;
    }

    public void setCollections(CollectionItem[] collections) {
        this.collections = collections;
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares ids only. A tag whose heart count or follow state changed is still equal to its
        // earlier copy.
        return obj instanceof TagItem && ((TagItem) obj).getId().equals(getId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accountId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(labels);
        dest.writeString(image);
        dest.writeInt(heartCount);
        dest.writeInt(followerCount);
        dest.writeInt(hearted);
        dest.writeInt(following);
        dest.writeString(createdAt);
        dest.writeString(followedAt);
        // type, privacyLevel and collections are written after the thirteen constructor fields,
        // which is why the Parcel constructor reads them after calling this(...).
        dest.writeInt(type);
        dest.writeInt(privacyLevel);
        // Passes the same flags on, so each CollectionItem is written under the flags given to
        // this tag.
        dest.writeTypedArray(collections, flags);
    }

    public static final Parcelable.Creator<TagItem> CREATOR = new Parcelable.Creator<TagItem>() {
        public TagItem createFromParcel(Parcel in) {
            return new TagItem(in);
        }

        public TagItem[] newArray(int size) {
            return new TagItem[size];
        }
    };
}
