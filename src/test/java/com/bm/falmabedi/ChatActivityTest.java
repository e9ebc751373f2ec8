/*
 * Drives the order chat end to end against a backend under Robolectric. Before each test a fresh
 * customer and a reader are created, the reader with userAuth 1. Each test stores an Orders row
 * linking them with category 2 and its own flags, logs one side in and opens ChatActivity. It then
 * checks both the screen and the backend rows its actions leave. The cases are a reader's answer
 * completing the order and pushing to the customer, the customer reading the answer and zooming
 * its image, and the one extra question a customer may send.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * User ids and emails are set anew before every test, so no test sees another test's users or
     * orders; the ids are the objectIds used in the /users/ paths.
     */
    private String customerEmail;
    private String customer;
    private String readerEmail;
    private String reader;

    /**
     * Logs out first so a session left by an earlier test cannot carry over; both users share the
     * password the tests later pass to ParseUser.logIn.
     */
    @Before
    public void makeUsers() throws Exception {
        ParseUser.logOut();
        customerEmail = Backend.newEmail();
        customer = Backend.newUser(customerEmail, "secret1", null);
        readerEmail = Backend.newEmail();
        // Only the reader gets extra fields, userAuth 1; the customer is created with none.
        reader = Backend.newUser(readerEmail, "secret1", new JSONObject().put("userAuth", 1));
    }

    /**
     * Creates an Orders row from a JSON string of flags, adds both users and category 2, and
     * returns the new row's id; the category matches the selectedCategory extra that openChat
     * sends.
     */
    private String order(String fields) throws Exception {
        return Backend.create("Orders", new JSONObject(fields).put("userId", customer).put("psychicId", reader)
                .put("orderCategory", 2));
    }

    /** Opens the chat with the extras SubmitOrder gives it. */
    private ChatActivity openChat(String orderID) {
        // The reader's path gets psychicUserId and orderGivenUserId from SubmitOrder instead, as
        // the first test checks on the started intent.
        Intent intent = new Intent().putExtra("orderID", orderID).putExtra("psychicUserId", reader)
                .putExtra("selectedCategory", 2).putExtra("orderGivenUserId", customer);
        // setup() runs the activity through create, start and resume, so its views exist before
        // the caller touches them.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /**
     * Reads the messageBody text of one row of messagesLayout, counting rows from 0 in the order
     * the activity added them.
     */
    private static String text(ChatActivity chat, int row) {
        return ((TextView) chat.messagesLayout.getChildAt(row).findViewById(R.id.messageBody)).getText().toString();
    }

    @Test
    public void readerAnswerCompletesTheOrderAndPushesToTheCustomer() throws Exception {
        // Registers an installation for the customer and stores its objectId as the customer's
        // pushId, so the push for this answer can be found by that id in the push log.
        String installation = Backend.rest("POST", "/installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("deviceToken", "tok-" + customer))
                .getString("objectId");
        Backend.rest("PUT", "/users/" + customer, new JSONObject().put("pushId", installation));
        // The order starts open and unread with no extra question allowed.
        String orderID = order("{\"isCompleted\":false,\"canAskOneMoreQuestion\":false,\"isReaded\":false}");
        ParseUser.logIn(readerEmail, "secret1");

        // The reader opens the order from the panel and goes on to its chat.
        Intent intent = new Intent().putExtra("orderID", orderID).putExtra("selectedCategory", 2)
                .putExtra("canGoToChat", true);
        SubmitOrder order = Robolectric.buildActivity(SubmitOrder.class, intent).setup().get();
        // The started intent is checked below for orderGivenUserId, so the click waits until
        // SubmitOrder has filled that field.
        Backend.waitUntil("order", () -> order.orderGivenUserId != null);
        order.orderresult.performClick();
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(reader, next.getStringExtra("psychicUserId"));
        assertEquals(customer, next.getStringExtra("orderGivenUserId"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        // Typing and sending wait until sendLayout is visible.
        Backend.waitUntil("send row", () -> chat.sendLayout.getVisibility() == View.VISIBLE);
        chat.messageText.setText("A journey is coming.");
        chat.sendButton.performClick();

        // Completion reaches the backend after the click returns, so isCompleted is waited on
        // before the other fields are read.
        Backend.waitUntil("completed", () -> Backend.get("Orders", orderID).getBoolean("isCompleted"));
        assertFalse(Backend.get("Orders", orderID).getBoolean("canAskOneMoreQuestion"));
        JSONArray messages = Backend.find("Messages", new JSONObject().put("orderID", orderID));
        assertEquals(1, messages.length());
        assertEquals("A journey is coming.", messages.getJSONObject(0).getString("message"));
        assertEquals(reader, messages.getJSONObject(0).getString("senderId"));
        assertEquals("A journey is coming.", text(chat, 0));
        // The expected alert comes from the app's string resources, so it follows the current
        // locale.
        String alert = chat.getString(R.string.localization_readingReadyPush);
        // Scans each JSON line of the push log for the entry whose first installation is this
        // customer's and compares its data alert; if no line matches yet, the condition returns
        // false and the wait goes on.
        Backend.waitUntil("push", () -> {
            for (String line : Files.readAllLines(Paths.get("server/out/pushes.log"))) {
                JSONObject push = new JSONObject(line);
                if (push.getJSONArray("installations").getJSONObject(0).getString("objectId").equals(installation)) {
                    return alert.equals(push.getJSONObject("body").getJSONObject("data").getString("alert"));
                }
            }
            return false;
        });
    }

    @Test
    public void customerReadsTheAnswerOldestFirstAndTheOrderBecomesRead() throws Exception {
        // The order is already completed and unread; the question is stored before the answer, so
        // the chat must list them oldest first.
        String orderID = order("{\"isCompleted\":true,\"canAskOneMoreQuestion\":false,\"isReaded\":false}");
        Backend.create("Messages", new JSONObject().put("orderID", orderID).put("message", "Will I move?")
                .put("senderId", customer));
        String answer = Backend.create("Messages", new JSONObject().put("orderID", orderID)
                .put("message", "Yes, in spring.").put("senderId", reader).put("image", Backend.file("cup")));
        ParseUser.logIn(customerEmail, "secret1");

        ChatActivity chat = openChat(orderID);
        Backend.waitUntil("messages", () -> chat.messagesLayout.getChildCount() == 2);
        assertEquals("Will I move?", text(chat, 0));
        // Masking Gravity.END out of the first row's gravity shows the customer's own message sits
        // on the end side.
        assertEquals(Gravity.END, ((LinearLayout) chat.messagesLayout.getChildAt(0)).getGravity() & Gravity.END);
        assertEquals("Yes, in spring.", text(chat, 1));
        // Reading the answer sets isReaded on the backend; with the order completed and no extra
        // question allowed the send row stays gone.
        Backend.waitUntil("read", () -> Backend.get("Orders", orderID).getBoolean("isReaded"));
        assertEquals(View.GONE, chat.sendLayout.getVisibility());

        // Clicking the answer's image starts ImageZoom with isMessage set and the Messages row id
        // as messageID.
        chat.messagesLayout.getChildAt(1).findViewById(R.id.messageImage).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageZoom.class.getName(), zoom.getComponent().getClassName());
        assertTrue(zoom.getBooleanExtra("isMessage", false));
        assertEquals(answer, zoom.getStringExtra("messageID"));
        ImageZoom zoomActivity = Robolectric.buildActivity(ImageZoom.class, zoom).setup().get();
        // The zoom activity is built from the very intent the chat started; the wait ends once its
        // PhotoView holds a drawable.
        Backend.waitWithClock("photo", () -> ((PhotoView) zoomActivity.findViewById(R.id.imgzoom)).getDrawable() != null);
    }

    @Test
    public void oneMoreQuestionLetsTheCustomerSendOneMessage() throws Exception {
        // An open order with canAskOneMoreQuestion true is the case where the customer may write.
        String orderID = order("{\"isCompleted\":false,\"canAskOneMoreQuestion\":true,\"isReaded\":false}");
        ParseUser.logIn(customerEmail, "secret1");
        ChatActivity chat = openChat(orderID);
        Backend.waitUntil("send row", () -> chat.sendLayout.getVisibility() == View.VISIBLE);

        // An empty message field shows the emptyMessage dialog, and the count of one message below
        // shows nothing was stored for it.
        chat.sendButton.performClick();
        assertEquals(chat.getString(R.string.localization_emptyMessage),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        chat.messageText.setText("And my work?");
        chat.sendButton.performClick();
        // After the one question is sent the send row goes away, the flag turns false and the
        // order stays not completed.
        Backend.waitUntil("used up", () -> chat.sendLayout.getVisibility() == View.GONE);
        JSONObject order = Backend.get("Orders", orderID);
        assertFalse(order.getBoolean("canAskOneMoreQuestion"));
        assertFalse(order.getBoolean("isCompleted"));
        JSONArray messages = Backend.find("Messages", new JSONObject().put("orderID", orderID));
        assertEquals(1, messages.length());
        assertEquals(customer, messages.getJSONObject(0).getString("senderId"));
    }
}
