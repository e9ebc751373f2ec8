/*
 * Tests the order form end to end against the backend. Helpers open SubmitOrder with category,
 * customer and reader extras, answer the image picker with a bundled PNG, tap send and dismiss the
 * expected error dialog, and drive the screen's picker dialogs. The main test walks the validation
 * errors in the order the screen checks them, then submits. It checks the saved Orders row, the
 * customer's remaining credit and a matching record in server/out/pushes.log, which pushed scans.
 * Other tests cover the text checks of categories 2 and 3, sendPushNotification on its own, and
 * taking a pool order whose id names no row.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SubmitOrderTest {

    /** The push stand-in's record (the backend's server/out, from the project root). */
    private static final File PUSHES = new File("server/out/pushes.log");
    /** A real PNG handed back as the image picker's result. */
    private static final Uri PHOTO = Uri.fromFile(new File("src/main/res/drawable-nodpi/cup.png").getAbsoluteFile());

    @Before
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Registers a new android installation with a random installation id and device token, so each
     * test's push can be matched by the returned objectId.
     */
    private static String newInstallation() throws Exception {
        return Backend.rest("POST", "/installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString())
                .put("deviceToken", "token-" + UUID.randomUUID())).getString("objectId");
    }

    private static SubmitOrder open(String me, String reader, int category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitOrder.class).putExtra("selectedCategory", category)
                .putExtra("userId", me).putExtra("psychicId", reader).putExtra("psychicName", "Reader Ay");
        return Robolectric.buildActivity(SubmitOrder.class, intent).setup().get();
    }

    /** Taps the photo button and hands PHOTO back as the picker's result. */
    private static void pick(SubmitOrder a, int buttonId) throws Exception {
        ImageButton button = a.findViewById(buttonId);
        button.performClick();
        // The button must have started a picker for a result; the request is answered with PHOTO
        // as its data, as a gallery app would answer it.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(PHOTO));
        // The image loads after the result arrives, so the test waits until the button shows a
        // drawable.
        Backend.waitUntil("photo", () -> button.getDrawable() != null);
    }

    private static void send(SubmitOrder a, int errorId) throws Exception {
        a.findViewById(R.id.ordersend).performClick();
        // Waits for a dialog with exactly this text and dismisses it, so the next send opens a new
        // dialog.
        Backend.waitForDialog(a.getString(errorId)).dismiss();
    }

    /** Opens the picker dialog of the row, chooses the option and submits. */
    private static void choose(SubmitOrder a, int rowId, int option) {
        a.findViewById(rowId).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // A negative option skips choosing an item and only confirms, keeping the dialog's preset
        // value; the birthday row is driven this way.
        if (option >= 0) {
            shadowOf(picker).clickOnItem(option);
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's buttons call back through the main looper
    }

    private static boolean pushed(String installationId, String alert) throws Exception {
        // A missing log counts as not pushed yet, so a caller that is polling keeps waiting
        // instead of failing.
        if (!PUSHES.exists()) {
            return false;
        }
        for (String line : Files.readAllLines(PUSHES.toPath(), StandardCharsets.UTF_8)) {
            JSONObject push = new JSONObject(line);
            if (push.getJSONObject("body").getJSONObject("data").optString("alert").equals(alert)
                    && push.getJSONArray("installations").toString().contains("\"" + installationId + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void completeCoffeeCupOrderIsSavedChargedAndPushedToReader() throws Exception {
        String installation = newInstallation();
        String reader = PsychicProfileTest.newReader(true, 15);
        Backend.rest("PUT", "/users/" + reader, new JSONObject().put("pushId", installation));
        String me = PsychicProfileTest.logInCustomer(50);
        SubmitOrder a = open(me, reader, 0);

        // Each send checks the next missing input in turn: the face photo, the cup photos, the
        // name and then the mother name. A send made out of this order would get a different
        // dialog, and its wait would fail.
        send(a, R.string.localization_errorFacePhoto);
        pick(a, R.id.FaceImageView);
        send(a, R.string.localization_errorPhoto);
        pick(a, R.id.ImageView1);
        pick(a, R.id.ImageView2);
        pick(a, R.id.ImageView3);
        pick(a, R.id.ImageView4);
        send(a, R.string.localization_errorName);
        ((EditText) a.findViewById(R.id.ordername)).setText("Ayşe");
        send(a, R.string.localization_errorMotherName);
        ((EditText) a.findViewById(R.id.ordermothername)).setText("Fatma");
        choose(a, R.id.index4, -1);
        String birthday = ((TextView) a.findViewById(R.id.orderbirth)).getText().toString();
        // The date kept from the picker's preset must look like dd/dd/dddd, and the stored order
        // must repeat it exactly.
        assertTrue(birthday, birthday.matches("\\d\\d/\\d\\d/\\d{4}"));
        choose(a, R.id.indexRelationship, 2);
        choose(a, R.id.questionCategory, 1);
        ((Switch) a.findViewById(R.id.gecegunduz)).setChecked(false);
        a.findViewById(R.id.poolButton).performClick();

        a.findViewById(R.id.ordersend).performClick();
        // The first dialog asks for confirmation of the entered data and the second reports the
        // order as sent; confirming that returns to MainActivity.
        Backend.waitForDialog(a.getString(R.string.localization_changeData)).getActionButton(DialogAction.POSITIVE).performClick();
        Backend.waitForDialog(a.getString(R.string.localization_orderSentSub)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        JSONObject order = Backend.find("Orders", new JSONObject().put("userId", me)).getJSONObject(0);
        assertEquals(reader, order.getString("psychicId"));
        assertEquals(0, order.getInt("orderCategory"));
        assertEquals("Ayşe", order.getString("name"));
        assertEquals("Fatma", order.getString("motherName"));
        assertEquals(birthday, order.getString("birthday"));
        assertEquals(2, order.getInt("relationshipStatus"));
        assertEquals(1, order.getInt("questionCategory"));
        assertEquals(1, order.getInt("sleepTime"));
        assertTrue(order.getBoolean("poolAvailable"));
        int percentage = Backend.rest("GET", "/config", null).getJSONObject("params").getInt("earningPercentage");
        // The order cost 20 credit (50 before, 30 after). With earningPercentage 40, for example,
        // 20 * 40 / 100 gives 8, and the integer division drops any fraction.
        assertEquals(20 * percentage / 100, order.getInt("psychicEarning"));
        for (String photo : new String[]{"facePhoto", "orderPhoto1", "orderPhoto2", "orderPhoto3", "orderPhoto4"}) {
            assertEquals(photo, "File", order.getJSONObject(photo).getString("__type"));
        }
        JSONObject infos = Backend.find("UserInfos", new JSONObject().put("userId", me)).getJSONObject(0);
        // The customer started with 50, so the coffee-cup order must have taken 20.
        assertEquals(30, infos.getInt("totalCredit"));
        String alert = a.getString(R.string.localization_orderCoffeeCup);
        // The test polls the log until a record carries both the reader's installation id and the
        // coffee-cup alert text.
        Backend.waitUntil("push to the reader", () -> pushed(installation, alert));
    }

    @Test
    public void questionAndDreamCategoriesAskForTheirText() throws Exception {
        String reader = PsychicProfileTest.newReader(true, 15);
        String me = PsychicProfileTest.logInCustomer(50);
        for (int category : new int[]{2, 3}) {
            SubmitOrder a = open(me, reader, category);
            pick(a, R.id.FaceImageView);
            ((EditText) a.findViewById(R.id.ordername)).setText("Ayşe");
            ((EditText) a.findViewById(R.id.ordermothername)).setText("Fatma");
            // With only the face photo, name and mother name filled in, the next error must be the
            // question text for category 2 and the dream text for category 3. Cup photos are
            // therefore not checked first in these categories.
            send(a, category == 2 ? R.string.localization_errorQuestion : R.string.localization_errorDream);
        }
    }

    @Test
    public void pushSpecificReachesTheInstallation() throws Exception {
        String installation = newInstallation();
        PsychicProfileTest.logInCustomer(0);
        // The reader id "none" is unused here; only the push call is exercised.
        SubmitOrder a = open(ParseUser.getCurrentUser().getObjectId(), "none", 0);
        String alert = "alert " + UUID.randomUUID();
        // A random alert text makes the log record unique to this run.
        a.sendPushNotification(installation, alert);
        Backend.waitUntil("push", () -> pushed(installation, alert));
    }

    @Test
    public void takingAPoolOrderThatIsGoneShowsAnError() throws Exception {
        // A user with userAuth 1 is expected to see the take-from-pool button; since the order id
        // names no row, taking it must end in the unexpected-error dialog.
        Backend.logInNewUser(new JSONObject().put("userAuth", 1));
        Intent intent = new Intent().putExtra("orderID", "noSuchOrder").putExtra("isPool", true);
        SubmitOrder a = Robolectric.buildActivity(SubmitOrder.class, intent).setup().get();
        Backend.waitUntil("take button", () -> a.takeFromPoolButton.getVisibility() == View.VISIBLE);
        a.takeFromPoolButton.performClick();
        Backend.waitForDialog(a.getString(R.string.localization_unexpectedError));
    }
}
