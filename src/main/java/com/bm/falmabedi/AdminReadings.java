/*
 * Shows a psychic's orders in a paged list, fifteen at a time: either orders assigned to the
 * current user or, in pool mode, open pool orders they could take. onCreate reads isCompleted,
 * customerId and isPool from the launching Intent, and a scroll listener starts ThreadGetMoreData
 * when the last row is visible. That thread calls getPsychicsOrders, whose Parse callbacks append
 * rows to the shared mProductList, advance currentPage, rebuild the adapter and resize the list.
 * isLoading blocks a second request while one is pending, and isEverythingDownloaded stops paging
 * once a page comes back short.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminReadings extends AppCompatActivity implements OnLocaleChangedListener {
    private Context mContext;
    private ListView lvProduct;
    private List<AdminReadingProduct> mProductList;
    private AdminReadingAdapter adapter;
    Button geri;
    /**
     * Number of pages already loaded; each request skips currentPage*15 orders, and each
     * successful one adds 1.
     */
    Integer currentPage=0;
    /**
     * Set once a page returns fewer than 15 orders; after that the scroll listener asks for
     * nothing more.
     */
    Boolean isEverythingDownloaded=false;
    String customerId;
    /**
     * True from the moment a request is started until its callback, on success or failure, clears
     * it.
     */
    public  boolean isLoading=false;
    public View ftView;
    Boolean isCompleted = false;
    Boolean isPool = false;
    /**
     * There is one slot for each of category1Price to category12Price. Every pool page overwrites
     * all twelve before sorting.
     */
    int[] categoriesPrices = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through the localization delegate before the activity uses
        // it.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    //LocalizationActivity
    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    //LocalizationActivity
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //LocalizationActivity
        localizationDelegate.addOnLocaleChangedListener(this);
        // The delegate gets the listener and its onCreate before super.onCreate, ahead of any
        // layout inflation.
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adminreadingtop);
        this.setTitle("");
        mContext=this;
        lvProduct = (ListView)findViewById(R.id.listview_product);
        geri= (Button)findViewById(R.id.geri);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ftView = inflater.inflate(R.layout.footer_view,null);
        mProductList = new ArrayList<AdminReadingProduct>();
        // Missing extras default to false for both flags and to null for customerId, which leaves
        // the customer filter off.
        isCompleted = getIntent().getBooleanExtra("isCompleted", false);
        customerId=getIntent().getStringExtra("customerId");
        isPool = getIntent().getBooleanExtra("isPool", false);
        geri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAdminTable();
            }
        });
        lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last row is on screen, the list holds at least
                // currentPage*15 rows, no request is pending and more may exist. With 15 rows
                // after the first page, currentPage is 1 and 15 >= 15, so scrolling to row 14 asks
                // for the second page.
                if (view.getLastVisiblePosition()==totalItemCount-1&&lvProduct.getCount()>=currentPage*15 && isLoading == false && isEverythingDownloaded == false){
                    // Set before the thread starts, so the many onScroll calls that follow do not
                    // start more requests.
                    isLoading = true;
                    new ThreadGetMoreData().start();
                }

            }


        });
    }

    /**
     * Sets the list's height to the sum of all its rows so that every row shows at once. Each row
     * comes from the adapter's getView and is measured against the list's current width. For
     * example, three 100-pixel rows with a 2-pixel divider give 300 + 2*2 = 304.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count - 1 of them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public void getPsychicsOrders(){
        // Own-orders branch; whenever either test fails, the pool branch below runs instead.
        if (isPool == false && ParseUser.getCurrentUser() != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Orders");
            query.whereEqualTo("psychicId", ParseUser.getCurrentUser().getObjectId());
            // Newest first, limited to completed or open orders according to the isCompleted
            // extra.
            query.orderByDescending("createdAt");
            query.whereEqualTo("isCompleted", isCompleted);
            if (customerId!=null) {
                query.whereEqualTo("userId", customerId);
            }
            query.setLimit(15);
            // Page n skips n*15 orders, so the third request (currentPage 2) returns orders 30 to
            // 44.
            query.setSkip(currentPage*15);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        for (int i=0; i<list.size(); i++) {

                            Integer category = list.get(i).getInt("orderCategory");
                            Date orderdate=list.get(i).getCreatedAt();
                            String orderid=list.get(i).getObjectId();
                            Boolean isVideoChat = list.get(i).getBoolean("isVideoChat");
                            // The id continues across pages as currentPage*15 + i, read before
                            // currentPage is incremented below.
                            mProductList.add(new AdminReadingProduct(currentPage*15 + i,orderid,category,orderdate,mContext, isVideoChat));

                        }
                        currentPage++;
                        // A new adapter over the whole, growing list replaces the old one on every
                        // page, and then the height is recomputed for all rows.
                        adapter = new AdminReadingAdapter(mContext, mProductList, isPool);
                        lvProduct.setAdapter(adapter);
                        setListViewHeightBasedOnChildren(lvProduct);
                        // isLoading is cleared when a page arrives, and also after a failed
                        // query (below), so that a later scroll asks for the page again.
                        isLoading = false;
                        // A short page marks the end; if the total is an exact multiple of 15, one
                        // more request returns 0 orders and sets the flag then.
                        if (list.size() < 15) {
                            isEverythingDownloaded = true;
                        }
                    } else {
                        // Errors are shown as text on the back button.
                        geri.setText(e.toString());
                        isLoading = false;
                    }
                }
            });
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("psychicID", ParseUser.getCurrentUser().getObjectId());
            // The Integer the cloud function returns is used below as a Unix time in seconds, the
            // creation cutoff for the pool query.
            ParseCloud.callFunctionInBackground("getPoolOrders", params, new FunctionCallback<Integer>() {
                @Override
                public void done(Integer serverDateUnix, com.parse.ParseException e) {
                    if (e == null) {
                        // The cast to long comes before the multiply, so 1,600,000,000 s becomes
                        // 1,600,000,000,000 ms without int overflow.
                        Date serverDate = new Date((long) serverDateUnix*1000);
                        ParseQuery<ParseObject> userInfosQuery = ParseQuery.getQuery("UserInfos");
                        userInfosQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
                        userInfosQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                if (e == null) {
                                    categoriesPrices[0] = parseObject.getInt("category1Price");
                                    categoriesPrices[1] = parseObject.getInt("category2Price");
                                    categoriesPrices[2] = parseObject.getInt("category3Price");
                                    categoriesPrices[3] = parseObject.getInt("category4Price");
                                    categoriesPrices[4] = parseObject.getInt("category5Price");
                                    categoriesPrices[5] = parseObject.getInt("category6Price");
                                    categoriesPrices[6] = parseObject.getInt("category7Price");
                                    categoriesPrices[7] = parseObject.getInt("category8Price");
                                    categoriesPrices[8] = parseObject.getInt("category9Price");
                                    categoriesPrices[9] = parseObject.getInt("category10Price");
                                    categoriesPrices[10] = parseObject.getInt("category11Price");
                                    categoriesPrices[11] = parseObject.getInt("category12Price");
                                    // Sorting ascending puts the highest of the twelve prices in
                                    // the last slot; the array is reordered, so after this slot k
                                    // no longer matches category k+1.
                                    Arrays.sort(categoriesPrices);
                                    Integer maxPrice = categoriesPrices[categoriesPrices.length - 1];
                                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Orders");
                                    // Pool orders still open to take: pool-enabled, not marked
                                    // taken, not this user's own, not completed and not waiting on
                                    // a follow-up question.
                                    query.whereEqualTo("poolAvailable", true);
                                    query.whereNotEqualTo("isPoolTaken", true);
                                    query.whereNotEqualTo("psychicId", ParseUser.getCurrentUser().getObjectId());
                                    query.whereEqualTo("isCompleted", false);
                                    query.whereEqualTo("canAskOneMoreQuestion", false);
                                    // Integer division: a top price of 100 admits orders whose
                                    // psychicEarning is at most 33.
                                    query.whereLessThanOrEqualTo("psychicEarning", maxPrice / 3);
                                    query.whereLessThanOrEqualTo("createdAt", serverDate);
                                    // Oldest first: orders that the later cutoff of the next page
                                    // lets in come after those already paged, so skip stays right.
                                    query.orderByAscending("createdAt");
                                    query.setLimit(15);
                                    query.setSkip(currentPage * 15);
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> list, ParseException e) {
                                            if (e == null) {
                                                for (int i = 0; i < list.size(); i++) {

                                                    Integer category = list.get(i).getInt("orderCategory");
                                                    Date orderdate=list.get(i).getCreatedAt();
                                                    String orderid=list.get(i).getObjectId();
                                                    Boolean isVideoChat = list.get(i).getBoolean("isVideoChat");
                                                    mProductList.add(new AdminReadingProduct(currentPage*15 + i,orderid,category,orderdate,mContext, isVideoChat));

                                                }
                                                currentPage++;
                                                adapter = new AdminReadingAdapter(mContext, mProductList, isPool);
                                                lvProduct.setAdapter(adapter);
                                                setListViewHeightBasedOnChildren(lvProduct);
                                                // Same bookkeeping as the own-orders branch: advance
                                                // the page, rebuild the adapter, resize, clear
                                                // isLoading and detect the last page.
                                                isLoading = false;
                                                if (list.size() < 15) {
                                                    isEverythingDownloaded = true;
                                                }
                                            } else {
                                                geri.setText(e.toString());
                                                isLoading = false;
                                            }
                                        }
                                    });
                                } else {
                                    // Each failure level also clears isLoading, so a later scroll
                                    // can retry.
                                    geri.setText(e.toString());
                                    isLoading = false;
                                }
                            }
                        });
                    } else {
                        geri.setText(e.toString());
                        isLoading = false;
                    }

                }
            });
        }
    }

/**
 * getPsychicsOrders only starts background Parse requests and returns, so the 3-second sleep runs
 * after the request is sent and does not delay it; isLoading stays set until the callback.
 */
public class ThreadGetMoreData extends Thread{
        @Override
    public void run() {
            getPsychicsOrders();

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

    }
}
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

    public void openAdminTable()
    {
        // Goes back to AdminTable and finishes this activity, so it is not left on the back stack.
        Intent intent = new Intent(this, AdminTable.class);
        startActivity(intent);
        finish();
    }


}
