/*
 * Parcelable value of one comment on a tag. Everything except the temp key goes into a Parcel and
 * is read back in the same order. Hearted is kept as 1 or 0 behind boolean accessors, and equality
 * compares ids.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a tag. The temp key is the list position of the placeholder that a posted comment
 * replaces; it is not stored or parceled.
 */
public class CommentItem extends BaseItem {

    private String id;
    private String tagId;
    private String content;
    private String creatorId;
    private String createdAt;
    private int heartCount;
    /**
     * 1 means hearted; isHearted is false for any other value.
     */
    private int hearted;
    /**
     * 0 unless set; it is not written to the parcel, so a comment that has passed through an
     * intent comes back with 0.
     */
    private int tempKey;

    public CommentItem(String id, String tagId, String content, String creatorId, String createdAt,
                       int heartCount, int hearted) {
        this.id = id;
        this.tagId = tagId;
        this.content = content;
        this.creatorId = creatorId;
        this.createdAt = createdAt;
        this.heartCount = heartCount;
        this.hearted = hearted;
    }

    private CommentItem(Parcel in) {
        // Five strings, then heart count and hearted, the same order writeToParcel uses.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt());
    }

    public String getId() {
        return id;
    }

    public String getTagId() {
        return tagId;
    }

    public String getContent() {
        return content;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getHeartCount() {
        return heartCount;
    }

    public void setHeartCount(int heartCount) {
        this.heartCount = heartCount;
    }

    public boolean isHearted() {
        return hearted == 1;
    }

    public void setHearted(boolean hearted) {
        this.hearted = hearted ? 1 : 0;
    }

    public int getTempKey() {
        return tempKey;
    }

    public void setTempKey(int tempKey) {
        this.tempKey = tempKey;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only ids are compared; this comment's id must not be null.
        return obj instanceof CommentItem && ((CommentItem) obj).getId().equals(getId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(tagId);
        dest.writeString(content);
        dest.writeString(creatorId);
        dest.writeString(createdAt);
        dest.writeInt(heartCount);
        // The temp key is left out, as the field comment above describes.
        dest.writeInt(hearted);
    }

    public static final Parcelable.Creator<CommentItem> CREATOR = new Parcelable.Creator<CommentItem>() {
        public CommentItem createFromParcel(Parcel in) {
            return new CommentItem(in);
        }

        public CommentItem[] newArray(int size) {
            return new CommentItem[size];
        }
    };
}
