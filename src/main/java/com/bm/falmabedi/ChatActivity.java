/*
 * Runs the message thread of one order, using the Parse Orders and Messages classes. onCreate
 * reads the order id and both party ids from the intent and sets isPsychic by comparing the
 * signed-in id with the reader id. getOrderInfo and getMessages then run side by side: the first
 * decides whether the send bar appears and marks the order read, the second draws the thread. A
 * send saves a Messages row and draws it, and only then does updateOrder fetch the order again to
 * change its flags, pushing to the customer through the pushSpecific cloud function when the
 * sender is the reader.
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
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat of one order, oldest message first. The reader's message is the answer: it completes
 * the order and tells the customer by push. The customer reads it (the order becomes read) and may
 * send one message while the reader allows one more question.
 */
public class ChatActivity extends AppCompatActivity implements OnLocaleChangedListener {
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

    private Context mContext;
    Button back;
    Button sendButton;
    EditText messageText;
    LinearLayout messagesLayout;
    LinearLayout sendLayout;

    /**
     * These are set once in onCreate from the intent and the current user; the callbacks below
     * read them but never change them.
     */
    String myUserId;
    String orderID;
    String psychicUserId;
    String orderGivenUserId;
    Boolean isPsychic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle("");
        mContext = this;

        back = (Button) findViewById(R.id.back);
        sendButton = (Button) findViewById(R.id.sendButton);
        messageText = (EditText) findViewById(R.id.messageText);
        messagesLayout = (LinearLayout) findViewById(R.id.messagesLayout);
        sendLayout = (LinearLayout) findViewById(R.id.sendLayout);

        // A missing psychicUserId extra leaves isPsychic false, so the screen then acts for the
        // customer.
        orderID = getIntent().getStringExtra("orderID");
        psychicUserId = getIntent().getStringExtra("psychicUserId");
        orderGivenUserId = getIntent().getStringExtra("orderGivenUserId");
        myUserId = ParseUser.getCurrentUser().getObjectId();
        // Equality with the reader id is the only role test; a user who is neither party gets
        // isPsychic false and, in getOrderInfo, no send bar.
        isPsychic = myUserId.equals(psychicUserId);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageText.getText().toString().trim().isEmpty()) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_emptyMessage));
                } else {
                    sendMessage();
                }
            }
        });

        // Both requests start at once and may finish in either order; only getMessages shows a
        // progress dialog.
        getOrderInfo();
        getMessages();
    }

    /**
     * The reader may always answer, the customer only while one more question is allowed. A
     * completed order opened by its customer becomes read.
     */
    private void getOrderInfo() {
        ParseQuery<ParseObject> orderQuery = ParseQuery.getQuery("Orders");
        orderQuery.getInBackground(orderID, new GetCallback<ParseObject>() {
            public void done(ParseObject order, ParseException e) {
                if (e == null) {
                    // Example: the customer sees the bar while canAskOneMoreQuestion is true and
                    // not when it is false; the reader sees it whatever the flag holds.
                    if (isPsychic || (myUserId.equals(orderGivenUserId) && order.getBoolean("canAskOneMoreQuestion"))) {
                        sendLayout.setVisibility(View.VISIBLE);
                    }
                    // Only the customer marks the order read, and only once it is completed, so a
                    // customer who opens it before the answer leaves isReaded false.
                    if (myUserId.equals(orderGivenUserId) && order.getBoolean("isCompleted") && !order.getBoolean("isReaded")) {
                        order.put("isReaded", true);
                        // Saved without a callback, so a failed save shows nothing and the order
                        // stays unread.
                        order.saveInBackground();
                    }
                }
            }
        });
    }

    private void getMessages() {
        final MaterialDialog pDialog = showLoading();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
        query.whereEqualTo("orderID", orderID);
        query.orderByAscending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> messages, ParseException e) {
                if (e == null) {
                    for (ParseObject message : messages) {
                        addMessageRow(message);
                    }
                    // The dialog is dismissed only after all rows are added, so the whole thread
                    // appears at once.
                    pDialog.dismiss();
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * Own messages stand on the right. A message image opens ImageZoom.
     */
    private void addMessageRow(ParseObject message) {
        // Inflating with messagesLayout as parent but attachToRoot false gives the row the
        // parent's layout params without adding it; addView at the end of the method adds it.
        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.chat_message, messagesLayout, false);
        TextView messageBody = (TextView) row.findViewById(R.id.messageBody);
        ImageView messageImage = (ImageView) row.findViewById(R.id.messageImage);
        messageBody.setText(message.getString("message"));
        // Rows of the other party keep the layout's default gravity; only the signed-in user's
        // rows are moved to END.
        if (myUserId.equals(message.getString("senderId"))) {
            row.setGravity(Gravity.END);
        }
        ParseFile imageFile = message.getParseFile("image");
        if (imageFile != null) {
            messageImage.setVisibility(View.VISIBLE);
            Picasso.with(getApplicationContext()).load(imageFile.getUrl()).resize(300, 300).centerCrop().into(messageImage);
            // The id is copied into a final local because the anonymous click listener cannot
            // capture the non-final parameter.
            final String messageID = message.getObjectId();
            messageImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(ChatActivity.this, ImageZoom.class);
                    it.putExtra("isMessage", true);
                    it.putExtra("messageID", messageID);
                    startActivity(it);
                }
            });
        }
        messagesLayout.addView(row);
    }

    private void sendMessage() {
        final MaterialDialog pDialog = showLoading();

        final ParseObject message = new ParseObject("Messages");
        message.put("orderID", orderID);
        message.put("message", messageText.getText().toString());
        message.put("senderId", myUserId);
        // Unlike AdminChat rows, these rows get public read and write access in their ACL.
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        message.setACL(acl);

        message.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    // The text is cleared only after the message is saved, so a failed save keeps
                    // it.
                    messageText.setText("");
                    addMessageRow(message);
                    // The progress dialog is passed on and stays up until the order update ends,
                    // so the user cannot send again in between.
                    updateOrder(pDialog);
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * The reader's answer completes the order and is pushed to the customer; the customer's
     * message uses up the one more question.
     */
    private void updateOrder(final MaterialDialog pDialog) {
        ParseQuery<ParseObject> orderQuery = ParseQuery.getQuery("Orders");
        orderQuery.getInBackground(orderID, new GetCallback<ParseObject>() {
            public void done(ParseObject order, ParseException e) {
                if (e == null) {
                    // Example: a reader's send sets isCompleted true and canAskOneMoreQuestion
                    // false; a customer's send sets only canAskOneMoreQuestion false and then
                    // hides the send bar.
                    if (isPsychic) {
                        order.put("isCompleted", true);
                    }
                    // Any message from either side clears canAskOneMoreQuestion, so a later reply
                    // from the reader also ends the customer's chance to ask.
                    order.put("canAskOneMoreQuestion", false);
                    order.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            if (e == null) {
                                pDialog.dismiss();
                                if (isPsychic) {
                                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                                    // The customer's user row is fetched for its pushId; a failed
                                    // lookup sends no push and shows no error.
                                    query.getInBackground(orderGivenUserId, new GetCallback<ParseUser>() {
                                        public void done(ParseUser user, ParseException e) {
                                            if (e == null) {
                                                sendPushNotification(user.getString("pushId"), getString(R.string.localization_readingReadyPush));
                                            }
                                        }
                                    });
                                } else {
                                    // Hiding the bar enforces the single question on this screen,
                                    // and the saved flag keeps it hidden when the chat is opened
                                    // again.
                                    sendLayout.setVisibility(View.GONE);
                                }
                            } else {
                                // When the order save fails, the message is already stored and
                                // drawn, but the order flags stay as they were.
                                showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                            }
                        }
                    });
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so its caller must dismiss it or pass it to showDialog on
     * every path.
     */
    private MaterialDialog showLoading() {
        return new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false).show();
    }

    public void sendPushNotification(String _pushId, String _alert) {
        // The cloud function gets objectId set to the push id and data holding the alert text; the
        // call has no callback, so its result is ignored.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("objectId", _pushId);
        Map<String, String> data = new HashMap<>();
        data.put("alert", _alert);
        parameters.put("data", data);
        ParseCloud.callFunctionInBackground("pushSpecific", parameters);
    }

    /**
     * The given progress dialog is dismissed first; null means none is open, as for the
     * empty-message check.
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
                    .cancelable(false).show();
        } catch (Exception e) {
            Log.d("there is error", e.toString());
        }
    }
}
