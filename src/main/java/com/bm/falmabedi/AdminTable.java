/*
 * Dashboard screen for the current user's orders, admin chat and availability. On creation it
 * loads the user's UserInfos record to set two switches. It also starts three background counts
 * (waiting orders, completed orders, unread admin chat messages), and each count's callback writes
 * its number into a text view. Clicking a tile starts another activity. Clicking either switch
 * writes both flags back to that same record, then shows a result dialog and may call a cloud
 * function. Every Parse query filters by ParseUser.getCurrentUser()'s object id, so a logged-in
 * user is required, and locale handling is routed through LocalizationActivityDelegate in the
 * lifecycle hooks.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

public class AdminTable extends AppCompatActivity implements OnLocaleChangedListener {

    /**
     * All views are looked up in onCreate; the click handlers and background callbacks assume they
     * are already set.
     */
    LinearLayout finance, earning, adminChat, adminread, adminwait,adminPoolOrders, editInfo, contactus, systemRules;
    Button back;
    TextView waitingOrder,adminChatUnread, completedOrder;
    Switch onlineSwitch, fastSwitch;
    /**
     * Holds this activity so the anonymous listeners and callbacks can build dialogs with it.
     */
    private Context mContext;

    /**
     * Created at field initialisation because attachBaseContext runs before onCreate and already
     * needs the delegate.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by the delegate's wrapped one, so resources resolve in the
        // locale the delegate selects.
        super.attachBaseContext(localizationDelegate.attachBaseContext(base));
    }

    /**
     * Both locale callbacks are required by OnLocaleChangedListener and do nothing here.
     */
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

        // The delegate gets this listener and the creation call before super.onCreate runs.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_table);
        this.setTitle("");
        // Must be assigned before getUserInfo below, which builds its progress dialog from
        // mContext.
        mContext = this;

        onlineSwitch = (Switch) findViewById(R.id.onlineswitch);
        fastSwitch = (Switch) findViewById(R.id.fastswitch);

        waitingOrder = (TextView) findViewById(R.id.waitingOrder);
        completedOrder = (TextView) findViewById(R.id.completedOrder);

        adminPoolOrders = (LinearLayout) findViewById(R.id.adminPoolOrders);

        adminChatUnread = (TextView) findViewById(R.id.adminChatUnread);
        editInfo = (LinearLayout) findViewById(R.id.editInfo);
        adminread = (LinearLayout) findViewById(R.id.adminread);
        adminwait = (LinearLayout) findViewById(R.id.adminwaitings);
        contactus = (LinearLayout) findViewById(R.id.customersupport);
        finance = (LinearLayout) findViewById(R.id.finance);
        earning = (LinearLayout) findViewById(R.id.earning);
        adminChat = (LinearLayout) findViewById(R.id.adminChat);
        systemRules = (LinearLayout) findViewById(R.id.rules);
        back = (Button) findViewById(R.id.geri);

        // All four calls return at once and fill views from background callbacks in no fixed
        // order. getTotalCount(false) fills waitingOrder and getTotalCount(true) fills
        // completedOrder.
        getUserInfo(); getTotalCount(false); getTotalCount(true); getUnreadedMessages();

        contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text send intent to the support address, with a localized subject and
                // empty body, shown through an untitled app chooser.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@fortuneapp.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.localization_mailHelpText));
                i.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(i, ""));
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });
        finance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFinance();
            }
        });
        earning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEarning();
            }
        });
        adminread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdminReadings(true, false);
            }
        });
        adminwait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdminReadings(false, false);
            }
        });
        adminPoolOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openAdminReadings(false, true);
            }
        });
        editInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPsychicProfileEdit();
            }
        });
        adminChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdminChat();
            }
        });

        onlineSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog cannot be cancelled or auto-dismissed, so it stays until
                // showDialog dismisses it; every branch of the callbacks below reaches showDialog.
                final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                        .title(getString(R.string.localization_loading))
                        .content(getString(R.string.localization_pleaseWait))
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();
                // Switching online off also clears fast delivery, mirroring the fast switch
                // handler that forces online on. Example: online on and fast on, user taps online,
                // so online becomes false, fast is set false, and both false are saved.
                if(!onlineSwitch.isChecked()){
                    fastSwitch.setChecked(false);
                }
                // The record is fetched again on every click rather than kept from getUserInfo;
                // the first row whose userId matches is used.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
                query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            // Both flags are taken from the switches after the adjustment above,
                            // so the saved record matches what the screen shows.
                            object.put("isOnline", onlineSwitch.isChecked());
                            object.put("isFastDelivery", fastSwitch.isChecked());
                            object.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Runs whether or not the save succeeded; it only reaches the
                                    // cloud function while the online switch is checked.
                                    sendPushUserOnline();
                                    if (e == null) {
                                        showDialog(pDialog, mContext, getString(R.string.localization_success), getString(R.string.localization_statusChangeSuccess));
                                    } else {
                                        showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_statusChangeFailed));
                                    }
                                }
                            });
                        } else {
                            // If the lookup fails, no save happens and the switches are not
                            // reverted, so the screen can differ from the stored record.
                            showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_statusChangeFailed));
                        }
                    }
                });
            }
        });
        systemRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rules document in whatever app handles the view intent for that
                // address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing"));
                startActivity(browserIntent);
            }
        });
        fastSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                        .title(getString(R.string.localization_loading))
                        .content(getString(R.string.localization_pleaseWait))
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();
                // Turning fast delivery on forces online on; turning it off leaves online as it
                // was. Example: online off, user taps fast, so both become true and are saved.
                if (fastSwitch.isChecked()){
                    onlineSwitch.setChecked(true);
                }
                ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
                query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            object.put("isOnline", onlineSwitch.isChecked());
                            object.put("isFastDelivery", fastSwitch.isChecked());
                            object.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    sendPushUserOnline();
                                    if (e == null) {
                                        showDialog(pDialog, mContext, getString(R.string.localization_success), getString(R.string.localization_statusChangeSuccess));
                                    } else {
                                        showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_statusChangeFailed));
                                    }
                                }
                            });
                        } else {
                            showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_statusChangeFailed));
                        }
                    }
                });
            }
        });
    }

    /**
     * Counts AdminChat rows for this user with readedByPsychic false and shows the number; on a
     * query error the text view keeps its previous text.
     */
    private void getUnreadedMessages(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AdminChat");
        query.whereEqualTo("psychicID", ParseUser.getCurrentUser().getObjectId());
        query.whereEqualTo("readedByPsychic", false);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    if(count >= 0){
                        adminChatUnread.setText(String.valueOf(count));
                    }
                }
            }
        });
    }

    /**
     * The flag picks both the isCompleted filter and the target view. Example: getTotalCount(true)
     * counts this user's orders with isCompleted true and writes the number to completedOrder.
     */
    private void getTotalCount(final boolean completed){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Orders");
        query.whereEqualTo("psychicId", ParseUser.getCurrentUser().getObjectId());
        if(!completed){
            query.whereEqualTo("isCompleted", false);
        }else{
            query.whereEqualTo("isCompleted", true);
        }
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    if(count >= 0){
                        if(!completed){
                            waitingOrder.setText(String.valueOf(count));
                        }else{
                            completedOrder.setText(String.valueOf(count));
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the two switches from the stored record. setChecked does not fire the switches' click
     * listeners, so loading never writes anything back. The progress dialog is dismissed on
     * success and on error alike.
     */
    private void getUserInfo(){
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (e == null) {
                    // Parse's getBoolean yields false for a missing key, so a record without these
                    // fields shows both switches off.
                    onlineSwitch.setChecked(object.getBoolean("isOnline"));
                    fastSwitch.setChecked(object.getBoolean("isFastDelivery"));
                }
            }
        });
    }

    private void openPsychicProfileEdit(){
        Intent intent =new Intent(this, PsychicProfileEdit.class);
        startActivity(intent);
    }

    /**
     * Both flags become extras of the same names. The callers pass (true, false) for completed
     * readings, (false, false) for waiting ones and (false, true) for the pool.
     */
    private void openAdminReadings(Boolean isCompleted, Boolean isPool){
        Intent intent =new Intent(this, AdminReadings.class);
        intent.putExtra("isCompleted", isCompleted);
        intent.putExtra("isPool", isPool);
        startActivity(intent);
    }
    private void openFinance(){
        Intent intent =new Intent(this, Finance.class);
        intent.putExtra("isCompleted", "asd");
        startActivity(intent);
    }
    private void openEarning(){
        Intent intent =new Intent(this, PsychicEarning.class);
        intent.putExtra("isCompleted", "asd");
        startActivity(intent);
    }
    private void openMainActivity(){
        Intent intent =new Intent(this, MainActivity.class);
        intent.putExtra("isCompleted", "asd");
        startActivity(intent);
    }
    private void openAdminChat(){
        Intent intent =new Intent(this, AdminChatActivity.class);
        startActivity(intent);
    }

    /**
     * Dismisses the progress dialog and replaces it with a non-cancellable result dialog that has
     * a localized done button. Any exception thrown while building or showing it is logged at
     * debug level, and the result dialog is then skipped.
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
     * Does nothing while the switch is off. The cloud function is given only the user's object id,
     * and its result or failure is not observed because the callback is null.
     */
    public void sendPushUserOnline() {
        if (onlineSwitch.isChecked()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("psychicId", ParseUser.getCurrentUser().getObjectId());
            ParseCloud.callFunctionInBackground("alertNotification", params, null);
        }
    }
}
