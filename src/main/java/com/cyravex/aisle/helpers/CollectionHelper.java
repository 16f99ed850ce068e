/*
 * Mirrors a tag's collections from the web service into the aisle_tb_collections table and caches
 * each collection's thumbnail. download lists the tag's collections, inserts new ones or refreshes
 * the layout of known ones, rewrites their cards through a CardHelper, and then deletes stored
 * collections the server no longer returns. Loading a collection also loads its cards from the
 * cards table, so callers get a CollectionItem with its cards set. Image handling matches
 * CardHelper's, sharing the thumb folder but using collection-specific suffixes.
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

public class CollectionHelper extends BaseHelper {
    private Context context;
    /**
     * Used both to parse nested cards and to save, load and remove card rows for each collection.
     */
    private CardHelper cardHelper;
    private ImageHelper imageHelper;

    private static final String IMAGE_FOLDER = "thumb";
    /**
     * Suffixes distinct from CardHelper's, so a card and a collection with the same image id do
     * not overwrite each other's files in the shared folder.
     */
    public static final String IMAGE_SMALL = "_collec_small";
    public static final String IMAGE_LARGE = "_collec_large";
    private static final int IMAGE_SIZE_LARGE = 320;

    public CollectionHelper(Context context)
    {
        super(context);
        this.context = context;
        this.cardHelper = new CardHelper(context);
        this.imageHelper = new ImageHelper(context);
    }

    /**
     * Parses a collection that isn't tied to a tag.
     */
    @Override
    public CollectionItem fromJson(String json)
    {
        return fromJson(json, null);
    }

    /**
     * Field names are read in one order but mapped by index: layout is values[5] and goes last in
     * the constructor, while cards (values[4]) is handled separately. Each parsed card gets this
     * collection's id. Returns null and logs on JSONException.
     */
    public CollectionItem fromJson(String json, String tag_id)
    {
        CollectionItem collectionItem;

        try {
            String[] values = JSON.getValues(json,
                    "id",
                    "title",
                    "description",
                    "image",
                    "cards",
                    "layout");

            collectionItem = new CollectionItem(
                    values[0],
                    tag_id,
                    values[1],
                    values[2],
                    values[3],
                    values[5]
            );

            // Without a cards field setCards is not called; download and CardHelper.download check
            // getCards() for null before iterating.
            if (values[4] != null)
                collectionItem.setCards(parseCards(values[4], collectionItem.getId()));
        } catch (JSONException e) {
            collectionItem = null;
            Log.e("aisle.helper.collection", "Error while expanding JSON. Possibly a field mismatch: " + e.getMessage());
        }

        return collectionItem;
    }

    /**
     * Returns how many collections the server listed, or 0 when the list is empty or missing or a
     * step before the count throws.
     */
    @Override
    public int download(String tag_id)
    {
        int collections = 0;

        try {
            Web web = new Web(context);
            String json = web.get(Web.ENDPOINT_TAG + tag_id + "/collections", null, true);

            // The body is a JSON array; each element is one collection's JSON.
            String[] data = JSON.getValues(JSON.getValue(json, "body"));

            // extract collections
            ArrayList<String> item_ids = new ArrayList<>();
            if (data != null) {
                for (String item : data) {
                    // fromJson returns null on malformed JSON, which makes the next line throw and
                    // ends the whole download in the outer catch.
                    CollectionItem collectionItem = fromJson(item, tag_id);
                    item_ids.add(collectionItem.getId());

                    // For a known collection updateStats also deletes its stored cards, so the
                    // loop below inserts the current card set in either case.
                    if (!exists(collectionItem.getId()))
                        save(collectionItem);
                    else
                        updateStats(collectionItem);

                    if (collectionItem.getCards() != null) {
                        for (CardItem card : collectionItem.getCards()) {
                            cardHelper.save(card);
                        }
                    }
                }
            }

            // delete not existing
            if (data != null && item_ids.size() != 0) {
                // Reached only when at least one collection came back, so an empty response leaves
                // stored collections untouched and the method returns 0.
                try {
                    ArrayList<CollectionItem> saved_collection = this.load(tag_id);
                    for (CollectionItem existing : saved_collection) {
                        if (!item_ids.contains(existing.getId())) {
                            // Removes the collection row, its card rows and its own image files.
                            delete(existing);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("aisle.helper.collection", "Error while deleting non-existent collections: " + ex.getMessage());
                }

                // e.g. a response of 4 collections returns 4 even if some were already stored.
                collections = data.length;
            }
        } catch (Exception ex) {
            Log.e("aisle.helper.collection", "Error while downloading: " + ex.getMessage());
            ex.printStackTrace();
        }

        return collections;
    }

    /**
     * Inserts a collection row without its cards; download saves those through CardHelper. The
     * cast sits outside the try, so an argument that is not a CollectionItem throws to the caller.
     */
    @Override
    public void save(BaseItem baseItem)
    {
        CollectionItem collectionItem = (CollectionItem)baseItem;
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;

        try {
            sqldb = db.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("asl_clc_id", collectionItem.getId());
            cv.put("asl_clc_tag_id", collectionItem.getTagId());
            cv.put("asl_clc_title", collectionItem.getTitle());
            cv.put("asl_clc_description", collectionItem.getDescription());
            cv.put("asl_clc_image", collectionItem.getImage());
            cv.put("asl_clc_layout", collectionItem.getLayout());

            sqldb.insert("aisle_tb_collections", null, cv);
        } catch (Exception ex) {
            Log.e("aisle.helper.collection", "Error while saving to database: " + ex.getMessage());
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
     * Collections of one tag, each with its cards loaded.
     */
    @Override
    public ArrayList<CollectionItem> load(String tag_id)
    {
        return load("asl_clc_tag_id", tag_id);
    }

    /**
     * First collection with that id, or null when none exists or the query failed.
     */
    public CollectionItem loadCollection(String collection_id)
    {
        ArrayList<CollectionItem> item = load("asl_clc_id", collection_id);
        return (item != null && item.size() > 0) ? item.get(0) : null;
    }

    /**
     * As in CardHelper, field goes into the SQL text and value is bound, so field must be a known
     * column. Each row triggers a card query through CardHelper, which opens its own connection
     * while this cursor is still open.
     */
    private ArrayList<CollectionItem> load(String field, String value)
    {
        ArrayList<CollectionItem> collections = new ArrayList<CollectionItem>();
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;

        try {
            sqldb = db.getReadableDatabase();

            String[] columns = {"asl_clc_id", "asl_clc_tag_id", "asl_clc_title", "asl_clc_description", "asl_clc_image", "asl_clc_layout"};

            Cursor cursor = sqldb.query("aisle_tb_collections", columns, field + "=?", new String[]{value}, null, null, null);

            while (cursor.moveToNext()) {
                CollectionItem collectionItem = new CollectionItem(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5)
                );

                // Converts the card list to the array form CollectionItem stores; an empty list
                // gives a zero-length array, not null.
                ArrayList<CardItem> cardItemArrayList = cardHelper.load(collectionItem.getId());
                CardItem[] cards = new CardItem[cardItemArrayList.size()];
                cardItemArrayList.toArray(cards);
                collectionItem.setCards(cards);

                collections.add(collectionItem);
            }

            cursor.close();
        } catch (Exception ex) {
            Log.e("aisle.helper.collection", "Error while loading from database: " + ex.getMessage());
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

        return collections;
    }

    /**
     * Inherited exists on the collections table keyed by asl_clc_id.
     */
    public boolean exists(String collection_id)
    {
        return super.exists("aisle_tb_collections", "asl_clc_id", collection_id);
    }

    /**
     * Updates only the layout column, then removes every stored card of the collection so the
     * caller can insert the fresh set.
     */
    public void updateStats(CollectionItem collectionItem)
    {
        super.update("aisle_tb_collections", new String[]{"asl_clc_layout"}, new String[]{collectionItem.getLayout()}, "asl_clc_id", collectionItem.getId());
        cardHelper.delete("aisle_tb_cards", "asl_card_collection_id", collectionItem.getId());
    }

    /**
     * Deletes the collection row and all card rows carrying its id through the inherited delete,
     * then the collection's own thumbnail files.
     */
    public void delete(CollectionItem collectionItem)
    {
        super.delete("aisle_tb_collections", "asl_clc_id", collectionItem.getId());
        super.delete("aisle_tb_cards", "asl_card_collection_id", collectionItem.getId());
        deleteImages(collectionItem.getImage());
    }

    /**
     * Splits the cards JSON array into elements and parses each with CardHelper; an element that
     * fails to parse leaves a null entry, since CardHelper.fromJson returns null instead of
     * throwing JSONException.
     */
    private CardItem[] parseCards(String cards, String collection_id) throws JSONException {
        String[] parsed_cards = JSON.getValues(cards);

        CardItem[] cardItems = new CardItem[parsed_cards.length];
        for (int i=0; i<parsed_cards.length; i++) {
            cardItems[i] = cardHelper.fromJson(parsed_cards[i], collection_id);
        }

        return cardItems;
    }

    /**
     * Same caching rule as CardHelper.downloadImage: fetch once at IMAGE_SIZE_LARGE dp converted
     * to pixels, write a large copy and a JPEG small copy, skip if either exists, and drop any
     * exception.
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
     * Lowercases the id, so "AbC" and "abc" map to the same file; throws on a null id.
     */
    public String getImagePath(String imageId, String size)
    {
        return imageHelper.path(IMAGE_FOLDER, imageId.toLowerCase() + size);
    }

    /**
     * True when either size exists, so downloadImage skips the fetch if even one file is present.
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
     * Returns null when reading throws.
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
     * Null or empty ids are skipped; delete errors are dropped.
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
}
