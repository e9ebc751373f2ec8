/*
 * Redeems a credit code the user types, against the Parse backend. The button trims the input and
 * refuses an empty one; otherwise useCreditCode shows a blocking progress dialog and runs a chain
 * of Parse callbacks. The chain looks up the CreditCodes row for the code, rejects it if already
 * used, saves it as used, then passes its credit to CreditActivity.addCredit. Each branch of the
 * chain ends in showDialog with that progress dialog, which dismisses the spinner before showing
 * the outcome.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

/**
 * A typed credit code adds the credit of its unused CreditCodes row to the user's totalCredit and
 * marks the code used.
 */
public class UseCreditCode extends AppCompatActivity implements OnLocaleChangedListener {

    EditText creditCode;
    Button useCode;

    private Context mContext;
    /**
     * A field initialiser, because attachBaseContext needs the delegate before onCreate runs.
     */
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
    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_credit_code);
        setTitle("");
        mContext = this;

        creditCode = (EditText) findViewById(R.id.creditCode);
        useCode = (Button) findViewById(R.id.useCode);
        Button back = (Button) findViewById(R.id.geri);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        useCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are dropped before both the empty check and the lookup, so "
                // ABC " is looked up as "ABC", and a code of only spaces counts as empty.
                String code = creditCode.getText().toString().trim();
                if (code.length() == 0) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_emptyCreditCode));
                } else {
                    useCreditCode(code);
                }
            }
        });
    }

    public void useCreditCode(String code) {

        // autoDismiss(false) and the two cancel flags keep the spinner up until showDialog
        // dismisses it. This reference is the only handle to it and is passed down every callback.
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("CreditCodes");
        // The match is exact on the code field. getFirstInBackground hands back a single row, and
        // when no row matches, the result arrives as an OBJECT_NOT_FOUND error rather than a null
        // row.
        query.whereEqualTo("code", code);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject creditCodeRow, ParseException e) {
                if (e == null) {
                    // getBoolean reads a missing isUsed field as false, so such a row counts as
                    // unused.
                    if (creditCodeRow.getBoolean("isUsed")) {
                        showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_usedCreditCode));
                    } else {
                        // The code is marked used before the credit is added, so it gives its
                        // credit only once.
                        creditCodeRow.put("isUsed", true);
                        creditCodeRow.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // Read only after the save succeeds. getInt gives 0 for a
                                    // missing credit field, and that 0 is what gets passed on.
                                    final int credit = creditCodeRow.getInt("credit");
                                    // On success the same credit number is formatted into
                                    // localization_creditAdded; for example, a credit of 50 shows
                                    // that string with 50 in its placeholder.
                                    CreditActivity.addCredit(credit, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                showDialog(pDialog, mContext, getString(R.string.localization_success), String.format(getString(R.string.localization_creditAdded), credit));
                                            } else {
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
                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_invalidCreditCode));
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog passed in, when there is one, then shows a modal message with
     * one done button. A failure while showing it is only logged.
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
     * No extra work is done around a locale change.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
