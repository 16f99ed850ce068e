/*
 * Keeps a local SQLite copy of the cards in one collection in step with the web service, and
 * manages each card's cached thumbnail files. download fetches a collection through
 * CollectionHelper, refreshes the counters of cards already stored, inserts new ones, and then
 * removes stored cards the server no longer lists. Reads and writes go through the aisle_tb_cards
 * table, and each method opens and closes its own DB connection. Images arrive as base64 and are
 * written twice under the thumb folder, as a large and a small file, each named by the lowercased
 * image id plus a size suffix.
 */
package com.cyravex.aisle.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.cyravex.aisle.backend.DB;
import com.cyravex.aisle.backend.JSON;
import com.cyravex.aisle.backend.Web;
import com.cyravex.aisle.models.BaseItem;
import com.cyravex.aisle.models.CardItem;
import com.cyravex.aisle.models.CollectionItem;

import java.util.ArrayList;

import org.json.JSONException;

public class CardHelper extends BaseHelper {
    private Context context;
    private ImageHelper imageHelper;

    /**
     * Shared with CollectionHelper; the two keep their files apart only through their different
     * size suffixes.
     */
    private static final String IMAGE_FOLDER = "thumb";
    /**
     * Suffixes appended to the lowercased image id to form file names, e.g. id "Ab12" gives
     * "ab12_card_small"; public so callers can pass them as the size argument.
     */
    public static final String IMAGE_SMALL = "_card_small";
    public static final String IMAGE_LARGE = "_card_large";
    /**
     * Requested width in dp, converted to pixels with ImageHelper.dpToPx before it goes into the
     * image query.
     */
    private static final int IMAGE_SIZE_LARGE = 320;

    public CardHelper(Context context)
    {
        super(context);
        this.context = context;
        this.imageHelper = new ImageHelper(context);
    }

    /**
     * Parses a card with no collection id; use the two-argument form when the card's collection is
     * known.
     */
    @Override
    public CardItem fromJson(String json)
    {
        return fromJson(json, null);
    }

    /**
     * Reads seven fields by name and maps them by index into the CardItem constructor, so the
     * order of the names passed to JSON.getValues must match the indexes used below. Returns null,
     * and logs, when JSON.getValues throws JSONException.
     */
    public CardItem fromJson(String json, String collection_id)
    {
        CardItem cardItem;

        try {
            String[] values = JSON.getValues(json,
                    "id",
                    "title",
                    "image",
                    "content",
                    "heart_count",
                    "hearted",
                    "comment_count");

            // hearted is stored as an int: exactly the string "true" gives 1, anything else, e.g.
            // "false", gives 0; heart_count and comment_count must parse as integers.
            cardItem = new CardItem(
                    values[0],
                    collection_id,
                    values[1],
                    values[2],
                    values[3],
                    Integer.parseInt(values[4]),
                    values[5].equals("true") ? 1 : 0,
                    Integer.parseInt(values[6])
            );
        } catch (JSONException e) {
            cardItem = null;
            Log.e("aisle.helper.card", "Error while expanding JSON. Possibly a field mismatch: " + e.getMessage());
        }

        return cardItem;
    }

    /**
     * Always returns -1; cards are downloaded per collection through the two-argument overload.
     */
    @Override
    public int download(String tag_id)
    {
        return -1;
    }

    /**
     * Returns the number of cards the server listed for the collection, or 0 when the request or
     * parsing throws. Existing rows only get their heart and comment counters refreshed; title,
     * image and content are written only on first insert.
     */
    public int download(String tag_id, String collection_id)
    {
        int cards = 0;

        try {
            Web web = new Web(context);
            String json = web.get(Web.ENDPOINT_TAG + tag_id + "/collections/" + collection_id, null, true);
            // Created here rather than in the constructor: CollectionHelper's constructor builds a
            // CardHelper, so building a CollectionHelper in CardHelper's constructor would recurse
            // without end.
            CollectionHelper collectionHelper = new CollectionHelper(context);

            // The server wraps the collection in a "body" field; its cards come back already
            // parsed and carrying this collection's id.
            CollectionItem collectionItem = collectionHelper.fromJson(JSON.getValue(json, "body"), tag_id);

            // extract cards
            ArrayList<String> item_ids = new ArrayList<>();
            if (collectionItem.getCards() != null) {
                for (CardItem item : collectionItem.getCards()) {
                    item_ids.add(item.getId());

                    // Checked first because save performs a plain insert.
                    if (exists("aisle_tb_cards", "asl_card_id", item.getId())) {
                        updateStats(item.getId(), item.getHeartCount(), item.isHearted(), item.getCommentCount());
                    } else {
                        save(item);
                    }
                }
            }

            // deleting not existing cards
            try {
                // Runs even when the server listed no cards, in which case every stored card of
                // the collection, and its images, is deleted. A failure here is logged but does
                // not stop the count below from being returned.
                ArrayList<CardItem> saved_cards = load(collection_id);
                for (CardItem card : saved_cards) {
                    if (!item_ids.contains(card.getId())) {
                        delete(card);
                    }
                }
            } catch (Exception ex) {
                Log.e("aisle.helper.card", "Error while deleting non-existent cards");
            }

            // Counts what the server sent, not what was inserted, e.g. 3 cards of which 2 already
            // existed still returns 3.
            cards = collectionItem.getCards() == null ? 0 : collectionItem.getCards().length;
        } catch (Exception ex) {
            Log.e("aisle.helper.card", "Error while downloading: " + ex.getMessage());
        }
        return cards;
    }

    /**
     * Inserts one row; download checks exists before calling this. The cast sits outside the try,
     * so an argument that is not a CardItem throws to the caller.
     */
    @Override
    public void save(BaseItem baseItem)
    {
        CardItem cardItem = (CardItem)baseItem;
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;

        try {
            sqldb = db.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("asl_card_id", cardItem.getId());
            cv.put("asl_card_collection_id", cardItem.getCollectionId());
            cv.put("asl_card_title", cardItem.getTitle());
            cv.put("asl_card_image", cardItem.getImage());
            cv.put("asl_card_content", cardItem.getContent());
            cv.put("asl_card_heart_count", cardItem.getHeartCount());
            cv.put("asl_card_hearted", cardItem.isHearted() ? 1 : 0);
            cv.put("asl_card_comment_count", cardItem.getCommentCount());

            sqldb.insert("aisle_tb_cards", null, cv);
        } catch (Exception ex) {
            Log.e("aisle.helper.card", "Error while saving to database: " + ex.getMessage());
        } finally {
            // Both the database handle and the DB helper are closed so the call leaves no
            // connection open.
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
     * All cards of one collection, matched on asl_card_collection_id; an empty list if none match
     * or the query fails.
     */
    @Override
    public ArrayList<CardItem> load(String collection_id)
    {
        return load("asl_card_collection_id", collection_id);
    }

    /**
     * Returns the first card with that id, or null when there is none or the query failed.
     */
    public CardItem loadCard(String card_id)
    {
        ArrayList<CardItem> item = load("asl_card_id", card_id);
        return (item != null && item.size() > 0) ? item.get(0) : null;
    }

    /**
     * field is concatenated into the WHERE clause while value is bound as a parameter, so field
     * must be one of this table's column names. Returns whatever rows were read before any
     * exception, never null.
     */
    private ArrayList<CardItem> load(String field, String value)
    {
        ArrayList<CardItem> cards = new ArrayList<CardItem>();
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;

        try {
            sqldb = db.getReadableDatabase();

            // Column order here fixes the cursor indexes used in the constructor call below, which
            // follow CardItem's parameter order.
            String[] columns = {"asl_card_id", "asl_card_collection_id", "asl_card_title", "asl_card_image", "asl_card_content", "asl_card_heart_count", "asl_card_hearted", "asl_card_comment_count"};
            Cursor cursor = sqldb.query("aisle_tb_cards", columns, field + "=?", new String[]{value}, null, null, null);

            while (cursor.moveToNext()) {
                cards.add(new CardItem(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getInt(5),
                                cursor.getInt(6),
                                cursor.getInt(7)
                        )
                );
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("aisle.helper.card", "Error while loading from database: " + ex.getMessage());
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

        return cards;
    }

    /**
     * Shortcut for the inherited exists on the cards table keyed by asl_card_id.
     */
    public boolean exists(String card_id)
    {
        return super.exists("aisle_tb_cards", "asl_card_id", card_id);
    }

    /**
     * Overwrites only the three counter columns of one card; values are passed as strings and
     * hearted is stored as 1 or 0.
     */
    public void updateStats(String card_id, int heart_count, boolean hearted, int comment_count)
    {
        update("aisle_tb_cards", new String[]{"asl_card_heart_count", "asl_card_hearted", "asl_card_comment_count"}, new String[]{String.valueOf(heart_count), String.valueOf(hearted ? 1 : 0), String.valueOf(comment_count)}, "asl_card_id", card_id);
    }

    /**
     * Fetches only when neither size is cached yet; one download at the pixel width of
     * IMAGE_SIZE_LARGE dp feeds both files, the small one written as JPEG. Any exception is caught
     * and dropped without logging.
     */
    public void downloadImage(String imageId)
    {
        try
        {
            if (imageId != null && !isImageExists(imageId))
            {
                Web web = new Web(context);
                String json = web.get(Web.ENDPOINT_IMAGE + imageId, "?width=" + imageHelper.dpToPx(IMAGE_SIZE_LARGE), true);
                String base64 = JSON.getValue(JSON.getValue(json, "body"), "base64");

                // save large image
                imageHelper.write(IMAGE_FOLDER, base64, imageId.toLowerCase() + IMAGE_LARGE);

                // save small image
                imageHelper.write(IMAGE_FOLDER, base64, imageId.toLowerCase() + IMAGE_SMALL, Bitmap.CompressFormat.JPEG, 50);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Builds the path from the lowercased id and a size suffix such as IMAGE_SMALL; throws on a
     * null id.
     */
    public String getImagePath(String imageId, String size)
    {
        return imageHelper.path(IMAGE_FOLDER, imageId.toLowerCase() + size);
    }

    /**
     * True if either size is on disk, so a single file left from an interrupted write still counts
     * as present and downloadImage will not refetch.
     */
    public boolean isImageExists(String imageId)
    {
        return isImageExists(imageId, IMAGE_SMALL) || isImageExists(imageId, IMAGE_LARGE);
    }

    public boolean isImageExists(String imageId, String size)
    {
        return imageHelper.exists(IMAGE_FOLDER, imageId.toLowerCase() + size);
    }

    /**
     * Returns null when the read throws.
     */
    public Bitmap loadImage(String imageId, String size)
    {
        Bitmap bitmap = null;

        try
        {
            bitmap = imageHelper.read(IMAGE_FOLDER, imageId.toLowerCase() + size);
        }
        catch (Exception e) { }

        return bitmap;
    }

    /**
     * Removes the database row, then both cached image files named by the card's image id.
     */
    public void delete(CardItem cardItem)
    {
        super.delete("aisle_tb_cards", "asl_card_id", cardItem.getId());
        deleteImages(cardItem.getImage());
    }

    /**
     * Null or empty ids are ignored; errors while deleting are dropped.
     */
    public void deleteImages(String imageId)
    {
        try
        {
            if (imageId != null && imageId.length() > 0)
            {
                imageHelper.delete(IMAGE_FOLDER, imageId.toLowerCase() + IMAGE_LARGE);
                imageHelper.delete(IMAGE_FOLDER, imageId.toLowerCase() + IMAGE_SMALL);
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Sends a POST with an empty parameter list to add a heart, or a DELETE to remove it, on the
     * card's hearts endpoint. Only the server is changed; the stored heart count and flag stay as
     * they are until a later download refreshes them. Errors are logged, not thrown.
     */
    public void toggleHeart(String tag_id, String collection_id, String card_id, boolean toHeart)
    {
        try
        {
            Web web = new Web(context);
            if (toHeart)
            {
                web.post(Web.ENDPOINT_TAG + tag_id + "/collections/" + collection_id + "/cards/" + card_id + "/hearts", new ArrayList<>(), true);
            }
            else
            {
                web.delete(Web.ENDPOINT_TAG + tag_id + "/collections/" + collection_id + "/cards/" + card_id + "/hearts", null, true);
            }
        }
        catch (Exception ex) {
            Log.e("aisle.helper.card", "Error while hearting/unhearting: " + ex.getMessage());
        }
    }
}
