/*
 * Shows, in a grid, the psychics of the one category passed in the launching intent. They are
 * fetched from the Parse "UserInfos" class and filtered by the app's current language and an
 * optional name search. getPsychics empties the list and runs one background query; when that
 * query is still the latest, its callback rebuilds the adapter from the results. Scrolling to the
 * grid's end starts ThreadGetMoreData, which posts to MyHandler on the main thread: message 0 may
 * refetch, and message 1 appends a list and clears isLoading. A navigation drawer links to other
 * screens, shows the signed-in user's name, email and picture, and opens a language picker.
 */
package com.bm.falmabedi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryUserListing extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnLocaleChangedListener {


    private AllPsychicsAdapter adapter;
    private GridViewWithHeaderAndFooter lvProduct;
    /**
     * Filled by getPsychics and handed to each new adapter, so clearing it empties the grid's
     * rows.
     */
    private List<AllPsychicsTableSetterGetter> mProductList;
    private Context mContext;
    public Handler mHandler;
    public View ftView;
    /**
     * True from the moment a scroll starts ThreadGetMoreData until MyHandler handles that thread's
     * message 1, so only one such thread runs at a time.
     */
    public boolean isLoading = false;
    /**
     * Number of finished fetches; it offsets the ids built in getPsychics by 15 per fetch.
     */
    Integer currentPage = 0;
    /**
     * Set once any fetch succeeds and never reset here; from then on message 0 of MyHandler no
     * longer refetches.
     */
    Boolean isEverythingDownloaded = false;
    // The latest fetch; the result of an earlier one that arrives after it is dropped.
    private ParseQuery<ParseObject> shownQuery;

    SearchView searchBar;
    /**
     * Read from the "category" extra; it indexes the names in onCreate and is the value looked for
     * in each psychic's "categories".
     */
    private Integer categoryID;
    private Intent intent;

    TextView tvemail;
    TextView tvname;
    ImageView imgresim;

    // This handle the state of the callback in a particular context
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through the delegate first, so the activity is built on the
        // context the delegate returns.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is wired up before super.onCreate, ahead of any view or string lookup.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_readings);

        mContext = this;
        intent = getIntent();
        // categoriesNames is indexed by this value, so callers pass a "category" extra from 0 to
        // 11, in the order of the names below.
        categoryID = intent.getIntExtra("category", -1);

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
        setTitle(categoriesNames[categoryID]);

        lvProduct = findViewById(R.id.listview_product);
        ftView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_view, null);
        // Made here on the main thread, so the messages ThreadGetMoreData posts from its own
        // thread are handled where views may be touched.
        mHandler = new MyHandler();
        mProductList = new ArrayList<>();

        searchBar = findViewById(R.id.search_all);

        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted search replaces the whole list with this category's matching
                // psychics; editing the text alone changes nothing until submit.
                getPsychics(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        ImageView closeButton = (ImageView) searchBar.findViewById(R.id.search_close_btn);
        // The close button gets its own handler: it reloads the unfiltered list, empties the text
        // field and collapses the search view.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPsychics(null);

                ((EditText) findViewById(R.id.search_src_text)).setText("");
                searchBar.setQuery("", false);
                searchBar.onActionViewCollapsed();
            }
        });

        lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // when last item and total item equal
                if (absListView.getLastVisiblePosition() == totalItemCount - 1 && lvProduct.getCount() >= 10 && !isLoading) {
                    isLoading = true;
                    new ThreadGetMoreData().start();
                }
            }
        });

        // First fetch with no name filter; until it succeeds the grid has no adapter.
        getPsychics(null);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);

        final Menu menu = navigationView.getMenu();

        final MenuItem fazlasiMenuItem = menu.findItem(R.id.fazlasi);
        SpannableString s = new SpannableString(fazlasiMenuItem.getTitle());
        // The two menu titles are wrapped in spans so each draws in its own text style.
        s.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, s.length(), 0);
        fazlasiMenuItem.setTitle(s);
        navigationView.setNavigationItemSelectedListener(this);

        final MenuItem contactMenuItem = menu.findItem(R.id.contactus);
        SpannableString t = new SpannableString(contactMenuItem.getTitle());
        t.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance45), 0, t.length(), 0);
        contactMenuItem.setTitle(t);
        navigationView.setNavigationItemSelectedListener(this);

        // The header views are found by tag; setProfilInfos fills them, so these lookups must come
        // before it.
        tvname = header.findViewWithTag("tag_tvname");
        tvemail = header.findViewWithTag("tag_tvemail");
        imgresim = header.findViewWithTag("tag_imgresim");

        setProfilInfos();

        LinearLayout profilPage = (LinearLayout) header.findViewById(R.id.profilpage);
        // Tapping the profile area of the drawer header opens MyProfileActivity.
        profilPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CategoryUserListing.this, MyProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Every options item is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_main) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_allPsychics) {
            Intent intent = new Intent(this, AllPsychicsTable.class);
            startActivity(intent);
        } else if (id == R.id.nav_category) {
            Intent intent = new Intent(this, CategoriesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_myOrders) {
            Intent intent = new Intent(this, OrdersTable.class);
            startActivity(intent);
        } else if (id == R.id.nav_favreaders) {
            Intent intent = new Intent(this, FavoritePsychic.class);
            startActivity(intent);
        } else if (id == R.id.nav_credit) {
            Intent intent = new Intent(this, CreditActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_usecredit) {
            Intent intent = new Intent(this, UseCreditCode.class);
            startActivity(intent);
        } else if (id == R.id.nav_comment) {
            String appPackageName = getApplication().getPackageName();
            // The store app's market scheme is tried first; if no app handles it, the same page
            // opens as a web address.
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
// To count with Play market backstack, After pressing back button,
// to taken back to our application, we need to add following flags to intent.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplication().getPackageName())));
            }
        } else if (id == R.id.nav_language) {
            changeLanguage();
        } else if (id == R.id.nav_contact) {
            Intent intent = new Intent(this, ContactActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_yorumcu) {
            Intent intent = new Intent(this, BecomeCommenterActivity.class);
            startActivity(intent);
        }

        // The drawer closes after any item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void setProfilInfos() {

        // Needs a signed-in Parse user, whose object id keys the "UserInfos" lookup below.
        final String myid = ParseUser.getCurrentUser().getObjectId();

        tvemail.setText(ParseUser.getCurrentUser().getString("email"));

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId", myid);
        // Only the first matching row is used; on an error the header name and picture stay as
        // they were.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    String Falonkname = object.getString("name");
                    String Falsurname = object.getString("surname");
                    String falisim = Falonkname + " " + Falsurname;

                    tvname.setText(falisim);

                    // With no stored picture the header keeps its default image; otherwise the
                    // picture is cropped to 250 by 250 with a 3 dp white border.
                    if (object.getParseFile("image") != null) {
                        ParseFile fileObject = object.getParseFile("image");
                        String urlString = fileObject.getUrl();
                        Uri mainProfileImageUri = Uri.parse(urlString);
                        Transformation mainprofileImage = new RoundedTransformationBuilder()
                                .borderColor(Color.WHITE)
                                .borderWidthDp(3)
                                .cornerRadiusDp(125)
                                .oval(false)
                                .build();
                        Picasso.with(getApplicationContext()).load(mainProfileImageUri.toString()).transform(mainprofileImage)
                                .resize(250, 250).centerCrop()
                                .into(imgresim);
                    }
                }
            }
        });
    }

    /**
     * Replaces the list with one fetch of approved, not banned psychics in the current language
     * whose "categories" contain categoryID. A null searchText means no name filter. A failed
     * fetch leaves the list empty and says so.
     */
    public void getPsychics(final String searchText) {

        // The list is emptied at once, before the results arrive; the grid is told, so that it
        // draws no row of the emptied list meanwhile.
        mProductList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userAuth", 1);
        query.whereNotEqualTo("isBanned", true);
        query.orderByDescending("totalReading");
        query.addDescendingOrder("isFastDelivery");
        query.addDescendingOrder("isOnline");
        // The unique key last, so that rows tied on the three keys keep one order from page to page.
        query.addAscendingOrder("objectId");
        // Only psychics whose "language" equals the code the delegate reports are listed, so the
        // list follows the chosen language.
        query.whereEqualTo("language", localizationDelegate.getLanguage(mContext).toString());
        query.whereContainedIn("categories", Arrays.asList(categoryID));

        if (searchText != null) {
            // The "i" option makes the match case-insensitive, and the text is read as a regular
            // expression, so without anchors it matches anywhere in the name.
            query.whereMatches("psychicName", searchText, "i");
        }
        // Recorded before the fetch starts, so any later call to getPsychics replaces it and marks
        // this fetch as outdated.
        shownQuery = query;

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> psychicsList, ParseException e) {
                // Example: a search is submitted and the close button pressed before its results
                // come back; when they do, query no longer equals shownQuery and they are ignored.
                if (query != shownQuery) {
                    return;
                }
                if (e == null) {
                    // Each row's fields are copied into a list item; booleans and counts missing
                    // from a row read as false and 0.
                    for (int l = 0; l < psychicsList.size(); l++) {

                        String name = psychicsList.get(l).getString("psychicName");
                        String expert = psychicsList.get(l).getString("psychicExpert");
                        String userId = psychicsList.get(l).getString("userId");
                        Boolean isOnline = psychicsList.get(l).getBoolean("isOnline");
                        Boolean isFastDelivery = psychicsList.get(l).getBoolean("isFastDelivery");
                        Integer goodComment = psychicsList.get(l).getInt("goodComment");
                        Integer badComment = psychicsList.get(l).getInt("badComment");
                        String psychicRatings = psychicsList.get(l).getString("psychicRatings");
                        Uri mainProfileImageUri = null;

                        if (psychicsList.get(l).getParseFile("image") != null) {
                            ParseFile fileObject = psychicsList.get(l).getParseFile("image");
                            String urlString = fileObject.getUrl();
                            mainProfileImageUri = Uri.parse(urlString);
                        }

                        // The id is currentPage * 15 + l: on the third fetch, the row at l = 2
                        // gets 2 * 15 + 2 = 32.
                        mProductList.add(new AllPsychicsTableSetterGetter(currentPage * 15 + l, userId, name, expert, goodComment, badComment, mainProfileImageUri, isOnline, isFastDelivery, psychicRatings));
                    }
                    currentPage++;
                    // The one query holds the whole category, so scrolling to the end loads no more.
                    isEverythingDownloaded = true;

                    // A fresh adapter is set after every successful fetch, so the grid starts over
                    // from the new list.
                    adapter = new AllPsychicsAdapter(mContext, mProductList);
                    lvProduct.setAdapter(adapter);
                } else {
                    // On failure the list stays as emptied above and the adapter is not replaced.
                    Toast.makeText(mContext, getString(R.string.localization_unexpectedError), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns a new empty list, so message 1 appends nothing to the adapter.
     */
    private ArrayList<AllPsychicsTableSetterGetter> getMoreData() {
        return new ArrayList<>();
    }

    // loads more items in the background and hands them to the adapter
    public class ThreadGetMoreData extends Thread {
        @Override
        public void run() {
            // reload the listing on the main thread
            mHandler.sendEmptyMessage(0);

            ArrayList<AllPsychicsTableSetterGetter> lstResult = getMoreData();

            // while run thread wait 3 second...
            try {
                // isLoading stays true during this wait, so scrolling cannot start a second thread
                // meanwhile; an interrupt ends the wait early and the result is still sent.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // send the result into main thread
            android.os.Message msg = mHandler.obtainMessage(1, lstResult);
            mHandler.sendMessage(msg);
        }

    }

    // handler of thread
    public class MyHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // Refetches only while no fetch has succeeded; once isEverythingDownloaded is
                    // set this message does nothing.
                    if (!isEverythingDownloaded) {
                        getPsychics(null);
                    }
                break;
                case 1:
                    // msg.obj must be an ArrayList of AllPsychicsTableSetterGetter, as ThreadGetMoreData sends it.
                    adapter.addListItemToAdapter((ArrayList<AllPsychicsTableSetterGetter>) msg.obj);
                    // Clearing isLoading here lets the next scroll to the end start another
                    // thread.
                    isLoading = false;
                break;
                default:
                break;
            }
        }
    }


    private void changeLanguage() {
// set up the language picker
        final ArrayList<String> allLanguages = new ArrayList<String>() {{
            add(getString(R.string.localization_turkish));
            add(getString(R.string.localization_english));
        }};

        OptionsPickerView pvOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                if (options1 == 0) {
                    localizationDelegate.setLanguage(mContext, "tr");
                } else if (options1 == 1) {
                    localizationDelegate.setLanguage(mContext, "en");
                }
            }
        }).setTitleText(getString(R.string.localization_language))
                .setCancelText(getString(R.string.localization_cancel))
                .setSubmitText(getString(R.string.localization_confirm))
                .build();
        pvOptions.setPicker(allLanguages);
        pvOptions.show();
    }

    @Override
    public void onBeforeLocaleChanged() {
    }

    @Override
    public void onAfterLocaleChanged() {
    }
}
