/*
 * Category step of the application form. It passes along the name, expert text and image bytes
 * from the previous step, lets the user toggle any of twelve category buttons, and forwards
 * everything plus the selected indices to ReaderFifthActivity. Each button i flips index i in
 * psychicCategories and the visibility of its matching tick image. Only the paired calls in each
 * listener keep the list and the ticks in step. Next is refused with an error dialog while no
 * category is selected.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

import java.util.ArrayList;

public class ReaderFourthActivity extends AppCompatActivity implements OnLocaleChangedListener {

    Button back, next;
    Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, button10, button11;
    /**
     * Holds the selected indices 0–11 in tap order, each at most once. For example, tapping 3, 7,
     * 3 leaves [7].
     */
    ArrayList<Integer> psychicCategories = new ArrayList<Integer>();
    private Context mContext;
    String psychicName;
    String psychicExpert;
    byte[] psychicImage;
    /**
     * Created when the field is initialised, so it is ready when attachBaseContext runs before
     * onCreate.
     */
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
        // Delegate setup comes before super.onCreate and setContentView, so the layout inflates
        // under the delegate's locale.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_fourth);
        setTitle("");
        mContext = this;

        // Only three extras arrive here; the categories are chosen on this screen.
        getVariablesFromThird();

        back = (Button) findViewById(R.id.geri);
        next = (Button) findViewById(R.id.ileri);

        button0 = (Button) findViewById(R.id.apply_category0);
        button1 = (Button) findViewById(R.id.apply_category1);
        button2 = (Button) findViewById(R.id.apply_category2);
        button3 = (Button) findViewById(R.id.apply_category3);
        button4 = (Button) findViewById(R.id.apply_category4);
        button5 = (Button) findViewById(R.id.apply_category5);
        button6 = (Button) findViewById(R.id.apply_category6);
        button7 = (Button) findViewById(R.id.apply_category7);
        button8 = (Button) findViewById(R.id.apply_category8);
        button9 = (Button) findViewById(R.id.apply_category9);
        button10 = (Button) findViewById(R.id.apply_category10);
        button11 = (Button) findViewById(R.id.apply_category11);

        // Tick ids are 1-based (check_1 to check_12), while button ids and indices are 0-based, so
        // tickN pairs with buttonN and index N.
        final ImageView tick0 = (ImageView) findViewById(R.id.check_1);
        final ImageView tick1 = (ImageView) findViewById(R.id.check_2);
        final ImageView tick2 = (ImageView) findViewById(R.id.check_3);
        final ImageView tick3 = (ImageView) findViewById(R.id.check_4);
        final ImageView tick4 = (ImageView) findViewById(R.id.check_5);
        final ImageView tick5 = (ImageView) findViewById(R.id.check_6);
        final ImageView tick6 = (ImageView) findViewById(R.id.check_7);
        final ImageView tick7 = (ImageView) findViewById(R.id.check_8);
        final ImageView tick8 = (ImageView) findViewById(R.id.check_9);
        final ImageView tick9 = (ImageView) findViewById(R.id.check_10);
        final ImageView tick10 = (ImageView) findViewById(R.id.check_11);
        final ImageView tick11 = (ImageView) findViewById(R.id.check_12);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReaderThirdActivity();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list means no category is toggled on, so the user stays here and sees
                // an error.
                if (psychicCategories.size() == 0) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_select1Category));
                } else {
                    openReaderFifthActivity();
                }
            }
        });

        // Every listener below follows the same pattern: it flips its own index in the list, then
        // flips its own tick. Each tap therefore changes the list and the tick together.
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(0);
                toggleTick(tick0);
            }
        });
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(1);
                toggleTick(tick1);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(2);
                toggleTick(tick2);
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(3);
                toggleTick(tick3);
            }
        });
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(4);
                toggleTick(tick4);
            }
        });
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(5);
                toggleTick(tick5);
            }
        });
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(6);
                toggleTick(tick6);
            }
        });
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(7);
                toggleTick(tick7);
            }
        });
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(8);
                toggleTick(tick8);
            }
        });
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(9);
                toggleTick(tick9);
            }
        });
        button10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(10);
                toggleTick(tick10);
            }
        });
        button11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeArray(11);
                toggleTick(tick11);
            }
        });
    }

    /**
     * Switches between VISIBLE and GONE. A tick in any other state, such as INVISIBLE, is left as
     * it is, and the list and tick would then fall out of step.
     */
    private void toggleTick(ImageView tick) {
        int vis = tick.getVisibility();
        if (vis == View.VISIBLE) {
            tick.setVisibility(View.GONE);
        } else if (vis == View.GONE) {
            tick.setVisibility(View.VISIBLE);
        }
    }

    // Boxed parameter so remove() drops the value, not the element at that index
    private void changeArray(Integer tag) {
        // contains and remove compare by Integer equality, so the same index is added on one tap
        // and removed on the next.
        if (psychicCategories.contains(tag)) {
            psychicCategories.remove(tag);
        } else {
            psychicCategories.add(tag);
        }
    }

    /**
     * The keys match those that ReaderFifthActivity reads later; any missing extra is null and is
     * forwarded as null.
     */
    private void getVariablesFromThird() {
        psychicName = getIntent().getStringExtra("psychicName");
        psychicExpert = getIntent().getStringExtra("psychicExpert");
        psychicImage = getIntent().getByteArrayExtra("psychicImage");
    }

    /**
     * Closes this step, which brings back the previous one as it was left. The current selection
     * is not carried back.
     */
    public void openReaderThirdActivity() {
        finish();
    }

    /**
     * This activity is not finished, so it stays on the back stack and returning from the next
     * step finds the selection intact. Each tap on Next starts a new instance of the next step
     * with the current selection.
     */
    public void openReaderFifthActivity() {
        Intent intent = new Intent(this, ReaderFifthActivity.class);
        intent.putExtra("psychicName", psychicName);
        intent.putExtra("psychicExpert", psychicExpert);
        intent.putExtra("psychicImage", psychicImage);
        intent.putExtra("psychicCategories", psychicCategories);
        startActivity(intent);
    }

    /**
     * Dismisses the optional progress dialog, then shows a single-button dialog that cannot be
     * cancelled. Any exception from building or showing it is logged at debug level and not
     * rethrown. The mContext parameter shadows the field.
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
