/*
 * Robolectric tests of PsychicProfile, a reader's public page as seen by a logged-in customer.
 * newReader creates a reader offering categories 0 and 3, and logInCustomer creates a customer
 * with the given credit and logs them in. open starts the profile for one reader and returns once
 * the reader's name is shown, so every later read sees loaded data. chooseCategory picks a
 * category through the picker dialog. The tests cover the shown stats, prices, photo and review
 * paging, the favorite and alarm toggles, and each reason the order button refuses or goes on to
 * CreditActivity or SubmitOrder.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PsychicProfileTest {

    @Before
    public void logOut() {
        // Ends any earlier session, so only logInCustomer, or a test's own logIn, sets the viewer.
        ParseUser.logOut();
    }

    /** A reader offering coffee cup (20 credits) and dream interpretation (category4Price). */
    static String newReader(boolean online, int dreamPrice) throws Exception {
        // categories [0,3] puts category 0 at picker index 0 priced by category1Price (20), and
        // category 3 at index 1 priced by category4Price. Passing dreamPrice 0 leaves category 3
        // without a usable price.
        return Backend.newUser(Backend.newEmail(), "secret1", new JSONObject().put("userAuth", 1)
                .put("psychicName", "Reader Ay").put("psychicExpert", "Coffee").put("language", "tr")
                .put("isOnline", online).put("categories", new JSONArray("[0,3]"))
                .put("category1Price", 20).put("category4Price", dreamPrice).put("goodComment", 4)
                .put("badComment", 1).put("psychicRatings", "4.5").put("awaitingOrders", 2)
                .put("totalReading", 7).put("discountPercentage", 10));
    }

    /** Signs up and logs in a customer with this credit; answers the user id. */
    static String logInCustomer(int credit) throws Exception {
        String email = Backend.newEmail();
        // The customer is created with totalCredit set to credit, then logged in, so the profile
        // is always viewed as this customer.
        String id = Backend.newUser(email, "secret1", new JSONObject().put("totalCredit", credit));
        ParseUser.logIn(email, "secret1");
        return id;
    }

    private static PsychicProfile open(String readerId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PsychicProfile.class).putExtra("userId", readerId);
        PsychicProfile a = Robolectric.buildActivity(PsychicProfile.class, intent).setup().get();
        // Waiting for the name means the reader's data has arrived before any assertion.
        Backend.waitUntil("profile", () -> "Reader Ay".equals(text(a, R.id.readername)));
        return a;
    }

    private static String text(PsychicProfile a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void chooseCategory(PsychicProfile a, int index) {
        a.findViewById(R.id.orderSelectButton).performClick();
        // The latest AlertDialog is the category picker. The chosen item takes effect only after
        // the positive button.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(index);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's buttons call back through the main looper
    }

    private static JSONObject userInfos(String userId) throws Exception {
        // The first UserInfos row for the user. getJSONObject throws if there is none.
        return Backend.find("UserInfos", new JSONObject().put("userId", userId)).getJSONObject(0);
    }

    @Test
    public void profileShowsReaderPhotoPricesAndReviewsFifteenAtATime() throws Exception {
        String reader = newReader(true, 15);
        // Even i are good reviews, so the newest, review 15, is bad. Sixteen reviews is one more
        // than a 15-review page.
        for (int i = 0; i < 16; i++) {
            Backend.create("Reviews", new JSONObject().put("psychicId", reader).put("review", "review " + i)
                    .put("isGoodReview", i % 2 == 0).put("reviewerName", "R" + i).put("published", true));
        }
        logInCustomer(0);
        // The photo's bytes are read from the app's drawable folder, relative to the working
        // directory. They are saved as a ParseFile and then attached through REST as a File value
        // on the reader's UserInfos image.
        ParseFile photo = new ParseFile("photo.png", Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/cup.png")));
        photo.save();
        Backend.rest("PUT", "/classes/UserInfos/" + userInfos(reader).getString("objectId"), new JSONObject().put("image",
                new JSONObject().put("__type", "File").put("name", photo.getName()).put("url", photo.getUrl())));

        PsychicProfile a = open(reader);
        assertEquals("Coffee", text(a, R.id.readerexpert));
        assertEquals("4", text(a, R.id.allgood));
        assertEquals("1", text(a, R.id.allbad));
        // Stats show as a label, a space and the value. For example, totalReading 7 is shown as
        // the label followed by " 7".
        assertEquals(a.getString(R.string.localization_totalCompletedReadings) + " 7", text(a, R.id.readertotal));
        assertEquals(a.getString(R.string.localization_advisorAverageRating) + " 4.5", text(a, R.id.readerRating));
        assertEquals(a.getString(R.string.localization_readingInQueue) + " 2", text(a, R.id.readerAwaiting));
        assertEquals(String.format(a.getString(R.string.localization_todayDiscount), "10"), text(a, R.id.discountLabel));
        // With nothing chosen, the first category, coffee cup, is selected at its price of 20.
        assertEquals(a.getString(R.string.localization_coffeeCupReading), text(a, R.id.selectedOrderText));
        assertEquals("20", text(a, R.id.credit));
        ImageView image = a.findViewById(R.id.readerImage);
        // The loaded photo must be a bitmap resized to 132 pixels wide.
        Backend.waitUntil("photo resized to 132", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso delivers in 200 ms batches
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 132;
        });

        // Index 1 is category 3, the dream interpretation, priced at the 15 passed to newReader.
        chooseCategory(a, 1);
        assertEquals(a.getString(R.string.localization_dreamInterpretation), text(a, R.id.selectedOrderText));
        assertEquals("15", text(a, R.id.credit));

        ListView reviews = a.findViewById(R.id.listview_product);
        // The first page holds 15 of the 16 reviews, newest first.
        Backend.waitUntil("reviews", () -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 15);
        View newest = reviews.getAdapter().getView(0, null, reviews);
        assertEquals("review 15", ((TextView) newest.findViewById(R.id.reviewText)).getText().toString());
        assertEquals("R15", ((TextView) newest.findViewById(R.id.reviewerName)).getText().toString());
        // Review 15 is bad (odd i), so its mark is the badrates drawable.
        assertEquals(R.drawable.badrates, shadowOf(newest.findViewById(R.id.reviewMark).getBackground()).getCreatedFromResId());
        // An array lets the anonymous observer set a flag the test can read.
        boolean[] told = {false};
        reviews.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // The observer is registered before loading more, so it sees any change the adapter
        // reports for the second page.
        a.findViewById(R.id.loadMoreReview).performClick();
        Backend.waitUntil("more reviews", () -> reviews.getAdapter().getCount() == 16);
        // The ListView's own count must match the adapter, not just the adapter's internal count.
        assertEquals(16, reviews.getCount());
        assertTrue("the list is told of the new page", told[0]);
    }

    @Test
    public void orderTapOnAProfileThatFoundNoReaderShowsAnError() throws Exception {
        logInCustomer(100);
        // The userId names no reader, so the profile finds nothing to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PsychicProfile.class).putExtra("userId", "noSuchReader");
        PsychicProfile a = Robolectric.buildActivity(PsychicProfile.class, intent).setup().get();
        // Waits until every dialog shown so far is closed, so the tap below is not handled while
        // lookups are still running.
        Backend.waitUntil("lookups done", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        a.findViewById(R.id.submitButton).performClick();
        // Ordering from a profile with no reader must show the unexpected-error dialog.
        Backend.waitForDialog(a.getString(R.string.localization_unexpectedError));
    }

    @Test
    public void heartTogglesFavoriteAndAlarmTogglesForOfflineReader() throws Exception {
        // The reader is offline, which is when the alarm button is expected to appear.
        String reader = newReader(false, 15);
        String me = logInCustomer(0);
        PsychicProfile a = open(reader);

        a.findViewById(R.id.favButton).performClick();
        // The first tap must leave favorites holding exactly this reader's id.
        Backend.waitUntil("favorite added", () -> userInfos(me).optJSONArray("favorites") != null
                && userInfos(me).getJSONArray("favorites").toString().equals("[\"" + reader + "\"]"));
        a.findViewById(R.id.favButton).performClick();
        // A second tap must empty the favorites array.
        Backend.waitUntil("favorite removed", () -> userInfos(me).getJSONArray("favorites").length() == 0);

        View alarm = a.findViewById(R.id.alarmNotification);
        Backend.waitUntil("alarm button", () -> alarm.getVisibility() == View.VISIBLE);
        JSONObject mine = new JSONObject().put("userId", me).put("psychicId", reader);
        alarm.performClick();
        // Each alarm tap creates or deletes the single AlarmNotification row for this customer and
        // reader.
        Backend.waitUntil("alarm created", () -> Backend.find("AlarmNotification", mine).length() == 1);
        assertEquals("Reader Ay", Backend.find("AlarmNotification", mine).getJSONObject(0).getString("psychicName"));
        alarm.performClick();
        Backend.waitUntil("alarm deleted", () -> Backend.find("AlarmNotification", mine).length() == 0);
    }

    @Test
    public void orderButtonOpensCreditWhenShortAndSubmitOrderWhenEnough() throws Exception {
        String reader = newReader(true, 15);
        // Credit 10 is below the coffee price of 20.
        String me = logInCustomer(10);
        PsychicProfile a = open(reader);

        a.findViewById(R.id.submitButton).performClick();
        Backend.waitForDialog(a.getString(R.string.localization_insufficientCreditText))
                .getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(CreditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Credit is raised to exactly the price, 20, directly in UserInfos, without reopening the
        // profile.
        Backend.rest("PUT", "/classes/UserInfos/" + userInfos(me).getString("objectId"), new JSONObject().put("totalCredit", 20));
        a.findViewById(R.id.submitButton).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        Backend.waitUntil("SubmitOrder", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SubmitOrder.class.getName(), next.getComponent().getClassName());
        // The default category 0 is passed on, together with both user ids.
        assertEquals(0, next.getIntExtra("selectedCategory", -1));
        assertEquals(reader, next.getStringExtra("psychicId"));
        assertEquals(me, next.getStringExtra("userId"));
    }

    @Test
    public void orderButtonRefusesOfflineReaderUnpricedCategoryAndOwnProfile() throws Exception {
        // The customer has 100 credit, so credit is never the reason for the refusals below.
        logInCustomer(100);
        PsychicProfile offline = open(newReader(false, 15));
        // An offline reader cannot take orders.
        offline.findViewById(R.id.submitButton).performClick();
        Backend.waitForDialog(offline.getString(R.string.localization_offlinePsychic));

        String reader = newReader(true, 0);
        PsychicProfile unpriced = open(reader);
        // The dream category's price is 0, so ordering it is refused with the credit error.
        chooseCategory(unpriced, 1);
        unpriced.findViewById(R.id.submitButton).performClick();
        Backend.waitForDialog(unpriced.getString(R.string.localization_getCreditError));

        ParseUser.logOut();
        String email = Backend.newEmail();
        // A reader who is online, priced for category 0 and holding 50 credit views their own
        // profile, so only the self-order rule can refuse.
        String self = Backend.newUser(email, "secret1", new JSONObject().put("userAuth", 1).put("psychicName", "Reader Ay")
                .put("isOnline", true).put("categories", new JSONArray("[0]")).put("category1Price", 20).put("totalCredit", 50));
        ParseUser.logIn(email, "secret1");
        PsychicProfile own = open(self);
        own.findViewById(R.id.submitButton).performClick();
        Backend.waitForDialog(own.getString(R.string.localization_orderHimselfError));
    }
}
