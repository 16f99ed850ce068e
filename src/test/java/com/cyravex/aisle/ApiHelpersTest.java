/*
 * Exercises the data helpers end to end against the API that Host.api() serves, signed in as the
 * ANA account through Session. Each test resets that API's data first. It then checks what
 * downloads store, that this account's changes and another account's changes appear on the next
 * download, and what happens to an expired or refused access token. Session.call lets the BEN
 * account act on or read the same server data without touching the login the helpers keep.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.backend.Web;
import com.cyravex.aisle.helpers.CardHelper;
import com.cyravex.aisle.helpers.CollectionHelper;
import com.cyravex.aisle.helpers.CommentHelper;
import com.cyravex.aisle.helpers.LocationHelper;
import com.cyravex.aisle.helpers.NotificationHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.helpers.TagHelper;
import com.cyravex.aisle.host.Host;
import com.cyravex.aisle.models.CollectionItem;
import com.cyravex.aisle.models.CommentItem;
import com.cyravex.aisle.models.NotificationItem;
import com.cyravex.aisle.models.ProfileItem;
import com.cyravex.aisle.models.TagItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The helpers against the API stand-in, signed in as ana. */
@RunWith(RobolectricTestRunner.class)
public class ApiHelpersTest {

    private Context context;

    @Before
    public void signIn() throws Exception {
        // Tests change the server data (hearts, follows, comments), so a reset before sign-in
        // gives every test the same starting data whatever the run order.
        Host.api().reset();
        // The signed-in activity's context reaches the stored login that the helpers use for their
        // calls.
        context = Session.signIn(Session.ANA, Session.ANA_PASSWORD).getApplicationContext();
    }

    @After
    public void restoreTokenLifetime() throws Exception {
        // @After runs after every test, even one that failed. The shortened token lifetime set in
        // the expiry test therefore never carries over to later tests.
        Host.api().setTokenLifetime(3600_000);
    }

    @Test
    public void downloadsStoreWhatTheStandInServes() {
        TagHelper tags = new TagHelper(context);
        // download(null) returns how many tags it stored, here the account's two tags. load then
        // reads from local storage, not from the server.
        assertEquals(2, tags.download(null));
        TagItem market = tags.load("tag_market").get(0);
        assertEquals("Saturday Market", market.getTitle());
        assertEquals(2, market.getHeartCount());
        assertEquals(1, market.getFollowerCount());
        // The collection and card are read straight from storage after the tag download, so a tag
        // download also stores its collections and their cards.
        CollectionItem produce = new CollectionHelper(context).loadCollection("col_produce");
        assertEquals(2, produce.getCards().length);
        assertEquals(1, new CardHelper(context).loadCard("card_apples").getHeartCount());
        assertTrue(tags.load("tag_books").get(0).isFollowing());

        // "this" is the same path segment that the refused-refresh test appends to
        // ENDPOINT_ACCOUNTS. The one stored profile is then looked up by its id, acc_ana.
        assertEquals(1, new ProfileHelper(context).download("this"));
        ProfileItem ana = new ProfileHelper(context).load("acc_ana").get(0);
        assertEquals("Ana Lima", ana.getName());
        assertEquals(2, ana.getHeartCount());

        CommentHelper comments = new CommentHelper(context);
        assertEquals(2, comments.download("tag_market"));
        assertEquals("Best apples in town", comments.loadComment("cmt_1").getContent());

        // Each download is checked only by whether a stored copy exists under the id, and for the
        // image under the IMAGE_LARGE size.
        tags.downloadImage("img_market");
        assertTrue(tags.isImageExists("img_market", TagHelper.IMAGE_LARGE));
        tags.downloadQr("tag_market");
        assertTrue(tags.isQrExists("tag_market"));

        LocationHelper places = new LocationHelper(context);
        // extractToDb stores the place under its id. extractFromDb returns an array whose element
        // 1 is the address text.
        places.extractToDb("place_stall12");
        assertEquals("12 Market Square, Porto", places.extractFromDb("place_stall12")[1]);
    }

    @Test
    public void heartsFollowsAndCommentsShowInTheNextDownload() throws Exception {
        TagHelper tags = new TagHelper(context);
        tags.download(null);
        // Four changes are made before any re-download: a tag heart, an unfollow, a comment and a
        // card heart.
        tags.toggleHeart("tag_market", true);
        tags.unfollow("tag_books");
        CommentItem posted = new CommentHelper(context).post("tag_market", "Open at eight?");
        new CardHelper(context).toggleHeart("tag_market", "col_produce", "card_pears", true);

        tags.download("tag_market");
        TagItem market = tags.load("tag_market").get(0);
        assertTrue(market.isHearted());
        // The downloaded tag started with 2 hearts, so this account's heart makes 3.
        assertEquals(3, market.getHeartCount());
        tags.download(null);
        // After a full download the unfollowed tag is gone from storage. load returns an empty
        // list, not a stale copy.
        assertTrue(tags.load("tag_books").isEmpty());
        new CardHelper(context).download("tag_market", "col_produce");
        assertTrue(new CardHelper(context).loadCard("card_pears").isHearted());

        // Reading as BEN shows the comment reached the server and is not only stored locally.
        Object body = Session.call(Session.BEN, Session.BEN_PASSWORD, "GET", "/data/tags/tag_market/comments", null);
        assertTrue(body.toString().contains(posted.getId()));
        assertTrue(body.toString().contains("Open at eight?"));
    }

    @Test
    public void notificationsComeFromAnotherAccountsActions() throws Exception {
        Session.call(Session.BEN, Session.BEN_PASSWORD, "POST", "/data/tags/tag_market/comments", "content=Lovely");
        Session.call(Session.BEN, Session.BEN_PASSWORD, "POST", "/data/tags/tag_market/collections/col_produce/cards/card_pears/hearts", null);

        NotificationHelper notifications = new NotificationHelper(context);
        // The two notifications come from BEN's two actions above.
        assertEquals(2, notifications.download(null));
        ArrayList<NotificationItem> items = notifications.load(null);
        // The newest comes first: the card heart was sent after the comment and is at index 0.
        assertEquals("heart_card", items.get(0).getType());
        assertEquals("card_pears", items.get(0).getCardId());
        assertEquals("comment", items.get(1).getType());
        assertEquals("acc_ben", items.get(1).getTriggeredBy());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceAndTheCallRepeated() throws Exception {
        Settings login = new Settings(context, Settings.PREF_LOGIN);
        // The token is read before it expires so it can be compared after the refresh.
        String oldToken = login.retrieve(Settings.KEY_LOGIN_ACCESS_TOKEN);
        // The token from sign-in is at least 2500 ms old when the lifetime is cut to 2000, and the
        // test relies on that making it expired for the next call.
        Thread.sleep(2500);
        Host.api().setTokenLifetime(2000);

        // The download still returns 2, so the refused call was repeated with a new token and
        // succeeded. The changed stored token below shows the refresh happened.
        assertEquals(2, new TagHelper(context).download(null));
        assertNotEquals(oldToken, login.retrieve(Settings.KEY_LOGIN_ACCESS_TOKEN));
    }

    @Test
    public void aRefusedRefreshEndsTheCallWithNoAnswer() {
        Settings login = new Settings(context, Settings.PREF_LOGIN);
        // Overwriting both tokens makes the first call fail and the refresh that follows fail too.
        login.persist(new String[]{Settings.KEY_LOGIN_ACCESS_TOKEN, Settings.KEY_LOGIN_REFRESH_TOKEN},
                new String[]{"stale", "stale"});

        assertNull(new Web(context).get(Web.ENDPOINT_ACCOUNTS + "this", null, true));
        // A failed refresh leaves the stored access token as it was.
        assertEquals("stale", login.retrieve(Settings.KEY_LOGIN_ACCESS_TOKEN));
    }
}
