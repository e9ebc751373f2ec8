/*
 * Shows and extends the signed-in reader's thread with the administrator, kept in the AdminChat
 * class on the Parse server. onCreate binds the views and the send button, then getMessages loads
 * the thread behind a blocking progress dialog. It draws each row through addMessage and writes
 * back the read flag for rows that lacked it. sendMessage saves a new reader row and, only after
 * the save succeeds, clears the input and appends the same object through addMessage, so the
 * screen shows only rows the server accepted. Every failure goes through showDialog, which swaps
 * any open progress dialog for a message dialog.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in reader's conversation with the administrator: the reader's "AdminChat" rows
 * (psychicID), oldest first, with the text in "message" and "isAdmin" telling who wrote it. Opening
 * it marks every row readedByPsychic, which is what AdminTable counts as unread; the reader's own
 * replies are stored already read.
 */
public class AdminChatActivity extends AppCompatActivity implements OnLocaleChangedListener {

    private Context mContext;
    /**
     * The delegate wraps the base context and is told of create and resume, so this screen uses
     * the language the localization library holds; the activity registers itself as listener but
     * does nothing on a change.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    LinearLayout adminChatMessages;
    ScrollView adminChatScroll;
    EditText adminChatText;
    Button adminChatSend, back;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the locale is applied here for every resource
        // loaded later to use it.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    public void onBeforeLocaleChanged() { }

    @Override
    public void onAfterLocaleChanged() { }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener and delegate are set up before super.onCreate, so the delegate sees the
        // activity before its views are built.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_chat);
        setTitle(R.string.localization_adminChat);
        mContext = this;

        adminChatMessages = (LinearLayout) findViewById(R.id.adminChatMessages);
        adminChatScroll = (ScrollView) findViewById(R.id.adminChatScroll);
        adminChatText = (EditText) findViewById(R.id.adminChatText);
        adminChatSend = (Button) findViewById(R.id.adminChatSend);
        back = (Button) findViewById(R.id.geri);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adminChatSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only whitespace counts as empty: a message of spaces is refused with a dialog,
                // but a non-blank message is sent untrimmed.
                if (adminChatText.getText().toString().trim().length() == 0) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_emptyMessage));
                } else {
                    sendMessage();
                }
            }
        });

        // Loading starts only after all views are bound, because the query callback writes rows
        // into adminChatMessages.
        getMessages();
    }

    private void getMessages() {
        // The dialog cannot be closed by back or by an outside touch, so the screen stays blocked
        // until the callback dismisses it or replaces it with the error dialog.
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("AdminChat");
        // Requires a signed-in user; rows are matched by the current user's objectId.
        query.whereEqualTo("psychicID", ParseUser.getCurrentUser().getObjectId());
        query.orderByAscending("createdAt");
        // Only the first 1000 rows in createdAt order are fetched, so in a longer thread the
        // newest rows past that count are not shown.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    // Every row is drawn, but only rows whose flag was false are collected, so
                    // rows already read are not saved again.
                    List<ParseObject> unread = new ArrayList<ParseObject>();
                    for (ParseObject message : list) {
                        addMessage(message);
                        if (!message.getBoolean("readedByPsychic")) {
                            message.put("readedByPsychic", true);
                            unread.add(message);
                        }
                    }
                    // The flags are saved in one batch with no callback: a failure shows nothing,
                    // and those rows stay unread on the server until the next load tries again.
                    ParseObject.saveAllInBackground(unread);
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    private void sendMessage() {
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        // The row is saved before it is drawn, so what appears on screen is a stored message.
        final ParseObject message = new ParseObject("AdminChat");
        message.put("psychicID", ParseUser.getCurrentUser().getObjectId());
        message.put("message", adminChatText.getText().toString());
        // isAdmin false makes addMessage place this row on the right.
        message.put("isAdmin", false);
        message.put("readedByPsychic", true);
        // The ACL grants read and write to the current user only; no public access is set on this
        // row.
        message.setACL(new ParseACL(ParseUser.getCurrentUser()));
        message.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    // The input is cleared only on success, so a failed send keeps the text for
                    // another try.
                    adminChatText.setText("");
                    addMessage(message);
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * Adds one row: the administrator's on the left, the reader's on the right; an image opens
     * ImageZoom, which loads it again from this AdminChat row.
     */
    private void addMessage(final ParseObject message) {
        LinearLayout row = (LinearLayout) View.inflate(mContext, R.layout.admin_chat_row, null);
        // START and END follow the layout direction, so in a right-to-left locale the two sides
        // swap.
        row.setGravity(message.getBoolean("isAdmin") ? Gravity.START : Gravity.END);
        TextView text = (TextView) row.findViewById(R.id.adminChatMessageText);
        ImageView image = (ImageView) row.findViewById(R.id.adminChatImage);
        text.setText(message.getString("message"));
        if (message.getParseFile("image") != null) {
            image.setVisibility(View.VISIBLE);
            // Picasso fetches the file's URL off the main thread and center-crops it to 200 by 200
            // pixels before setting it on the view.
            Picasso.with(getApplicationContext()).load(message.getParseFile("image").getUrl()).resize(200, 200).centerCrop().into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, ImageZoom.class);
                    it.putExtra("isComeFromAdminChat", true);
                    it.putExtra("messageID", message.getObjectId());
                    startActivity(it);
                }
            });
        }
        adminChatMessages.addView(row);
        // Posting defers the scroll until after the new row is laid out; scrolling at once would
        // stop short of the row just added.
        adminChatScroll.post(new Runnable() {
            @Override
            public void run() {
                adminChatScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * The given progress dialog, if any, is dismissed first so the message dialog does not open
     * over it; null means none is open, as for the empty-message check.
     */
    public void showDialog(MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        try {
            new MaterialDialog.Builder(mContext)
                    .title(dialogTitle)
                    .content(dialogContent)
                    .positiveText(getString(R.string.localization_done))
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        } catch (Exception e) {
            // Any exception from building or showing the dialog is caught and only logged, so a
            // late callback cannot crash the screen.
            Log.d("there is error", e.toString());
        }
    }
}
