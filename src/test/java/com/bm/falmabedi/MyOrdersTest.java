/*
 * Robolectric tests for the customer's side of orders: the paged orders list in OrdersTable, one
 * order opened read-only in SubmitOrder, and photos in ImageZoom. Before each test, logIn creates
 * a fresh customer and a fresh reader through Backend, and only the customer is logged in. Each
 * order is written to the Orders class with the customer as userId and the reader as psychicId.
 * The activity under test is then driven from its intent and its views. The helpers unwrap the
 * list's footer adapter, read the zoom scale out of the image matrix, and build multi-finger
 * MotionEvents for a pinch.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
    /**
     * Object ids returned by Backend.newUser. logIn replaces them before every test, so order()
     * always links orders to this test's own pair of users.
     */
    private String customer;
    private String reader;

    @Before
    public void logIn() throws Exception {
        // Clears any session an earlier test left, so the logIn at the end of this method is the
        // only current user.
        ParseUser.logOut();
        String email = Backend.newEmail();
        customer = Backend.newUser(email, "secret1", null);
        // userAuth 1 and a psychicName make this second user the reader that every order created
        // by order() points at.
        reader = Backend.newUser(Backend.newEmail(), "secret1",
                new JSONObject().put("userAuth", 1).put("psychicName", "Reader One"));
        ParseUser.logIn(email, "secret1");
    }

    /** Creates an order of the customer with the reader; its category is 2 unless the fields give one. */
    private String order(String fields) throws Exception {
        // userId and psychicId are put after parsing, so they overwrite any such keys in fields.
        JSONObject order = new JSONObject(fields).put("userId", customer).put("psychicId", reader);
        // optInt supplies the default category. For example, {"isCompleted":false} is stored with
        // orderCategory 2, while {"orderCategory":0,...} keeps 0.
        return Backend.create("Orders", order.put("orderCategory", order.optInt("orderCategory", 2)));
    }

    private static ListView list(OrdersTable activity) {
        return (ListView) activity.findViewById(R.id.listview_product);
    }

    /** The orders adapter, without the footer the list may have while loading. */
    private static ListAdapter rows(OrdersTable activity) {
        ListAdapter adapter = list(activity).getAdapter();
        // While a page is loading, the list's adapter can be a HeaderViewListAdapter wrapping the
        // orders adapter. Unwrapping it keeps getCount and positions to order rows only, so a
        // footer row is never counted as an order.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static OrdersTable open() {
        // setup() takes the activity through create, start and resume, so the first page request
        // has already started when this returns.
        return Robolectric.buildActivity(OrdersTable.class).setup().get();
    }

    /** Opens the order as a tap on its row in my orders does. */
    private SubmitOrder openOrder(String fields) throws Exception {
        // getInt and getBoolean throw if fields lack orderCategory or isCompleted, so callers must
        // give both. The category default in order() does not apply to these extras.
        JSONObject order = new JSONObject(fields);
        Intent intent = new Intent().putExtra("orderID", order(fields))
                .putExtra("selectedCategory", order.getInt("orderCategory"))
                .putExtra("canGoToChat", order.getBoolean("isCompleted"))
                .putExtra("isComeFromOrdersTable", true);
        return Robolectric.buildActivity(SubmitOrder.class, intent).setup().get();
    }

    private static float scale(PhotoView view) {
        // getValues fills the 3×3 matrix row by row into nine floats. MSCALE_X is the horizontal
        // zoom factor.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * The xy values come in x,y pairs, one pair per finger, so count is half their length. Pointer
     * ids run 0..count-1 in the order given, which lets a later event of the same gesture move the
     * same fingers.
     */
    private static MotionEvent touch(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // down is shared by every event of one gesture, and the event time is the current uptime.
        // After the coordinates, metaState and buttonState are 0, x and y precision are 1, and
        // device, edge flags, source and flags are 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void listsOrdersNewestFirstFifteenAPageEachOnce() throws Exception {
        List<String> ids = new ArrayList<>();
        // Each new id is inserted at index 0, so ids ends newest first: the 17th order at index 0,
        // the first at index 16.
        for (int i = 0; i < 17; i++) {
            ids.add(0, order("{\"isCompleted\":false}"));
        }
        OrdersTable activity = open();
        // The list is as tall as its rows, so its end is on screen and the next page follows.
        Backend.waitUntil("second page", () -> activity.isEverythingDownloaded);
        // The ids are read from the unwrapped adapter, so the comparison below catches both a
        // wrong order and an order listed twice across the two pages.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows(activity).getCount(); i++) {
            shown.add(((OrdersTableSetterGetter) rows(activity).getItem(i)).getOrderID());
        }
        assertEquals(ids, shown);
        // 17 orders at 15 a page take two requests, 15 rows then 2, leaving currentPage at 2.
        assertEquals(2, (int) activity.currentPage);
    }

    @Test
    public void eachRowShowsItsStateAndOpensTheOrder() throws Exception {
        // The six orders are created oldest to newest. expected lists them newest first, which is
        // the order the rows must come in.
        String cancelled = order("{\"isCancelled\":true,\"cancelReason\":\"Photo is blurred\",\"isCompleted\":false}");
        String liveChat = order("{\"isVideoChat\":true,\"isCompleted\":false}");
        String waiting = order("{\"isCompleted\":false,\"canAskOneMoreQuestion\":false}");
        String oneMore = order("{\"isCompleted\":false,\"canAskOneMoreQuestion\":true}");
        String ready = order("{\"isCompleted\":true,\"isReaded\":false}");
        String read = order("{\"isCompleted\":true,\"isReaded\":true}");
        OrdersTable activity = open();
        Backend.waitUntil("rows", () -> list(activity).getAdapter() != null);
        ListView list = list(activity);
        ListAdapter rows = rows(activity);
        // Each row's triple is the order id, the status text and the row background. Cancelled is
        // red, completed-unread and one-more-question are orange, and the rest are grey.
        String[][] expected = {
                {read, activity.getString(R.string.localization_customerapprovedText), "#F4F4F4"},
                {ready, activity.getString(R.string.localization_customeryouCanReadText), "#F28908"},
                {oneMore, activity.getString(R.string.localization_customercanSendMessage), "#F28908"},
                {waiting, activity.getString(R.string.localization_customerpendingText), "#F4F4F4"},
                {liveChat, activity.getString(R.string.localization_liveChatText), "#F4F4F4"},
                {cancelled, activity.getString(R.string.localization_cancelledOrder), "#C0392C"}};
        assertEquals(6, rows.getCount());
        for (int i = 0; i < 6; i++) {
            // A null convertView makes the adapter build a fresh row each time, so nothing is
            // carried over from the previous position.
            View row = rows.getView(i, null, list);
            assertEquals(expected[i][0], ((OrdersTableSetterGetter) rows.getItem(i)).getOrderID());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.reviewbakilan)).getText().toString());
            // The cast fails if a row's background is not a plain ColorDrawable.
            assertEquals(Color.parseColor(expected[i][2]), ((ColorDrawable) row.getBackground()).getColor());
        }

        // Row 5 is the cancelled order. Tapping it shows a dialog with its cancelReason and must
        // start no activity.
        rows.getView(5, null, list).findViewById(R.id.ordersLayout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Photo is blurred", dialog.getContentView().getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Row 3 is the waiting order. Its category extra is 2, from order()'s default, and
        // canGoToChat is false because it is not completed.
        rows.getView(3, null, list).findViewById(R.id.ordersLayout).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubmitOrder.class.getName(), open.getComponent().getClassName());
        assertEquals(waiting, open.getStringExtra("orderID"));
        assertEquals(2, open.getIntExtra("selectedCategory", -1));
        assertFalse(open.getBooleanExtra("canGoToChat", true));
        // Row 1 is the completed, unread order, so canGoToChat is true. getNextStartedActivity
        // consumes each intent, so this one is the intent from the row-1 tap.
        rows.getView(1, null, list).findViewById(R.id.ordersLayout).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("canGoToChat", false));
    }

    @Test
    public void noOrdersShowsTheEmptyView() throws Exception {
        // The fresh customer has no orders, so the empty text and image must both appear.
        OrdersTable activity = open();
        Backend.waitUntil("empty view",
                () -> activity.findViewById(R.id.noOrdersText).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noOrdersImage).getVisibility());
    }

    @Test
    public void orderShowsReadOnlyAndItsPhotoPinchZooms() throws Exception {
        // Category 0 with a face photo and a cup photo. Backend.file's result goes into the JSON
        // text unquoted, so it must already be a JSON value.
        SubmitOrder activity = openOrder("{\"orderCategory\":0,\"isCompleted\":false,\"name\":\"Ayse\","
                + "\"motherName\":\"Fatma\",\"birthday\":\"18/03/1991\",\"facePhoto\":" + Backend.file("profile")
                + ",\"orderPhoto1\":" + Backend.file("cup") + "}");
        EditText name = (EditText) activity.findViewById(R.id.ordername);
        Backend.waitWithClock("order and photos", () -> "Ayse".equals(name.getText().toString())
                && activity.img1.getDrawable() != null && activity.FaceImageButton.getDrawable() != null);
        assertEquals("Fatma", activity.ordermothername.getText().toString());
        assertEquals("18/03/1991", activity.orderbirth.getText().toString());
        // Fields opened from the orders list are shown but cannot take focus, so the customer
        // cannot edit them.
        assertFalse(name.isFocusable());
        assertFalse(activity.ordermothername.isFocusable());

        // Tapping the first order photo opens ImageZoom with selectedImage 1.
        activity.img1.performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageZoom.class.getName(), zoom.getComponent().getClassName());
        assertEquals(1, zoom.getIntExtra("selectedImage", 0));
        ImageZoom zoomActivity = Robolectric.buildActivity(ImageZoom.class, zoom).setup().get();
        PhotoView photo = (PhotoView) zoomActivity.findViewById(R.id.imgzoom);
        Backend.waitWithClock("photo", () -> photo.getDrawable() != null);
        // fitted is the scale once the photo is laid out, before any touch. The pinch result below
        // is measured against it.
        float fitted = scale(photo);

        // Two fingers 200 pixels apart move apart: the pinch starts at 240 and ends at 360 pixels.
        long down = SystemClock.uptimeMillis();
        // Putting index 1 into the action's pointer-index bits makes the POINTER_DOWN and
        // POINTER_UP below refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        photo.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 200));
        photo.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 300, 200));
        // The fingers sit at x and 400 - x, so the spans are 240, 300 and 360 pixels for x = 80,
        // 50 and 20.
        for (int x : new int[] {80, 50, 20}) {
            photo.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x, 200, 400 - x, 200));
        }
        photo.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, 20, 200, 380, 200));
        photo.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 20, 200));
        // The span grows from 240 to 360, a factor of 360 / 240 = 1.5. The tolerance is 1% of the
        // fitted scale.
        assertEquals(1.5f * fitted, scale(photo), 0.01f * fitted);
    }

    @Test
    public void completedOrderSharesItsLinkAndWaitingOneShowsWaiting() throws Exception {
        // A completed order can be shared.
        SubmitOrder completed = openOrder("{\"orderCategory\":2,\"isCompleted\":true,\"isReaded\":false}");
        completed.orderShare.performClick();
        Intent chooser = shadowOf(completed).getNextStartedActivity();
        // Share goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with /yorum/ followed by this order's id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/yorum/" + completed.orderID));

        SubmitOrder waiting = openOrder("{\"orderCategory\":2,\"isCompleted\":false}");
        waiting.orderShare.performClick();
        // An order still waiting cannot be shared: no activity starts, and a dialog with the
        // in-review text appears instead.
        assertEquals(null, shadowOf(waiting).getNextStartedActivity());
        assertEquals(waiting.getString(R.string.localization_readingInReview),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void comingBackToAllLoadedOrdersKeepsTheEmptyViewHidden() throws Exception {
        order("{\"isCompleted\":false}");
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<OrdersTable> controller = Robolectric.buildActivity(OrdersTable.class).setup();
        OrdersTable activity = controller.get();
        Backend.waitUntil("first page", () -> activity.currentPage == 1);
        // After pause and resume, the activity requests another page. With only one order, that
        // page is past the end and empty.
        controller.pause().resume();
        Backend.waitUntil("page past the end", () -> activity.currentPage == 2);
        // The empty page past the end must neither drop the one loaded row nor show the empty
        // view.
        assertEquals(1, rows(activity).getCount());
        assertEquals(View.GONE, activity.noOrdersText.getVisibility());
        assertEquals(View.GONE, activity.noOrdersImage.getVisibility());
    }

    @Test
    public void daytimeDreamOrderShowsDaytime() throws Exception {
        // sleepTime 1 marks a daytime dream.
        SubmitOrder activity = openOrder("{\"orderCategory\":3,\"isCompleted\":false,\"sleepTime\":1,\"sleepDetail\":\"The sea\"}");
        Backend.waitUntil("order", () -> "The sea".equals(activity.orderwhatdream.getText().toString()));
        // Daytime shows as an unchecked switch and the day text.
        assertFalse(((Switch) activity.findViewById(R.id.gecegunduz)).isChecked());
        assertEquals(activity.getString(R.string.localization_day), activity.orderwhendream.getText().toString());
    }

    @Test
    public void imageZoomWithNothingToShowClosesItsSpinner() throws Exception {
        String noPhotos = order("{\"isCompleted\":false}");
        // Each intent leaves ImageZoom nothing to show: an unknown order, an order without photos
        // (with and without selectedImage), an unknown message, and an unknown admin-chat message.
        Intent[] opens = {
                new Intent().putExtra("orderID", "noSuchOrder").putExtra("selectedImage", 1),
                new Intent().putExtra("orderID", noPhotos).putExtra("selectedImage", 1),
                new Intent().putExtra("orderID", noPhotos),
                new Intent().putExtra("isMessage", true).putExtra("messageID", "noSuchMessage"),
                new Intent().putExtra("isComeFromAdminChat", true).putExtra("messageID", "noSuchMessage")};
        for (Intent open : opens) {
            Robolectric.buildActivity(ImageZoom.class, open).setup();
            // The latest dialog right after setup is taken as the loading spinner for this intent.
            Dialog spinner = ShadowDialog.getLatestDialog();
            // The extras go into the label, so a timeout names which of the five cases left its
            // spinner open.
            Backend.waitUntil("spinner closed for " + open.getExtras(), () -> !spinner.isShowing());
        }
    }
}
