/*
 * Tests of the notifications about the signed-in account's own tag. Before each test the API data
 * is reset, that account signs in, and two other accounts act through Session.call: two comments,
 * then a heart removed and added again. The tests expect these entries in NotificationActivity
 * with same-kind actions merged into one line. They also check that a tap opens the tag and that
 * an entry lacking a field is dropped. Clearing through the menu must also empty the list held by
 * the server. A push broadcast must end in a tray notification.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyravex.aisle.backend.AisleGcmIntentService;
import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.host.Host;
import com.cyravex.aisle.models.TagItem;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * The launcher signed in by the setup method. Only the first test uses it, to reach the list
     * through the main menu.
     */
    private MainActivity main;

    /** ana signs in; then ben and cy comment on her tag, and ben hearts it anew. */
    @Before
    public void othersActOnAnasTag() throws Exception {
        Host.api().reset();
        main = Session.signIn(Session.ANA, Session.ANA_PASSWORD);
        Session.call(Session.BEN, Session.BEN_PASSWORD, "POST", "/data/tags/tag_market/comments", "content=Lovely+stalls");
        Session.call("cy@example.com", "garden789", "POST", "/data/tags/tag_market/comments", "content=Nice");
        // The heart is deleted first, so the POST that follows adds a new heart rather than
        // repeating one that already exists, and a "loved" entry is expected.
        Session.call(Session.BEN, Session.BEN_PASSWORD, "DELETE", "/data/tags/tag_market/hearts", null);
        Session.call(Session.BEN, Session.BEN_PASSWORD, "POST", "/data/tags/tag_market/hearts", null);
    }

    private static String text(RecyclerView list, int position) {
        // Session.row lays the list out first, so the holder at position exists before its text is
        // read.
        return ((TextView) Session.row(list, position).findViewById(R.id.li_notification_content)).getText().toString();
    }

    @Test
    public void theListShowsMergedNotificationsAndATapOpensTheTag() {
        // Menu item 1 of the main screen must start the notification list. The activity is built
        // from that recorded intent so it gets the same extras.
        assertEquals(true, shadowOf(main).clickMenuItem(1));
        Intent started = shadowOf(main).getNextStartedActivity();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
        Host.settle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_notification_list);
        // Three actions give two lines, newest first. The heart (made last) comes first, and the
        // two comments merge into one line with the later commenter named first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ben O. loved your tag, Saturday Market", text(list, 0));
        assertEquals("Cy P. and Ben O. commented on the tag, Saturday Market", text(list, 1));

        // Tapping the merged comment line must open TagDetailActivity with the tag carried as
        // EXTRA_TAG.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tag_market", ((TagItem) opened.getParcelableExtra(Extras.EXTRA_TAG)).getId());
    }

    @Test
    public void anEntryThatLacksAFieldIsLeftOutAndTheRestListed() throws Exception {
        // Entry 0 is the first comment, the earliest action stored. Without card_id it is left
        // out. What remains is the heart line and the other comment, which now shows alone with
        // its own text quoted.
        Host.api().notificationsOf("acc_ana").get(0).remove("card_id");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Host.settle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_notification_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ben O. loved your tag, Saturday Market", text(list, 0));
        assertEquals("Cy P. commented \"Nice\" on the tag, Saturday Market", text(list, 1));
    }

    @Test
    public void clearAllEmptiesTheListHereAndOnTheStandIn() throws Exception {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Host.settle();
        // Menu item 1 here clears all. Settling again lets the clear request and its answer finish
        // before the list is read.
        shadowOf(activity).clickMenuItem(1);
        Host.settle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_notification_list);
        assertEquals(0, list.getAdapter().getItemCount());
        // Reading the list back over HTTP as the same account shows the clear reached the server,
        // not only the adapter.
        JSONArray left = (JSONArray) Session.call(Session.ANA, Session.ANA_PASSWORD, "GET", "/data/notifications/", null);
        assertEquals(0, left.length());
    }

    @Test
    public void aPushEndsInATrayNotificationThatOpensTheList() {
        Context context = RuntimeEnvironment.getApplication();
        // This is a C2DM RECEIVE broadcast sent to this package, as an arriving push is. The app's
        // receiver is expected to start AisleGcmIntentService, which Robolectric records rather
        // than runs.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName()).putExtra("message", "new activity"));
        // Broadcasts are delivered on the main looper, so it is idled before looking for the
        // started service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AisleGcmIntentService.class.getName(), service.getComponent().getClassName());

        // The service is built from the recorded intent, and handleIntent runs its work at once on
        // this thread.
        Robolectric.buildIntentService(AisleGcmIntentService.class, service).create().handleIntent();

        // It is in the tray once the service has handled the push and let the wake lock go, and
        // with no sound chosen it makes the default one.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(AisleGcmIntentService.NOTIFICATION_ID);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        assertEquals("Ben O. loved the tag, Saturday Market",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tray text reads "the tag" where the list reads "your tag". getSavedIntent gives the
        // intent the PendingIntent was made from, which must target NotificationActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
    }
}
