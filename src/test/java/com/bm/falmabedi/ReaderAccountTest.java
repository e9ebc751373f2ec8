/*
 * Runs the reader's own screens in Robolectric against a live Backend and checks the rows they
 * leave there. Each test starts from a fresh reader account that is logged in and has UserInfos
 * fields. The tests cover the profile editor (PsychicProfileEdit), payout details (Finance) and
 * earnings (PsychicEarning). A test drives an activity by typing into fields and clicking buttons,
 * waits for the expected dialog or text, then reads UserInfos, Finance or Orders back through
 * Backend.find. Loads are asynchronous, so each check that depends on a load polls with
 * Backend.waitUntil instead of reading the view at once.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The reader's own data: profile edit, payout details (Finance) and earnings. */
@RunWith(RobolectricTestRunner.class)
public class ReaderAccountTest {

    /**
     * Object id of the reader made in logInReader. Later steps use it as psychicId when they
     * create orders and when they look up Finance rows.
     */
    private String readerId;

    /**
     * Logging out first stops a session from an earlier test leaking in. The new email gives every
     * test its own user, and userPaid 40 is the paid amount the finance totals test expects to
     * see.
     */
    @Before
    public void logInReader() throws Exception {
        ParseUser.logOut();
        String email = Backend.newEmail();
        readerId = Backend.newUser(email, "secret1", new JSONObject().put("userAuth", 1)
                .put("psychicName", "Mira").put("psychicExpert", "Tarot").put("aboutService", "Readings")
                .put("aboutMe", "Twenty years").put("phoneNumber", "555").put("averageReading", "2")
                .put("userPaid", 40));
        ParseUser.logIn(email, "secret1");
    }

    /**
     * The view must be an EditText, or the cast throws.
     */
    private static void set(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Any TextView subclass works here, including the EditText fields and the date button, whose
     * label is read as text.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * All Finance rows of this reader. The update tests expect the list to keep exactly one row.
     */
    private JSONArray financeRows() throws Exception {
        return Backend.find("Finance", new JSONObject().put("psychicId", readerId));
    }

    /** Completed orders earning 10 and 15; a cancelled and a waiting one that do not count. */
    private void ordersEarning25() throws Exception {
        Backend.newOrder(readerId, "customer", new JSONObject().put("isCompleted", true).put("psychicEarning", 10));
        Backend.newOrder(readerId, "customer", new JSONObject().put("isCompleted", true).put("psychicEarning", 15));
        // Completed but cancelled, so its 100 must not count. The one after it has no isCompleted,
        // so its 50 must not count either, which leaves 10 + 15 = 25.
        Backend.newOrder(readerId, "customer", new JSONObject().put("isCompleted", true)
                .put("isCancelled", true).put("psychicEarning", 100));
        Backend.newOrder(readerId, "customer", new JSONObject().put("psychicEarning", 50));
    }

    @Test
    public void profileEditLoadsTheFieldsAndSavesAnEdit() throws Exception {
        // setup() takes the activity through create, start and resume. The profile arrives later,
        // so the nickname field is polled until it holds "Mira".
        PsychicProfileEdit edit = Robolectric.buildActivity(PsychicProfileEdit.class).setup().get();
        Backend.waitUntil("loaded", () -> "Mira".equals(text(edit, R.id.psychicEditNickname)));
        assertEquals("Twenty years", text(edit, R.id.psychicEditAbout));
        assertEquals("555", text(edit, R.id.psychicEditPhoneNumber));

        set(edit, R.id.psychicEditNickname, "Mira Star");
        set(edit, R.id.psychicEditAverageTime, "3");
        edit.findViewById(R.id.psychicEditSave).performClick();
        // The row is read only after this step, with the update message passed in as the dialog to
        // confirm.
        Backend.confirm(edit.getString(R.string.localization_updateSubText));
        JSONObject infos = Backend.find("UserInfos", new JSONObject().put("userId", readerId)).getJSONObject(0);
        assertEquals("Mira Star", infos.getString("psychicName"));
        assertEquals("3", infos.getString("averageReading"));
        // psychicExpert was not edited. It still reads "Tarot", so saving keeps the fields the
        // user did not touch.
        assertEquals("Tarot", infos.getString("psychicExpert"));
    }

    @Test
    public void profileEditShowsAFailedLookupAndOffersNoSaveOfTheBlankForm() throws Exception {
        String infos = Backend.find("UserInfos", new JSONObject().put("userId", readerId)).getJSONObject(0).getString("objectId");
        // With the reader's UserInfos row deleted, the editor's lookup finds nothing and must
        // report an error.
        Backend.rest("DELETE", "/classes/UserInfos/" + infos, null);
        PsychicProfileEdit edit = Robolectric.buildActivity(PsychicProfileEdit.class).setup().get();
        Backend.waitForDialog(edit.getString(R.string.localization_unexpectedError));
        // Save stays disabled, so the empty form cannot overwrite a profile.
        assertFalse(edit.findViewById(R.id.psychicEditSave).isEnabled());
    }

    @Test
    public void bankDetailsCreateTheFinanceRowThenUpdateIt() throws Exception {
        Finance finance = Robolectric.buildActivity(Finance.class).setup().get();
        set(finance, R.id.financeIbanText, "TR01");
        set(finance, R.id.financeNameText, "Mira");
        set(finance, R.id.financeLastNameText, "Star");
        // No Finance row exists yet, so this first save must create one.
        finance.findViewById(R.id.financeSaveButton).performClick();
        Backend.confirm(finance.getString(R.string.localization_paymentUpdate));
        assertEquals("TR01", financeRows().getJSONObject(0).getString("iban"));
        set(finance, R.id.financeIbanText, "TR02");
        finance.findViewById(R.id.financeSaveButton).performClick();
        Backend.confirm(finance.getString(R.string.localization_paymentUpdate));
        // The second save from the same screen updates the row: the count stays at 1.
        assertEquals(1, financeRows().length());

        // A new Finance screen loads the stored row into its fields. Its save must also update
        // that row rather than add a second one.
        Finance again = Robolectric.buildActivity(Finance.class).setup().get();
        Backend.waitUntil("loaded", () -> "TR02".equals(text(again, R.id.financeIbanText)));
        set(again, R.id.financeIbanText, "TR03");
        again.findViewById(R.id.financeSaveButton).performClick();
        Backend.confirm(again.getString(R.string.localization_paymentUpdate));
        JSONArray rows = financeRows();
        assertEquals(1, rows.length());
        assertEquals("TR03", rows.getJSONObject(0).getString("iban"));
        // The surname typed in the first save is still stored, because the reloaded form filled it
        // back in.
        assertEquals("Star", rows.getJSONObject(0).getString("ibanSurname"));
    }

    @Test
    public void paypalCreatesTheFinanceRowThenUpdatesIt() throws Exception {
        Finance finance = Robolectric.buildActivity(Finance.class).setup().get();
        // The PayPal button switches the form to the PayPal field before text is typed into it.
        finance.findViewById(R.id.paypalButton).performClick();
        set(finance, R.id.paypalText, "mira@pay.example");
        finance.findViewById(R.id.financeSaveButton).performClick();
        Backend.confirm(finance.getString(R.string.localization_paymentUpdate));
        assertEquals("mira@pay.example", financeRows().getJSONObject(0).getString("paypal"));

        Finance again = Robolectric.buildActivity(Finance.class).setup().get();
        again.findViewById(R.id.paypalButton).performClick();
        // The PayPal button is clicked first on the new screen too, then the test waits for the
        // stored address to be loaded.
        Backend.waitUntil("loaded", () -> "mira@pay.example".equals(text(again, R.id.paypalText)));
        set(again, R.id.paypalText, "star@pay.example");
        again.findViewById(R.id.financeSaveButton).performClick();
        Backend.confirm(again.getString(R.string.localization_paymentUpdate));
        JSONArray rows = financeRows();
        assertEquals(1, rows.length());
        assertEquals("star@pay.example", rows.getJSONObject(0).getString("paypal"));
    }

    @Test
    public void emptyRequiredPayoutFieldsShowTheError() throws Exception {
        Finance finance = Robolectric.buildActivity(Finance.class).setup().get();
        set(finance, R.id.financeIbanText, "TR01");
        finance.findViewById(R.id.financeSaveButton).performClick();
        Backend.confirm(finance.getString(R.string.localization_paymentUpdateEmpty));

        // In PayPal mode with an empty address the same message appears.
        finance.findViewById(R.id.paypalButton).performClick();
        finance.findViewById(R.id.financeSaveButton).performClick();
        Backend.confirm(finance.getString(R.string.localization_paymentUpdateEmpty));
        // Neither rejected save wrote a row.
        assertEquals(0, financeRows().length());
    }

    @Test
    public void financeShowsTotalEarningsAndThePaidAmount() throws Exception {
        ordersEarning25();
        Finance finance = Robolectric.buildActivity(Finance.class).setup().get();
        // "25" is the sum from ordersEarning25 and "40" is userPaid from logInReader.
        Backend.waitUntil("totals", () -> "25".equals(text(finance, R.id.totalEarningText))
                && "40".equals(text(finance, R.id.totalPaidText)));
    }

    @Test
    public void periodicEarningsSumTheOrdersOfTheChosenRange() throws Exception {
        ordersEarning25();
        PsychicEarning earning = Robolectric.buildActivity(PsychicEarning.class).setup().get();
        earning.findViewById(R.id.psychicEarningDateButton).performClick();
        // Runs the pending fragment transaction at once, so the picker fragment can be found by
        // its tag on the next line.
        earning.getFragmentManager().executePendingTransactions();
        AlertDialog picker = (AlertDialog) ((DialogFragment) earning.getFragmentManager()
                .findFragmentByTag("smoothDateRangePicker")).getDialog();
        List<DatePicker> dates = new ArrayList<>();
        // The dialog's DatePickers are gathered in view-tree order. The test sets the first one as
        // the range start and the second as the range end.
        collectDatePickers(picker.getWindow().getDecorView(), dates);
        Calendar today = Calendar.getInstance();
        Calendar weekAgo = Calendar.getInstance();
        // A range from a week back to today covers the orders the test created just before.
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        dates.get(0).updateDate(weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DAY_OF_MONTH));
        dates.get(1).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Backend.waitUntil("sum", () -> "25".equals(text(earning, R.id.earningText)));
        // The button shows the chosen range as start/end, with each day written by label.
        assertEquals(label(weekAgo) + "/" + label(today), text(earning, R.id.psychicEarningDateButton));
    }

    private static String label(Calendar day) {
        // Calendar.MONTH counts from zero, hence the +1. Day 5 of month index 2 in year Y gives
        // "5-3-Y", with no zero padding.
        return day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.YEAR);
    }

    /**
     * Depth-first walk that adds DatePickers in child order. It does not look inside a DatePicker
     * it has already added.
     */
    private static void collectDatePickers(View view, List<DatePicker> found) {
        if (view instanceof DatePicker) {
            found.add((DatePicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectDatePickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
