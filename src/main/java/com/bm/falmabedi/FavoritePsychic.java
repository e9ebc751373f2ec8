/*
 * Shows the current user's favourite readers in a list. On each resume two chained background
 * queries run on UserInfos: the first finds the user's own row and its "favorites" ids, and the
 * second fetches the rows whose userId is among them. The results become Psychic items that
 * replace the adapter's contents. The adapter is built once in onCreate, and every later change
 * goes through its own remove and add methods.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the readers whose ids are in the current user's "favorites"; tapping one opens its
 * profile. The list is loaded again on every resume, so a reader removed on its profile is gone
 * when the user comes back.
 */
public class FavoritePsychic extends AppCompatActivity implements OnLocaleChangedListener {
    Button back;
    private ListView lvProduct;
    private MainAllPsychicsAdapter adapter;
    /**
     * Handed to the adapter in onCreate; the reloads change the adapter through its methods rather
     * than through this field.
     */
    List<Psychic> mProductList = new ArrayList<>();
    private Context mContext;
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // The delegate wraps the base context so that resources resolve in the language chosen in
        // the app.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
        // onResume also runs after onCreate on first start, so the first load comes from here;
        // onCreate starts none.
        getFavoritePsychics();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_favorite_psychic);
        back = (Button) findViewById(R.id.geri);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.drawer_favreaders));

        lvProduct = (ListView) findViewById(R.id.listview_product);
        adapter = new MainAllPsychicsAdapter(mContext, mProductList);
        lvProduct.setAdapter(adapter);
    }

    /**
     * Reads the favorites from the user's UserInfos row, then the UserInfos rows of those readers.
     */
    public void getFavoritePsychics() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        // Matches the user's own row by the user's objectId; any error, including no matching row,
        // skips the whole reload and leaves the list as it was.
        query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    List<String> favorites = object.getList("favorites");
                    // A row without the field counts as no favourites, and the second query then
                    // runs with an empty id list.
                    if (favorites == null) {
                        favorites = new ArrayList<>();
                    }
                    ParseQuery<ParseObject> psychicsQuery = ParseQuery.getQuery("UserInfos");
                    // The favourites are user objectIds matched against each reader's userId:
                    // favorites ["a1", "b2"] returns the rows with userId "a1" or "b2", in the
                    // server's order, not the list's.
                    psychicsQuery.whereContainedIn("userId", favorites);
                    psychicsQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null) {
                                List<Psychic> psychics = new ArrayList<>();
                                for (ParseObject psychic : objects) {
                                    psychics.add(new Psychic(psychic));
                                }
                                // Clearing before adding keeps repeated resumes from piling up
                                // duplicates; if the second query fails, the old list stays on
                                // screen.
                                adapter.removeItemsToAdapter();
                                adapter.addListItemToAdapter(psychics);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
