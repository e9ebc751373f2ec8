/*
 * Registers a new account from an email field and two password fields. On submit it hides the
 * keyboard and checks, in order, for empty fields, minimum length and a matching confirmation,
 * showing a localized dialog for the first check that fails. Valid input is sent to Parse as a new
 * user with the trimmed email as both username and email. After sign-up succeeds, a `UserInfos`
 * record is saved for that user, and only when that save also succeeds does `MainActivity` open.
 * Sign-up errors are mapped to localized dialogs by comparing the server's exact message text.
 * Keyboards are also hidden whenever a field loses focus.
 */
package com.bm.falmabedi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

public class RegisterActivity extends Activity implements OnLocaleChangedListener {

    protected EditText mUserEmail;
    protected EditText mUserPassword;
    protected EditText mUserPassword1;
    protected Button mRegisterButton;
    protected TextView goBack;

    String userId = "";

    private Context mContext;
    /**
     * Created as a field initializer because `attachBaseContext` runs before `onCreate` and
     * already needs the delegate.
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
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The delegate calls come before `super.onCreate`, so locale setup is in place before the
        // layout is inflated.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setTitle(getString(R.string.localization_register));

        mContext = this;

        mUserEmail = (EditText) findViewById(R.id.emailRegisterEditText);
        mUserPassword = (EditText) findViewById(R.id.passwordRegisterEditText);
        mUserPassword1 = (EditText) findViewById(R.id.passwordRegisterEditText1);
        mRegisterButton = (Button) findViewById(R.id.RegisterButton);
        goBack = (TextView) findViewById(R.id.goBack);


        // All three fields are set to the default typeface, so the password fields render in the
        // same font as the email field instead of a font their input type might apply.
        mUserEmail.setTypeface(Typeface.DEFAULT);
        mUserPassword.setTypeface(Typeface.DEFAULT);
        mUserPassword1.setTypeface(Typeface.DEFAULT);

        goBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Calls the base `Activity` back behavior directly, closing this screen the same
                // way the system back key would.
                RegisterActivity.super.onBackPressed();
            }
        });

        mUserEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // `b` is true when focus is gained, so the keyboard is hidden only when this field
                // loses focus.
                if(!b){
                    hideKeyboard(view);
                } }  });

        mUserPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }}   });

        mUserPassword1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    hideKeyboard(view);
                }
            }   });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // The keyboard is hidden before validation so that any error dialog is not covered
                // by it.
                dismissKeyboard();

                // Trimmed as they are registered and as the login screen sends them.
                String password1 = mUserPassword.getText().toString().trim();
                String password2 = mUserPassword1.getText().toString().trim();

                // This empty check uses the untrimmed text. Example: a password of three spaces
                // passes here, trims to length 0, and then fails the length check below.
                if(mUserEmail.getText().toString().equals("") || mUserPassword.getText().toString().equals("") || mUserPassword1.getText().toString().equals("")){
                    showDialog(null,mContext, getString(R.string.localization_error), getString(R.string.localization_emptyEmailError) );}
                else if (password1.length() < 6 || password2.length() < 6) {
                    showDialog(null,mContext, getString(R.string.localization_error), getString(R.string.localization_passwordLengthError) );
                }
                else if(!password1.equals(password2))
                {
                    showDialog(null,mContext, getString(R.string.localization_error), getString(R.string.localization_passwordMatch) );
                }
                else {


                    // The email is trimmed and used as the username, so an account can be
                    // identified by its email alone.
                    String email = mUserEmail.getText().toString().trim();
                    String password = mUserPassword.getText().toString().trim();

                    ParseUser user = new ParseUser();
                    user.setUsername(email);
                    user.setEmail(email);
                    user.setPassword(password);
                    user.put("device",2);

                    // The server adds the new user's own read and write to this ACL.
                    ParseACL acl = new ParseACL();
                    acl.setPublicReadAccess(true);
                    user.setACL(acl);

                    // Sign-up runs in the background, and everything that follows happens in the
                    // callback once the server answers.
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e)
                        {
                            if (e == null) {
                                // After a successful sign-up, `user` has its object id. It links
                                // the new `UserInfos` record, which starts with `userAuth` 0,
                                // `totalCredit` 0 and empty name fields.
                                ParseObject post = new ParseObject("UserInfos");
                                post.put("userId", user.getObjectId());
                                post.put("userAuth", 0);
                                post.put("totalCredit", 0);
                                post.put("name", "");
                                post.put("surname", "");

                                // This ACL grants the new user read and write access to the
                                // record, and the next line adds read access for everyone.
                                ParseACL postACL = new ParseACL(user);
                                postACL.setPublicReadAccess(true);
                                post.setACL(postACL);

                                post.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // `MainActivity` opens only after both the sign-up and
                                        // this save succeed. If only this save fails, the account
                                        // already exists but a generic error is shown.
                                        if (e == null) openMainActivity();
                                        else showDialog(null,mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError) );}});}

                            else {

                                // Errors are recognized only by their exact server wording, and
                                // any other text falls through to the generic error. Unlike the
                                // first check, the second comparison puts the literal first, so it
                                // does not call a method on the message.
                                if(e.getMessage().equals("Account already exists for this username.")){
                                    showDialog(null,mContext, getString(R.string.localization_error), getString(R.string.localization_alreadyRegisteredError) );
                                }
                                else if("Email address format is invalid.".equals(e.getMessage())){
                                    showDialog(null,mContext, getString(R.string.localization_error), getString(R.string.localization_invalidEmail) );
                                }
                                else{
                                    showDialog(null,mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError) );
                                }
                            }
                        } }); }
            }
        });

    }

    /**
     * Odaktaki görünümün klavyesini gizler
     * Hides the keyboard of the focused view
     */
    public void dismissKeyboard() {
        // `getCurrentFocus` returns null when no view has focus, and in that case nothing is done.
        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * MainActivity açmak için kulandığımız method
     * We use this method for open MainActivity.java
     */
    public void openMainActivity(){

        // This screen is not finished, so it stays on the back stack beneath `MainActivity`.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Alert göstermek için kullandığımız method
     * We use this method for show alert.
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
     * Uses the window token of the view that was passed in, so it works for a field that has just
     * lost focus and is no longer the current focus.
     */
    public void hideKeyboard(View view){

        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Both locale callbacks are empty, so a locale change triggers no extra work on this screen.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
