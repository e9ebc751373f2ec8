/*
 * Covers writing a review of a reader after a completed order. makeOrder creates a customer and a
 * reader with userAuth 1 and zeroed goodComment and badComment counters. It also creates a
 * completed, read category-2 Orders row linking the two, then logs in as the customer. The main
 * test follows the screens in order: the order screen's review button starts ReviewPhysics, a
 * dislike with text is sent, and then the Reviews row, the reader's counter, the reader's profile
 * list and a reopened review screen are checked. The second test opens ReviewPhysics directly from
 * its own extras and sends an empty review.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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

@RunWith(RobolectricTestRunner.class)
public class ReviewPhysicsTest {
    /**
     * Object ids of the two users and the order, created fresh by makeOrder for every test.
     */
    private String customer;
    private String reader;
    private String orderID;

    @Before
    public void makeOrder() throws Exception {
        ParseUser.logOut();
        String email = Backend.newEmail();
        customer = Backend.newUser(email, "secret1", null);
        reader = Backend.newUser(Backend.newEmail(), "secret1", new JSONObject().put("userAuth", 1)
                .put("psychicName", "Reader One").put("goodComment", 0).put("badComment", 0));
        orderID = Backend.create("Orders", new JSONObject().put("userId", customer).put("psychicId", reader)
                .put("orderCategory", 2).put("isCompleted", true).put("isReaded", true));
        // Logging in as the customer after both accounts exist makes the customer the current user
        // and so the review owner.
        ParseUser.logIn(email, "secret1");
    }

    /**
     * Reads the body text of the newest dialog, which must be a MaterialDialog for the cast to
     * succeed.
     */
    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void reviewIsStoredCountedShownOnTheProfileAndThenReadOnly() throws Exception {
        // The test relies on this combination of extras, opened from the orders table with chat
        // allowed, making psychicReview visible once the order has loaded.
        Intent intent = new Intent().putExtra("orderID", orderID).putExtra("selectedCategory", 2)
                .putExtra("canGoToChat", true).putExtra("isComeFromOrdersTable", true);
        SubmitOrder order = Robolectric.buildActivity(SubmitOrder.class, intent).setup().get();
        Backend.waitUntil("review button", () -> order.psychicReview.getVisibility() == View.VISIBLE);
        order.psychicReview.performClick();
        // This captured intent is reused later to reopen the review screen for the read-only
        // check.
        Intent open = shadowOf(order).getNextStartedActivity();
        assertEquals(ReviewPhysics.class.getName(), open.getComponent().getClassName());

        ReviewPhysics review = Robolectric.buildActivity(ReviewPhysics.class, open).setup().get();
        // Waits until the latest dialog has closed before tapping, so the clicks act on a loaded
        // screen.
        Backend.waitUntil("review loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        review.reviewDislike.performClick();
        review.reviewEditText.setText("Nothing came true.");
        review.sendReviewButton.performClick();
        // Success is detected by the dialog's text, because sending starts no activity.
        Backend.waitUntil("sent", () -> review.getString(R.string.localization_writeSuccessReviewSubText).equals(dialogText()));

        // Reviews are matched by a Pointer to the Orders row in Parse's REST JSON form, and
        // exactly one row must point at this order.
        JSONArray stored = Backend.find("Reviews", new JSONObject().put("order",
                new JSONObject().put("__type", "Pointer").put("className", "Orders").put("objectId", orderID)));
        assertEquals(1, stored.length());
        assertEquals("Nothing came true.", stored.getJSONObject(0).getString("review"));
        assertFalse(stored.getJSONObject(0).getBoolean("isGoodReview"));
        assertEquals(reader, stored.getJSONObject(0).getString("psychicId"));
        JSONObject readerInfo = Backend.find("UserInfos", new JSONObject().put("userId", reader)).getJSONObject(0);
        // The dislike must raise badComment from 0 to 1 and leave goodComment at 0.
        assertEquals(1, readerInfo.getInt("badComment"));
        assertEquals(0, readerInfo.getInt("goodComment"));

        PsychicProfile profile = Robolectric.buildActivity(PsychicProfile.class,
                new Intent().putExtra("userId", reader)).setup().get();
        ListView reviews = (ListView) profile.findViewById(R.id.listview_product);
        // Waits for both an adapter and exactly one item, since the profile fills its list only
        // after its query returns.
        Backend.waitUntil("profile reviews", () -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 1);
        assertEquals("Nothing came true.", ((Product) reviews.getAdapter().getItem(0)).getYorum());

        ReviewPhysics again = Robolectric.buildActivity(ReviewPhysics.class, open).setup().get();
        // Opening the same intent again must find the stored review. It must then show the
        // reviewedBefore text, the saved text in a field that can't take focus, and no send
        // button.
        Backend.waitUntil("read-only", () -> again.getString(R.string.localization_reviewedBefore)
                .equals(again.isReviewed.getText().toString()));
        assertEquals("Nothing came true.", again.reviewEditText.getText().toString());
        assertFalse(again.reviewEditText.isFocusable());
        assertEquals(View.GONE, again.sendReviewButton.getVisibility());
    }

    @Test
    public void emptyReviewTextShowsTheError() throws Exception {
        Intent intent = new Intent().putExtra("orderID", orderID).putExtra("psychicUserId", reader)
                .putExtra("reviewOwner", customer);
        ReviewPhysics review = Robolectric.buildActivity(ReviewPhysics.class, intent).setup().get();
        Backend.waitUntil("review loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        review.sendReviewButton.performClick();
        assertEquals(review.getString(R.string.localization_emptyReviewText), dialogText());
        // Querying by psychicId confirms that the empty send stored nothing for this reader.
        assertEquals(0, Backend.find("Reviews", new JSONObject().put("psychicId", reader)).length());
    }
}
