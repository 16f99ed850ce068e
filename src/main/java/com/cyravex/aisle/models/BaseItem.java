/*
 * Abstract Parcelable base that makes each subclass define equals and reports no special contents.
 */
package com.cyravex.aisle.models;

import android.os.Parcelable;

public abstract class BaseItem implements Parcelable {

    public BaseItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public abstract boolean equals(final Object obj);
}
