/*
 * Shows the signed-in reader's earnings for a chosen date range. A range picker sets the button
 * label and calls getResult. getResult converts the range to Dates and calls the
 * getPsychicPurchases cloud function with them and the current user's object ID. It then writes
 * the returned value, or an error text, into earningText while a progress dialog is shown. A
 * LocalizationActivityDelegate is wired into attachBaseContext, onCreate and onResume so the
 * screen follows the app's chosen locale.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;
import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PsychicEarning extends AppCompatActivity implements OnLocaleChangedListener{

    private Context mContext;
    /**
     * Created with the activity, so it is ready in attachBaseContext before onCreate runs.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources resolve through the delegate's locale.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set in onCreate; earningText receives the cloud function's result or the error text.
     */
    Button back;
    Button psychicEarningDateButton;
    TextView earningText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener and delegate are set up before super.onCreate and before the layout is
        // inflated.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_psychic_earning);
        setTitle(R.string.localization_periodicEarnings);

        back = (Button) findViewById(R.id.geriButon);
        psychicEarningDateButton = (Button) findViewById(R.id.psychicEarningDateButton);
        earningText = (TextView) findViewById(R.id.earningText);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        psychicEarningDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds and shows a new picker fragment, whose listener receives the
                // chosen start and end.
                SmoothDateRangePickerFragment smoothDateRangePickerFragment =
                        SmoothDateRangePickerFragment.newInstance(
                                new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
                                    @Override
                                    public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                                               int yearStart, int monthStart,
                                                               int dayStart, int yearEnd,
                                                               int monthEnd, int dayEnd) {
                                        // Shows the picker values as day-month-year, start and end
                                        // separated by "/". The picker counts months from 0.
                                        psychicEarningDateButton.setText(dayStart + "-" + (monthStart + 1) + "-" + yearStart + "/" + dayEnd + "-" + (monthEnd + 1) + "-" + yearEnd);
                                        // Passes the raw picker values with months still counted
                                        // from 0, which GregorianCalendar also expects.
                                        getResult(dayStart, monthStart, yearStart, dayEnd, monthEnd, yearEnd);
                                    }
                                });
                smoothDateRangePickerFragment.show(getFragmentManager(), "smoothDateRangePicker");
            }
        });

    }

    private void getResult(int dayStart, int monthStart, int yearStart, int dayEnd, int monthEnd, int yearEnd){
        // Indeterminate spinner. autoDismiss false keeps it up until the callback, but a touch
        // outside or the back key can also close it, and the result still lands in earningText.
        final MaterialDialog pDialog = new MaterialDialog.Builder(mContext)
                .title(getString(R.string.localization_loading))
                .content(getString(R.string.localization_pleaseWait))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .canceledOnTouchOutside(true)
                .cancelable(true)
                .show();
        // Midnight at the start of each chosen day in the device's default time zone; monthEnd 0
        // is January.
        Date lastDay = new GregorianCalendar(yearEnd,monthEnd,dayEnd).getTime();
        Date firstDay = new GregorianCalendar(yearStart,monthStart,dayStart).getTime();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("firstDay", firstDay);
        parameters.put("lastDay", lastDay);
        // Requires a signed-in user, since the object ID is read from getCurrentUser().
        parameters.put("psychicId", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("getPsychicPurchases", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // Dismissed on success and on error alike. On error the earnings text shows the
                // error in place of the previous total.
                if(pDialog!=null)pDialog.dismiss();
                if(e == null) {
                    // String.valueOf turns any result type into text, and a null result into
                    // "null".
                    earningText.setText(String.valueOf(object));
                } else {
                    earningText.setText(getString(R.string.localization_unexpectedError));
                }
            }
        });
    }

    /**
     * No action is taken before a locale change.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    /**
     * No action is taken after a locale change.
     */
    @Override
    public void onAfterLocaleChanged() {

    }
}
