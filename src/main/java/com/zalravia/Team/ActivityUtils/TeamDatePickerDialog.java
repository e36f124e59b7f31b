package com.zalravia.Team.ActivityUtils;

import java.util.Calendar;
import java.util.Locale;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.zalravia.Team.R;

/**
 * A DatePickerDialog whose title is the picked date with its weekday (R.string.date_weeke_format),
 * kept up to date while the user changes the date.
 */
public class TeamDatePickerDialog extends DatePickerDialog {

	public TeamDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		updateTitle(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		updateTitle(year, monthOfYear, dayOfMonth);
	}

	private void updateTitle(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.set(year, monthOfYear, dayOfMonth);
		// Months count from 0, hence the + 1. DAY_OF_WEEK runs 1-7 from Sunday, so - 1 indexes
		// the weeks array from Sunday.
		Context context = getContext();
		setTitle(context.getString(R.string.date_weeke_format, year, monthOfYear + 1, dayOfMonth,
				context.getResources().getTextArray(R.array.weeks)[calendar.get(Calendar.DAY_OF_WEEK) - 1]));
	}
}
