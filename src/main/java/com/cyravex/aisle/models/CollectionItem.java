/*
 * Parcelable value of a tag's collection, with its raw layout JSON and optionally its cards. The
 * six strings go into a Parcel and come back out in the same order, followed by the cards as a
 * typed array that uses CardItem's creator. Equality compares ids only.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A collection of a tag. layout is the raw JSON array of field definitions; the cards travel with
 * the collection, so an intent carrying it carries them too.
 */
public class CollectionItem extends BaseItem {

    private String id;
    private String tagId;
    private String title;
    private String description;
    private String image;
    private String layout;
    /**
     * Null until setCards is called; the public constructor never sets it.
     */
    private CardItem[] cards;

    public CollectionItem(String id, String tagId, String title, String description, String image,
                          String layout) {
        this.id = id;
        this.tagId = tagId;
        this.title = title;
        this.description = description;
        this.image = image;
        this.layout = layout;
    }

    private CollectionItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString());
        // Read after the six strings because writeToParcel writes the cards last; a null array
        // written there comes back as null.
        cards = in.createTypedArray(CardItem.CREATOR);
    }

    public String getId() {
        return id;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getLayout() {
        return layout;
    }

    public CardItem[] getCards() {
        return cards;
    }

    public void setCards(CardItem[] cards) {
        // Keeps the array passed in, so later changes to its elements show through this
        // collection.
        this.cards = cards;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two collections with the same id are equal whatever their cards; this collection's id
        // must not be null.
        return obj instanceof CollectionItem && ((CollectionItem) obj).getId().equals(getId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(tagId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(layout);
        // writeTypedArray writes each card with CardItem.writeToParcel, and a null array is marked
        // so that createTypedArray returns null.
        dest.writeTypedArray(cards, flags);
    }

    public static final Parcelable.Creator<CollectionItem> CREATOR = new Parcelable.Creator<CollectionItem>() {
        public CollectionItem createFromParcel(Parcel in) {
            return new CollectionItem(in);
        }

        public CollectionItem[] newArray(int size) {
            return new CollectionItem[size];
        }
    };
}
