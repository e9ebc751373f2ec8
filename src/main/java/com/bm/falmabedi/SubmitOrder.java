package com.bm.falmabedi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.ConfigCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the locale callbacks so the localization delegate can register this activity as its
 * listener; both callbacks have empty bodies.
 */
public class SubmitOrder extends AppCompatActivity implements OnLocaleChangedListener {
    /**
     * Created as a field initializer because attachBaseContext runs after construction but before
     * onCreate, and it already needs the delegate.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through the delegate, so resource lookups, including every
        // getString call in this activity, resolve in the locale the delegate manages.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes each resume to the delegate, which the library uses to react to a locale that
        // changed while this screen was hidden.
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }


    /**
     * Per-category prices, indexed the same way as categoriesNames (0 is coffee cup, 11 is general
     * reading). Every entry stays 0 until getCategoryPrices fills them from category1Price through
     * category12Price. A price of 0 makes changeUserInfo refuse the order, and sendNewOrder then
     * records a psychicEarning of 0.
     */
    int[] categoriesPrices = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Header icons in the same index order as categoriesPrices and categoriesNames; onCreate picks
     * one with selectedCategory.
     */
    int[] categoriesImages = {
            R.drawable.cup,
            R.drawable.heart,
            R.drawable.tarotreading,
            R.drawable.sleep,
            R.drawable.horoscopereading,
            R.drawable.futurereading,
            R.drawable.eyefortune,
            R.drawable.fairyreading,
            R.drawable.numbersreading,
            R.drawable.palmreading,
            R.drawable.cardorder,
            R.drawable.generalorder};

    Button back;
    ImageButton FaceImageButton;
    Button orderShare;
    Button orderresult;
    TextView facePhoto;
    ImageView physicimg;
    ImageView catimg;
    TextView glasstext;
    TextView glassundertext;
    TextView physicname;
    TextView catname;
    TextView yourname;
    TextView yourmothername;
    TextView birth;
    Button moreButton;
    Button poolButton;
    Button takeFromPoolButton;
    TextView q1;
    TextView q2;
    TextView q3;
    TextView yourbirth;
    TextView orderbirth;
    TextView whendream;
    TextView whatdream;
    Switch switch_controller;
    Button ordersend;

    LinearLayout index0;
    LinearLayout index1;
    LinearLayout index2;
    LinearLayout index3;
    LinearLayout index4;
    LinearLayout index5;
    LinearLayout index6;
    LinearLayout index7;
    LinearLayout index8;
    LinearLayout indexQ2;
    LinearLayout indexQ3;
    ImageButton img1;
    ImageButton img2;
    ImageButton img3;
    ImageButton img4;
    ImageButton imgMain;

    LinearLayout indexRelationship;
    LinearLayout questionCategoryLinear;
    TextView indexRelationshipText;
    TextView questionCategoryText;
    private Context mContext;

    EditText orderq1;
    EditText orderq2;
    EditText orderq3;
    EditText ordername;
    EditText ordermothername;
    TextView orderwhendream;
    EditText orderwhatdream;

    Button psychicReview;

    /**
     * Saved as the order's sleepTime: 0 while the day/night switch is checked (night) and 1 while
     * it is unchecked (day). getOrderInfo maps a stored 1 back to unchecked and any other value to
     * checked.
     */
    Integer sleepTime = 0;
    /**
     * Counts the order images whose download getOrderInfo has started. didDownloadImage counts the
     * successful Picasso loads that report back through hideLoadingProgress; failed loads are not
     * counted.
     */
    Integer willDownloadImage = 0;
    Integer didDownloadImage = 0;
    /**
     * Category index read from the intent, defaulting to 0. It indexes categoriesNames,
     * categoriesImages, categoriesPrices and the notification strings, so any value outside 0 to
     * 11 throws an ArrayIndexOutOfBoundsException at its first use in onCreate.
     */
    Integer selectedCategory;

    /**
     * Percentage of the price written to the order as psychicEarning. It is 30 until the
     * ParseConfig fetch in onCreate succeeds and replaces it.
     */
    Integer earningPercentage = 30;
    /**
     * Row index chosen in the relationship picker and saved on the order. getOrderInfo reads it
     * back as an index into allRelatioships, so the order of that list is part of the stored data.
     */
    Integer relationshipStatus = 0;
    /**
     * Row index chosen in the question category picker, saved and read back the same way as
     * relationshipStatus, against allQuestionCategories.
     */
    Integer questionCategory = 0;
    /**
     * Copied from the loaded order in getOrderInfo and read later in the nested user query, where
     * it decides whether askReview is shown.
     */
    Boolean isReaded;
    /**
     * Flipped by poolButton and saved as poolAvailable on a new order; it starts false.
     */
    Boolean isPoolAvailable = false;

    private ArrayList<String> allRelatioships;
    private ArrayList<String> allQuestionCategories;

    /**
     * Customer id from the intent. It is saved as the order's userId and used by changeUserInfo to
     * find the UserInfos row whose credit is charged.
     */
    String myUserId;
    /**
     * Psychic id from the intent, used straight away by getCategoryPrices and getPsychicImage.
     * getOrderInfo later overwrites it with the order's psychicId, and that value is what the
     * chat, management and ReviewPhysics screens receive.
     */
    String psychicUserId;
    /**
     * Null means a new order is being composed. Any value switches the screen to read-only viewing
     * of that Orders object, which changes what the photo taps, the birthday row and the action
     * buttons do.
     */
    String orderID;
    String orderGivenUserId;
    String profileName;
    /**
     * Saved as the order's birthday in dd/MM/yyyy form. setBirthday overwrites it; if the user
     * never picks a date, the initial value is sent. calculateSign reads the day and month from
     * fixed character positions of this format.
     */
    String birthday = "18/03/1991";
    /**
     * Intent flag that gates both the chat screen and sharing; false when the extra is absent.
     */
    Boolean canGoToChat;
    Boolean canAskOneMoreQuestion = false;
    Boolean isCompleted;
    /**
     * When true, both the hardware back key and the on-screen back button lead to OrdersTable.
     */
    Boolean isComeFromOrdersTable = false;
    /**
     * Intent flag. For a user whose userAuth is 1, getUserAuth uses it to swap the management
     * button for the take-from-pool button.
     */
    Boolean isPool = false;

    /**
     * Which slot the next picker result fills: 1 to 4 are the cup photos img1 to img4, and 5 is
     * the face photo. Each slot's click listener sets it just before starting the picker, and
     * onActivityResult reads it.
     */
    Integer whichPhotoSelected = 1;


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen first. The intent then brings OrdersTable
        // forward, and FLAG_ACTIVITY_CLEAR_TOP closes the activities above an OrdersTable already
        // in the task instead of stacking another copy on top.
        if (isComeFromOrdersTable) {
            super.onBackPressed();
            Intent it = new Intent(this, OrdersTable.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the localization delegate before super.onCreate
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_order);
        setTitle("");
        // Kept so that listeners and Parse callbacks, where this refers to an anonymous class, can
        // still reach the activity as a Context.
        mContext = this;

        // Relationship labels listed in the order of their stored relationshipStatus indexes;
        // inserting or reordering entries changes how saved orders are displayed. The anonymous
        // subclass initializer calls getString after attachBaseContext, so the labels use the
        // delegate's locale.
        allRelatioships = new ArrayList<String>() {{
            add(getString(R.string.localization_inRelationship));
            add(getString(R.string.localization_single));
            add(getString(R.string.localization_married));
            add(getString(R.string.localization_divorced));
            add(getString(R.string.localization_livingSeperatly));
            add(getString(R.string.localization_justSeperated));
            add(getString(R.string.localization_platonic));
            add(getString(R.string.localization_flirting));
            add(getString(R.string.localization_engaged));
            add(getString(R.string.localization_widow));

        }};
        // Question category labels. Their positions are stored as questionCategory, so the order
        // matters here just as it does for the relationship list.
        allQuestionCategories = new ArrayList<String>() {{
            add(getString(R.string.localization_love));
            add(getString(R.string.localization_work));
            add(getString(R.string.localization_health));
            add(getString(R.string.localization_other));
        }};

        // Fetches the remote config in the background. On failure earningPercentage keeps its
        // default, and an order sent before the fetch returns uses whichever value is current at
        // that moment.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e == null) {
                    earningPercentage = config.getInt("earningPercentage");
                }
            }
        });

        // Binds every view the later code touches. Several of these TextViews are labels that
        // getOrderInfo rewrites with stored data.
        physicimg = (ImageView) findViewById(R.id.physicimg);
        catimg = (ImageView) findViewById(R.id.catimg);
        physicname = (TextView) findViewById(R.id.physicname);
        catname = (TextView) findViewById(R.id.catname);
        facePhoto = (TextView) findViewById(R.id.facePhoto);
        glasstext = (TextView) findViewById(R.id.bardakfotografi);
        glassundertext = (TextView) findViewById(R.id.bardakaltfotografi);
        yourname = (TextView) findViewById(R.id.name);
        yourmothername = (TextView) findViewById(R.id.mothername);
        // birth and yourbirth are bound to the same view id; getOrderInfo writes the star sign
        // label through birth.
        birth = (TextView) findViewById(R.id.birth);
        yourbirth = (TextView) findViewById(R.id.birth);
        orderbirth = (TextView) findViewById(R.id.orderbirth);
        whendream = (TextView) findViewById(R.id.whendream);
        whatdream = (TextView) findViewById(R.id.whatdream);
        q1 = (TextView) findViewById(R.id.q1);
        q2 = (TextView) findViewById(R.id.q2);
        q3 = (TextView) findViewById(R.id.q3);
        indexRelationshipText = (TextView) findViewById(R.id.indexRelationshipText);
        questionCategoryText = (TextView) findViewById(R.id.questionCategoryText);

        // FaceImageButton and img1 to img4 hold the order photos. imgMain is used only as the
        // reference drawable that marks a photo slot as still empty.
        FaceImageButton = (ImageButton) findViewById(R.id.FaceImageView);
        img1 = (ImageButton) findViewById(R.id.ImageView1);
        img2 = (ImageButton) findViewById(R.id.ImageView2);
        img3 = (ImageButton) findViewById(R.id.ImageView3);
        img4 = (ImageButton) findViewById(R.id.ImageView4);
        imgMain = (ImageButton) findViewById(R.id.ImageViewMain);

        questionCategoryLinear = (LinearLayout) findViewById(R.id.questionCategory);
        indexRelationship = (LinearLayout) findViewById(R.id.indexRelationship);
        ordername = (EditText) findViewById(R.id.ordername);
        ordermothername = (EditText) findViewById(R.id.ordermothername);
        orderwhendream = (TextView) findViewById(R.id.orderwhendream);
        orderwhatdream = (EditText) findViewById(R.id.orderwhatdream);
        orderq1 = (EditText) findViewById(R.id.orderq1);
        orderq2 = (EditText) findViewById(R.id.orderq2);
        orderq3 = (EditText) findViewById(R.id.orderq3);
        ordersend = (Button) findViewById(R.id.ordersend);
        orderresult = (Button) findViewById(R.id.orderresult);
        psychicReview = (Button) findViewById(R.id.psychicReview);
        orderShare = (Button) findViewById(R.id.orderShare);
        back = (Button) findViewById(R.id.geri);

        moreButton = (Button) findViewById(R.id.moreButton);
        poolButton = (Button) findViewById(R.id.poolButton);
        takeFromPoolButton = (Button) findViewById(R.id.takeFromPoolButton);

        index0 = (LinearLayout) findViewById(R.id.index0);
        index1 = (LinearLayout) findViewById(R.id.index1);
        index2 = (LinearLayout) findViewById(R.id.index2);
        index3 = (LinearLayout) findViewById(R.id.index3);
        index4 = (LinearLayout) findViewById(R.id.index4);
        index5 = (LinearLayout) findViewById(R.id.index5);
        index6 = (LinearLayout) findViewById(R.id.index6);
        index7 = (LinearLayout) findViewById(R.id.index7);
        index8 = (LinearLayout) findViewById(R.id.index8);
        indexQ2 = (LinearLayout) findViewById(R.id.indexQ2);
        indexQ3 = (LinearLayout) findViewById(R.id.indexQ3);


        // Reads the intent extras. Absent string extras arrive as null and absent boolean extras
        // as false.
        myUserId = getIntent().getStringExtra("userId");
        psychicUserId = getIntent().getStringExtra("psychicId");
        profileName = getIntent().getStringExtra("psychicName");
        canGoToChat = getIntent().getBooleanExtra("canGoToChat", false);
        isComeFromOrdersTable = getIntent().getBooleanExtra("isComeFromOrdersTable", false);
        isPool = getIntent().getBooleanExtra("isPool", false);

        // These calls come after the extras are read because getCategoryPrices and getPsychicImage
        // query by psychicUserId. All three finish later in callbacks, so the prices can still be
        // 0 when the user first taps send.
        getCategoryPrices();
        getPsychicImage();
        getUserAuth();

        // This button is made visible only for pool orders to users with userAuth 1 (see
        // getUserAuth). It claims the order: it fetches the order by orderID, marks it as taken
        // and sets the current user as its psychicId, then saves it.
        takeFromPoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Indeterminate progress dialog that blocks the screen. With autoDismiss off it
                // stays open until code dismisses it, here on success or inside showDialog on
                // either failure.
                final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                        .title(getString(R.string.localization_loading))
                        .content(getString(R.string.localization_pleaseWait))
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false).show();

                ParseQuery<ParseObject> orderQuery = ParseQuery.getQuery("Orders");
                // Fetches by object id, so orderID must be set, which is the case when this screen
                // is opened for an existing pool order.
                orderQuery.getInBackground(orderID, new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject orderItem, ParseException e) {
                        if (e == null) {
                            orderItem.put("isPoolTaken", true);
                            // Replaces the order's psychicId with the signed-in user's id, so the
                            // order now belongs to whoever claimed it.
                            orderItem.put("psychicId", ParseUser.getCurrentUser().getObjectId());

                            orderItem.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    if (e == null) {
                                        if (pDialog != null) {
                                            pDialog.dismiss();
                                        }
                                        // The success dialog cannot be closed by touch or by back,
                                        // so its button, which opens AdminTable, is the only way
                                        // on.
                                        new MaterialDialog.Builder(mContext)
                                                .title(getString(R.string.localization_success))
                                                .content(getString(R.string.localization_poolOrderAdded))
                                                .positiveText(getString(R.string.localization_done))
                                                .canceledOnTouchOutside(false).cancelable(false)
                                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.dismiss();
                                                        openAdminTableActivity();
                                                    }
                                                }).show();
                                    } else {
                                        // A failed save and a failed fetch show the same generic
                                        // error; showDialog also dismisses the progress dialog.
                                        showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                                    }
                                }
                            });
                        } else {
                            showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                        }
                    }
                });
            }
        });

        // Flips the local flag and swaps the button background. The value reaches the server only
        // when a new order is saved as poolAvailable; for an existing order changeVisibility makes
        // this button unclickable.
        poolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPoolAvailable = !isPoolAvailable;
                if (isPoolAvailable) {
                    poolButton.setBackgroundResource(R.drawable.selected);
                } else {
                    poolButton.setBackgroundResource(R.drawable.notselected);
                }
            }
        });

        // Opens the psychic-side management screen, passing the ids and flags that getOrderInfo
        // loaded from the order.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(SubmitOrder.this, PsychicOrderManagementActivity.class);
                it.putExtra("customerId", orderGivenUserId);
                it.putExtra("orderId", orderID);
                it.putExtra("psychicID", psychicUserId);
                it.putExtra("orderCategory", selectedCategory);
                it.putExtra("isCompleted", isCompleted);
                it.putExtra("canAskOneMoreQuestion", canAskOneMoreQuestion);

                startActivity(it);
            }
        });
        // Opens a one-column picker over allRelatioships. The chosen row is shown in the text view
        // and kept in relationshipStatus for sendNewOrder.
        indexRelationship.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionsPickerView pvOptions = new OptionsPickerView.Builder(mContext, new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // options1 is the selected row of the single column; the other two option
                        // arguments are not used.
                        indexRelationshipText.setText(allRelatioships.get(options1));
                        relationshipStatus = options1;
                    }
                }).setTitleText(getString(R.string.localization_relationship))
                        .setCancelText(getString(R.string.localization_cancel))
                        .setSubmitText(getString(R.string.localization_confirm))
                        .build();

                pvOptions.setPicker(allRelatioships);
                pvOptions.show();
            }
        });

        // Same single-column picker pattern as the relationship row, over allQuestionCategories,
        // storing the chosen row in questionCategory.
        questionCategoryLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionsPickerView pvOptions = new OptionsPickerView.Builder(mContext, new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        questionCategoryText.setText(allQuestionCategories.get(options1));
                        questionCategory = options1;
                    }
                }).setTitleText(getString(R.string.localization_questionCategory))
                        .setCancelText(getString(R.string.localization_cancel))
                        .setSubmitText(getString(R.string.localization_confirm))
                        .build();

                pvOptions.setPicker(allQuestionCategories);
                pvOptions.show();
            }
        });
        // Read after the listeners are set up but before changeVisibility, which relies on it to
        // choose between new-order mode and view mode.
        orderID = getIntent().getStringExtra("orderID");
        selectedCategory = getIntent().getIntExtra("selectedCategory", 0);

        // Only an existing order is loaded. getOrderInfo fills the fields in its callback, so they
        // appear some time after the screen shows.
        if (orderID != null) {
            getOrderInfo();
        }

        physicname.setText(profileName);

        switch_controller = (Switch) findViewById(R.id.gecegunduz);
        String categoriesNames[] = {
                getString(R.string.localization_coffeeCupReading),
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
                getString(R.string.localization_generalReading)
        };
        // Header text and icon come from the same index, so selectedCategory must stay within 0 to
        // 11.
        catname.setText(categoriesNames[selectedCategory]);
        catimg.setBackgroundResource(categoriesImages[selectedCategory]);

        changeVisibility();
        // General reading relabels q1 and clears its hint. changeVisibility has already shown the
        // second and third question rows for this category.
        if (selectedCategory == 11) {
            q1.setText(getString(R.string.localization_question1));
            orderq1.setHint("");
        }

        psychicReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReviewActivity();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isComeFromOrdersTable) {
                    // Unlike the hardware back key, this path does not finish the activity first.
                    // CLEAR_TOP still closes it when OrdersTable is already below it in the task.
                    Intent it = new Intent(SubmitOrder.this, OrdersTable.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                } else {
                    // Goes through onBackPressed, which finishes this screen in the
                    // non-OrdersTable case.
                    onBackPressed();
                }
            }
        });

        orderresult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChatScreen();
            }
        });

        // Sharing is allowed only when canGoToChat is true. The text is the localized share
        // message, three line breaks and an address built from orderID; otherwise a waiting dialog
        // is shown.
        orderShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canGoToChat) {
                    String shareBody = getString(R.string.localization_orderCompletedShare) + " " + "\n\n\n";
                    String addURL = "http://www.reading-share.example/yorum/" + orderID;
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    shareBody = shareBody + addURL;
                    String shareSub = getString(R.string.app_name);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // The chooser lists the apps that accept a plain-text send.
                    startActivity(Intent.createChooser(sharingIntent, "Share using"));
                } else {
                    showDialog(null, mContext, getString(R.string.localization_waiting), getString(R.string.localization_readingInReview));
                }
            }
        });

        ordersend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation chain for each category. Only the first failing check shows its
                // error, and askNewOrderQuestion runs only when every check passes. Every category
                // needs the face photo, name and mother name. A photo slot counts as empty while
                // its ImageButton holds the same Drawable object as imgMain, because slots are
                // compared by reference, not by image content.
                if (selectedCategory == 0) {
                    // Coffee cup reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (img1.getDrawable() == imgMain.getDrawable() || img2.getDrawable() == imgMain.getDrawable() || img3.getDrawable() == imgMain.getDrawable() || img4.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches all four cup photos
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorPhoto));
                    } else if (isEmptyEditText(ordername)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 1) {
                    // Katina reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 2) {
                    // Tarot reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 3) {
                    // Dream interpretation
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderwhatdream)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorDream));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 4) {
                    // Astrological reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else {
                        // Astrological and star sign readings need no question text, so they go
                        // straight to confirmation after the name checks.
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 5) {
                    // Star sign reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 6) {
                    // Clairvoyance
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 7) {
                    // Fairy tarot
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 8) {
                    // Numerology
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) {
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 9) {
                    // Rune reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) { // Make sure that user puts a question into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 10) {
                    // Playing card reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) { // Make sure that user puts a question into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                } else if (selectedCategory == 11) {
                    // General reading
                    if (FaceImageButton.getDrawable() == imgMain.getDrawable()) { // Make sure that user attaches a face photo
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorFacePhoto));
                    } else if (isEmptyEditText(ordername)) { // Make sure that user puts name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorName));
                    } else if (isEmptyEditText(ordermothername)) { // Make sure that user puts mother name into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorMotherName));
                    } else if (isEmptyEditText(orderq1)) { // Make sure that user puts a question into the field
                        showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_errorQuestion));
                    } else {
                        askNewOrderQuestion();
                    }
                }
            }
        });

        // Keeps sleepTime and the when-dream label in step with the switch. The setChecked call in
        // getOrderInfo also fires this listener whenever it changes the switch state, so a loaded
        // order updates both values as well.
        switch_controller.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    sleepTime = 0;
                    orderwhendream.setText(getString(R.string.localization_night));
                } else {
                    orderwhendream.setText(getString(R.string.localization_day));
                    sleepTime = 1;
                }
            }
        });

        // Picking a birthday is offered only while a new order is composed. The keyboard is hidden
        // first so it does not cover the date wheel.
        index4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderID == null) {
                    dismissKeyboard();
                    setBirthday();
                }
            }
        });

        // In new-order mode a tap picks a photo for slot 1; for an existing order it opens the
        // zoom screen for image 1 instead. img2 to img4 repeat this pattern with slots 2 to 4.
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderID == null) {
                    whichPhotoSelected = 1;
                    startImagePicker();
                } else {
                    openImageZoomScreen(1, orderID);
                }
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderID == null) {
                    whichPhotoSelected = 2;
                    startImagePicker();
                } else {
                    openImageZoomScreen(2, orderID);
                }
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderID == null) {
                    whichPhotoSelected = 3;
                    startImagePicker();
                } else {
                    openImageZoomScreen(3, orderID);
                }
            }
        });
        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderID == null) {
                    whichPhotoSelected = 4;
                    startImagePicker();
                } else {
                    openImageZoomScreen(4, orderID);
                }
            }
        });
        // The face photo uses slot number 5 both for the picker result and for the zoom screen.
        FaceImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderID == null) {
                    whichPhotoSelected = 5;
                    startImagePicker();
                } else {
                    openImageZoomScreen(5, orderID);
                }
            }
        });
        // Hides the soft keyboard if some view already has focus once setup is done.
        dismissKeyboard();
    }

    /**
     * Opens the image picker in single-selection mode. The chosen image comes back through
     * onActivityResult, which routes it to a slot using whichPhotoSelected.
     */
    private void startImagePicker() {
        ImagePicker.create((Activity) mContext) // Activity or Fragment
                .single()
                .start();
    }

    /**
     * Looks up the signed-in user's UserInfos row. A userAuth of 1 shows either the take-from-pool
     * button, which also hides the management, share and result buttons, or the management button,
     * depending on isPool.
     */
    private void getUserAuth() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        String userId = currentUser.getObjectId();

        ParseQuery<ParseObject> userAuth = ParseQuery.getQuery("UserInfos");
        userAuth.whereEqualTo("userId", userId);
        userAuth.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject userInfo, ParseException e) {
                if (e == null) {
                    // Any other userAuth value, or a failed query, leaves the button visibility as
                    // the layout and changeVisibility set it.
                    if (userInfo.getInt("userAuth") == 1) {
                        if (isPool) {
                            takeFromPoolButton.setVisibility(View.VISIBLE);
                            moreButton.setVisibility(View.GONE);
                            orderShare.setVisibility(View.GONE);
                            orderresult.setVisibility(View.GONE);
                        } else {
                            moreButton.setVisibility(View.VISIBLE);
                            takeFromPoolButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * The chat opens only when canGoToChat is true; otherwise a waiting message is shown.
     */
    private void openChatScreen() {
        if (canGoToChat) {
            Intent it = new Intent(this, ChatActivity.class);
            // Passes the ids, which getOrderInfo may have replaced with the order's own values.
            it.putExtra("orderID", orderID);
            it.putExtra("psychicUserId", psychicUserId);
            it.putExtra("selectedCategory", selectedCategory);
            it.putExtra("orderGivenUserId", orderGivenUserId);
            startActivity(it);
        } else {
            showDialog(null, mContext, getString(R.string.localization_waiting), getString(R.string.localization_customerpendingText));
        }
    }

    /**
     * Calls finish after starting ReviewPhysics, so pressing back there does not return to this
     * order.
     */
    private void openReviewActivity() {
        Intent it = new Intent(this, ReviewPhysics.class);
        it.putExtra("orderID", orderID);
        it.putExtra("psychicUserId", psychicUserId);
        it.putExtra("reviewOwner", ParseUser.getCurrentUser().getObjectId());
        startActivity(it);
        finish();
    }

    /**
     * Image numbers follow the slot scheme: 1 to 4 for the cup photos and 5 for the face photo.
     */
    private void openImageZoomScreen(Integer selectedImage, String orderID) {
        Intent it = new Intent(this, ImageZoom.class);
        it.putExtra("orderID", orderID);
        it.putExtra("selectedImage", selectedImage);
        startActivity(it);
    }

    /**
     * Chooses which action buttons show: send for a new order, result and share for an existing
     * one. It also hides rows the category does not use. For an existing order it makes the entry
     * fields non-focusable so they cannot be edited and disables the pool toggle. It runs once
     * from onCreate after orderID and selectedCategory are known; getOrderInfo later sets the
     * relationship and question category rows again from stored data.
     */
    private void changeVisibility() {
        if (orderID == null) {
            ordersend.setVisibility(View.VISIBLE);
            orderresult.setVisibility(View.GONE);
            orderShare.setVisibility(View.GONE);
        } else {
            ordersend.setVisibility(View.GONE);
            orderresult.setVisibility(View.VISIBLE);
            orderShare.setVisibility(View.VISIBLE);
        }

        // Coffee cup keeps the glass photo labels and the index0 and index1 rows, hiding only
        // index5 and index6. In view mode this branch sets orderbirth as not clickable, where the
        // other branches set it as not focusable, and it leaves the question fields as they are.
        if (selectedCategory == 0) {
            // Coffee cup reading
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderbirth.setClickable(false);
                poolButton.setClickable(false);

            }
        } else if (selectedCategory == 1) {
            // Katina reading
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderbirth.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 2) {
            // Tarot reading
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 3) {
            // Dream interpretation
            glasstext.setVisibility(View.GONE);
            // Dream interpretation is the only branch that keeps index5 and index6. It hides
            // index7 and the question category row instead, and in view mode it also locks the
            // dream text.
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index7.setVisibility(View.GONE);
            questionCategoryLinear.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                orderwhatdream.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 4) {
            // Astrological reading
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 5) {
            // Star sign reading
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 6) {
            // Clairvoyance
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 7) {
            // Fairy tarot
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 8) {
            // Numerology
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 9) {
            // Rune reading
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 10) {
            // Playing card reading
            glasstext.setVisibility(View.GONE);
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        } else if (selectedCategory == 11) {
            // General reading
            glasstext.setVisibility(View.GONE);
            // General reading is the only branch that makes indexQ2 and indexQ3 visible; it also
            // hides the question category row.
            glassundertext.setVisibility(View.GONE);
            index0.setVisibility(View.GONE);
            index1.setVisibility(View.GONE);
            index5.setVisibility(View.GONE);
            index6.setVisibility(View.GONE);
            questionCategoryLinear.setVisibility(View.GONE);
            indexQ2.setVisibility(View.VISIBLE);
            indexQ3.setVisibility(View.VISIBLE);
            if (orderID != null) {
                ordername.setFocusable(false);
                ordermothername.setFocusable(false);
                orderq1.setFocusable(false);
                orderq2.setFocusable(false);
                orderq3.setFocusable(false);
                orderbirth.setFocusable(false);
                poolButton.setClickable(false);
            }
        }
    }

    /**
     * Loads the order by objectId and fills the read-only form. It loads up to five images through
     * Picasso, each resized to 200 by 200 and centre-cropped, then sets the text fields,
     * relationship and question category labels, pool state and day/night switch. It also stores
     * the ids later passed to the chat, management and ReviewPhysics screens. All view updates
     * happen inside the query callback; a failed query leaves the form as set up in onCreate.
     */
    private void getOrderInfo() {
        ParseQuery<ParseObject> orderQuery = ParseQuery.getQuery("Orders");
        orderQuery.whereEqualTo("objectId", orderID);
        orderQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject order, ParseException e) {
                if (e == null) {
                    if (order.getParseFile("facePhoto") != null) { // Check if there is a Face photo
                        // Each started download increases willDownloadImage before the load
                        // begins, so the counter reflects every image requested even while earlier
                        // loads are still running.
                        willDownloadImage = willDownloadImage + 1;
                        ParseFile imageFile = order.getParseFile("facePhoto");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);
                        if (imageUri != null) {
                            // Only a successful load advances didDownloadImage; the error callback
                            // does nothing.
                            Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(200, 200).centerCrop().into(FaceImageButton, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    hideLoadingProgress();
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        }
                    } else {
                        // Without a face photo, both the face photo label and the index8 row are
                        // hidden.
                        facePhoto.setVisibility(View.GONE);
                        index8.setVisibility(View.GONE);
                    }

                    if (order.getParseFile("orderPhoto1") != null) {
                        willDownloadImage = willDownloadImage + 1;
                        ParseFile imageFile = order.getParseFile("orderPhoto1");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);
                        Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(200, 200).centerCrop().into(img1, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                hideLoadingProgress();
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }

                    if (order.getParseFile("orderPhoto2") != null) {
                        willDownloadImage = willDownloadImage + 1;
                        ParseFile imageFile = order.getParseFile("orderPhoto2");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);
                        Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(200, 200).centerCrop().into(img2, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                hideLoadingProgress();
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }
                    if (order.getParseFile("orderPhoto3") != null) {
                        willDownloadImage = willDownloadImage + 1;
                        ParseFile imageFile = order.getParseFile("orderPhoto3");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);
                        img3.setImageURI(imageUri);
                        Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(200, 200).centerCrop().into(img3, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                hideLoadingProgress();
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }
                    if (order.getParseFile("orderPhoto4") != null) {
                        willDownloadImage = willDownloadImage + 1;
                        ParseFile imageFile = order.getParseFile("orderPhoto4");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);
                        img4.setImageURI(imageUri);
                        Picasso.with(getApplicationContext()).load(imageUri.toString()).resize(200, 200).centerCrop().into(img4, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                hideLoadingProgress();
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }
                    ordername.setText(order.getString("name"));
                    ordermothername.setText(order.getString("motherName"));
                    orderbirth.setText(order.getString("birthday"));
                    isReaded = order.getBoolean("isReaded");
                    // The sign comes from the stored birthday through calculateSign. For a stored
                    // value beginning 05/11 the label ends with the Scorpio string.
                    if (order.get("birthday") != null) {
                        birth.setText(getString(R.string.localization_yourBirthday) + " - " + calculateSign(order.getString("birthday")));
                    } else {
                        birth.setText(getString(R.string.localization_yourBirthday) + " - ");
                    }
                    // The stored integer indexes allRelatioships, the same list the picker used
                    // when the order was sent. When the field is absent, the row is hidden and the
                    // text is set to the no-relationship string.
                    if (order.get("relationshipStatus") != null) {
                        indexRelationship.setVisibility(View.VISIBLE);
                        indexRelationshipText.setVisibility(View.VISIBLE);
                        indexRelationshipText.setText(allRelatioships.get(order.getInt("relationshipStatus")));
                    } else {
                        indexRelationship.setVisibility(View.GONE);
                        indexRelationshipText.setVisibility(View.VISIBLE);
                        indexRelationshipText.setText(getString(R.string.localization_noRelationship));
                    }
                    if (order.get("questionCategory") != null) {
                        questionCategoryLinear.setVisibility(View.VISIBLE);
                        questionCategoryText.setVisibility(View.VISIBLE);
                        questionCategoryText.setText(allQuestionCategories.get(order.getInt("questionCategory")));
                    } else {
                        questionCategoryLinear.setVisibility(View.GONE);
                        questionCategoryText.setVisibility(View.VISIBLE);
                        questionCategoryText.setText(getString(R.string.localization_noQuestionCategory));
                    }

                    // An absent poolAvailable is treated like false and shows the unselected
                    // background.
                    if (order.get("poolAvailable") == null) {
                        poolButton.setBackgroundResource(R.drawable.notselected);
                    } else {
                        if (order.getBoolean("poolAvailable")) {
                            poolButton.setBackgroundResource(R.drawable.selected);
                        } else {
                            poolButton.setBackgroundResource(R.drawable.notselected);
                        }
                    }

                    canAskOneMoreQuestion = order.getBoolean("canAskOneMoreQuestion");

                    // For a completed order, a second query checks the viewer's own userAuth. Only
                    // userAuth 0 gets the psychicReview button, and if the order is also marked as
                    // read, askReview opens; any exception it throws is logged.
                    isCompleted = order.getBoolean("isCompleted");
                    if (isCompleted) {
                        ParseQuery<ParseObject> userQuery = ParseQuery.getQuery("UserInfos");
                        userQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
                        userQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                            public void done(ParseObject userInfo, ParseException e) {
                                if (e == null) {
                                    if (userInfo.getInt("userAuth") == 0) {
                                        psychicReview.setVisibility(View.VISIBLE);
                                        if (isReaded) {
                                            try {
                                                askReview();
                                            } catch (Exception exception) {
                                                Log.d("there is error", exception.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // A stored sleepTime of 1 means day. Any other value, including an absent
                    // field read as 0, means night, matching the switch listener's mapping.
                    if (order.getInt("sleepTime") == 1) {
                        switch_controller.setChecked(false);
                        whendream.setText(getString(R.string.localization_day));
                    } else {
                        switch_controller.setChecked(true);
                        whendream.setText(getString(R.string.localization_night));
                    }

                    orderwhatdream.setText(order.getString("sleepDetail"));
                    orderq1.setText(order.getString("question1"));
                    // question2 and question3 are set only when present, while question1 and the
                    // dream text are always written from the order.
                    if (order.get("question2") != null) {
                        orderq2.setText(order.getString("question2"));
                    }
                    if (order.get("question3") != null) {
                        orderq3.setText(order.getString("question3"));
                    }
                    // These ids replace the intent values and are what the chat, management and
                    // ReviewPhysics screens receive from now on.
                    psychicUserId = order.getString("psychicId");
                    orderGivenUserId = order.getString("userId");
                    if (willDownloadImage == 0) {

                    }
                }
            }
        });
    }

    /**
     * The isFinishing guard keeps a late callback from showing a dialog on a closing activity. The
     * positive button opens ReviewPhysics, which also finishes this screen; the negative button
     * only dismisses.
     */
    private void askReview() {
        if (!isFinishing()) {
            new MaterialDialog.Builder(mContext)
                    .title(getString(R.string.localization_reviewReading))
                    .content(getString(R.string.localization_reviewReadingAsk))
                    .positiveText(getString(R.string.localization_review))
                    .canceledOnTouchOutside(false)
                    .cancelable(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            openReviewActivity();
                        }
                    })
                    .negativeText(getString(R.string.localization_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Fetches the psychic's UserInfos picture and shows it as a 30 by 30 thumbnail with rounded
     * corners and a thin white border. Nothing changes when the query fails or the row has no
     * image.
     */
    private void getPsychicImage() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId", psychicUserId);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject user, ParseException e) {
                if (e == null) {
                    if (user.getParseFile("image") != null) {
                        ParseFile imageFile = user.getParseFile("image");
                        String imageUrl = imageFile.getUrl();
                        Uri imageUri = Uri.parse(imageUrl);
                        Transformation transformation = new RoundedTransformationBuilder()
                                .borderColor(Color.WHITE)
                                .borderWidthDp(0.5f)
                                .cornerRadiusDp(15)
                                .oval(false)
                                .build();
                        Picasso.with(getApplicationContext()).load(imageUri.toString()).transform(transformation).resize(30, 30).centerCrop().into(physicimg);

                    }
                }
            }
        });
    }

    /**
     * Fills categoriesPrices from the psychic's UserInfos row, matched by userId and a userAuth of
     * 1. category1Price goes to index 0 and so on, up to category12Price at index 11. If no such
     * row is found, every price stays 0, and changeUserInfo then refuses every order.
     */
    private void getCategoryPrices() {
        ParseQuery<ParseObject> parseUser = ParseQuery.getQuery("UserInfos");
        parseUser.whereEqualTo("userId", (psychicUserId));
        parseUser.whereEqualTo("userAuth", 1);
        parseUser.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject userArray, ParseException e) {
                if (e == null) {
                    categoriesPrices[0] = userArray.getInt("category1Price");
                    categoriesPrices[1] = userArray.getInt("category2Price");
                    categoriesPrices[2] = userArray.getInt("category3Price");
                    categoriesPrices[3] = userArray.getInt("category4Price");
                    categoriesPrices[4] = userArray.getInt("category5Price");
                    categoriesPrices[5] = userArray.getInt("category6Price");
                    categoriesPrices[6] = userArray.getInt("category7Price");
                    categoriesPrices[7] = userArray.getInt("category8Price");
                    categoriesPrices[8] = userArray.getInt("category9Price");
                    categoriesPrices[9] = userArray.getInt("category10Price");
                    categoriesPrices[10] = userArray.getInt("category11Price");
                    categoriesPrices[11] = userArray.getInt("category12Price");
                }
            }
        });
    }

    /**
     * Called from each Picasso success callback in getOrderInfo; it increases the shared counter
     * that is compared with willDownloadImage.
     */
    private void hideLoadingProgress() {
        didDownloadImage = didDownloadImage + 1;
        if (didDownloadImage == willDownloadImage) {

        }
    }

    /**
     * Charges the customer after the order has been saved. It reads the UserInfos row of myUserId;
     * when the category price is non-zero and totalCredit covers it, it lowers totalCredit by the
     * price and saves. After that save it dismisses the progress dialog, looks up the psychic's
     * pushId for a category-specific push, and shows the confirmation without waiting for the
     * push. When the price is 0 or the credit is short, it deletes the just-saved order and shows
     * the insufficient-credit dialog.
     */
    private void changeUserInfo(final MaterialDialog pDialog, final ParseObject newOrder) {
        ParseQuery<ParseObject> userInfoQuery = ParseQuery.getQuery("UserInfos");
        userInfoQuery.whereEqualTo("userId", (myUserId));
        userInfoQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject userInfo, ParseException e) {
                if (e == null) {

                    Integer currentNumber = userInfo.getInt("totalCredit");
                    // Example: a price of 50 with a totalCredit of 60 passes and leaves 10. A
                    // totalCredit of 40 fails, and so does any credit while the price is still 0
                    // because getCategoryPrices has not filled it.
                    if (categoriesPrices[selectedCategory] != 0 && currentNumber >= categoriesPrices[selectedCategory]) {
                        // increment sends a relative change, so the server subtracts the price
                        // from its own stored value rather than receiving the locally read number
                        // back.
                        userInfo.increment("totalCredit", -categoriesPrices[selectedCategory]);
                        userInfo.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                    // Looks up the psychic in the user class by object id to read
                                    // the pushId stored on that user.
                                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                                    query.getInBackground(psychicUserId, new GetCallback<ParseUser>() {
                                        public void done(ParseUser user, ParseException e) {
                                            if (e == null) {
                                                String pushID = user.getString("pushId");
                                                // Notification texts in category index order, so
                                                // selectedCategory picks the message that matches
                                                // the order's category.
                                                String notificationStrings[] = {getString(R.string.localization_orderCoffeeCup), getString(R.string.localization_orderKatina), getString(R.string.localization_orderTarot), getString(R.string.localization_orderDream), getString(R.string.localization_orderAstrology), getString(R.string.localization_orderStarSign), getString(R.string.localization_orderClairvoyance), getString(R.string.localization_orderFairyTarot), getString(R.string.localization_orderNumerology), getString(R.string.localization_orderRune), getString(R.string.localization_orderPlayingCard), getString(R.string.localization_orderGeneral)};
                                                sendPushNotification(pushID, notificationStrings[selectedCategory]);
                                            }
                                        }
                                    });
                                    // Shown right after the credit save succeeds, whether or not
                                    // the psychic lookup and push later succeed.
                                    confirmOrderSent();
                                } else {
                                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_insufficientCreditSub));
                                }
                            }
                        });
                    } else {
                        // The delete runs in the background without a callback; the user only sees
                        // the error dialog.
                        newOrder.deleteInBackground();
                        showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_insufficientCreditSub)); // Show error message if user doesn't have enough credit
                    }
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * Last check of the entered data before sending. The send button dismisses the dialog and
     * calls sendNewOrder; the change button only closes it so the form can be edited.
     */
    private void askNewOrderQuestion() {
        new MaterialDialog.Builder(mContext)
                .title("")
                .content(getString(R.string.localization_changeData))
                .positiveText(getString(R.string.localization_send))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        sendNewOrder();
                    }
                })
                .canceledOnTouchOutside(false)
                .cancelable(true)
                .negativeText(getString(R.string.localization_change))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * This dialog cannot be cancelled by touch or back; its done button opens MainActivity.
     */
    private void confirmOrderSent() {
        new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_orderSent))
                .content(getString(R.string.localization_orderSentSub))
                .positiveText(getString(R.string.localization_done))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        openMainActivity();
                    }
                })
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Starts MainActivity without flags and without finishing this screen.
     */
    public void openMainActivity() {
        Intent it = new Intent(this, MainActivity.class);
        startActivity(it);
    }

    /**
     * Used after a pool order is claimed; starts AdminTable without finishing this screen.
     */
    public void openAdminTableActivity() {
        Intent it = new Intent(this, AdminTable.class);
        startActivity(it);
    }

    /**
     * Routes a picker result to the slot chosen by whichPhotoSelected and loads it with Glide.
     * Results the picker library does not claim are passed only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // shouldHandle picks out the picker's own request code and a successful result before the
        // image is read.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image image = ImagePicker.getFirstImageOrNull(data);
            if (whichPhotoSelected == 1) {
                Glide.with(mContext).load(image.getPath()).into(img1);
            } else if (whichPhotoSelected == 2) {
                Glide.with(mContext).load(image.getPath()).into(img2);
            } else if (whichPhotoSelected == 3) {
                Glide.with(mContext).load(image.getPath()).into(img3);
            } else if (whichPhotoSelected == 4) {
                Glide.with(mContext).load(image.getPath()).into(img4);
            } else if (whichPhotoSelected == 5) {
                Glide.with(mContext).load(image.getPath()).into(FaceImageButton);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the soft keyboard only when some view has focus, because the window token comes from
     * that view.
     */
    public void dismissKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds and saves the new Orders object behind a blocking progress dialog. Each photo slot
     * that differs from the imgMain placeholder is compressed to JPEG, at quality 85 for the face
     * and first cup photo and 80 for the other three. Each is wrapped in a ParseFile and attached
     * under its own key. The form values, status flags and psychicEarning are then set. After a
     * successful save, changeUserInfo charges the customer; a failed save shows the generic error
     * and charges nothing.
     */
    private void sendNewOrder() {
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false).show();

        final ParseObject newOrder = new ParseObject("Orders");

        if (FaceImageButton.getDrawable() != imgMain.getDrawable()) {
            // Face photo exists
            BitmapDrawable drawable = (BitmapDrawable) FaceImageButton.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            byte[] image = stream.toByteArray();
            ParseFile file = new ParseFile("facePhoto.jpeg", image);
            // The file upload starts here, and the file is attached to the order before the order
            // itself is saved below.
            file.saveInBackground();
            newOrder.put("facePhoto", file);
        }
        if (img1.getDrawable() != imgMain.getDrawable()) {
            // Image 1 exists
            BitmapDrawable drawable = (BitmapDrawable) img1.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            byte[] image = stream.toByteArray();
            ParseFile file = new ParseFile("order1.jpeg", image);
            file.saveInBackground();
            newOrder.put("orderPhoto1", file);
        }
        if (img2.getDrawable() != imgMain.getDrawable()) {
            // Image 2 exists
            BitmapDrawable drawable = (BitmapDrawable) img2.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] image = stream.toByteArray();
            ParseFile file = new ParseFile("order2.jpeg", image);
            file.saveInBackground();
            newOrder.put("orderPhoto2", file);
        }
        if (img3.getDrawable() != imgMain.getDrawable()) {
            // Image 3 exists
            BitmapDrawable drawable = (BitmapDrawable) img3.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] image = stream.toByteArray();
            ParseFile file = new ParseFile("order3.jpeg", image);
            file.saveInBackground();
            newOrder.put("orderPhoto3", file);
        }
        if (img4.getDrawable() != imgMain.getDrawable()) {
            // Image 4 exists
            BitmapDrawable drawable = (BitmapDrawable) img4.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] image = stream.toByteArray();
            ParseFile file = new ParseFile("order4.jpeg", image);
            file.saveInBackground();
            newOrder.put("orderPhoto4", file);
        }

        // The customer and psychic ids come from the intent extras read in onCreate.
        newOrder.put("userId", myUserId);
        newOrder.put("psychicId", psychicUserId);
        newOrder.put("orderCategory", selectedCategory);
        newOrder.put("orderAnswerCategory", 0);
        newOrder.put("name", ordername.getText().toString());
        newOrder.put("motherName", ordermothername.getText().toString());
        // Uses the birthday field, which changes only through setBirthday, not the orderbirth
        // text.
        newOrder.put("birthday", birthday);
        newOrder.put("sleepDetail", orderwhatdream.getText().toString());
        newOrder.put("question1", orderq1.getText().toString());
        if (orderq2.getText() != null) {
            newOrder.put("question2", orderq2.getText().toString());
        }
        if (orderq3.getText() != null) {
            newOrder.put("question3", orderq3.getText().toString());
        }
        // A new order starts with orderAnswerCategory 0 and with isCompleted,
        // canAskOneMoreQuestion and isReaded all false.
        newOrder.put("isCompleted", false);
        newOrder.put("canAskOneMoreQuestion", false);
        newOrder.put("isReaded", false);
        // sleepTime, relationshipStatus and questionCategory are sent for every category and stay
        // 0 when their controls were never touched.
        newOrder.put("sleepTime", sleepTime);
        newOrder.put("relationshipStatus", relationshipStatus);
        newOrder.put("questionCategory", questionCategory);
        newOrder.put("poolAvailable", isPoolAvailable);
        // Integer arithmetic that truncates: a price of 45 at the default 30 percent gives 1350 /
        // 100 = 13.
        Integer earning = categoriesPrices[selectedCategory] * earningPercentage / 100;
        newOrder.put("psychicEarning", earning);

        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        newOrder.setACL(acl);

        // changeUserInfo receives the saved object so it can delete it if the charge cannot be
        // made.
        newOrder.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    changeUserInfo(pDialog, newOrder);
                } else {
                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError)); // Show error message if the order could not be saved
                }
            }
        });
    }

    /**
     * Calls the cloud function pushSpecific with the target's pushId as objectId and the text
     * under data.alert. No callback is passed, so the call's result is not handled here.
     */
    public void sendPushNotification(String _pushId, String _alert) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("objectId", _pushId);
        Map<String, String> data = new HashMap<>();
        data.put("alert", _alert);
        parameters.put("data", data);
        ParseCloud.callFunctionInBackground("pushSpecific", parameters);
    }


    private boolean isEmpty(TextView etText) {
        return etText.getText() == null || !etText.getText().equals("");
    }

    /**
     * Trims before measuring, so a field holding only spaces counts as empty.
     */
    private boolean isEmptyEditText(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }

    /**
     * Reads the day from characters 0 and 1 and the month from characters 3 and 4, so the input
     * must be zero-padded dd/MM as setBirthday writes it. Each month splits at one cut-off day;
     * for month 3, day 20 or earlier gives the Pisces string and later days give Aries. A month
     * outside 1 to 12 returns an empty string, and a shorter or non-numeric input throws.
     */
    public String calculateSign(String birthday) {
        // For a value beginning 21/04, day is 21 and month is 4; since 21 is greater than 19, the
        // result is the Taurus string.
        Integer day = Integer.parseInt(birthday.substring(0, 2));
        Integer month = Integer.parseInt(birthday.substring(3, 5));
        return month == 3 ? (day <= 20 ? getString(R.string.localization_horoscopePisces) : getString(R.string.localization_horoscopeAries))
                : month == 4 ? (day <= 19 ? getString(R.string.localization_horoscopeAries) : getString(R.string.localization_horoscopeTaurus))
                : month == 5 ? (day <= 20 ? getString(R.string.localization_horoscopeTaurus) : getString(R.string.localization_horoscopeGemini))
                : month == 6 ? (day <= 21 ? getString(R.string.localization_horoscopeGemini) : getString(R.string.localization_horoscopeCancer))
                : month == 7 ? (day <= 22 ? getString(R.string.localization_horoscopeCancer) : getString(R.string.localization_horoscopeLeo))
                : month == 8 ? (day <= 22 ? getString(R.string.localization_horoscopeLeo) : getString(R.string.localization_horoscopeVirgo))
                : month == 9 ? (day <= 22 ? getString(R.string.localization_horoscopeVirgo) : getString(R.string.localization_horoscopeLibra))
                : month == 10 ? (day <= 22 ? getString(R.string.localization_horoscopeLibra) : getString(R.string.localization_horoscopeScorpio))
                : month == 11 ? (day <= 21 ? getString(R.string.localization_horoscopeScorpio) : getString(R.string.localization_horoscopeSagittarius))
                : month == 12 ? (day <= 21 ? getString(R.string.localization_horoscopeSagittarius) : getString(R.string.localization_horoscopeCapricorn))
                : month == 1 ? (day <= 19 ? getString(R.string.localization_horoscopeCapricorn) : getString(R.string.localization_horoscopeAquarius))
                : month == 2 ? (day <= 18 ? getString(R.string.localization_horoscopeAquarius) : getString(R.string.localization_horoscopePisces))
                : "";
    }

    /**
     * Shows a year-month-day wheel; the six booleans turn on only the first three fields. The
     * choice is written as dd/MM/yyyy both to the visible orderbirth text and to the birthday
     * field that sendNewOrder saves.
     */
    private void setBirthday() {
        TimePickerView pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                // Calendar months are zero-based, so 1 is added. Picking the seventh of March
                // gives day 7 and month 3, padded to 07 and 03.
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                String dayString;
                if (day < 10) {
                    dayString = "0" + String.valueOf(day);
                } else {
                    dayString = String.valueOf(day);
                }
                String monthString;
                if (month < 10) {
                    monthString = "0" + String.valueOf(month);
                } else {
                    monthString = String.valueOf(month);
                }

                // orderbirth and birthday receive the same string; sendNewOrder reads only
                // birthday.
                orderbirth.setText(dayString + "/" + monthString + "/" + year);
                birthday = dayString + "/" + monthString + "/" + year;
            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText(getString(R.string.localization_cancel))
                .setSubmitText(getString(R.string.localization_confirm))
                .setLabel("", "", "", "", "", "")
                .setContentSize(22)
                .build();
        pvTime.show();
    }

    /**
     * Replaces any progress dialog with a message dialog that cannot be cancelled and closes only
     * through its done button. The mContext parameter shadows the field. Any exception from
     * building or showing the dialog is logged instead of propagating to the calling callback.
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
                    .cancelable(false).show();
        } catch (Exception e) {
            Log.d("there is error", e.toString());
        }
    }
}
