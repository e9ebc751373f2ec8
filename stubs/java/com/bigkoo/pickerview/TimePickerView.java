/*
 * Stand-in for the unserved Android-PickerView library's TimePickerView: a plain dialog with a
 * DatePicker (and a TimePicker when hours or minutes are asked for), and cancel and submit
 * buttons. Submit calls the listener with the chosen date.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        /** year, month, day, hours, minutes, seconds: which parts are picked. */
        private boolean[] type = {true, true, true, true, true, true};
        private CharSequence cancelText;
        private CharSequence submitText;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(boolean[] type) {
            if (type != null && type.length == 6) {
                this.type = type.clone();
            }
            return this;
        }

        public Builder setCancelText(String text) {
            cancelText = text;
            return this;
        }

        public Builder setSubmitText(String text) {
            submitText = text;
            return this;
        }

        /**
         * Unit labels drawn next to the wheels of the original. The platform pickers label
         * their fields themselves, so these are not shown.
         */
        public Builder setLabel(String year, String month, String day,
                                String hours, String minutes, String seconds) {
            return this;
        }

        /** Text size of the original's wheels; the platform pickers keep their own size. */
        public Builder setContentSize(int size) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final Builder builder;

    private TimePickerView(Builder builder) {
        this.builder = builder;
    }

    /** Shows the dialog starting at the current date and time. */
    @SuppressWarnings("deprecation") // TimePicker's hour/minute accessors of API 16
    public void show() {
        final Context context = builder.context;
        final boolean pickDate = builder.type[0] || builder.type[1] || builder.type[2];
        final boolean pickTime = builder.type[3] || builder.type[4];
        final Calendar now = Calendar.getInstance();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(context);
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), null);
        if (pickDate) {
            content.addView(datePicker);
        }
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        if (pickTime) {
            content.addView(timePicker);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(scroll);
        dialog.setNegativeButton(builder.cancelText != null ? builder.cancelText
                : context.getText(android.R.string.cancel), null);
        dialog.setPositiveButton(builder.submitText != null ? builder.submitText
                : context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.clear();
                        if (pickDate) {
                            chosen.set(datePicker.getYear(), datePicker.getMonth(),
                                    datePicker.getDayOfMonth());
                        } else {
                            chosen.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                                    now.get(Calendar.DAY_OF_MONTH));
                        }
                        if (pickTime) {
                            chosen.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                            chosen.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                        }
                        if (builder.listener != null) {
                            View button = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                            builder.listener.onTimeSelect(chosen.getTime(), button);
                        }
                    }
                });
        dialog.show();
    }
}
