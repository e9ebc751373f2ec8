/*
 * Fills the email field of ForgetPassword, presses reset and reads the dialog text once its
 * progress bar is gone. A registered address must produce the resetMail message and appear in the
 * server's mail log. An empty field must produce the unexpectedError message.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    private ForgetPassword activity;

    /**
     * Keeps the built activity in the field so the tests can look up expected strings from it.
     */
    private String resetFor(String email) throws Exception {
        activity = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        ((EditText) activity.findViewById(R.id.emailforget)).setText(email);
        activity.findViewById(R.id.emailReset).performClick();
        // The text is read only after the latest MaterialDialog no longer has a progress bar.
        Backend.waitUntil("answer", () -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getProgressBar() == null);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void knownAddressGetsTheResetMail() throws Exception {
        String email = Backend.newEmail();
        Backend.newUser(email, "secret1", null);
        String shown = resetFor(email);
        assertEquals(activity.getString(R.string.localization_resetMail), shown);
        // The mail log may not exist yet, so its existence is checked before it is read as UTF-8
        // and searched for the address.
        Backend.waitUntil("mail", () -> {
            File log = new File("server/out/mails.log");
            return log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(email);
        });
    }

    @Test
    public void emptyFieldShowsTheError() throws Exception {
        String shown = resetFor("");
        assertEquals(activity.getString(R.string.localization_unexpectedError), shown);
    }
}
