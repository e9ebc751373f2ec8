/*
 * Binds a list of Psychic objects to a ListView, one row per entry. The constructor keeps the
 * caller's list, and addListItemToAdapter and removeItemsToAdapter change it in place and then
 * call notifyDataSetChanged so the view redraws. getView fills a row from the Psychic at its
 * position, using child views found by tag, and loads the picture through Picasso. Tapping a row
 * opens that psychic's profile activity.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.ParseFile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

class MainAllPsychicsAdapter extends BaseAdapter{

    private Context mContext;

    /**
     * Holds the caller's own list reference, not a copy, so the add and remove methods below
     * change the list the caller passed in.
     */
    private List<Psychic> allPsyhics;

    public MainAllPsychicsAdapter(Context mContext, List<Psychic> allPsyhicsList){

        this.mContext = mContext;

        this.allPsyhics = allPsyhicsList;
    }

    /**
     * Appends in place, then notifyDataSetChanged makes the attached ListView ask getCount and
     * getView again with the new size.
     */
    public void addListItemToAdapter(List<Psychic> list){

        allPsyhics.addAll(list);

        notifyDataSetChanged();

    }


    /**
     * Empties the shared list, so getCount then returns 0 and the ListView shows no rows.
     */
    public void removeItemsToAdapter(){

        allPsyhics.clear();

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return allPsyhics.size();
    }

    @Override
    public Object getItem(int position) {
        return allPsyhics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when rows are inserted ahead of it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, and the convertView value copied above is replaced
        // here.
        v = inflater.inflate(R.layout.list_psychic_profile, null);

        // Child views are found by tag, so each of these tags must exist in list_psychic_profile
        // or the setText calls below get a null view.
        TextView psychicName = (TextView) v.findViewWithTag("tag_psychicName");
        TextView psychicExpert = (TextView) v.findViewWithTag("tag_psychicExpert");
        ImageView psychicImage = (ImageView) v.findViewWithTag("tag_psychicImage");
        ImageView onlineImage = (ImageView) v.findViewWithTag("mainonline");
        ImageView psychicRatingImage = (ImageView) v.findViewWithTag("tag_psychicRatingImage");
        TextView psychicRating = (TextView) v.findViewWithTag("tag_psychicRating");
        TextView psychicTotalReading = (TextView) v.findViewWithTag("tag_psychicTotalReading");
        TextView psychicOrderTime = (TextView) v.findViewWithTag("tag_psychicOrderTime");
        TextView psychicAwaitingOrder = (TextView) v.findViewWithTag("tag_psychicAwaitingOrder");
        TextView psychicRank = (TextView) v.findViewWithTag("tag_psychicRank");

        psychicName.setText(allPsyhics.get(position).getPsychicName());

        psychicExpert.setText(allPsyhics.get(position).getExpert());

        // The comment-count check below replaces this text.
        psychicRating.setText(allPsyhics.get(position).getPsychicRatings());

        psychicTotalReading.setText(mContext.getString(R.string.localization_profileTotalReading)
                + " " + allPsyhics.get(position).totalReading);

        psychicOrderTime.setText(mContext.getString(R.string.localization_profileOrderTime)
                + " " + allPsyhics.get(position).averageReading);

        psychicAwaitingOrder.setText(mContext.getString(R.string.localization_profileAwaitingReading)
                + " " + allPsyhics.get(position).awaitingOrders);


        // Rank 0 hides the label, and 1, 2 and 3 choose the new, experienced and sale strings; any
        // other value leaves the label visible with the layout's text.
        if (allPsyhics.get(position).psychicRank == 0) {

            psychicRank.setVisibility(View.GONE);

        } else {

            psychicRank.setVisibility(View.VISIBLE);

            if (allPsyhics.get(position).psychicRank == 1) {

                psychicRank.setText(mContext.getString(R.string.localization_newPsychic));

            } else if (allPsyhics.get(position).psychicRank == 2) {

                psychicRank.setText(mContext.getString(R.string.localization_experiencedPsychic));

            } else if (allPsyhics.get(position).psychicRank == 3) {

                psychicRank.setText(mContext.getString(R.string.localization_salePsychic));
            }
        }


        // Fast delivery wins over online, so a psychic with both flags shows the fast_delivery
        // icon.
        if (allPsyhics.get(position).isFastDelivery) {
            onlineImage.setBackgroundResource(R.drawable.fast_delivery);
        } else if (allPsyhics.get(position).isOnline) {
            onlineImage.setBackgroundResource(R.drawable.online);
        } else {

            onlineImage.setBackgroundResource(R.drawable.offline);
        }

        int goodComment = allPsyhics.get(position).goodComment;
        int badComment = allPsyhics.get(position).badComment;

        // A rating shows only with at least 15 comments in total: 10 good and 4 bad give 14, so
        // the text is blanked and rated1 is shown, while 10 and 5 give 15 and show the rating.
        if (goodComment+badComment >= 15) {

            psychicRating.setText(allPsyhics.get(position).psychicRatings);

            psychicRatingImage.setBackgroundResource(R.drawable.rated);
        }
        else {

            psychicRating.setText("");
            psychicRatingImage.setBackgroundResource(R.drawable.rated1);
        }

        // With no image the ImageView keeps whatever the layout gives it.
        if(allPsyhics.get(position).getImage() != null) {

            ParseFile imageFile = allPsyhics.get(position).getImage();
            String linkImage = imageFile.getUrl();
            Uri image = Uri.parse(linkImage);

            // Rounds the corners with a 66 dp radius and adds a 3 dp white border, and the picture
            // is resized to 132 by 132 pixels and centre-cropped.
            Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(Color.WHITE)
                    .borderWidthDp(3)
                    .cornerRadiusDp(66)
                    .oval(false)
                    .build();

            Picasso
                    .with(mContext)
                    .load(image.toString())
                    .transform(transformation)
                    .resize(132, 132)
                    .centerCrop()
                    .into(psychicImage);
        }

        // position is final, so the listener reads the row it was built for and passes that
        // psychic's user id under the userId extra.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open the profile of the tapped psychic
                Intent i = new Intent(mContext, PsychicProfile.class);
                i.putExtra("userId", allPsyhics.get(position).getUserID());

                mContext.startActivity(i);
            }
        });

        return v;
    }

}
