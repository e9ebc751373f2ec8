/*
 * List adapter that turns a list of reader entries into item views. Each getView inflates a fresh
 * item layout, fills in name, expertise, a hidden user id, the rating and a status badge, loads
 * the photo through Picasso, and makes the whole item open that reader's profile. The list given
 * to the constructor is kept by reference, and addListItemToAdapter extends it in place and then
 * asks attached views to redraw.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class AllPsychicsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Shared with the caller, since the constructor stores the reference it receives; changes made
     * here or by the caller affect what is displayed.
     */
    private List<AllPsychicsTableSetterGetter> mProductList;

    /**
     * Adapter constructor
     *
     * @param context {@link Context} used to inflate item views and start activities
     * @param productList {@link List} of {@link AllPsychicsTableSetterGetter} objects to display
     */
    public AllPsychicsAdapter(Context context, List<AllPsychicsTableSetterGetter> productList) {
        this.mContext = context;
        this.mProductList = productList;
    }

    /**
     * Appends a batch to the end without checking for duplicates, then notifies observers so the
     * attached view refreshes.
     */
    public void addListItemToAdapter(List<AllPsychicsTableSetterGetter> list) {
        mProductList.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public Object getItem(int position) {
        return mProductList.get(position);
    }

    /**
     * The item id is simply the position, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }
    //inflate a new item view for each entry referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not used, so every call inflates a new item view.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.denemetumfalcilar, parent, false);

        ImageView allimg = (ImageView) v.findViewById(R.id.grid_item_image);
        // These views are found by tag strings that must match the tags set in the item layout.
        TextView alln = (TextView) v.findViewWithTag("tag_small_name");
        TextView alle = (TextView) v.findViewWithTag("tag_small_expert");
        final TextView userid = (TextView) v.findViewById(R.id.userId);
        ImageView isOnlineImg = (ImageView) v.findViewWithTag("tag_isOnline");
        ImageView ratingImage = (ImageView) v.findViewWithTag("tag_psychicRatingImage");
        TextView psychicRating = (TextView) v.findViewWithTag("tag_psychicRating");

        // The numeric rating is shown only once good plus bad reviews reach 15. Example: 10 good
        // and 4 bad give 14, so the text is empty and the rated1 image is used; 10 and 5 give 15,
        // so the rating and the rated image appear.
        final int goodreviews = mProductList.get(position).getallgoodreview();
        final int allreview = goodreviews + mProductList.get(position).getallbadreview();
        if (allreview >= 15) {
            psychicRating.setText(mProductList.get(position).getRating());
            ratingImage.setBackgroundResource(R.drawable.rated);
        }else{
            psychicRating.setText("");
            ratingImage.setBackgroundResource(R.drawable.rated1);
        }

        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.WHITE)
                .borderWidthDp(1)
                .cornerRadiusDp(60F)
                .oval(false)
                .build();
        // A reader with no image (getImageUri() null) keeps the layout's image. The image is
        // cropped to 120x120 and then given rounded corners with a white 1dp border.
        if (mProductList.get(position).getImageUri() != null)
        Picasso.with(mContext)
                .load(mProductList.get(position).getImageUri().toString())
                .resize(120, 120)
                .transform(transformation)
                .centerCrop()
                .into(allimg);
        alln.setText(mProductList.get(position).getAllname());
        alle.setText(mProductList.get(position).getallexpert());
        userid.setText(mProductList.get(position).getUserId());

        // Fast delivery takes precedence over online status. Example: fast true and online false
        // still shows the fast delivery badge, and only when both are false is the offline badge
        // shown.
        if(mProductList.get(position).getIsFastDelivery()){
            isOnlineImg.setBackgroundResource(R.drawable.fast_delivery);
        }else if(mProductList.get(position).getIsOnline()){
            isOnlineImg.setBackgroundResource(R.drawable.online);
        }else{
            isOnlineImg.setBackgroundResource(R.drawable.offline);
        }

        // The root view's tag holds the entry's id, separate from the user id shown in the hidden
        // text view.
        v.setTag(mProductList.get(position).getId());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, PsychicProfile.class);
                // The profile is opened with whatever text the userid view holds, passed as a
                // CharSequence extra under the key userId.
                i.putExtra("userId", userid.getText());
                mContext.startActivity(i);
            }
        });

        return v;
    }
}
