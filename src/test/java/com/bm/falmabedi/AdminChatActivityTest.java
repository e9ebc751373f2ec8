/*
 * Robolectric tests that drive the reader's back-office chat against the test backend through the
 * Backend helpers. Each test starts from a fresh reader account logged in through the SDK and
 * seeds AdminChat rows over REST. It then builds the real activities and polls with
 * Backend.waitUntil until the background queries have updated the views. The tests check the
 * unread count on AdminTable, that opening the chat marks the messages read, that a reply is
 * stored as the reader's own row, and that tapping an image message starts ImageZoom for that row.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminChatActivityTest {

    private String readerId;

    @Before
    public void reader() throws Exception {
        // Logging out first keeps a session left by an earlier test from carrying into this one.
        ParseUser.logOut();
        String email = Backend.newEmail();
        // userAuth 1 in the UserInfos row makes this account a reader; Backend.newUser fills in
        // the other defaults.
        readerId = Backend.newUser(email, "secret1", new JSONObject().put("userAuth", 1));
        ParseUser.logIn(email, "secret1");
    }

    /** A message of the back office to this reader, not read yet; image names a stored file or is null. */
    private String adminMessage(String text, String image) throws Exception {
        // isAdmin true marks the row as sent by the back office, and readedByPsychic false is what
        // the panel counts as unread.
        JSONObject row = new JSONObject().put("psychicID", readerId).put("message", text)
                .put("isAdmin", true).put("readedByPsychic", false);
        if (image != null) {
            // The row gets a File value by name only; nothing is uploaded here.
            row.put("image", new JSONObject().put("__type", "File").put("name", image));
        }
        return Backend.create("AdminChat", row);
    }

    private static LinearLayout messages(AdminChatActivity chat) {
        return (LinearLayout) chat.findViewById(R.id.adminChatMessages);
    }

    @Test
    public void adminMessagesShowAndBecomeReadSoThePanelCountDrops() throws Exception {
        adminMessage("Welcome to the team", null);
        adminMessage("Please update your photo", null);
        AdminTable panel = Robolectric.buildActivity(AdminTable.class).setup().get();
        TextView unread = (TextView) panel.findViewById(R.id.adminChatUnread);
        // Two unread rows were seeded, so the badge must read exactly "2" once the count query
        // returns.
        Backend.waitUntil("unread 2", () -> "2".equals(unread.getText().toString()));

        panel.findViewById(R.id.adminChat).performClick();
        Intent open = shadowOf(panel).getNextStartedActivity();
        // The Intent the panel started is replayed into a new chat activity, as the system would
        // do when launching it.
        AdminChatActivity chat = Robolectric.buildActivity(AdminChatActivity.class, open).setup().get();
        Backend.waitUntil("messages", () -> messages(chat).getChildCount() == 2);
        assertEquals("Welcome to the team", ((TextView) messages(chat).getChildAt(0)
                .findViewById(R.id.adminChatMessageText)).getText().toString());
        // Polls the stored rows, not the UI: once the chat has shown them, no row for this reader
        // may still have readedByPsychic false.
        Backend.waitUntil("read", () -> Backend.find("AdminChat", new JSONObject()
                .put("psychicID", readerId).put("readedByPsychic", false)).length() == 0);

        // A fresh AdminTable queries again, so the drop to "0" must come from the stored flags,
        // not from state left in the first panel.
        AdminTable again = Robolectric.buildActivity(AdminTable.class).setup().get();
        TextView unreadAgain = (TextView) again.findViewById(R.id.adminChatUnread);
        Backend.waitUntil("unread 0", () -> "0".equals(unreadAgain.getText().toString()));
    }

    @Test
    public void replyIsStoredAsTheReadersAndShown() throws Exception {
        adminMessage("How are you?", null);
        // Built with no Intent extras, so the chat has to find the logged-in reader's messages on
        // its own.
        AdminChatActivity chat = Robolectric.buildActivity(AdminChatActivity.class).setup().get();
        Backend.waitUntil("message", () -> messages(chat).getChildCount() == 1);

        ((EditText) chat.findViewById(R.id.adminChatText)).setText("Fine, thanks");
        chat.findViewById(R.id.adminChatSend).performClick();
        Backend.waitUntil("reply shown", () -> messages(chat).getChildCount() == 2);
        // isAdmin false picks out the reply. Exactly one must exist, holding the typed text and
        // already marked read by the reader, and the input box must be empty after sending.
        JSONArray replies = Backend.find("AdminChat", new JSONObject().put("psychicID", readerId).put("isAdmin", false));
        assertEquals(1, replies.length());
        assertEquals("Fine, thanks", replies.getJSONObject(0).getString("message"));
        assertTrue(replies.getJSONObject(0).getBoolean("readedByPsychic"));
        assertEquals("", ((EditText) chat.findViewById(R.id.adminChatText)).getText().toString());
    }

    @Test
    public void imageMessageOpensImageZoom() throws Exception {
        // Empty text plus an image name make this an image message; the returned objectId is what
        // ImageZoom must receive.
        String imageMessage = adminMessage("", "admin-" + readerId + ".png");
        AdminChatActivity chat = Robolectric.buildActivity(AdminChatActivity.class).setup().get();
        Backend.waitUntil("message", () -> messages(chat).getChildCount() == 1);

        messages(chat).getChildAt(0).findViewById(R.id.adminChatImage).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageZoom.class.getName(), zoom.getComponent().getClassName());
        // The chat must set the isComeFromAdminChat flag and pass the row's objectId as messageID.
        assertTrue(zoom.getBooleanExtra("isComeFromAdminChat", false));
        assertEquals(imageMessage, zoom.getStringExtra("messageID"));
    }
}
