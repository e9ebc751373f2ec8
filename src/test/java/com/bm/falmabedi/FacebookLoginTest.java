/*
 * Tests the account dialog that LoginActivity shows when facebookbtn is clicked. Before each test
 * it logs out, opens the login screen, clicks the button and keeps the newest dialog as the page.
 * Fields on the page are found by tag and filled in. The positive button either creates the
 * account and starts MainActivity or shows a login error, and the negative button shows a
 * permission error.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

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
public class FacebookLoginTest {

    private LoginActivity activity;
    /**
     * The AlertDialog taken as the latest dialog right after the click; every test works through
     * it.
     */
    private AlertDialog page;

    @Before
    public void openFacebookPage() {
        ParseUser.logOut();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.facebookbtn).performClick();
        page = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fields on the page carry view tags rather than ids, so they are looked up in the window's
     * decor view by tag.
     */
    private void type(String tag, String text) {
        ((EditText) page.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    @Test
    public void newAccountGetsUserInfosWithItsNameAndOpensMain() throws Exception {
        String email = Backend.newEmail();
        type("facebook_first_name", "Ayşe");
        type("facebook_last_name", "Yılmaz");
        type("facebook_email", email);
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing up goes to the backend, so the test waits for a started activity before reading
        // it.
        Backend.waitUntil("main", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly one UserInfos row must exist for the new user, holding the first and last names
        // typed in.
        JSONArray infos = Backend.find("UserInfos",
                new JSONObject().put("userId", ParseUser.getCurrentUser().getObjectId()));
        assertEquals(1, infos.length());
        assertEquals("Ayşe", infos.getJSONObject(0).getString("name"));
        assertEquals("Yılmaz", infos.getJSONObject(0).getString("surname"));
        String userId = ParseUser.getCurrentUser().getObjectId();
        assertEquals(email, Backend.rest("GET", "/users/" + userId, null).getString("email"));
        // The user row and its UserInfos row go through the same write check the registration test
        // uses.
        RegisterActivityTest.assertOnlyTheUserWrites(userId, Backend.rest("GET", "/users/" + userId, null));
        RegisterActivityTest.assertOnlyTheUserWrites(userId, infos.getJSONObject(0));
    }

    @Test
    public void anEmailThatIsAlreadyRegisteredShowsTheLoginError() throws Exception {
        // The email is registered beforehand, so signing up with it from the page must fail.
        String email = Backend.newEmail();
        Backend.newUser(email, "secret1", null);
        type("facebook_first_name", "Ayşe");
        type("facebook_last_name", "Yılmaz");
        type("facebook_email", email);
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when a MaterialDialog has become the latest dialog in place of the
        // AlertDialog page; its text must be loginError.
        Backend.waitUntil("error", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(activity.getString(R.string.localization_loginError),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void cancelShowsThePermissionError() throws Exception {
        // Cancelling needs no typed fields and must lead to the permission error dialog.
        page.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.waitUntil("error", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(activity.getString(R.string.localization_loginPermissionError),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
