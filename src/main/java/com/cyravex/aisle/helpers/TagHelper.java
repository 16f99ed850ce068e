package com.cyravex.aisle.helpers;

import android.annotation.SuppressLint;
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
import com.cyravex.aisle.models.TagItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONException;

public class TagHelper extends BaseHelper {

    private ImageHelper imageHelper;
    private CollectionHelper collectionHelper;
    private CardHelper cardHelper;
    private Web web;

    private static final String IMAGE_FOLDER = "thumb";
    private static final String QR_FOLDER = "qr";

    public static final String IMAGE_SMALL = "_small";
    public static final String IMAGE_LARGE = "_large";
    public static final String QR = "_qr";

    private static final int IMAGE_SIZE_LARGE = 320;
    private static final int QR_SIZE = 180;

    /**
     * Constructor. Initializes the imageHelper class that is required when handling image files.
     *
     * @param context Context of the activity where the methods are called.
     */
    public TagHelper(Context context) {
        super(context);
        imageHelper = new ImageHelper(context);
        collectionHelper = new CollectionHelper(context);
        cardHelper = new CardHelper(context);
        web = new Web(context);
    }

    /**
     * Converts a JSON string into a tag object.
     *
     * @param json JSON string of the tag object.
     * @return Tag object created from JSON string.
     */
    @Override
    public TagItem fromJson(String json) {
        try {
            String[] fields = JSON.getValues(json, "id", "account_id", "title", "description", "type", "location", "labels", "image",
                    "collections", "heart_count", "follower_count", "hearted", "following", "privacy_level", "created_at", "followed_at");
            // Fields are addressed by their index in the name list above, so the two lists must
            // stay aligned. Hearted and following become 1 only for the exact text "true".
            TagItem tag = new TagItem(fields[0], fields[1], fields[2], fields[3], fields[5], fields[6], fields[7], Integer.parseInt(fields[9]),
                    Integer.parseInt(fields[10]), fields[11].equals("true") ? 1 : 0, fields[12].equals("true") ? 1 : 0, fields[14], fields[15]);
            // A tag without a collections field keeps whatever collections TagItem sets by
            // default. The collections are not set to an empty array.
            if (fields[8] != null) {
                tag.setCollections(parseCollections(fields[8], tag.getId()));
            }
            return tag;
        } catch (JSONException ex) {
            Log.e("aisle.helper.tag", "Error while expanding JSON. Possibly a field mismatch: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Downloads tags from Aisle-web database and persists them to the local database. Then deletes the tags from local database that are
     * non-existent in the Aisle-web database.
     *
     * @param id ID of the tag to download, null to download all.
     * @return The number of downloaded tag items, -1 if error is encountered.
     */
    @Override
    public int download(String id) {
        int successCount = 0;
        try {
            if (id != null) {
                // One tag by id counts as one success. A null tag from fromJson makes retainTag
                // throw, which download reports as -1.
                String json = web.get(Web.ENDPOINT_TAG + id, null, true);
                retainTag(fromJson(JSON.getValue(json, "body")));
                successCount++;
            } else {
                String response = web.get(Web.ENDPOINT_ACCOUNTS + "this/tags", "?filter=none", true);
                String[] tags = JSON.getValues(JSON.getValue(response, "body"));
                // Holds the ids of every tag returned by the server. It drives the local deletion
                // below.
                ArrayList<String> idList = new ArrayList<String>();
                for (String t : tags) {
                    idList.add(retainTag(fromJson(t)));
                    successCount++;
                }

                // delete tags that are non-existent based on the downloaded tag items
                try {
                    ArrayList<TagItem> items = load(null);
                    for (TagItem item : items) {
                        if (!idList.contains(item.getId())) {
                            delete(item.getId(), false);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("aisle.helper.tag", "Error while deleting non-existent tags: " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            // Any failure while fetching or retaining returns -1, even if some tags were already
            // stored before the error.
            successCount = -1;
            Log.e("aisle.helper.tag", "Error while downloading: " + ex.getMessage());
        }
        return successCount;
    }

    /**
     * Persists a tag object into the database.
     *
     * @param item Tag object to be saved.
     */
    @Override
    public void save(BaseItem item) {
        TagItem tag = (TagItem) item;
        // A new DB helper is opened and closed on every call.
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        try {
            sqldb = db.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("asl_tag_id", tag.getId());
            cv.put("asl_tag_account_id", tag.getAccountId());
            cv.put("asl_tag_title", tag.getTitle());
            cv.put("asl_tag_description", tag.getDescription());
            cv.put("asl_tag_type", tag.getType());
            cv.put("asl_tag_location", tag.getLocation());
            cv.put("asl_tag_labels", tag.getLabels());
            cv.put("asl_tag_image", tag.getImage());
            cv.put("asl_tag_heart_count", tag.getHeartCount());
            cv.put("asl_tag_follower_count", tag.getFollowerCount());
            cv.put("asl_tag_hearted", tag.isHearted() ? 1 : 0);
            cv.put("asl_tag_following", tag.isFollowing() ? 1 : 0);
            cv.put("asl_tag_privacy_level", tag.getPrivacyLevel());
            cv.put("asl_tag_created_at", tag.getCreatedAt());
            cv.put("asl_tag_followed_at", tag.getFollowedAt());
            // Plain insert that never updates an existing row. retainTag sends known ids to
            // updateStats instead.
            sqldb.insert("aisle_tb_tags", null, cv);
        } catch (Exception ex) {
            Log.e("aisle.helper.tag", "Error while saving to database: " + ex.getMessage());
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads all persisted tag objects from the database.
     *
     * @param tagId String of the tag identifier.
     * @return List of tag objects that was loaded from the database.
     */
    @Override
    public ArrayList<TagItem> load(String tagId) {
        return load("asl_tag_id", tagId);
    }

    /**
     * Loads all persisted tag objects from the database and sort according to date.
     *
     * @param field     Column name of the tag table.
     * @param value     Value that the column must hold.
     * @return List of tag objects that was loaded from the database.
     */
    public ArrayList<TagItem> load(String field, String value) {
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        ArrayList<TagItem> items = new ArrayList<TagItem>();
        try {
            sqldb = db.getReadableDatabase();
            String[] columns = {"asl_tag_id", "asl_tag_account_id", "asl_tag_title", "asl_tag_description", "asl_tag_type",
                    "asl_tag_location", "asl_tag_labels", "asl_tag_image", "asl_tag_heart_count", "asl_tag_follower_count",
                    "asl_tag_hearted", "asl_tag_following", "asl_tag_privacy_level", "asl_tag_created_at", "asl_tag_followed_at"};
            // A null value drops the where clause and returns every row. The column name is
            // concatenated into the SQL, while the value is bound through the placeholder.
            Cursor cursor = sqldb.query("aisle_tb_tags", columns, value == null ? null : field + "=?", value == null ? null : new String[]{value},
                    null, null, null);

            while (cursor.moveToNext()) {
                // The cursor is read by position, so the columns array above must keep this order.
                TagItem tagItem = new TagItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getInt(9),
                        cursor.getInt(10), cursor.getInt(11), cursor.getString(13), cursor.getString(14));
                // Runs one collection query per tag row.
                ArrayList<CollectionItem> collections = collectionHelper.load(tagItem.getId());
                CollectionItem[] collectionItems = new CollectionItem[collections.size()];
                collections.toArray(collectionItems);
                tagItem.setCollections(collectionItems);
                items.add(tagItem);
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("aisle.helper.tag", "Error while loading from database: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ignored) {
            }
        }

        // The sort runs even after a load error, on whatever rows were read, which may be an empty
        // list.
        Collections.sort(items, new Comparator<TagItem>() {
            @Override
            public int compare(TagItem lhs, TagItem rhs) {
                String lhsDate = null;
                if (lhs.getFollowedAt() == null) {
                    lhsDate = lhs.getCreatedAt();
                } else {
                    lhsDate = lhs.getFollowedAt();
                }
                String rhsDate = null;
                if (rhs.getFollowedAt() == null) {
                    rhsDate = rhs.getCreatedAt();
                } else {
                    rhsDate = rhs.getFollowedAt();
                }
                // Sorts newest first by followed date, else by creation date. A date that fails to
                // parse counts as 0, so such tags end up after every tag with a parsable date.
                return toMilliseconds(lhsDate) < toMilliseconds(rhsDate) ? 1 : (toMilliseconds(lhsDate) > toMilliseconds(rhsDate) ? -1 : 0);
            }
        });

        return items;
    }

    @SuppressLint("SimpleDateFormat")
    private long toMilliseconds(String date) {
        long milliseconds = 0;
        try {
            // The 'Z' is a quoted literal, not a zone pattern, so the zone must be set to UTC on
            // the next line or the device zone would be used. For example,
            // "1970-01-01T00:00:01.500Z" gives 1500. A null or unparsable string returns 0. A new
            // formatter is built per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = formatter.parse(date);
            milliseconds = d.getTime();
        } catch (Exception ignored) {
        }
        return milliseconds;
    }


    /**
     * Gets the number of tags database table.
     *
     * @return The number of rows in tags database table.
     */
    public int count() {
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        int count = 0;
        try {
            sqldb = db.getReadableDatabase();
            // Returns 0 when the query fails.
            Cursor c = sqldb.rawQuery("SELECT COUNT (*) FROM aisle_tb_tags", null);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        } catch (Exception ex) {
            Log.e("aisle.helper.tag", "Error while loading tag count: " + ex.getMessage());
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ignored) {
            }
        }
        return count;
    }

    /**
     * Deletes a tag object from the database.
     *
     * @param id                Identifier of the tag object.
     * @param deleteThruWeb     True to allow deleting via the Aisle-web API.
     * @return True if every database process is successful.
     */
    public boolean delete(String id, boolean deleteThruWeb) {
        boolean result = true;
        try {
            // The web delete runs first. If it throws, the local rows are kept and false is
            // returned.
            if (deleteThruWeb) {
                web.delete(Web.ENDPOINT_TAG + id, null, true);
            }
            cleanupDatabase(id);
        } catch (Exception ex) {
            Log.e("aisle.helper.tag", "Error while deleting: " + ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Unfollows a tag object in the database and in Aisle-web.
     *
     * @param id Identifier of the tag object.
     * @return True if every database process is successful.
     */
    public boolean unfollow(String id) {
        boolean result = true;
        try {
            // The remote call happens before the local update. If the tag is not stored locally,
            // get(0) throws and false is returned even though the web call went through.
            web.post(Web.ENDPOINT_TAG + id + "/unfollow", new ArrayList<NameValuePair>(), true);
            TagItem item = load(id).get(0);
            item.setFollowing(false);
            updateStats(item);
        } catch (Exception ex) {
            Log.e("aisle.helper.tag", "Error while unfollowing: " + ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Follows a tag object in the database and in Aisle-web.
     *
     * @param id Identifier of the tag object.
     * @return True if every database process is successful.
     */
    public boolean follow(String id) {
        boolean result = true;
        try {
            // Same order as unfollow: remote first, then the local row. A tag missing locally
            // yields false after the web call.
            web.post(Web.ENDPOINT_TAG + id + "/follow", new ArrayList<NameValuePair>(), true);
            TagItem item = load(id).get(0);
            item.setFollowing(true);
            updateStats(item);
        } catch (Exception ex) {
            Log.e("aisle.helper.tag", "Error while following: " + ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Deletes a tag object from the database. Cascade deletion is involved in this process.
     *
     * @param id Identifier of the tag object.
     */
    public void cleanupDatabase(String id) {
        // Throws when the tag is not stored locally. delete turns that into a false result.
        // Collections are removed before the tag row.
        TagItem item = load(id).get(0);
        for (CollectionItem c : item.getCollections()) {
            collectionHelper.delete(c);
        }
        super.delete("aisle_tb_tags", "asl_tag_id", id);
    }

    /**
     * Checks for a tag stored locally.
     *
     * @param id Identifier of the tag.
     * @return True if tag exists locally.
     */
    public boolean exists(String id) {
        return super.exists("aisle_tb_tags", "asl_tag_id", id);
    }

    /**
     * Persists the received tag object. If tag object exists in database, it updates the stats of the tag object, else it saves the tag object.
     *
     * @param item Tag object received.
     * @return Identifier of the tag object.
     */
    private String retainTag(TagItem item) {
        // Existing tags get only their counts, flags and labels refreshed through updateStats.
        // Title, description, image and the other columns keep their stored values.
        if (exists("aisle_tb_tags", "asl_tag_id", item.getId())) {
            updateStats(item);
        } else {
            save(item);
        }
        if (item.getCollections() != null) {
            for (CollectionItem c : item.getCollections()) {
                // Collections that already exist are left untouched, while their cards are
                // refreshed. So a collection's own fields never change after its first save.
                if (!collectionHelper.exists(c.getId())){
                    collectionHelper.save(c);
                }
                if (c.getCards() != null) {
                    for (CardItem card : c.getCards()) {
                        if (cardHelper.exists(card.getId())) {
                            cardHelper.updateStats(card.getId(), card.getHeartCount(), card.isHearted(), card.getCommentCount());
                        } else {
                            cardHelper.save(card);
                        }
                    }
                }
            }
        }
        return item.getId();
    }

    /**
     * Updates the stats of a tag object.
     *
     * @param item Tag object received.
     */
    public void updateStats(TagItem item) {
        // Booleans are stored as "1" or "0" to match the integer columns written by save.
        super.update("aisle_tb_tags", new String[]{"asl_tag_heart_count", "asl_tag_follower_count", "asl_tag_hearted", "asl_tag_following", "asl_tag_labels"},
                new String[]{String.valueOf(item.getHeartCount()), String.valueOf(item.getFollowerCount()),
                        String.valueOf(item.isHearted() ? 1 : 0), String.valueOf(item.isFollowing() ? 1 : 0), item.getLabels()}, "asl_tag_id", item.getId());
    }

    /**
     * Parse from JSON String to Array of Collection Objects.
     *
     * @param json  JSON string of the Collections object.
     * @param tagId Identifier of the tag.
     * @return Collection objects created from JSON string.
     * @throws JSONException
     */
    private CollectionItem[] parseCollections(String json, String tagId) throws JSONException {
        String[] collections = JSON.getValues(json);
        CollectionItem[] items = new CollectionItem[collections.length];
        for (int i = 0; i < collections.length; i++) {
            // Each collection is given the tag id so it is linked to this tag. An empty array
            // gives an empty result.
            items[i] = collectionHelper.fromJson(collections[i], tagId);
        }
        return items;
    }

    /**
     * Writes small and large thumbnails of an image into a device storage.
     *
     * @param imageName Name of the image.
     */
    public void downloadImage(String imageName) {
        try {
            // Skips the download if either thumbnail size is already present, so a single missing
            // size is not restored.
            if (imageName != null && !isImageExists(imageName)) {
                // The width is the pixel value of IMAGE_SIZE_LARGE dp for this device.
                String response = web.get(Web.ENDPOINT_IMAGE + imageName, "?width=" + imageHelper.dpToPx(IMAGE_SIZE_LARGE), true);
                String base64 = JSON.getValue(JSON.getValue(response, "body"), "base64");
                // File names are lowercased here and in every lookup, so paths match regardless of
                // the case of imageName.
                imageHelper.write(IMAGE_FOLDER, base64, imageName.toLowerCase() + IMAGE_LARGE);
                // The same data is written twice. The small copy is re-encoded as JPEG at quality
                // 50.
                imageHelper.write(IMAGE_FOLDER, base64, imageName.toLowerCase() + IMAGE_SMALL, Bitmap.CompressFormat.JPEG, 50);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes QR code image of a tag into a device storage.
     *
     * @param id ID of the tag.
     */
    public void downloadQr(String id) {
        try {
            // Fetched on every call with no local existence check. Errors are swallowed.
            String response = web.get(Web.ENDPOINT_TAG + id + "/qr", "?size=" + imageHelper.dpToPx(QR_SIZE), true);
            String base64 = JSON.getValue(JSON.getValue(response, "body"), "base64");
            imageHelper.write(QR_FOLDER, base64, id.toLowerCase() + QR);
        } catch (Exception ignored) {
        }
    }

    /**
     * Gets the absolute path where a tag image is stored from the local storage.
     *
     * @param imageName Name of the image.
     * @param type      IMAGE_SMALL or IMAGE_LARGE.
     * @return Absolute path where the image is stored.
     */
    public String getImagePath(String imageName, String type) {
        return imageHelper.path(IMAGE_FOLDER, imageName.toLowerCase() + type);
    }

    /**
     * Checks for a tag thumbnail image from the local storage.
     *
     * @param imageName Name of the image.
     * @return True if tag thumbnail exists locally.
     */
    public boolean isImageExists(String imageName) {
        // True if either size exists.
        return isImageExists(imageName, IMAGE_SMALL) || isImageExists(imageName, IMAGE_LARGE);
    }

    /**
     * Checks for a tag thumbnail image from the local storage.
     *
     * @param imageName Name of the image.
     * @param type      IMAGE_SMALL or IMAGE_LARGE.
     * @return True if tag thumbnail exists locally.
     */
    public boolean isImageExists(String imageName, String type) {
        return imageHelper.exists(IMAGE_FOLDER, imageName.toLowerCase() + type);
    }

    /**
     * Checks for a tag QR code image from the local storage.
     *
     * @param imageName Name of the image.
     * @return True if tag QR code exists locally.
     */
    public boolean isQrExists(String imageName) {
        return imageHelper.exists(QR_FOLDER, imageName.toLowerCase() + QR);
    }

    /**
     * Loads a tag thumbnail image from the local storage to memory.
     *
     * @param imageName Name of the image.
     * @param type      IMAGE_SMALL or IMAGE_LARGE.
     * @return Bitmap of the thumbnail image.
     */
    public Bitmap loadImage(String imageName, String type) {
        Bitmap bmap = null;
        try {
            bmap = imageHelper.read(IMAGE_FOLDER, imageName.toLowerCase() + type);
        } catch (Exception ignored) {
        }
        return bmap;
    }

    /**
     * Loads a tag QR code image from the local storage to memory.
     *
     * @param imageName Name of the image.
     * @return Bitmap of the QR code image.
     */
    public Bitmap loadQr(String imageName) {
        Bitmap bmap = null;
        try {
            bmap = imageHelper.read(QR_FOLDER, imageName.toLowerCase() + QR);
        } catch (Exception ignored) {
        }
        return bmap;
    }

    /**
     * Deletes a tag images in the local storage.
     *
     * @param id        ID of the tag.
     * @param imageName Name of the image.
     */
    public void deleteImages(String id, String imageName) {
        try {
            // Thumbnails are removed only for a non-empty image name. The QR file is always
            // removed by tag id.
            if (imageName != null && imageName.length() > 0) {
                imageHelper.delete(IMAGE_FOLDER, imageName.toLowerCase() + IMAGE_LARGE);
                imageHelper.delete(IMAGE_FOLDER, imageName.toLowerCase() + IMAGE_SMALL);
            }
            imageHelper.delete(QR_FOLDER, id.toLowerCase() + QR);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hearts or unhearts a tag in the Aisle-web.
     *
     * @param id    ID of the tag.
     * @param heart True to heart, false to unheart.
     */
    public void toggleHeart(String id, boolean heart) {
        // Only the remote state changes here. The local hearted flag and count are left as they
        // are, and errors are only logged.
        try {
            if (heart) {
                web.post(Web.ENDPOINT_TAG + id + "/hearts", new ArrayList<NameValuePair>(), true);
            } else {
                web.delete(Web.ENDPOINT_TAG + id + "/hearts", null, true);
            }
        } catch (Exception ex) {
            Log.e("aisle.helper.tag", "Error while hearting/unhearting: " + ex.getMessage());
        }
    }

}
