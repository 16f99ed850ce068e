/*
 * Parcelable value of one notification, holding the ids it refers to, a read flag, display text
 * and a string map of extras. The Parcel constructor chains to the main constructor for the eight
 * strings and then reads the read flag, the text and the map in the order writeToParcel wrote
 * them. Equality compares ids only.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A notification of activity on the account's tags. Extras (user_1..user_3, user_excess_count,
 * no_cards_added) are set while merging; the display text is built by NotificationHelper.
 */
public class NotificationItem extends BaseItem {

    private String id;
    private String type;
    private String triggeredBy;
    private String triggeredAt;
    private String tagId;
    private String commentId;
    private String collectionId;
    private String cardId;
    /**
     * Not a constructor argument, so it stays false until setRead or parcel reading sets it.
     */
    private boolean read;
    /**
     * Null until set; NotificationActivity sets it to an empty string when building it fails.
     */
    private String displayText;
    /**
     * Initialized here so the map already exists when the Parcel constructor fills it with
     * readMap.
     */
    private HashMap<String, String> extras = new HashMap<>();

    public NotificationItem(String id, String type, String triggeredBy, String triggeredAt,
                            String tagId, String commentId, String collectionId, String cardId) {
        this.id = id;
        this.type = type;
        this.triggeredBy = triggeredBy;
        this.triggeredAt = triggeredAt;
        this.tagId = tagId;
        this.commentId = commentId;
        this.collectionId = collectionId;
        this.cardId = cardId;
    }

    private NotificationItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString());
        // The read flag follows the eight strings as an int, 1 meaning read.
        read = in.readInt() == 1;
        displayText = in.readString();
        // Fills the existing map, using String's class loader for the values.
        in.readMap(extras, String.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTriggeredBy() {
        return triggeredBy;
    }

    public String getTriggeredAt() {
        return triggeredAt;
    }

    public String getTagId() {
        return tagId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void addExtra(String key, String value) {
        // A key added again replaces its earlier value.
        extras.put(key, value);
    }

    public String getExtra(String key) {
        // Gives null for a key that was never added.
        return extras.get(key);
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only ids are compared; this notification's id must not be null.
        return obj instanceof NotificationItem && ((NotificationItem) obj).getId().equals(getId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(triggeredBy);
        dest.writeString(triggeredAt);
        dest.writeString(tagId);
        dest.writeString(commentId);
        dest.writeString(collectionId);
        dest.writeString(cardId);
        // The boolean is written as 1 or 0 because the constructor reads it back as an int.
        dest.writeInt(read ? 1 : 0);
        dest.writeString(displayText);
        // Written last, matching the readMap at the end of the Parcel constructor.
        dest.writeMap(extras);
    }

    public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
        public NotificationItem createFromParcel(Parcel in) {
            return new NotificationItem(in);
        }

        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };
}
