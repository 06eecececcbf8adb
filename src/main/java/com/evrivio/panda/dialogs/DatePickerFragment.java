package com.evrivio.panda.dialogs;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.evrivio.panda.beans.Birth;

/**
 * A constructor taking an argument, rather than arguments passed in a Bundle, is why the
 * ValidFragment lint warning is suppressed.
 */
@SuppressLint({"ValidFragment", "InlinedApi"})
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private Birth birth;

    public DatePickerFragment(Birth birth) {
        this.birth = birth;
    }

    /**
     * Used when the system restores the fragment; the dialog keeps its own date, and a date set
     * then goes into a new Birth.
     */
    public DatePickerFragment() {
        this(new Birth());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no stored birth date the picker opens on 1 January 1999.
        int year = 1999;
        int month = 1;
        int day = 1;

        if (!birth.isEmpty()) {
            year = birth.getYear();
            month = birth.getMonth();
            day = birth.getDay();
        }
        // Birth keeps months as 1 to 12 and DatePickerDialog wants 0 to 11; with March stored as
        // 3, the picker gets 2.
        month--;
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        birth.setYear(year);
        // Converts back to a 1-based month before storing it in birth.
        birth.setMonth(monthOfYear + 1);
        birth.setDay(dayOfMonth);
    }
}
