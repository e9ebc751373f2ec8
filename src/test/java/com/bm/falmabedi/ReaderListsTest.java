/*
 * Runs the customer-facing reader lists in Robolectric against a live Backend. Covered are the
 * paged grid of all readers (AllPsychicsTable), the category screens (CategoriesActivity,
 * CategoryUserListing), the discounted cards on MainActivity and favourites through PsychicProfile
 * and FavoritePsychic. Readers are created with Backend.newReader, and a plain user is logged in
 * before each screen opens. Several tests write a random language into the app's preferences and
 * give their readers that same language, so the lists hold only that test's readers and exact
 * counts and orders can be asserted. Paging is driven by selecting a grid's last row, then polling
 * the activity's currentPage, isEverythingDownloaded or isLoading.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReaderListsTest {

    @Before
    public void logOut() {
        // Each test logs in its own new user later, so any session left from a previous test is
        // cleared here.
        ParseUser.logOut();
    }

    private static String nameAt(GridView grid, int position) {
        // Grid items are AllPsychicsTableSetterGetter rows, and the reader's name is their
        // getAllname value.
        return ((AllPsychicsTableSetterGetter) grid.getItemAtPosition(position)).getAllname();
    }

    @Test
    public void allReadersComeInPagesOf15AndSearchByNameIgnoresCase() throws Exception {
        // A random suffix makes the name prefix unique, so a search for it can match only this
        // test's readers even when other readers exist.
        String name = "Page" + UUID.randomUUID().toString().replace("-", "");
        // 16 readers are one more than the page size of 15, so a second page has to be fetched.
        for (int i = 0; i < 16; i++) {
            Backend.newReader(name + "n" + i, null);
        }
        Backend.logInNewUser(null);
        AllPsychicsTable activity = Robolectric.buildActivity(AllPsychicsTable.class).setup().get();
        GridView grid = activity.findViewById(R.id.listview_product);
        Backend.waitUntil("first page", () -> grid.getCount() == 15);

        // Selecting position 14, the last row of the first page, makes the grid ask for the next
        // page.
        grid.setSelection(14);
        // This is a lower bound only, because other readers without a set language can also be
        // listed here.
        Backend.waitUntil("next page", () -> grid.getCount() > 15);

        SearchView search = activity.findViewById(R.id.search_all);
        // The upper-case query must still match. "n7" picks one reader, since among n0 to n15 only
        // n7 starts with it, whereas "n1" would also match n10 to n15.
        search.setQuery((name + "n7").toUpperCase(), true);
        Backend.waitUntil("search", () -> grid.getCount() == 1 && nameAt(grid, 0).equals(name + "n7"));
    }

    @Test
    public void categoryListsOnlyReadersOfferingItAndSearches() throws Exception {
        String name = "Cat" + UUID.randomUUID().toString().replace("-", "");
        // Dream offers categories 3 and 0, and Star only 5, so only Dream belongs to category 3.
        Backend.newReader(name + "Dream", new JSONObject().put("categories", new JSONArray("[3, 0]")));
        Backend.newReader(name + "Star", new JSONObject().put("categories", new JSONArray("[5]")));
        Backend.logInNewUser(null);
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        // Category entries are found by an Integer tag equal to the category number. Tag 3 is
        // labelled as dream interpretation.
        TextView dream = categories.findViewById(R.id.categoriesLayout).findViewWithTag(3);
        assertEquals(categories.getString(R.string.localization_dreamInterpretation), dream.getText().toString());
        dream.performClick();
        Intent intent = shadowOf(categories).getNextStartedActivity();
        assertEquals(CategoryUserListing.class.getName(), intent.getComponent().getClassName());
        // The clicked entry's number is passed on to the listing as the "category" extra.
        assertEquals(3, intent.getIntExtra("category", -1));

        CategoryUserListing listing = Robolectric.buildActivity(CategoryUserListing.class, intent).setup().get();
        GridView grid = listing.findViewById(R.id.listview_product);
        // A non-null adapter means the first load has finished.
        Backend.waitUntil("listing", () -> grid.getAdapter() != null);
        ((SearchView) listing.findViewById(R.id.search_all)).setQuery(name.toUpperCase(), true);
        // The shared prefix matches both readers, but Star is outside category 3, so exactly one
        // row is left.
        Backend.waitUntil("search", () -> grid.getCount() == 1 && nameAt(grid, 0).equals(name + "Dream"));
    }

    /** Makes the app's language one of the test's own, so that the lists show the test's readers alone. */
    private static String ownLanguage() {
        String language = "x" + UUID.randomUUID().toString().substring(0, 8);
        // commit() writes at once, so an activity built after this call reads the new language.
        RuntimeEnvironment.getApplication().getSharedPreferences("localization_language", Context.MODE_PRIVATE)
                .edit().putString("language", language).commit();
        return language;
    }

    /** Signs up readers named prefix0, prefix1..., every third online, with the fields; answers their names, sorted. */
    private static List<String> newReaders(String prefix, int count, JSONObject fields) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(prefix + i);
            // The fields are copied through toString, so each reader's isOnline is put on its own
            // object and not on the shared one. With i % 3 == 0, readers 0, 3, 6 and so on are
            // online, which is 10 of 30.
            Backend.newReader(prefix + i, new JSONObject(fields.toString()).put("isOnline", i % 3 == 0));
        }
        // The names are sorted as strings ("Reader10" comes before "Reader2"), so the lists can be
        // compared whatever order the grid shows.
        Collections.sort(names);
        return names;
    }

    /**
     * Sorted in the same way as newReaders, so the two lists compare equal when they hold the same
     * names.
     */
    private static List<String> namesIn(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(nameAt(grid, i));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void scrollingToTheEndShowsEveryReaderOnce() throws Exception {
        // 30 readers fill two pages of 15 exactly.
        List<String> readers = newReaders("Reader", 30, new JSONObject().put("language", ownLanguage()));
        Backend.logInNewUser(null);
        AllPsychicsTable activity = Robolectric.buildActivity(AllPsychicsTable.class).setup().get();
        GridView grid = activity.findViewById(R.id.listview_product);
        // Waits for each page to arrive, then selects its last row to ask for the next one.
        for (int shown : new int[] {15, 30}) {
            Backend.waitUntil(shown + " shown", () -> grid.getCount() == shown);
            grid.setSelection(shown - 1);
        }
        // The third request comes back empty, and that sets isEverythingDownloaded.
        Backend.waitUntil("the last page", () -> activity.isEverythingDownloaded);
        assertEquals(readers, namesIn(grid));
        // The empty third page ended the paging: scrolling again asks for no page.
        grid.setSelection(29);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep and idle leave time for any further request to run. currentPage is still 3
        // afterwards, so none was made.
        assertEquals(3, (int) activity.currentPage);
    }

    @Test
    public void readersWhoNeverUsedTheirSwitchesComeAfterOnlineAndBusierReaders() throws Exception {
        // All three readers offer category 0, so the same three appear in both lists.
        JSONObject fields = new JSONObject().put("language", ownLanguage()).put("categories", new JSONArray("[0]"));
        Backend.newReader("New", new JSONObject(fields.toString()));
        Backend.newReader("Online", new JSONObject(fields.toString()).put("isOnline", true));
        Backend.newReader("Busy", new JSONObject(fields.toString()).put("totalReading", 50));
        Backend.logInNewUser(null);
        GridView all = Robolectric.buildActivity(AllPsychicsTable.class).setup().get().findViewById(R.id.listview_product);
        GridView category = Robolectric.buildActivity(CategoryUserListing.class,
                new Intent().putExtra("category", 0)).setup().get().findViewById(R.id.listview_product);
        for (GridView grid : new GridView[] {all, category}) {
            Backend.waitUntil("three readers", () -> grid.getCount() == 3);
            // Both lists order them the same way: Busy, with 50 readings, then Online, then New,
            // which has no isOnline set.
            assertEquals("Busy Online New", nameAt(grid, 0) + " " + nameAt(grid, 1) + " " + nameAt(grid, 2));
        }
    }

    @Test
    public void aSearchScrolledToItsEndShowsOnlyMatchingReaders() throws Exception {
        JSONObject fields = new JSONObject().put("language", ownLanguage()).put("categories", new JSONArray("[0]"));
        // Fifteen "Match" readers plus one "Other" make 16 readers in category 0 with the test's
        // language.
        List<String> matching = newReaders("Match", 15, fields);
        newReaders("Other", 1, fields);
        Backend.logInNewUser(null);
        AllPsychicsTable all = Robolectric.buildActivity(AllPsychicsTable.class).setup().get();
        GridView grid = all.findViewById(R.id.listview_product);
        // The all-readers grid shows the first 15 of the 16.
        Backend.waitUntil("all readers", () -> grid.getCount() == 15);
        ((SearchView) all.findViewById(R.id.search_all)).setQuery("match", true);
        // A search restarts paging at page 1, and the 15 matches fill that page.
        Backend.waitUntil("search", () -> all.currentPage == 1 && grid.getCount() == 15);
        grid.setSelection(14);
        // Scrolling to the end asks for one more page, which holds no match and ends the paging.
        Backend.waitUntil("the last page", () -> all.isEverythingDownloaded);
        // The "Other" reader was never added by the search paging.
        assertEquals(matching, namesIn(grid));

        // The category list holds its one query: scrolling to the end keeps its rows and search.
        CategoryUserListing listing = Robolectric.buildActivity(CategoryUserListing.class,
                new Intent().putExtra("category", 0)).setup().get();
        GridView category = listing.findViewById(R.id.listview_product);
        // The category list holds all 16 readers at once, more than one page of 15.
        Backend.waitUntil("category", () -> category.getCount() == 16);
        ((SearchView) listing.findViewById(R.id.search_all)).setQuery("match", true);
        Backend.waitUntil("category search", () -> category.getCount() == 15);
        category.setSelection(14);
        Backend.waitUntil("scroll load", () -> listing.isLoading);
        // The wait and idle let the scroll-triggered load finish, and afterwards the list must
        // still hold only the 15 matches.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(matching, namesIn(category));
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScroll() throws Exception {
        newReaders("Retry", 16, new JSONObject().put("language", ownLanguage()));
        // The user's id is kept so that its sessions can be ended later in the test.
        String userId = Backend.logInNewUser(null);
        AllPsychicsTable activity = Robolectric.buildActivity(AllPsychicsTable.class).setup().get();
        GridView grid = activity.findViewById(R.id.listview_product);
        Backend.waitUntil("first page", () -> grid.getCount() == 15);
        // The session ends, so the next page fails; after a new login a scroll loads it.
        Backend.endSessions(userId);
        grid.setSelection(14);
        Backend.waitUntil("failed page", () ->
                activity.getString(R.string.localization_unexpectedError).equals(ShadowToast.getTextOfLatestToast()));
        Backend.logInNewUser(null);
        // Scrolling back to the top and then to row 14 again makes the grid reach its end a second
        // time, which asks for the failed page once more.
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        grid.setSelection(14);
        // 16 is the first page of 15 plus the one reader on page 2.
        Backend.waitUntil("next page", () -> grid.getCount() == 16);
    }

    @Test
    public void aDiscountCardOfAReaderWithNoPictureShowsNoOtherReadersPicture() throws Exception {
        // Both readers have a discount, so with the test's language the discounted list holds
        // exactly these two.
        JSONObject fields = new JSONObject().put("language", ownLanguage()).put("discountPercentage", 10);
        Backend.newReader("Pictured", new JSONObject(fields.toString()).put("image", Backend.file("cup")));
        Backend.newReader("Plain", new JSONObject(fields.toString()));
        Backend.logInNewUser(null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitUntil("discounted", () -> home.discountedList.size() == 2);
        RecyclerView cards = home.findViewById(R.id.discountedRecycler);
        DiscountedPsychicsAdapter adapter = (DiscountedPsychicsAdapter) cards.getAdapter();
        DiscountedPsychicsAdapter.ViewHolder card = adapter.createViewHolder(cards, 0);
        // The list's order is not fixed, so the pictured reader's position is found from getImage.
        int pictured = home.discountedList.get(0).getImage() != null ? 0 : 1;
        adapter.bindViewHolder(card, pictured);
        // The picture loads asynchronously, and waitWithClock polls until the card holds a bitmap
        // that did not come from the profile placeholder resource.
        Backend.waitWithClock("picture", () -> card.image.getDrawable() instanceof BitmapDrawable
                && shadowOf(card.image.getDrawable()).getCreatedFromResId() != R.drawable.profile);
        // The card, recycled for the reader with no picture, shows the layout's picture.
        adapter.bindViewHolder(card, 1 - pictured);
        assertEquals(R.drawable.profile, shadowOf(card.image.getDrawable()).getCreatedFromResId());
    }

    private static String favoritesOf(JSONObject userInfos) throws Exception {
        // optJSONArray gives null when the field is missing, which String.valueOf turns into
        // "null". An empty array gives "[]".
        return String.valueOf(Backend.find("UserInfos", userInfos).getJSONObject(0).optJSONArray("favorites"));
    }

    @Test
    public void heartOnTheProfileAddsAndRemovesAFavorite() throws Exception {
        String name = "Fav" + UUID.randomUUID();
        String reader = Backend.newReader(name, null);
        String userId = Backend.logInNewUser(null);
        JSONObject mine = new JSONObject().put("userId", userId);
        PsychicProfile profile = Robolectric.buildActivity(PsychicProfile.class,
                new Intent().putExtra("userId", reader)).setup().get();
        Backend.waitUntil("profile", () -> name.equals(((TextView) profile.findViewById(R.id.readername)).getText().toString()));

        // The first click adds the reader's id to the logged-in user's favorites in UserInfos.
        profile.findViewById(R.id.favButton).performClick();
        Backend.waitUntil("added", () -> favoritesOf(mine).contains(reader));
        ActivityController<FavoritePsychic> controller = Robolectric.buildActivity(FavoritePsychic.class).setup();
        FavoritePsychic favorites = controller.get();
        Backend.waitUntil("listed", () -> favorites.mProductList.size() == 1);
        ListView list = favorites.findViewById(R.id.listview_product);
        // A row built with a null convertView is clicked, and it must open that reader's profile.
        list.getAdapter().getView(0, null, list).performClick();
        Intent opened = shadowOf(favorites).getNextStartedActivity();
        assertEquals(PsychicProfile.class.getName(), opened.getComponent().getClassName());
        assertEquals(reader, opened.getStringExtra("userId"));

        // A second click on the heart removes the reader again, leaving an empty array.
        profile.findViewById(R.id.favButton).performClick();
        Backend.waitUntil("removed", () -> favoritesOf(mine).equals("[]"));
        // Pausing and resuming makes the favourites screen reload, so the removal appears there.
        controller.pause().resume();
        Backend.waitUntil("gone", () -> favorites.mProductList.isEmpty());
        assertTrue(list.getAdapter().isEmpty());
    }
}
