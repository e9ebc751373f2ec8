/*
 * Lets a user request a password reset mail. sendEmail hides the keyboard, shows a progress dialog
 * and sends the lowercased address through Parse, and showDialog then replaces that dialog with a
 * success or error message. Leaving the email field also hides the keyboard, and tapping the back
 * text closes the screen.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class ForgetPassword extends AppCompatActivity implements OnLocaleChangedListener {

  private Context mContext;
  /**
   * Created together with the activity because attachBaseContext uses it before onCreate runs.
   */
  private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    EditText emailForget;
    Button emailReset;
    TextView backTextView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    public ForgetPassword() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Localization set-up comes before super.onCreate, the same order Finance uses.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        mContext = this;

          setContentView(R.layout.activity_forget_password);

        setTitle("");

        emailForget = (EditText)findViewById(R.id.emailforget);
        emailReset= (Button)findViewById(R.id.emailReset);
        backTextView = (TextView)findViewById(R.id.backTextView);

        emailReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the inherited back handling directly, closing the screen as the system
                // back key would.
                ForgetPassword.super.onBackPressed();
            }
        });


        emailForget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus hides the keyboard; gaining focus leaves the keyboard to the
                // system.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

    }


    /**
     * Hides the keyboard for whichever view currently has focus and does nothing when none does,
     * whereas hideKeyboard needs a view from its caller.
     */
    public void dismissKeyboard() {
        View view = getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same helper as in Finance: it closes the passed progress dialog, shows a non-cancelable
     * result dialog, and logs and drops any failure to show it.
     */
    public void showDialog(final MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent) {
        if (null != pDialog) {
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

    public void sendEmail() {

        dismissKeyboard();

        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        // The address is lowercased with the default locale but is neither trimmed nor checked
        // here. Any error from the request shows the same generic message.
        ParseUser.requestPasswordResetInBackground(emailForget.getText().toString().toLowerCase(), new RequestPasswordResetCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    showDialog(pDialog, mContext, getString(R.string.localization_success),
                            getString(R.string.localization_resetMail));
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error),
                            getString(R.string.localization_unexpectedError));
                }
            }
        });

    }


    /**
     * Uses the given view's window token, so the focus listener can pass in the field that has
     * just lost focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The locale hooks do nothing on this screen.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
