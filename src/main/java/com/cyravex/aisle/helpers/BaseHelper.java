package com.cyravex.aisle.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyravex.aisle.backend.DB;
import com.cyravex.aisle.models.BaseItem;

import java.util.ArrayList;

/**
 * Parent helper class used as a model for actual table helpers.
 * This handles most of the generic methods used by the helpers
 */
public abstract class BaseHelper {

    /**
     * Used to open a new DB for every call. No connection is held between calls.
     */
    protected Context context;

    // Constructor
    protected BaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Saves item to the database
     */
    public abstract void save(BaseItem item);

    /**
     * Returns an ArrayList of items which match the specified ID.
     */
    public abstract ArrayList<? extends BaseItem> load(String id);

    /**
     * Converts JSON string to item
     */
    public abstract BaseItem fromJson(String json);

    /**
     * Downloads information based on the ID
     */
    public abstract int download(String id);

    /**
     * Deletes row with the specified field name & value from the table.
     */
    public void delete(String table, String fieldName, String whereValue) {
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        // Any failure is ignored, so a delete that fails leaves the table unchanged without
        // notice.
        try {
            // A null fieldName gives a null where clause, and SQLite then deletes every row in the
            // table.
            sqldb = db.getWritableDatabase();
            // delete item
            sqldb.delete(
                    table,
                    fieldName == null ? null : fieldName + "=?",
                    whereValue == null ? null : new String[]{whereValue});

        } catch (Exception ex) {
            // Ignore
        } finally {
            // Close the connection
            try {
                // The database handle is closed before its DB helper. Failures while closing are
                // only printed.
                if (sqldb != null) {
                    sqldb.close();
                }

                db.close();
            } catch (Exception ex) {
                // Ignore
                ex.printStackTrace();
            }
        }
    }

    /**
     * updates specified fields with the specified values
     *
     * @param table - name of table
     */
    public void update(String table, String[] fields, String[] values, String fieldName, String fieldValue) {
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;

        try {
            sqldb = db.getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Fields and values are paired by index. A shorter values array throws, and the catch
            // below skips the whole update.
            for (int i = 0; i < fields.length; i++) {
                cv.put(fields[i], values[i]);
            }

            // update the fields
            sqldb.update(table, cv, fieldName + "=?", new String[]{fieldValue});
        } catch (Exception ex) {
            // do nothing
        } finally {
            // close connection
            try {
                if (sqldb != null) {
                    sqldb.close();
                }

                db.close();
            } catch (Exception ex) {
                // do nothing
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks if entity with the specified field name and value exists in the table.
     */
    public boolean exists(String table, String fieldName, String whereValue) {
        DB db = new DB(context);
        SQLiteDatabase sqldb = null;
        boolean exists = false;

        try {
            sqldb = db.getReadableDatabase();
            // SELECT 1 is enough because only the row count is checked.
            String query = "SELECT 1 FROM " + table + " WHERE " + fieldName + "=?";
            Cursor cursor = sqldb.rawQuery(query, new String[]{whereValue});

            // Errors are swallowed, so a failed query returns false, the same as no match.
            if (cursor.getCount() > 0) {
                exists = true;
            } else {
                exists = false;
            }
            cursor.close();

        } catch (Exception ex) {
            // Ignore
        } finally {
            // Close the connection
            try {
                if (sqldb != null) {
                    sqldb.close();
                }

                db.close();
            } catch (Exception ex) {
                // Ignore
                ex.printStackTrace();
            }
        }

        return exists;
    }
}
