package com.cyravex.aisle.backend;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyravex.aisle.NotificationActivity;
import com.cyravex.aisle.R;
import com.cyravex.aisle.helpers.NotificationHelper;
import com.cyravex.aisle.models.NotificationItem;

/**
 * IntentService handles each intent on its worker thread, one at a time, and stops itself once the
 * queue is empty.
 */
public class AisleGcmIntentService extends IntentService {
    /**
     * A fixed id, so each new notification replaces the previous one in the tray instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Read from the default shared preferences; notifications and vibration count as enabled while
     * unset.
     */
    private static final String PREF_KEY_NOTIFICATIONS = "pref_key_notifications_new_message";
    private static final String PREF_KEY_VIBRATE = "pref_key_notifications_new_message_vibrate";
    private static final String PREF_KEY_SOUND = "pref_key_notifications_new_message_sound";

    private NotificationHelper notificationHelper;

    public AisleGcmIntentService() {
        super("AisleGcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize. 
			 */
            switch (messageType) {
                case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                    sendNotification("Send error: " + extras.toString());
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                    sendNotification("Deleted messages on server: " + extras.toString());
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                    sendNotification("There's new activity in your tags");
                    Log.i("aisle.gcm.is", "Received: " + extras.toString());
                    break;
                default:
                    break;
            }
        }

        // Reached on every path that does not throw, including empty extras and unknown types, so
        // the receiver's wake lock is released.
        AisleGcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Downloads the latest notification and posts it; the given message is not used.
    private void sendNotification(String msg) {
        // Verify if the user has notifications enabled
        // Otherwise, do nothing
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        boolean isNotifiable = prefs.getBoolean(PREF_KEY_NOTIFICATIONS, true);
        if(isNotifiable) {
            // Kept in a field because the download task reads it.
            notificationHelper = new NotificationHelper(this.getApplicationContext());

            // The task runs here, on the service's worker thread, so the notification is posted
            // before onHandleIntent releases the wake lock and the service stops.
            NotificationDownloadOnPushTask task = new NotificationDownloadOnPushTask();
            task.onPostExecute(task.doInBackground());
        }
    }

    // Shows the downloaded notification in the drawer
    private void showNotificationInTray(String msg) {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and no flags, so every notification opens NotificationActivity through
        // the same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, NotificationActivity.class),
                0);

        Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_status_notif)
                        .setContentTitle("Aisle")
                        .setStyle(new Notification.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(
                this.getApplicationContext()
        );

        String strRingtonePreference = preference.getString(PREF_KEY_SOUND,
                android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        mBuilder.setSound(Uri.parse(strRingtonePreference));

        boolean isVibratable = preference.getBoolean(PREF_KEY_VIBRATE, true);
        if(isVibratable) {
            // Pattern in milliseconds: start at once, buzz 250, pause 100, buzz 250, about 600 ms
            // in total.
            mBuilder.setVibrate(new long[]{0, 250, 100, 250});
        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    // Async task to download a notification when it is pushed
    private class NotificationDownloadOnPushTask extends AsyncTask<Void, Void, String> {

        public NotificationDownloadOnPushTask() {
            super();
        }

        /**
         * Runs on the service's worker thread; any exception returns null, and a null result
         * shows no notification.
         */
        @Override
        protected String doInBackground(Void... none) {
            try {
                // Download the notifications, then load the last one
                notificationHelper.download(null);

                // Expects load("last") to hold at least one item; an empty list throws here and
                // lands in the catch.
                NotificationItem notificationItem = notificationHelper.load("last")
                        .get(0);

                // With that, we build it's message based on ids
                String tagTitle = notificationHelper.getFormattedTag(
                        notificationItem.getTagId()
                );

                String profileName = notificationHelper.getFormattedUser(
                        new String[]{notificationItem.getTriggeredBy()},
                        null
                );

                String collectionTitle = null;
                // Collection and card titles stay null unless their ids are non-empty; message
                // types that print them then show "null".
                if((notificationItem.getCollectionId() != null)
                    && (notificationItem.getCollectionId().length() != 0)) {

                    collectionTitle = notificationHelper.getFormattedCollection(
                            notificationItem.getTagId(),
                            notificationItem.getCollectionId()
                    );
                }

                String cardTitle = null;
                if((notificationItem.getCardId() != null)
                    && (notificationItem.getCardId().length() != 0)) {

                    // The collection id is passed as stored, even when it is null or empty.
                    cardTitle = notificationHelper.getFormattedCard(
                            notificationItem.getTagId(),
                            notificationItem.getCollectionId(),
                            notificationItem.getCardId()
                    );
                }

                // This message will be shown in the tray of notifications
                return getMessageFromType(
                        notificationItem.getType(),
                        tagTitle,
                        profileName,
                        collectionTitle,
                        cardTitle
                );

            } catch (Exception e) {
                // Unable to download notification
                // No tasks to do
                return null;
            }
        }

        /**
         * Runs on the service's worker thread once doInBackground returns.
         */
        @Override
        protected void onPostExecute(String result) {
            if(result != null) {
                showNotificationInTray(result);
            }
        }
    }

    // Get message from notification type
    private String getMessageFromType(String type, String tagTitle, String profileName,
                                      String collectionTitle, String cardTitle) {
        String message;

        // A null type throws here; since this is called inside doInBackground, its catch turns
        // that into no notification.
        switch(type) {
            case "heart":
                message = profileName + " loved the tag, " + tagTitle;
                break;

            case "comment":
                message = profileName + " commented on " + tagTitle;
                break;

            case "add_collection":
                message = collectionTitle + " was added to " + tagTitle;
                break;

            case "add_card":
                message = cardTitle + " was added to " + collectionTitle +
                        " in the tag " + tagTitle;
                break;

            case "heart_card":
                message = profileName + " loved " + cardTitle + " in " +
                        collectionTitle + " of the tag " + tagTitle;
                break;

            case "heart_comment":
                message = profileName + " loved a comment for the tag, " +
                        tagTitle;
                break;

            // Unknown or newer types still notify, with a generic text.
            default:
                message = "New interactions on Aisle";
                break;

        }

        return message;
    }
}
