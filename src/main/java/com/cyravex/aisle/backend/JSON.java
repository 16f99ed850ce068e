/*
 * Static helpers parse a JSON string on each call and read named fields or array elements as
 * strings, ints or booleans; parse errors and missing fields surface as JSONException.
 */
package com.cyravex.aisle.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
    // Gets a specified field from a json
    public static String getValue(String object, String field)
            throws JSONException {
        String value = null;
        if(object != null) {
            JSONObject jsonObject = new JSONObject(object);
            value = jsonObject.getString(field);
            // Any value whose text is "null" becomes Java null, so a field holding the string
            // "null" reads the same as one the library renders as that text.
            if(value != null && value.equals("null")) {
                value = null;
            }
        }

        return value;
    }

    // Gets a specified field value (as int) from a json
    public static int getInt(String object, String field)
            throws JSONException {
        // Unlike getValue there is no null check, and each call parses the whole string again, so
        // reading n fields costs n parses.
        JSONObject jsonObject = new JSONObject(object);

        return jsonObject.getInt(field);
    }

    // Get a boolean value
    public static boolean getBoolean(String object, String field)
            throws JSONException {
        JSONObject jsonObject = new JSONObject(object);

        return jsonObject.getBoolean(field);
    }

    // Get multiple values from a json
    public static String[] getValues(String object, String... fields)
            throws JSONException {
        String[] responses = null;
        if(object != null) {
            JSONObject jsonObject = new JSONObject(object);

            // Indexes match fields, e.g. {"a":"x","b":"null"} with fields a, b gives {"x", null};
            // one missing field throws, so no partial array is returned.
            responses = new String[fields.length];
            for(int i = 0; i < fields.length; i++) {
                responses[i] = jsonObject.getString(fields[i]);
            }

            for(int i = 0; i < responses.length; i++) {
                if(responses[i] != null && responses[i].equals("null")) {
                    responses[i] = null;
                }
            }
        }

        return responses;
    }

    // Get all values from a json array
    public static String[] getValues(String jsonArray)
            throws JSONException {
        String[] responses = null;
        if(jsonArray != null) {
            JSONArray array = new JSONArray(jsonArray);

            // One slot per element, read in order, with "null" text mapped to Java null as in the
            // object version.
            responses = new String[array.length()];
            for(int i = 0; i < responses.length; i++) {
                responses[i] = array.getString(i);
            }

            for(int i = 0; i < responses.length; i++) {
                if(responses[i] != null && responses[i].equals("null")) {
                    responses[i] = null;
                }
            }
        }

        return responses;
    }
}
