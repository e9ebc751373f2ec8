/*
 * Final step of a multi-screen application form. It takes the name, expert text, image bytes and
 * category indices that the previous step sends as intent extras, collects four free-text fields,
 * and on Finish stores all of it as one "PsychicApply" object on the Parse server. A blocking
 * progress dialog covers the save. The save callback then replaces it either with a completion
 * dialog that leads to MainActivity or, through showDialog, with an error dialog. Locale handling
 * goes to LocalizationActivityDelegate: attachBaseContext, onCreate and onResume pass their calls
 * to it, and its current language is written into the saved object.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

public class ReaderFifthActivity extends AppCompatActivity implements OnLocaleChangedListener {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The delegate wraps the base context before the framework attaches it, so resource
        // lookups use the delegate's chosen language from the first one on.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delegate gets a chance to react to a language change made while this screen was in
        // the background.
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    Button back, end;
    EditText apply_emailAdress, apply_telnumber;
    EditText psychic_aboutMe, psychic_aboutService;
    /**
     * These are filled from the four inputs only when Finish is tapped, and stay null until then.
     */
    String psychicMe, psychicService, psychictel, psychicEmail;
    /**
     * Indices 0–11 chosen on the category step; getIntegerArrayListExtra yields null if the extra
     * is absent.
     */
    ArrayList<Integer> psychicCategories;
    /**
     * Kept so the anonymous click listeners and the save callback can build dialogs against this
     * activity.
     */
    private Context mContext;
    String psychicName;
    String psychicExpert;
    byte[] psychicImage;
    /**
     * Created when the field is initialised, so it exists when attachBaseContext runs, which
     * happens before onCreate.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is registered and set up before super.onCreate and setContentView, so the
        // layout inflates under the delegate's locale.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_fifth);
        mContext = this;

        setTitle("");
        // Extras are read once here; they are used only when Finish is tapped.
        getVariablesFromForth();

        back = (Button) findViewById(R.id.geri);
        end = (Button) findViewById(R.id.finish);

        psychic_aboutService = (EditText) findViewById(R.id.apply_aboutService);
        psychic_aboutMe = (EditText) findViewById(R.id.apply_aboutMe);
        apply_telnumber = (EditText) findViewById(R.id.apply_telnumber);
        apply_emailAdress = (EditText) findViewById(R.id.apply_emailAdress);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReaderFourthActivity();
            }
        });

        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                psychicMe = psychic_aboutMe.getText().toString();
                psychicService = psychic_aboutService.getText().toString();
                psychictel = apply_telnumber.getText().toString();
                psychicEmail = apply_emailAdress.getText().toString();

                // Validation checks only for empty text. A field holding a single space is not
                // equal to "" and passes.
                if (psychicMe.equals("") || psychicService.equals("") || psychictel.equals("") || psychicEmail.equals("")) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_descriptionError));
                } else {

                    // The dialog is not cancellable and does not dismiss itself, so it stays until
                    // the save callback or the logged-out branch dismisses it.
                    final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                            .title(getString(R.string.localization_loading))
                            .content(getString(R.string.localization_pleaseWait))
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .autoDismiss(false)
                            .canceledOnTouchOutside(false)
                            .cancelable(false)
                            .show();

                    // The userID field and the ACL both come from the current user, so the object
                    // is built and saved only when a user is logged in; else the error is shown.
                    if (ParseUser.getCurrentUser() != null) {
                        final ParseObject applyObject = new ParseObject("PsychicApply");
                        applyObject.put("isReviewed", false);
                        applyObject.put("aboutme", psychicMe);
                        applyObject.put("phoneNumber", psychictel);
                        applyObject.put("userID", ParseUser.getCurrentUser().getObjectId());
                        applyObject.put("aboutservice", psychicService);
                        applyObject.put("expert", psychicExpert);
                        applyObject.put("name", psychicName);
                        applyObject.put("email", psychicEmail);
                        applyObject.put("categories", psychicCategories);

                        // The delegate's current language is stored as text from its toString
                        // form.
                        applyObject.put("language", localizationDelegate.getLanguage(mContext).toString());

                        // The image bytes are wrapped as a file named profile.png, its upload is
                        // started on its own, and the object stores a reference to the file.
                        ParseFile file = new ParseFile("profile.png", psychicImage);
                        file.saveInBackground();

                        applyObject.put("image", file);

                        // Read and write access is granted to the current user, and public read
                        // and write are turned off explicitly.
                        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                        acl.setPublicReadAccess(false);
                        acl.setPublicWriteAccess(false);
                        applyObject.setACL(acl);

                        applyObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // A null exception means the save succeeded.
                                if (e == null) {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                    // This dialog cannot be dismissed by touch or the back key, so
                                    // its button is the only way out.
                                    new MaterialDialog.Builder(mContext)
                                            .title(getString(R.string.localization_applicationCompleted))
                                            .content(getString(R.string.localization_applicationCompletedSub))
                                            .positiveText(getString(R.string.localization_done))
                                            .canceledOnTouchOutside(false)
                                            .cancelable(false)
                                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // MainActivity is started on top of this screen;
                                                    // this activity is not finished here.
                                                    openMainActivity();
                                                }
                                            })
                                            .show();

                                } else {
                                    // showDialog dismisses the progress dialog before it shows the
                                    // error.
                                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                                }
                            }
                        });
                    } else {
                        // Same error path as a failed save, reached when no user is logged in.
                        showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                    }

                }
            }
        });
    }

    /**
     * The keys match those set in ReaderFourthActivity.openReaderFifthActivity; a missing extra
     * leaves its field null.
     */
    private void getVariablesFromForth() {
        psychicName = getIntent().getStringExtra("psychicName");
        psychicExpert = getIntent().getStringExtra("psychicExpert");
        psychicImage = getIntent().getByteArrayExtra("psychicImage");
        psychicCategories = getIntent().getIntegerArrayListExtra("psychicCategories");
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    /**
     * Closes this step, which brings back the previous one as it was left, with its extras and
     * chosen categories. The inputs of this screen are not carried back.
     */
    public void openReaderFourthActivity() {
        finish();
    }


    /**
     * Dismisses the optional progress dialog, then shows a single-button dialog that cannot be
     * cancelled. Passing null skips the dismissal, as the empty-field check does. Any exception
     * from building or showing the dialog is logged at debug level and not rethrown. The mContext
     * parameter shadows the field of the same name.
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
     * Required by OnLocaleChangedListener; this screen does nothing before or after a locale
     * change.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
