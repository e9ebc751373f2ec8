/*
 * Robolectric tests of the five-step reader application, run against the test backend through the
 * Backend helpers. The main test walks from BecomeCommenterActivity to ReaderFifthActivity,
 * replaying each started Intent into the next activity so extras pass along as they would on a
 * device. It then checks the saved PsychicApply row: its fields, categories, language, the stored
 * photo's leading bytes and an ACL that names only the applicant. Other tests check that the
 * second to fourth steps show their own error and start nothing when input is missing, that the
 * fifth step reports a missing e-mail or user, and that back on the last step only closes it.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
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

import java.io.File;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ApplyAsReaderTest {

    /**
     * The first four bytes the stored photo file must start with.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Before
    public void logOut() {
        // Each test begins logged out; the test that needs a user logs one in itself.
        ParseUser.logOut();
    }

    /** Starts the activity the given one started last, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the step opened a different screen from the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String dialogText() {
        // Reads the message body of the most recent dialog, which must be a MaterialDialog or the
        // cast fails.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Hands the picture file to the image picker the photo view started. */
    private static void pickPhoto(ReaderThirdActivity third) throws Exception {
        third.findViewById(R.id.apply_psychicImage).performClick();
        // Resolved from the working directory, so the tests must run from the module root where
        // src/main/res lives.
        File png = new File("src/main/res/drawable-nodpi/profile.png").getAbsoluteFile();
        // The picker's own started Intent is answered with RESULT_OK and the file's Uri, which
        // reaches ReaderThirdActivity.onActivityResult.
        shadowOf(third).receiveResult(shadowOf(third).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        ImageView photo = third.findViewById(R.id.apply_psychicImage);
        // Glide loads in the background, so the test polls until the view holds a drawable before
        // going on.
        Backend.waitUntil("photo", () -> photo.getDrawable() != null);
    }

    @Test
    public void applicationIsSavedForTheUserAloneAndLeadsToMain() throws Exception {
        String email = Backend.newEmail();
        // A null UserInfos gives a plain user, with userAuth 0 and totalCredit 0 from
        // Backend.newUser.
        String userId = Backend.newUser(email, "secret1", null);
        ParseUser.logIn(email, "secret1");

        BecomeCommenterActivity first = Robolectric.buildActivity(BecomeCommenterActivity.class).setup().get();
        first.findViewById(R.id.ileri).performClick();
        ReaderSecondActivity second = next(first, ReaderSecondActivity.class);
        ((Switch) second.findViewById(R.id.switch1)).setChecked(true);
        second.findViewById(R.id.ileri).performClick();

        ReaderThirdActivity third = next(second, ReaderThirdActivity.class);
        type(third, R.id.apply_psychicName, "Madam Su");
        type(third, R.id.apply_psychicExpert, "Tarot");
        pickPhoto(third);
        third.findViewById(R.id.ileri).performClick();

        ReaderFourthActivity fourth = next(third, ReaderFourthActivity.class);
        // Categories 2 and 7 are chosen here and must come back as [2,7] in the saved row.
        fourth.findViewById(R.id.apply_category2).performClick();
        fourth.findViewById(R.id.apply_category7).performClick();
        fourth.findViewById(R.id.ileri).performClick();

        ReaderFifthActivity fifth = next(fourth, ReaderFifthActivity.class);
        type(fifth, R.id.apply_aboutMe, "About me");
        type(fifth, R.id.apply_aboutService, "About my service");
        type(fifth, R.id.apply_telnumber, "5551234567");
        type(fifth, R.id.apply_emailAdress, email);
        fifth.findViewById(R.id.finish).performClick();
        String done = fifth.getString(R.string.localization_applicationCompletedSub);
        // Saving runs in the background, so the test waits for the completion dialog's text before
        // pressing its button.
        Backend.waitUntil("done dialog", () -> done.equals(dialogText()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(fifth).getNextStartedActivity().getComponent().getClassName());

        JSONArray rows = Backend.find("PsychicApply", new JSONObject().put("userID", userId));
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("Madam Su", row.getString("name"));
        assertEquals("Tarot", row.getString("expert"));
        assertEquals("[2,7]", row.getJSONArray("categories").toString());
        // No step of the flow sets a language, yet the row must carry "tr".
        assertEquals("tr", row.getString("language"));
        assertEquals("5551234567", row.getString("phoneNumber"));
        // The image field holds the stored file's URL; its first four bytes must equal PNG,
        // matching the PNG encoding the third step sends on.
        try (InputStream in = new URL(row.getJSONObject("image").getString("url")).openStream()) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            assertArrayEquals(PNG, head);
        }
        JSONObject acl = row.getJSONObject("ACL");
        // The ACL's only key must be the applicant's id, with read and write, so no public entry
        // may be present.
        assertEquals("[" + userId + "]", acl.names().toString().replace("\"", ""));
        assertEquals("{\"read\":true,\"write\":true}", acl.getJSONObject(userId).toString());
    }

    @Test
    public void eachStepRefusesToGoOnWithoutItsInput() throws Exception {
        // Each activity is built fresh with no extras, so its checks are tested on their own.
        ReaderSecondActivity second = Robolectric.buildActivity(ReaderSecondActivity.class).setup().get();
        second.findViewById(R.id.ileri).performClick();
        assertEquals(second.getString(R.string.localization_acceptTerms), dialogText());
        assertEquals(null, shadowOf(second).getNextStartedActivity());

        ReaderThirdActivity third = Robolectric.buildActivity(ReaderThirdActivity.class).setup().get();
        third.findViewById(R.id.ileri).performClick();
        // The third step's checks are reached one at a time: each field filled moves the error on
        // to the next missing one, and even with both texts set the missing photo blocks the step.
        assertEquals(third.getString(R.string.localization_errorName), dialogText());
        type(third, R.id.apply_psychicName, "Madam Su");
        third.findViewById(R.id.ileri).performClick();
        assertEquals(third.getString(R.string.localization_errorPsychicExpert), dialogText());
        type(third, R.id.apply_psychicExpert, "Tarot");
        third.findViewById(R.id.ileri).performClick();
        assertEquals(third.getString(R.string.localization_errorPsychicPhoto), dialogText());
        assertEquals(null, shadowOf(third).getNextStartedActivity());

        ReaderFourthActivity fourth = Robolectric.buildActivity(ReaderFourthActivity.class).setup().get();
        // Two clicks on the same category select it and then deselect it, so none is chosen when
        // next is pressed.
        fourth.findViewById(R.id.apply_category3).performClick();
        fourth.findViewById(R.id.apply_category3).performClick();
        fourth.findViewById(R.id.ileri).performClick();
        assertEquals(fourth.getString(R.string.localization_select1Category), dialogText());
        assertEquals(null, shadowOf(fourth).getNextStartedActivity());

        // Only the e-mail field is left empty, and that alone must trigger
        // localization_descriptionError.
        ReaderFifthActivity fifth = Robolectric.buildActivity(ReaderFifthActivity.class).setup().get();
        type(fifth, R.id.apply_aboutMe, "About me");
        type(fifth, R.id.apply_aboutService, "About my service");
        type(fifth, R.id.apply_telnumber, "5551234567");
        fifth.findViewById(R.id.finish).performClick();
        assertEquals(fifth.getString(R.string.localization_descriptionError), dialogText());
    }

    @Test
    public void finishWithNoUserLoggedInShowsTheError() throws Exception {
        // Every field is filled, but no user is logged in after the @Before log-out, so the step
        // must end in localization_unexpectedError.
        ReaderFifthActivity fifth = Robolectric.buildActivity(ReaderFifthActivity.class).setup().get();
        type(fifth, R.id.apply_aboutMe, "About me");
        type(fifth, R.id.apply_aboutService, "About my service");
        type(fifth, R.id.apply_telnumber, "5551234567");
        type(fifth, R.id.apply_emailAdress, "su@example.com");
        fifth.findViewById(R.id.finish).performClick();
        assertEquals(fifth.getString(R.string.localization_unexpectedError), dialogText());
    }

    @Test
    public void backOnTheLastStepClosesItAndOpensNoNewCategoryStep() throws Exception {
        ReaderFifthActivity fifth = Robolectric.buildActivity(ReaderFifthActivity.class).setup().get();
        fifth.findViewById(R.id.geri).performClick();
        // isFinishing shows that back called finish, and the absence of a started Intent shows the
        // fourth step was not opened again.
        assertTrue(fifth.isFinishing());
        assertEquals(null, shadowOf(fifth).getNextStartedActivity());
    }
}
