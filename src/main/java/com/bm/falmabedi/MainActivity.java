/*
 * Builds the home screen and fills it from Parse. onCreate wires the toolbar, drawer and drawer
 * header, then starts four independent background tasks: the header's name and photo, saving the
 * push id, and two reader queries that differ only in the discount filter. Each reader query
 * replaces its list field and sets a new adapter when it returns, so the two lists fill in
 * whichever order the server answers. Drawer items open other screens or the language picker, and
 * the chosen language also decides which readers are queried.
 */
package com.bm.falmabedi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.bigkoo.pickerview.OptionsPickerView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FindCallback;
import com.parse.GetCallback;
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
import java.util.List;

/**
 * Home screen after login: the discounted readers in a horizontal list above all readers of the
 * app's language, with the navigation drawer and the language picker.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnLocaleChangedListener {

    private ListView lvProduct;
    private RecyclerView discountedRecycler;
    /**
     * Replaced, not filled, by each load without the discount filter, which then sets a new
     * adapter over it.
     */
    List<Psychic> mProductList = new ArrayList<>();
    /**
     * Replaced by each discounted load in the same way, for the horizontal strip.
     */
    List<Psychic> discountedList = new ArrayList<>();
    private Context mContext;
    /**
     * Header views found by tag in onCreate and filled by setProfilInfos.
     */
    ImageView imgresim;
    TextView tvname;
    TextView tvemail;

    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    /**
     * Unlike FavoritePsychic, nothing reloads here; the lists are loaded once, in onCreate.
     */
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        setTitle(getString(R.string.drawer_main));

        lvProduct = (ListView) findViewById(R.id.listview_product);
        discountedRecycler = (RecyclerView) findViewById(R.id.discountedRecycler);
        // Horizontal and not reversed, so the first discounted reader is at the left.
        discountedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer and is the toolbar's drawer button; syncState matches
        // its icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header at index 0 holds the name, e-mail, photo and profile link.
        View headerView = navigationView.getHeaderView(0);

        Menu menu = navigationView.getMenu();
        MenuItem fazlasiMenuItem = menu.findItem(R.id.fazlasi);
        SpannableString s = new SpannableString(fazlasiMenuItem.getTitle());
        // The span covers the whole title, 0 to its length, so the entire item takes the
        // TextAppearance44 style.
        s.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, s.length(), 0);
        fazlasiMenuItem.setTitle(s);

        MenuItem contactMenuItem = menu.findItem(R.id.contactus);
        SpannableString t = new SpannableString(contactMenuItem.getTitle());
        // Same treatment for the contact item, with TextAppearance45.
        t.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance45), 0, t.length(), 0);
        contactMenuItem.setTitle(t);

        tvname = (TextView) headerView.findViewWithTag("tag_tvname");
        tvemail = (TextView) headerView.findViewWithTag("tag_tvemail");
        imgresim = (ImageView) headerView.findViewWithTag("tag_imgresim");
        // Called only after the three header fields are found, since its callback writes into
        // them.
        setProfilInfos();

        LinearLayout linearLayout = (LinearLayout) headerView.findViewById(R.id.profilpage);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MyProfileActivity.class);
                startActivity(intent);
            }
        });

        // All three calls return at once; their callbacks can arrive in any order.
        savePushId();
        // false fills the main list with every matching reader; true fills the discounted strip.
        getPsychics(false);
        getPsychics(true);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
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
            Uri uri = Uri.parse("market://details?id=" + this.getApplication().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it in a task of its own.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // With no app for the market scheme the same listing is opened as a web page.
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.getApplication().getPackageName())));
            }
        } else if (id == R.id.nav_language) {
            // Only shows the picker; the language changes once an option is confirmed.
            changeLanguage();
        } else if (id == R.id.nav_contact) {
            Intent intent = new Intent(this, ContactActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_yorumcu) {
            Intent intent = new Intent(this, BecomeCommenterActivity.class);
            startActivity(intent);
        }

        // The drawer closes after every choice, including the language item, and returning true
        // marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void setProfilInfos() {
        // Requires a logged-in user. The e-mail is shown at once from the cached user, while name
        // and photo wait for the query.
        final String myid = ParseUser.getCurrentUser().getObjectId();

        tvemail.setText(ParseUser.getCurrentUser().getString("email"));

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId", myid);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    tvname.setText(object.getString("name") + " " + object.getString("surname"));

                    // Without an image file the bundled profile drawable is shown instead.
                    if (object.getParseFile("image") != null) {
                        ParseFile parseFile = object.getParseFile("image");
                        Uri imageUri = Uri.parse(parseFile.getUrl());
                        Transformation transformation1 = new RoundedTransformationBuilder()
                                .borderColor(Color.WHITE)
                                .borderWidthDp(3)
                                .cornerRadiusDp(125)
                                .oval(false)
                                .build();
                        // Picasso resizes and centre-crops to 250 by 250 before the rounded
                        // transformation draws the white border.
                        Picasso.with(getApplicationContext())
                                .load(imageUri.toString())
                                .transform(transformation1).resize(250, 250).centerCrop()
                                .into(imgresim);
                    } else {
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
     * Stores the objectId of this device's installation as the user's pushId, which the order and
     * cancel pushes read. The installation is saved first so that it has an objectId.
     */
    private void savePushId() {
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                ParseUser user = ParseUser.getCurrentUser();
                // pushId is written only when the installation save succeeded and a user is still
                // logged in, since a failed save may leave the installation without an objectId.
                if (e == null && user != null) {
                    user.put("pushId", installation.getObjectId());
                    user.saveInBackground();
                }
            }
        });
    }

    /**
     * Loads the approved, not banned readers of the app's language, newest first; with discounted
     * true only those with a discountPercentage, for the horizontal list. A failed load of the
     * readers goes to ParseErrorHandler, which logs out on an invalid session.
     */
    public void getPsychics(final boolean discounted) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        // userAuth 1 marks readers, the same value MyProfileActivity checks for the reader panel.
        query.whereEqualTo("userAuth", 1);
        // The delegate's current locale as a string, so after Turkish is picked only rows whose
        // language is "tr" match.
        query.whereEqualTo("language", localizationDelegate.getLanguage(mContext).toString());
        // A not-equal test also keeps rows where isBanned was never set, so only rows explicitly
        // banned are left out.
        query.whereNotEqualTo("isBanned", true);
        if (discounted) {
            query.whereExists("discountPercentage");
        }
        // Newest readers first, in both lists.
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Psychic> psychics = new ArrayList<>();
                    for (ParseObject object : objects) {
                        psychics.add(new Psychic(object));
                    }
                    if (discounted) {
                        // Swapping in a new list and a new adapter means the strip shows exactly
                        // the latest result.
                        discountedList = psychics;
                        discountedRecycler.setAdapter(new DiscountedPsychicsAdapter(mContext, discountedList));
                    } else {
                        mProductList = psychics;
                        lvProduct.setAdapter(new MainAllPsychicsAdapter(mContext, mProductList));
                    }
                } else if (!discounted) {
                    ParseErrorHandler.handleParseError(e.getMessage(), mContext);
                }
            }
        });
    }

    private void changeLanguage() {

        // The insertion order fixes the indexes the listener maps to language codes below.
        final ArrayList<String> options1Items = new ArrayList<String>() {
            {
                add(getString(R.string.localization_turkish));
                add(getString(R.string.localization_english));
            }
        };

        OptionsPickerView pvOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Option 0 is Turkish and 1 is English, in the order of options1Items.
                if (options1 == 0) {
                    localizationDelegate.setLanguage(mContext, "tr");
                } else if (options1 == 1) {
                    localizationDelegate.setLanguage(mContext, "en");
                }
            }
        }).setTitleText(getString(R.string.localization_language)).setCancelText(getString(R.string.localization_cancel)).setSubmitText(getString(R.string.localization_confirm))
                .build();

        // A single column, so only options1 carries the choice; option2 and options3 are ignored.
        pvOptions.setPicker(options1Items);
        pvOptions.show();
    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
