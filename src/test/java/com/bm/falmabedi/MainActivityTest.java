/*
 * Exercises the home screen MainActivity with a freshly logged-in user. It covers which readers
 * its two lists hold, the drawer items and the screens they start, and the rate link with its
 * store or web fallback. It also covers the language picker that recreates the activity and the
 * move to the login screen once the session is no longer valid. Readers get a random name prefix
 * so a test can pick out its own among all readers the backend lists. Every test logs out first,
 * then creates the state it needs.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Maps readers to their names in list order, so a name's index is the reader's index in that
     * list.
     */
    private static List<String> names(List<Psychic> psychics) {
        List<String> names = new ArrayList<>();
        for (Psychic psychic : psychics) {
            names.add(psychic.getPsychicName());
        }
        return names;
    }

    @Test
    public void homeListsReadersOfTheAppLanguageAndDiscountedOnesAndOpensProfile() throws Exception {
        // The random prefix separates these readers from any others the backend already holds.
        String name = "Home" + UUID.randomUUID();
        // The four readers differ in one field each: a 20 percent discount, none, banned, and
        // English as language.
        Backend.newReader(name + "Sale", new JSONObject().put("discountPercentage", 20));
        String plain = Backend.newReader(name + "Plain", null);
        Backend.newReader(name + "Banned", new JSONObject().put("isBanned", true));
        Backend.newReader(name + "English", new JSONObject().put("language", "en"));
        String userId = Backend.logInNewUser(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until both lists have loaded this test's readers: the plain one in mProductList
        // and the discounted one in discountedList.
        Backend.waitUntil("readers", () -> names(activity.mProductList).contains(name + "Plain")
                && names(activity.discountedList).contains(name + "Sale"));
        List<String> readers = names(activity.mProductList);
        // The discounted reader is in the main list too, banned and English readers are left out,
        // and the plain reader is not in the discounted list.
        assertTrue(readers.contains(name + "Sale"));
        assertFalse(readers.contains(name + "Banned"));
        assertFalse(readers.contains(name + "English"));
        assertFalse(names(activity.discountedList).contains(name + "Plain"));

        ListView list = activity.findViewById(R.id.listview_product);
        // The plain reader's index in mProductList is taken as its list view position.
        int position = readers.indexOf(name + "Plain");
        // A reader with no discount goes through a parcel and comes back with none.
        Parcel parcel = Parcel.obtain();
        activity.mProductList.get(position).writeToParcel(parcel, 0);
        // Reading must start from position 0, where the write began.
        parcel.setDataPosition(0);
        assertNull(Psychic.CREATOR.createFromParcel(parcel).getDiscountPercentage());
        // Building that row's view and clicking it starts PsychicProfile with the reader's user
        // id.
        list.getAdapter().getView(position, null, list).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PsychicProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(plain, profile.getStringExtra("userId"));

        // The user's pushId is the objectId of this device's installation.
        Backend.waitUntil("pushId", () -> ParseInstallation.getCurrentInstallation().getObjectId()
                .equals(Backend.get("_User", userId).optString("pushId")));
    }

    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        Backend.logInNewUser(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Each menu id is paired by index with the activity it must start, so both arrays must
        // keep the same length and order.
        int[] items = {R.id.nav_main, R.id.nav_allPsychics, R.id.nav_category, R.id.nav_myOrders,
                R.id.nav_favreaders, R.id.nav_credit, R.id.nav_usecredit, R.id.nav_contact, R.id.nav_yorumcu};
        Class<?>[] screens = {MainActivity.class, AllPsychicsTable.class, CategoriesActivity.class,
                OrdersTable.class, FavoritePsychic.class, CreditActivity.class, UseCreditCode.class,
                ContactActivity.class, BecomeCommenterActivity.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity takes each intent off the queue, so every pass checks the one
            // this item started.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Builds a resolver entry for a package, so the package manager reports an app that handles an
     * intent.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void rateTheAppOpensTheStoreOrElseTheWebPage() throws Exception {
        Backend.logInNewUser(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // With checkActivities on, starting an intent that no activity resolves fails, so only
        // links given a handler can be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.bm.falmabedi");
        Uri market = Uri.parse("market://details?id=com.bm.falmabedi");
        // At first only the web link has a handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, web), app("com.example.browser"));

        // No app takes the market link: the web page opens.
        navigation.getMenu().performIdentifierAction(R.id.nav_comment, 0);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

        // Once an app takes the market link, the same menu item opens that link instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, market), app("com.example.store"));
        navigation.getMenu().performIdentifierAction(R.id.nav_comment, 0);
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
    }

    /** Picks the language at the position in the drawer's picker; answers the recreated home. */
    private static MainActivity chooseLanguage(ActivityController<MainActivity> controller, int position) {
        // Selects the item, confirms, then runs the main looper so the recreation finishes before
        // the activity is read back from the controller.
        NavigationView navigation = controller.get().findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_language, 0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(position);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void languagePickerShowsTheScreensInEnglishAndTurkishBack() throws Exception {
        Backend.logInNewUser(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The default language shows the Turkish home title.
        assertEquals("Ana Sayfa", controller.get().getTitle().toString());

        // Position 1 is English; the drawer and a newly built CategoriesActivity follow it too.
        MainActivity english = chooseLanguage(controller, 1);
        assertEquals("Home", english.getTitle().toString());
        NavigationView navigation = english.findViewById(R.id.nav_view);
        assertEquals("All Readers", navigation.getMenu().findItem(R.id.nav_allPsychics).getTitle().toString());
        assertEquals("Categories",
                Robolectric.buildActivity(CategoriesActivity.class).setup().get().getTitle().toString());

        // Position 0 switches back to Turkish.
        MainActivity turkish = chooseLanguage(controller, 0);
        assertEquals("Ana Sayfa", turkish.getTitle().toString());
    }

    @Test
    public void anInvalidSessionTokenLogsOutToTheLoginScreen() throws Exception {
        String userId = Backend.logInNewUser(null);
        // The user's sessions are ended on the backend while the app still holds the user's token.
        Backend.endSessions(userId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitUntil("login", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides starting LoginActivity, the local current user is cleared.
        assertNull(ParseUser.getCurrentUser());
    }
}
