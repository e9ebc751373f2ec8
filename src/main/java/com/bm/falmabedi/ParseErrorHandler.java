package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * This class helps to handle parse errors app-wide:
 * - Session token is invalid: user is signed out automatically and redirected to login screen.
 */
public class ParseErrorHandler {

    // Hold reference to the Context in order to be able to redirect the User to the login activity if required
    private static Context ctx;

    /**
     * Only the exact message "Invalid session token" is handled. Any other message is ignored.
     */
    public static void handleParseError(String message, Context c) {
        switch (message) {
            case "Invalid session token":
                // Stored in a static field so the asynchronous logout callback can still reach it.
                ctx = c;
                handleInvalidSessionToken();
                break;
        }
    }

    /**
     * This method handles invalid session tokens.
     * The user is logged out and redirected to the login screen.
     */
    private static void handleInvalidSessionToken() {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // The server refuses to revoke a session that is no longer valid, so e is set
                // then; the user is redirected once logged out on the device.
                if (ParseUser.getCurrentUser() == null) {
                    Intent intent = new Intent(ctx, LoginActivity.class);
                    // Needed because ctx may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            }
        });
    }
}
