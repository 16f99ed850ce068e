/*
 * Tests of the QR scanning screen, opened the way a user reaches it: sign in, tap the scan button,
 * then build QrScanActivity from the intent that click starts. One test looks for the scanner view
 * and its view finder in the view tree. The other two call handleResult directly. A code read from
 * a QR image that the server renders for a seeded tag must open that tag. Text naming no tag must
 * show a toast and start nothing.
 */
package com.cyravex.aisle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.host.Host;
import com.cyravex.aisle.models.TagItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {

    /**
     * Built fresh by the setup method before each test.
     */
    private QrScanActivity activity;

    /** Signs in as ana and taps the scan button, as a user does. */
    @Before
    public void openScanner() throws Exception {
        Host.api().reset();
        MainActivity main = Session.signIn(Session.ANA, Session.ANA_PASSWORD);
        main.findViewById(R.id.scan_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(QrScanActivity.class, started).setup().get();
    }

    /**
     * Depth-first search that returns the view itself or its first descendant of the given type,
     * or null if none. For a view that is not a ViewGroup, the loop condition fails at once, so
     * leaves end the recursion.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void showsTheScannerWithItsViewFinder() {
        View content = activity.findViewById(android.R.id.content);
        assertTrue(find(content, ZXingScannerView.class) != null);
        assertTrue(find(content, ViewFinderView.class) != null);
    }

    @Test
    public void aSeededTagsCodeOpensThatTag() throws Exception {
        // The image is fetched as another account and arrives base64-encoded under "base64". ZXing
        // decodes the PNG, so the Result holds whatever the code encodes, as a camera read would.
        JSONObject qr = (JSONObject) Session.call(Session.BEN, Session.BEN_PASSWORD, "GET", "/data/tags/tag_garden/qr?size=200", null);
        byte[] png = Base64.getDecoder().decode(qr.getString("base64"));
        Result scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png))))));

        // handleResult is called directly instead of through the camera. Settling lets the tag
        // lookup it starts finish before the started intent is read.
        activity.handleResult(scanned);
        Host.settle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Community Garden", ((TagItem) opened.getParcelableExtra(Extras.EXTRA_TAG)).getTitle());
    }

    @Test
    public void anUnknownCodeShowsTheMessageAndScanningGoesOn() {
        // Null raw bytes and result points are passed because only the text matters here, and
        // "no_such_tag" matches no tag.
        activity.handleResult(new Result("no_such_tag", null, null, BarcodeFormat.QR_CODE));
        Host.settle();

        assertEquals(activity.getString(R.string.scan_unknown_tag), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
