/*
 * Lets the signed-in psychic edit their profile, which is stored in the UserInfos row whose userId
 * equals the current user's object id. onCreate binds the views and calls getPsychicEditInfo,
 * which fills six text fields and the profile picture from that row. The Save button runs
 * saveEditInfo, which fetches the same row again and writes the six field values back. Both steps
 * block the screen with a progress dialog that only the callbacks close, either directly or
 * through showDialog.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.GetCallback;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class PsychicProfileEdit extends AppCompatActivity implements OnLocaleChangedListener {


    /**
     * Wraps the base context through the localization delegate. The delegate is a field
     * initializer, so it exists before the framework calls this method.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    /**
     * Required by OnLocaleChangedListener. Neither locale callback does any work.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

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


    EditText psychicEditNickname, psychicEditExpert, psychicEditService, psychicEditPhoneNumber, psychicEditAbout, psychicEditAverageTime;
    ImageView psychicEditProfilePicture;
    Button psychicEditSave, back;
    /**
     * Holds this activity. It is set in onCreate and used for building dialogs.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psychic_editmain);
        setTitle(getString(R.string.localization_changeInfos));
        mContext = this;

        psychicEditNickname = (EditText) findViewById(R.id.psychicEditNickname);
        psychicEditExpert = (EditText) findViewById(R.id.psychicEditExpert);
        psychicEditService = (EditText) findViewById(R.id.psychicEditService);
        psychicEditPhoneNumber = (EditText) findViewById(R.id.psychicEditPhoneNumber);
        psychicEditAbout = (EditText) findViewById(R.id.psychicEditAbout);
        psychicEditAverageTime = (EditText) findViewById(R.id.psychicEditAverageTime);

        psychicEditProfilePicture = (ImageView) findViewById(R.id.psychicEditProfilePicture);

        back = (Button) findViewById(R.id.geri);
        psychicEditSave = (Button) findViewById(R.id.psychicEditSave);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without saving, so unsaved edits are lost.
                finish();
            }
        });

        psychicEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEditInfo();
            }
        });

        // Runs last, after every view field is bound, because its callback writes into those
        // fields.
        getPsychicEditInfo();
    }

    /**
     * Fetches the row again instead of keeping the one loaded earlier, then puts the six form
     * values on it. Columns it does not set, such as image, are not changed by this save.
     */
    private void saveEditInfo() {
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> userInfosQuery = ParseQuery.getQuery("UserInfos");
        // Needs a signed-in user, because the filter reads the current user's object id.
        userInfosQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        userInfosQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, com.parse.ParseException e) {
                if (e == null) {

                    // Every value is stored as a string exactly as typed, without trimming. That
                    // includes the phone number and the average reading time.
                    object.put("psychicName", psychicEditNickname.getText().toString());
                    object.put("psychicExpert", psychicEditExpert.getText().toString());
                    object.put("aboutService", psychicEditService.getText().toString());
                    object.put("aboutMe", psychicEditAbout.getText().toString());
                    object.put("phoneNumber", psychicEditPhoneNumber.getText().toString());
                    object.put("averageReading", psychicEditAverageTime.getText().toString());

                    // saveEventually can wait until the device is online. The callback, and with
                    // it the closing of the progress dialog, runs only once the save finishes.
                    object.saveEventually(new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            if (e == null) {
                                showDialog(pDialog, mContext, getString(R.string.localization_success), getString(R.string.localization_updateSubText));
                            } else {
                                showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_updateError));
                            }
                        }
                    });
                } else {
                    // If the lookup fails, showDialog closes the progress dialog and shows the error.
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_updateError));
                }
            }
        });
    }

    /**
     * Loads the current user's first UserInfos row into the form and shows the profile image. If
     * the lookup fails, the error is shown and save is turned off, so the blank form is never saved.
     */
    private void getPsychicEditInfo() {
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();
        ParseQuery<ParseObject> userInfosQuery = ParseQuery.getQuery("UserInfos");
        // Same filter as in saveEditInfo, so loading and saving work on the same first matching
        // row.
        userInfosQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        userInfosQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, com.parse.ParseException e) {
                // Closed before the error check so that both branches leave the screen usable.
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (e == null) {
                    // getString returns null for a missing column, and setText(null) leaves the
                    // field empty.
                    psychicEditNickname.setText(object.getString("psychicName"));
                    psychicEditExpert.setText(object.getString("psychicExpert"));
                    psychicEditService.setText(object.getString("aboutService"));
                    psychicEditAbout.setText(object.getString("aboutMe"));
                    psychicEditPhoneNumber.setText(object.getString("phoneNumber"));
                    psychicEditAverageTime.setText(object.getString("averageReading"));

                    // With an image file, the image is loaded from the file's URL, resized to 250
                    // by 250, centre-cropped and drawn with rounded corners and a white border.
                    // Without one, the bundled profile drawable is shown instead.
                    if (object.getParseFile("image") != null) {
                        ParseFile imageFile = object.getParseFile("image");
                        String url = imageFile.getUrl();
                        Uri imgUri = Uri.parse(url);
                        // The corner radius is 125 dp with a 3 dp white border. Because
                        // oval(false) is set, the corner radius alone shapes the image.
                        Transformation transformation = new RoundedTransformationBuilder()
                                .borderColor(Color.WHITE)
                                .borderWidthDp(3)
                                .cornerRadiusDp(125)
                                .oval(false)
                                .build();
                        Picasso.with(getApplicationContext()).load(imgUri.toString()).transform(transformation).resize(250, 250).centerCrop().into(psychicEditProfilePicture);
                    } else {
                        Picasso.with(getApplicationContext()).
                                load(R.drawable.profile)
                                .placeholder(R.drawable.profile)
                                .into(psychicEditProfilePicture);
                    }
                } else {
                    psychicEditSave.setEnabled(false);
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * Closes an optional progress dialog and then shows a one-button message that cannot be
     * cancelled. Any exception from building or showing it is logged rather than thrown.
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
}
