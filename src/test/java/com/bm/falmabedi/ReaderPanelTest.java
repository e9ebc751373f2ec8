/*
 * Runs the reader's panel and order lists in Robolectric against a live Backend. Each test logs
 * out, then usually creates and logs in a reader whose UserInfos fields it chooses. The panel
 * (AdminTable) is checked for its counts, its online and fast-delivery switches and the screen
 * each row opens. AdminReadings is checked in its completed, waiting, customer-history and pool
 * modes, which are chosen by intent extras. Orders come from Backend.newOrder, and the tests read
 * the listed order ids from the adapter. Results are read back with Backend.find or Backend.get
 * once a poll shows the screen has finished.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderPanelTest {

    /**
     * Object id of the reader logged in by logInReader. It is used as psychicId when the tests
     * create orders.
     */
    private String readerId;

    @Before
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Adds userAuth 1 to the given object, which changes the caller's object, then signs up and
     * logs in that user.
     */
    private void logInReader(JSONObject infos) throws Exception {
        String email = Backend.newEmail();
        readerId = Backend.newUser(email, "secret1", infos.put("userAuth", 1));
        ParseUser.logIn(email, "secret1");
    }

    private JSONObject readerInfos() throws Exception {
        return Backend.find("UserInfos", new JSONObject().put("userId", readerId)).getJSONObject(0);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the latest dialog is no longer showing, and only then returns the panel, so the
     * switches are clicked after their loading has ended.
     */
    private static AdminTable panel() throws Exception {
        AdminTable panel = Robolectric.buildActivity(AdminTable.class).setup().get();
        Backend.waitUntil("flags loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        return panel;
    }

    /** Opens AdminReadings with the extras and waits until every page is in. */
    private static AdminReadings readings(Intent extras) throws Exception {
        // The extras choose the list's mode, and isEverythingDownloaded becomes true once paging
        // has fetched its last page.
        AdminReadings readings = Robolectric.buildActivity(AdminReadings.class, extras).setup().get();
        Backend.waitUntil("all pages", () -> readings.isEverythingDownloaded);
        return readings;
    }

    /** The order ids of the listed rows, in order. */
    private static List<String> orderIds(AdminReadings readings) {
        // Rows are read from the adapter, not from the visible child views, so rows scrolled off
        // screen are counted too.
        ListView list = (ListView) readings.findViewById(R.id.listview_product);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((AdminReadingProduct) list.getAdapter().getItem(i)).getorderId());
        }
        return ids;
    }

    @Test
    public void panelShowsWaitingCompletedAndUnreadAdminMessageCounts() throws Exception {
        logInReader(new JSONObject());
        // Two waiting orders and one completed order belong to this reader, and the fourth belongs
        // to another reader and is not counted. Of the two admin chats, only the first is unread.
        Backend.newOrder(readerId, "customer", null);
        Backend.newOrder(readerId, "customer", null);
        Backend.newOrder(readerId, "customer", new JSONObject().put("isCompleted", true));
        Backend.newOrder("anotherReader", "customer", null);
        Backend.create("AdminChat", new JSONObject().put("psychicID", readerId).put("readedByPsychic", false));
        Backend.create("AdminChat", new JSONObject().put("psychicID", readerId).put("readedByPsychic", true));

        AdminTable panel = Robolectric.buildActivity(AdminTable.class).setup().get();
        Backend.waitUntil("counts", () -> "2".equals(text(panel, R.id.waitingOrder))
                && "1".equals(text(panel, R.id.completedOrder)) && "1".equals(text(panel, R.id.adminChatUnread)));
    }

    @Test
    public void goingOnlineSavesItAndPushesToCustomersWithAnAlarm() throws Exception {
        logInReader(new JSONObject().put("isOnline", false).put("psychicName", "Mira"));
        // The installation is the push target of the customer who set an alarm for this reader.
        String installation = Backend.newInstallation();
        // The alarm row links the customer's installation to this reader, so going online should
        // send it a push.
        Backend.create("AlarmNotification", new JSONObject().put("userId", "customer")
                .put("psychicId", readerId).put("userPushId", installation).put("psychicName", "Mira"));
        AdminTable panel = panel();

        // The reader starts offline, so clicking the switch takes them online.
        panel.findViewById(R.id.onlineswitch).performClick();
        Backend.waitUntil("saved", () -> Backend.dialogShowing(panel.getString(R.string.localization_statusChangeSuccess)) != null);
        assertTrue(readerInfos().getBoolean("isOnline"));
        Backend.waitUntil("push", () -> Backend.pushesTo(installation).length() == 1);
        // The push payload names the reader.
        assertTrue(Backend.pushesTo(installation).getJSONObject(0).getString("payload").contains("Mira"));
    }

    @Test
    public void fastDeliverySetsOnlineAndGoingOfflineClearsFastDelivery() throws Exception {
        logInReader(new JSONObject().put("isOnline", false).put("isFastDelivery", false));
        AdminTable panel = panel();

        // Turning on fast delivery also sets the reader online.
        panel.findViewById(R.id.fastswitch).performClick();
        Backend.waitUntil("fast and online", () -> readerInfos().getBoolean("isFastDelivery")
                && readerInfos().getBoolean("isOnline"));

        // The online switch now takes the reader offline, and that also clears fast delivery.
        panel.findViewById(R.id.onlineswitch).performClick();
        Backend.waitUntil("offline", () -> !readerInfos().getBoolean("isOnline"));
        assertFalse(readerInfos().getBoolean("isFastDelivery"));
    }

    @Test
    public void eachPanelRowOpensItsScreen() throws Exception {
        logInReader(new JSONObject());
        AdminTable panel = panel();
        // Each pair holds a panel row's view id and the activity that row must start.
        Object[][] rows = {
                {R.id.adminread, AdminReadings.class}, {R.id.adminwaitings, AdminReadings.class},
                {R.id.adminPoolOrders, AdminReadings.class}, {R.id.editInfo, PsychicProfileEdit.class},
                {R.id.finance, Finance.class}, {R.id.earning, PsychicEarning.class},
                {R.id.adminChat, AdminChatActivity.class}, {R.id.geri, MainActivity.class}};
        for (Object[] row : rows) {
            panel.findViewById((Integer) row[0]).performClick();
            Intent next = shadowOf(panel).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            // The completed-orders row passes isCompleted true and the pool row passes isPool
            // true. The waiting row passes neither.
            if (row[0].equals(R.id.adminread)) {
                assertTrue(next.getBooleanExtra("isCompleted", false));
            } else if (row[0].equals(R.id.adminPoolOrders)) {
                assertTrue(next.getBooleanExtra("isPool", false));
            }
        }
        panel.findViewById(R.id.customersupport).performClick();
        // Customer support opens a chooser, and the rules row opens an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(panel).getNextStartedActivity().getAction());
        panel.findViewById(R.id.rules).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(panel).getNextStartedActivity().getAction());
    }

    @Test
    public void ordersListCompletedOrWaitingOrdersFifteenAPage() throws Exception {
        logInReader(new JSONObject());
        // Sixteen completed orders take two pages of 15.
        for (int i = 0; i < 16; i++) {
            Backend.newOrder(readerId, "customer", new JSONObject().put("isCompleted", true));
        }
        String waiting = Backend.newOrder(readerId, "customer", null);
        Backend.newOrder("anotherReader", "customer", new JSONObject().put("isCompleted", true));

        AdminReadings completed = readings(new Intent().putExtra("isCompleted", true));
        assertEquals(16, orderIds(completed).size());
        // All 16 arrive, and currentPage ends at 2.
        assertEquals(2, (int) completed.currentPage);
        // The waiting list holds only this reader's single uncompleted order.
        List<String> waitingIds = orderIds(readings(new Intent().putExtra("isCompleted", false)));
        assertEquals(1, waitingIds.size());
        assertEquals(waiting, waitingIds.get(0));
    }

    @Test
    public void orderManagementListsThatCustomersEarlierCompletedOrders() throws Exception {
        logInReader(new JSONObject());
        String first = Backend.newOrder(readerId, "customerA", new JSONObject().put("isCompleted", true));
        String second = Backend.newOrder(readerId, "customerA", new JSONObject().put("isCompleted", true));
        String current = Backend.newOrder(readerId, "customerA", null);
        Backend.newOrder(readerId, "customerB", new JSONObject().put("isCompleted", true));
        PsychicOrderManagementActivity screen = Robolectric.buildActivity(PsychicOrderManagementActivity.class,
                new Intent().putExtra("customerId", "customerA").putExtra("orderId", current)
                        .putExtra("psychicID", readerId).putExtra("orderCategory", 0)).setup().get();

        screen.findViewById(R.id.previousOrders).performClick();
        // The intent started by previousOrders is used as is to open AdminReadings with the
        // screen's customer filter.
        List<String> ids = orderIds(readings(shadowOf(screen).getNextStartedActivity()));
        assertEquals(2, ids.size());
        assertEquals(second, ids.get(0));
        // Only customerA's completed orders are listed, newest first. The current uncompleted
        // order and customerB's order are left out.
        assertEquals(first, ids.get(1));
    }

    @Test
    public void poolShowsTheErrorAndCanLoadAgainWhenTheReadersPricesCannotBeRead() throws Exception {
        String email = Backend.newEmail();
        // The user is created straight through the REST API with no UserInfos fields, so the pool
        // cannot read the reader's prices.
        Backend.rest("POST", "/users", new JSONObject().put("username", email).put("password", "secret1"));
        ParseUser.logIn(email, "secret1");
        AdminReadings readings = Robolectric.buildActivity(AdminReadings.class, new Intent().putExtra("isPool", true)).setup().get();
        String back = readings.getString(R.string.localization_back);
        // The back button's label is replaced by the error, and loading has stopped.
        Backend.waitUntil("error shown", () -> !back.equals(text(readings, R.id.geri)) && !readings.isLoading);
    }

    /** An order open to the pool, earning 2, with one field changed. */
    private static String poolOrder(String psychicId, String key, Object value) throws Exception {
        // The earning is set to 2 before the changed field is put, so a key of psychicEarning
        // replaces it, for example with 3.
        return Backend.newOrder(psychicId, "customer", new JSONObject().put("poolAvailable", true)
                .put("psychicEarning", 2).put(key, value));
    }

    @Test
    public void poolListsOtherReadersOpenCheapOrdersAndTakingOneMakesItMine() throws Exception {
        // The highest price is the twelfth category's: orders earning up to 6 / 3 = 2 qualify.
        logInReader(new JSONObject().put("category1Price", 1).put("category12Price", 6));
        String other = Backend.newUser(Backend.newEmail(), "secret1", new JSONObject().put("userAuth", 1));
        // The only open order that qualifies: it belongs to another reader, is available, is
        // neither taken nor completed and earns 2.
        String open = poolOrder(other, "isVideoChat", false);
        // Each of these fails one rule: it earns 3, above the cap, or it is already taken,
        // completed or unavailable, or it belongs to the reader.
        List<String> excluded = Arrays.asList(poolOrder(other, "psychicEarning", 3),
                poolOrder(other, "isPoolTaken", true), poolOrder(other, "isCompleted", true),
                poolOrder(other, "poolAvailable", false), poolOrder(readerId, "isVideoChat", false));

        AdminReadings readings = readings(new Intent().putExtra("isPool", true));
        List<String> ids = orderIds(readings);
        int position = ids.indexOf(open);
        for (String id : excluded) {
            assertFalse(ids.contains(id));
            // leaves no open pool order for later readers
            Backend.rest("PUT", "/classes/Orders/" + id, new JSONObject().put("poolAvailable", false));
        }
        assertTrue(position >= 0);

        ListView list = (ListView) readings.findViewById(R.id.listview_product);
        // getChildAt indexes only the visible rows, so the adapter position is shifted by the
        // first visible position.
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        Intent show = shadowOf(readings).getNextStartedActivity();
        // The started intent carries isPool, so SubmitOrder opens in pool mode.
        assertTrue(show.getBooleanExtra("isPool", false));
        SubmitOrder order = Robolectric.buildActivity(SubmitOrder.class, show).setup().get();
        View take = order.findViewById(R.id.takeFromPoolButton);
        // The take button appears only after the screen has finished loading.
        Backend.waitUntil("take button", () -> take.getVisibility() == View.VISIBLE);
        take.performClick();
        Backend.waitUntil("taken", () -> Backend.dialogShowing(order.getString(R.string.localization_poolOrderAdded)) != null);
        JSONObject taken = Backend.get("Orders", open);
        // The order now belongs to this reader and is marked as taken from the pool.
        assertEquals(readerId, taken.getString("psychicId"));
        assertTrue(taken.getBoolean("isPoolTaken"));
    }
}
