/*
 * Feeds a list view one row per Product. Count, item and id come straight from the list. getView
 * fills a review_row layout, reusing the recycled view when one is given, with the reviewer name,
 * the review text, the date as day/month/year and a background drawable chosen by isGoodReview.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The review rows of PsychicProfile: reviewer, review text, date and the good or bad mark.
 */
public class ProductListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Product> mProductList;

    public ProductListAdapter(Context mContext, List<Product> mProductList) {
        this.mContext = mContext;
        this.mProductList = mProductList;
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public Object getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the product's own getId value, not its position in the list.
        return mProductList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place and a fresh one is inflated without a parent, so all
        // four fields below are set on every call to overwrite what the previous item left.
        View v = convertView != null ? convertView : View.inflate(mContext, R.layout.review_row, null);
        TextView reviewerName = (TextView) v.findViewById(R.id.reviewerName);
        TextView reviewText = (TextView) v.findViewById(R.id.reviewText);
        TextView reviewDate = (TextView) v.findViewById(R.id.reviewDate);
        ImageView reviewMark = (ImageView) v.findViewById(R.id.reviewMark);
        Product review = mProductList.get(position);
        // The pattern pads day and month to two digits and gives a four-digit year, joined by
        // slashes; getdate must return something DateFormat.format accepts.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        reviewerName.setText(review.getReviewerName());
        reviewText.setText(review.getYorum());
        reviewDate.setText(formatter.format(review.getdate()));
        // A good review gets good_rates as its background; any other review gets badrates.
        reviewMark.setBackgroundResource(review.isGoodReview() ? R.drawable.good_rates : R.drawable.badrates);
        return v;
    }
}
