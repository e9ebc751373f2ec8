/*
 * Binds a list of psychics to RecyclerView cards built from discounted_psychic_layout, each card
 * showing the psychic's name, expertise and picture. Tapping a card opens PsychicProfile with that
 * psychic's user id in the "userId" extra.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

class DiscountedPsychicsAdapter extends RecyclerView.Adapter<DiscountedPsychicsAdapter.ViewHolder> {

    private static final String TAG = "RecyclerViewAdapter";

    private List<Psychic> allPsychics;
    private Context mContext;

    /**
     * The list is kept by reference, so later changes to it show on screen after the adapter is
     * notified.
     */
    public DiscountedPsychicsAdapter(Context context, List<Psychic> psychics) {
        mContext = context;
        allPsychics = psychics;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discounted_psychic_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // Fields are read from the list at the bound position each time a card is reused for a new
        // row.
        holder.name.setText(allPsychics.get(position).getPsychicName());
        holder.expert.setText(allPsychics.get(position).getExpert());

        // A picture is loaded only when the psychic has one, cropped to 100 by 100 with a 1 dp
        // white border and 50 dp corner radius; a psychic with none shows the layout's picture.
        if (allPsychics.get(position).getImage() != null) {
            Transformation mainprofileImage = new RoundedTransformationBuilder()
                    .borderColor(Color.WHITE)
                    .borderWidthDp(1)
                    .cornerRadiusDp(50)
                    .oval(false)
                    .build();
            Picasso.with(mContext).load(allPsychics.get(position).getImage().getUrl()).transform(mainprofileImage)
                    .resize(100, 100).centerCrop()
                    .into(holder.image);
        } else {
            // A recycled card drops the load and the picture of the psychic it showed before.
            Picasso.with(mContext).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.profile);
        }

        // The listener captures the position at bind time; a card rebound to another row gets a
        // new listener holding that row's position.
        holder.discount_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent popup = new Intent(mContext, PsychicProfile.class);
                popup.putExtra("userId", allPsychics.get(position).getUserID());
                mContext.startActivity(popup);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no cards.
        return allPsychics != null ? allPsychics.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;
        TextView expert;
        LinearLayout discount_linear;

        /**
         * Each child view is looked up once here and held, so binding needs no searching.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.psychicImage);
            name = itemView.findViewById(R.id.psychicName);
            expert = itemView.findViewById(R.id.psychicExpert);
            discount_linear = itemView.findViewById(R.id.discount_linear);
        }
    }
}
