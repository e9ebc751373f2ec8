/*
 * Feeds a ListView with one row per order from a list of OrdersTableSetterGetter, filling each row
 * from the order's fields and from a background Parse lookup of the reader's profile. getView
 * formats the date and maps the category number to a localized name. It then picks the status text
 * and colors from the cancelled, video chat, completed, can-ask and read flags. Tapping a row
 * either shows the cancel reason through showDialog or opens SubmitOrder with the order's ID and
 * category. The list passed in is kept, not copied, and addListItemToAdapter grows that same list.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrdersTableAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read localized strings, start SubmitOrder and build dialogs.
     */
    private Context mContext;
    /**
     * Backing list shared with the caller; getCount, getItem and getView all index into it by row
     * position.
     */
    private List<OrdersTableSetterGetter> mProductList;

    public OrdersTableAdapter(Context context, List<OrdersTableSetterGetter> productList)
    {
        mContext = context;
        mProductList = productList;
    }

    /**
     * Appends to the backing list in place, then notifies so the ListView asks for the new rows;
     * an empty list still triggers a refresh.
     */
    public void addListItemToAdapter(List<OrdersTableSetterGetter> list) {
        mProductList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mProductList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the ID, and appending never shifts existing positions.
        return position;
    }




    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.baktirdigimfallar, parent, false);
        // Row taps are handled on this inner layout, not on the returned view itself.
        LinearLayout l = (LinearLayout)v.findViewById(R.id.ordersLayout);

        final ImageView img = (ImageView) v.findViewById(R.id.imgbakilan);
        final TextView name = (TextView) v.findViewById(R.id.readername);
        final TextView categoryText = (TextView) v.findViewById(R.id.kategoribakilan);
        final TextView review = (TextView) v.findViewById(R.id.reviewbakilan);
        TextView dateText = (TextView) v.findViewById(R.id.datebakilan);


        DateFormat formatter ;
        // Two-digit day and month, then the four-digit year, so day 5 of month 3 starts with
        // "05/03/"; the order's date must be non-null or format throws.
        formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
        date = mProductList.get(position).getDate();
        final String formattedDate = formatter.format(date);


        // Read once per row and captured as finals, so the click listener sees the values from the
        // time the row was built.
        final Boolean isCompleted = mProductList.get(position).getCompleted();
        final Boolean isReaded = mProductList.get(position).getisReaded();
        final Boolean canAskQuestion = mProductList.get(position).getCanAskQuestion();
        final Boolean isCancelled = mProductList.get(position).getIsCancelled();
        final String cancelReason = mProductList.get(position).getCancelReason();
        final Boolean isVideoChat = mProductList.get(position).getIsVideoChat();


        // The reader's profile is looked up in UserInfos by userId; the callback runs later, after
        // getView has already returned the row.
        final String psychicID =  mProductList.get(position).getpsychicID();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserInfos");
        query.whereEqualTo("userId", psychicID);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // On error the name and image keep the layout's defaults.
                if (e == null) {
                    name.setText(object.getString("psychicName"));
                    // Without an image file only the name is set.
                    if (object.getParseFile("image") != null) {
                        ParseFile file = object.getParseFile("image");
                        String urlString = file.getUrl();
                        Uri uri = Uri.parse(urlString);
                        Transformation transformationpng;
                        // Rounded corners of 125 dp with a 3 dp white border, applied after
                        // Picasso resizes and center-crops the image to 250 by 250 pixels.
                        transformationpng = new RoundedTransformationBuilder()
                                .borderColor(Color.WHITE)
                                .borderWidthDp(3)
                                .cornerRadiusDp(125)
                                .oval(false)
                                .build();
                        Picasso.with(FacebookSdk.getApplicationContext()).load(uri.toString()).transform(transformationpng).resize(250, 250).centerCrop().into(img);
                    }
                }
            }
        });



        // The position in this array is the category number stored on each order: 0 is coffee cup
        // reading, through 11 for general reading.
        String[] namescat = new String[12];
        namescat[0] = mContext.getString(R.string.localization_coffeeCupReading);
        namescat[1] = mContext.getString(R.string.localization_katinaReading);
        namescat[2] = mContext.getString(R.string.localization_tarotReading);
        namescat[3] = mContext.getString(R.string.localization_dreamInterpretation);
        namescat[4] = mContext.getString(R.string.localization_astrologicalReading);
        namescat[5] = mContext.getString(R.string.localization_starSignReading);
        namescat[6] = mContext.getString(R.string.localization_clairvoyance);
        namescat[7] = mContext.getString(R.string.localization_fairyTarot);
        namescat[8] = mContext.getString(R.string.localization_numerology);
        namescat[9] = mContext.getString(R.string.localization_runeReading);
        namescat[10] = mContext.getString(R.string.localization_playingCardReading);
        namescat[11] = mContext.getString(R.string.localization_generalReading);




        // getCategory() must be 0 to 11; it unboxes to index namescat.
        categoryText.setText(namescat[mProductList.get(position).getCategory()]);

        dateText.setText(formattedDate);


        // Cancelled is checked before video chat, which is checked before the completed branches,
        // so a cancelled video chat row shows as cancelled. Example: not cancelled, not video
        // chat, completed and not read gives the you-can-read text in white.
        if (isCancelled){
            review.setText(mContext.getString(R.string.localization_cancelledOrder));
            review.setTextColor(Color.WHITE);
            v.setBackgroundColor(Color.parseColor("#C0392C"));
        }else{
            if(isVideoChat)
            {
                review.setText(mContext.getString(R.string.localization_liveChatText));
                review.setTextColor(Color.BLACK);
                v.setBackgroundColor(Color.parseColor("#F4F4F4"));
                // Clears the category set above, so this must stay after categoryText.setText.
                categoryText.setText("");
            }else{
                // Not completed: a row the customer may message gets white text on the same
                // background as the unread completed case; otherwise it shows the pending text in
                // black.
                if (!isCompleted){
                    if (canAskQuestion) {
                        review.setText(mContext.getString(R.string.localization_customercanSendMessage));
                        review.setTextColor(Color.WHITE);
                        v.setBackgroundColor(Color.parseColor("#F28908"));
                    }else{
                        review.setText(mContext.getString(R.string.localization_customerpendingText));
                        review.setTextColor(Color.BLACK);
                        v.setBackgroundColor(Color.parseColor("#F4F4F4"));
                    }
                }else{
                    // Completed: unread rows get the white you-can-read text, read rows the black
                    // approved text.
                    if (!isReaded){
                        review.setText(mContext.getString(R.string.localization_customeryouCanReadText));
                        review.setTextColor(Color.WHITE);
                        v.setBackgroundColor(Color.parseColor("#F28908"));
                    }else{
                        review.setText(mContext.getString(R.string.localization_customerapprovedText));
                        review.setTextColor(Color.BLACK);
                        v.setBackgroundColor(Color.parseColor("#F4F4F4"));
                    }
                }
            }
        }

        // Captured for the click listener; category is the same number used to index namescat.
        final String orderID = mProductList.get(position).getOrderID();
        final Integer category = mProductList.get(position).getCategory();


        l.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Cancelled rows only show the reason, with no earlier dialog to close; any
                // failure while building the dialog is logged.
                if (isCancelled) {
                    try {
                        showDialog(null, mContext, mContext.getString(R.string.localization_cancelReason), cancelReason);
                    } catch (Exception e) {
                        Log.d("there is error", e.toString());
                    }
                }else{
                // Tapping a video chat row that is not cancelled does nothing.
                if(!isVideoChat)
                {
                        Intent i = new Intent(mContext, SubmitOrder.class);
                        i.putExtra("orderID", orderID);
                        i.putExtra("selectedCategory", category);
                        // True when the customer can ask a question or the order is completed; for
                        // example, canAskQuestion false and isCompleted true gives true.
                        i.putExtra("canGoToChat", canAskQuestion ? true : isCompleted);
                        i.putExtra("isComeFromOrdersTable", true);
                        mContext.startActivity(i);
                        }
                }
            }
        });



return v;
    }


    /**
     * Closes pDialog first when one is given, then shows a dialog that ignores touches outside and
     * the back key, so only its done button closes it. The mContext parameter hides the field of
     * the same name, so the dialog is built on the context passed in. Exceptions are logged, not
     * thrown.
     */
    public void showDialog(MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        try {
            new MaterialDialog.Builder(mContext)
                    .title(dialogTitle)
                    .content(dialogContent)
                    .positiveText(mContext.getString(R.string.localization_done))
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        }catch(Exception e){
            Log.d("there is error",e.toString());
        }
    }
}
