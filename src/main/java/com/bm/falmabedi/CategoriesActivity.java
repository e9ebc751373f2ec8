/*
 * Builds the category list in code: for each index it creates a text row with the name and icon at
 * that index, followed by a black divider, and tags the row with that index. A tap reads the tag
 * back, and openCategory passes it on as the category extra. The names and icons are two parallel
 * arrays, so an entry added to one needs a matching entry at the same index in the other.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

/**
 * Lists the 12 reading categories; tapping one opens CategoryUserListing with its id (0 to 11) as
 * the "category" extra.
 */
public class CategoriesActivity extends AppCompatActivity implements OnLocaleChangedListener {
    Button back;
    private Context mContext;
    /**
     * Icons in category id order, the same as PsychicProfile's categoriesImages.
     */
    int[] categoriesImages = {R.drawable.cup, R.drawable.heart, R.drawable.tarotreading, R.drawable.sleep, R.drawable.horoscopereading, R.drawable.futurereading, R.drawable.eyefortune, R.drawable.fairyreading, R.drawable.numbersreading, R.drawable.palmreading, R.drawable.cardorder, R.drawable.generalorder};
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
        setContentView(R.layout.activity_categories);
        back = (Button) findViewById(R.id.geri);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.drawer_category));

        // Names in category id order, the same as CategoryUserListing's categoriesNames.
        final String[] categoriesNames = new String[]{getString(R.string.localization_coffeeCupReading),
                getString(R.string.localization_katinaReading),
                getString(R.string.localization_tarotReading),
                getString(R.string.localization_dreamInterpretation),
                getString(R.string.localization_astrologicalReading),
                getString(R.string.localization_starSignReading),
                getString(R.string.localization_clairvoyance),
                getString(R.string.localization_fairyTarot),
                getString(R.string.localization_numerology),
                getString(R.string.localization_runeReading),
                getString(R.string.localization_playingCardReading),
                getString(R.string.localization_generalReading)};

        LinearLayout categoriesLayout = (LinearLayout) findViewById(R.id.categoriesLayout);
        // The loop runs over categoriesNames, so categoriesImages must be at least as long; a
        // shorter icon array would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < categoriesNames.length; i++) {
            final TextView category = new TextView(this);
            category.setText(categoriesNames[i]);
            // The icon goes to the left of the text; 0 for the other three positions means no
            // drawable there.
            category.setCompoundDrawablesWithIntrinsicBounds(categoriesImages[i], 0, 0, 0);
            category.setCompoundDrawablePadding(20);
            // Height, padding and the divider thickness are raw pixels, not dp, so they look
            // smaller on denser screens.
            category.setHeight(170);
            category.setTextSize(18);
            category.setGravity(Gravity.CENTER_VERTICAL);
            category.setBackgroundColor(Color.WHITE);
            category.setTextColor(Color.BLACK);
            category.setPadding(20, 0, 0, 0);
            // The row's position is its category id.
            category.setTag(i);
            category.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag holds the row's own index, so the fourth row, tagged 3, opens
                    // category 3, dream interpretation.
                    openCategory((Integer) category.getTag());
                }
            });
            categoriesLayout.addView(category);

            View line = new View(this);
            categoriesLayout.addView(line);
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
            line.setBackgroundColor(Color.BLACK);
        }
    }

    public void openCategory(int category) {
        // The id travels as an int extra, so the receiving screen has to read it as an int.
        Intent intent = new Intent(CategoriesActivity.this, CategoryUserListing.class);
        intent.putExtra("category", category);
        startActivity(intent);
    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
