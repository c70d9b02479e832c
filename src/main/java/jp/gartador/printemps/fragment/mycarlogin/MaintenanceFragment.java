/*
 * Builds the maintenance-date screen in code, with one row for each entry of the
 * mycar_maintenance_items array. Each row shows the date saved in AppPreferences under
 * "mycar_maintenance_day_" plus the entry's index. Tapping a row opens DatePickerDialogFragment
 * with that key and the saved value, and onDateSelected later redraws only that row. The fragment
 * registers itself on RootActivityImpl.maintenanceFragment in onCreate and removes itself in
 * onDestroy.
 */
package jp.gartador.printemps.fragment.mycarlogin;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * マイカーのメンテナンス日の画面（マイカーログインの後）。項目ごとに保存した日付を見せ、
 * タップで日付のダイアログ（DatePickerDialogFragment）を開く。ダイアログは保存のあと onDateSelected を呼ぶ。
 */
public class MaintenanceFragment extends BaseFragment {

	RootActivityImpl activity;
	LinearLayout list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "MaintenanceFragment";
		activity = (RootActivityImpl) getActivity();
		activity.maintenanceFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sizes are multiplied by the activity's scale, so a padding of 30 becomes 45 px at scale
		// 1.5.
		float scale = activity.getScale();
		ScrollView scroll = new ScrollView(getActivity());
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding((int) (30 * scale), (int) (30 * scale), (int) (30 * scale), (int) (30 * scale));
		scroll.addView(list);
		TextView title = new TextView(getActivity());
		title.setText(R.string.title_mycar_maintenance);
		title.setTextSize(16 * scale);
		title.setTextColor(Color.rgb(57, 57, 57));
		list.addView(title);
		String[] items = getResources().getStringArray(R.array.mycar_maintenance_items);
		for (int i = 0; i < items.length; i++) {
			// The key depends only on the array index. Reordering the resource array therefore
			// attaches saved dates to different items.
			final String key = "mycar_maintenance_day_" + i;
			LinearLayout row = new LinearLayout(getActivity());
			row.setPadding(0, (int) (24 * scale), 0, (int) (24 * scale));
			TextView name = new TextView(getActivity());
			name.setText(items[i]);
			name.setTextSize(14 * scale);
			name.setTextColor(Color.rgb(57, 57, 57));
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			TextView date = new TextView(getActivity());
			// The tag lets showDate find this TextView later from the key alone.
			date.setTag(key);
			date.setTextSize(14 * scale);
			date.setTextColor(Color.rgb(0, 160, 233));
			row.addView(date);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDatePicker(key);
				}
			});
			list.addView(row);
			// Fills in the saved date at build time. This works only because the row was added to
			// list on the line above, so findViewWithTag can reach it.
			showDate(key);
		}
		return scroll;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.updateHeader();
	}

	@Override
	public void onDestroy() {
		// Clears the reference only if it still points here, so a newer instance that registered
		// in the meantime stays hooked up.
		if (activity.maintenanceFragment == this) {
			activity.maintenanceFragment = null;
		}
		super.onDestroy();
	}

	/** 日付のダイアログを保存した日付（なければ今日）で開く */
	private void openDatePicker(String key) {
		// Stops a second picker from opening on a quick double tap. Within this class, only
		// onDateSelected resets the flag.
		if (dialogShowing) {
			return;
		}
		dialogShowing = true;
		Bundle args = new Bundle();
		args.putString("KEY_VALUE", key);
		// Passes "" when nothing is saved yet, because getString returns "" for unsaved keys.
		args.putString("MAINTENANCE_DAY", AppPreferences.getInstance(getContext()).getString(key));
		DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance();
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "DatePicker");
	}

	/** ダイアログで選んだ日付が key に保存された */
	public void onDateSelected(String key) {
		dialogShowing = false;
		showDate(key);
	}

	private void showDate(String key) {
		// An unsaved key reads as "", and the row then shows the mycar_maintenance_unset text
		// instead of an empty label.
		String day = AppPreferences.getInstance(getContext()).getString(key);
		((TextView) list.findViewWithTag(key)).setText(day.isEmpty() ? getString(R.string.mycar_maintenance_unset) : day);
	}
}
