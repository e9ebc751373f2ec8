/*
 * Builds one button per credit package and, on a tap, hands that package's product id to
 * AppStore.purchase, whose listener gets the product id and whether it was paid. A paid result
 * shows a blocking progress dialog and calls addCredit, which finds the user's UserInfos row and
 * increments totalCredit; the outcome of the save is shown through showDialog. productIds and
 * credits are parallel arrays indexed by the button's position.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.bm.falmabedi.billing.AppStore;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Lists the credit packages. A package is bought through the app store; a paid purchase adds its
 * credit to the user's totalCredit.
 */
public class CreditActivity extends AppCompatActivity implements OnLocaleChangedListener {

    /** The store's product ids of the packages, and the credit each one buys, in the same order. */
    String[] productIds = {"credit50", "credit100", "credit250"};
    /**
     * credits[i] is both the amount shown on button i and the amount added when product i is paid,
     * so credit100 adds 100.
     */
    int[] credits = {50, 100, 250};

    private Context mContext;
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
        setContentView(R.layout.activity_credit);
        setTitle("");
        mContext = this;

        Button back = (Button) findViewById(R.id.geri);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayout creditPackages = (LinearLayout) findViewById(R.id.creditPackages);
        // The loop length comes from productIds, so credits must have at least as many entries.
        for (int i = 0; i < productIds.length; i++) {
            // Copied into a final local so each button's listener keeps its own index.
            final int selectedPackage = i;
            Button packageButton = new Button(this);
            // The format string takes the package amount, for example 50 on the first button.
            packageButton.setText(String.format(getString(R.string.localization_creditPackage), credits[i]));
            packageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyCredit(selectedPackage);
                }
            });
            creditPackages.addView(packageButton);
        }
    }

    public void buyCredit(final int selectedPackage) {
        AppStore.getInstance().purchase(this, productIds[selectedPackage], new AppStore.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean paid) {
                // Only a paid result adds credit; an unpaid one shows the not-completed message
                // and changes no server data.
                if (paid) {
                    final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                            .title(getString(R.string.localization_loading))
                            .content(getString(R.string.localization_pleaseWait))
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .autoDismiss(false)
                            .canceledOnTouchOutside(false)
                            .cancelable(false)
                            .show();
                    // The amount comes from the index kept by the listener, not from the productId
                    // passed back.
                    addCredit(credits[selectedPackage], new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                showDialog(pDialog, mContext, getString(R.string.localization_success), String.format(getString(R.string.localization_creditAdded), credits[selectedPackage]));
                            } else {
                                showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                            }
                        }
                    });
                } else {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_purchaseNotCompleted));
                }
            }
        });
    }

    /**
     * Adds the credit to the current user's UserInfos row, then tells the callback (no error when
     * it was added). UseCreditCode adds a code's credit the same way.
     */
    static void addCredit(final int credit, final SaveCallback callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        // getFirstInBackground takes the first UserInfos row with this userId; when none matches
        // it ends with an error, which goes to the callback.
        query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject userInfo, ParseException e) {
                if (e == null) {
                    // increment is sent as an atomic add on the server rather than a read value
                    // plus credit, so two purchases saved close together both count.
                    userInfo.increment("totalCredit", credit);
                    userInfo.saveInBackground(callback);
                } else {
                    // Lookup failures go to the same callback, so the caller handles a failed
                    // lookup and a failed save on one error path.
                    callback.done(e);
                }
            }
        });
    }

    /**
     * The progress dialog is dismissed if given; the unpaid-purchase path passes null because no
     * dialog is open then.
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

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
