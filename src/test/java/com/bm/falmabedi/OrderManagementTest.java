/*
 * Robolectric tests of PsychicOrderManagementActivity, the reader's screen for cancelling an order
 * or letting the customer send one more message. Before each test, readerAndCustomer creates a
 * customer whose pushId names a new installation, then creates and logs in a reader. The manage
 * helper opens the screen for one order with the extras the test supplies. After each action, the
 * tests read the Orders and UserInfos classes and the pushes sent to the installation through
 * Backend. The refund expected for a category 2 order is the reader's category3Price, so an order
 * category n is priced by category(n+1)Price.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderManagementTest {

    /**
     * Ids from Backend. installation is the only place pushes to the customer are counted, so each
     * push check is scoped to this test's customer.
     */
    private String readerId, customerId, installation;

    /** A reader (tarot costs 40, general reading 25) and a customer with 5 credit reached by push. */
    @Before
    public void readerAndCustomer() throws Exception {
        // Ends any earlier session, so the ParseUser.logIn at the end makes the reader the current
        // user.
        ParseUser.logOut();
        customerId = Backend.newUser(Backend.newEmail(), "secret1", new JSONObject().put("totalCredit", 5));
        installation = Backend.newInstallation();
        // Pointing the customer's pushId at the new installation is what lets
        // pushesTo(installation) see the pushes sent to this customer.
        Backend.rest("PUT", "/users/" + customerId, new JSONObject().put("pushId", installation));
        String email = Backend.newEmail();
        // Order category 2 uses category3Price (40) and category 11 uses category12Price (25).
        readerId = Backend.newUser(email, "secret1", new JSONObject().put("userAuth", 1)
                .put("category3Price", 40).put("category12Price", 25));
        ParseUser.logIn(email, "secret1");
    }

    /** Opens order management with the extras SubmitOrder's "more" button gives. */
    private PsychicOrderManagementActivity manage(String orderId, int category, boolean completed) {
        // canAskOneMoreQuestion is always false here. The category and completed flag come from
        // the caller and should match the stored order.
        Intent it = new Intent().putExtra("customerId", customerId).putExtra("orderId", orderId)
                .putExtra("psychicID", readerId).putExtra("orderCategory", category)
                .putExtra("isCompleted", completed).putExtra("canAskOneMoreQuestion", false);
        return Robolectric.buildActivity(PsychicOrderManagementActivity.class, it).setup().get();
    }

    private static void waitForDialog(String content) throws Exception {
        // Backend.dialogShowing is checked with the exact content text, so the wait ends only on
        // that dialog.
        Backend.waitUntil(content, () -> Backend.dialogShowing(content) != null);
    }

    @Test
    public void cancelNeedsAReasonAndIsRefusedOnceTheOrderHasMessages() throws Exception {
        String quiet = Backend.newOrder(readerId, customerId, new JSONObject().put("orderCategory", 2));
        PsychicOrderManagementActivity screen = manage(quiet, 2, false);
        // No reason is typed, so the screen must ask for one.
        screen.findViewById(R.id.cancelOrder).performClick();
        waitForDialog(screen.getString(R.string.localization_cancelReasonNeeded));

        String answered = Backend.newOrder(readerId, customerId, new JSONObject().put("orderCategory", 2));
        // A Messages row with this orderID counts as the order having messages.
        Backend.create("Messages", new JSONObject().put("orderID", answered));
        PsychicOrderManagementActivity other = manage(answered, 2, false);
        ((EditText) other.findViewById(R.id.cancelReasonText)).setText("I am ill");
        other.findViewById(R.id.cancelOrder).performClick();
        waitForDialog(other.getString(R.string.localization_notifyAdminToCancel));
        // optBoolean reads a missing isCancelled as false, so the order must be neither cancelled
        // nor flagged.
        assertFalse(Backend.get("Orders", answered).optBoolean("isCancelled"));
    }

    @Test
    public void cancelWithAReasonRefundsTheCustomerAndPushesToThem() throws Exception {
        String order = Backend.newOrder(readerId, customerId, new JSONObject().put("orderCategory", 2));
        PsychicOrderManagementActivity screen = manage(order, 2, false);
        ((EditText) screen.findViewById(R.id.cancelReasonText)).setText("I am ill");
        screen.findViewById(R.id.cancelOrder).performClick();
        // Confirming the cancelItAsk dialog is the step that lets the cancel go ahead.
        Backend.confirm(screen.getString(R.string.localization_cancelItAsk));
        waitForDialog(screen.getString(R.string.localization_orderCancelled));

        JSONObject cancelled = Backend.get("Orders", order);
        assertTrue(cancelled.getBoolean("isCancelled"));
        assertEquals("I am ill", cancelled.getString("cancelReason"));
        // A cancelled order is also marked completed.
        assertTrue(cancelled.getBoolean("isCompleted"));
        // The customer started with 5 credit and gets back the category 2 price of 40, so 5 + 40 =
        // 45.
        assertEquals(45, Backend.find("UserInfos", new JSONObject().put("userId", customerId))
                .getJSONObject(0).getInt("totalCredit"));
        // Exactly one push must reach the customer, and it carries the cancel text.
        Backend.waitUntil("push", () -> Backend.pushesTo(installation).length() == 1);
        assertTrue(Backend.pushesTo(installation).getJSONObject(0).getString("payload")
                .contains(screen.getString(R.string.localization_cancelOrderText)));

        // A second cancel of the same order changes nothing and refunds nothing.
        PsychicOrderManagementActivity again = manage(order, 2, false);
        ((EditText) again.findViewById(R.id.cancelReasonText)).setText("Twice");
        again.findViewById(R.id.cancelOrder).performClick();
        Backend.confirm(again.getString(R.string.localization_cancelItAsk));
        // After the second confirm, the latest dialog is taken as the progress dialog. Once it
        // closes, the reply has come back.
        Dialog progress = ShadowDialog.getLatestDialog();
        Backend.waitUntil("answered", () -> !progress.isShowing());
        // The first reason and the credit of 45 must both be unchanged.
        assertEquals("I am ill", Backend.get("Orders", order).getString("cancelReason"));
        assertEquals(45, Backend.find("UserInfos", new JSONObject().put("userId", customerId))
                .getJSONObject(0).getInt("totalCredit"));
    }

    @Test
    public void oneMoreMessageReopensTheOrderForTheCustomer() throws Exception {
        // The order starts completed and read, in category 11.
        String order = Backend.newOrder(readerId, customerId, new JSONObject()
                .put("orderCategory", 11).put("isCompleted", true).put("isReaded", true));
        PsychicOrderManagementActivity screen = manage(order, 11, true);
        screen.findViewById(R.id.userCanMessage).performClick();
        Backend.confirm(screen.getString(R.string.localization_userCanMessageText));
        waitForDialog(screen.getString(R.string.localization_canSendMessage));

        JSONObject reopened = Backend.get("Orders", order);
        // Allowing one more message reopens the order: it can take a question, and it is neither
        // completed nor read.
        assertTrue(reopened.getBoolean("canAskOneMoreQuestion"));
        assertFalse(reopened.getBoolean("isCompleted"));
        assertFalse(reopened.getBoolean("isReaded"));
        assertEquals(screen.getString(R.string.localization_canSendMessage),
                ((TextView) screen.findViewById(R.id.userCanMessageText)).getText().toString());
        // One push reaches the customer, and it names the general reading, category 11.
        Backend.waitUntil("push", () -> Backend.pushesTo(installation).length() == 1);
        assertTrue(Backend.pushesTo(installation).getJSONObject(0).getString("payload")
                .contains(screen.getString(R.string.localization_generalReading)));
    }

    @Test
    public void oneMoreMessageWithoutTheCategoryExtraPushesTheOrdersCategory() throws Exception {
        String order = Backend.newOrder(readerId, customerId, new JSONObject().put("orderCategory", 2).put("isCompleted", true));
        // No orderCategory extra is given.
        Intent it = new Intent().putExtra("customerId", customerId).putExtra("orderId", order).putExtra("psychicID", readerId);
        PsychicOrderManagementActivity screen = Robolectric.buildActivity(PsychicOrderManagementActivity.class, it).setup().get();
        screen.findViewById(R.id.userCanMessage).performClick();
        Backend.confirm(screen.getString(R.string.localization_userCanMessageText));
        waitForDialog(screen.getString(R.string.localization_canSendMessage));
        Backend.waitUntil("push", () -> Backend.pushesTo(installation).length() == 1);
        // The push still names the tarot reading, category 2, which can only come from the stored
        // order.
        assertTrue(Backend.pushesTo(installation).getJSONObject(0).getString("payload")
                .contains(screen.getString(R.string.localization_tarotReading)));
    }
}
