/*
 * Shows one psychic's profile, chosen by the "userId" intent extra, and lets the signed-in user
 * order a reading, favorite the psychic or set an alarm for when the psychic is offline. onCreate
 * wires the buttons, then starts background Parse queries whose callbacks fill shared fields: the
 * psychic's row sets selectedUser, the twelve category prices and the category picker; the user's
 * own row sets favoritedList; the Reviews query appends pages to mProductList. The buttons read
 * those fields later, so most actions need the profile query to have returned first. Prices and
 * icons are indexed by category id 0 to 11, and selectedCategoryId picks one slot.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.bigkoo.pickerview.OptionsPickerView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnLocaleChangedListener so the localization delegate can call back; both callbacks at
 * the end are empty.
 */
public class PsychicProfile extends AppCompatActivity implements OnLocaleChangedListener{

    /**
     * Built from the psychic's row in getPshychicInfo; stays null until that query succeeds, and
     * the submit handler checks for that.
     */
    private Psychic selectedUser;
    Context mContext;
    private ListView lvProduct;
    /**
     * Every review loaded so far, in page order; the list adapter wraps this same list, so each
     * page is appended here rather than replacing it.
     */
    private List<Product> mProductList;
    private ProductListAdapter adapter;
    TextView readername,readerexpert,readeraboutme,readeraboutservice,readertime,readertotal,readerRating,readerAwaiting,discountLabel;
    TextView tvemail,tvname, allgood, allbad, readercredit, credittext, selectedOrderText, isOnlineText;
    ImageView profileImage;
    ImageView favbtn;
    ImageView spinimg, onlineImg;
    Button loadMoreReview, alarmNotification;
    LinearLayout submitButton,orderSelectButton;
    private String userID;
    /**
     * Display names for the picker, built in the same order as categoryIDList, so one picker index
     * selects from both lists.
     */
    private ArrayList<String> categoryNameList;
    /**
     * Filled by fillSpinner, keyed by category id.
     */
    private HashMap< Integer, String > categoryNamesHashmap;
    /**
     * -1 means no category is chosen; otherwise an index into categoriesPrices and
     * categoriesImages, set by fillSpinner's default or by the picker.
     */
    private int selectedCategoryId = -1;
    /**
     * Price per category id, filled from the fields category1Price to category12Price, so slot 0
     * holds category1Price; a 0 left in a slot makes the submit check refuse that category.
     */
    int[] categoriesPrices = {0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Icon per category id, in the same order as categoriesPrices, so one index gives both price
     * and icon.
     */
    int[] categoriesImages = {R.drawable.cup,R.drawable.heart,R.drawable.tarotreading,R.drawable.sleep,R.drawable.horoscopereading,R.drawable.futurereading,R.drawable.eyefortune,R.drawable.fairyreading,R.drawable.numbersreading,R.drawable.palmreading, R.drawable.cardorder, R.drawable.generalorder};
    /**
     * Category ids this psychic offers, replaced by the "categories" array of the psychic's row.
     */
    private ArrayList<Integer> categoryIDList = new ArrayList<>();

    /**
     * Next review page to fetch; pages are 15 rows, so page 2 skips the first 30.
     */
    Integer currentPage = 0;
    /**
     * Set once a non-empty page returns fewer than 15 reviews; from then on the load-more button
     * does nothing.
     */
    Boolean isEverythingDownloaded = false;
    ArrayList<String> profileCategories = new ArrayList<>();
    /**
     * Static, so the delayed scroll to the top happens once per process, not once per screen.
     */
    private static Boolean scrolledTop = false;
    /**
     * Static so the static height helper can reach it; onCreate sets it and onDestroy clears it
     * only if it still holds this screen's view.
     */
    static ScrollView mainScroll;
    /**
     * Psychic ids the current user has favorited; userID being in it selects the filled favorite
     * icon.
     */
    ArrayList< String > favoritedList = new ArrayList<>();

    /**
     * Applies the chosen locale; it is fed attachBaseContext, onCreate and onResume to do so.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);


    @Override
    protected void attachBaseContext(Context newBase) {
        // The delegate's wrapped context is the one this activity resolves its resources through.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delegate gets the resume event after the activity has handled it.
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets go of this screen's scroll view, so that the static field keeps no closed screen.
        if (mainScroll == findViewById(R.id.mainScroll)) {
            mainScroll = null;
        }
    }

    /**
     * Sets up locale handling, binds views and click listeners, then reads the psychic id and
     * starts the loads; the listeners exist before any data has arrived.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

       // The delegate is set up before super.onCreate and setContentView, so the layout is
       // inflated with the delegate already initialized.
       localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psychic_profile);

        // Blanks the title bar; the psychic's name is shown in readername instead.
        setTitle("");

        mContext = this;

        // Overwrites the static field, so a newer profile screen takes over the delayed scroll
        // from an older one.
        mainScroll = (ScrollView)findViewById(R.id.mainScroll);

        Button geriButon = (Button)findViewById(R.id.geri);
        geriButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        lvProduct = (ListView) findViewById(R.id.listview_product);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mProductList = new ArrayList<Product>();

        submitButton = (LinearLayout) findViewById(R.id.submitButton);
        credittext = (TextView) findViewById(R.id.credit);
        selectedOrderText = (TextView) findViewById(R.id.selectedOrderText);
        spinimg = (ImageView) findViewById(R.id.spinimg);
        onlineImg = (ImageView) findViewById(R.id.onlineImg);
        allgood = (TextView) findViewById(R.id.allgood);
        allbad = (TextView) findViewById(R.id.allbad);
        readercredit = (TextView) findViewById(R.id.readercredit);
        orderSelectButton = (LinearLayout) findViewById(R.id.orderSelectButton);
        readerRating = (TextView) findViewById(R.id.readerRating);
        readerAwaiting = (TextView) findViewById(R.id.readerAwaiting);
        loadMoreReview = (Button) findViewById(R.id.loadMoreReview);
        isOnlineText = (TextView) findViewById(R.id.isOnlineText);
        alarmNotification = (Button) findViewById(R.id.alarmNotification);
        discountLabel = (TextView) findViewById(R.id.discountLabel);

        loadMoreReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always asks for all reviews (filter 0); currentPage moves the window forward on
                // each successful call.
                if (isEverythingDownloaded == false){
                    getReviewsInfo(0);
                }
            }
        });

        alarmNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only offline psychics take alarms; changeOnlineImage also hides this button for
                // online and fast-delivery psychics.
                if (selectedUser.getOnline() == false){
                    changeAlarmStatus();
                }
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An order needs a loaded profile, an online psychic and a chosen category. Credit
                // is read fresh from the server on every tap, not from a cached value.
                if (selectedUser == null){
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                } else if (selectedUser.getOnline() == true){
                    // With no category chosen (-1) the tap does nothing and no dialog appears.
                    if (selectedCategoryId != -1){


                        /* Connection Dialog */
                        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                                .title(getString(R.string.localization_loading))
                                .content(getString(R.string.localization_pleaseWait))
                                .progress(true, 0)
                                .progressIndeterminateStyle(true)
                                .autoDismiss(false)
                                .canceledOnTouchOutside(false)
                                .cancelable(false)
                                .show();

                        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("UserInfos");

                        // Looks up the signed-in user's own UserInfos row, which holds
                        // totalCredit.
                        parseQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId() );

                        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject credit, ParseException e) {

                                // The progress dialog closes before any result is shown, on
                                // success and on failure alike.
                                if (pDialog != null){pDialog.dismiss();}

                                if (e == null){

                                    Integer currentcredit = credit.getInt("totalCredit");

                                    // A price of 0 is refused before credit is compared, so such a
                                    // category never reaches the order screen.
                                    if (categoriesPrices[selectedCategoryId] == 0 ){
                                        /* Geçersiz Hizmet */
                                        showDialog(null, mContext,getString(R.string.localization_error),getString(R.string.localization_getCreditError));
                                    } else if (currentcredit >= categoriesPrices[selectedCategoryId]) {

                                        // Users may not order from their own profile; userID is
                                        // the psychic's id taken from the intent.
                                        if (!ParseUser.getCurrentUser().getObjectId().equals(userID.toString())) {

                                            openSubmitOrder();

                                        } else {
                                            /* Kendinize Talep Veremezsiniz */
                                            showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_orderHimselfError));
                                        }


                                    } else {

                                        /* Yetersiz Kredi */
                                        new MaterialDialog.Builder(mContext)
                                                .title(getString(R.string.localization_insufficientCredit))
                                                .content(getString(R.string.localization_insufficientCreditText))
                                                .positiveText(getString(R.string.localization_purchaseCredit))
                                                .canceledOnTouchOutside(false)
                                                .cancelable(false)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                        // Opens the credit purchase screen; this screen
                                                        // stays underneath it.
                                                        Intent intent = new Intent(PsychicProfile.this,CreditActivity.class);
                                                        startActivity(intent);

                                                    }
                                                })
                                                .negativeText(getString(R.string.localization_cancel))
                                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();


                                    }

                                } else {
                                    // A failed credit lookup shows a general error and opens
                                    // nothing.
                                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));
                                }

                            }// Done
                        });

                    }
                } else {

                    /* Fal Alicinin Ofline Olduğuna Dair Mesaj */
                    showDialog(null, mContext,getString(R.string.localization_offline),getString(R.string.localization_offlinePsychic));
                }

            } // Void OnClick
        });

        Intent i = getIntent();
        // The psychic to show; every later query filters on this id, so it is read before the
        // loads below start.
        userID = i.getStringExtra("userId");

        // Must run before favbtn's listener is set below, since this is what assigns favbtn.
        setTextViews();
        // These three loads run independently in the background, so their callbacks may finish in
        // any order.
        getPshychicInfo();
        getFavoriteList();
        getReviewsInfo(0);

        favbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFavorites();
            }
        });

        // Opens a one-level picker over categoryNameList, which exists only once the profile query
        // has filled it.
        orderSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OptionsPickerView pvOptions = new OptionsPickerView.Builder(mContext, new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        //返回的分别是三个级别的选中位置

                                selectedOrderText.setText(categoryNameList.get(options1));

                                // options1 indexes both lists, which fillSpinner builds in the
                                // same order; for example, with categoryIDList [3, 0], picking the
                                // second row selects id 0 and price slot 0.
                                selectedCategoryId = categoryIDList.get(options1);

                                credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                                spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);

                    }
                }).setTitleText(getString(R.string.localization_selectReading)).setCancelText(getString(R.string.localization_cancel)).setSubmitText(getString(R.string.localization_confirm)).build();

                // Only one level is given, so option2 and options3 in the callback are not used.
                pvOptions.setPicker(categoryNameList);//一级选择器
                pvOptions.show();


            }
        });

    }


    /**
     * Toggles the current user's alarm for this psychic. An existing record is deleted and a
     * missing one ("not found") is created; any other lookup error shows a message and changes
     * nothing.
     */
    private void changeAlarmStatus() {

        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> alarmNotificationQuery = ParseQuery.getQuery("AlarmNotification");
        // An alarm record is unique to the pair of current user and psychic; the first match
        // decides the toggle.
        alarmNotificationQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId() );
        alarmNotificationQuery.whereEqualTo("psychicId", userID );

        alarmNotificationQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {

                // Made visible whatever the outcome of the lookup.
                alarmNotification.setVisibility(View.VISIBLE);

                if (e == null){

                    // The delete and the save below run in the background with no callback, so the
                    // icon flips at once without waiting for the server.
                    object.deleteInBackground();
                    alarmNotification.setBackgroundResource(R.drawable.alarm);

                    if (pDialog != null){pDialog.dismiss();}

                } else if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {

                    showDialog(pDialog, mContext, getString(R.string.localization_error), getString(R.string.localization_unexpectedError));

                } else {

                    ParseObject newAlarm = new ParseObject("AlarmNotification");
                    newAlarm.put("psychicId",userID);
                    newAlarm.put("userId",ParseUser.getCurrentUser().getObjectId());
                    // Records this device's installation id next to the user id and the psychic's
                    // name.
                    newAlarm.put("userPushId", ParseInstallation.getCurrentInstallation().getObjectId());
                    newAlarm.put("psychicName",selectedUser.getPsychicName());


                    // A new ParseACL grants nothing by default, so only the current user can read
                    // or write the new record.
                    final ParseACL acl = new ParseACL();
                    //Kullanıcı server'dan okuyabilir
                    acl.setReadAccess(ParseUser.getCurrentUser(), true);
                    //Kullanıcı yeni veriyi kaydedebilir
                    acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                    newAlarm.setACL(acl);

                    newAlarm.saveInBackground();

                    // alarm1 marks an alarm as set and alarm as not set, the same pair
                    // changeOnlineImage uses.
                    alarmNotification.setBackgroundResource(R.drawable.alarm1);

                    if (pDialog != null){pDialog.dismiss();}


                }


            }
        });



    }

    private void getFavoriteList() {

        // Reads the favorites of the signed-in user, not of the psychic shown.
        final String myUserID = ParseUser.getCurrentUser().getObjectId();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId",myUserID);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null){

                    // With no favorites field the list keeps its previous value and the icon is
                    // not refreshed.
                    if (object.get("favorites") != null){
                        favoritedList = (ArrayList<String>) object.get("favorites");
                        changeFavoriteButtonImage();
                    }

                }

            }
        });
    }

    /**
     * Builds the picker names from categoryIDList and picks a default: the first id handled while
     * the price label is still empty becomes selected, and setting the label keeps later ids from
     * taking over. For example, ids [2, 0] give names [tarot, coffee cup] and select 2. Ids
     * outside 0 to 11 fall to default and get no name.
     */
    private void fillSpinner(){

        categoryNameList = new ArrayList<>();
        categoryNamesHashmap = new HashMap<>();

        for (Integer item : categoryIDList) {
            switch (item) {

                // Every case follows one pattern: add the name to the list and the map, then apply
                // it as the default only if no price is shown yet.
                case 0:
                    categoryNameList.add(getString(R.string.localization_coffeeCupReading));
                    categoryNamesHashmap.put(0,getString(R.string.localization_coffeeCupReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 0;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_coffeeCupReading));
                    }
                    break;

                case 1:
                    categoryNameList.add(getString(R.string.localization_katinaReading));
                    categoryNamesHashmap.put(1,getString(R.string.localization_katinaReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 1;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_katinaReading));
                    }
                    break;

                case 2:
                    categoryNameList.add(getString(R.string.localization_tarotReading));
                    categoryNamesHashmap.put(2,getString(R.string.localization_tarotReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 2;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_tarotReading));
                    }
                    break;

                case 3:
                    categoryNameList.add(getString(R.string.localization_dreamInterpretation));
                    categoryNamesHashmap.put(3,getString(R.string.localization_dreamInterpretation));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 3;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_dreamInterpretation));
                    }
                    break;

                case 4:
                    categoryNameList.add(getString(R.string.localization_astrologicalReading));
                    categoryNamesHashmap.put(4,getString(R.string.localization_astrologicalReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 4;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_astrologicalReading));
                    }
                    break;

                case 5:
                    categoryNameList.add(getString(R.string.localization_starSignReading));
                    categoryNamesHashmap.put(5,getString(R.string.localization_starSignReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 5;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_starSignReading));
                    }
                    break;

                case 6:
                    categoryNameList.add(getString(R.string.localization_clairvoyance));
                    categoryNamesHashmap.put(6,getString(R.string.localization_clairvoyance));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 6;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_clairvoyance));
                    }
                    break;

                case 7:
                    categoryNameList.add(getString(R.string.localization_fairyTarot));
                    categoryNamesHashmap.put(7,getString(R.string.localization_fairyTarot));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 7;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_fairyTarot));
                    }
                    break;

                case 8:
                    categoryNameList.add(getString(R.string.localization_numerology));
                    categoryNamesHashmap.put(8,getString(R.string.localization_numerology));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 8;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_numerology));
                    }
                    break;

                case 9:
                    categoryNameList.add(getString(R.string.localization_runeReading));
                    categoryNamesHashmap.put(9, getString(R.string.localization_runeReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 9;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_runeReading));
                    }
                    break;

                case 10:
                    categoryNameList.add(getString(R.string.localization_playingCardReading));
                    categoryNamesHashmap.put(10,getString(R.string.localization_playingCardReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 10;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_playingCardReading));
                    }
                    break;

                case 11:
                    categoryNameList.add(getString(R.string.localization_generalReading));
                    categoryNamesHashmap.put(11, getString(R.string.localization_generalReading));

                    if (credittext.getText().equals("")){
                        selectedCategoryId = 11;
                        credittext.setText(String.valueOf(categoriesPrices[selectedCategoryId]));
                        spinimg.setBackgroundResource(categoriesImages[selectedCategoryId]);
                        selectedOrderText.setText(getString(R.string.localization_generalReading));
                    }
                    break;

                default:
                    break;


            }

        }

    }

    /**
     * Binds the profile views; it runs in onCreate before the queries, whose callbacks write into
     * these views.
     */
    private void setTextViews() {

        readername = (TextView) findViewById(R.id.readername);
        readerexpert = (TextView) findViewById(R.id.readerexpert);
        readertime = (TextView) findViewById(R.id.readertime);
        readertotal = (TextView) findViewById(R.id.readertotal);
        readeraboutservice = (TextView) findViewById(R.id.readeraboutservice);
        readeraboutme = (TextView) findViewById(R.id.readeraboutme);
        profileImage = (ImageView) findViewById(R.id.readerImage);
        favbtn = (ImageView) findViewById(R.id.favButton);

    }

    /**
     * Loads the psychic's row and fills the screen. The query also requires userAuth 1, so an id
     * without that value finds nothing; on any error only the dialog closes and selectedUser stays
     * null.
     */
    public void getPshychicInfo(){

        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> parseUser = ParseQuery.getQuery("UserInfos");
        parseUser.whereEqualTo("userId",userID);
        parseUser.whereEqualTo("userAuth", 1);
        parseUser.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {

                // Bilgileri Geri Döndür
                if (pDialog != null){pDialog.dismiss();}

                if (e == null){

                    selectedUser = new Psychic(object);

                    profileCategories = (ArrayList<String>) object.get("categories");

                    // Field N+1 goes into slot N; a slot left at 0 makes submit refuse that
                    // category.
                    categoriesPrices[0] = object.getInt("category1Price");
                    categoriesPrices[1] = object.getInt("category2Price");
                    categoriesPrices[2] = object.getInt("category3Price");
                    categoriesPrices[3] = object.getInt("category4Price");
                    categoriesPrices[4] = object.getInt("category5Price");
                    categoriesPrices[5] = object.getInt("category6Price");
                    categoriesPrices[6] = object.getInt("category7Price");
                    categoriesPrices[7] = object.getInt("category8Price");
                    categoriesPrices[8] = object.getInt("category9Price");
                    categoriesPrices[9] = object.getInt("category10Price");
                    categoriesPrices[10] = object.getInt("category11Price");
                    categoriesPrices[11] = object.getInt("category12Price");

                    // changeOnlineImage and fillTheInfos both read selectedUser, so they must
                    // follow its assignment.
                    changeOnlineImage();

                    fillTheInfos();

                    // Without a categories array the picker is never filled and selectedCategoryId
                    // stays -1, so a submit tap does nothing.
                    if (object.get("categories") != null) {
                        categoryIDList = (ArrayList<Integer>) object.get("categories");
                        fillSpinner();
                    }


                }

            }
        });

    }

    private void changeOnlineImage() {

        // Fast delivery is checked first, so a psychic that is both online and fast shows the
        // fast-delivery badge.
        if (selectedUser.getFastDelivery()){

            onlineImg.setBackgroundResource(R.drawable.fast_delivery);
            isOnlineText.setText(getString(R.string.localization_fastDelivery));
            alarmNotification.setVisibility(View.GONE);

        } else if (selectedUser.getOnline()){

            onlineImg.setBackgroundResource(R.drawable.online);
            isOnlineText.setText(getString(R.string.localization_online));
            alarmNotification.setVisibility(View.GONE);

        } else {

            onlineImg.setBackgroundResource(R.drawable.offline);
            isOnlineText.setText(getString(R.string.localization_offline));

            // Only for offline psychics: checks whether the current user already has an alarm for
            // this psychic.
            ParseQuery<ParseObject> alarmNotificationQuery = ParseQuery.getQuery("AlarmNotification");
            alarmNotificationQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId() );
            alarmNotificationQuery.whereEqualTo("psychicId", userID );

            alarmNotificationQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject object, ParseException e) {

                    alarmNotification.setVisibility(View.VISIBLE);

                    // Any error, not only not-found, shows the unset icon.
                    if (e == null){

                        alarmNotification.setBackgroundResource(R.drawable.alarm1);

                    } else {
                        alarmNotification.setBackgroundResource(R.drawable.alarm);
                    }


                }
            });

        }



    }

    /**
     * Copies selectedUser into the views; needs selectedUser set and setTextViews already run.
     */
    private void fillTheInfos(){

        readername.setText(selectedUser.getPsychicName());

        readerexpert.setText(selectedUser.getExpert());

        allgood.setText(selectedUser.getGoodComment().toString());

        allbad.setText(selectedUser.getBadComment().toString());

        // A null average shows a dash after the label.
        if (selectedUser.getAverageReading() != null){

            readertime.setText(getString(R.string.localization_averageResponse) + " " + selectedUser.getAverageReading());

        } else {

            readertime.setText(getString(R.string.localization_averageResponse) + " -");

        }

        readertotal.setText(getString(R.string.localization_totalCompletedReadings) + " " + selectedUser.getTotalReading().toString());

        readeraboutservice.setText(selectedUser.getAboutService());

        readeraboutme.setText(selectedUser.getAboutMe());

        readerRating.setText(getString(R.string.localization_advisorAverageRating) + " " + selectedUser.getPsychicRatings());

        readerAwaiting.setText(getString(R.string.localization_readingInQueue) + " " + selectedUser.getAwaitingOrders());

        // With a discount, its percentage fills the placeholder of localization_todayDiscount;
        // without one the label is blanked.
        if (selectedUser.discountPercentage == null){
            discountLabel.setText("");
        } else {
            discountLabel.setText(String.format(getString(R.string.localization_todayDiscount),selectedUser.discountPercentage.toString()));
        }

        if (selectedUser.getImage() != null) {

            ParseFile imageFile = selectedUser.getImage();
            final String imageUrl = imageFile.getUrl();
            final Uri imageUri = Uri.parse(imageUrl);

            // Rounded corners with a 1dp white border; the radius and border are in dp, while
            // resize below is in pixels.
            Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(Color.WHITE)
                    .borderWidthDp(1)
                    .cornerRadiusDp(66)
                    .oval(false)
                    .build();

            Picasso.with(getApplicationContext()).load(imageUri.toString()).transform(transformation).resize(132,132).centerCrop().into(profileImage);

        }

    }

    /**
     * Toggles this psychic in the current user's favorites. The row is fetched again first, so the
     * toggle works on the server's list; the icon changes only after the save succeeds.
     */
    public void addFavorites(){

        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId",ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {

                if (e == null){

                    // A missing favorites field keeps the local list, which may still be empty or
                    // hold what getFavoriteList loaded.
                    if (object.get("favorites") != null){
                        favoritedList = (ArrayList<String>) object.get("favorites");
                    }

                    // Example: list [a, b] with userID b becomes [a]; with userID c it becomes [a,
                    // b, c].
                    if (favoritedList.contains(userID)){
                        favoritedList.remove(userID);
                    } else {
                        favoritedList.add(userID);
                    }

                    object.put("favorites",favoritedList);
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (pDialog != null){pDialog.dismiss();}

                            if (e == null){
                                changeFavoriteButtonImage();
                            }

                        }
                    });

                } else {

                    // A failed lookup only closes the dialog; the favorites are not changed.
                    if (pDialog != null){pDialog.dismiss();}

                }

            }
        });

    }

    /**
     * Loads the next page of up to 15 published reviews for the psychic, newest first, and appends
     * it to the list. The argument filters: 1 for good reviews only, 2 for bad only, any other
     * value for all. currentPage advances after each successful fetch, so each call continues
     * where the last one stopped.
     */
    public void getReviewsInfo(Integer _selectedReviews){

        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Reviews");
        query.whereEqualTo("psychicId", userID );

        if (_selectedReviews == 1) {
            query.whereEqualTo("isGoodReview",true);
        } else if (_selectedReviews == 2){
            query.whereEqualTo("isGoodReview",false);
        }

        query.whereEqualTo("published", true );
        query.orderByDescending("createdAt");
        query.setLimit(15);
        // Example: with currentPage 2 the query skips 30 rows and returns rows 31 to 45.
        query.setSkip(15*currentPage);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if (e   == null){

                    List<Product> newProductList = new ArrayList<Product>();


                    for (int  i =0; i < objects.size(); i++) {

                        String reviewerName = objects.get(i).getString("reviewerName");
                        String review   = objects.get(i).getString("review");
                        Boolean isGoodReview = objects.get(i).getBoolean("isGoodReview");
                        Date date = objects.get(i).getCreatedAt();

                        // The id is the review's overall position: row 0 of page 2 gets 30.
                        mProductList.add(new Product(currentPage*15 + i,review,date,isGoodReview,reviewerName));
                        newProductList.add(new Product(currentPage*15 + i,review,date,isGoodReview,reviewerName));


                        // Checked inside the loop, so an empty page leaves the flag false.
                        if (objects.size() < 15) {
                            isEverythingDownloaded = true;
                        }

                    }

                    // Advanced even when the page is short or empty.
                    currentPage += 1;


                            // The adapter is created once and wraps mProductList. Later pages are
                            // appended to that same list, and the list is told of each.
                            if(lvProduct.getAdapter() == null){
                                adapter = new ProductListAdapter(getApplicationContext(), mProductList);
                                lvProduct.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            if (pDialog != null){pDialog.dismiss();}


                    // The list is given the full height of its rows, so all loaded reviews show
                    // without the list scrolling on its own.
                    setListViewHeightBasedOnChildren(lvProduct);



                } else {

                    // On failure neither the list nor currentPage changes, so the next tap asks
                    // for the same page again.
                    if (pDialog != null){pDialog.dismiss();}

                }

            }
        });

    }

    /**
     * Loads one of two drawables through Picasso by resource URI; the URI names the package
     * directly, so it has to match the app's package.
     */
    public void changeFavoriteButtonImage(){

        if (favoritedList.contains(userID)) {

            Uri uri = Uri.parse("android.resource://com.bm.falmabedi/drawable/favorited");
            Picasso.with(getApplicationContext()).load(uri.toString()).into(favbtn);

        } else {

            Uri uri = Uri.parse("android.resource://com.bm.falmabedi/drawable/favorite");
            Picasso.with(getApplicationContext()).load(uri.toString()).into(favbtn);

        }

    }

    /**
     * Sums the measured heights of all rows plus the dividers between them and sets that as the
     * list's fixed height. Example: three rows of 100px and 2px dividers give 300 + 2 × 2 = 304.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            // In UNSPECIFIED mode the size is ignored, so rows are measured without a width limit.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Passes the previous row view as convertView, so the adapter can rebind it
                // instead of inflating one per row.
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    // Only the first view gets explicit layout params before it is measured.
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);

            // Only the first call in the process schedules the one-second delayed scroll to the
            // top.
            if (scrolledTop == false){

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mainScroll is static and is set in onCreate, so it points at the scroll
                        // view of the most recently created profile, or is null once it closed.
                        if (mainScroll != null) {
                            mainScroll.fullScroll(ScrollView.FOCUS_UP);
                            scrolledTop = true;
                        }
                    }
                },1000);

            }

        }
    }

    /**
     * Starts SubmitOrder with the chosen category id, the buyer's and the psychic's ids and the
     * psychic's name; the submit handler calls it only after the credit and self-order checks
     * pass.
     */
    public void openSubmitOrder(){

        Intent intent = new Intent(this, SubmitOrder.class);
        intent.putExtra("selectedCategory",selectedCategoryId);
        intent.putExtra("userId", ParseUser.getCurrentUser().getObjectId());
        intent.putExtra("psychicId",userID);
        intent.putExtra("psychicName",selectedUser.psychicName);

        startActivity(intent);

    }

    /**
     * Closes the given progress dialog, if any, then shows a one-button message; an exception from
     * building or showing it is logged and not rethrown.
     */
    public void showDialog(MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent){

        if (pDialog != null){pDialog.dismiss();}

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
     * Left empty: nothing on this screen is refreshed when the locale changes.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }


}
