/*
 * Lists the titles of one section of the bundled knowledgebase.json asset, the section being the
 * array named by the "tag" intent extra. getSupportTitle reads the asset and, for each entry, adds
 * a clickable title view followed by a black divider to the titleSupport layout. Each title view
 * stores its array index as its view tag. A click passes that index as a string, together with the
 * section name, to SupportContent, which reads the same asset and shows that entry.
 */
package com.bm.falmabedi;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportTitle extends AppCompatActivity implements OnLocaleChangedListener {
    Button back;
    String tag;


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
        mContext = this;
        setContentView(R.layout.activity_support_title);
        back = (Button) findViewById(R.id.geri);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               finish();
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tag = getIntent().getStringExtra("tag");
        // The toolbar is installed as the action bar before the list is built; the options menu is
        // inflated from R.menu.main.
        getSupportTitle(tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Selecting this menu item is consumed here with no action; any other item goes to the
        // default handling.
        if (id == R.id.bakılan_fal) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("knowledgebase.json");
            // Loads the asset the same way as SupportContent: a buffer sized by available(),
            // filled by one read and decoded as UTF-8, with null returned on IOException.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    @Nullable
    @Override
    public ActionBar getActionBar() {
        // Returns the framework action bar; the toolbar set in onCreate is registered with
        // AppCompat and is reached through getSupportActionBar instead.
        return super.getActionBar();
    }

    public void getSupportTitle(final String tag) {

        try {
            LinearLayout supTitle = (LinearLayout) findViewById(R.id.titleSupport);

            supTitle.setOrientation(LinearLayout.VERTICAL);
            JSONObject obj = new JSONObject(loadJSONFromAsset());
            // A missing section name throws JSONException, which is caught below, and the layout
            // stays without added rows.
            JSONArray m_jArry = obj.getJSONArray(tag);


            // For example, an array of three entries adds six views in order: title 0, line, title
            // 1, line, title 2, line.
            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                final TextView title = new TextView(this);
                // Title text comes from "title_" plus the language's string form; a missing key
                // ends the loop with JSONException and keeps the rows already added.
                title.setText(jo_inside.getString("title_" + localizationDelegate.getLanguage(mContext).toString()));
                supTitle.addView(title);
                title.setHeight(170);
                title.setWidth(100);
                title.setTextSize(18);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setBackgroundColor(Color.WHITE);
                title.setPadding(20, 0, 0, 0);
                // The index is stored as an Integer tag so the click handler can read it back;
                // toString gives for example "1", which SupportContent parses with
                // Integer.parseInt.
                title.setTag(i);
                title.setTextColor(Color.BLACK);

                title.setClickable(true);
                final String titleTag = tag;


                title.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openSupportContent(title.getTag().toString(), titleTag);
                    }
                });

                View line = new View(this);
                supTitle.addView(line);
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
                line.setBackgroundColor(Color.BLACK);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both values travel as string extras, "tag" for the index and "titletag" for the section,
     * matching the keys SupportContent reads.
     */
    public void openSupportContent(String tag, String titletag) {
        Intent intent = new Intent(SupportTitle.this, SupportContent.class);
        intent.putExtra("tag", tag);
        intent.putExtra("titletag", titletag);

        startActivity(intent);

    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
