/*
 * Logs in through LoginActivity's username and password fields as users created on the backend.
 * The right password starts MainActivity and sets the current ParseUser; a wrong one shows the
 * invalidUsername dialog. Each test logs out first, so it starts without a current user.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void logInWithEmailAndPasswordOpensMain() throws Exception {
        String email = Backend.newEmail();
        Backend.newUser(email, "secret1", null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameLoginTextBox)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordLoginTextBox)).setText("secret1");
        activity.findViewById(R.id.loginBtn).performClick();
        // peek leaves the intent queued, so the get below still returns it.
        Backend.waitUntil("main", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The current user's username is the email typed in the username field.
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void wrongPasswordShowsInvalidUsernameDialog() throws Exception {
        String email = Backend.newEmail();
        Backend.newUser(email, "secret1", null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameLoginTextBox)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordLoginTextBox)).setText("wrong11");
        activity.findViewById(R.id.loginBtn).performClick();
        // Any dialog ends the wait; its text must then be the invalidUsername message.
        Backend.waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.localization_invalidUsernameError),
                ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
