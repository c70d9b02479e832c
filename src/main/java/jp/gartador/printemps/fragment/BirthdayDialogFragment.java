/*
 * Shows a date picker that opens on today. When a date is set, it writes that date in two forms
 * into the RegisterFormFragment shown in R.id.content.
 */
package jp.gartador.printemps.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.printemps.R;
import jp.gartador.printemps.fragment.register.RegisterFormFragment;

/**
 * 生年月日を選ぶダイアログ。選んだ日を表示中の会員登録画面へ渡す。
 */
public class BirthdayDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public static BirthdayDialogFragment newInstance() {
		return new BirthdayDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar today = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), this,
				today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The cast expects the register form to be the fragment in R.id.content when the date is
		// set; any other fragment there throws ClassCastException.
		RegisterFormFragment form = (RegisterFormFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
		// DatePicker months start at 0, hence month + 1: for year 1990, month 4, day 7 the field
		// gets "1990-05-07" and the shown text "1990年5月7日". Locale.US keeps the digits ASCII.
		form.birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
		form.setBirthday(String.format(Locale.US, "%d年%d月%d日", year, month + 1, day));
	}
}
