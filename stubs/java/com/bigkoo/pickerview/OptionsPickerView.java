/*
 * Stand-in for the unserved Android-PickerView library's OptionsPickerView: a plain dialog with
 * the title, the options as a single-choice list, and cancel and submit buttons. Submit calls the
 * listener with the index of the chosen option.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

public class OptionsPickerView {

    /** Told the chosen option; only the first level is used, the other two are always 0. */
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private CharSequence title;
        private CharSequence cancelText;
        private CharSequence submitText;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTitleText(String text) {
            title = text;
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

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final Builder builder;
    private List<?> options;
    private int selected;

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
    }

    /** The options, shown by their toString(); the first one starts selected. */
    public void setPicker(List<?> options) {
        this.options = options;
        this.selected = 0;
    }

    public void show() {
        int count = options == null ? 0 : options.size();
        CharSequence[] items = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            items[i] = String.valueOf(options.get(i));
        }
        Context context = builder.context;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        if (builder.title != null) {
            dialog.setTitle(builder.title);
        }
        // The dialog starts at the last submitted option; only submit keeps a new choice.
        final int[] choice = {count > 0 ? selected : -1};
        dialog.setSingleChoiceItems(items, choice[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                choice[0] = which;
            }
        });
        dialog.setNegativeButton(builder.cancelText != null ? builder.cancelText
                : context.getText(android.R.string.cancel), null);
        dialog.setPositiveButton(builder.submitText != null ? builder.submitText
                : context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (count > 0 && builder.listener != null) {
                            selected = choice[0];
                            View button = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                            builder.listener.onOptionsSelect(selected, 0, 0, button);
                        }
                    }
                });
        dialog.show();
    }
}
