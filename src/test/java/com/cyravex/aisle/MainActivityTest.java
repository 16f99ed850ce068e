/*
 * Robolectric tests of the launcher activity. Each test signs in through Session.signIn, which
 * fills and submits the real sign-in form and calls Host.settle before returning the activity. The
 * tests then check the screen that results: the tag list and its counts after a good sign-in, the
 * empty state and its web link for an account with no tags, the toasts for an empty or wrong
 * password, and a list row bound twice while its first item's images are still downloading.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetApi() throws Exception {
        // Runs before every test so that the counts asserted below don't depend on hearts, follows
        // or comments an earlier test made.
        Host.api().reset();
    }

    @Test
    public void signingInShowsTheAccountsTagsAndProfileCounts() {
        MainActivity activity = Session.signIn(Session.ANA, Session.ANA_PASSWORD);

        RecyclerView tags = (RecyclerView) activity.findViewById(R.id.tags_list);
        // The list holds two tags, so the no-tags view must be gone. The scan panel's tag count
        // shows the same 2.
        assertEquals(2, tags.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tags_no_tags).getVisibility());
        assertEquals("2", ((TextView) activity.findViewById(R.id.scan_tag_count)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.scan_heart_count)).getText().toString());
        // The account id checked here was never typed into the form. It can only come from the
        // sign-in answer, so this shows that answer was stored and not just displayed.
        Settings login = new Settings(activity, Settings.PREF_LOGIN);
        assertEquals("acc_ana", login.retrieve(Settings.KEY_LOGIN_ACCOUNT_ID));
        assertEquals(Session.ANA, login.retrieve(Settings.KEY_LOGIN_ACCOUNT_EMAIL));
        assertEquals(Settings.YES, login.retrieve(Settings.KEY_LOGIN_LOGGED_IN));
    }

    @Test
    public void anAccountWithNoTagsIsOfferedTheWebApp() {
        // This account has no tags, so the empty-state view is expected in place of a filled list.
        MainActivity activity = Session.signIn("dee@example.com", "newhere1");

        TextView noTags = (TextView) activity.findViewById(R.id.tags_no_tags_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tags_no_tags).getVisibility());
        assertEquals(activity.getString(R.string.no_tags), noTags.getText().toString());
        // Robolectric records the started intent instead of launching a browser, and
        // getNextStartedActivity hands back that recorded ACTION_VIEW intent.
        noTags.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://app.tagviewer.example", web.getDataString());
    }

    @Test
    public void anEmptyPasswordSendsNothing() {
        // With an empty password, nothing is sent. So only the sign_in_empty toast appears and no
        // access token is written.
        MainActivity activity = Session.signIn(Session.ANA, "");

        assertEquals(activity.getString(R.string.sign_in_empty), ShadowToast.getTextOfLatestToast());
        assertNull(new Settings(activity, Settings.PREF_LOGIN).retrieve(Settings.KEY_LOGIN_ACCESS_TOKEN, null));
    }

    @Test
    public void aWrongPasswordLeavesTheFormWithItsMessage() {
        // A rejected sign-in keeps the form on screen. The sign-in button is still found, and the
        // tags list was never shown, so looking it up gives null.
        MainActivity activity = Session.signIn(Session.ANA, "wrong");

        assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.sign_in_button));
        assertNull(activity.findViewById(R.id.tags_list));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnTagsPictureAndCreator() throws Exception {
        MainActivity activity = Session.signIn(Session.ANA, Session.ANA_PASSWORD);
        // Removing the cached pictures and the creator's profile forces the rebind below to start
        // fresh downloads, which is the case under test.
        ImageHelper images = new ImageHelper(activity);
        images.delete("thumb", "img_market_small");
        images.delete("thumb", "img_market_large");
        images.delete("prf", "img_ana_rg");
        new ProfileHelper(activity).delete("acc_ben");

        // The row of "Book Swap" shows "Saturday Market", whose pictures download, then "Book
        // Swap" again, whose creator's profile is not stored now.
        View row = Session.rebind((RecyclerView) activity.findViewById(R.id.tags_list), 0, 1, 0);
        // Here rebind(list, 0, 1, 0) binds row 0 to item 1 and then back to item 0. The drawable
        // read now must still be shown after settling, so a late download for item 1 must not land
        // in this row.
        ImageView image = (ImageView) row.findViewById(R.id.li_tag_image);
        Drawable shown = image.getDrawable();
        Host.settle();
        assertSame(shown, image.getDrawable());
        // With the creator's profile deleted, the profile image falls back to the circle_profile
        // resource, not a downloaded picture.
        assertEquals(R.drawable.circle_profile, shadowOf(((ImageView) row.findViewById(R.id.li_tag_profile_image)).getDrawable()).getCreatedFromResId());
    }
}
