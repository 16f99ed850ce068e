package com.cyravex.aisle.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's API server, which can't be had here. It serves every call under /v1 that
 * the app makes, from stubs/api/seed.json, on 127.0.0.1 only: e-mail sign-in and token refresh,
 * accounts, tags with their collections and cards, hearts, follows, comments, notifications for
 * tag owners, PNG images and QR codes, and places. Answers are {"body": ...}. A missing or unknown
 * access token, or one older than the tokenLifetime setting (ms), answers 401.
 * Run alone: ApiServer [port], or -Dstub.port (8080 by default; 0 picks a free port).
 */
public class ApiServer {

    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final HttpServer server;
    private volatile long tokenLifetime = 3600_000;

    private Map<String, JSONObject> accounts;
    private Map<String, JSONObject> tags;
    private Map<String, String> follows;
    private Set<String> tagHearts;
    private Set<String> cardHearts;
    private Set<String> commentHearts;
    private List<JSONObject> comments;
    private Map<String, List<JSONObject>> notifications;
    private JSONObject places;
    private JSONObject images;
    private final Map<String, String[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private long lastTime;
    private int nextId;

    public ApiServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080));
        System.out.println("API stand-in at " + api.url());
        // The server's threads are daemons: this one keeps the process up until it is stopped.
        Thread.currentThread().join();
    }

    /** The base URL that the app's "aisle.api" setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setTokenLifetime(long milliseconds) {
        tokenLifetime = milliseconds;
    }

    /** The tag as stored here, for a test to change, e.g. a collection's layout. */
    public synchronized JSONObject tag(String id) {
        return tags.get(id);
    }

    /** The account's notifications as stored here, for a test to change. */
    public synchronized List<JSONObject> notificationsOf(String accountId) {
        return notifications.get(accountId);
    }

    public void stop() {
        server.stop(0);
    }

    /** Loads the seed anew: every heart, follow, comment and notification made since is gone. */
    public synchronized void reset() {
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            accounts = index(seed.getJSONArray("accounts"));
            tags = index(seed.getJSONArray("tags"));
            follows = new HashMap<>();
            JSONArray seedFollows = seed.getJSONArray("follows");
            for (int i = 0; i < seedFollows.length(); i++) {
                JSONObject f = seedFollows.getJSONObject(i);
                follows.put(f.getString("account_id") + "|" + f.getString("tag_id"), f.getString("followed_at"));
            }
            tagHearts = pairs(seed.getJSONArray("tag_hearts"), "tag_id");
            cardHearts = pairs(seed.getJSONArray("card_hearts"), "card_id");
            commentHearts = new HashSet<>();
            comments = new ArrayList<>();
            JSONArray seedComments = seed.getJSONArray("comments");
            for (int i = 0; i < seedComments.length(); i++) {
                comments.add(seedComments.getJSONObject(i));
            }
            notifications = new HashMap<>();
            places = seed.getJSONObject("places");
            images = seed.getJSONObject("images");
            accessTokens.clear();
            refreshTokens.clear();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The seed data can't be read", e);
        }
    }

    private static Map<String, JSONObject> index(JSONArray array) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            map.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
        return map;
    }

    private static Set<String> pairs(JSONArray array, String key) throws JSONException {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getJSONObject(i).getString("account_id") + "|" + array.getJSONObject(i).getString(key));
        }
        return set;
    }

    /** An answer: the status and, unless null, the body wrapped as {"body": ...}. */
    private static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final Answer NOT_FOUND = new Answer(404, null);
    private static final Answer UNAUTHORIZED = new Answer(401, null);
    private static final Answer FORBIDDEN = new Answer(403, null);

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            params.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath().substring("/v1".length());
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path.split("/"), params);
            }
        } catch (Exception e) {
            answer = new Answer(500, e.toString());
        }
        byte[] bytes = new byte[0];
        if (answer.body != null) {
            try {
                bytes = new JSONObject().put("body", answer.body).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** path is split on '/', so path[0] is empty: "/data/tags/t1" gives ["", "data", "tags", "t1"]. */
    private Answer route(String method, String[] path, Map<String, String> params) throws Exception {
        if (path.length == 4 && path[1].equals("auth") && method.equals("POST")) {
            if (path[3].equals("password")) {
                return signIn(params.get("email"), params.get("password"));
            }
            if (path[3].equals("refresh")) {
                return refresh(params.get("account_id"), params.get("refresh_token"));
            }
            return NOT_FOUND;
        }
        if (path.length < 3 || !path[1].equals("data")) {
            return NOT_FOUND;
        }
        String me = authorise(params);
        if (me == null) {
            return UNAUTHORIZED;
        }
        switch (path[2]) {
            case "accounts":
                String accountId = path.length > 3 && path[3].equals("this") ? me : (path.length > 3 ? path[3] : "");
                if (path.length == 5 && path[4].equals("tags") && method.equals("GET")) {
                    return ok(tagsOf(accountId));
                }
                return path.length == 4 && method.equals("GET") ? profile(accountId, me) : NOT_FOUND;
            case "tags":
                return path.length > 3 ? tagCall(method, path, params, me) : NOT_FOUND;
            case "notifications":
                if (method.equals("DELETE")) {
                    notifications.remove(me);
                    return ok(new JSONArray());
                }
                return ok(new JSONArray(notifications.getOrDefault(me, new ArrayList<>())));
            case "images":
                if (path.length != 4 || !images.has(path[3])) {
                    return NOT_FOUND;
                }
                int width = Integer.parseInt(params.getOrDefault("width", "64"));
                BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = image.createGraphics();
                g.setColor(Color.decode(images.getString(path[3])));
                g.fillRect(0, 0, width, width);
                g.dispose();
                return ok(png(image));
            case "apis":
                if (path.length != 5 || !places.has(path[4])) {
                    return NOT_FOUND;
                }
                JSONObject place = places.getJSONObject(path[4]);
                return ok(new JSONObject().put("name", place.get("name"))
                        .put("formatted_address", place.get("formatted_address"))
                        .put("geometry", new JSONObject().put("location",
                                new JSONObject().put("lat", place.get("lat")).put("lng", place.get("lng")))));
            default:
                return NOT_FOUND;
        }
    }

    private Answer signIn(String email, String password) throws JSONException {
        for (JSONObject account : accounts.values()) {
            if (account.getString("email").equalsIgnoreCase(String.valueOf(email))
                    && account.getString("password").equals(password)) {
                return ok(issueTokens(account.getString("id")).put("account_id", account.getString("id")));
            }
        }
        return UNAUTHORIZED;
    }

    private Answer refresh(String accountId, String refreshToken) throws JSONException {
        if (accountId == null || !accountId.equals(refreshTokens.remove(String.valueOf(refreshToken)))) {
            return UNAUTHORIZED;
        }
        return ok(issueTokens(accountId));
    }

    private JSONObject issueTokens(String accountId) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new String[]{accountId, String.valueOf(System.currentTimeMillis())});
        refreshTokens.put(refresh, accountId);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }

    /** The account that the request's token belongs to, or null. */
    private String authorise(Map<String, String> params) {
        String[] token = accessTokens.get(String.valueOf(params.get("access_token")));
        if (token == null || !token[0].equals(params.get("account_id"))
                || System.currentTimeMillis() - Long.parseLong(token[1]) >= tokenLifetime) {
            return null;
        }
        return token[0];
    }

    private Answer profile(String accountId, String me) throws JSONException {
        JSONObject account = accounts.get(accountId);
        if (account == null) {
            return NOT_FOUND;
        }
        int hearts = 0;
        int following = 0;
        int hearted = 0;
        for (String pair : tagHearts) {
            String[] p = pair.split("\\|");
            JSONObject tag = tags.get(p[1]);
            hearts += tag != null && tag.getString("account_id").equals(accountId) ? 1 : 0;
            hearted += p[0].equals(accountId) ? 1 : 0;
        }
        for (String pair : follows.keySet()) {
            following += pair.startsWith(accountId + "|") ? 1 : 0;
        }
        return ok(new JSONObject().put("id", accountId).put("name", account.get("name"))
                .put("display_name", account.get("display_name")).put("image", account.get("image"))
                .put("following", String.valueOf(following)).put("hearted", String.valueOf(hearted))
                .put("following_count", tagsOf(accountId).length()).put("hearted_count", hearts));
    }

    /** The tags that the account owns or follows, as the account sees them. */
    private JSONArray tagsOf(String accountId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject tag : tags.values()) {
            if (tag.getString("account_id").equals(accountId) || follows.containsKey(accountId + "|" + tag.getString("id"))) {
                list.put(tagView(tag, accountId));
            }
        }
        return list;
    }

    private JSONObject tagView(JSONObject tag, String me) throws JSONException {
        String id = tag.getString("id");
        JSONObject view = new JSONObject(tag.toString());
        JSONArray collections = new JSONArray();
        JSONArray seedCollections = tag.getJSONArray("collections");
        for (int i = 0; i < seedCollections.length(); i++) {
            collections.put(collectionView(seedCollections.getJSONObject(i), me));
        }
        String followedAt = follows.get(me + "|" + id);
        return view.put("collections", collections)
                .put("heart_count", count(tagHearts, id)).put("hearted", tagHearts.contains(me + "|" + id))
                .put("follower_count", count(follows.keySet(), id)).put("following", followedAt != null)
                .put("followed_at", followedAt == null ? JSONObject.NULL : followedAt);
    }

    private JSONObject collectionView(JSONObject collection, String me) throws JSONException {
        JSONObject view = new JSONObject(collection.toString());
        JSONArray cards = view.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            String cardId = cards.getJSONObject(i).getString("id");
            cards.getJSONObject(i).put("heart_count", count(cardHearts, cardId))
                    .put("hearted", cardHearts.contains(me + "|" + cardId)).put("comment_count", 0);
        }
        return view;
    }

    private static int count(Set<String> pairs, String id) {
        int n = 0;
        for (String pair : pairs) {
            n += pair.endsWith("|" + id) ? 1 : 0;
        }
        return n;
    }

    private Answer tagCall(String method, String[] path, Map<String, String> params, String me) throws Exception {
        JSONObject tag = tags.get(path[3]);
        if (tag == null) {
            return NOT_FOUND;
        }
        String tagId = tag.getString("id");
        String owner = tag.getString("account_id");
        String key = me + "|" + tagId;
        String part = path.length > 4 ? path[4] : "";
        switch (part) {
            case "":
                if (method.equals("DELETE")) {
                    if (!owner.equals(me)) {
                        return FORBIDDEN;
                    }
                    tags.remove(tagId);
                    return ok(new JSONObject());
                }
                return ok(tagView(tag, me));
            case "follow":
                follows.putIfAbsent(key, now());
                return ok(new JSONObject());
            case "unfollow":
                follows.remove(key);
                return ok(new JSONObject());
            case "hearts":
                if (method.equals("DELETE")) {
                    tagHearts.remove(key);
                } else if (tagHearts.add(key)) {
                    notify(owner, me, "heart", tagId, null, null, null);
                }
                return ok(new JSONObject());
            case "qr":
                int size = Integer.parseInt(params.getOrDefault("size", "180"));
                return ok(png(MatrixToImageWriter.toBufferedImage(
                        new QRCodeWriter().encode(tagId, BarcodeFormat.QR_CODE, size, size))));
            case "collections":
                return collectionCall(method, path, tag, me);
            case "comments":
                return commentCall(method, path, params, tagId, owner, me);
            default:
                return NOT_FOUND;
        }
    }

    private Answer collectionCall(String method, String[] path, JSONObject tag, String me) throws JSONException {
        JSONArray collections = tagView(tag, me).getJSONArray("collections");
        if (path.length == 5) {
            return ok(collections);
        }
        for (int i = 0; i < collections.length(); i++) {
            JSONObject collection = collections.getJSONObject(i);
            if (!collection.getString("id").equals(path[5])) {
                continue;
            }
            if (path.length == 6) {
                return ok(collection);
            }
            // .../collections/{cid}/cards/{card}/hearts
            JSONArray cards = collection.getJSONArray("cards");
            for (int c = 0; path.length == 9 && c < cards.length(); c++) {
                if (cards.getJSONObject(c).getString("id").equals(path[7])) {
                    String key = me + "|" + path[7];
                    if (method.equals("DELETE")) {
                        cardHearts.remove(key);
                    } else if (cardHearts.add(key)) {
                        notify(tag.getString("account_id"), me, "heart_card", tag.getString("id"), null, path[5], path[7]);
                    }
                    return ok(new JSONObject());
                }
            }
        }
        return NOT_FOUND;
    }

    private Answer commentCall(String method, String[] path, Map<String, String> params, String tagId,
                               String owner, String me) throws JSONException {
        if (path.length == 5) {
            if (method.equals("POST")) {
                JSONObject comment = new JSONObject().put("id", "cmt_n" + (++nextId)).put("tag_id", tagId)
                        .put("creator_id", me).put("content", params.getOrDefault("content", ""))
                        .put("created_at", now());
                comments.add(comment);
                notify(owner, me, "comment", tagId, comment.getString("id"), null, null);
                return new Answer(201, commentView(comment, me));
            }
            JSONArray list = new JSONArray();
            for (JSONObject comment : comments) {
                if (comment.getString("tag_id").equals(tagId)) {
                    list.put(commentView(comment, me));
                }
            }
            return ok(new JSONObject().put("count", list.length()).put("comments", list));
        }
        JSONObject comment = null;
        for (JSONObject c : comments) {
            comment = c.getString("tag_id").equals(tagId) && c.getString("id").equals(path[5]) ? c : comment;
        }
        if (comment == null) {
            return NOT_FOUND;
        }
        if (path.length == 6 && method.equals("DELETE")) {
            if (!comment.getString("creator_id").equals(me)) {
                return FORBIDDEN;
            }
            comments.remove(comment);
            return ok(new JSONObject());
        }
        if (path.length == 7 && path[6].equals("hearts")) {
            String key = me + "|" + comment.getString("id");
            if (method.equals("DELETE")) {
                commentHearts.remove(key);
            } else if (commentHearts.add(key)) {
                notify(owner, me, "heart_comment", tagId, comment.getString("id"), null, null);
            }
            return ok(new JSONObject());
        }
        return NOT_FOUND;
    }

    private JSONObject commentView(JSONObject comment, String me) throws JSONException {
        String id = comment.getString("id");
        return new JSONObject(comment.toString()).put("heart_count", count(commentHearts, id))
                .put("hearted", commentHearts.contains(me + "|" + id));
    }

    /** Tells the tag's owner of what another account did; the owner's own actions tell nobody. */
    private void notify(String owner, String by, String type, String tagId, String commentId,
                        String collectionId, String cardId) throws JSONException {
        if (owner.equals(by)) {
            return;
        }
        JSONObject notification = new JSONObject().put("id", "ntf_" + (++nextId)).put("type", type)
                .put("triggered_by", by).put("triggered_at", now()).put("tag_id", tagId)
                .put("comment_id", commentId == null ? JSONObject.NULL : commentId)
                .put("collection_id", collectionId == null ? JSONObject.NULL : collectionId)
                .put("card_id", cardId == null ? JSONObject.NULL : cardId);
        notifications.computeIfAbsent(owner, k -> new ArrayList<>()).add(notification);
    }

    /** The time now, one millisecond past the last one given, so that events keep their order. */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTime));
    }

    private static JSONObject png(BufferedImage image) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new JSONObject().put("base64", Base64.getEncoder().encodeToString(out.toByteArray()));
    }
}
