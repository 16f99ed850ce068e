package com.cyravex.aisle.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyravex.aisle.backend.DB;
import com.cyravex.aisle.backend.JSON;
import com.cyravex.aisle.backend.Web;

/**
 * LocationHelper
 * Handles all location-functionality (store, load, etc.)
 */
public class LocationHelper {

    private Context context;

    /**
     * Constructor
     * @param context
     */
    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks if a location exists
     * @param id - the placeId to check against
     * @return boolean - place exists
     */
    public boolean exists(String id) {
        DB helper = new DB(this.context);
        SQLiteDatabase db = null;
        boolean exists = false;
        try {
            db = helper.getReadableDatabase();

            // Only existence matters, so one constant column is selected and the row count is
            // checked.
            Cursor c = db.rawQuery("SELECT 1 FROM aisle_tb_locations WHERE asl_loc_id=?", new String[]{id});

            if (c.getCount() > 0) {
                exists = true;
            }
            c.close();

        } catch (Exception e) {
        } finally {
            try {
                if (db != null)
                    db.close();
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Also false when the query fails.
        return exists;
    }

    /**
     * Saves the place
     * @param id - place id
     * @param place - place strings (name, address, lat, lng)
     */
    private void save(String id, String[] place) throws Exception {
        DB helper = new DB(context);
        SQLiteDatabase db = null;

        try {
            db = helper.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put("asl_loc_id", id);
            cv.put("asl_loc_name", place[0]);
            cv.put("asl_loc_address", place[1]);
            cv.put("asl_loc_lat", place[2]);
            cv.put("asl_loc_lng", place[3]);

            // Delete then insert replaces any earlier row for this id. exists() opens its own
            // connection.
            if (exists(id)) {
                db.delete("aisle_tb_locations", "asl_loc_id=?", new String[]{id});
            }

            // place must hold four entries in name, address, lat, lng order.
            db.insert("aisle_tb_locations", null, cv);

        } catch (Exception e) {
            Log.e("aisle.helper.layout", "Error while saving to database: " + e.getMessage());
        } finally {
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
     * Loads the place
     * @param id - place id
     * @return String array - place info (name, address, lat, lng)
     */
    private String[] load(String id) {
        DB helper = new DB(context);
        SQLiteDatabase db = null;
        // All four entries stay null when no row matches or loading fails, so callers must handle
        // nulls.
        String[] place = new String[4];

        try {
            db = helper.getReadableDatabase();
            String[] cols = {
                "asl_loc_name", "asl_loc_address", "asl_loc_lat", "asl_loc_lng"
            };
            Cursor cursor = db.query("aisle_tb_locations", cols, "asl_loc_id=?", new String[]{id}, null, null, null);
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                place[0] = cursor.getString(0);
                place[1] = cursor.getString(1);
                place[2] = cursor.getString(2);
                place[3] = cursor.getString(3);
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("aisle.helper.layout", "Error while loading from database: " + e.getMessage());
        } finally {

            try {
                if (db != null)
                    db.close();
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return place;
    }

    /**
     * Downloads place data (Google Places, through the service) and stores the place in the database
     * @param placeId - place to retrieve
     */
    public void extractToDb(String placeId) {
        try {
            Web web = new Web(this.context);
            String jsonResponse = web.get(Web.ENDPOINT_LOCATION + placeId, null, true);
            // Coordinates come from body.geometry.location.lat and lng.
            String jsonBody = JSON.getValue(jsonResponse, "body");

            String[] place;
            String[] placeComp = JSON.getValues(jsonBody, "name", "formatted_address", "geometry");
            String[] placeCoord = JSON.getValues(
                JSON.getValue(placeComp[2], "location"), "lat", "lng");

            // Same order that save writes: name, address, lat, lng.
            place = new String[]{
                placeComp[0], placeComp[1], placeCoord[0], placeCoord[1]
            };
            this.save(placeId, place);
        } catch (Exception e) {
            // Failures are only logged; nothing is saved and the caller gets no signal.
            Log.e("aisle.helper.layout", "Error while extracting location to DB: " + e.getMessage());
        }
    }

    /**
     * Extracts location from the database from the specified placeId
     * @param placeId - place to retrieve
     * @return String array - place data (name, address, latitude, longitude)
     */
    public String[] extractFromDb(String placeId) {
        String[] place;
        try {
            place = this.load(placeId);
        } catch (Exception e) {
            Log.e("aisle.helper.layout", "Error while extracting location from DB: " + e.getMessage());
            place = new String[] {
                "Place doesn't exist", "Place doesn't exist", "200.0", "200.0"
            };
        }
        return place;
    }
}
