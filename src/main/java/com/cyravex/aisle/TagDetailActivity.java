/*
 * Shows one tag as a list whose first row is a header and whose other rows are the tag's
 * collections, with click handlers for heart, follow, share, image and collections. loadTag
 * rebuilds that list from storage. It runs once at creation and again after every download, so
 * each background task refreshes the screen by writing to storage and then calling loadTag. A
 * heart toggle changes the in-memory tag and its header row at once, then tells the server in the
 * background.
 */
package com.cyravex.aisle;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cyravex.aisle.adapters.CollectionAdapter;
import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.helpers.CollectionHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.helpers.TagHelper;
import com.cyravex.aisle.models.BaseItem;
import com.cyravex.aisle.models.CollectionItem;
import com.cyravex.aisle.models.TagHeaderItem;
import com.cyravex.aisle.models.TagItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows one tag: its header (hearts, followers, share, details) and its collections. The stored
 * tag shows at once; a download then refreshes it.
 */
public class TagDetailActivity extends ActionBarActivity {

    private static final int MENU_COMMENTS = 1;

    /**
     * Replaced by the stored copy on each loadTag, changed in place by toggleHeart, and read by
     * the background tasks.
     */
    private TagItem tag;
    /**
     * Index 0 is always the header and the following entries are collections, which is why clicks
     * check the type before casting.
     */
    private ArrayList<BaseItem> items;
    private CollectionAdapter collectionAdapter;
    private TagHelper tagHelper;
    /**
     * The tag's account id is compared with this to mark the header as the signed-in user's own
     * tag; a missing id never matches.
     */
    private String accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_detail);

        tag = getIntent().getParcelableExtra(Extras.EXTRA_TAG);
        // Without a tag in the intent there is nothing to show, so the activity closes before any
        // field is set.
        if (tag == null) {
            finish();
            return;
        }

        tagHelper = new TagHelper(getApplicationContext());
        accountId = new Settings(getApplicationContext(), Settings.PREF_LOGIN)
                .retrieve(Settings.KEY_LOGIN_ACCOUNT_ID);
        getSupportActionBar().setTitle(tag.getTitle());

        RecyclerView list = (RecyclerView) findViewById(R.id.activity_tag_detail_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        items = new ArrayList<>();
        collectionAdapter = new CollectionAdapter(this);
        collectionAdapter.setHeartClickListener(new CollectionAdapter.HeartClickListener() {
            @Override
            public void onHeartClick(View v, int pos) {
                toggleHeart();
            }
        });
        collectionAdapter.setFollowClickListener(new CollectionAdapter.FollowClickListener() {
            @Override
            public void onFollowClick(View v, int pos) {
                new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        collectionAdapter.setShareClickListener(new CollectionAdapter.ShareClickListener() {
            @Override
            public void onShareClick(View v, int pos) {
                share();
            }
        });
        collectionAdapter.setImageClickListener(new CollectionAdapter.ImageClickListener() {
            @Override
            public void onImageClick(View v, int pos) {
                openTagImage();
            }
        });
        collectionAdapter.setCollectionClickListener(new CollectionAdapter.CollectionClickListener() {
            @Override
            public void onCollectionClick(View v, int pos) {
                // Position 0 is the header, so the instanceof check stops a header tap from
                // opening CollectionActivity.
                if (pos < items.size() && items.get(pos) instanceof CollectionItem) {
                    Intent intent = new Intent(TagDetailActivity.this, CollectionActivity.class);
                    intent.putExtra(Extras.EXTRA_COLLECTION, (CollectionItem) items.get(pos));
                    startActivity(intent);
                }
            }
        });
        list.setAdapter(collectionAdapter);

        loadTag();
        // The stored tag shows immediately; this download later calls loadTag again with fresh
        // data.
        new DownloadTagTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the stored copy of the tag, or the one handed in while none is stored.
     */
    private void loadTag() {
        // The intent's tag stays in place only while storage has no copy with its id.
        ArrayList<TagItem> stored = tagHelper.load(tag.getId());
        if (stored.size() > 0) {
            tag = stored.get(0);
        }
        items.clear();
        // The header's flag is true when the tag's creator is the signed-in account; this compares
        // with tag.getAccountId(), which must not be null.
        items.add(new TagHeaderItem(tag, tag.getAccountId().equals(accountId)));
        // A tag with no collections array shows only the header row.
        if (tag.getCollections() != null) {
            Collections.addAll(items, tag.getCollections());
        }
        collectionAdapter.updateList(items);
    }

    /**
     * The flag and count change here and are stored at once; the server is told in the background.
     */
    private void toggleHeart() {
        tag.setHearted(!tag.isHearted());
        // Adds or removes one heart to match the new flag. Example: not hearted with 5 hearts
        // becomes hearted with 6, and a second tap gives back 5.
        tag.setHeartCount(tag.getHeartCount() + (tag.isHearted() ? 1 : -1));
        // The header row at position 0 is swapped through the adapter, so only that row redraws
        // with the new count.
        collectionAdapter.removeItem(0);
        collectionAdapter.addItem(0, new TagHeaderItem(tag, tag.getAccountId().equals(accountId)));
        // The task gets the same tag object and reads its flag later on a worker thread, so a
        // quick second tap can change what it sends.
        new TagHeartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
    }

    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, tag.getTitle());
        // The description is added only when set, for example "Shelf" alone, or "Shelf: Oak racks"
        // with a description.
        send.putExtra(Intent.EXTRA_TEXT, tag.getTitle() + (tag.getDescription() == null ? "" : ": " + tag.getDescription()));
        startActivity(Intent.createChooser(send, getString(R.string.share_tag)));
    }

    private void openTagImage() {
        // A null or empty image name means the tag has no image.
        final boolean isImageSet = tag.getImage() != null && tag.getImage().length() > 0;

        // The large image opens in an external viewer only once its file is on disk; a set image
        // still missing from disk gives the downloading message instead.
        if (isImageSet && tagHelper.isImageExists(tag.getImage(), TagHelper.IMAGE_LARGE)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + tagHelper.getImagePath(tag.getImage(), TagHelper.IMAGE_LARGE)), "image/*");
            startActivity(i);
        } else if (isImageSet) {
            Toast.makeText(getApplicationContext(), getString(R.string.image_loader_downloading), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.image_loader_no_image), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_COMMENTS, Menu.NONE, R.string.menu_comments)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_COMMENTS) {
            Intent intent = new Intent(this, CommentActivity.class);
            intent.putExtra(Extras.EXTRA_TAG, tag);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the tag, its collections and its creator's profile, then shows them.
     */
    private class DownloadTagTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The tag is downloaded first, then its collections, then the creator's profile; the
            // profile is fetched only if it is not already stored.
            tagHelper.download(tag.getId());
            new CollectionHelper(getApplicationContext()).download(tag.getId());
            ProfileHelper profileHelper = new ProfileHelper(getApplicationContext());
            if (!profileHelper.exists(tag.getAccountId())) {
                profileHelper.download(tag.getAccountId());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // Runs on the UI thread and redraws from storage, picking up everything the download
            // stored.
            loadTag();
        }
    }

    private class TagHeartTask extends AsyncTask<TagItem, Void, Void> {

        @Override
        protected Void doInBackground(TagItem... tags) {
            // Local stats are written before the server call, so storage holds the new count even
            // if the server call fails.
            tagHelper.updateStats(tags[0]);
            tagHelper.toggleHeart(tags[0].getId(), tags[0].isHearted());
            return null;
        }
    }

    /**
     * Follows or unfollows, then downloads the tag so that its follower count is the server's.
     */
    private class FollowTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Follow or unfollow is chosen from the flag of the tag currently in memory; the
            // download that follows brings back the server's flag and count, and loadTag shows
            // them.
            if (tag.isFollowing()) {
                tagHelper.unfollow(tag.getId());
            } else {
                tagHelper.follow(tag.getId());
            }
            tagHelper.download(tag.getId());
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            loadTag();
        }
    }
}
