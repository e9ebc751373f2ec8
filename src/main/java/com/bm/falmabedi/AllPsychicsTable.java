/*
 * Shows a scrolling grid of psychics from the Parse UserInfos class, 15 rows at a time, with a
 * name search and a navigation drawer. Only psychics whose userAuth is 1, who match the app's
 * current language and who are not banned are listed. onCreate connects the search view, the close
 * button and the scroll listener to getPsychics. These share currentPage, isLoading,
 * isEverythingDownloaded, shownSearch and shownQuery with it, and startNewList must run before a
 * new search so paging restarts at zero. The first page creates the adapter over mProductList, and
 * later pages are handed to that adapter as separate lists. The drawer header shows the signed-in
 * user's email, name and picture, and the drawer items open other screens or change the language.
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
import java.util.List;

public class AllPsychicsTable extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnLocaleChangedListener{


    /**
     * Null until the first successful page arrives; getPsychics checks for null to choose between
     * filling mProductList directly and handing each new page to the adapter.
     */
    private AllPsychicsAdapter adapter;
    private GridViewWithHeaderAndFooter lvProduct;
    private List<AllPsychicsTableSetterGetter> mProductList;
    private Context mContext;
    SearchView searchBar;
    public Handler mHandler;
    ImageView imgresim;
    TextView tvname;
    TextView tvemail;
    /**
     * Stops the scroll listener from starting a second page load while one is running; a result or
     * an error clears it.
     */
    public boolean isLoading=false;
    public View ftView;
    /**
     * Number of pages already loaded; the next request skips currentPage*15 rows, so after two
     * pages it skips 30.
     */
    Integer currentPage=0;
    /**
     * Set once a page comes back with fewer than 15 rows; scroll loads then stop until
     * startNewList resets it.
     */
    Boolean isEverythingDownloaded=false;
    // The search the list shows (null for none); the pages loaded on scrolling use it too.
    String shownSearch;
    // The latest request; the result of an earlier one that arrives after it is dropped.
    private ParseQuery<ParseObject> shownQuery;


    /**
     * Built with the activity itself so it can wrap the base context and apply the chosen language
     * to resources.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // The delegate's wrapped context replaces newBase, so resources resolve in the language
        // the delegate holds.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    /**
     * Forwards the resume to the localization delegate after the framework's own resume.
     */
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is set up before super.onCreate and setContentView, so its locale is in
        // place before the layout is inflated.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_readings);
        mContext=this;
        setTitle(getString(R.string.localization_allPsychics));

        lvProduct = (GridViewWithHeaderAndFooter) findViewById(R.id.listview_product);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ftView=inflater.inflate(R.layout.footer_view, null);
        mProductList = new ArrayList();

        searchBar =(SearchView)findViewById(R.id.search_all);
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query starts a filtered load from the first page in place of the
                // rows shown; typing alone loads nothing, because onQueryTextChange does no work.
                startNewList();
                getPsychics(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        ImageView closeButton = (ImageView) searchBar.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads from the first page with no name filter, then clears the visible query
                // text and collapses the search view.
                startNewList();
                getPsychics(null);
                ((EditText)findViewById(R.id.search_src_text)).setText("");
                searchBar.setQuery("",false);
                searchBar.onActionViewCollapsed();
            }
        });

        lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires whenever the last position is on screen. For example, with 15 rows loaded,
                // showing position 14 loads rows 15 to 29 with the same search. A grid holding
                // fewer than 10 items never asks for more.
                if (view.getLastVisiblePosition()==totalItemCount-1 &&
                        lvProduct.getCount()>=10 && !isEverythingDownloaded && isLoading == false) {
                    // Set before the request, so the many onScroll calls that follow during the
                    // fetch do not start duplicate pages.
                    isLoading=true;
                    getPsychics(shownSearch);
                }
            }
        });

        // Loads the first, unfiltered page once the views and listeners exist.
        getPsychics(null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        Menu menu = navigationView.getMenu();
        MenuItem fazlasiMenuItem = menu.findItem(R.id.fazlasi);
        // Restyles the titles of two menu entries by spanning a text appearance over each whole
        // title.
        SpannableString s = new SpannableString(fazlasiMenuItem.getTitle());
        s.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, s.length(), 0);
        fazlasiMenuItem.setTitle(s);

        navigationView.setNavigationItemSelectedListener(this);

        MenuItem contactMenuItem = menu.findItem(R.id.contactus);
        SpannableString t = new SpannableString(contactMenuItem.getTitle());
        t.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance45), 0, t.length(), 0);
        contactMenuItem.setTitle(t);

        navigationView.setNavigationItemSelectedListener(this);

        // Header views are found by tag rather than id, so the header layout must carry these
        // tags; setProfilInfos writes into all three.
        tvname = (TextView) headerView.findViewWithTag("tag_tvname");
        tvemail= (TextView) headerView.findViewWithTag("tag_tvemail");
        imgresim = (ImageView) headerView.findViewWithTag("tag_imgresim");
        setProfilInfos();

        LinearLayout linearLayout = (LinearLayout)headerView.findViewById(R.id.profilpage);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AllPsychicsTable.this, MyProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);

    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each branch opens a screen or an action. Choosing this screen's own entry starts a new
        // instance of it.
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

        }else if (id == R.id.nav_comment) {

            // Tries the store app's market scheme first; if no app handles it,
            // ActivityNotFoundException sends the user to the store's web page.
            Uri uri = Uri.parse("market://details?id=" + this.getApplication().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // These flags keep the store page out of the history stack and open it as a separate
            // document task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.getApplication().getPackageName())));
            }

        }else if (id == R.id.nav_language) {

            changeLanguage();
        }else if (id == R.id.nav_contact) {

            Intent intent = new Intent(this, ContactActivity.class);
            startActivity(intent);

        }
        else if (id == R.id.nav_yorumcu) {

            Intent intent = new Intent(this, BecomeCommenterActivity.class);
            startActivity(intent);

        }

        // The drawer closes after every selection, unmatched ids included, and returning true
        // marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void setProfilInfos(){
        // Needs a signed-in user. The email comes from the user object, while the name and picture
        // come from the UserInfos row whose userId equals that user's object id.
        final String myid= ParseUser.getCurrentUser().getObjectId();

        tvemail.setText(ParseUser.getCurrentUser().getString("email"));

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId",myid);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {


                // On a failed lookup, including when no row matches, the header keeps its layout
                // defaults.
                if (e == null) {


                    tvname.setText(object.getString("name")+ " " + object.getString("surname"));

                    if(object.getParseFile("image")!=null) {

                        ParseFile parseFile = object.getParseFile("image");
                        String imgUrl1 = parseFile.getUrl();
                        Uri imageUri = Uri.parse(imgUrl1);

                        // A white 3 dp border and a 125 dp corner radius are applied to the 250 by
                        // 250 pixel centre-cropped picture, giving it rounded corners.
                        Transformation transformation1 = new RoundedTransformationBuilder()
                                .borderColor(Color.WHITE)
                                .borderWidthDp(3)
                                .cornerRadiusDp(125)
                                .oval(false)
                                .build();

                        Picasso.with(getApplicationContext())
                                .load(imageUri.toString())
                                .transform(transformation1).resize(250, 250).centerCrop()
                                .into(imgresim);}
                    else  {
                        // Without an uploaded image, the bundled profile drawable is shown.
                        Picasso.with(getApplicationContext())
                                .load(R.drawable.profile)
                                .placeholder(R.drawable.profile)
                                .into(imgresim);
                    }
                }


            }
        });
    }

    /**
     * Empties the list and goes back to the first page, so that the next load replaces the rows.
     * The grid is told at once, so that it draws no row of the emptied list while the load runs.
     * A page load still running is dropped with its result, so it no longer blocks scroll loads.
     */
    private void startNewList() {
        currentPage = 0;
        isEverythingDownloaded = false;
        isLoading = false;
        mProductList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void getPsychics(final String searchText) {
        // Stored before the request so that later scroll pages repeat the same filter.
        shownSearch = searchText;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        // Sorts by most readings first; within ties, fast-delivery rows and then online rows come
        // ahead of the rest.
        query.whereEqualTo("userAuth", 1);
        query.whereEqualTo("language",localizationDelegate.getLanguage(mContext).toString());
        query.whereNotEqualTo("isBanned",true);
        query.orderByDescending("totalReading");
        query.addDescendingOrder("isFastDelivery");
        query.addDescendingOrder("isOnline");
        // The unique key last, so that rows tied on the three keys keep one order from page to page.
        query.addAscendingOrder("objectId");
        // Pages hold 15 rows; the third page (currentPage 2) skips 30 and asks for rows 30 to 44.
        query.setLimit(15);
        query.setSkip(currentPage*15);
        if(searchText!=null){
            // The text is matched as a case-insensitive regular expression on psychicName, so it
            // can match anywhere in the name.
            query.whereMatches("psychicName",searchText,"i");
        }
        // Recorded before sending so the callback can tell whether a newer request has replaced
        // this one.
        shownQuery = query;
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> objects, ParseException e) {
                // A stale result returns here without touching the paging flags or the list.
                if (query != shownQuery) {
                    return;
                }

                List<AllPsychicsTableSetterGetter> newProductList = new ArrayList();
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {

                        String name = objects.get(i).getString("psychicName");
                        String expert = objects.get(i).getString("psychicExpert");
                        String userid = objects.get(i).getString("userId");
                        Boolean isOnline = objects.get(i).getBoolean("isOnline");
                        Boolean isFastDelivery = objects.get(i).getBoolean("isFastDelivery");
                        String rating = objects.get(i).getString("psychicRatings");
                        Integer goodReviews = objects.get(i).getInt("goodComment");
                        Integer badReviews = objects.get(i).getInt("badComment");

                        // Stays null for rows without an uploaded image.
                        Uri imageUri = null;
                        if (objects.get(i).getParseFile("image") != null) {
                            ParseFile parseFile = objects.get(i).getParseFile("image");
                            String imgUrl = parseFile.getUrl();
                            imageUri = Uri.parse(imgUrl);
                        }

                        // Before the adapter exists, rows go straight into mProductList, which the
                        // new adapter then wraps. After that, each page is collected on its own
                        // and given to the adapter in one call. The id is the row's absolute
                        // position, so row 3 of page 2 gets 33.
                        if (adapter == null) {
                            mProductList.add(new AllPsychicsTableSetterGetter(currentPage*15+i,userid, name, expert, goodReviews, badReviews, imageUri, isOnline,isFastDelivery,rating));
                        } else {
                            newProductList.add(new AllPsychicsTableSetterGetter(currentPage*15+i,userid, name, expert, goodReviews, badReviews, imageUri, isOnline,isFastDelivery,rating));
                        }
                    }
                    // A page shorter than 15 rows, an empty one too, means the server has no
                    // more, which stops further scroll loads.
                    if(objects.size()<15){
                        isEverythingDownloaded=true;
                    }
                    // Advanced only on success, so the next scroll asks for the following page.
                    currentPage++;
                    isLoading=false;
                    if (adapter == null) {
                        // Created once; an empty first page still gives the grid an empty adapter,
                        // which later pages are added to.
                        adapter = new AllPsychicsAdapter(mContext, mProductList);

                        lvProduct.setAdapter(adapter);
                    } else {
                        adapter.addListItemToAdapter(newProductList);
                    }

                } else {
                    // A failed page can be asked for again by the next scroll.
                    isLoading=false;
                    // The error message is shown without changing currentPage, so a retry asks for
                    // the same rows.
                    Toast.makeText(mContext, getString(R.string.localization_unexpectedError), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void changeLanguage() {

        // The entry order matters: index 0 maps to Turkish and index 1 to English in the select
        // callback below.
        final ArrayList<String> options1Items = new ArrayList<String>() {
            {
                add(getString(R.string.localization_turkish));
                add(getString(R.string.localization_english));
            }
        };

        OptionsPickerView pvOptions;

        pvOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {


                // The delegate's setLanguage switches the app language; any other index leaves it
                // unchanged.
                if (options1 == 0) {
                    localizationDelegate.setLanguage(mContext, "tr");
                } else if (options1 == 1) {
                    localizationDelegate.setLanguage(mContext, "en");
                }

            }
        }).setTitleText(getString(R.string.localization_language)).setCancelText(getString(R.string.localization_cancel)).setSubmitText(getString(R.string.localization_confirm))//确定按钮文字
                .build();

        pvOptions.setPicker(options1Items);
        pvOptions.show();
    }

    /**
     * Nothing is done here before or after a locale change.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

}
