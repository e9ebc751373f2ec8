/*
 * Stand-in for the ParseFacebookUtils library (Facebook sign-in is a service that is not rebuilt
 * here). Signing in shows a plain dialog standing in for the Facebook page, asking for the first
 * name, last name and e-mail of the Facebook account. OK logs in to Parse with authData
 * {id, access_token} for provider "facebook" (the server has a stand-in adapter for it): the id
 * is derived from the e-mail, so the same account always signs in as the same user; the token is
 * random. The account becomes the current AccessToken that GraphRequest("/me") answers.
 * Cancel answers the callback with no user and no error.
 */
package com.parse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";
    private static final SecureRandom RANDOM = new SecureRandom();

    private ParseFacebookUtils() {
    }

    /**
     * Call after Parse.initialize. Registers the "facebook" provider with Parse, so that logging
     * out (or restoring another account) forgets the current AccessToken.
     */
    public static void initialize(Context context) {
        FacebookSdk.sdkInitialize(context);
        try {
            ParseUser.registerAuthenticationCallback(AUTH_TYPE, new AuthenticationCallback() {
                @Override
                public boolean onRestore(Map<String, String> authData) {
                    AccessToken current = AccessToken.getCurrentAccessToken();
                    if (authData == null || (current != null
                            && !current.getUserId().equals(authData.get("id")))) {
                        AccessToken.setCurrentAccessToken(null);
                    }
                    return true;
                }
            });
        } catch (IllegalStateException alreadyRegistered) {
            // initialize ran before in this process: the provider is registered already.
        }
    }

    /**
     * Shows the stand-in Facebook page on the activity and logs in with the account typed
     * there. The callback runs on the main thread: (user, null) after a login, (null, error)
     * when Parse refused it, (null, null) when the page was cancelled.
     */
    public static Task<ParseUser> logInWithReadPermissionsInBackground(
            Activity activity, Collection<String> permissions, final LogInCallback callback) {
        final TaskCompletionSource<ParseUser> result = new TaskCompletionSource<>();
        final EditText firstName = field(activity, "facebook_first_name", "First name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText lastName = field(activity, "facebook_last_name", "Last name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText email = field(activity, "facebook_email", "E-mail",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, 0);
        form.addView(firstName);
        form.addView(lastName);
        form.addView(email);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setView(form)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                finish(result, callback, null, null);
            }
        });
        dialog.show();
        // Set after show(), which creates the buttons: OK keeps the page open until all three
        // fields are filled, Cancel cancels it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first = text(firstName);
                String last = text(lastName);
                String mail = text(email);
                if (first.isEmpty() || last.isEmpty() || mail.isEmpty()) {
                    for (EditText field : new EditText[]{firstName, lastName, email}) {
                        if (text(field).isEmpty()) {
                            field.setError("Required");
                        }
                    }
                    return;
                }
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                logIn(first, last, mail, result, callback);
            }
        });
        return result.getTask();
    }

    /** The stand-in page is a dialog, not an activity: there is never a result to take. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static void logIn(String first, String last, String mail,
                              final TaskCompletionSource<ParseUser> result,
                              final LogInCallback callback) {
        String id = accountId(mail);
        String token = randomToken();
        final AccessToken account = new AccessToken(token, id, first, last, mail);
        Map<String, String> authData = new HashMap<>();
        authData.put("id", id);
        authData.put("access_token", token);
        ParseUser.logInWithInBackground(AUTH_TYPE, authData).continueWith(
                new Continuation<ParseUser, Void>() {
                    @Override
                    public Void then(Task<ParseUser> task) {
                        if (task.isFaulted() || task.isCancelled()) {
                            Exception error = task.getError();
                            ParseException parseError = error instanceof ParseException
                                    ? (ParseException) error
                                    : new ParseException(error != null ? error
                                    : new IllegalStateException("Log-in cancelled"));
                            finish(result, callback, null, parseError);
                        } else {
                            AccessToken.setCurrentAccessToken(account);
                            finish(result, callback, task.getResult(), null);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /** Completes the task and calls the callback once; its exceptions reach the main looper. */
    private static void finish(TaskCompletionSource<ParseUser> result, LogInCallback callback,
                               ParseUser user, ParseException error) {
        boolean first = error != null ? result.trySetError(error) : result.trySetResult(user);
        if (!first || callback == null) {
            return;
        }
        try {
            callback.done(user, error);
        } catch (final RuntimeException e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    throw e;
                }
            });
        }
    }

    private static EditText field(Context context, String tag, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setTag(tag);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        return field;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    /** A stable account id: hex of the SHA-256 of the lower-case e-mail, 20 digits long. */
    private static String accountId(String mail) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(mail.toLowerCase(Locale.ROOT).getBytes(Charset.forName("UTF-8")));
            return hex(hash).substring(0, 20);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }
}
