/*
 * Shows one entry of the bundled knowledgebase.json asset. The "titletag" extra names an array in
 * the file's top-level object, and the "tag" extra is the index of the entry in that array.
 * getSupportContent reads the whole asset through loadJSONFromAsset and picks the entry. It then
 * adds a title view, a 5-pixel black divider and a content view to the layout, each text taken
 * from a key suffixed with the current language. SupportTitle starts this screen with those two
 * extras.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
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

public class SupportContent extends AppCompatActivity implements OnLocaleChangedListener {
    Button back;
    String tag;
    String titletag;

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
        setContentView(R.layout.activity_support_content);
        back = (Button) findViewById(R.id.geri);
        // The action bar title is left empty; the entry's own title is drawn inside the layout
        // instead.
        setTitle("");
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        tag = getIntent().getStringExtra("tag");
        titletag = getIntent().getStringExtra("titletag");
        // tag must hold an integer index in string form, as SupportTitle supplies it.
        getSupportContent(tag, titletag);
    }

    public void getSupportContent(String tag, String titletag) {

        try {
            LinearLayout supContent = (LinearLayout) findViewById(R.id.activity_support_content);
            supContent.setOrientation(LinearLayout.VERTICAL);
            JSONObject obj = new JSONObject(loadJSONFromAsset());
            // A missing array name or an out-of-range index throws JSONException, which is caught
            // below and leaves the layout without the added views; a tag that is not a number
            // throws NumberFormatException, which this catch does not handle.
            JSONArray m_jArry = obj.getJSONArray(titletag);


            // For example, tag "2" picks the third object of the array.
            JSONObject jo_inside = m_jArry.getJSONObject(Integer.parseInt(tag));

            TextView title = new TextView(this);
            // The key is "title_" plus the language's string form, for example "title_en"; a
            // missing key throws JSONException before any view is added.
            title.setText(jo_inside.getString("title_" + localizationDelegate.getLanguage(mContext).toString()));
            supContent.addView(title);
            title.setHeight(170);
            title.setWidth(100);
            title.setTextSize(18);
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setBackgroundColor(Color.WHITE);
            title.setPadding(20, 0, 0, 0);


            View line = new View(this);
            supContent.addView(line);
            // MATCH_PARENT width with a height of 5 pixels draws a full-width separator line.
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
            line.setBackgroundColor(Color.BLACK);


            TextView content = new TextView(this);
            content.setText(jo_inside.getString("content_" + localizationDelegate.getLanguage(mContext).toString()));
            supContent.addView(content);
            content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.setTextColor(Color.BLACK);
            content.setTextSize(18);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            content.setPadding(20, 0, 0, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("knowledgebase.json");
            // available() sizes the buffer to the asset's readable length, a single read fills it,
            // and the bytes are decoded as UTF-8; on IOException the method returns null.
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

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
