/*
 * Defines the app's local SQLite schema of seven tables, for tags, profiles, comments,
 * notifications, collections, cards and locations, each keyed by a TEXT primary key. Public table
 * and column constants let other code build queries without spelling names, while private
 * fragments build one CREATE and one DROP statement per table when the class loads.
 * SQLiteOpenHelper calls onCreate the first time the file is opened, and calls onUpgrade once
 * DATABASE_VERSION exceeds the stored version. onUpgrade drops all seven tables and reruns
 * onCreate, so every cached row is lost.
 */
package com.cyravex.aisle.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One instance owns the connection to the file, while the table and column constants are static,
 * so queries can use them without an instance.
 */
public class DB extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    /**
     * File name inside the app's database directory; changing it makes the helper create a new
     * empty file and leave the old one on disk.
     */
    private static final String DATABASE_NAME = "CYRAVEX.aisle.db.rel";

    /**
     * Type fragments start with a space so that a column name plus a fragment reads as a
     * definition, e.g. TAG_TITLE + TEXT_TYPE gives "asl_tag_title TEXT".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    /**
     * Placed only between column definitions; each table's last column is followed directly by the
     * closing parenthesis, since a trailing comma is a syntax error in SQLite.
     */
    private static final String COMMA_SEP = ", ";

    /**
     * Other code queries by these constants, so a renamed column matches only in files rebuilt by
     * onUpgrade; an older file still holds the old name.
     */
    public static final String TABLE_TAGS = "aisle_tb_tags";
    public static final String TAG_ID = "asl_tag_id";
    public static final String TAG_ACCOUNT_ID = "asl_tag_account_id";
    public static final String TAG_TITLE = "asl_tag_title";
    public static final String TAG_DESCRIPTION = "asl_tag_description";
    public static final String TAG_TYPE = "asl_tag_type";
    public static final String TAG_LOCATION = "asl_tag_location";
    public static final String TAG_LABELS = "asl_tag_labels";
    public static final String TAG_IMAGE = "asl_tag_image";
    public static final String TAG_HEART_COUNT = "asl_tag_heart_count";
    public static final String TAG_FOLLOWER_COUNT = "asl_tag_follower_count";
    public static final String TAG_HEARTED = "asl_tag_hearted";
    public static final String TAG_FOLLOWING = "asl_tag_following";
    public static final String TAG_PRIVACY_LEVEL = "asl_tag_privacy_level";
    public static final String TAG_CREATED_AT = "asl_tag_created_at";
    public static final String TAG_FOLLOWED_AT = "asl_tag_followed_at";

    /**
     * Yields "CREATE TABLE aisle_tb_tags (asl_tag_id TEXT PRIMARY KEY, asl_tag_account_id TEXT,
     * ...)" with 15 columns; a second row with an existing asl_tag_id breaks the primary key
     * unless the caller picks a replace or ignore conflict policy.
     */
    private static final String SQL_CREATE_TAGS =
            "CREATE TABLE " + TABLE_TAGS + " (" +
                    TAG_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    TAG_ACCOUNT_ID + TEXT_TYPE + COMMA_SEP +
                    TAG_TITLE + TEXT_TYPE + COMMA_SEP +
                    TAG_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    TAG_TYPE + INT_TYPE + COMMA_SEP +
                    TAG_LOCATION + TEXT_TYPE + COMMA_SEP +
                    TAG_LABELS + TEXT_TYPE + COMMA_SEP +
                    TAG_IMAGE + TEXT_TYPE + COMMA_SEP +
                    TAG_HEART_COUNT + INT_TYPE + COMMA_SEP +
                    TAG_FOLLOWER_COUNT + INT_TYPE + COMMA_SEP +
                    TAG_HEARTED + INT_TYPE + COMMA_SEP +
                    TAG_FOLLOWING + INT_TYPE + COMMA_SEP +
                    TAG_PRIVACY_LEVEL + INT_TYPE + COMMA_SEP +
                    TAG_CREATED_AT + TEXT_TYPE + COMMA_SEP +
                    TAG_FOLLOWED_AT + TEXT_TYPE +
                    ")";

    /**
     * IF EXISTS lets this run even when the table was never created, so onUpgrade does not fail on
     * a partial schema.
     */
    private static final String SQL_DELETE_TAGS =
            "DROP TABLE IF EXISTS " + TABLE_TAGS;

    public static final String TABLE_PROFILES = "aisle_tb_profile";
    public static final String PROFILE_ID = "asl_pfl_id";
    public static final String PROFILE_NAME = "asl_pfl_name";
    public static final String PROFILE_DISPLAY_NAME = "asl_pfl_display_name";
    public static final String PROFILE_IMAGE = "asl_pfl_image";
    public static final String PROFILE_FOLLOWING = "asl_pfl_following";
    public static final String PROFILE_HEARTED = "asl_pfl_hearted";
    public static final String PROFILE_TAG_COUNT = "asl_pfl_tag_count";
    public static final String PROFILE_HEARTED_COUNT = "asl_pfl_heart_count";

    /**
     * Every profile column, including the two counts, is declared TEXT, so SQLite's TEXT affinity
     * stores a number written here as text, e.g. 12 reads back as "12".
     */
    private static final String SQL_CREATE_PROFILES =
            "CREATE TABLE " + TABLE_PROFILES + " (" +
                    PROFILE_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    PROFILE_NAME + TEXT_TYPE + COMMA_SEP +
                    PROFILE_DISPLAY_NAME + TEXT_TYPE + COMMA_SEP +
                    PROFILE_IMAGE + TEXT_TYPE + COMMA_SEP +
                    PROFILE_FOLLOWING + TEXT_TYPE + COMMA_SEP +
                    PROFILE_HEARTED + TEXT_TYPE + COMMA_SEP +
                    PROFILE_TAG_COUNT + TEXT_TYPE + COMMA_SEP +
                    PROFILE_HEARTED_COUNT + TEXT_TYPE +
                    ")";

    private static final String SQL_DELETE_PROFILE =
            "DROP TABLE IF EXISTS " + TABLE_PROFILES;

    /**
     * Comments point to their tag only through COMMENT_TAG_ID values; no foreign key is declared,
     * so removing a tag row leaves its comments in place.
     */
    public static final String TABLE_COMMENTS = "aisle_tb_comments";
    public static final String COMMENT_ID = "asl_cmt_id";
    public static final String COMMENT_TAG_ID = "asl_cmt_tag_id";
    public static final String COMMENT_CONTENT = "asl_cmt_content";
    public static final String COMMENT_CREATOR_ID = "asl_cmt_creator_id";
    public static final String COMMENT_CREATED_AT = "asl_cmt_created_at";
    public static final String COMMENT_HEART_COUNT = "asl_cmt_heart_count";
    public static final String COMMENT_HEARTED = "asl_cmt_hearted";

    private static final String SQL_CREATE_COMMENTS =
            "CREATE TABLE " + TABLE_COMMENTS + " (" +
                    COMMENT_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    COMMENT_TAG_ID + TEXT_TYPE + COMMA_SEP +
                    COMMENT_CONTENT + TEXT_TYPE + COMMA_SEP +
                    COMMENT_CREATOR_ID + TEXT_TYPE + COMMA_SEP +
                    COMMENT_CREATED_AT + TEXT_TYPE + COMMA_SEP +
                    COMMENT_HEART_COUNT + INT_TYPE + COMMA_SEP +
                    COMMENT_HEARTED + INT_TYPE +
                    ")";

    private static final String SQL_DELETE_COMMENTS =
            "DROP TABLE IF EXISTS " + TABLE_COMMENTS;

    public static final String TABLE_NOTIFICATIONS = "aisle_tb_notifications";
    public static final String NOTIFICATION_ID = "asl_ntf_id";
    public static final String NOTIFICATION_TYPE = "asl_ntf_type";
    public static final String NOTIFICATION_TRIGGERED_BY = "asl_ntf_trig_by";
    public static final String NOTIFICATION_TRIGGERED_AT = "asl_ntf_trig_at";
    public static final String NOTIFICATION_TAG_ID = "asl_ntf_tag_id";
    public static final String NOTIFICATION_COMMENT_ID = "asl_ntf_comment_id";
    public static final String NOTIFICATION_COLLECTION_ID = "asl_ntf_collection_id";
    public static final String NOTIFICATION_CARD_ID = "asl_ntf_card_id";
    public static final String NOTIFICATION_READ = "asl_ntf_read";

    /**
     * Only the read column is INTEGER; the trigger time and every id column are TEXT.
     */
    private static final String SQL_CREATE_NOTIFICATIONS =
            "CREATE TABLE " + TABLE_NOTIFICATIONS + " (" +
                    NOTIFICATION_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    NOTIFICATION_TYPE + TEXT_TYPE + COMMA_SEP +
                    NOTIFICATION_TRIGGERED_BY + TEXT_TYPE + COMMA_SEP +
                    NOTIFICATION_TRIGGERED_AT + TEXT_TYPE + COMMA_SEP +
                    NOTIFICATION_TAG_ID + TEXT_TYPE + COMMA_SEP +
                    NOTIFICATION_COMMENT_ID + TEXT_TYPE + COMMA_SEP +
                    NOTIFICATION_COLLECTION_ID + TEXT_TYPE + COMMA_SEP +
                    NOTIFICATION_CARD_ID + TEXT_TYPE + COMMA_SEP +
                    NOTIFICATION_READ + INT_TYPE +
                    ")";

    private static final String SQL_DELETE_NOTIFICATIONS =
            "DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS;

    public static final String TABLE_COLLECTIONS = "aisle_tb_collections";
    public static final String COLLECTION_ID = "asl_clc_id";
    public static final String COLLECTION_TAG_ID = "asl_clc_tag_id";
    public static final String COLLECTION_TITLE = "asl_clc_title";
    public static final String COLLECTION_DESCRIPTION = "asl_clc_description";
    public static final String COLLECTION_IMAGE = "asl_clc_image";
    public static final String COLLECTION_LAYOUT = "asl_clc_layout";

    private static final String SQL_CREATE_COLLECTIONS =
            "CREATE TABLE " + TABLE_COLLECTIONS + " (" +
                    COLLECTION_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    COLLECTION_TAG_ID + TEXT_TYPE + COMMA_SEP +
                    COLLECTION_TITLE + TEXT_TYPE + COMMA_SEP +
                    COLLECTION_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    COLLECTION_IMAGE + TEXT_TYPE + COMMA_SEP +
                    COLLECTION_LAYOUT + TEXT_TYPE +
                    ")";

    private static final String SQL_DELETE_COLLECTIONS =
            "DROP TABLE IF EXISTS " + TABLE_COLLECTIONS;

    /**
     * Cards name only their collection, so a card's tag is found by joining CARD_COLLECTION_ID to
     * COLLECTION_ID and reading COLLECTION_TAG_ID from that row.
     */
    public static final String TABLE_CARDS = "aisle_tb_cards";
    public static final String CARD_ID = "asl_card_id";
    public static final String CARD_COLLECTION_ID = "asl_card_collection_id";
    public static final String CARD_TITLE = "asl_card_title";
    public static final String CARD_DESCRIPTION = "asl_card_description";
    public static final String CARD_IMAGE = "asl_card_image";
    public static final String CARD_CONTENT = "asl_card_content";
    public static final String CARD_HEART_COUNT = "asl_card_heart_count";
    public static final String CARD_HEARTED = "asl_card_hearted";
    public static final String CARD_COMMENT_COUNT = "asl_card_comment_count";

    /**
     * Nine columns: the two counts and CARD_HEARTED are INTEGER, and the rest are TEXT.
     */
    private static final String SQL_CREATE_CARDS =
            "CREATE TABLE " + TABLE_CARDS + " (" +
                    CARD_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    CARD_COLLECTION_ID + TEXT_TYPE + COMMA_SEP +
                    CARD_TITLE + TEXT_TYPE + COMMA_SEP +
                    CARD_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    CARD_IMAGE + TEXT_TYPE + COMMA_SEP +
                    CARD_CONTENT + TEXT_TYPE + COMMA_SEP +
                    CARD_HEART_COUNT + INT_TYPE + COMMA_SEP +
                    CARD_HEARTED + INT_TYPE + COMMA_SEP +
                    CARD_COMMENT_COUNT + INT_TYPE +
                    ")";

    private static final String SQL_DELETE_CARDS =
            "DROP TABLE IF EXISTS " + TABLE_CARDS;

    public static final String TABLE_LOCATIONS = "aisle_tb_locations";
    public static final String LOCATION_ID = "asl_loc_id";
    public static final String LOCATION_NAME = "asl_loc_name";
    public static final String LOCATION_ADDRESS = "asl_loc_address";
    public static final String LOCATION_LAT = "asl_loc_lat";
    public static final String LOCATION_LNG = "asl_loc_lng";

    /**
     * Latitude and longitude are declared TEXT rather than REAL, so SQLite compares them as text
     * unless a query casts them.
     */
    private static final String SQL_CREATE_LOCATIONS =
            "CREATE TABLE " + TABLE_LOCATIONS + " (" +
                    LOCATION_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    LOCATION_NAME + TEXT_TYPE + COMMA_SEP +
                    LOCATION_ADDRESS + TEXT_TYPE + COMMA_SEP +
                    LOCATION_LAT + TEXT_TYPE + COMMA_SEP +
                    LOCATION_LNG + TEXT_TYPE +
                    ")";

    private static final String SQL_DELETE_LOCATIONS =
            "DROP TABLE IF EXISTS " + TABLE_LOCATIONS;

    /**
     * Passing a null CursorFactory selects the default cursor; the constructor does not open the
     * file, so onCreate or onUpgrade runs on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order is free because no table references another through a constraint.
        db.execSQL(SQL_CREATE_TAGS);
        db.execSQL(SQL_CREATE_PROFILES);
        db.execSQL(SQL_CREATE_COMMENTS);
        db.execSQL(SQL_CREATE_NOTIFICATIONS);
        db.execSQL(SQL_CREATE_COLLECTIONS);
        db.execSQL(SQL_CREATE_CARDS);
        db.execSQL(SQL_CREATE_LOCATIONS);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This database is only a cache for online data, so its upgrade policy is
        // to simply to discard the data and start over
        db.execSQL(SQL_DELETE_TAGS);
        db.execSQL(SQL_DELETE_PROFILE);
        db.execSQL(SQL_DELETE_COMMENTS);
        db.execSQL(SQL_DELETE_NOTIFICATIONS);
        db.execSQL(SQL_DELETE_COLLECTIONS);
        db.execSQL(SQL_DELETE_CARDS);
        db.execSQL(SQL_DELETE_LOCATIONS);

        // Reusing onCreate keeps one definition of the schema, so after an upgrade the tables
        // match a fresh install exactly, all empty.
        onCreate(db);
    }
}
