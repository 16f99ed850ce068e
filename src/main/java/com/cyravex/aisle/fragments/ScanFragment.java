package com.cyravex.aisle.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyravex.aisle.QrScanActivity;
import com.cyravex.aisle.R;
import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.models.ProfileItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ScanFragment.java
 * <p/>
 * Shows the current account's profile summary and
 * opens the QR scanner to scan a user's QR code.
 */
public class ScanFragment extends Fragment {

    // ProfileItem holding related views
    private ImageView imgUserPic;
    private TextView txtTagCount;
    private TextView txtHeartCount;

    // ID of current account
    private String currentAccountId;
    // ProfileHelper for saving/retrieving profile data
    private ProfileHelper profileHelper;
    // Progress dialog
    private ProgressDialog progressDialog;
    // Flag for checking if activity is refreshing
    private boolean isRefreshing = false;

    /**
     * Shows the cached profile right away, then starts a sync whose result is shown when it
     * finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);

        FrameLayout scanButton = (FrameLayout) rootView.findViewById(R.id.scan_button);
        imgUserPic = (ImageView) rootView.findViewById(R.id.scan_user_pic);
        txtTagCount = (TextView) rootView.findViewById(R.id.scan_tag_count);
        txtHeartCount = (TextView) rootView.findViewById(R.id.scan_heart_count);

        // Retrieves current account ID
        currentAccountId = new Settings(getActivity().getApplicationContext(),
                Settings.PREF_LOGIN).retrieve(
                Settings.KEY_LOGIN_ACCOUNT_ID, "null");

        // Profile helper
        profileHelper = new ProfileHelper(getActivity().getApplicationContext());

        /**
         * When the layout is clicked, the QR Scanner should display.
         */
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openQrScanner();
            }
        });

        // Refresh profile data
        refreshCurrentProfile();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs each time the fragment returns to the foreground. A new sync is skipped while
        // isRefreshing is set.
        refreshCurrentProfile();
    }

    // Initiates updating of profile data and starts it
    // if no other refresh instance is running
    private void refreshCurrentProfile() {
        // Cached data is shown first. CurrentAccountTask downloads fresh data and calls
        // loadCurrentUser again from onPostExecute.
        if (!isRefreshing) {
            loadCurrentUser();
            // Set progress flag to on here, on the main thread, so a second call skips at once
            isRefreshing = true;
            new CurrentAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Syncs data of current account
    private void updateCurrentProfile() {
        // Download current account's profile data from the server
        profileHelper.download(ProfileHelper.CURRENT);
        // Sync profile's tag count with the database
        profileHelper.setTagCount(currentAccountId);
    }

    // Loads current account's data
    private void loadCurrentUser() {
        // Hide progress dialog (if showing)
        toggleProgressDialog(false);

        // Load current account's data
        ArrayList<ProfileItem> list = profileHelper.load(currentAccountId);
        // With no cached profile yet there is nothing to show, so a blocking dialog stays up. The
        // next loadCurrentUser call, after the sync, hides it first.
        if ((list == null) || (list.size() == 0)) {
            toggleProgressDialog(true);
            return;
        }

        // Only the first row is displayed, even if load returns several.
        ProfileItem user = list.get(0);

        // Display (a) tag count and (b) heart count
        txtTagCount.setText(String.valueOf(user.getTagCount()));
        txtHeartCount.setText(String.valueOf(user.getHeartCount()));

        // Set profile picture
        if ((user.getImage() == null) || (user.getImage().length() == 0)) {
            // Use default profile picture
            imgUserPic.setImageResource(R.drawable.circle_profile);
            // An empty or null image name means there is nothing to download, so the download task
            // below is skipped.
            return;
        }
        // Set profile picture if the image exists
        if (profileHelper.isProfileImageExists(user.getImage())) {
            // Shows the stored copy immediately. ProfileImageTask replaces it once a fresh copy is
            // downloaded.
            imgUserPic.setImageBitmap(
                    ImageHelper.circular(
                            profileHelper.loadProfileImage(user.getImage())));
        }
        // Download a fresh copy of profile picture
        new ProfileImageTask(imgUserPic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                user.getImage());
    }

    // Shows or hides the profile loading progress dialog
    private void toggleProgressDialog(boolean show) {
        if (show) {
            // getActivity() is null once the fragment is detached, and a dialog cannot be shown on
            // a finishing activity, so neither case shows one.
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(
                        getString(R.string.progress_loading_profile));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            return;
        }

        try {
            // Dismiss can throw if the dialog's window is already gone. The exception is swallowed
            // so hiding never breaks the caller.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the QR scanner.
     */
    private void openQrScanner() {
        Intent qrScanner = new Intent(getActivity(), QrScanActivity.class);
        startActivity(qrScanner);
    }

    /**
     * Downloads profile image of current account.
     */
    private class ProfileImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * A weak reference keeps a pending download from holding the image view, and its activity,
         * after the view is destroyed.
         */
        private WeakReference<ImageView> imageWeakReference;

        private ProfileImageTask(ImageView imageView) {
            imageWeakReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm = null;
            try {
                // Any download or load failure returns null instead of propagating.
                profileHelper.downloadProfileImage(params[0]);
                bm = profileHelper.loadProfileImage(params[0]);
            } catch (Exception ex) {
                // Do nothing
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            // get() returns null once the view is collected. Any exception here leaves the current
            // picture unchanged.
            try {
                // Set to image view
                imageWeakReference.get().setImageBitmap(ImageHelper.circular(res));
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Updates data of the current account.
     */
    private class CurrentAccountTask extends AsyncTask<Void, Void, Void> {
        /**
         * The flag is raised before the task starts and cleared only after the reloaded profile
         * has been shown.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Sync current account's profile data
            updateCurrentProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // Load updated profile data
            loadCurrentUser();
            // Set progress flag to off
            isRefreshing = false;
        }
    }
}
