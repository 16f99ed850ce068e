package com.cyravex.aisle.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyravex.aisle.backend.DB;
import com.cyravex.aisle.backend.JSON;
import com.cyravex.aisle.backend.Web;
import com.cyravex.aisle.models.BaseItem;
import com.cyravex.aisle.models.CommentItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * CommentHelper
 * Handles all comment-functionality (download, save, load, delete and post)
 */
public class CommentHelper extends BaseHelper {

    /**
     * Constructor
     * @param context
     */
    public CommentHelper(Context context) {
        super(context);
    }

    /**
     * fromJson override
     * Converts a jsond comment into a CommentItem
     * @param json - the jsoned comment
     * @return CommentItem - CommentItem representing the json comment
     */
    @Override
    public BaseItem fromJson(String json) {
        // Delegates with a null tag id, so the item carries no tag; callers that store it should
        // use the two-argument form.
        return this.fromJson(json, null);
    }

    /**
     * CommentHelper specific fromJson overload
     * Converts a jsond comment into a CommentItem
     * @param json - the jsoned comment
     * @param tagId - the tag this comment is been commented under
     * @return CommentItem - CommentItem representing the json comment
     */
    public CommentItem fromJson(String json, String tagId) {
        CommentItem commentItem = null;
        try {
            // The order of these keys fixes the indexes read below: 0 id, 1 content, 2 creator_id,
            // 3 created_at, 4 heart_count, 5 hearted.
            String[] fields = JSON.getValues(json,
                    "id", "content", "creator_id", "created_at", "heart_count", "hearted");

            // hearted becomes 1 only when its text is exactly "true"; "false", "True" or "1" all
            // give 0. heart_count must parse as an int, and a NumberFormatException is not caught
            // here.
            commentItem = new CommentItem(
                    fields[0], tagId, fields[1], fields[2], fields[3],
                    Integer.parseInt(fields[4]),
                    fields[5].equals("true") ? 1 : 0);

        } catch (JSONException e) {
            Log.e("aisle.helper.comment", "Error while expanding JSON. Possibly a field mismatch: " + e.getMessage());
        }
        // Null when a JSONException is raised, for example when one of the keys is absent.
        return commentItem;
    }

    /**
     * download override
     * Downloads the comments under the specified tag
     * @param tagId - the tag to download the comments of
     * @return int - the number of comments downloaded
     */
    @Override
    public int download(String tagId) {
        int total = 0;
        try {
            Web web = new Web(this.context);
            String jo = web.get(Web.ENDPOINT_TAG + tagId + "/comments", null, true);

            // The comments array is read for a count of 0 too, so the pruning below removes this
            // tag's stored comments once the service has none.
            total = JSON.getInt(JSON.getValue(jo, "body"), "count");
            if (total >= 0) {
                String[] joComments = JSON.getValues(JSON.getValue(JSON.getValue(jo, "body"), "comments"));
                // Collects every id the service returned, so stored comments missing from this
                // list can be pruned afterwards.
                ArrayList<String> ids = new ArrayList<>();
                for (String jsonComment: joComments) {
                    CommentItem commentItem = this.fromJson(jsonComment, tagId);
                    // A comment that fromJson can't read (null) is skipped.
                    if (commentItem == null)
                        continue;

                    ids.add(commentItem.getId());
                    // A stored comment only gets created_at, heart count and hearted refreshed;
                    // its content, creator and tag stay as first saved.
                    if (this.exists("aisle_tb_comments", "asl_cmt_id", commentItem.getId()))
                        this.updateStats(commentItem);
                    else
                        this.save(commentItem);
                }
                // Pruning runs after all saves, so every id just stored is in ids and is kept. A
                // failure here is only logged and does not change the returned count.
                try {
                    ArrayList<CommentItem> dbComments = this.load(tagId);
                    for (CommentItem dbComment: dbComments) {
                        if (!ids.contains(dbComment.getId()))
                            super.delete("aisle_tb_comments", "asl_cmt_id", dbComment.getId());
                    }
                } catch (Exception ex) {
                    Log.e("aisle.helper.comment",
                            "Error while deleting non-existent comments: " + ex.getMessage());
                }

            }
        } catch (Exception e) {
            Log.e("aisle.helper.comment",
                    "Error while downloading: " + e.getMessage());
            e.printStackTrace();
            // Any failure reports 0, even if some comments were already saved or updated.
            total = 0;
        }
        // This is the count the service reported, not the number of rows written.
        return total;
    }

    /**
     * save override
     * Saves the comment item into the data base
     * @param baseItem - the comment item to save
     */
    @Override
    public void save(BaseItem baseItem) {
        DB helper = new DB(context);
        SQLiteDatabase db = null;
        // Only a CommentItem is accepted; any other BaseItem throws ClassCastException before the
        // try.
        CommentItem comment = (CommentItem) baseItem;

        try {
            db = helper.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put("asl_cmt_id", comment.getId());
            cv.put("asl_cmt_tag_id", comment.getTagId());
            cv.put("asl_cmt_content", comment.getContent());
            cv.put("asl_cmt_creator_id", comment.getCreatorId());
            cv.put("asl_cmt_created_at", comment.getCreatedAt());
            cv.put("asl_cmt_heart_count", comment.getHeartCount());
            cv.put("asl_cmt_hearted", comment.isHearted());
            
            // This is a plain insert, so callers check exists() first, as download does.
            db.insert("aisle_tb_comments", null, cv);

        } catch (Exception e) {
            Log.e("aisle.helper.comment", "Error while saving to database: " + e.getMessage());
        } finally {
            // Runs on success and on failure; errors from closing are only printed.
            try {
                if (db != null)
                    db.close();
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * load override
     * Loads all the comments from the specified tag
     * @param tagId - the tag to load the comments from
     * @return ArrayList of CommentItem - all the comments
     */
    @Override
    public ArrayList<CommentItem> load(String tagId) {
        return this.load("asl_cmt_tag_id", tagId);
    }

    /**
     * Loads a specific comment item
     * @param commentId - the comment id to retrieve
     * @return CommentItem - retrieved comment
     */
    public CommentItem loadComment(String commentId) {
        ArrayList<CommentItem> res = this.load("asl_cmt_id", commentId);
        // The first match in created_at order, or null when nothing matches.
        return res != null && res.size() > 0 ? res.get(0) : null;
    }

    /**
     * load overload
     * Loads comments based on a field
     * @param field - field to load by
     * @param value - value of provided field
     * @return ArrayList of CommentItem - all the found comments
     */
    public ArrayList<CommentItem> load(String field, String value) {
        DB helper = new DB(context);
        SQLiteDatabase db = null;
        ArrayList<CommentItem> comments = new ArrayList<>();

        try {
            db = helper.getReadableDatabase();

            String[] cols = new String[] {
                    "asl_cmt_id",
                    "asl_cmt_tag_id",
                    "asl_cmt_content",
                    "asl_cmt_creator_id",
                    "asl_cmt_created_at",
                    "asl_cmt_heart_count",
                    "asl_cmt_hearted"
            };
            // field is concatenated into the selection as a column name and only value is bound, so
            // field must be one of this table's column names.
            Cursor c = db.query("aisle_tb_comments", cols, field + "=?", new String[] {value}, null, null, "asl_cmt_created_at");
            while (c.moveToNext()) {

                // Cursor indexes follow the cols order above; hearted is read back as an int.
                comments.add(new CommentItem(
                    c.getString(0),
                    c.getString(1),
                    c.getString(2),
                    c.getString(3),
                    c.getString(4),
                    c.getInt(5),
                    c.getInt(6)));
            }
            c.close();
        } catch (Exception e) {
            Log.e("aisle.helper.comment", "Error while loading from database: " + e.getMessage());
        } finally {
            try {
                if (db != null)
                    db.close();
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Never null: the result is empty when nothing matches or loading fails.
        return comments;
    }

    /**
     * Deletes the specified comment from the service and database
     * @param tagId - tag to delete from
     * @param itemId - id to delete
     * @return boolean - successful
     */
    public boolean delete(String tagId, String itemId) {
        boolean res = true;
        try {
            Web web = new Web(this.context);
            String url = Web.ENDPOINT_TAG + tagId + "/comments/" + itemId;
            // The service delete runs first; if it throws, the local row is kept and false is
            // returned. Only an exception counts as failure.
            web.delete(url, null, true);
            super.delete("aisle_tb_comments", "asl_cmt_id", itemId);
        } catch (Exception ex) {
            Log.e("aisle.helper.comment", "Error while deleting comment: " + ex.getMessage());
            res = false;
        }
        return res;
    }

    /**
     * delete overload
     * Specialized delete (for a tag) from the database
     * @param tagId - the tag's id to delete its comments
     */
    public void delete(String tagId) {
        // Removes local rows only; the service is not contacted.
        super.delete("aisle_tb_comments", "asl_cmt_tag_id", tagId);
    }

    /**
     * Checks if a comment exists
     * @param commentId - the commentId (id used by the service, not the db) to check against
     * @return boolean - comment exists
     */
    public boolean exists(String commentId) {
        return super.exists("aisle_tb_comments", "asl_cmt_id", commentId);
    }

    /**
     * Hearts or unhearts a comment
     * @param tagId - the tagId this comment belongs to
     * @param commentId - the commentId this comment belongs to
     * @param hearted - the state of the heart: true = hearting, false = unhearting
     */
    public void toggleHeart(String tagId, String commentId, boolean hearted) {
        try {
            String url = Web.ENDPOINT_TAG + tagId + "/comments/" + commentId + "/hearts";
            // true POSTs an empty body to the hearts URL and false sends DELETE to the same URL.
            // The local row is not changed, and errors are only logged, so callers get no result.
            if (hearted) {
                Web web = new Web(this.context);
                web.post(url, new ArrayList<NameValuePair>(), true);
            } else {
                Web web = new Web(this.context);
                web.delete(url, null, true);
            }
        } catch (Exception ex) {
            Log.e("aisle.helper.comment", "Error while hearting/unhearting comment: " + ex.getMessage());
        }
    }

    /**
     * Updates a comments stats (created at, heart count and hearted) in the database
     * @param commentItem - the item that contains the stats to be updated
     */
    public void updateStats(CommentItem commentItem) {
        // Values are passed as strings; hearted is written as "1" or "0", the int form that load
        // reads with getInt.
        this.update("aisle_tb_comments",
            new String[] {"asl_cmt_created_at", "asl_cmt_heart_count", "asl_cmt_hearted"},
            new String[] {
                commentItem.getCreatedAt(),
                String.valueOf(commentItem.getHeartCount()),
                commentItem.isHearted() ? "1" : "0"
            },
            "asl_cmt_id", commentItem.getId());
    }

    /**
     * Posts a comment to the specified tag
     * @param tagId - the tag this comment is been commented under
     * @param content - the comment content
     * @return CommentItem - the new comment (if post is successful)
     */
    public CommentItem post(String tagId, String content) {
        CommentItem res = null;

        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("content", content));

            Web web = new Web(this.context);
            String jo = web.post(Web.ENDPOINT_TAG + tagId + "/comments", params, true);

            // The response body holds the created comment. It is stored under tagId so it shows
            // without a new download.
            res = this.fromJson(JSON.getValue(jo, "body"), tagId);
            this.save(res);
        } catch (Exception ex) {
            Log.e("aisle.helper.comment", "Error while posting: " + ex.getMessage());
            // null tells the caller the post failed.
            res = null;
        }

        return res;
    }
}
