/*
 * Stand-in for the unserved SmoothDateRangePicker library: a framework DialogFragment with a
 * start and an end DatePicker. OK calls the listener with both dates (months from 0, as
 * DatePicker and Calendar count them); an end before the start is swapped with it.
 */
package com.leavjenn.smoothdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

@SuppressWarnings("deprecation") // android.app.DialogFragment, still what the callers show
public class SmoothDateRangePickerFragment extends android.app.DialogFragment {

    public interface OnDateRangeSetListener {
        void onDateRangeSet(SmoothDateRangePickerFragment view,
                            int yearStart, int monthStart, int dayStart,
                            int yearEnd, int monthEnd, int dayEnd);
    }

    private OnDateRangeSetListener listener;

    /** Public for the framework, which re-creates fragments; use newInstance. */
    public SmoothDateRangePickerFragment() {
    }

    public static SmoothDateRangePickerFragment newInstance(OnDateRangeSetListener listener) {
        SmoothDateRangePickerFragment fragment = new SmoothDateRangePickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker start = new DatePicker(context);
        final DatePicker end = new DatePicker(context);
        content.addView(label(context, "Start"));
        content.addView(start);
        content.addView(label(context, "End"));
        content.addView(end);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);

        return new AlertDialog.Builder(context)
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener == null) {
                            return; // re-created by the framework without its listener
                        }
                        int[] from = {start.getYear(), start.getMonth(), start.getDayOfMonth()};
                        int[] to = {end.getYear(), end.getMonth(), end.getDayOfMonth()};
                        if (compare(to, from) < 0) {
                            int[] swap = from;
                            from = to;
                            to = swap;
                        }
                        listener.onDateRangeSet(SmoothDateRangePickerFragment.this,
                                from[0], from[1], from[2], to[0], to[1], to[2]);
                    }
                })
                .create();
    }

    private static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, 0);
        return view;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }
}
