/*
 * Shows a bottom-anchored dialog with a wheel picker for a start date and time and a finish date,
 * then reports both as epoch milliseconds. Callers fill a TimePickerOptions through Builder.
 * Builder.build passes it through create and newInstance, which store it with setConfig before the
 * dialog is shown. onCreateDialog inflates the picker through createView, which wires the cancel
 * and confirm buttons to onClick and builds WheelDatePicker from the options. Confirming reads the
 * wheels in confirmSelection, hands the two values to the options' listener and closes the dialog;
 * cancelling only closes it.
 */
package com.drarobex.main.dataPickup.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.abjlvcha.main.R;

import java.util.Calendar;

import unnamed.PickerCallback;
import unnamed.Theme;
import unnamed.TimePickerOptions;
import unnamed.TimeStamp;
import unnamed.WheelDatePicker;

public class DateScrollerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Held only in this field, not in the fragment arguments. createView and confirmSelection read
     * it, and onCreate checks it.
     */
    public TimePickerOptions config;
    public WheelDatePicker wheelPicker;

    /**
     * Results of the last confirmSelection, kept after the listener call; both stay zero until the
     * user confirms.
     */
    public long startMillis;
    public long endMillis;

    public static DateScrollerDialog create(TimePickerOptions config) {
        return DateScrollerDialog.newInstance(config);
    }

    public static DateScrollerDialog newInstance(TimePickerOptions config) {
        DateScrollerDialog dialog = new DateScrollerDialog();
        dialog.setConfig(config);
        return dialog;
    }

    /**
     * Inflates without a parent because setContentView later gives the Dialog the view. It must
     * run after setConfig, since WheelDatePicker is built from config here.
     */
    public final View createView() {
        View pickerView = LayoutInflater.from(getContext()).inflate(R.layout.timepicker_layout, null);
        ImageView tvCancel = pickerView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        Button tvSure = pickerView.findViewById(R.id.tv_sure);
        tvSure.setOnClickListener(this);
        wheelPicker = new WheelDatePicker(pickerView, config);
        return pickerView;
    }

    public final void setConfig(TimePickerOptions config) {
        this.config = config;
    }

    /**
     * Each value is built in the default time zone from a cleared Calendar, so fields that are not
     * set, such as seconds and milliseconds, are zero.
     */
    public final void confirmSelection() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, wheelPicker.getYear());
        // The wheel counts months from 1 while Calendar counts from 0, so a picked 3 becomes 2,
        // which is March.
        calendar.set(Calendar.MONTH, wheelPicker.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, wheelPicker.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, wheelPicker.getHour());
        calendar.set(Calendar.MINUTE, wheelPicker.getMinute());
        startMillis = calendar.getTimeInMillis();
        calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, wheelPicker.getFinishYear());
        calendar.set(Calendar.MONTH, wheelPicker.getFinishMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, wheelPicker.getFinishDay());
        // Only year, month and day are set for the end, so hour and minute stay cleared and the
        // value is local midnight of the finish day.
        endMillis = calendar.getTimeInMillis();
        PickerCallback callback = config.listener;
        // Without a listener the choice is only kept in the two fields; the dialog closes either
        // way.
        if (callback != null) {
            callback.onTimeSelected(this, startMillis, endMillis);
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel closes without calling the listener, as do a tap outside and the back key, which
        // onCreateDialog allows.
        if (id == R.id.tv_cancel) {
            dismiss();
            return;
        }
        if (id == R.id.tv_sure) {
            confirmSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Recreated by the system (e.g. after a rotation): the options and their listener were not
        // kept, so the dialog closes instead of showing without them.
        if (config == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_default);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(createView());

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Layout is set here, once the dialog window exists, so the content spans the full width,
        // wraps its height and sits at the bottom of the screen.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Every setter writes straight into the one TimePickerOptions created with the Builder, and
     * build passes that same object on.
     */
    public static class Builder {
        public TimePickerOptions config;

        public Builder() {
            config = new TimePickerOptions();
        }

        public DateScrollerDialog build() {
            return DateScrollerDialog.create(config);
        }

        public Builder setListener(PickerCallback listener) {
            config.listener = listener;
            return this;
        }

        /**
         * start is stored as the options' startDate, and end is stored as selectedDate rather than
         * in a separate end field.
         */
        public Builder setTimeRange(long start, long end) {
            config.startDate = new TimeStamp(start);
            config.selectedDate = new TimeStamp(end);
            return this;
        }

        public Builder setMaxTime(long maxMillis) {
            config.maxDate = new TimeStamp(maxMillis);
            return this;
        }

        public Builder setMinTime(long minMillis) {
            config.minDate = new TimeStamp(minMillis);
            return this;
        }

        public Builder setTheme(Theme theme) {
            config.theme = theme;
            return this;
        }
    }

}
