/*
 * Turns a list of AdminReadingProduct orders into list rows, each showing the order's creation
 * time and either a live-chat label and icon or the name and icon of its category. The category
 * number picks the same index in a twelve-entry name array and in imagescat, so the two must stay
 * in the same order. The list is held by reference, so rows appended through addListItemToAdapter
 * or by the caller that passed the list both show after a data-set change. Tapping a row that is
 * not a video chat opens SubmitOrder for that order.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdminReadingAdapter  extends BaseAdapter {
    private Context mContext;
    private List<AdminReadingProduct> mProductList;
    private Boolean isPool;

    /**
     * Icons by category number, index 0 to 11; entry k must match entry k of namescat in getView.
     */
    private int[] imagescat={R.drawable.cup, R.drawable.heart, R.drawable.tarotreading,
            R.drawable.sleep, R.drawable.horoscopereading, R.drawable.futurereading,
            R.drawable.eyefortune, R.drawable.fairyreading, R.drawable.numbersreading,
            R.drawable.palmreading, R.drawable.cardorder,R.drawable.generalorder};

    /**
     * Keeps the caller's list itself rather than a copy; isPool is only passed on to SubmitOrder
     * when a row is tapped.
     */
    public AdminReadingAdapter(Context mContext, List<AdminReadingProduct> productList, Boolean isPool) {
        this.mContext = mContext;
        this.mProductList = productList;
        this.isPool = isPool;
    }

    public void addListItemToAdapter(List<AdminReadingProduct> list){
        //add list to current list
        mProductList.addAll(list);
        // Without this call the ListView keeps drawing the old count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public Object getItem(int i) {
        return mProductList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids run from 0 to getCount()-1.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        //View Layout
        final View v = View.inflate(mContext,R.layout.adminbaktirdiklarim,null);
final LinearLayout l= (LinearLayout)v.findViewById(R.id.notificationCenterLayout);
        TextView kategoribakilan= (TextView)v.findViewById(R.id.kategoribakilan);
        TextView tarihbakilan= (TextView)v.findViewById(R.id.tarihbakilan);
        ImageView imgbakilan= (ImageView)v.findViewById(R.id.imgbakilan);
        DateFormat formatter;
        // HH is the 24-hour field, so 14:05 and 02:05 on the same day print apart.
        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date date = mProductList.get(i).getDate();
        tarihbakilan.setText(formatter.format(date));
        final String orderID = mProductList.get(i).getorderId();
        final Integer category = mProductList.get(i).getCategory();
        final Boolean isVideoChat = mProductList.get(i).getIsVideoChat();
        // Names are read through the row's own Context, in the same order as imagescat, so
        // category 2 shows the tarot name next to the tarot icon.
        String[] namescat= {mProductList.get(i).getContext().getString(R.string.localization_coffeeCupReading),
                mProductList.get(i).getContext().getString(R.string.localization_katinaReading),
                mProductList.get(i).getContext().getString(R.string.localization_tarotReading),
                mProductList.get(i).getContext().getString(R.string.localization_dreamInterpretation),
                mProductList.get(i).getContext().getString(R.string.localization_astrologicalReading),
                mProductList.get(i).getContext().getString(R.string.localization_starSignReading),
                mProductList.get(i).getContext().getString(R.string.localization_clairvoyance),
                mProductList.get(i).getContext().getString(R.string.localization_fairyTarot),
                mProductList.get(i).getContext().getString(R.string.localization_numerology),
                mProductList.get(i).getContext().getString(R.string.localization_runeReading),
                mProductList.get(i).getContext().getString(R.string.localization_playingCardReading),
                mProductList.get(i).getContext().getString(R.string.localization_generalReading)};
        if (isVideoChat) {
            kategoribakilan.setText(mContext.getString(R.string.localization_liveChatText));
            imgbakilan.setBackgroundResource(R.drawable.livechatcamera3x);

        }else {
            // The category must be 0 to 11; any other value makes both array lookups throw
            // ArrayIndexOutOfBoundsException.
            kategoribakilan.setText(namescat[mProductList.get(i).getCategory()]);
            imgbakilan.setBackgroundResource(imagescat[mProductList.get(i).getCategory()]);

        }
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Video-chat rows take the click but start nothing; other rows open SubmitOrder
                // with the order id, its category, the pool flag and canGoToChat set to true.
                if (!isVideoChat) {
                    Intent i = new Intent(mContext, SubmitOrder.class);
                    i.putExtra("orderID", orderID);
                    i.putExtra("selectedCategory", category);
                    i.putExtra("isPool", isPool);
                    i.putExtra("canGoToChat", true);
                    mContext.startActivity(i);
                }
            }
        });


        return v;
    }



}
