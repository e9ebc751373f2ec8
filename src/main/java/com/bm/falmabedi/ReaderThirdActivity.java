/*
 * Collects a reader applicant's name, field of expertise and photo on one screen. Tapping the
 * photo starts the image picker, whose result comes back through onActivityResult and is loaded by
 * Glide into that same ImageView. The next button checks the three inputs in order, and only when
 * all pass does it pack them into an Intent for ReaderFourthActivity. A
 * LocalizationActivityDelegate is wired into attachBaseContext, onCreate and onResume so the
 * screen follows the app's chosen locale.
 */
package com.bm.falmabedi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.ByteArrayOutputStream;

/**
 * Third step of the application flow: the reader's name, expertise and photo, handed on to
 * ReaderFourthActivity. The photo stays empty until one is picked.
 */
public class ReaderThirdActivity extends AppCompatActivity implements OnLocaleChangedListener {

    Button back, next;
    EditText apply_psychicName, apply_psychicExpert;
    ImageView apply_psychicImage;
    private Context mContext;
    /**
     * Built as a field initialiser because attachBaseContext runs before onCreate and already
     * needs the delegate to wrap the base context.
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
        // The delegate is registered and told of creation before super.onCreate and
        // setContentView, so its locale handling runs ahead of inflating the layout.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_third);
        setTitle("");
        // Kept so the anonymous listeners below can reach the activity as a Context and, cast
        // back, as the Activity the picker needs.
        mContext = this;

        back = (Button) findViewById(R.id.geri);
        next = (Button) findViewById(R.id.ileri);
        apply_psychicName = (EditText) findViewById(R.id.apply_psychicName);
        apply_psychicExpert = (EditText) findViewById(R.id.apply_psychicExpert);
        apply_psychicImage = (ImageView) findViewById(R.id.apply_psychicImage);

        apply_psychicImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // single() limits the pick to one image. The chosen image arrives later in
                // onActivityResult, not here.
                ImagePicker.create((Activity) mContext)
                        .single()
                        .start();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReaderSecondActivity();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in the order name, expertise, photo and stop at the first
                // failure, so one tap shows at most one error dialog.
                if (apply_psychicName.getText().toString().equals("")) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                } else if (apply_psychicExpert.getText().toString().equals("")) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorPsychicExpert));
                } else if (apply_psychicImage.getDrawable() == null) {
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorPsychicPhoto));
                } else {
                    openReaderFourthActivity();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // shouldHandle picks out the picker's own result, so other results go straight on to
        // super; a null image leaves the current photo as it was.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image image = ImagePicker.getFirstImageOrNull(data);
            if (image != null) {
                // Glide sets the drawable when its load finishes, not when this call returns.
                Glide.with(mContext).load(image.getPath()).into(apply_psychicImage);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes this step, which brings back the previous one as it was left.
     */
    public void openReaderSecondActivity() {
        finish();
    }

    /**
     * These keys must match the ones ReaderFourthActivity.getVariablesFromThird reads. The photo
     * goes on as PNG bytes of the picture shown.
     */
    public void openReaderFourthActivity() {
        // The cast needs a BitmapDrawable in the view; within this class the method is reached
        // only after the next-button handler has seen a non-null drawable.
        Bitmap bitmap = ((BitmapDrawable) apply_psychicImage.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change it. The whole encoded
        // picture travels as an Intent extra, and its size grows with the picture.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        Intent intent = new Intent(this, ReaderFourthActivity.class);
        intent.putExtra("psychicName", apply_psychicName.getText().toString());
        intent.putExtra("psychicExpert", apply_psychicExpert.getText().toString());
        intent.putExtra("psychicImage", stream.toByteArray());
        startActivity(intent);
    }

    /**
     * Dismisses pDialog first when one is given, then shows a modal message with a single done
     * button; tapping outside or pressing back cannot close it. Any exception from building or
     * showing the dialog is logged and dropped, and no dialog appears. Every caller in this class
     * passes a null pDialog.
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
     * No extra work is done before or after a locale change.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
