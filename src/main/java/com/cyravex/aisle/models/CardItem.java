/*
 * Parcelable value of one card, passed between screens as a field of a collection. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, five strings and then
 * three ints, and CREATOR calls that constructor. Two cards are equal when their ids match.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card of a collection. content is the raw JSON array of field values that Layout pairs with
 * the collection's layout; hearted is stored as 1 or 0, as in the cards table.
 */
public class CardItem extends BaseItem {

    private String id;
    private String collectionId;
    private String title;
    private String image;
    private String content;
    private int heartCount;
    /**
     * Stored as 1 or 0; isHearted is true only for 1, so any other value reads as not hearted.
     */
    private int hearted;
    private int commentCount;

    public CardItem(String id, String collectionId, String title, String image, String content,
                    int heartCount, int hearted, int commentCount) {
        this.id = id;
        this.collectionId = collectionId;
        this.title = title;
        this.image = image;
        this.content = content;
        this.heartCount = heartCount;
        this.hearted = hearted;
        this.commentCount = commentCount;
    }

    private CardItem(Parcel in) {
        // Reads id, collection id, title, image and content, then heart count, hearted and comment
        // count; reordering either this or writeToParcel breaks every parcelled card.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt(), in.readInt());
    }

    public String getId() {
        return id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getContent() {
        return content;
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
        // Writes back the 1 or 0 form that isHearted expects.
        this.hearted = hearted ? 1 : 0;
    }

    public int getCommentCount() {
        return commentCount;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only ids are compared, so copies with different counts are still equal; this card's id
        // must not be null.
        return obj instanceof CardItem && ((CardItem) obj).getId().equals(getId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(collectionId);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(content);
        dest.writeInt(heartCount);
        dest.writeInt(hearted);
        dest.writeInt(commentCount);
    }

    /**
     * Parcel uses this creator to rebuild cards, including the typed array read by CollectionItem.
     */
    public static final Parcelable.Creator<CardItem> CREATOR = new Parcelable.Creator<CardItem>() {
        public CardItem createFromParcel(Parcel in) {
            return new CardItem(in);
        }

        public CardItem[] newArray(int size) {
            return new CardItem[size];
        }
    };
}
