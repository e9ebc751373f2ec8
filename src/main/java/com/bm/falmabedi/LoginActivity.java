/*
 * Signs the user in with a Parse username and password or through Facebook, and forces Turkish as
 * the display language. onCreate wires the Facebook and forgotten-password buttons, then checks
 * the network. With no network it shows a toast and closes; with a cached Parse user it opens
 * MainActivity and leaves the form unwired; otherwise it wires the form. A first Facebook login
 * chains the Graph /me request, a user save and a UserInfos save before redirectUser opens the
 * main screen. Failures along the way show up through showDialog.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity implements OnLocaleChangedListener {
    private Context mContext;
    protected EditText mUsername;
    protected EditText mPassword;
    protected Button mLoginBtn;
    protected TextView mCreateAccountBtn;
    Button facebtn;
    TextView forgetScreen;
    /**
     * Handles the app's locale; onCreate sets it to Turkish each time this screen is created.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key is swallowed, so the user cannot leave this screen with it.
     */
    @Override
    public void onBackPressed() {
        //DOES NOTHING
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //AKEXORCIST
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        // The default language and the explicit setLanguage below both use "tr", so the screen
        // switches to Turkish every time it is created, whatever was chosen before.
        localizationDelegate.setDefaultLanguage("tr");
        //AKEXORCIST

        super.onCreate(savedInstanceState);
        mContext = this;

        //AKEXORCIST
        localizationDelegate.setLanguage(mContext, "tr");
        //AKEXORCIST

        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.localization_login));


        //ALLOWING NETWORK CALLS ON THE MAIN THREAD
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Replaces the main thread's StrictMode policy with one that permits all operations, so
        // network or disk work on that thread is no longer flagged.
        StrictMode.setThreadPolicy(policy);


        // These two buttons are wired before the connectivity check, so they are set even when the
        // cached-user shortcut skips the rest of the form setup.
        facebtn = (Button) findViewById(R.id.facebookbtn);
        forgetScreen = (TextView) findViewById(R.id.forgetScreen);


        facebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                loginWithFacebook();

            }
        });

        forgetScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                openForgetScreen();

            }
        });


        //IF USER DON'T HAVE INTERNET CONNECTION,  CLOSING APP
        Boolean isInternet = doWeHaveInternet(this);


        //CHECKING USER IS HAVE INTERNET
        if (isInternet) {
            //CHECKING THAT THE USER IS ALREADY LOGGED IN
            if (!redirectUser()) {
                //SETTING WIDGETS OBJECTS BY THEIR IDS
                mUsername = (EditText) findViewById(R.id.usernameLoginTextBox);
                // This branch runs only with a network and no cached user. Otherwise these fields
                // stay null, so any code that uses them has to run after this branch.
                mPassword = (EditText) findViewById(R.id.passwordLoginTextBox);

                mLoginBtn = (Button) findViewById(R.id.loginBtn);
                mCreateAccountBtn = (TextView) findViewById(R.id.createAccountBtnLogin);

                mUsername.setTypeface(Typeface.DEFAULT);
                mPassword.setTypeface(Typeface.DEFAULT);


                // Hides the soft keyboard when the field loses focus; the password field below
                // does the same.
                mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            hideKeyboard(v);
                        }
                    }
                });


                mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            hideKeyboard(v);
                        }
                    }
                });


                mLoginBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Closes the keyboard of whatever view holds focus before the login call
                        // starts.
                        dismissKeyboard();

                        //READING INPUTS
                        String email = mUsername.getText().toString().trim();
                        // Both inputs are trimmed, so leading or trailing spaces in the password
                        // are dropped before sending.
                        String password = mPassword.getText().toString().trim();


                        // The username box supplies the Parse username, held here in a variable
                        // named email.
                        ParseUser.logInInBackground(email, password, new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                // A non-null user means success. Parse then keeps this user as the
                                // current user, which redirectUser checks on the next launch.
                                if (parseUser != null) {
                                    // SUCCESSFUL LOGIN
                                    openMainActivity();
                                } else {
                                    // LOGIN FAILED
                                    //THIS IS WHEN THE ERROR IS A BAD USERNAME AND PASSWORD
                                    if (e.getMessage().equals("Invalid username/password.")) {
                                        // The server's message text is compared exactly to tell
                                        // bad credentials from other errors; other errors get a
                                        // generic login error.
                                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_invalidUsernameError));
                                    } else {
                                        //IF THERE IS NOT THAT ERROR THEN DISPLAYING ERROR MESSAGE
                                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_loginError));
                                    }
                                }
                            }
                        });
                    }
                });

                //CREATE ACCOUNT
                mCreateAccountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRegisterActivity();
                    }
                });


            }
        } else {
            // With no usable network, the screen shows a short toast and closes.
            Toast.makeText(LoginActivity.this, getString(R.string.localization_checkConnection), Toast.LENGTH_SHORT).show();
            finish();
        }


    }

    private void openForgetScreen() {

        //OPENING FORGET PASSWORD ACTIVITY
        Intent intent = new Intent(LoginActivity.this,
                ForgetPassword.class);
        startActivity(intent);

    }

    /**
     * Works from the currently focused view; with nothing focused there is no window token to use,
     * so the call is skipped.
     */
    public void dismissKeyboard() {
        View view = this.getCurrentFocus();
        // check if no view has focus:
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void openRegisterActivity() {

        //OPENING REGISTER ACTIVITY
        Intent intent = new Intent(LoginActivity.this,
                RegisterActivity.class);
        startActivity(intent);

    }

    public void openMainActivity() {

        //OPENING MAIN ACTIVITY
        Intent intent = new Intent(LoginActivity.this,
                MainActivity.class);
        startActivity(intent);

    }


    /**
     * Returns true when Parse has a current user and the main screen was started, and false
     * otherwise. This activity is not finished in either case.
     */
    public Boolean redirectUser() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {

            openMainActivity();

            return true;
        } else {

            return false;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

    }


    //CHECKING INTERNET CONNECTION
    private Boolean doWeHaveInternet(Context ctx) {
        // Returns true only when an active network exists and reports itself both connected and
        // available; any missing piece gives false.
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo i = conMgr.getActiveNetworkInfo();
        if (i == null)
            return false;
        if (!i.isConnected())
            return false;
        if (!i.isAvailable())
            return false;
        return true;
    }

    //FACEBOOK LOGIN
    public void loginWithFacebook() {
        // Asks Facebook only for the public profile; the email is requested later through the
        // Graph fields and may be absent.
        List<String> permissions = Arrays.asList("public_profile");
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                // A null user means the Facebook login did not complete, so a permission error is
                // shown.
                if (user == null) {

                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_loginPermissionError));

                } else if (user.isNew()) {
                    // isNew is true the first time this Facebook account signs in, so the profile
                    // and the UserInfos row are created before the app opens.
                    createNewUserForFacebook();
                } else {
                    // GO TO DASHBOARD
                    redirectUser();
                }
            }
        });
    }


    /**
     * Sets device type 2 and an ACL on the current user and saves it. Then it creates a UserInfos
     * row with zero credit, zero auth level and empty names. redirectUser runs only after the
     * second save succeeds. If the first save fails, nothing further happens.
     */
    private void createNewUserForTwitter() {
        final ParseUser currentUser = ParseUser.getCurrentUser();


        //SETTING DEVICE TYPE
        currentUser.put("device", 2);
        ParseACL acl = new ParseACL(currentUser);
        acl.setPublicReadAccess(true);
        currentUser.setACL(acl);
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The UserInfos row points back to the user by objectId, which exists only
                    // after the user save; this is why the saves are nested.
                    ParseObject newUserInfo = new ParseObject("UserInfos");
                    newUserInfo.put("userId", currentUser.getObjectId());
                    newUserInfo.put("userAuth", 0);
                    newUserInfo.put("totalCredit", 0);
                    newUserInfo.put("name", "");
                    newUserInfo.put("surname", "");

                    ParseACL acl = new ParseACL(currentUser);
                    acl.setPublicReadAccess(true);
                    newUserInfo.setACL(acl);


                    newUserInfo.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                redirectUser();


                            } else
                                showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_loginError));
                        }
                    });


                }


            }
        });
    }


    private void createNewUserForFacebook() {
        Bundle parameters = new Bundle();
        // The fields parameter limits the /me response to these four keys.
        parameters.putString("fields", "id,first_name,last_name,email");
        // Asks the Graph API about the logged-in account; the result arrives in onCompleted after
        // executeAsync below.
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {

                            ParseUser currentUser = ParseUser.getCurrentUser();
                            // A failed request answers no object: the error dialog below tells of it.
                            if (response.getJSONObject() == null) throw new JSONException(response.toString());

                            String first_name;
                            String last_name;
                            String email;


                            //FOR EMAIL
                            if (response.getJSONObject().has("email")) {
                                // The email is stored on the user only when the response carries
                                // it.
                                email = response.getJSONObject().getString("email");
                                currentUser.put("email", email);
                            }


                            //FOR FIRST NAME LAST NAME
                            first_name = response.getJSONObject().getString("first_name");
                            // Unlike the email, both names are required: getString throws
                            // JSONException when a key is missing, which lands in the catch below
                            // and shows the login error.
                            last_name = response.getJSONObject().getString("last_name");


                            //SETTING DEVICE TYPE
                            currentUser.put("device", 2);
                            // Uses the same device value and ACL as the other new-user path: the
                            // owner may read and write, and everyone else may only read.
                            ParseACL acl = new ParseACL(currentUser);
                            acl.setPublicReadAccess(true);
                            currentUser.setACL(acl);
                            currentUser.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Created only after the user save succeeds, since userId
                                        // needs the user's objectId.
                                        ParseObject newUserInfo = new ParseObject("UserInfos");
                                        newUserInfo.put("userId", currentUser.getObjectId());
                                        newUserInfo.put("userAuth", 0);
                                        newUserInfo.put("totalCredit", 0);

                                        // The names from Facebook seed the profile. The locals are
                                        // assigned only once, so the inner class can read them.
                                        newUserInfo.put("name", first_name);
                                        newUserInfo.put("surname", last_name);

                                        ParseACL acl = new ParseACL(currentUser);
                                        acl.setPublicReadAccess(true);
                                        newUserInfo.setACL(acl);


                                        newUserInfo.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {

                                                if (e == null) {

                                                    redirectUser();

                                                } else
                                                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_loginError));
                                            }
                                        });


                                    } else
                                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_loginError));


                                }
                            });


                        } catch (JSONException e) {
                            // This catch covers both a failed request and a missing name field.
                            e.printStackTrace();

                            showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_loginError));
                        }
                    }
                });
        // Runs the request asynchronously; nothing after this line waits for it.
        request.executeAsync();
    }


    //HIDE KEYBOARD
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    //FACEBOOK REQUIREMENTS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the Facebook login screen to ParseFacebookUtils, so the pending
        // logInWithReadPermissionsInBackground callback can complete.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every caller here passes null for pDialog; when one is given, it is dismissed before the
     * message appears.
     */
    public void showDialog(final MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent) {

        if (pDialog != null) {
            pDialog.dismiss();
        }
        try {
            // The message dialog cannot be dismissed by touching outside it or by the back key;
            // only its single done button closes it.
            new MaterialDialog.Builder(mContext)
                    .title(dialogTitle)
                    .content(dialogContent)
                    .positiveText(getString(R.string.localization_done))
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();

        } catch (Exception e) {

            // Any exception while building or showing the dialog is logged instead of rethrown.
            Log.d("there is error", e.toString());

        }

    }

}
