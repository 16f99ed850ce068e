/*
 * Shows and edits the comments attached to one tag passed in the launching intent.
 * loadFromDatabase reads comments from local storage, replacing both the commentItems list and the
 * adapter contents. DownloadCommentsTask fetches comments from the server, stores any missing
 * commenter profiles, then reloads from storage. Posting, hearting and deleting each change the
 * adapter at once and finish the server call in a background task. A posted comment first appears
 * as a placeholder, and pendingComments keeps its list position under a temporary id until
 * PostCommentTask swaps in the server's version.
 */
package com.cyravex.aisle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.cyravex.aisle.adapters.CommentAdapter;
import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.helpers.CommentHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.models.CommentItem;
import com.cyravex.aisle.models.ProfileItem;
import com.cyravex.aisle.models.TagItem;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CommentActivity extends ActionBarActivity {

    private TagItem tag;
    private ArrayList<CommentItem> commentItems;
    private CommentAdapter commentAdapter;
    private SwipeRefreshLayout commentSwipeRefreshLayout;
    private RecyclerView commentList;
    private EditText txtComment;

    private CommentHelper commentHelper;
    private ProfileHelper profileHelper;
    /**
     * First profile stored for the account id saved in the login settings. It is the author of new
     * comments and decides which comments may be deleted.
     */
    private ProfileItem currentUser;

    /**
     * Maps a placeholder comment id to the list position where it was added. It is written on the
     * main thread and read on PostCommentTask's background thread, hence the concurrent map.
     */
    private ConcurrentHashMap<String, Integer> pendingComments;
    private MixpanelAPI mixpanelAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        tag = getIntent().getParcelableExtra(Extras.EXTRA_TAG);

        if (tag == null) {
            finish();
            return;
        }

        commentHelper = new CommentHelper(getApplicationContext());
        profileHelper = new ProfileHelper(getApplicationContext());

        pendingComments = new ConcurrentHashMap<String, Integer>();

        // Set mixpanel api
        mixpanelAPI = MixpanelAPI.getInstance(getApplicationContext(), Extras.MIXPANEL_TOKEN);

        // Reads the logged-in account id from the login preferences and loads the matching
        // profiles.
        ArrayList<ProfileItem> users = profileHelper.load(new Settings(getApplicationContext(),
                Settings.PREF_LOGIN).retrieve(Settings.KEY_LOGIN_ACCOUNT_ID));

        if (users != null && users.size() != 0) {
            currentUser = users.get(0);
        } else {
            finish();
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(tag.getTitle());

        commentSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.activity_comment_swipe_refresh_layout);
        // Pull-to-refresh starts a fresh server download.
        commentSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshComments();
            }
        });

        commentList = (RecyclerView)findViewById(R.id.activity_comment_list);
        commentList.setHasFixedSize(false);
        commentList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        commentList.setLayoutManager(mLayoutManager);

        commentItems = new ArrayList<CommentItem>();
        commentAdapter = new CommentAdapter(this);
        // A long press asks to delete the comment, and deleteComment ignores comments by other
        // users.
        commentAdapter.setCommentLongClickListener(new CommentAdapter.CommentLongClickListener() {
            @Override
            public void onCommentLongClick(View view, int position) {
                // Positions at or beyond the current list size are ignored.
                if (position < commentItems.size()) {
                    deleteComment(commentItems.get(position), position);
                }
            }
        });
        commentAdapter.setCommentHeartClickListener(new CommentAdapter.CommentHeartClickListener() {
            @Override
            public void onHeartClick(View view, int position) {
                if (position < commentItems.size()) {
                    toggleHeart(commentItems.get(position), position);
                }
            }
        });
        commentList.setAdapter(commentAdapter);

        txtComment = (EditText)findViewById(R.id.activity_comment_edittext);
        // Label shown on the keyboard's action key, which then reports IME_ACTION_DONE.
        txtComment.setImeActionLabel(getString(R.string.button_post), EditorInfo.IME_ACTION_DONE);
        txtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Posts when a hardware Enter key arrives or the keyboard action key reports
                // IME_ACTION_DONE. Returning false lets the default handling run as well.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    postComment();
                    reportEvent("Posted", "Soft Key");
                }
                return false;
            }
        });

        ImageButton btnComment = (ImageButton)findViewById(R.id.activity_comment_post_btn);
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
                reportEvent("Posted", "Button Press");

                /* Hide keyboard after button press */
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // With no focused view there is no window token to pass, so null is given instead.
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ?
                        null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // Stored comments appear first, and refreshComments then shows the spinner and downloads.
        // onResume also calls loadFromDatabase, so on first start the stored list is read twice.
        loadFromDatabase();
        refreshComments();
    }

    /**
     * Reloads from storage each time the activity comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFromDatabase();
    }

    /**
     * Sends one Mixpanel event named "Comments" with a single property. Any exception is
     * swallowed.
     */
    private void reportEvent(String key, Object value) {
        try {
            JSONObject props = new JSONObject();
            props.put(key, value);
            mixpanelAPI.track("Comments", props);
        } catch (Exception e) {}
    }

    /**
     * Empty or whitespace-only text is ignored. Otherwise a placeholder comment with id "temp"
     * plus the current time in milliseconds is appended to the list. For example, with 3 comments
     * shown it goes to position 3.
     */
    private void postComment() {
        String message = (txtComment == null) ? null : txtComment.getText().toString();
        if (message == null || message.trim().length() == 0)
            return;

        CommentItem tempComment = new CommentItem("temp" + System.currentTimeMillis(),
                tag.getId(), message, currentUser.getId(), "Posting...", 0, 0);

        int position = commentItems.size();
        // The position is saved before the task starts, so the background thread can find it by
        // the placeholder id.
        pendingComments.put(tempComment.getId(), position);

        new PostCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                tag.getId(), message, tempComment.getId());
        // The placeholder is added and scrolled to right away, and the input is cleared, while the
        // post runs in the background.
        commentAdapter.addItem(position, tempComment);
        commentList.smoothScrollToPosition(position);
        txtComment.setText("");
    }

    /**
     * Toggles the heart locally before syncing. For example, a comment with 2 hearts that is not
     * hearted becomes hearted with 3. The row is then removed and re-added with the updated item,
     * and CommentHeartTask sends the new state.
     */
    private void toggleHeart(CommentItem commentItem, int position) {
        boolean newHeartState = !commentItem.isHearted();
        commentItem.setHearted(newHeartState);
        commentItem.setHeartCount(commentItem.getHeartCount() + (commentItem.isHearted() ? 1 : -1));
        commentAdapter.removeItem(position);
        commentAdapter.addItem(position, commentItem);

        new CommentHeartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentItem);
        reportEvent("Hearted", true);
    }

    /**
     * Only the comment's creator may delete it, and for anyone else the long press does nothing.
     * The task is created up front but is started only if the positive button is pressed.
     */
    private void deleteComment(final CommentItem commentItem, final int position) {
        if (!commentItem.getCreatorId().equals(currentUser.getId())) {
            return;
        }

        final DeleteCommentTask deleteCommentTask = new DeleteCommentTask();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_delete_comment_title)
                .setPositiveButton(R.string.dialog_delete_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The row is removed from the adapter before the server delete runs.
                        commentAdapter.removeItem(position);
                        deleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                tag.getId(), commentItem.getId());
                        reportEvent("Deleted", true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Synchronized on the activity. Replaces commentItems with a freshly loaded list for the tag,
     * so the click listeners index the same list the adapter was last given. It then stops the
     * refresh spinner.
     */
    private synchronized void loadFromDatabase() {
        commentItems = commentHelper.load(tag.getId());
        commentAdapter.updateList(commentItems);
        setRefresh(false);
    }

    private void refreshComments() {
        // Shows the spinner. DownloadCommentsTask's onPostExecute calls loadFromDatabase, which
        // hides the spinner again even when the download failed.
        setRefresh(true);
        new DownloadCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag.getId());
    }

    private void setRefresh(boolean refreshing) {
        if (commentSwipeRefreshLayout != null) {
            commentSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Parameters are the tag id, the message text and the placeholder id. The server's comment
     * takes the placeholder's saved position as its temp key.
     */
    private class PostCommentTask extends AsyncTask<String, Void, CommentItem> {

        @Override
        protected CommentItem doInBackground(String... params) {
            CommentItem pendingComment = null;

            try {
                pendingComment = commentHelper.post(params[0], params[1]);
                pendingComment.setTempKey(pendingComments.get(params[2]));
            } catch (Exception e) {
                pendingComment = null;
            }

            return pendingComment;
        }

        @Override
        protected void onPostExecute(CommentItem result) {
            try {
                int pos = result.getTempKey();
                commentAdapter.removeItem(pos);
                commentAdapter.addItem(pos, result);
            } catch (Exception e) {}
        }

    }

    /**
     * Sends the comment's stats first, then its new heart state for the tag. Failures are ignored.
     */
    private class CommentHeartTask extends AsyncTask<CommentItem, Void, Void> {

        @Override
        protected Void doInBackground(CommentItem... comments) {
            try {
                commentHelper.updateStats(comments[0]);
                commentHelper.toggleHeart(tag.getId(), comments[0].getId(), comments[0].isHearted());
            } catch (Exception e) {}

            return null;
        }

    }

    /**
     * Downloads comments for the tag id in ids[0]. For each stored comment, it downloads the
     * creator's profile when profileHelper.exists, called with two fixed names, reports none for
     * that creator id. Failures are swallowed, so onPostExecute still runs and reloads.
     */
    private class DownloadCommentsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... ids) {
            try {
                commentHelper.download(ids[0]);
                ArrayList<CommentItem> items = commentHelper.load(ids[0]);
                for (CommentItem item : items) {
                    if (!profileHelper.exists("aisle_tb_profile", "asl_pfl_id", item.getCreatorId())) {
                        profileHelper.download(item.getCreatorId());
                    }
                }
            } catch (Exception e) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadFromDatabase();
        }

    }

    /**
     * Deletes the comment with id ids[1] under tag ids[0]. Errors are ignored, and the list is not
     * changed when the task finishes.
     */
    private class DeleteCommentTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... ids) {
            try {
               commentHelper.delete(ids[0], ids[1]);
            } catch (Exception e) {}

            return null;
        }

    }

}
