/*
 * Reads QR codes with the camera and treats the decoded text as a tag id. The camera runs only
 * between onResume and onPause. Each decoded code starts a background download and load of that
 * tag. A known tag opens its detail screen and closes the scanner; an unknown one shows a message
 * and resumes the preview so another code can be read.
 */
package com.cyravex.aisle;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.helpers.TagHelper;
import com.cyravex.aisle.models.TagItem;
import com.google.zxing.Result;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a tag's QR code, whose text is the tag id, and opens that tag.
 */
public class QrScanActivity extends ActionBarActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    private TagHelper tagHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
        tagHelper = new TagHelper(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set again on each resume, before the camera starts, so results always
        // reach this activity.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // The preview is not resumed here; only the failure path in onPostExecute calls
        // resumeCameraPreview, which lets another code be scanned.
        new OpenTagTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result.getText());
    }

    /**
     * Downloads the scanned tag; a code that is no known tag gives null.
     */
    private class OpenTagTask extends AsyncTask<String, Void, TagItem> {

        @Override
        protected TagItem doInBackground(String... ids) {
            // A download count of zero or less counts as an unknown code, so a stale stored tag
            // with that id is not opened.
            if (tagHelper.download(ids[0]) <= 0) {
                return null;
            }
            ArrayList<TagItem> tags = tagHelper.load(ids[0]);
            // The download can succeed and storage still hold no matching tag, so that case also
            // gives null.
            return tags.size() == 0 ? null : tags.get(0);
        }

        @Override
        protected void onPostExecute(TagItem tag) {
            if (tag == null) {
                Toast.makeText(getApplicationContext(), R.string.scan_unknown_tag, Toast.LENGTH_SHORT).show();
                scannerView.resumeCameraPreview(QrScanActivity.this);
                return;
            }
            Intent intent = new Intent(QrScanActivity.this, TagDetailActivity.class);
            intent.putExtra(Extras.EXTRA_TAG, tag);
            startActivity(intent);
            // Finishing means the back button from the tag skips the scanner and returns to the
            // screen before it.
            finish();
        }
    }
}
