/*
 * Shows the review screen for one order. It first loads any review already stored for that order
 * in the Parse "Reviews" class. If one is found, its text is shown read-only and the rating
 * controls are locked; otherwise the user picks like or dislike, writes text and sends it through
 * the "sendNewReviewCloud" cloud function. isGoodReview holds the chosen rating, and
 * hasAlreadyReviewed blocks sending once a stored review is found. Going back, pressing the back
 * button or sending successfully all lead to OrdersTable opened with CLEAR_TOP.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the activity's context and lifecycle through a LocalizationActivityDelegate so resources
 * follow the app's chosen language; the two locale listener methods are left empty.
 */
public class ReviewPhysics extends AppCompatActivity implements OnLocaleChangedListener {


    Button sendReviewButton,reviewLike,reviewDislike,backButton;
    EditText reviewEditText;
    TextView reviewBadtxt,reviewGoodtxt,isReviewed;
    LinearLayout reviewGood,reviewBad;
    /**
     * isGoodReview starts true, so a review sent without touching either rating control counts as
     * good; hasAlreadyReviewed turns true only in the getReview callback when a stored review is
     * found.
     */
    Boolean isGoodReview = true,hasAlreadyReviewed=false;
    /**
     * orderID, psychicId and reviewOwner are filled from intent extras in onCreate; orderID must
     * be set before getReview runs because the query builds its pointer from it.
     */
    String reviewerName = "",orderID,psychicId,reviewOwner="";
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
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes this activity, then the intent opens OrdersTable; CLEAR_TOP
        // removes activities stacked above an existing OrdersTable instance in the task.
        super.onBackPressed();
        Intent intent = new Intent(this,OrdersTable.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is registered and started before super.onCreate so the locale is applied
        // before the layout is inflated.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_physics);
        setTitle(getString(R.string.localization_review));
        mContext = this;



        reviewEditText = (EditText) findViewById(R.id.ReviewEdittext);
        reviewLike = (Button) findViewById(R.id.reviewLike);
        reviewDislike = (Button) findViewById(R.id.reviewDislike);
        sendReviewButton = (Button) findViewById(R.id.sendReviewButton);
        backButton = (Button) findViewById(R.id.backButton);
        reviewGoodtxt = (TextView) findViewById(R.id.reviewGoodtxt);
        reviewBadtxt = (TextView) findViewById(R.id.reviewBadtxt);
        isReviewed = (TextView) findViewById(R.id.isReviewed);
        reviewGood = (LinearLayout) findViewById(R.id.reviewGood);
        reviewBad = (LinearLayout) findViewById(R.id.reviewBad);






        // Both the row layouts and the buttons inside them route to the same two actions, so
        // either tap target sets the rating.
        reviewGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeAction();
            }
        });
        reviewBad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dislikeAction();
            }
        });
        reviewLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeAction();
            }
        });
        reviewDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dislikeAction();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewPhysics.this,OrdersTable.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ReviewPhysics.this.startActivity(intent);
            }
        });
        sendReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both conditions turn false only in getReview when a stored review is found, the
                // same point where this button is hidden.
                if(reviewEditText.isFocusable()) {
                    if(!hasAlreadyReviewed) {
                        sendNewReview();
                    }
                }
            }
        });



        orderID = getIntent().getStringExtra("orderID");
        psychicId = getIntent().getStringExtra("psychicUserId");
        reviewOwner = getIntent().getStringExtra("reviewOwner");
        // The extras are read first because getReview uses orderID to find the order's review.
        getReview();
    }



    /**
     * Highlights the dislike side (dark background, white text), resets the like side to plain,
     * then records the rating; likeAction is its mirror image, so the last tap decides what is
     * sent.
     */
    private void dislikeAction() {

        reviewLike.setBackgroundResource(R.drawable.good_rates);
        reviewDislike.setBackgroundResource(R.drawable.bad_rate1);
        reviewGoodtxt.setTextColor(Color.BLACK);
        reviewBadtxt.setTextColor(Color.WHITE);
        reviewGood.setBackgroundColor(Color.WHITE);
        reviewBad.setBackgroundColor(Color.parseColor("#51274C"));
        isGoodReview=false;

    }

    private void likeAction() {
        reviewLike.setBackgroundResource(R.drawable.good_rate1);
        reviewDislike.setBackgroundResource(R.drawable.badrates);
        reviewGoodtxt.setTextColor(Color.WHITE);
        reviewBadtxt.setTextColor(Color.BLACK);
        reviewGood.setBackgroundColor(Color.parseColor("#51274C"));
        reviewBad.setBackgroundColor(Color.WHITE);
        isGoodReview=true;
    }

    public void getReview(){
        // Modal, non-cancelable progress dialog that stays up until the query callback dismisses
        // it.
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> orderQuery = ParseQuery.getQuery("Reviews");
        // Matches reviews whose "order" pointer refers to the Orders object with this id;
        // createWithoutData builds that pointer without fetching the order.
        orderQuery.whereEqualTo("order", ParseObject.createWithoutData("Orders",orderID));
        // getFirstInBackground reports an error when no row matches, so "no review yet" lands in
        // the else branch together with network or server errors, and in every case the send
        // button is shown.
        orderQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(pDialog!=null){pDialog.dismiss();}
                if(e==null){
                    sendReviewButton.setVisibility(View.GONE);
                    // A found review makes the screen read-only: the text is shown but not
                    // focusable, all four rating targets stop taking clicks, and the send button
                    // is hidden.
                    reviewEditText.setText(object.getString("review"));
                    reviewEditText.setFocusable(false);
                    reviewGood.setClickable(false);
                    reviewBad.setClickable(false);
                    reviewLike.setClickable(false);
                    reviewDislike.setClickable(false);
                    hasAlreadyReviewed=true;
                    isReviewed.setText(getString(R.string.localization_reviewedBefore));


                }else{
                    sendReviewButton.setVisibility(View.VISIBLE);

                }


            }
        });

    }



    public void sendNewReview(){
        dismissKeyboard();
        // Empty text is rejected before any network call; showDialog gets null because no progress
        // dialog exists yet.
        if(reviewEditText.getText().toString().isEmpty()){
            showDialog(null,mContext,getString(R.string.localization_error),getString(R.string.localization_emptyReviewText));
        }else{
            final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                    .title(getString(R.string.localization_loading))
                    .content(getString(R.string.localization_pleaseWait))
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();

            // The cloud function receives the rating, the typed text and the three values from the
            // intent; reviewerName is sent as an empty string.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("isGoodReview", isGoodReview);
            params.put("reviewText", reviewEditText.getText().toString());
            params.put("reviewerName", "");
            params.put("reviewOwner", reviewOwner);
            params.put("psychicId", psychicId);
            params.put("orderID", orderID);

            // Parse runs this callback on the main thread, so it can touch the dialogs directly;
            // the progress dialog is closed first whichever way the call ends.
            ParseCloud.callFunctionInBackground("sendNewReviewCloud", params, new FunctionCallback<Boolean>() {

                public void done(Boolean object, ParseException e) {
                    if(pDialog!=null){pDialog.dismiss();}
                    if(e==null){
                        // On success the user must press the single button, which calls
                        // onBackPressed; that finishes this screen and opens OrdersTable.
                        new MaterialDialog.Builder(mContext)
                                .title(getString(R.string.localization_writeSuccessReviewText))
                                .content(getString(R.string.localization_writeSuccessReviewSubText))
                                .positiveText(getString(R.string.localization_done))
                                .canceledOnTouchOutside(false)
                                .cancelable(false)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        ReviewPhysics.this.onBackPressed();
                                    }
                                })
                                .show();
                    }else{
                        // pDialog is passed so showDialog can close it before showing the error.
                        showDialog(pDialog, mContext,getString(R.string.localization_error),getString(R.string.localization_unknownReviewSendError));
                    }
                }
            });
        }
    }


    public void dismissKeyboard() {
        // getCurrentFocus returns null when no view has focus; then there is no window token to
        // hide the keyboard from, so nothing is done.
        View view = ReviewPhysics.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) ReviewPhysics.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Closes the given progress dialog if there is one, then shows a non-cancelable dialog with a
     * single button; the mContext parameter shadows the field. An exception from building or
     * showing the dialog is only logged under the "there is error" tag, and the user then sees no
     * message.
     */
    public void showDialog(MaterialDialog pDialog,Context mContext,String dialogTitle, String dialogContent){
        if(pDialog!=null){pDialog.dismiss();}

        try{
            new MaterialDialog.Builder(mContext)
                    .title(dialogTitle)
                    .content(dialogContent)
                    .positiveText(getString(R.string.localization_done))
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        }catch(Exception e){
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
