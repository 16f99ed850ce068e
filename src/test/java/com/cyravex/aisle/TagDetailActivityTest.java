/*
 * Tests of the tag detail screen, mostly on one tag opened by tapping the first row of the main
 * list after signing in. The list shows a header row at position 0 and the tag's collections after
 * it. The tests check the header's text, the heart, follow and share buttons, and the counts the
 * server then holds. They also check that a collection row opens CollectionActivity and the menu
 * opens CommentActivity. Two further tests cover a tag with no image and a collection row rebound
 * while its picture downloads.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.host.Host;
import com.cyravex.aisle.models.CollectionItem;
import com.cyravex.aisle.models.TagItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagDetailActivityTest {

    /**
     * Set by openBookSwap or by a test that opens another tag itself. list is set only by
     * openBookSwap.
     */
    private TagDetailActivity activity;
    private RecyclerView list;

    /** Signs in as ana and taps "Book Swap" (ben's tag, which ana follows and hearts) in the list. */
    private void openBookSwap() throws Exception {
        // Reset here, not in a @Before method, so tests that open a different tag reset on their
        // own. The id assertion fails early if position 0 of the main list is no longer this tag.
        Host.api().reset();
        MainActivity main = Session.signIn(Session.ANA, Session.ANA_PASSWORD);
        activity = Session.openTag(main, 0);
        assertEquals("tag_books", ((TagItem) activity.getIntent().getParcelableExtra(Extras.EXTRA_TAG)).getId());
        list = (RecyclerView) activity.findViewById(R.id.activity_tag_detail_list);
    }


    @Test
    public void showsTheTagWithItsCollections() throws Exception {
        openBookSwap();
        // Two rows: the header at 0 and one collection, "Fiction", at 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View header = Session.row(list, 0);
        assertEquals("Leave one, take one", ((TextView) header.findViewById(R.id.li_tag_header_description)).getText().toString());
        // A count of 1 uses the singular "Follower". After unfollowing, the next test expects the
        // plural "0 Followers".
        assertEquals("1 Follower", ((TextView) header.findViewById(R.id.li_tag_header_followers)).getText().toString());
        assertEquals("Fiction", ((TextView) Session.row(list, 1).findViewById(R.id.li_collections_title)).getText().toString());
    }

    @Test
    public void heartFollowAndShareWorkFromTheHeader() throws Exception {
        openBookSwap();
        // Session.row is called again after each settle, so the header holder is looked up afresh
        // after the update rather than read from a reference taken earlier.
        Session.row(list, 0).findViewById(R.id.li_tag_header_heart_icon).performClick();
        Host.settle();
        // This account already hearts the tag, so the click removes its heart and the shown count
        // drops to 0.
        assertEquals("0", ((TextView) Session.row(list, 0).findViewById(R.id.li_tag_header_heart_count)).getText().toString());

        Session.row(list, 0).findViewById(R.id.li_tag_header_btn_follow).performClick();
        Host.settle();
        View header = Session.row(list, 0);
        // After the follow button is clicked, the button reads button_follow again and the
        // follower count falls from 1 to 0.
        assertEquals(activity.getString(R.string.button_follow), ((Button) header.findViewById(R.id.li_tag_header_btn_follow)).getText().toString());
        assertEquals("0 Followers", ((TextView) header.findViewById(R.id.li_tag_header_followers)).getText().toString());

        Session.row(list, 0).findViewById(R.id.li_tag_header_btn_share).performClick();
        // Share wraps the real intent in a chooser. The inner EXTRA_TEXT is title, ": " and
        // description, so "Book Swap" and "Leave one, take one" give "Book Swap: Leave one, take
        // one".
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Book Swap: Leave one, take one", share.getStringExtra(Intent.EXTRA_TEXT));

        // Reading the tag back over HTTP as its owner confirms that both the unheart and the
        // unfollow reached the server.
        JSONObject tag = (JSONObject) Session.call(Session.BEN, Session.BEN_PASSWORD, "GET", "/data/tags/tag_books", null);
        assertEquals(0, tag.getInt("heart_count"));
        assertEquals(0, tag.getInt("follower_count"));
    }

    @Test
    public void aCollectionOpensWithItsCardsAndTheMenuOpensTheComments() throws Exception {
        openBookSwap();
        // Row 1 is the first collection. The started intent must carry it with its cards, the
        // first titled "The Long Road".
        Session.row(list, 1).performClick();
        Intent collection = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), collection.getComponent().getClassName());
        CollectionItem item = collection.getParcelableExtra(Extras.EXTRA_COLLECTION);
        assertEquals("col_fiction", item.getId());
        assertEquals("The Long Road", item.getCards()[0].getTitle());

        // Menu item 1 on this screen must open CommentActivity for the same tag.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("tag_books", ((TagItem) comments.getParcelableExtra(Extras.EXTRA_TAG)).getId());
    }

    @Test
    public void aTagWithoutAnImageOpensToo() throws Exception {
        Host.api().reset();
        // The first tag of this account has no image. Both the header image and the follow
        // button's container are expected to be gone.
        TagDetailActivity garden = Session.openTag(Session.signIn("cy@example.com", "garden789"), 0);
        RecyclerView rows = (RecyclerView) garden.findViewById(R.id.activity_tag_detail_list);
        View header = Session.row(rows, 0);
        assertEquals(View.GONE, header.findViewById(R.id.li_tag_header_image).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.li_tag_header_btn_follow_container).getVisibility());
        assertEquals("Tools", ((TextView) Session.row(rows, 1).findViewById(R.id.li_collections_title)).getText().toString());
    }

    @Test
    public void aReusedCollectionRowKeepsItsOwnPicture() throws Exception {
        Host.api().reset();
        // Position 1 of the main list is a tag whose detail rows 1 and 2 are "Produce" and
        // "Bakery". rebind(list, 1, 1, 2) shows Produce and then Bakery in the same row.
        activity = Session.openTag(Session.signIn(Session.ANA, Session.ANA_PASSWORD), 1);
        ImageHelper images = new ImageHelper(activity);
        // Deleting Produce's cached thumbnails forces a download to start during the first bind,
        // which the test then outlasts.
        images.delete("thumb", "img_produce_collec_small");
        images.delete("thumb", "img_produce_collec_large");

        // The row of "Produce" shows it again while its picture downloads, then "Bakery", which
        // has no picture.
        View row = Session.rebind((RecyclerView) activity.findViewById(R.id.activity_tag_detail_list), 1, 1, 2);
        ImageView image = (ImageView) row.findViewById(R.id.li_collections_image);
        Drawable shown = image.getDrawable();
        Host.settle();
        assertEquals("Bakery", ((TextView) row.findViewById(R.id.li_collections_title)).getText().toString());
        // Bakery has no picture, so the row shows its first letter "B". The drawable read before
        // settling must stay, so the late Produce download must not replace it.
        assertSame(shown, image.getDrawable());
        assertEquals("B", ((TextView) row.findViewById(R.id.li_collections_image_letter)).getText().toString());
    }
}
