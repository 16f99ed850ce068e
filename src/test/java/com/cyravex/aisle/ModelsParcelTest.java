/*
 * Checks that the tag, collection and card models come back intact after being written into an
 * Intent and read back through a Parcel. This is the path their extras take when another activity
 * is started. A tag holding one collection with one card is put in, along with the collection on
 * its own. The copies must keep titles, counts, flags, a null followed-at value and the nested
 * arrays.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.models.CardItem;
import com.cyravex.aisle.models.CollectionItem;
import com.cyravex.aisle.models.TagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsParcelTest {

    /** Writes the intent to a parcel and reads it back, as a start of another activity does. */
    private static Intent roundTrip(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must return to 0 first, or createFromParcel would start reading at the
        // end of what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Bundle extras are unmarshalled lazily with this class loader. Giving it the app's loader
        // lets getParcelableExtra find TagItem and the nested model classes.
        copy.setExtrasClassLoader(TagItem.class.getClassLoader());
        return copy;
    }

    @Test
    public void tagCarriesItsCollectionsAndTheirCards() {
        // The last three ints come back as heart count 3, hearted true (from 1) and comment count
        // 4, as the assertions on cardCopy read them.
        CardItem card = new CardItem("card1", "col1", "Apples", "img", "[{\"data\":\"2\"}]", 3, 1, 4);
        CollectionItem collection = new CollectionItem("col1", "tag1", "Fruit", "Fresh", null, "[]");
        collection.setCards(new CardItem[]{card});
        // The values 5 and 6 return as heart and follower counts, and 1 and 0 as hearted true and
        // following false. The final null must come back as a null followed-at value.
        TagItem tag = new TagItem("tag1", "acc1", "Market", "Stalls", "Here", "[\"a\"]", "img", 5, 6, 1, 0,
                "2026-01-01T00:00:00.000Z", null);
        tag.setCollections(new CollectionItem[]{collection});

        Intent intent = new Intent();
        intent.putExtra(Extras.EXTRA_TAG, tag);
        intent.putExtra(Extras.EXTRA_COLLECTION, collection);
        Intent copy = roundTrip(intent);

        TagItem tagCopy = copy.getParcelableExtra(Extras.EXTRA_TAG);
        assertEquals("Market", tagCopy.getTitle());
        assertEquals(5, tagCopy.getHeartCount());
        assertEquals(6, tagCopy.getFollowerCount());
        assertTrue(tagCopy.isHearted());
        assertEquals(false, tagCopy.isFollowing());
        assertEquals("2026-01-01T00:00:00.000Z", tagCopy.getCreatedAt());
        assertEquals(null, tagCopy.getFollowedAt());
        assertEquals("Fruit", tagCopy.getCollections()[0].getTitle());

        CollectionItem collectionCopy = copy.getParcelableExtra(Extras.EXTRA_COLLECTION);
        assertEquals("tag1", collectionCopy.getTagId());
        assertEquals("[]", collectionCopy.getLayout());
        // assertArrayEquals compares elements with equals, so this passes only if the copied card
        // equals the original card object.
        assertArrayEquals(new CardItem[]{card}, collectionCopy.getCards());
        CardItem cardCopy = collectionCopy.getCards()[0];
        assertEquals("[{\"data\":\"2\"}]", cardCopy.getContent());
        assertEquals(3, cardCopy.getHeartCount());
        assertTrue(cardCopy.isHearted());
        assertEquals(4, cardCopy.getCommentCount());
    }
}
