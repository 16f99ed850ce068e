/*
 * Picks the first screen from a stored login flag: the main screen if the account is signed in,
 * otherwise a sign-in form whose button posts the credentials on a background thread. A successful
 * sign-in writes the account values through the same login Settings that onCreate and the menu
 * read, downloads the tags, and then switches to the main layout on the UI thread. The options
 * menu depends on that flag, so showMain asks for it to be rebuilt after each switch.
 */
package com.cyravex.aisle;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyravex.aisle.backend.JSON;
import com.cyravex.aisle.backend.Settings;
import com.cyravex.aisle.backend.Web;
import com.cyravex.aisle.fragments.ScanFragment;
import com.cyravex.aisle.fragments.TagsFragment;
import com.cyravex.aisle.helpers.TagHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * The launcher. Until the login preference says the account is signed in it shows the sign-in
 * form; then the profile summary with the scan button above the list of tags.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Item id for the only item this menu adds, matched in onOptionsItemSelected.
     */
    private static final int MENU_NOTIFICATIONS = 1;

    /**
     * Login preference store, created in onCreate before isSignedIn first reads it; SignInTask
     * writes the signed-in values through this same instance.
     */
    private Settings loginSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginSettings = new Settings(getApplicationContext(), Settings.PREF_LOGIN);

        // Returning here means the sign-in layout and its click listener are never set up for a
        // signed-in account.
        if (isSignedIn()) {
            showMain();
            return;
        }

        setContentView(R.layout.activity_sign_in);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private boolean isSignedIn() {
        // Calling equals on the constant makes a null stored value read as not signed in instead
        // of throwing.
        return Settings.YES.equals(loginSettings.retrieve(Settings.KEY_LOGIN_LOGGED_IN));
    }

    /**
     * An empty field shows a message and sends nothing.
     */
    private void signIn() {
        // Only the e-mail is trimmed, so an e-mail of only spaces counts as empty, while spaces in
        // the password are kept and sent.
        String email = ((EditText) findViewById(R.id.sign_in_email)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.sign_in_password)).getText().toString();
        if (email.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.sign_in_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The thread-pool executor lets the sign-in run alongside other AsyncTasks instead of
        // queueing behind them on the serial executor.
        new SignInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password);
    }

    private void showMain() {
        setContentView(R.layout.activity_main);
        getFragmentManager().beginTransaction()
                .replace(R.id.main_scan, new ScanFragment())
                .replace(R.id.main_tags, new TagsFragment())
                .commit();
        // onCreateOptionsMenu checks isSignedIn again, so rebuilding the menu after sign-in adds
        // the notifications item that was left out while the form was shown.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isSignedIn()) {
            menu.add(Menu.NONE, MENU_NOTIFICATIONS, Menu.NONE, R.string.menu_notifications)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Returning true displays the menu even when it has no items, as on the sign-in form.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NOTIFICATIONS) {
            startActivity(new Intent(this, NotificationActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts e-mail and password; on success stores the account id, both tokens, the e-mail and
     * the signed-in flag, then downloads the tags. The refresh time starts at 0, as the tokens were
     * never refreshed.
     */
    private class SignInTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                ArrayList<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("email", params[0]));
                nvps.add(new BasicNameValuePair("password", params[1]));
                String result = new Web(getApplicationContext()).post(Web.ENDPOINT_EMAIL_SIGN_IN, nvps, false);
                // Values come back in the order the keys are given, so values[0..2] are the
                // account id, access token and refresh token, lined up with the first three
                // Settings keys below.
                String[] values = JSON.getValues(JSON.getValue(result, Web.RES_BODY),
                        Web.RES_AUTH_ACCOUNT_ID, Web.RES_AUTH_ACCESS_TOKEN, Web.RES_AUTH_REFRESH_TOKEN);
                // The key and value arrays are parallel: the key at index i is stored with the
                // value at index i. Any result other than SUCCESS returns false, so the main
                // screen is not shown and no tags are downloaded.
                if (loginSettings.persist(new String[]{Settings.KEY_LOGIN_ACCOUNT_ID,
                                Settings.KEY_LOGIN_ACCESS_TOKEN, Settings.KEY_LOGIN_REFRESH_TOKEN,
                                Settings.KEY_LOGIN_ACCOUNT_EMAIL, Settings.KEY_LOGIN_TOKENS_REFRESH_TIME,
                                Settings.KEY_LOGIN_LOGGED_IN},
                        new String[]{values[0], values[1], values[2], params[0], "0", Settings.YES})
                        != Settings.SUCCESS) {
                    return false;
                }
                // The tags come first, so that the profile's tag count, which counts the stored
                // tags, is right on the first screen.
                new TagHelper(getApplicationContext()).download(null);
                return true;
            } catch (Exception ex) {
                Log.e("aisle.activity.main", "Error while signing in: " + ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean signedIn) {
            // onPostExecute runs on the UI thread, which is why the layout can be swapped here and
            // not in doInBackground.
            if (signedIn) {
                showMain();
            } else {
                Toast.makeText(MainActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
