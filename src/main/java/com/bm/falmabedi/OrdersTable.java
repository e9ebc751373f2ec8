/*
 * Shows the signed-in Parse user's orders as a paged list, with a navigation drawer and a language
 * picker. onCreate wires the drawer, its header and a scroll listener, and onResume calls
 * getOrdersInfo. getOrdersInfo queries the Orders class 15 rows at a time, newest first, and
 * appends each row as an OrdersTableSetterGetter. Scrolling to the end of a list of at least 10
 * items starts ThreadGetMoreData, which posts messages to MyHandler: message 0 fetches the next
 * page and message 1 removes the footer. isLoading, currentPage and isEverythingDownloaded carry
 * the state between these loads.
 */
package com.bm.falmabedi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.bigkoo.pickerview.OptionsPickerView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrdersTable extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnLocaleChangedListener {

    private ListView lvProduct;
    TextView noOrdersText;
    ImageView noOrdersImage;
    private Context mContext;
    private OrdersTableAdapter adapter;
    private List<OrdersTableSetterGetter> mProductList;
    TextView tvname;
    TextView tvemail;
    ImageView imgresim;
    /**
     * A footer row inflated once: message 0 adds it, message 1 and the page query's answer each
     * try to remove it, and removeFooterView returning false tells the second caller that the
     * other one already did.
     */
    public View ftView;
    /**
     * Keeps the scroll listener from starting another ThreadGetMoreData while a load is pending.
     */
    public boolean isLoading = false;
    public Handler mHandler;
    /**
     * Count of pages already loaded; the query skips currentPage * 15 rows, so after two pages it
     * skips 30.
     */
    Integer currentPage = 0;
    /**
     * Set once a page returns fewer than 15 rows, and after that message 0 no longer queries.
     */
    Boolean isEverythingDownloaded = Boolean.valueOf(false);
    /**
     * Built when the field is initialised, because attachBaseContext uses it and runs before
     * onCreate.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets resources resolve in the language chosen through the
        // delegate.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);

        // The empty-state views are hidden before each reload, and the query's answer shows them
        // again when needed.
        noOrdersText.setVisibility(View.GONE);
        noOrdersImage.setVisibility(View.GONE);

        // Runs on every resume, and because currentPage is kept, each resume after the first asks
        // for the page after the last one loaded.
        getOrdersInfo();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        setTitle(R.string.localization_myOrders);
        lvProduct = (ListView) findViewById(R.id.listview_product);
        ftView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_view, null);
        // Created on the main thread in onCreate, so its messages are handled on the main thread,
        // where the views may be changed.
        this.mHandler = new MyHandler();
        this.mProductList = new ArrayList();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.mContext = this;
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        Menu menu = navigationView.getMenu();
        MenuItem tools = menu.findItem(R.id.fazlasi);
        // The fazlasi and contactus titles each get a TextAppearanceSpan over their whole length,
        // which gives them their own styles.
        SpannableString s = new SpannableString(tools.getTitle());
        s.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, s.length(), 0);
        tools.setTitle(s);
        navigationView.setNavigationItemSelectedListener(this);
        MenuItem contact = menu.findItem(R.id.contactus);
        SpannableString t = new SpannableString(contact.getTitle());
        t.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance45), 0, t.length(), 0);
        contact.setTitle(t);
        navigationView.setNavigationItemSelectedListener(this);
        this.tvname = (TextView) header.findViewWithTag("tag_tvname");
        this.tvemail = (TextView) header.findViewWithTag("tag_tvemail");
        this.imgresim = (ImageView) header.findViewWithTag("tag_imgresim");
        this.noOrdersText = (TextView) findViewById(R.id.noOrdersText);
        this.noOrdersImage = (ImageView) findViewById(R.id.noOrdersImage);
        // Needs tvname, tvemail and imgresim, which are looked up just above.
        setProfilInfos();
        this.lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible position is the final item and the list holds at
                // least 10 items: 15 items with position 14 visible start a load, while 9 items
                // never do.
                if (view.getLastVisiblePosition() == totalItemCount - 1 && OrdersTable.this.lvProduct.getCount() >= 10 && !OrdersTable.this.isLoading) {
                    // Set before the thread starts and cleared by the second of message 1 and the
                    // page query's answer.
                    OrdersTable.this.isLoading = true;
                    new ThreadGetMoreData().start();
                }
            }
        });

        // The profile area in the drawer header opens MyProfileActivity.
        LinearLayout profilePage = (LinearLayout)header.findViewById(R.id.profilpage);
        profilePage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(OrdersTable.this, MyProfileActivity.class);
                OrdersTable.this.startActivity(profileIntent);
            }
        });
    }

    /**
     * Back first closes an open drawer, and it leaves the activity only when the drawer is shut.
     */
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every branch closes the drawer afterwards and returns true. nav_myOrders starts a new
     * OrdersTable even from this screen, and nav_language opens the picker instead of an activity.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent w;
        if (id == R.id.nav_main) {
            w = new Intent(this, MainActivity.class);
            startActivity(w);
        } else if (id == R.id.nav_allPsychics) {
            w = new Intent(this, AllPsychicsTable.class);
            startActivity(w);
        } else if (id == R.id.nav_category) {
            w = new Intent(this, CategoriesActivity.class);
            startActivity(w);
        } else if (id == R.id.nav_myOrders) {
            w = new Intent(this, OrdersTable.class);
            startActivity(w);
        } else if (id == R.id.nav_favreaders) {
            w = new Intent(this, FavoritePsychic.class);
            startActivity(w);
        } else if (id == R.id.nav_credit) {
            w = new Intent(this, CreditActivity.class);
            startActivity(w);
        } else if (id == R.id.nav_usecredit) {
            w = new Intent(this, UseCreditCode.class);
            startActivity(w);
        } else if (id == R.id.nav_comment) {
            // Tries the market scheme first; if no app handles it, ActivityNotFoundException falls
            // back to the store's web page for the same package name.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplication().getPackageName()));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplication().getPackageName())));
            }
        } else if (id == R.id.nav_language) {
            changeLanguage();
        } else if (id == R.id.nav_contact) {
            w = new Intent(this, ContactActivity.class);
            startActivity(w);
        } else if (id == R.id.nav_yorumcu) {
            w = new Intent(this, BecomeCommenterActivity.class);
            startActivity(w);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Expects a signed-in Parse user. The email comes straight from that user, and the name and
     * photo come from the first UserInfos row whose userId matches; on a query error the header is
     * left as it was.
     */
    public void setProfilInfos() {
        String myid = ParseUser.getCurrentUser().getObjectId();
        this.tvemail.setText(ParseUser.getCurrentUser().getString("email"));
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId", myid);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    OrdersTable.this.tvname.setText(object.getString("name") + " " + object.getString("surname"));
                    // A stored photo is rounded with a 60 dp radius and a 3 dp white border at 120
                    // by 120 pixels, and the return skips the default image below.
                    if (object.getParseFile("image") != null) {
                        ParseFile imageFile = object.getParseFile("image");
                        Uri image = Uri.parse(imageFile.getUrl());
                        Transformation transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE).borderWidthDp(3.0f).cornerRadiusDp(60.0f).oval(false).build();
                        Picasso.with(OrdersTable.this.getApplicationContext()).load(image.toString()).transform(transformation).resize(120, 120).centerCrop().into(OrdersTable.this.imgresim);
                        return;
                    }
                    // With no stored photo the bundled profile drawable is shown.
                    Picasso.with(OrdersTable.this.getApplicationContext()).load(R.drawable.profile).placeholder(R.drawable.profile).into(OrdersTable.this.imgresim);
                }
            }
        });
    }

    /**
     * Returns a new empty list, so message 1 adds no rows; the rows themselves arrive through
     * getOrdersInfo.
     */
    private ArrayList<OrdersTableSetterGetter> getMoreData() {
        return new ArrayList();
    }

    /**
     * Sets the list's height to the sum of its rows plus one divider between each pair. Each row
     * is built through the adapter, measured at the list's width and added up: three 100 px rows
     * with 2 px dividers give 300 + 2 * 2 = 304. Without an adapter nothing changes.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    // Only the first view gets layout params, and the same view is passed back as
                    // convertView for each later row.
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + totalHeight;
            listView.setLayoutParams(params);
        }
    }

    public void getOrdersInfo() {

        // A progress dialog the user cannot cancel; both the success branch and the error branch
        // dismiss it.
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Orders");
        query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        query.orderByDescending("createdAt");
        // Pages of 15, newest first: with currentPage 2 the query skips 30 and returns orders 31
        // to 45.
        query.setLimit(15);
        query.setSkip(currentPage * 15);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> orders, ParseException e) {
                if (e == null) {
                    // The empty state shows only when neither this page nor an earlier one holds
                    // an order.
                    if (orders.size() == 0 && OrdersTable.this.mProductList.size() == 0) {
                        OrdersTable.this.noOrdersText.setVisibility(View.VISIBLE);
                        OrdersTable.this.noOrdersImage.setVisibility(View.VISIBLE);
                    } else {
                        OrdersTable.this.noOrdersText.setVisibility(View.GONE);
                        OrdersTable.this.noOrdersImage.setVisibility(View.GONE);
                    }
                    int i = 0;
                    while (i < orders.size()) {
                        String psychicId = orders.get(i).getString("psychicId");
                        Date date = orders.get(i).getCreatedAt();
                        Integer orderType = orders.get(i).getInt("orderCategory");
                        Boolean isCompleted = orders.get(i).getBoolean("isCompleted");
                        String orderId = orders.get(i).getObjectId();
                        Boolean isReaded = orders.get(i).getBoolean("isReaded");
                        Boolean canAsk = orders.get(i).getBoolean("canAskOneMoreQuestion");
                        Boolean isCancelled = orders.get(i).getBoolean("isCancelled");
                        String cancelReason = orders.get(i).getString("cancelReason");
                        Boolean isVideoChat = orders.get(i).getBoolean("isVideoChat");
                        // Each row gets an absolute index, currentPage * 15 + i; for example, page
                        // 1, row 4 gives 19. mProductList is the list the adapter holds.
                        OrdersTable.this.mProductList.add(new OrdersTableSetterGetter((OrdersTable.this.currentPage * 15) + i, psychicId, orderType, isCompleted, canAsk, isReaded, date, orderId, isCancelled, cancelReason, isVideoChat));
                        i++;
                    }
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    // The page advances only on success, so after an error the next call asks for
                    // the same page again.
                    OrdersTable.this.currentPage = OrdersTable.this.currentPage + 1;
                    // Whichever of this answer and message 1 comes second finds the footer gone
                    // and re-enables loading.
                    if (!OrdersTable.this.lvProduct.removeFooterView(OrdersTable.this.ftView)) {
                        OrdersTable.this.isLoading = false;
                    }

                    // The first successful page creates the adapter over mProductList. Later pages
                    // are already in that list, so the adapter is only told of them.
                    if(OrdersTable.this.adapter == null){
                        OrdersTable.this.adapter = new OrdersTableAdapter(OrdersTable.this.mContext, OrdersTable.this.mProductList);
                        OrdersTable.this.lvProduct.setAdapter(OrdersTable.this.adapter);
                    }
                    else{
                        OrdersTable.this.adapter.notifyDataSetChanged();
                    }

                    // Recomputed after each page so the list's height covers the appended rows.
                    setListViewHeightBasedOnChildren(OrdersTable.this.lvProduct);
                    // A short page ends paging: 7 rows on page 3 set isEverythingDownloaded, and
                    // message 0 stops querying.
                    if (orders.size() < 15) {
                        OrdersTable.this.isEverythingDownloaded = Boolean.valueOf(true);
                        return;
                    }
                    return;
                }

                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // On a query error the empty-state views show even when earlier pages are listed,
                // and the page counter stays where it was.
                OrdersTable.this.noOrdersText.setVisibility(View.VISIBLE);
                OrdersTable.this.noOrdersImage.setVisibility(View.VISIBLE);
                if (!OrdersTable.this.lvProduct.removeFooterView(OrdersTable.this.ftView)) {
                    OrdersTable.this.isLoading = false;
                }

            }
        });
    }

    /**
     * Runs on the main thread. Message 0 adds the footer and fetches the next page unless
     * everything is downloaded. Message 1 appends the thread's result and removes the footer; the
     * second of it and the page query's answer re-enables loading.
     */
    public class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The footer is added even when everything is downloaded, and message 1 then
                    // removes it.
                    OrdersTable.this.lvProduct.addFooterView(OrdersTable.this.ftView);
                    if (!OrdersTable.this.isEverythingDownloaded.booleanValue()) {
                        OrdersTable.this.getOrdersInfo();
                        return;
                    }
                    return;
                case 1:
                    // The adapter exists here because the scroll listener starts the thread only
                    // once the list holds 10 items, which needs a loaded page. msg.obj is the
                    // ArrayList that ThreadGetMoreData posts.
                    OrdersTable.this.adapter.addListItemToAdapter((ArrayList) msg.obj);
                    if (!OrdersTable.this.lvProduct.removeFooterView(OrdersTable.this.ftView)) {
                        OrdersTable.this.isLoading = false;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Background thread that touches no views itself. It posts message 0 at once, waits about 3
     * seconds, then posts message 1 with getMoreData's list. An interrupt only prints the trace,
     * and message 1 is still sent.
     */
    public class ThreadGetMoreData extends Thread {
        public void run() {
            OrdersTable.this.mHandler.sendEmptyMessage(0);
            ArrayList<OrdersTableSetterGetter> lstResult = OrdersTable.this.getMoreData();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = OrdersTable.this.mHandler.obtainMessage(1, lstResult);
            OrdersTable.this.mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onBeforeLocaleChanged() {
    }

    @Override
    public void onAfterLocaleChanged() {
        //LocalizationActivityDelegate handles the language change
    }


    /**
     * Offers two languages, and the picker index maps 0 to tr and 1 to en, so the list order must
     * match these branches. The delegate applies the choice.
     */
    private void changeLanguage(){

        ArrayList<String> allLanguages = new ArrayList<String>(){
            {
                add(getString(R.string.localization_turkish));
                add(getString(R.string.localization_english));
            }};

        OptionsPickerView pvOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {

                if(options1 == 0){

                    //Turkish
                    localizationDelegate.setLanguage(mContext, "tr");

                } else if(options1 == 1){

                    //English
                    localizationDelegate.setLanguage(mContext, "en");

                }

            }
        })
                .setTitleText(getString(R.string.localization_language))
                .setCancelText(getString(R.string.localization_cancel))
                .setSubmitText(getString(R.string.localization_confirm))
                .build();

        pvOptions.setPicker(allLanguages);//一级选择器
        pvOptions.show();

    }


}
