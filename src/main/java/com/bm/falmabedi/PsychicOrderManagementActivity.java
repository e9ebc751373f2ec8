/*
 * Lets a psychic manage one customer order whose ids, category and flags arrive as Intent extras:
 * cancel it with a written reason, let the customer send one more message, or open the customer's
 * completed orders. onCreate copies the extras into fields, binds the views and attaches click
 * handlers. Each handler runs a chain of Parse background calls in which every callback starts the
 * next step. Cancelling first counts the order's Messages rows and reaches the confirm dialog and
 * the deleteOrder cloud function only when there are none. Both the cancel path and the
 * one-more-message path finish by fetching the customer's pushId and sending a push through the
 * pushSpecific cloud function.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

public class PsychicOrderManagementActivity extends AppCompatActivity implements OnLocaleChangedListener {


    /**
     * Wraps the base context through the localization delegate so resources resolve in the chosen
     * language. The delegate field is set when the object is constructed, which is before the
     * framework calls this method.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    /**
     * Both locale callbacks are required by OnLocaleChangedListener and do nothing here.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

    /**
     * Built with the activity itself. Being a field initializer, it already exists when
     * attachBaseContext and onCreate use it.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * userCanMessageText is the label that changeMessageText rewrites from canAskOneMoreQuestion.
     */
    TextView orderManagementText, userCanMessageText;
    LinearLayout cancelOrder, userCanMessage, previousOrders;
    Button back;
    EditText cancelReasonText;
    Context mContext;
    /**
     * orderGivenUserId is the customer's user object id. It is used to fetch their pushId, in the
     * deleteOrder params and for the previous-orders screen.
     */
    String orderGivenUserId, orderID, psychicID;
    Integer orderCategory;
    /**
     * Boxed, but filled from getBooleanExtra with a false default, so unboxing them in the click
     * handlers cannot meet null.
     */
    Boolean isCompleted, canAskOneMoreQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psychic_order_management);
        setTitle(R.string.localization_orderManagement);
        mContext = this;

        // getStringExtra gives null when an extra is missing, and that null then goes into queries
        // and cloud params unchanged.
        orderGivenUserId = getIntent().getStringExtra("customerId");
        orderID = getIntent().getStringExtra("orderId");

        psychicID = getIntent().getStringExtra("psychicID");
        // A value of -1 means no category was passed. That hides the cancel row below. Valid
        // categories index categoriesNames, which has 12 entries, so they run from 0 to 11.
        orderCategory = getIntent().getIntExtra("orderCategory", -1);

        // Missing flags read as false, which keeps the cancel row visible (unless the category is
        // -1) and the message row active.
        isCompleted = getIntent().getBooleanExtra("isCompleted", false);
        canAskOneMoreQuestion = getIntent().getBooleanExtra("canAskOneMoreQuestion", false);

        orderManagementText = (TextView) findViewById(R.id.orderManagementText);
        userCanMessageText = (TextView) findViewById(R.id.userCanMessageText);

        cancelOrder = (LinearLayout) findViewById(R.id.cancelOrder);
        userCanMessage = (LinearLayout) findViewById(R.id.userCanMessage);

        previousOrders = (LinearLayout) findViewById(R.id.previousOrders);

        back = (Button) findViewById(R.id.geri);

        cancelReasonText = (EditText) findViewById(R.id.cancelReasonText);

        orderManagementText.setText(getString(R.string.localization_managementOrderIDText) + " " + orderID);

        // Sets the label from the flag's starting value before any click can change it.
        changeMessageText();

        // isCompleted is never reassigned after this point, so the check at the top of the cancel
        // handler always agrees with this hiding.
        if (isCompleted || orderCategory == -1) {
            cancelOrder.setVisibility(View.GONE);
        }

        cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCompleted) {
                    // Any message on the order blocks cancellation. If the count query itself
                    // fails, nothing is shown and the tap has no effect.
                    final ParseQuery<ParseObject> messageQuery = ParseQuery.getQuery("Messages");
                    messageQuery.whereEqualTo("orderID", orderID);
                    messageQuery.countInBackground(new CountCallback() {
                        @Override
                        public void done(int count, com.parse.ParseException e) {
                            if (e == null) {
                                // For example, a count of 1 shows the notify-admin dialog, while a
                                // count of 0 moves on to checking the reason text.
                                if (count > 0) {
                                    showDialog(null, mContext, getString(R.string.localization_notCancellable), getString(R.string.localization_notifyAdminToCancel));
                                } else {
                                    // The reason is required. Text of only spaces, such as "   ",
                                    // counts as empty after trimming.
                                    if (isEmptyEditText(cancelReasonText)) {
                                        try {
                                            showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_cancelReasonNeeded));
                                        } catch (Exception e1) {
                                            Log.d("there is error", e1.toString());
                                        }
                                    } else {
                                        // The confirm dialog cannot be closed by touching outside
                                        // or by the back key, so only Yes or Cancel closes it.
                                        // Only Yes continues.
                                        new MaterialDialog.Builder(mContext)
                                                .title(getString(R.string.localization_cancelIt))
                                                .content(getString(R.string.localization_cancelItAsk))
                                                .positiveText(getString(R.string.localization_yes))
                                                .canceledOnTouchOutside(false)
                                                .cancelable(false)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.dismiss();
                                                        cancelThisOrder(mContext);
                                                    }
                                                })
                                                .negativeText(getString(R.string.localization_cancel))
                                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

        // Acts only while the flag is false. After askCustomerOneQuestion sets it to true, taps
        // here do nothing.
        userCanMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canAskOneMoreQuestion) {
                    new MaterialDialog.Builder(mContext)
                            .title(getString(R.string.localization_userCanMessage))
                            .content(getString(R.string.localization_userCanMessageText))
                            .positiveText(getString(R.string.localization_userCanMessage))
                            .canceledOnTouchOutside(false)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    askCustomerOneQuestion(mContext);
                                }
                            })
                            .negativeText(getString(R.string.localization_cancel))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        previousOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AdminReadings for the same customer, passing true for both isCompleted and
                // canGoToChat.
                Intent intent = new Intent(PsychicOrderManagementActivity.this, AdminReadings.class);
                intent.putExtra("isCompleted", true);
                intent.putExtra("customerId", orderGivenUserId);
                intent.putExtra("canGoToChat", true);
                startActivity(intent);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Hides the soft keyboard if a view, such as the reason field, has focus when the screen
        // opens.
        dismissKeyboard();
    }

    /**
     * Uses the focused view's window token. With no focused view there is no token to use, so
     * nothing happens.
     */
    public void dismissKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a blocking progress dialog and sends the order data to deleteOrder. When the result is
     * true, it fetches the customer, pushes the cancel text to them and shows a success dialog
     * whose button opens AdminTable. On an error or a false result, only the progress dialog
     * closes.
     */
    private void cancelThisOrder(final Context mContext) {
        // autoDismiss(false) together with cancelable(false) means only code can close this
        // dialog, and the callback below does that.
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("orderID", orderID);
        params.put("userID", orderGivenUserId);
        params.put("psychicID", psychicID);
        // The cancel row is visible only when the category is not -1, so the value sent here is
        // never -1.
        params.put("orderCategory", orderCategory);
        // Sent exactly as typed, including leading and trailing spaces. Only the emptiness check
        // trims the text.
        params.put("cancelReason", cancelReasonText.getText().toString());

        ParseCloud.callFunctionInBackground("deleteOrder", params, new FunctionCallback<Boolean>() {
            public void done(final Boolean success, com.parse.ParseException e) {
                // Closing the dialog before the error check means it closes whether the call fails
                // or succeeds.
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (e == null) {
                    if (success) {
                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        // The customer row is loaded only to read its pushId for the notification.
                        query.getInBackground(orderGivenUserId, new GetCallback<ParseUser>() {
                            public void done(ParseUser object, com.parse.ParseException e) {
                                if (e == null) {
                                    final String pushID = object.getString("pushId");
                                    sendPushNotification(pushID, getString(R.string.localization_cancelOrderText));
                                    new MaterialDialog.Builder(mContext)
                                            .title(getString(R.string.localization_success))
                                            .content(getString(R.string.localization_orderCancelled))
                                            .positiveText(getString(R.string.localization_done))
                                            .canceledOnTouchOutside(false)
                                            .cancelable(false)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // The success dialog's only button leads to
                                                    // AdminTable. Because the dialog cannot be
                                                    // cancelled, this button is the only way to close
                                                    // it.
                                                    openAdminTableActivity();
                                                }
                                            })
                                            .show();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the Orders row, marks it as allowing one more question, unread and not completed, and
     * saves it. After a successful save it updates the local flag and label, then pushes a message
     * to the customer that names the order's category. Each step runs only when the step before it
     * succeeded.
     */
    private void askCustomerOneQuestion(final Context mContext) {
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        final ParseQuery<ParseObject> orderQuery = ParseQuery.getQuery("Orders");
        orderQuery.getInBackground(orderID, new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject order, com.parse.ParseException e) {
                // As in cancelThisOrder, the progress dialog closes before the error check, so a
                // failed lookup also closes it.
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (e == null) {
                    // The three fields are changed together and written with a single save.
                    order.put("canAskOneMoreQuestion", true);
                    order.put("isReaded", false);
                    order.put("isCompleted", false);
                    order.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            if (e == null) {
                                // The local flag changes only after the save succeeds, so the
                                // label and the click guard follow the stored row.
                                canAskOneMoreQuestion = true;
                                changeMessageText();
                                ParseQuery<ParseUser> query = ParseUser.getQuery();
                                query.getInBackground(orderGivenUserId, new GetCallback<ParseUser>() {
                                    @Override
                                    public void done(ParseUser object, com.parse.ParseException e) {
                                        if (e == null) {
                                            final String pushID = object.getString("pushId");
                                            // Indexed by the order's own orderCategory, which
                                            // is there even when the screen got no category extra.
                                            final String [] categoriesNames =
                                                    {
                                                            mContext.getString(R.string.localization_coffeeCupReading),
                                                            mContext.getString(R.string.localization_katinaReading),
                                                            mContext.getString(R.string.localization_tarotReading),
                                                            mContext.getString(R.string.localization_dreamInterpretation),
                                                            mContext.getString(R.string.localization_astrologicalReading),
                                                            mContext.getString(R.string.localization_starSignReading),
                                                            mContext.getString(R.string.localization_clairvoyance),
                                                            mContext.getString(R.string.localization_fairyTarot),
                                                            mContext.getString(R.string.localization_numerology),
                                                            mContext.getString(R.string.localization_runeReading),
                                                            mContext.getString(R.string.localization_playingCardReading),
                                                            mContext.getString(R.string.localization_generalReading)
                                                    };

                                            // Example: a stored orderCategory of 2 picks the tarot
                                            // reading name, which is followed by a space and the
                                            // you-have-a-message text.
                                            sendPushNotification(pushID, categoriesNames[order.getInt("orderCategory")] + " " + getString(R.string.localization_youHaveMessageOnYourOrder));

                                            new MaterialDialog.Builder(mContext)
                                                    .title(getString(R.string.localization_success))
                                                    .content(getString(R.string.localization_canSendMessage))
                                                    .positiveText(getString(R.string.localization_done))
                                                    .canceledOnTouchOutside(true)
                                                    .cancelable(true)
                                                    .show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A true flag shows the can-send-message text, and a false flag shows the ask-to-send text.
     */
    private void changeMessageText() {
        userCanMessageText.setText(canAskOneMoreQuestion ? getString(R.string.localization_canSendMessage) : getString(R.string.localization_askSendMessage));
    }

    public void openAdminTableActivity() {
        Intent intent = new Intent(this, AdminTable.class);
        startActivity(intent);
    }

    /**
     * Builds the params objectId = pushId and data = {alert: text}, then calls pushSpecific
     * without a callback, so the result is never checked.
     */
    public void sendPushNotification(String _pushId, String _alert) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("objectId", _pushId);
        Map<String, String> data = new HashMap<String, String>();
        data.put("alert", _alert);
        params.put("data", data);

        ParseCloud.callFunctionInBackground("pushSpecific", params);
    }

    /**
     * Closes an optional progress dialog and then shows a one-button message that cannot be
     * cancelled. Pass null when no progress dialog is open. Any exception from building or showing
     * the dialog is only logged.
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
            Log.d("there is error", e.toString());
        }
    }

    /**
     * Trims the text and checks its length. For example, "  a " gives false and "  " gives true.
     */
    private boolean isEmptyEditText(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        return true;
    }
}
