/*
 * Stores and reads string key/value pairs in private Android shared-preferences files, defaulting
 * to the file chosen at construction. The constants name two files, login tokens and GCM data, and
 * the keys used in each. persist writes parallel arrays of keys and values in one commit and
 * reports an int status code. retrieve reads one string with a fallback. An instance holds only
 * the context and the default file name, so several instances can point at the same file.
 */
package com.cyravex.aisle.backend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    public static final String PREF_LOGIN = "com.cyravex.aisle.PREFERENCE_LOGIN_TOKENS";
    public static final String PREF_GCM = "com.cyravex.aisle.PREFERENCE_GCM";

    public static final String KEY_LOGIN_ACCOUNT_ID = "com.cyravex.aisle.KEY_L_AID";
    public static final String KEY_LOGIN_LOGGED_IN = "com.cyravex.aisle.KEY_L_LI";
    public static final String KEY_LOGIN_ACCESS_TOKEN = "com.cyravex.aisle.KEY_L_AT";
    public static final String KEY_LOGIN_REFRESH_TOKEN = "com.cyravex.aisle.KEY_L_RT";
    public static final String KEY_LOGIN_ACCOUNT_EMAIL = "com.cyravex.aisle.KEY_L_AE";
    public static final String KEY_LOGIN_TOKENS_REFRESH_TIME = "com.cyravex.aisle.KEY_L_TRT";

    public static final String KEY_GCM_APPLICATION_VERSION = "com.cyravex.aisle.KEY_G_AV";
    public static final String KEY_GCM_REGISTRATION_ID = "com.cyravex.aisle.KEY_G_RID";
    public static final String KEY_GCM_SERVER_ID = "com.cyravex.aisle.KEY_G_SID";

    public static final String YES = "yes";
    public static final String NO = "no";

    /**
     * Status codes returned by persist. PREFERENCES_NOT_SET is left as the result only when a
     * NullPointerException is swallowed.
     */
    public static final int SUCCESS = 1;
    public static final int PREFERENCES_NOT_SET = 2;
    public static final int EXCEPTION = 3;
    public static final int PARAMETER_LENGTH_MISMATCH = 4;

    private Context context;
    /**
     * Default file for the overloads without a file argument. It is null after the one-argument
     * constructor, and then retrieve(key, default) returns null without reading anything.
     */
    private String preference;

    public Settings(Context context) {
        this(context, null);
    }

    public Settings(Context context, String preference) {
        this.context = context;
        this.preference = preference;
    }

    /**
     * Writes to the default file given at construction.
     */
    public int persist(String[] keys, String[] values) {
        return persist(preference, keys, values);
    }

    @SuppressLint("CommitPrefEdits")
    public int persist(String preference, String[] keys, String[] values) {
        int result = PREFERENCES_NOT_SET;
        try {
            SharedPreferences settings = context.getSharedPreferences(preference, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Null arrays or unequal lengths are turned into ArrayIndexOutOfBoundsException, so
            // the catch below maps them to PARAMETER_LENGTH_MISMATCH. For example, two keys with
            // one value returns 4 and writes nothing, because the check runs before any put.
            if (keys == null || values == null || keys.length != values.length)
                throw new ArrayIndexOutOfBoundsException();
            for (int index = 0; index < keys.length; index++)
                editor.putString(keys[index], values[index]);
            // commit writes synchronously and returns whether the values were stored; false maps
            // to EXCEPTION.
            result = editor.commit() ? SUCCESS : EXCEPTION;
        } catch (java.lang.NullPointerException e) {
            // Shared preference is null - do nothing
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            // Length of keys and values arrays to be stored mismatch (might have tried to access index greater than array length)
            result = PARAMETER_LENGTH_MISMATCH;
        } catch (Exception e) {
            result = EXCEPTION;
        }
        return result;
    }

    public String retrieve(String key) {
        // Through this overload a missing key reads as the string "empty", not null.
        return retrieve(key, "empty");
    }

    public String retrieve(String key, String defaultValue) {
        return preference == null ? null : retrieve(preference, key, defaultValue);
    }

    public String retrieve(String preference, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(preference, context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

}
