package com.cyravex.aisle.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyravex.aisle.R;
import com.cyravex.aisle.TagDetailActivity;
import com.cyravex.aisle.adapters.TagAdapter;
import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.helpers.TagHelper;
import com.cyravex.aisle.models.ProfileItem;
import com.cyravex.aisle.models.TagItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the list of tags.
 */
public class TagsFragment extends Fragment {

    // The tag list
    private List<TagItem> tagItems;
    // RecyclerView adapter manager
    private TagAdapter tagAdapter;
    // No tags layout shell
    private LinearLayout noTagLayout;
    // Text to show no tags are available
    private TextView noTagsText;

    private ProfileHelper profileHelper;
    // Tag table helper
    private TagHelper tagHelper;
    // Refresh layout
    private SwipeRefreshLayout tagSwipeRefreshLayout;

    /**
     * Shows stored tags immediately and starts a server download. Its result reloads the list when
     * done.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the base layout
        View rootView = inflater.inflate(R.layout.fragment_tags, container, false);

        tagSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.tags_swipe_refresh_layout);
        tagSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshTags();
            }
        });

        // Set views
        noTagLayout = (LinearLayout) rootView.findViewById(R.id.tags_no_tags);
        noTagsText = (TextView) rootView.findViewById(R.id.tags_no_tags_text);
        // Stays as the loading text until a download finishes. Only loadFromDatabase(true)
        // switches it to the no-tags message.
        noTagsText.setText(R.string.progress_loading_tags);
        // On click, launch the web app
        noTagsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebApp();
            }
        });

        /** Initialize RecyclerView **/
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.tags_list);
        // Improve performance if you know that changes in content do not change the
        // layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // Set to recycler view
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Profile helper
        profileHelper = new ProfileHelper(
                getActivity().getApplicationContext());
        // Tag helper
        tagHelper = new TagHelper(
                getActivity().getApplicationContext());

        /** Initialize array list and adapter. **/
        tagItems = new ArrayList<>();
        // The adapter receives its data through updateList. tagItems is kept here so a clicked
        // position maps back to an item.
        tagAdapter = new TagAdapter(getActivity().getApplicationContext());

        // When an item is selected in the list
        tagAdapter.setTagClickListener(new TagAdapter.TagClickListener() {
            @Override
            public void onTagClick(View v, int position) {
                // Launch detail screen for selected item
                if (position < tagItems.size()) {
                    // Bounds-checked because a reload can replace tagItems with a shorter list
                    // after a row was bound.
                    open(tagItems.get(position));
                }
            }
        });
        // Set the adapter to the recycler view
        mRecyclerView.setAdapter(tagAdapter);

        // Load database on view creation
        loadFromDatabase(false);
        // Initiate retrieving of tags from the server
        refreshTags();

        return rootView;
    }

    @Override
    public void onResume() {
        // Reloads from the database only, with no download. An empty list therefore keeps the
        // loading text.
        super.onResume();
        // Load tag list from database after resuming
        loadFromDatabase(false);
    }

    /**
     * Launches the web version of the app.
     */
    private void openWebApp() {
        String urlAddress = "https://app.tagviewer.example";
        Intent urlCall = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
        startActivity(urlCall);
    }

    /**
     * Loads tag data from database.
     *
     * @param afterRefresh Set to true if the data is loaded after refresh (to check if tag list is completely empty)
     */
    private synchronized void loadFromDatabase(boolean afterRefresh) {
        // Clean up database of non existent items
        try {
            // Current account's profile data
            ProfileItem currentProfile = profileHelper.load(
                    new Settings(getActivity().getApplicationContext(),
                            Settings.PREF_LOGIN).retrieve(Settings.KEY_LOGIN_ACCOUNT_ID)).get(0);
            // A missing account id or empty profile list throws here. The catch below skips the
            // cleanup, but the tag list still loads.
            String currentAccountId = currentProfile.getId();

            // Get list
            ArrayList<TagItem> filter = tagHelper.load("asl_tag_following", "0");
            if (filter != null) {
                // Tags loaded with "asl_tag_following" = "0" whose account differs from the
                // current one are removed with their images.
                for (TagItem item : filter) {
                    // Delete if not tag of current account
                    if (!item.getAccountId().equals(currentAccountId)) {
                        tagHelper.cleanupDatabase(item.getId());
                        // Delete image
                        tagHelper.deleteImages(item.getId(), item.getImage());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("aisle.activity.tag", "Error while cleaning up non-existent tags: " + ex.getMessage());
        }

        // Get the list of tags
        tagItems = tagHelper.load(null);
        // Set tags to the adapter
        tagAdapter.updateList(tagItems);

        // Show the no-tags view if the list is empty
        boolean isEmpty = ((tagItems == null) || (tagItems.size() == 0));
        // The no-tags view is visible only when the list is null or empty.
        noTagLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // The no-tags message appears only after a download attempt. Before that an empty list is
        // treated as still loading.
        noTagsText.setText(isEmpty && afterRefresh ? R.string.no_tags : R.string.progress_loading_tags);

        // Toggle refreshing flag; only a finished download stops the spinner, so a reload while
        // one runs leaves it on
        if (afterRefresh)
            setRefresh(false);
    }

    /**
     * Refreshes tag list using layout refresher.
     */
    private void refreshTags() {
        // Set refreshing flag to true
        setRefresh(true);
        // Refresh the list
        new DownloadTagsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skips the call when the refresh layout is not yet bound.
     */
    private void setRefresh(boolean isRefresh) {
        // Set refreshing flag
        if (tagSwipeRefreshLayout != null) {
            tagSwipeRefreshLayout.setRefreshing(isRefresh);
        }
    }

    /**
     * Opens TagDetailActivity.
     */
    private void open(TagItem item) {
        // Open view activity
        Intent view = new Intent(getActivity(), TagDetailActivity.class);
        // This key must match the one TagDetailActivity reads the tag with.
        view.putExtra(Extras.EXTRA_TAG, item);
        startActivity(view);
    }

    /**
     * Downloads tags, then fetches profiles only for accounts with no row in aisle_tb_profile yet.
     */
    private class DownloadTagsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Download the latest tag list from the server
                tagHelper.download(null);

                // Download tag account data (if it needs to be downloaded)
                ArrayList<TagItem> tags = tagHelper.load(null);
                // A null list throws here and is caught below, so no profiles are fetched.
                for (TagItem tag : tags) {
                    if (!profileHelper.exists("aisle_tb_profile", "asl_pfl_id",
                            tag.getAccountId())) {
                        profileHelper.download(tag.getAccountId());
                    }
                }
            } catch (Exception ex) {
                // Errors are only logged. onPostExecute still reloads the list and stops the
                // refresh spinner.
                Log.e("aisle.fragment.tags", "Error while downloading list: " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // Load updated list
            loadFromDatabase(true);
        }
    }
}
