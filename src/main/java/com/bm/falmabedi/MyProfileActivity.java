/*
 * Loads the user's UserInfos row behind a blocking progress dialog, fills the fields from it and
 * keeps the row in userInfos, which saving then edits and writes back. Saving does nothing until
 * that load has succeeded. The other buttons open the reader panel, the settings texts chosen by
 * view tag, or log out into a fresh login task. Both network steps use the same non-cancelable
 * progress dialog, which is dismissed before the result shows.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * The current user's profile: name and surname (editable), e-mail and credit, the settings texts,
 * the reader panel for readers (userAuth 1) and logging out.
 */
public class MyProfileActivity extends AppCompatActivity implements OnLocaleChangedListener {

    /**
     * Only name and surname are saved back; e-mail and credit are shown read-only.
     */
    EditText profileName, profileSurname;
    TextView profileEmail, profileCredit;
    /**
     * readerPanel is only ever made visible here, in getProfileInfo for readers, so its hidden
     * starting state comes from the layout.
     */
    Button profileSave, readerPanel, about, usage, privacy, logout;
    /**
     * The user's UserInfos row once loaded; the edited name and surname are saved into it.
     */
    ParseObject userInfos;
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
        setContentView(R.layout.activity_my_profile);
        setTitle(getString(R.string.localization_myProfile));
        mContext = this;

        profileName = (EditText) findViewById(R.id.profileName);
        profileSurname = (EditText) findViewById(R.id.profileSurname);
        profileEmail = (TextView) findViewById(R.id.profileEmail);
        profileCredit = (TextView) findViewById(R.id.profileCredit);
        profileSave = (Button) findViewById(R.id.profileSave);
        readerPanel = (Button) findViewById(R.id.readerPanel);
        about = (Button) findViewById(R.id.about);
        usage = (Button) findViewById(R.id.usage);
        privacy = (Button) findViewById(R.id.privacy);
        logout = (Button) findViewById(R.id.logout);

        profileSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfileInfo();
            }
        });
        readerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, AdminTable.class);
                startActivity(intent);
            }
        });
        // The about, terms and privacy buttons carry SettingsReading's tag ("about", "usage",
        // "privacy") as their view tag.
        View.OnClickListener openSettings = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, SettingsReading.class);
                intent.putExtra("tag", (String) v.getTag());
                startActivity(intent);
            }
        };
        about.setOnClickListener(openSettings);
        usage.setOnClickListener(openSettings);
        privacy.setOnClickListener(openSettings);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is cleared before LoginActivity starts; NEW_TASK with CLEAR_TASK
                // removes every activity of the task, so Back cannot return to a screen of the
                // logged-out user.
                ParseUser.logOut();
                Intent intent = new Intent(MyProfileActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        // Loaded once at creation, not on resume, so credit changed elsewhere shows only when the
        // screen is opened again.
        getProfileInfo();
    }

    private void getProfileInfo() {
        // Not cancelable and not dismissed by touch, so the screen is blocked until the query
        // answers; the callback dismisses it on success and failure alike.
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        // Taken from the cached user, so it shows before the query returns.
        profileEmail.setText(ParseUser.getCurrentUser().getString("email"));

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // On failure userInfos stays null and the fields stay empty, which makes the save
                // button do nothing.
                if (e == null) {
                    userInfos = object;
                    profileName.setText(object.getString("name"));
                    profileSurname.setText(object.getString("surname"));
                    // With totalCredit 15 this shows the localized label, a space, then "15";
                    // getInt gives 0 when the field is missing.
                    profileCredit.setText(getString(R.string.localization_myCredit) + " " + object.getInt("totalCredit"));
                    // Only readers get the way to their reader panel.
                    if (object.getInt("userAuth") == 1) {
                        readerPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void saveProfileInfo() {
        // Without the loaded row there is nothing to write into.
        if (userInfos == null) {
            return;
        }
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        // The texts are stored as typed, empty strings included; the row keeps them locally even
        // if the save then fails.
        userInfos.put("name", profileName.getText().toString());
        userInfos.put("surname", profileSurname.getText().toString());
        userInfos.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Success and failure both go through showDialog, which first closes the
                    // progress dialog.
                    showDialog(pDialog, mContext, getString(R.string.localization_success), getString(R.string.localization_updateSubText));
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_updateError));
                }
            }
        });
    }

    /**
     * The mContext parameter hides the field of the same name; callers pass that field.
     */
    public void showDialog(MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        // Showing a dialog can throw, for instance once the activity is gone; such an error is
        // only logged.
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
