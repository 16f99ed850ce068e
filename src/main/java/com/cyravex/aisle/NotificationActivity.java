/*
 * Shows the account's notifications in a RecyclerView and refreshes them in two passes. Both
 * passes run as LoadTasks on the serial executor, so the stored list appears first and the
 * downloaded one replaces it. Each pass builds display texts in the background and then swaps both
 * the notifications field and the adapter's list on the UI thread. Taps are looked up by position
 * in that field, and clear-all empties both the helper's storage and the list.
 */
package com.cyravex.aisle;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyravex.aisle.adapters.NotificationAdapter;
import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.helpers.NotificationHelper;
import com.cyravex.aisle.helpers.TagHelper;
import com.cyravex.aisle.models.NotificationItem;
import com.cyravex.aisle.models.TagItem;

import java.util.ArrayList;

/**
 * Lists the account's notifications, merged as NotificationHelper merges them. The stored ones
 * show first, then the downloaded ones; a tap opens the notification's tag.
 */
public class NotificationActivity extends ActionBarActivity {

    private static final int MENU_CLEAR_ALL = 1;

    /**
     * Always the list last given to the adapter; it is replaced, not changed in place, and starts
     * empty so taps before the first load are ignored.
     */
    private ArrayList<NotificationItem> notifications = new ArrayList<>();
    /**
     * Set in onCreate; each task hands it a new list in onPostExecute.
     */
    private NotificationAdapter notificationAdapter;
    private NotificationHelper notificationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        notificationHelper = new NotificationHelper(getApplicationContext());

        RecyclerView list = (RecyclerView) findViewById(R.id.activity_notification_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        notificationAdapter = new NotificationAdapter(this);
        notificationAdapter.setNotificationClickListener(new NotificationAdapter.NotificationClickListener() {
            @Override
            public void onNotificationClick(View v, int position) {
                // Guards against a position the current list lacks, for example a tap that arrives
                // just after clear-all has emptied the list.
                if (position < notifications.size()) {
                    openTag(notifications.get(position));
                }
            }
        });
        list.setAdapter(notificationAdapter);

        // The serial executor shows the stored list before the download replaces it.
        new LoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, false);
        // This second pass downloads before loading, and its result overwrites the first pass's
        // list when it finishes.
        new LoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, true);
    }

    private void openTag(NotificationItem notification) {
        // Opens only a tag already in storage; if the notification's tag is not stored, the list
        // is empty and the tap does nothing.
        ArrayList<TagItem> tags = new TagHelper(getApplicationContext()).load(notification.getTagId());
        if (tags.size() > 0) {
            Intent intent = new Intent(this, TagDetailActivity.class);
            intent.putExtra(Extras.EXTRA_TAG, tags.get(0));
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CLEAR_ALL, Menu.NONE, R.string.menu_clear_all)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLEAR_ALL) {
            new ClearAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the notifications, downloading first when asked, and builds their display texts,
     * which may download the tags, comments and profiles they name.
     */
    private class LoadTask extends AsyncTask<Boolean, Void, ArrayList<NotificationItem>> {

        @Override
        protected ArrayList<NotificationItem> doInBackground(Boolean... download) {
            // download[0] is the Boolean given to executeOnExecutor: false for the stored-only
            // pass and true for the download pass.
            if (download[0]) {
                notificationHelper.download(null);
            }
            ArrayList<NotificationItem> items = notificationHelper.load(null);
            for (NotificationItem item : items) {
                // Each item gets its own try, so one notification whose text fails to build shows
                // empty text and the rest still appear.
                try {
                    notificationHelper.constructDisplayText(item);
                } catch (Exception ex) {
                    Log.e("aisle.activity.notif", "Error while building a notification's text: " + ex.getMessage());
                    item.setDisplayText("");
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<NotificationItem> items) {
            // The field is assigned on the UI thread together with the adapter update, so the
            // click guard always checks the same list the adapter shows.
            notifications = items;
            notificationAdapter.updateList(notifications);
        }
    }

    private class ClearAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the visible list is emptied only after the helper has
            // cleared storage.
            notificationHelper.clearAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // A fresh empty list makes both the adapter and the tap guard see no items.
            notifications = new ArrayList<>();
            notificationAdapter.updateList(notifications);
        }
    }
}
