/*
 * Shows one settings text (about, terms of use or privacy policy), chosen by the "tag" intent
 * extra, in the current language. getSettings sets the title and shows a progress dialog. It then
 * fetches from the Parse "Settings" class the first row that has a column named tag, underscore
 * and language, and writes that column's value into settingsInfoText. The progress dialog is kept
 * in a field so both the query callback and onDestroy can close it.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class SettingsReading extends AppCompatActivity implements OnLocaleChangedListener {
    Button back;
    TextView settingsInfoText;
    private Context mContext;
    /**
     * The loading dialog of getSettings, closed at destroy if the query has not answered by then.
     */
    private MaterialDialog pDialog;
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
        if(pDialog!=null){pDialog.dismiss();}
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_reading);
        mContext = this;
        back=(Button) findViewById(R.id.geri);
        settingsInfoText=(TextView) findViewById(R.id.settingsInfoText);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // finish returns to the previous activity in the stack rather than starting a new
               // one.
               finish();
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSettings calls equals on this value, so the extra must be present.
        String tag=getIntent().getStringExtra("tag");
        getSettings(tag);
    }

    private void getSettings(final String tag) {
        // Only the three known tags set a title; any other value keeps the current title but still
        // runs the query.
        if(tag.equals("about")){
            setTitle(getString(R.string.localization_about));
        }else if(tag.equals("usage")){
            setTitle(getString(R.string.localization_termsOfUse));
        }else  if(tag.equals("privacy")){
            setTitle(getString(R.string.localization_privacyPolicy));
        }

        // Modal and non-cancelable, so the user waits until the callback or onDestroy closes it.
        pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();
        ParseQuery<ParseObject> query = null;
        query = ParseQuery.getQuery("Settings");
        // The column name joins tag and language; for example, tag "about" with a language whose
        // string form is "en" gives "about_en". whereExists keeps only rows where that column is
        // set, and the callback reads the same name back.
        query.whereExists(tag+"_"+localizationDelegate.getLanguage(mContext).toString());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // On error, including no matching row, the dialog closes and the text view shows
                // the error.
                if(pDialog!=null){pDialog.dismiss();}
                if(e == null){
                    settingsInfoText.setText(object.getString(tag+"_"+localizationDelegate.getLanguage(mContext).toString()));
                }else{
                    settingsInfoText.setText(getString(R.string.localization_unexpectedError));
                }
            }
        });

    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

}
