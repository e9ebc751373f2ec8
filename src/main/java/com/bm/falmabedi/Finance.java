/*
 * Shows a signed-in user's payout details and earnings, and lets them save either bank or PayPal
 * details to one Finance row keyed by their user id. At start, getBankInfo fills the bank fields,
 * and getEarningInfo loads the paid total from UserInfos and asks the getPsychicPurchases cloud
 * function for the earned total. The radio buttons swap the visible panel and reload that method's
 * fields. saveFinance reads the shared psychicHasEntry flag, which those lookups set, to choose
 * between updating the found row and creating a new one. Each network step runs in the background
 * and reports through showDialog, which also closes any progress dialog passed to it.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnLocaleChangedListener so the delegate can notify it of language changes, but both
 * callbacks at the end of the class do nothing.
 */
public class Finance extends AppCompatActivity implements OnLocaleChangedListener {

    private Context mContext;
    /**
     * Created together with the activity because attachBaseContext, which Android calls before
     * onCreate, already needs it to supply the localized base context.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    /**
     * View references bound in onCreate; every method below reads them, so none may run before
     * onCreate has set them.
     */
    EditText financeIbanText, financeNameText, financeLastNameText, paypalText;
    TextView totalEarningText, totalPaidText;
    Button financeSaveButton, back;
    RadioButton bankButton, paypalButton;
    LinearLayout bankLinear, paypalLinear;
    /**
     * Set by the asynchronous lookups in getBankInfo and getPaypalInfo, and once saveFinance has
     * created the row. It decides whether saveFinance updates the existing Finance row or creates
     * a new one, and it stays false until the first lookup answers, so a save made before then
     * takes the create path. A lookup that fails for another reason than finding no row sets it
     * true, so that saveFinance takes the update path, which looks the row up again.
     */
    Boolean psychicHasEntry = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    public Finance() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The delegate is registered and set up before super.onCreate, so locale handling is in
        // place before the layout is inflated below.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finance_info);
        setTitle(getString(R.string.localization_paymentInfo));

        // Kept for the asynchronous callbacks, which build dialogs after onCreate has returned.
        mContext = this;

        totalEarningText = (TextView) findViewById(R.id.totalEarningText);
        totalPaidText = (TextView) findViewById(R.id.totalPaidText);
        financeIbanText = (EditText) findViewById(R.id.financeIbanText);
        financeNameText = (EditText) findViewById(R.id.financeNameText);
        financeLastNameText = (EditText) findViewById(R.id.financeLastNameText);
        financeSaveButton = (Button) findViewById(R.id.financeSaveButton);
        back = (Button) findViewById(R.id.geriButon);

        bankButton = (RadioButton) findViewById(R.id.bankButton);
        paypalButton = (RadioButton) findViewById(R.id.paypalButton);
        bankLinear = (LinearLayout) findViewById(R.id.bankLinear);
        paypalLinear = (LinearLayout) findViewById(R.id.paypalLinear);
        paypalText = (EditText) findViewById(R.id.paypalText);

        // Each radio button swaps which panel is visible and reloads that method's fields from the
        // Finance row, and the reload also refreshes psychicHasEntry.
        bankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bankLinear.setVisibility(View.VISIBLE);
                paypalLinear.setVisibility(View.GONE);
                getBankInfo();
            }
        });

        paypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bankLinear.setVisibility(View.GONE);
                paypalLinear.setVisibility(View.VISIBLE);
                getPaypalInfo();
            }
        });
        // Bank fields load at start whichever radio button the layout checks. Both calls run in
        // parallel, and the earnings progress dialog does not wait for the bank lookup.
        getBankInfo();
        getEarningInfo();

        financeSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFinance();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the inherited back handling directly, so the screen closes as it would
                // with the system back key.
                Finance.super.onBackPressed();
            }
        });
    }

    /**
     * Saves only the method whose radio button is checked; with neither checked, nothing happens.
     * Both methods share one Finance row per user, so a row created through one path makes later
     * saves through the other path update that row.
     */
    public void saveFinance() {
        if (bankButton.isChecked()) {
            // Update path: the row is looked up again by psychicId instead of being reused, and
            // the three fields are written even when they are empty.
            if (psychicHasEntry) {
                final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                        .title(getString(R.string.localization_loading))
                        .content(getString(R.string.localization_pleaseWait))
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Finance");
                query.whereEqualTo("psychicId", ParseUser.getCurrentUser().getObjectId());
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(final ParseObject finance, ParseException e) {
                        // On a failed lookup, showDialog closes the progress dialog; on success it
                        // stays open until the save callback dismisses it.
                        if (e == null) {
                            finance.put("iban", financeIbanText.getText().toString());
                            finance.put("ibanName", financeNameText.getText().toString());
                            finance.put("ibanSurname", financeLastNameText.getText().toString());
                            finance.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    // The progress dialog is closed here, before the result dialog
                                    // is shown, which is why showDialog gets null.
                                    if (null != pDialog) {
                                        pDialog.dismiss();
                                    }
                                    if (e == null) {
                                        showDialog(null, mContext, getString(R.string.localization_success),
                                                getString(R.string.localization_paymentUpdate));
                                    } else {
                                        showDialog(null, mContext, getString(R.string.localization_error),
                                                getString(R.string.localization_unexpectedError));
                                    }
                                }
                            });
                        } else {
                            showDialog(pDialog, mContext, getString(R.string.localization_error),
                                    getString(R.string.localization_unexpectedError));
                        }
                    }
                });
            } else {
                // Create path: the progress dialog is shown before validation, so the empty-input
                // branch can close it through showDialog.
                final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                        .title(getString(R.string.localization_loading))
                        .content(getString(R.string.localization_pleaseWait))
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();

                String empty = "";
                // Requires a non-empty IBAN and surname, while the first name may be blank.
                // Whitespace-only input passes because the text is not trimmed.
                if (!financeIbanText.getText().toString().equals(empty) && !financeLastNameText.getText().toString().equals(empty)) {
                    ParseObject finance = new ParseObject("Finance");
                    // The row is keyed by the current user's object id, the value both lookups and
                    // both update paths query on.
                    finance.put("psychicId", ParseUser.getCurrentUser().getObjectId());
                    finance.put("iban", financeIbanText.getText().toString());
                    finance.put("ibanName", financeNameText.getText().toString());
                    finance.put("ibanSurname", financeLastNameText.getText().toString());

                    // An ACL built from the current user gives read and write access on the row to
                    // that user.
                    ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                    finance.setACL(acl);

                    finance.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            if (null != pDialog) {
                                pDialog.dismiss();
                            }
                            if (e == null) {
                                // Marks the row as existing, so the next save updates it instead
                                // of creating a second one.
                                psychicHasEntry = true;
                                showDialog(null, mContext, getString(R.string.localization_success),
                                        getString(R.string.localization_paymentUpdate));
                            } else {
                                showDialog(null, mContext, getString(R.string.localization_error),
                                        getString(R.string.localization_unexpectedError));
                            }
                        }
                    });
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error),
                            getString(R.string.localization_paymentUpdateEmpty));
                }

            }
        } else if (paypalButton.isChecked()) {
            // The PayPal update path mirrors the bank one but writes only the paypal field,
            // leaving any bank fields on the row as they were.
            if (psychicHasEntry) {
                final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                        .title(getString(R.string.localization_loading))
                        .content(getString(R.string.localization_pleaseWait))
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Finance");
                query.whereEqualTo("psychicId", ParseUser.getCurrentUser().getObjectId());
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(final ParseObject finance, ParseException e) {
                        if (e == null) {
                            finance.put("paypal", paypalText.getText().toString());
                            finance.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    if (null != pDialog) {
                                        pDialog.dismiss();
                                    }
                                    if (e == null) {
                                        showDialog(null, mContext, getString(R.string.localization_success),
                                                getString(R.string.localization_paymentUpdate));
                                    } else {
                                        showDialog(null, mContext, getString(R.string.localization_error),
                                                getString(R.string.localization_unexpectedError));
                                    }
                                }
                            });
                        } else {
                            showDialog(pDialog, mContext, getString(R.string.localization_error),
                                    getString(R.string.localization_unexpectedError));
                        }
                    }
                });
            } else {
                final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                        .title(getString(R.string.localization_loading))
                        .content(getString(R.string.localization_pleaseWait))
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();

                String empty = "";
                // Only the PayPal address is checked, and the new row gets no bank fields.
                if (!paypalText.getText().toString().equals(empty)) {
                    ParseObject finance = new ParseObject("Finance");
                    finance.put("psychicId", ParseUser.getCurrentUser().getObjectId());
                    finance.put("paypal", paypalText.getText().toString());

                    ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                    finance.setACL(acl);

                    finance.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            if (null != pDialog) {
                                pDialog.dismiss();
                            }
                            if (e == null) {
                                psychicHasEntry = true;
                                showDialog(null, mContext, getString(R.string.localization_success),
                                        getString(R.string.localization_paymentUpdate));
                            } else {
                                showDialog(null, mContext, getString(R.string.localization_error),
                                        getString(R.string.localization_unexpectedError));
                            }
                        }
                    });
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error),
                            getString(R.string.localization_paymentUpdateEmpty));
                }
            }
        }
    }

    /**
     * Shows a progress dialog and reads the user's UserInfos row for the paid total, and only when
     * that row is found does it start the cloud call for the earned total. If the query fails or
     * finds no row, the error dialog replaces the progress dialog and the earned total is never
     * requested.
     */
    public void getEarningInfo() {
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserInfos");
        query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {

                    // The first day is midnight in the device's default time zone and the range
                    // runs until now; they bound the purchases the cloud function sums.
                    Date lastDay = new Date();
                    Date firstDay = new GregorianCalendar(2017, Calendar.FEBRUARY, 01).getTime();

                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("firstDay", firstDay);
                    parameters.put("lastDay", lastDay);
                    parameters.put("psychicId", ParseUser.getCurrentUser().getObjectId());

                    // Runs independently of the progress dialog. Whatever object the function
                    // returns is displayed through String.valueOf; a failed call shows the error.
                    ParseCloud.callFunctionInBackground("getPsychicPurchases", parameters, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if (e == null) {
                                totalEarningText.setText(String.valueOf(object));
                            } else {
                                showDialog(null, mContext, getString(R.string.localization_error),
                                        getString(R.string.localization_unexpectedError));
                            }
                        }
                    });

                    // getInt gives 0 when userPaid is absent or not a number, so a missing value
                    // shows as 0.
                    totalPaidText.setText(String.valueOf(object.getInt("userPaid")));

                    if (null != pDialog) {
                        pDialog.dismiss();
                    }
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error),
                            getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * Runs without a progress dialog, so the fields fill in whenever the reply arrives.
     */
    public void getBankInfo() {
        // Uses the first Finance row for this user. A failed lookup leaves the fields unchanged; only
        // no row found marks the user as having no entry, so another failure creates no second row.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Finance");
        query.whereEqualTo("psychicId", ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // getString returns null for a missing column, and setText shows null as empty
                    // text.
                    financeIbanText.setText(object.getString("iban"));
                    financeNameText.setText(object.getString("ibanName"));
                    financeLastNameText.setText(object.getString("ibanSurname"));
                    psychicHasEntry = true;
                } else {
                    psychicHasEntry = e.getCode() != ParseException.OBJECT_NOT_FOUND;
                }
            }
        });
    }

    /**
     * Same lookup as getBankInfo but fills only the PayPal field. Both methods write
     * psychicHasEntry, so whichever reply arrives last decides the flag.
     */
    private void getPaypalInfo() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Finance");
        query.whereEqualTo("psychicId", ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    paypalText.setText(object.getString("paypal"));
                    psychicHasEntry = true;
                } else {
                    psychicHasEntry = e.getCode() != ParseException.OBJECT_NOT_FOUND;
                }
            }
        });
    }

    /**
     * Closes the given progress dialog, if any, then shows a modal result dialog with one confirm
     * button; the mContext parameter shadows the field. Any exception while building or showing
     * the dialog is logged under a debug tag and dropped, so it does not propagate into the
     * network callback that called it.
     */
    public void showDialog(final MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent) {
        if (null != pDialog) {
            pDialog.dismiss();
        }
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
            builder.title(dialogTitle)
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
     * The locale hooks are empty; nothing on this screen reacts before or after a language change.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
