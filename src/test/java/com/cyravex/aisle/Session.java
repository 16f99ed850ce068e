package com.cyravex.aisle;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyravex.aisle.host.Host;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Shared steps of the tests: signing in through the launcher, and another account's calls. */
final class Session {

    static final String ANA = "ana@example.com";
    static final String ANA_PASSWORD = "market123";
    static final String BEN = "ben@example.com";
    static final String BEN_PASSWORD = "stall456";

    private Session() {
    }

    /** Signs in through the launcher's form, as a user does, and lets the first screen load. */
    static MainActivity signIn(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.sign_in_email)).setText(email);
        ((TextView) activity.findViewById(R.id.sign_in_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        Host.settle();
        return activity;
    }

    /** Taps the tag at the position in the main screen's list and opens what that starts. */
    static TagDetailActivity openTag(MainActivity main, int position) {
        row((RecyclerView) main.findViewById(R.id.tags_list), position).performClick();
        TagDetailActivity tag = Robolectric.buildActivity(TagDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Host.settle();
        return tag;
    }

    /** Lays the list out, so that its rows exist, and gives the row at the position. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Binds the list's row at position to the item at first and then to the one at then, as
     * scrolling reuses a row while the downloads of the first are still running.
     */
    @SuppressWarnings("unchecked")
    static View rebind(RecyclerView list, int position, int first, int then) {
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, position));
        list.getAdapter().bindViewHolder(holder, first);
        list.getAdapter().bindViewHolder(holder, then);
        return holder.itemView;
    }

    /**
     * Another account's call to the stand-in, as its own device would make it: path is under /v1,
     * e.g. "POST", "/data/tags/tag_market/hearts". Returns the body, or null for no 2xx answer.
     */
    static Object call(String email, String password, String method, String path, String form) throws Exception {
        JSONObject tokens = (JSONObject) send("POST", "/auth/token/password",
                "email=" + enc(email) + "&password=" + enc(password));
        String auth = "account_id=" + enc(tokens.getString("account_id")) + "&access_token=" + enc(tokens.getString("access_token"));
        if (method.equals("POST")) {
            return send(method, path, (form == null ? "" : form + "&") + auth);
        }
        return send(method, path + (path.contains("?") ? "&" : "?") + auth, null);
    }

    private static Object send(String method, String path, String form) throws IOException, org.json.JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.api().url() + "/v1" + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() / 100 != 2) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("body");
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
