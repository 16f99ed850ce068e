/*
 * Caches account profiles in the local aisle_tb_profile table and their small pictures as image
 * files. download fetches one account from the accounts endpoint. The user's own profile is parsed
 * with the full field set and, if already stored, only has some columns updated. Other profiles
 * are parsed with the compact four-field form and inserted. load, exists and delete all key on
 * asl_pfl_id, and pictures are stored in the prf folder under the lowercased id.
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
import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.backend.Web;
import com.cyravex.aisle.models.BaseItem;
import com.cyravex.aisle.models.ProfileItem;

import java.util.ArrayList;

import org.json.JSONException;

public class ProfileHelper extends BaseHelper {

    // Helper configurations.
    public static final String CURRENT = "this";

    // Local single parameters.
    private ImageHelper imageHelper;
    private Web web;

    /**
     * Picture files are named by lowercased id plus the _rg suffix inside this folder; the
     * requested width is 60 dp converted to pixels.
     */
    private static final String IMAGE_FOLDER = "prf";
    private static final String IMAGE_REGULAR = "_rg";
    private static final int IMAGE_SIZE_REGULAR = 60;

    public ProfileHelper(Context context) {
        super(context);

        this.imageHelper = new ImageHelper(context);
        this.web = new Web(context);
    }

    /**
     * Reads the eight fields in key order. The two counts go through Integer.parseInt, whose
     * NumberFormatException is not a JSONException, so it reaches the caller instead of giving
     * null.
     */
    @Override
    public ProfileItem fromJson(String json) {
        ProfileItem item;
        try {
            String[] fields = JSON.getValues(
                    json,
                    "id", "name", "display_name", "image",
                    "following", "hearted", "following_count", "hearted_count");

            item = new ProfileItem(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
                    Integer.parseInt(fields[6]), Integer.parseInt(fields[7]));
        } catch (JSONException e) {
            Log.e("aisle.helper.profile", "Error while expanding JSON. Possibly a field mismatch: " + e.getMessage());
            item = null;
        }

        return item;
    }

    /**
     * Reads only id, name, display name and image, the form download uses for profiles other than
     * the user's own.
     */
    public ProfileItem fromJsonCompact(String json) {
        ProfileItem item;
        try {
            String[] fields = JSON.getValues(
                    json,
                    "id", "name", "display_name", "image");

            item = new ProfileItem(fields[0], fields[1], fields[2], fields[3]);
        } catch (JSONException e) {
            Log.e("aisle.helper.profile", "Error while expanding JSON. Possibly a field mismatch: " + e.getMessage());
            item = null;
        }

        return item;
    }

    /**
     * Returns 1 on success and 0 on any exception. That includes a null item from a failed parse,
     * which fails at item.getId().
     */
    @Override
    public int download(String profileId) {
        String current;
        String people;
        String jsonData;
        int result = 1;

        try {
            current = new Settings(context, Settings.PREF_LOGIN).retrieve(Settings.KEY_LOGIN_ACCOUNT_ID);

            people = Web.ENDPOINT_ACCOUNTS + profileId;
            jsonData = JSON.getValue(web.get(people, null, true), "body");

            // The own profile is detected either by the literal id this or by a match with the
            // account id saved at login; the || skips the second comparison when this is passed.
            boolean isOwnProfile = profileId.equals(CURRENT) ||  current.equals(profileId);
            ProfileItem item = isOwnProfile ? fromJson(jsonData) : fromJsonCompact(jsonData);

            // A stored own profile keeps its name, display name and tag count, and only its
            // following, hearted, heart count and image are refreshed. Every other case inserts a
            // new row.
            if (exists(item.getId()) && isOwnProfile) {
                changeTagCounts(item);
            } else {
                save(item);
            }
        } catch (Exception ex) {
            Log.e("aisle.helper.profile", "Error while downloading: " + ex.getMessage());
            result = 0;
        }

        return result;
    }

    /**
     * Inserts one row with no check for an existing id; failures are logged and errors while
     * closing are ignored.
     */
    @Override
    public void save(BaseItem item) {
        // Convert generic item to specific item type.
        ProfileItem profileItem = (ProfileItem) item;

        // Opens the database for editing.
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;

        try {
            sqldb = db.getWritableDatabase();

            // Configure the new entry as a Content Value object.
            ContentValues cv = new ContentValues();

            // Format the passed object.
            cv.put("asl_pfl_id",            profileItem.getId());
            cv.put("asl_pfl_name",          profileItem.getName());
            cv.put("asl_pfl_display_name",  profileItem.getDisplayName());
            cv.put("asl_pfl_image",         profileItem.getImage());
            cv.put("asl_pfl_following",     profileItem.getFollowing());
            cv.put("asl_pfl_hearted",       profileItem.getHearted());
            cv.put("asl_pfl_tag_count",     profileItem.getTagCount());
            cv.put("asl_pfl_heart_count",   profileItem.getHeartCount());

            // Insert the new entry to db.
            sqldb.insert("aisle_tb_profile", null, cv);

        } catch (Exception e) {
            Log.e("aisle.helper.profile", "Error while saving to database: " + e.getMessage());
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ex) { }
        }
    }

    /**
     * Removes the row whose asl_pfl_id equals the given id.
     */
    public void delete(String constraints) {
        super.delete("aisle_tb_profile", "asl_pfl_id", constraints);
    }

    /**
     * Returns the rows whose asl_pfl_id equals constraints, or an empty list when none match or
     * the query fails.
     */
    @Override
    public ArrayList<ProfileItem> load(String constraints) {
        // Opens the database for reading.
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        Cursor cursor;

        ArrayList<ProfileItem> profileItems = new ArrayList<>();

        try {
            sqldb = db.getReadableDatabase();

            // Execute a query.
            String[] tableColumns = {
                    "asl_pfl_id",
                    "asl_pfl_name",
                    "asl_pfl_display_name",
                    "asl_pfl_image",
                    "asl_pfl_following",
                    "asl_pfl_hearted",
                    "asl_pfl_tag_count",
                    "asl_pfl_heart_count"
            };

            String whereClause = "asl_pfl_id=?";
            String[] whereArgs = { constraints };

            cursor = sqldb.query("aisle_tb_profile", tableColumns, whereClause, whereArgs, null, null, null);

            // Redirect pointer to first object and move forward each iteration.
            while (cursor.moveToNext()) {
                // Create a new object out of the retrieved val.
                ProfileItem profileItem = new ProfileItem(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getInt(6),
                        cursor.getInt(7)
                );

                // Add the object to the ArrayList.
                profileItems.add(profileItem);
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("aisle.helper.profile", "Error while loading from database: " + e.getMessage());
        } finally {
            try {
                if (sqldb != null) {
                    sqldb.close();
                }
                db.close();
            } catch (Exception ex) { }
        }

        // Return the ArrayList.
        return profileItems;
    }

    public boolean exists(String target) {
        return super.exists("aisle_tb_profile", "asl_pfl_id", target);
    }

    /**
     * Writes the four columns as strings, with the heart count converted by String.valueOf; name,
     * display name and tag count are left unchanged.
     */
    public void changeTagCounts(ProfileItem profileItem) {
        String[] columns = {
                "asl_pfl_following",
                "asl_pfl_hearted",
                "asl_pfl_heart_count",
                "asl_pfl_image"
        };

        String[] values = {
                profileItem.getFollowing(),
                profileItem.getHearted(),
                String.valueOf(profileItem.getHeartCount()),
                profileItem.getImage()
        };

        update("aisle_tb_profile", columns, values, "asl_pfl_id", profileItem.getId());
    }

    /**
     * Does nothing for a null id or when the file already exists. Otherwise it requests the image
     * at the regular width, reads the base64 field of the response body and writes it to the file.
     * Any failure is silently ignored, so callers rely on isProfileImageExists or a null from
     * loadProfileImage.
     */
    public void downloadProfileImage(String id) {
        try {
            if (id != null && !isProfileImageExists(id)) {
                String link = Web.ENDPOINT_IMAGE + id;
                String params = "?width=" + imageHelper.dpToPx(IMAGE_SIZE_REGULAR);
                String jsonData = JSON.getValue(web.get(link, params, true), "body");

                String base64 = JSON.getValue(jsonData, "base64");
                imageHelper.write(IMAGE_FOLDER, base64, id.toLowerCase() + IMAGE_REGULAR);
            }
        } catch (Exception e) {
            // Do nothing.
        }
    }

    public boolean isProfileImageExists(String id) {
        return imageHelper.exists(IMAGE_FOLDER, id.toLowerCase() + IMAGE_REGULAR);
    }

    /**
     * Returns null when the file can't be read.
     */
    public Bitmap loadProfileImage(String id) {
        Bitmap bitmap = null;

        try {
            bitmap = imageHelper.read(IMAGE_FOLDER, id.toLowerCase() + IMAGE_REGULAR);
        } catch (Exception e) {
            // Do nothing.
        }

        return bitmap;
    }

    /**
     * Stores the value returned by TagHelper.count in the asl_pfl_tag_count column of the given
     * profile; errors are only logged.
     */
    public void setTagCount(String id) {
        try {
            TagHelper tagHelper = new TagHelper(context);
            int count = tagHelper.count();

            update("aisle_tb_profile", new String[] {"asl_pfl_tag_count"}, new String[] {String.valueOf(count)}, "asl_pfl_id", id);
        } catch (Exception ex) {
            Log.e("aisle.helper.profile", "Error while setting tag count: " + ex.getMessage());
        }
    }

}
