package com.cyravex.aisle.helpers;

import android.util.Log;

import com.cyravex.aisle.backend.JSON;
import com.cyravex.aisle.models.CardItem;
import com.cyravex.aisle.models.LayoutField;

import org.json.JSONException;

/**
 * Holds field definitions parsed from a layout and pairs them by position with a card's content
 * values.
 */
public class Layout {

    private LayoutField[] fields;

    /**
     * Starts the layout mechanism
     * @param layout - Jsoned "fields" array
     */
    public void inflate(String layout) {
        try {
            String[] layoutFields = JSON.getValues(layout);
            // Replaces earlier fields. If parsing fails partway, the entries already parsed stay
            // and the rest are null.
            this.fields = new LayoutField[layoutFields.length];
            for (int i = 0; i < layoutFields.length; i++) {

                String[] res = JSON.getValues(layoutFields[i],
                        "name", "type", "display_name");
                this.fields[i] = new LayoutField(res[0], res[1], res[2]);

                // Only "table" fields carry col_defs and cols, and cols must parse as an int.
                if (this.fields[i].getType().equals("table")) {

                    String[] tableFields = JSON.getValues(layoutFields[i],
                            "col_defs", "cols");
                    this.fields[i].setColumns(tableFields[0]);
                    this.fields[i].setCols(Integer.parseInt(tableFields[1]));
                }
            }
        } catch (NullPointerException ex) {
            Log.e("aisle.helper.layout", "Error while inflating: Null arguments");
        } catch (JSONException ex) {
            Log.e("aisle.helper.layout", "Error while inflating: JSON error");
        }
    }

    /**
     * Matches the fields to the content
     * @param cardItem - the card item to match the fields to
     * @return An array of LayoutFields containing the inflated fields
     */
    public LayoutField[] get(CardItem cardItem) {
        try {
            String data = cardItem.getContent();
            String[] dataFields = JSON.getValues(data);
            // Values are matched to fields by position, so the counts must be equal; otherwise,
            // or when no fields were inflated, null is returned.
            if (this.fields != null && dataFields.length == this.fields.length) {
                LayoutField[] inflatedFields = new LayoutField[fields.length];
                for (int i = 0; i < dataFields.length; i++) {
                    // These are the same LayoutField objects this layout holds, so setValue
                    // changes them for every later caller too.
                    inflatedFields[i] = fields[i];
                    if (inflatedFields[i] != null) {
                        inflatedFields[i].setValue(dataFields[i]);
                    }
                }
                return inflatedFields;
            }
        } catch (JSONException ex) {
            Log.e("aisle.helper.layout", "Error while matching: JSON error");
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.e("aisle.helper.layout", "Error while matching: Invalid index");
        }
        return null;
    }
}
