/*
 * Wraps one CollectionItem as a header entry, with equality handed to the wrapped item.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;

public class CollectionHeaderItem extends BaseItem {

    private CollectionItem collectionItem;

    public CollectionHeaderItem(final CollectionItem collectionItem) {
        setCollectionItem(collectionItem);
    }

    public CollectionItem getCollectionItem() {
        return collectionItem;
    }

    public void setCollectionItem(final CollectionItem collectionItem) {
        this.collectionItem = collectionItem;
    }

    @Override
    public boolean equals(final Object obj) {
        // True only when obj is a CollectionHeaderItem whose wrapped item equals this one's; a
        // null wrapped item on obj throws NullPointerException here.
        return obj instanceof CollectionHeaderItem &&
                ((CollectionHeaderItem) obj).getCollectionItem().equals(getCollectionItem());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
