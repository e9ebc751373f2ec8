package com.bm.falmabedi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Test helpers: REST calls to the test backend with the master key, and waiting for callbacks. */
final class Backend {
    static final String SERVER = "http://127.0.0.1:1337/parse";

    private Backend() {
    }

    /** A new unique e-mail address. */
    static String newEmail() {
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@example.com";
    }

    /** Sends a master-key request and answers the JSON reply; fails on an HTTP error. */
    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "falmabedi");
        c.setRequestProperty("X-Parse-Master-Key", "falmabediMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = bytes.toString("UTF-8");
        assertTrue(method + " " + path + ": " + code + " " + text, code < 400);
        return new JSONObject(text);
    }

    /** Creates a row of the class with public read and write; answers its objectId. */
    static String create(String className, JSONObject fields) throws Exception {
        if (!fields.has("ACL")) {
            fields.put("ACL", new JSONObject("{\"*\":{\"read\":true,\"write\":true}}"));
        }
        return rest("POST", "/classes/" + className, fields).getString("objectId");
    }

    /** Reads one row of the class. */
    static JSONObject get(String className, String objectId) throws Exception {
        return rest("GET", "/classes/" + className + "/" + objectId, null);
    }

    /** Answers the rows of the class that match the where clause. */
    static org.json.JSONArray find(String className, JSONObject where) throws Exception {
        return rest("GET", "/classes/" + className + "?where="
                + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
    }

    /** Signs up a user (username = e-mail) with its UserInfos row; answers the user's objectId. */
    static String newUser(String email, String password, JSONObject userInfos) throws Exception {
        JSONObject user = new JSONObject().put("username", email).put("email", email)
                .put("password", password).put("device", 2)
                .put("ACL", new JSONObject("{\"*\":{\"read\":true,\"write\":true}}"));
        String userId = rest("POST", "/users", user).getString("objectId");
        JSONObject info = userInfos == null ? new JSONObject() : userInfos;
        info.put("userId", userId);
        if (!info.has("userAuth")) info.put("userAuth", 0);
        if (!info.has("totalCredit")) info.put("totalCredit", 0);
        create("UserInfos", info);
        return userId;
    }

    /** Ends every session of the user, as a log-out elsewhere or an expiry does. */
    static void endSessions(String userId) throws Exception {
        JSONObject mine = new JSONObject().put("user", new JSONObject()
                .put("__type", "Pointer").put("className", "_User").put("objectId", userId));
        org.json.JSONArray sessions = rest("GET", "/sessions?where="
                + java.net.URLEncoder.encode(mine.toString(), "UTF-8"), null).getJSONArray("results");
        for (int i = 0; i < sessions.length(); i++) {
            rest("DELETE", "/sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(25);
        }
    }

    /** Signs up a reader (userAuth 1, language "tr" unless given); answers its userId. */
    static String newReader(String psychicName, JSONObject userInfos) throws Exception {
        JSONObject info = userInfos == null ? new JSONObject() : userInfos;
        info.put("userAuth", 1).put("psychicName", psychicName);
        if (!info.has("language")) info.put("language", "tr");
        return newUser(newEmail(), "secret1", info);
    }

    /** Signs up a user with the UserInfos fields and logs it in with the SDK; answers its userId. */
    static String logInNewUser(JSONObject userInfos) throws Exception {
        String email = newEmail();
        String userId = newUser(email, "secret1", userInfos);
        com.parse.ParseUser.logIn(email, "secret1");
        return userId;
    }

    /** Uploads the app's drawable-nodpi PNG of that name as a Parse file; answers the file value to put in a row. */
    static JSONObject file(String drawable) throws Exception {
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable-nodpi", drawable + ".png"));
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/files/" + drawable + ".png").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "falmabedi");
        c.setRequestProperty("X-Parse-Master-Key", "falmabediMasterKey");
        c.setRequestProperty("Content-Type", "image/png");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(png);
        }
        assertTrue("upload " + drawable + ": " + c.getResponseCode(), c.getResponseCode() < 400);
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            JSONObject saved = new JSONObject(in.useDelimiter("\\A").next());
            return new JSONObject().put("__type", "File").put("name", saved.getString("name"))
                    .put("url", saved.getString("url"));
        }
    }

    /** waitUntil that also lets the clock run, 100 ms a turn, for work posted with a delay (Picasso). */
    static void waitWithClock(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Waits until the latest dialog is a showing MaterialDialog with this content; answers it. */
    static com.afollestad.materialdialogs.MaterialDialog waitForDialog(String content) throws Exception {
        waitUntil("dialog " + content, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d instanceof com.afollestad.materialdialogs.MaterialDialog && d.isShowing() && content.equals(
                    ((com.afollestad.materialdialogs.MaterialDialog) d).getContentView().getText().toString());
        });
        return (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Makes an _Installation with its own device token, so pushes reach it; answers its objectId. */
    static String newInstallation() throws Exception {
        String id = UUID.randomUUID().toString();
        return rest("POST", "/installations", new JSONObject().put("deviceType", "android")
                .put("installationId", id).put("deviceToken", "token-" + id)).getString("objectId");
    }

    /** The pushes the server sent to the installation (what out/pushes.log records): their _PushStatus rows. */
    static org.json.JSONArray pushesTo(String installationObjectId) throws Exception {
        return find("_PushStatus", new JSONObject().put("numSent", new JSONObject().put("$gt", 0))
                .put("query", new JSONObject().put("$regex", installationObjectId)));
    }

    /** Creates a waiting order of the customer for the reader; more adds or overrides fields (or is null). */
    static String newOrder(String psychicId, String userId, JSONObject more) throws Exception {
        JSONObject order = new JSONObject().put("psychicId", psychicId).put("userId", userId)
                .put("orderCategory", 0).put("isCompleted", false).put("canAskOneMoreQuestion", false)
                .put("isReaded", false).put("isVideoChat", false);
        if (more != null) {
            for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                String key = keys.next();
                order.put(key, more.get(key));
            }
        }
        return create("Orders", order);
    }

    /** The latest dialog when it is a MaterialDialog showing that content, else null. */
    static com.afollestad.materialdialogs.MaterialDialog dialogShowing(String content) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d instanceof com.afollestad.materialdialogs.MaterialDialog && d.isShowing()
                && content.equals(((com.afollestad.materialdialogs.MaterialDialog) d).getContentView().getText().toString())
                ? (com.afollestad.materialdialogs.MaterialDialog) d : null;
    }

    /** Waits for a dialog showing that content and presses its positive button, as a user would. */
    static void confirm(String content) throws Exception {
        waitUntil(content, () -> dialogShowing(content) != null);
        dialogShowing(content).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
    }
}
