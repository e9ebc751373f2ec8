/*
 * Drives the registration screen under Robolectric against the backend reached through Backend.
 * Each test fills the three form fields and taps the register button. It then either waits for the
 * next started activity and checks the stored user and UserInfos rows, or waits for a dialog and
 * compares its text with a localized string. open logs out and builds a fresh activity before
 * every test, so no session or form state carries over.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class RegisterActivityTest {

    private RegisterActivity activity;

    @Before
    public void open() {
        // Logging out first keeps a user from an earlier test out of ParseUser.getCurrentUser,
        // which the first test reads after registering.
        ParseUser.logOut();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void submit(String email, String password, String again) {
        ((EditText) activity.findViewById(R.id.emailRegisterEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordRegisterEditText)).setText(password);
        ((EditText) activity.findViewById(R.id.passwordRegisterEditText1)).setText(again);
        activity.findViewById(R.id.RegisterButton).performClick();
    }

    /**
     * Only checks that some dialog exists, so once any dialog has been shown the wait passes at
     * once. Later readings therefore rely on the click having already shown its newer dialog. The
     * cast needs the latest dialog to be a MaterialDialog.
     */
    private String waitForDialog() throws Exception {
        Backend.waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void goodFormCreatesUserWithUserInfosAndOpensMain() throws Exception {
        String email = Backend.newEmail();
        submit(email, "secret1", "secret1");
        // Signup finishes asynchronously, so the test waits for a queued started activity; peek
        // leaves it in place for the assertion below, which consumes it.
        Backend.waitUntil("main", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String userId = ParseUser.getCurrentUser().getObjectId();
        JSONArray infos = Backend.find("UserInfos", new JSONObject().put("userId", userId));
        assertEquals(1, infos.length());
        // A new account is expected to start with userAuth 0 and totalCredit 0.
        assertEquals(0, infos.getJSONObject(0).getInt("userAuth"));
        assertEquals(0, infos.getJSONObject(0).getInt("totalCredit"));
        assertOnlyTheUserWrites(userId, Backend.rest("GET", "/users/" + userId, null));
        assertOnlyTheUserWrites(userId, infos.getJSONObject(0));
    }

    /** Everyone may read the row, and only its user may write it. */
    static void assertOnlyTheUserWrites(String userId, JSONObject row) throws Exception {
        JSONObject acl = row.getJSONObject("ACL");
        // Compared as a whole JSON string, so the public entry must hold exactly read true and no
        // write key.
        assertEquals("{\"read\":true}", acl.getJSONObject("*").toString());
        assertTrue(acl.getJSONObject(userId).getBoolean("write"));
    }

    @Test
    public void formErrorsShowTheirDialogs() throws Exception {
        // One activity takes three submits that check, in turn, an empty email, a five-character
        // password and mismatched confirmations. Each later submit uses a fresh email so that an
        // email error doesn't show first.
        submit("", "secret1", "secret1");
        assertEquals(activity.getString(R.string.localization_emptyEmailError), waitForDialog());
        submit(Backend.newEmail(), "short", "short");
        assertEquals(activity.getString(R.string.localization_passwordLengthError), waitForDialog());
        submit(Backend.newEmail(), "secret1", "secret2");
        assertEquals(activity.getString(R.string.localization_passwordMatch), waitForDialog());
    }

    @Test
    public void takenEmailShowsAlreadyRegistered() throws Exception {
        String email = Backend.newEmail();
        // The account is made beforehand so that the form's signup meets an email that is already
        // taken.
        Backend.newUser(email, "secret1", null);
        submit(email, "secret1", "secret1");
        assertEquals(activity.getString(R.string.localization_alreadyRegisteredError), waitForDialog());
    }

    @Test
    public void malformedEmailShowsInvalidEmail() throws Exception {
        submit("not-an-email", "secret1", "secret1");
        assertEquals(activity.getString(R.string.localization_invalidEmail), waitForDialog());
    }
}
