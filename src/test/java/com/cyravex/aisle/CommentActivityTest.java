/*
 * Checks CommentActivity for the ANA account's market tag. It is reached through the tag screen's
 * menu item 1 and started from the Intent that click produced. Each test starts from reset server
 * data with two comments, BEN's first and ANA's second. It compares what the list shows with what
 * the server reports when read as BEN through Session.call. The tests cover listing, posting by
 * button and by keyboard action, blank input, hearts, deleting only one's own comment,
 * pull-to-refresh, and row reuse after stored data is removed.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    private CommentActivity activity;
    private RecyclerView list;

    /** ana opens her "Saturday Market" tag from the list, then its comments from the menu. */
    @Before
    public void openComments() throws Exception {
        // Tests post, heart and delete comments on the server, so each one starts from reset data.
        Host.api().reset();
        MainActivity main = Session.signIn(Session.ANA, Session.ANA_PASSWORD);
        TagDetailActivity tag = Session.openTag(main, 1);
        // Menu item 1 of the tag screen opens the comments, and the next started activity's Intent
        // is used to build CommentActivity.
        shadowOf(tag).clickMenuItem(1);
        activity = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(tag).getNextStartedActivity()).setup().get();
        Host.settle();
        list = (RecyclerView) activity.findViewById(R.id.activity_comment_list);
    }


    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Asks the server as BEN for the tag's comments and returns the reply's "count" field. This
     * shows server state, independent of what the activity lists.
     */
    private static int countOnStandIn() throws Exception {
        return ((JSONObject) Session.call(Session.BEN, Session.BEN_PASSWORD, "GET",
                "/data/tags/tag_market/comments", null)).getInt("count");
    }

    @Test
    public void listsTheCommentsWithTheirCreatorsAndDates() {
        // Row 0 is BEN's comment and row 1 ANA's, in the server's order.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = Session.row(list, 0);
        assertEquals("Ben O.", text(first, R.id.li_comment_creator));
        assertEquals("Best apples in town", text(first, R.id.li_comment_content));
        // The expected date comes from formatDate, so it matches in any time zone or locale.
        assertEquals(Utils.formatDate("2026-03-04T10:00:00.000Z"), text(first, R.id.li_comment_date));
        assertEquals("Ana L.", text(Session.row(list, 1), R.id.li_comment_creator));
    }

    @Test
    public void postingAddsTheCommentAndABlankOneSendsNothing() throws Exception {
        EditText message = (EditText) activity.findViewById(R.id.activity_comment_edittext);
        // Whitespace only: neither the list nor the server count changes.
        message.setText("   ");
        activity.findViewById(R.id.activity_comment_post_btn).performClick();
        Host.settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, countOnStandIn());

        message.setText("Open at eight?");
        activity.findViewById(R.id.activity_comment_post_btn).performClick();
        Host.settle();
        // The new comment is added at the end as row 2, the edit box is cleared, and the server
        // count rises to 3.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Open at eight?", text(Session.row(list, 2), R.id.li_comment_content));
        assertEquals("", message.getText().toString());
        assertEquals(3, countOnStandIn());
    }

    @Test
    public void theKeyboardsPostKeyPostsTheComment() throws Exception {
        EditText message = (EditText) activity.findViewById(R.id.activity_comment_edittext);
        message.setText("Open at eight?");
        // The keyboard's labelled action key reports the id that the label was set with.
        message.onEditorAction(message.getImeActionId());
        Host.settle();
        // The keyboard's action posts just like the button: one more row and one more comment on
        // the server.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, countOnStandIn());
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnCommentsCreator() throws Exception {
        // ANA's stored profile picture and BEN's stored profile are removed, so the rows must
        // fetch again or show defaults.
        new ImageHelper(activity).delete("prf", "img_ana_rg");
        new ProfileHelper(activity).delete("acc_ben");

        // The row of ben's comment shows ana's, whose creator's picture downloads, then ben's
        // again, whose creator's profile is not stored now.
        View row = Session.rebind(list, 0, 1, 0);
        Host.settle();
        // An empty creator and the default circle image show that nothing from ANA's comment, or
        // its late picture download, stayed on BEN's row.
        assertEquals("", text(row, R.id.li_comment_creator));
        assertEquals(R.drawable.circle_profile, shadowOf(((ImageView) row.findViewById(R.id.li_comment_profile_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void heartingACommentShowsHereAndOnTheStandIn() throws Exception {
        // Row 0 is BEN's comment, which starts with no hearts.
        Session.row(list, 0).findViewById(R.id.li_comment_heart_icon).performClick();
        Host.settle();
        assertEquals("1", text(Session.row(list, 0), R.id.li_comment_heart_count));
        JSONObject first = ((JSONObject) Session.call(Session.BEN, Session.BEN_PASSWORD, "GET",
                "/data/tags/tag_market/comments", null)).getJSONArray("comments").getJSONObject(0);
        assertEquals(1, first.getInt("heart_count"));
    }

    @Test
    public void onlyOnesOwnCommentIsDeletedAfterTheDialog() throws Exception {
        // The latest dialog is remembered first. A long press on BEN's comment must open none, so
        // the latest stays the same object.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Session.row(list, 0).performLongClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        Session.row(list, 1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog deletes ANA's own comment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        // One comment is left, both in the list and on the server.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, countOnStandIn());
    }

    @Test
    public void pullingToRefreshShowsNewCommentsAndDropsDeletedOnes() throws Exception {
        // BEN posts outside the activity, so only a refresh can show the new comment.
        Session.call(Session.BEN, Session.BEN_PASSWORD, "POST", "/data/tags/tag_market/comments", "content=Still+open");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.activity_comment_swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        Host.settle();

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Still open", text(Session.row(list, 2), R.id.li_comment_content));
        // The spinner is off once the refresh is done.
        assertFalse(refresh.isRefreshing());

        // Once every comment of the tag is deleted, the next refresh shows none.
        JSONArray comments = ((JSONObject) Session.call(Session.BEN, Session.BEN_PASSWORD, "GET",
                "/data/tags/tag_market/comments", null)).getJSONArray("comments");
        // Each comment is deleted by its own creator's account.
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            boolean bens = comment.getString("creator_id").equals("acc_ben");
            Session.call(bens ? Session.BEN : Session.ANA, bens ? Session.BEN_PASSWORD : Session.ANA_PASSWORD,
                    "DELETE", "/data/tags/tag_market/comments/" + comment.getString("id"), null);
        }
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        Host.settle();
        // A refresh that returns no comments empties the list rather than keeping the old rows.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
