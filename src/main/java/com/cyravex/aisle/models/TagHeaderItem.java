/*
 * Wraps one TagItem as a header entry together with a self flag, with equality decided by the tag
 * item alone.
 */
package com.cyravex.aisle.models;

import android.os.Parcel;

public class TagHeaderItem extends BaseItem {

    private TagItem tagItem;
    private boolean self;

    public TagHeaderItem(final TagItem tagItem, final boolean self) {
        setTagItem(tagItem);
        setSelf(self);
    }

    public TagItem getTagItem() {
        return tagItem;
    }

    public void setTagItem(final TagItem tagItem) {
        this.tagItem = tagItem;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    @Override
    public boolean equals(final Object obj) {
        // The self flag is not compared, so two headers for the same tag with different flags are
        // equal; a null tag item on obj throws NullPointerException.
        return obj instanceof TagHeaderItem &&
                ((TagHeaderItem) obj).getTagItem().equals(getTagItem());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
