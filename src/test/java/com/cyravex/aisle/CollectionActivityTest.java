/*
 * Drives CollectionActivity along the real navigation path. It signs in as ANA, opens a tag from
 * MainActivity, taps a collection row, starts the activity from the Intent that tap produced, and
 * waits for background work with Host.settle. Where a collection has a header, row 0 of the card
 * list is that header and the cards follow it. Tests cover every card field, taps on links, places
 * and images, hearts, palette-tinted bars, collections without an image or a layout, tables
 * holding place and link cells, and row reuse. Some tests edit the tag data in Host.api() before
 * opening, so the activity downloads the changed collection.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    private MainActivity main;
    private CollectionActivity activity;
    private RecyclerView list;

    @Before
    public void signIn() throws Exception {
        // Some tests edit the server's tag data, so each test starts from reset data.
        Host.api().reset();
        main = Session.signIn(Session.ANA, Session.ANA_PASSWORD);
    }

    /**
     * ana taps the tag at tagRow of her list ("Book Swap" 0, her "Saturday Market" 1), then the
     * collection at row of the tag's list ("Fiction" and "Produce" are 1).
     */
    private void openCollection(int tagRow, int row) {
        // openTag returns the tag screen for the given row of the signed-in account's list.
        TagDetailActivity tag = Session.openTag(main, tagRow);
        Session.row((RecyclerView) tag.findViewById(R.id.activity_tag_detail_list), row).performClick();
        // Building from the started Intent gives the activity whatever the tag screen put in it.
        // setup() runs it through to resumed.
        activity = Robolectric.buildActivity(CollectionActivity.class,
                shadowOf(tag).getNextStartedActivity()).setup().get();
        // Downloads run in the background, so the list is read only after settling.
        Host.settle();
        list = (RecyclerView) activity.findViewById(R.id.activity_collection_card_list);
    }


    /**
     * Walks the views depth first, parent before children, and collects the text of each visible
     * TextView. Only the TextView's own visibility is checked, so a visible TextView inside a GONE
     * parent is still collected. Buttons and EditTexts count, since they extend TextView.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof check runs on every pass, so for a view that is not a ViewGroup the loop
        // body never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void showsTheHeaderAndEveryFieldOfTheCards() {
        openCollection(1, 1);
        assertEquals("Produce", activity.getSupportActionBar().getTitle());
        // 3 rows: the header plus the two Produce cards.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("What the stalls sell this week",
                ((TextView) Session.row(list, 0).findViewById(R.id.li_collection_header_description)).getText().toString());

        // Row 1 is the first card, Apples; li_card_layout holds one child view per field of the
        // collection's layout.
        ViewGroup fields = (ViewGroup) Session.row(list, 1).findViewById(R.id.li_card_layout);
        List<String> shown = texts(fields, new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Gala"));
        assertTrue(shown.contains("2.40 EUR/kg"));
        assertTrue(shown.contains("12 Market Square, Porto"));
        assertTrue(shown.contains("orchard.example"));
        // Expected texts come from formatDateTime rather than literals, so the checks hold in any
        // time zone and locale. The UTC check below shows that (false, true) gives the time only.
        assertTrue(shown.contains(Utils.formatDateTime("2026-03-06T07:30:00.000Z", true, true)));
        assertTrue(shown.contains(Utils.formatDateTime("2026-03-20T00:00:00.000Z", true, false)));
        assertTrue(shown.contains(Utils.formatDateTime("2026-03-07T08:00:00.000Z", false, true)));
        // The service's times are UTC: "Opens" at 08:00Z reads 8 AM on a device in UTC.
        TimeZone device = TimeZone.getDefault();
        // The default zone is global to the JVM; the finally block restores it so later tests see
        // the device zone again.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("8 AM", Utils.formatDateTime("2026-03-07T08:00:00.000Z", false, true));
        } finally {
            TimeZone.setDefault(device);
        }
        // The table is the card's last field.
        GridLayout table = (GridLayout) fields.getChildAt(fields.getChildCount() - 1);
        assertEquals(3, table.getColumnCount());
        List<String> cells = texts(table, new ArrayList<String>());
        // With 3 columns, cells 0 to 2 are the headers, 3 to 5 the first row and 6 to 8 the
        // second. Cells 6 and 7 are the second row's first two cells.
        assertEquals("Size", cells.get(0));
        assertEquals("Large", cells.get(6));
        assertEquals("2.90", cells.get(7));
    }

    @Test
    public void aLinkAndAPlaceOpenWhenTapped() {
        openCollection(1, 1);
        ViewGroup fields = (ViewGroup) Session.row(list, 1).findViewById(R.id.li_card_layout);
        fields.getChildAt(3).findViewById(R.id.field_data).performClick();
        assertEquals("http://orchard.example", shadowOf(activity).getNextStartedActivity().getDataString());
        fields.getChildAt(2).findViewById(R.id.field_data).performClick();
        // The place opens a geo: URI built from its coordinates with six decimals.
        assertEquals("geo:41.149600,-8.610900", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void heartingACardShowsHereAndOnTheStandIn() throws Exception {
        openCollection(1, 1);
        // Row 2 is the Pears card, which starts with no hearts.
        Session.row(list, 2).findViewById(R.id.li_card_heart_icon).performClick();
        Host.settle();
        assertEquals("1", ((TextView) Session.row(list, 2).findViewById(R.id.li_card_heart_count)).getText().toString());

        // Reading as BEN confirms the heart reached the server. Pears is the second card, at index
        // 1.
        JSONArray cards = ((JSONObject) Session.call(Session.BEN, Session.BEN_PASSWORD, "GET",
                "/data/tags/tag_market/collections/col_produce", null)).getJSONArray("cards");
        assertEquals("card_pears", cards.getJSONObject(1).getString("id"));
        assertEquals(1, cards.getJSONObject(1).getInt("heart_count"));

        // A second tap removes the heart and the count goes back to 0.
        Session.row(list, 2).findViewById(R.id.li_card_heart_icon).performClick();
        Host.settle();
        assertEquals("0", ((TextView) Session.row(list, 2).findViewById(R.id.li_card_heart_count)).getText().toString());
    }

    @Test
    public void imagesOpenOnceDownloadedAndTheBarsTakeThePalettesColour() {
        openCollection(1, 1);
        // The image opens as an ACTION_VIEW of the stored large file; the header image does the
        // same for the collection's file.
        Session.row(list, 1).findViewById(R.id.li_card_image).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertTrue(card.getDataString().endsWith("img_apples_card_large.png"));

        Session.row(list, 0).findViewById(R.id.li_collection_header_image).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("img_produce_collec_large.png"));

        // The stored image (#43A047 from the stand-in) gives the bars its palette colour; the
        // status bar takes a darker shade, which the palette's quantising may shift a little.
        float[] hsv = new float[3];
        // The expected colour is the parsed colour with its HSV value scaled by 0.8, that is 20%
        // darker, then converted back.
        Color.colorToHSV(Color.parseColor("#43A047"), hsv);
        hsv[2] *= 0.8f;
        int expected = Color.HSVToColor(hsv);
        int shown = activity.getWindow().getStatusBarColor();
        // Shifts 0, 8 and 16 pick the blue, green and red bytes, each allowed to differ by up to
        // 8. Alpha, at shift 24, is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, shown >> shift & 0xff, 8);
        }
    }

    @Test
    public void aCollectionWithoutAnImageShowsItsHeaderAndCards() {
        // Tag row 0 is the book tag, and its collection row 1 is Fiction.
        openCollection(0, 1);
        assertEquals("Fiction", activity.getSupportActionBar().getTitle());
        View header = Session.row(list, 0);
        // The header row stays even without an image: only the image view is GONE, and the
        // description still shows.
        assertEquals(View.GONE, header.findViewById(R.id.li_collection_header_image).getVisibility());
        assertEquals("Novels on the shelf", ((TextView) header.findViewById(R.id.li_collection_header_description)).getText().toString());
        List<String> shown = texts(Session.row(list, 1), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("The Long Road"));
        assertTrue(shown.toString(), shown.contains("M. Reyes"));
    }

    @Test
    public void aCollectionWithNoLayoutShowsItsCardsWithoutFields() throws Exception {
        // Collection 1 of tag_market on the server, opened below as row 2 (Bakery), loses its
        // layout before the activity downloads it.
        Host.api().tag("tag_market").getJSONArray("collections").getJSONObject(1).put("layout", JSONObject.NULL);
        openCollection(1, 2);
        assertEquals("Bakery", activity.getSupportActionBar().getTitle());
        // Here row 0 is read as the Bakery card itself.
        View card = Session.row(list, 0);
        assertEquals("Sourdough loaf", ((TextView) card.findViewById(R.id.li_card_title)).getText().toString());
        // With a null layout the card still shows its title but has no field views.
        assertEquals(0, ((ViewGroup) card.findViewById(R.id.li_card_layout)).getChildCount());
    }

    @Test
    public void aTablesPlaceAndLinkCellsStayInTheTable() throws Exception {
        JSONObject bakery = Host.api().tag("tag_market").getJSONArray("collections").getJSONObject(1);
        // org.json accepts unquoted names and values, so this layout reads as JSON. It has one
        // table field with three typed columns: text, location and link.
        bakery.put("layout", new JSONArray("[{name: stock, type: table, display_name: Stock, cols: 3, col_defs: ["
                + "{display_name: Bread, type: text}, {display_name: Stall, type: location}, {display_name: Baker, type: link}]}]"));
        // One data row is given for the table: a text, a place id and a link.
        bakery.getJSONArray("cards").getJSONObject(0).put("content",
                new JSONArray("[{data: [[Rye, place_stall12, bakery.example]]}]"));
        openCollection(1, 2);

        ViewGroup fields = (ViewGroup) Session.row(list, 0).findViewById(R.id.li_card_layout);
        // One layout field, so one child view.
        assertEquals(1, fields.getChildCount());
        List<String> cells = texts(fields.getChildAt(0), new ArrayList<String>());
        // The three header labels come first, then the row. The place cell shows the stored
        // address for place_stall12 instead of its id, and the link cell shows the link as given.
        // All of them are inside the table's view, not separate fields.
        assertEquals("[Bread, Stall, Baker, Rye, 12 Market Square, Porto, bakery.example]", cells.toString());
    }

    @Test
    public void aReusedCardRowKeepsItsOwnPicture() throws Exception {
        openCollection(1, 1);
        // Both stored sizes of the Apples picture are deleted, so showing Apples again has to
        // download it.
        ImageHelper images = new ImageHelper(activity);
        images.delete("thumb", "img_apples_card_small");
        images.delete("thumb", "img_apples_card_large");

        // The row of "Apples" shows it again while its picture downloads, then "Pears", which has
        // no picture.
        View row = Session.rebind(list, 1, 1, 2);
        ImageView image = (ImageView) row.findViewById(R.id.li_card_image);
        // The drawable is captured right after the row moves on to Pears. After settling it must
        // be the same object, so the late Apples download did not land on this row.
        Drawable shown = image.getDrawable();
        Host.settle();
        assertSame(shown, image.getDrawable());
        // Pears has no picture, so the letter view shows its first letter instead.
        assertEquals("P", ((TextView) row.findViewById(R.id.li_card_image_letter)).getText().toString());
    }
}
