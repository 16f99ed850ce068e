package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyravex.aisle.backend.Settings;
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
        Host.api().reset();
    }

    @Test
    public void signingInShowsTheAccountsTagsAndProfileCounts() {
        MainActivity activity = Session.signIn(Session.ANA, Session.ANA_PASSWORD);

        RecyclerView tags = (RecyclerView) activity.findViewById(R.id.tags_list);
        assertEquals(2, tags.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tags_no_tags).getVisibility());
        assertEquals("2", ((TextView) activity.findViewById(R.id.scan_tag_count)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.scan_heart_count)).getText().toString());
        Settings login = new Settings(activity, Settings.PREF_LOGIN);
        assertEquals("acc_ana", login.retrieve(Settings.KEY_LOGIN_ACCOUNT_ID));
        assertEquals(Session.ANA, login.retrieve(Settings.KEY_LOGIN_ACCOUNT_EMAIL));
        assertEquals(Settings.YES, login.retrieve(Settings.KEY_LOGIN_LOGGED_IN));
    }

    @Test
    public void anAccountWithNoTagsIsOfferedTheWebApp() {
        MainActivity activity = Session.signIn("dee@example.com", "newhere1");

        TextView noTags = (TextView) activity.findViewById(R.id.tags_no_tags_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tags_no_tags).getVisibility());
        assertEquals(activity.getString(R.string.no_tags), noTags.getText().toString());
        noTags.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://app.tagviewer.example", web.getDataString());
    }

    @Test
    public void anEmptyPasswordSendsNothing() {
        MainActivity activity = Session.signIn(Session.ANA, "");

        assertEquals(activity.getString(R.string.sign_in_empty), ShadowToast.getTextOfLatestToast());
        assertNull(new Settings(activity, Settings.PREF_LOGIN).retrieve(Settings.KEY_LOGIN_ACCESS_TOKEN, null));
    }

    @Test
    public void aWrongPasswordLeavesTheFormWithItsMessage() {
        MainActivity activity = Session.signIn(Session.ANA, "wrong");

        assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.sign_in_button));
        assertNull(activity.findViewById(R.id.tags_list));
    }
}
