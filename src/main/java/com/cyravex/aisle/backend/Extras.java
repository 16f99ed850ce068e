/*
 * Holds shared public string constants: four extra keys, each with a distinct value, for passing a
 * tag, profile, collection or card, plus one token string.
 */
package com.cyravex.aisle.backend;

public class Extras {
    // Intent identifiers
    public static final String EXTRA_TAG = "com.cyravex.aisle.extra_tag_051";
    public static final String EXTRA_PROFILE = "com.cyravex.aisle.extra_profile_052";
    public static final String EXTRA_COLLECTION = "com.cyravex.aisle.extra_col_053";
    public static final String EXTRA_CARD = "com.cyravex.aisle.extra_card_054";

    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
}
