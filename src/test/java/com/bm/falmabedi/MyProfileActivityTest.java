/*
 * Robolectric tests of MyProfileActivity and the screens it opens: SettingsReading, AdminTable and
 * LoginActivity. Each test begins logged out. Most then log in a new user through
 * Backend.logInNewUser and open the profile with openProfile, which returns only once the
 * activity's userInfos field is set. The tests check what the profile shows, that an edited name
 * reaches the UserInfos class, which settings text each info button opens, that the reader panel
 * appears only for readers, and that logging out leaves the next LoginActivity asking for a login.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    @Before
    public void logOut() {
        // Ends any session from an earlier test, so each test's logInNewUser, or none at all,
        // decides the current user.
        ParseUser.logOut();
    }

    private static MyProfileActivity openProfile() throws Exception {
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // Views are read only after userInfos is loaded. Reading them earlier would see the
        // layout's empty texts.
        Backend.waitUntil("profile", () -> activity.userInfos != null);
        return activity;
    }

    private static String text(MyProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNameEmailAndCreditAndSavesAnEditedName() throws Exception {
        // The returned userId is what the saved name is looked up by later.
        String userId = Backend.logInNewUser(new JSONObject()
                .put("name", "Ayşe").put("surname", "Yılmaz").put("totalCredit", 25));
        MyProfileActivity activity = openProfile();
        assertEquals("Ayşe", text(activity, R.id.profileName));
        assertEquals("Yılmaz", text(activity, R.id.profileSurname));
        assertEquals(ParseUser.getCurrentUser().getEmail(), text(activity, R.id.profileEmail));
        // Credit is shown with a "Kredi: " prefix, so totalCredit 25 reads "Kredi: 25".
        assertEquals("Kredi: 25", text(activity, R.id.profileCredit));

        ((EditText) activity.findViewById(R.id.profileName)).setText("Fatma");
        activity.findViewById(R.id.profileSave).performClick();
        JSONObject mine = new JSONObject().put("userId", userId);
        // The UserInfos row whose userId is this user must end up with name Fatma after the save
        // button.
        Backend.waitUntil("saved", () -> "Fatma".equals(Backend.find("UserInfos", mine).getJSONObject(0).getString("name")));
    }

    @Test
    public void aboutTermsAndPrivacyShowTheSettingsOfTheAppLanguage() throws Exception {
        Backend.logInNewUser(null);
        // The first Settings row holds the expected texts.
        JSONObject settings = Backend.find("Settings", new JSONObject()).getJSONObject(0);
        MyProfileActivity activity = openProfile();
        int[] buttons = {R.id.about, R.id.usage, R.id.privacy};
        // Each tag is passed as the intent's tag extra and picks the settings field. For example,
        // about is checked against about_tr.
        String[] tags = {"about", "usage", "privacy"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsReading.class.getName(), intent.getComponent().getClassName());
            assertEquals(tags[i], intent.getStringExtra("tag"));
            SettingsReading reading = Robolectric.buildActivity(SettingsReading.class, intent).setup().get();
            String expected = settings.getString(tags[i] + "_tr");
            Backend.waitUntil(tags[i], () -> expected.equals(
                    ((TextView) reading.findViewById(R.id.settingsInfoText)).getText().toString()));
        }
    }

    @Test
    public void settingsScreenDestroyedWhileLoadingClosesItsProgressDialog() throws Exception {
        ActivityController<SettingsReading> controller = Robolectric.buildActivity(SettingsReading.class,
                new Intent().putExtra("tag", "about")).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.destroy();
        // Destroying the screen must dismiss the progress dialog that create() showed.
        assertFalse(progress.isShowing());
    }

    @Test
    public void readerPanelShowsOnlyForReadersAndOpensAdminTable() throws Exception {
        Backend.logInNewUser(null);
        // A user without userAuth gets no reader panel.
        assertEquals(View.GONE, openProfile().findViewById(R.id.readerPanel).getVisibility());

        // Logging out before the second user keeps logInNewUser from running with a session
        // already open.
        ParseUser.logOut();
        // userAuth 1 makes the panel visible, and tapping it opens AdminTable.
        Backend.logInNewUser(new JSONObject().put("userAuth", 1));
        MyProfileActivity activity = openProfile();
        View panel = activity.findViewById(R.id.readerPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        assertEquals(AdminTable.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutReturnsToLoginAndTheNextStartAsksToLogIn() throws Exception {
        Backend.logInNewUser(null);
        MyProfileActivity activity = openProfile();
        activity.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout both opens LoginActivity and clears the Parse session.
        assertNull(ParseUser.getCurrentUser());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no current user, a fresh LoginActivity starts nothing and shows its login button.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBtn).getVisibility());
    }
}
