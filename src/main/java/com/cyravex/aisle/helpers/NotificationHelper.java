/*
 * Keeps the user's notifications in the local aisle_tb_notifications table and turns them into
 * display strings. download replaces the table with the server's list, and load reads it back
 * newest first. load then drops repeated rows with removeDuplicates and folds runs of similar rows
 * into one item with merge. constructDisplayText builds an HTML-tagged sentence for one item,
 * pulling tag, comment, collection, card and profile names through the other helpers, each of
 * which downloads the record first when it isn't stored. The extras user_1 to user_3,
 * user_excess_count and no_cards_added are written by load and merge and read by the text
 * builders, so items should come from load before constructDisplayText is called.
 */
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
import com.cyravex.aisle.models.NotificationItem;

import java.util.ArrayList;

import org.json.JSONException;

public class NotificationHelper extends BaseHelper {

    /**
     * Used by download to fetch the list and by clearAll to delete it on the server.
     */
    private Web web;

    /**
     * Each getFormatted method goes through one of these helpers to look up a record, and to
     * download it when it is missing.
     */
    private TagHelper tagHelper;
    private CommentHelper commentHelper;
    private ProfileHelper profileHelper;
    private CollectionHelper collectionHelper;
    private CardHelper cardHelper;

    public NotificationHelper(Context context) {
        super(context);

        this.web = new Web(context);
        this.tagHelper = new TagHelper(context);
        this.commentHelper = new CommentHelper(context);
        this.profileHelper = new ProfileHelper(context);
        this.collectionHelper = new CollectionHelper(context);
        this.cardHelper = new CardHelper(context);
    }

    @Override
    public NotificationItem fromJson(String json) {
        NotificationItem item;
        try {
            // JSON.getValues returns the values in the order of the keys, so fields[0] is id and
            // fields[7] is card_id; a JSONException gives null instead of an item.
            String[] fields = JSON.getValues(
                    json,
                    "id", "type", "triggered_by", "triggered_at",
                    "tag_id", "comment_id", "collection_id", "card_id");

            item = new NotificationItem(
                    fields[0], fields[1], fields[2], fields[3],
                    fields[4], fields[5], fields[6], fields[7]);
        } catch (JSONException e) {
            Log.e("aisle.helper.tag", "Error while expanding JSON. Possibly a field mismatch: " + e.getMessage());
            item = null;
        }

        return item;
    }

    /**
     * The constraints argument is not read, so the call always fetches the whole list. It returns
     * the number of entries in the payload, counting the ones fromJson rejected. It returns 0 when
     * the body has no array and -1 on any exception.
     */
    @Override
    public int download(String constraints) {
        String jsonData;
        String[] jsonArray;
        int returnValue;

        try {
            jsonData = web.get(Web.ENDPOINT_NOTIFICATIONS, null, true);
            jsonData = JSON.getValue(jsonData, "body");

            jsonArray = JSON.getValues(jsonData);

            if (jsonArray != null) {
                // The table is emptied before any insert, so the stored notifications mirror the
                // last payload; an exception partway leaves only the entries saved before it.
                delete("aisle_tb_notifications", null, null);
                for (int i = 0; i < jsonArray.length; i++) {
                    // An entry that fromJson can't read (null) is skipped; an exception from any
                    // other stops the loop and the whole call returns -1.
                    NotificationItem notificationItem = fromJson(jsonArray[i]);
                    if (notificationItem != null)
                        retainNotification(notificationItem);
                }
            }

            returnValue = jsonArray == null ? 0 : jsonArray.length;
        } catch (Exception e) {
            Log.e("aisle.helper.notif", "Error while downloading notifications: " + e.getMessage());
            returnValue = -1;
        }

        return returnValue;
    }

    /**
     * Deletes any stored row with the same id before saving, so an id that appears twice in one
     * payload is stored once, with the later entry's values.
     */
    private void retainNotification(NotificationItem notificationItem) {
        if (exists("aisle_tb_notifications", "asl_ntf_id", notificationItem.getId()))
            delete("aisle_tb_notifications", "asl_ntf_id", notificationItem.getId());

        save(notificationItem);
    }

    /**
     * Builds the text with <b> and <i> tags around names and stores it on the item instead of
     * returning it. Names come from the getFormatted methods, which may go to the network when a
     * record isn't cached. Their exceptions, except those inside getFormattedComment, propagate to
     * the caller. A type not listed gives an empty string.
     */
    public void constructDisplayText(NotificationItem notification) {
        String displayText;
        String tagName = getFormattedTag(notification.getTagId());
        String userName = getFormattedUser(
                new String[] {
                        notification.getExtra("user_1"),
                        notification.getExtra("user_2"),
                        notification.getExtra("user_3")},
                notification.getExtra("user_excess_count"));
        String actualType = notification.getType();

        switch (actualType) {
            case "comment":
                // The comment's own text is shown only when a single user is named (no user_2);
                // for a merged group the italic part is empty.
                displayText = "<b>" + userName + "</b> commented " +
                        "<i>" + (notification.getExtra("user_2") == null ?
                            getFormattedComment(notification.getTagId(), notification.getCommentId()) : "") +
                        "</i> on the tag, <b>" + tagName + "</b>";
                break;
            case "heart_comment":
                displayText = "<b>" + userName + "</b> loved your comment " +
                        "<i>" + getFormattedComment(notification.getTagId(), notification.getCommentId()) + "</i> " +
                        "for the tag, <b>" + tagName + "</b>";
                break;
            case "heart":
                displayText = "<b>" + userName + "</b> loved your tag, <b>" + tagName + "</b>";
                break;
            case "add_collection":
                displayText = "A new collection, <b>" + getFormattedCollection(notification.getTagId(), notification.getCollectionId()) + "</b> was added to the tag, <b>" + tagName + "</b>";
                break;
            case "add_card":
                String cardsAdded = notification.getExtra("no_cards_added");
                String countText, cardsText;
                // A missing or "1" count reads as singular, as in "A new card was added"; a merged
                // count of 3 reads as "<b>3</b> new cards were added".
                if (cardsAdded == null || cardsAdded.equals("1")) {
                    countText = "A";
                    cardsText = "card was";
                } else {
                    countText = "<b>" + cardsAdded + "</b>";
                    cardsText = "cards were";
                }

                displayText = countText + " new " + cardsText + " added to <b>" + getFormattedCollection(notification.getTagId(), notification.getCollectionId()) + "</b> in the tag, <b>" + tagName + "</b>";
                break;
            case "heart_card":
                String card = getFormattedCard(notification.getTagId(), notification.getCollectionId(), notification.getCardId());

                displayText = "<b>" + userName + "</b> loved the card <b>" + card + "</b> in the collection, <b>" + getFormattedCollection(notification.getTagId(), notification.getCollectionId()) + "</b>";
                break;
            default:
                displayText = "";
        }

        notification.setDisplayText(displayText);
    }

    /**
     * Walks the user ids until the first null, fetching each profile if it isn't stored. Each name
     * is shortened to its first word plus the initial of its last word, so a three-word name "A B
     * C" becomes "A C.". countUser starts at the excess count and adds one per user, then picks
     * the phrasing. With two users and no excess it is 2, giving "X and Y"; with three users and
     * excess "2" it is 5, giving "X, Y, Z and 2 others". A null array returns null.
     */
    public String getFormattedUser(String[] user, String excessUser) {
        String userName;

        if (user == null)
            userName = null;
        else {
            if (excessUser == null)
                excessUser = "0";

            // Integer.parseInt throws NumberFormatException on a non-numeric excess value, and
            // this method does not catch it.
            int countUser = Integer.parseInt(excessUser);
            String[] formattedUser = new String[user.length + 1];

            for (int i = 0; i < user.length && user[i] != null; i++) {
                if (!profileHelper.exists(user[i]))
                    profileHelper.download(user[i]);

                // load returns a list; if the profile is still absent after the download, get(0)
                // throws IndexOutOfBoundsException to the caller.
                String[] processedUserName = profileHelper.load(user[i]).get(0).getName().split(" ");
                if (processedUserName.length == 1)
                    formattedUser[i] = processedUserName[0];
                else
                    formattedUser[i] = processedUserName[0] + " " + processedUserName[processedUserName.length - 1].charAt(0) + ".";

                countUser++;
            }

            switch (countUser) {
                case 1:
                    userName = formattedUser[0];
                    break;
                case 2:
                    userName = formattedUser[0] + " and " + formattedUser[1];
                    break;
                case 3:
                    userName = formattedUser[0] + ", " + formattedUser[1] + " and " + formattedUser[2];
                    break;
                default:
                    userName = formattedUser[0] + ", " + formattedUser[1] + ", " + formattedUser[2] + " and " + excessUser + " other" + (excessUser.equals("1") ? "" : "s");
            }
        }

        return userName;
    }

    /**
     * Downloads all of the tag's comments when this one comment isn't stored, then reads its
     * content. Content longer than 17 characters is cut, so a 20-character comment shows its first
     * 17 characters followed by "...". The result is wrapped in double quotes. Any exception along
     * the way yields an empty string.
     */
    public String getFormattedComment(String tagId, String commentId) {
        String formattedComment;

        try {
            if (!commentHelper.exists(commentId))
                commentHelper.download(tagId);

            formattedComment = commentHelper.loadComment(commentId).getContent();

            if (formattedComment.length() > 17)
                formattedComment = formattedComment.substring(0, 17) + "...";

            formattedComment = "\"" + formattedComment + "\"";
        } catch (Exception e) {
            formattedComment = "";
        }

        return formattedComment;
    }

    /**
     * Downloads the tag by id when it isn't stored and returns the title of the first loaded
     * match; exceptions are not caught here.
     */
    public String getFormattedTag(String tagId) {
        if (!tagHelper.exists(tagId))
            tagHelper.download(tagId);

        return tagHelper.load(tagId).get(0).getTitle();
    }

    /**
     * Collections are fetched per tag, so a missing collection triggers a download of the tag's
     * collections before the lookup by collection id.
     */
    public String getFormattedCollection(String tagId, String collId) {
        if (!collectionHelper.exists(collId))
            collectionHelper.download(tagId);

        return collectionHelper.loadCollection(collId).getTitle();
    }

    /**
     * Cards are fetched by tag and collection, then read back by card id.
     */
    public String getFormattedCard(String tagId, String collId, String cardId) {
        if (!cardHelper.exists(cardId))
            cardHelper.download(tagId, collId);

        return cardHelper.loadCard(cardId).getTitle();
    }

    /**
     * Inserts one row, storing the read flag as 1 or 0, with no check for an existing id; this is
     * why retainNotification deletes first. Errors are logged, not thrown.
     */
    @Override
    public void save(BaseItem item) {
        // Convert generic item to specific item type.
        NotificationItem notificationItem = (NotificationItem) item;

        // Opens the database for editing.
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;

        try {
            sqldb = db.getWritableDatabase();

            // Configure the new entry as a Content Value object.
            ContentValues cv = new ContentValues();

            // Format the passed object.
            cv.put("asl_ntf_id", notificationItem.getId());
            cv.put("asl_ntf_type", notificationItem.getType());
            cv.put("asl_ntf_trig_by", notificationItem.getTriggeredBy());
            cv.put("asl_ntf_trig_at", notificationItem.getTriggeredAt());
            cv.put("asl_ntf_tag_id", notificationItem.getTagId());
            cv.put("asl_ntf_comment_id", notificationItem.getCommentId());
            cv.put("asl_ntf_collection_id", notificationItem.getCollectionId());
            cv.put("asl_ntf_card_id", notificationItem.getCardId());
            cv.put("asl_ntf_read", (notificationItem.isRead() ? 1 : 0));

            // Insert the new entry to db.
            sqldb.insert("aisle_tb_notifications", null, cv);

        } catch (Exception e) {
            Log.e("aisle.helper.notif", "Error while saving to database: " + e.getMessage());
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes on the server first; if that throws, the local table is left as it was and the error
     * is only logged.
     */
    public void clearAll() {
        try {
            web.delete(Web.ENDPOINT_NOTIFICATIONS, null, true);

            delete("aisle_tb_notifications", null, null);
        } catch (Exception e) {
            Log.e("aisle.helper.notif", "Error while clearing notifications: " + e.getMessage());
        }
    }

    /**
     * Counts all stored rows and returns 0 when the query fails or the table is empty.
     */
    public int count() {
        // Opens the database for reading.
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        Cursor cursor;
        int result = 0;

        try {
            sqldb = db.getReadableDatabase();

            // Execute a query.
            String query = "SELECT COUNT(*) FROM aisle_tb_notifications;";
            cursor = sqldb.rawQuery(query, null);

            // Redirect pointer to first object.
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }

            cursor.close();
        } catch (Exception e) {
            // Do nothing.
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads rows newest first by asl_ntf_trig_at. Any non-null constraints value stops the loop
     * after the first row, so the result then holds at most one item. Database errors are logged,
     * and whatever was read before the error is still deduplicated and merged.
     */
    @Override
    public ArrayList<NotificationItem> load(String constraints) {
        // Opens the database for reading.
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        Cursor cursor;

        ArrayList<NotificationItem> notificationItems = new ArrayList<>();

        try {
            sqldb = db.getReadableDatabase();

            // Execute a query.
            String[] tableColumns = {
                    "asl_ntf_id",
                    "asl_ntf_type",
                    "asl_ntf_trig_by",
                    "asl_ntf_trig_at",
                    "asl_ntf_tag_id",
                    "asl_ntf_comment_id",
                    "asl_ntf_collection_id",
                    "asl_ntf_card_id",
                    "asl_ntf_read"
            };

            cursor = sqldb.query("aisle_tb_notifications", tableColumns, null, null, null, null, "asl_ntf_trig_at DESC");

            // Redirect pointer to first object and move forward each iteration.
            while (cursor.moveToNext()) {
                NotificationItem notificationItem = new NotificationItem(
                        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
                notificationItem.setRead(cursor.getInt(8) == 1);
                // Each item starts with its trigger as user_1, so merge fills user_2 onward and
                // getFormattedUser has the trigger as the first name.
                notificationItem.addExtra("user_1", notificationItem.getTriggeredBy());

                notificationItems.add(notificationItem);

                // With a constraint only the newest notification is loaded.
                if (constraints != null)
                    break;
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("aisle.helper.notif", "Error while loading from database: " + e.getMessage());
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return merge(removeDuplicates(notificationItems));
    }

    /**
     * Walks the list keeping one pending item, previous. A neighbour of the same type about the
     * same target is folded into it; otherwise previous is emitted and the neighbour becomes
     * pending. Hearts and comments match on tag, heart_comment on comment id, heart_card on card
     * id, and add_card on tag plus collection. Only consecutive items are compared, so load's
     * newest-first order decides the groups. For example, four consecutive hearts on one tag by W,
     * X, Y and Z become one item with user_1 W, user_2 X, user_3 Y and user_excess_count 1.
     */
    private ArrayList<NotificationItem> merge(ArrayList<NotificationItem> in) {
        ArrayList<NotificationItem> out = new ArrayList<>();

        if (in == null || in.size() == 0)
            return out;

        NotificationItem previous = in.get(0);

        for (int i = 1; i < in.size(); i++) {
            NotificationItem current = in.get(i);

            if (!current.getType().equals(previous.getType()))
            {
                out.add(previous);
                previous = current;
            }
            else {
                String type = current.getType();
                if (((type.equals("comment") || type.equals("heart")) && current.getTagId().equals(previous.getTagId())) ||
                        (type.equals("heart_comment") && current.getCommentId().equals(previous.getCommentId())) ||
                        (type.equals("heart_card") && current.getCardId().equals(previous.getCardId()))) {
                    String user2 = previous.getExtra("user_2");
                    String user3 = previous.getExtra("user_3");
                    String excess = previous.getExtra("user_excess_count");

                    // Extra users go to user_2, then user_3, and after that only raise
                    // user_excess_count, which getFormattedUser adds to the three named users.
                    if (user2 == null)
                        previous.addExtra("user_2", current.getTriggeredBy());
                    else if (user3 == null)
                        previous.addExtra("user_3", current.getTriggeredBy());
                    else if (excess == null)
                        previous.addExtra("user_excess_count", "1");
                    else
                        previous.addExtra("user_excess_count", String.valueOf(Integer.parseInt(excess) + 1));
                } else if (type.equals("add_card") && current.getTagId().equals(previous.getTagId()) && current.getCollectionId().equals(previous.getCollectionId())) {
                    String cardsAdded = previous.getExtra("no_cards_added");

                    // The first fold sets the count to 2 because the pending item itself is one
                    // card; each later fold adds one.
                    if (cardsAdded == null || cardsAdded.equals("1"))
                        previous.addExtra("no_cards_added", "2");
                    else
                        previous.addExtra("no_cards_added", String.valueOf(Integer.parseInt(cardsAdded) + 1));
                } else {
                    out.add(previous);
                    previous = current;
                }

                // When a fold happens on the final item, previous is added here; the check after
                // the loop then skips it because it is already the last entry of out.
                if (i == in.size() - 1)
                    out.add(previous);
            }
        }

        // Adds the pending item when the loop did not. This also covers a one-item list, where the
        // loop never runs.
        if (out.size() == 0 || !out.get(out.size() - 1).equals(previous))
            out.add(previous);

        return out;
    }

    /**
     * Drops an item that repeats the one just before it in the input. That means the same type,
     * heart or comment, by the same user on the same tag; or heart_comment by the same user on the
     * same tag and comment. previous always advances to the current input item, so a run of three
     * identical hearts keeps only the first. Items of other types are kept as they are.
     */
    private ArrayList<NotificationItem> removeDuplicates(ArrayList<NotificationItem> in) {
        ArrayList<NotificationItem> out = new ArrayList<>();
        if (in == null || in.size() == 0)
            return out;

        NotificationItem previous = in.get(0);
        out.add(previous);

        for (int i = 1; i < in.size(); i++) {
            NotificationItem current = in.get(i);

            if (current.getType().equals(previous.getType()) &&
                    (current.getType().equals("heart") || current.getType().equals("comment")) &&
                    current.getTriggeredBy().equals(previous.getTriggeredBy()))
            {
                if (!current.getTagId().equals(previous.getTagId()))
                    out.add(current);
            }
            else if (current.getType().equals(previous.getType()) &&
                    current.getType().equals("heart_comment") &&
                    current.getTriggeredBy().equals(previous.getTriggeredBy())) {
                if (!current.getTagId().equals(previous.getTagId()) ||
                        !current.getCommentId().equals(previous.getCommentId()))
                    out.add(current);
            } else {
                out.add(current);
            }

            previous = current;
        }

        return out;
    }

}
