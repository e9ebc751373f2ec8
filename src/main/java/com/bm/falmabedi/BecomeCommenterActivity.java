/*
 * Shows the introduction screen for users who want to apply as readers, and its forward button
 * starts ReaderSecondActivity on top of it. The localization delegate is wired as on the other
 * screens, with empty locale callbacks.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

/**
 * First step of the application flow: tells what applying as a reader takes and leads to the
 * terms in ReaderSecondActivity.
 */
public class BecomeCommenterActivity extends AppCompatActivity implements OnLocaleChangedListener {

    Button next;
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
        setContentView(R.layout.activity_become_commenter);
        // An empty title keeps the action bar text blank on this screen.
        setTitle("");

        next = (Button) findViewById(R.id.ileri);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReaderSecondActivity();
            }
        });
    }

    public void openReaderSecondActivity() {
        // This activity is not finished, so back from the next step returns here.
        Intent intent = new Intent(this, ReaderSecondActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
