/*
 * Reads knowledgebase.json from the assets and turns each top-level key into a tappable row
 * followed by a divider; a tap opens SupportTitle with the key as the tag extra. Row text comes
 * from a resource name built from the key at run time, so every key needs a matching string
 * resource.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the support topics, the array keys of knowledgebase.json, each under its string
 * localization_support_<key>. Tapping a topic opens SupportTitle for that key.
 */
public class ContactActivity extends AppCompatActivity implements OnLocaleChangedListener {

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
        setContentView(R.layout.activity_contact);
        setTitle(getString(R.string.drawer_contact));
        getSupportTopics();
    }

    public void getSupportTopics() {
        try {
            LinearLayout supTopics = (LinearLayout) findViewById(R.id.topicSupport);
            // Only the top-level keys are read here; their values are not used on this screen.
            Iterator<String> keys = new JSONObject(loadJSONFromAsset()).keys();

            while (keys.hasNext()) {
                // tag is final, so each row's click listener captures its own key.
                final String tag = keys.next();
                TextView topic = new TextView(this);
                // getIdentifier looks the string up by name, so a key k gives
                // localization_support_k, and the int it returns is passed to setText as a
                // resource id.
                topic.setText(getResources().getIdentifier("localization_support_" + tag, "string", getPackageName()));
                supTopics.addView(topic);
                topic.setHeight(170);
                topic.setTextSize(18);
                topic.setGravity(Gravity.CENTER_VERTICAL);
                topic.setBackgroundColor(Color.WHITE);
                topic.setPadding(20, 0, 0, 0);
                topic.setTextColor(Color.BLACK);
                topic.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openSupportTitle(tag);
                    }
                });

                View line = new View(this);
                supTopics.addView(line);
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
                line.setBackgroundColor(Color.BLACK);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("knowledgebase.json");
            // available() is taken as the whole file size, and a single read fills the buffer
            // before the bytes are decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Returns null when the asset cannot be opened or read.
            return null;
        }
        return json;
    }

    public void openSupportTitle(String tag) {
        Intent intent = new Intent(this, SupportTitle.class);
        intent.putExtra("tag", tag);
        startActivity(intent);
    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
