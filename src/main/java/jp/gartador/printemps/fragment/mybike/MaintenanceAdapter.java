/*
 * Builds each row in code as a horizontal LinearLayout with a date TextView and a name TextView,
 * then binds the item at that position to them. It keeps the list it was given and reads it on
 * each bind and count, so changes to that list show after a notify.
 */
package jp.gartador.printemps.fragment.mybike;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.gartador.printemps.RootActivityImpl;

/**
 * マイガレージのメンテナンス履歴の一覧。一行に日付と作業の内容。
 */
public class MaintenanceAdapter extends RecyclerView.Adapter<MaintenanceAdapter.ItemHolder> {

	static class ItemHolder extends RecyclerView.ViewHolder {
		final TextView date;
		final TextView name;

		ItemHolder(LinearLayout row, TextView date, TextView name) {
			super(row);
			this.date = date;
			this.name = name;
		}
	}

	private final List<MyGarageData.MaintenanceItem> items;

	public MaintenanceAdapter(List<MyGarageData.MaintenanceItem> items) {
		this.items = items;
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent's context must be a RootActivityImpl; its scale sizes padding and text, so at
		// scale 2 rows get 24 px above and below, the date a 48 px gap on its right, and both
		// texts size 26.
		float scale = ((RootActivityImpl) parent.getContext()).getScale();
		LinearLayout row = new LinearLayout(parent.getContext());
		row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
		row.setPadding(0, (int) (12 * scale), 0, (int) (12 * scale));
		TextView date = new TextView(parent.getContext());
		date.setTextSize(13 * scale);
		date.setTextColor(Color.rgb(51, 51, 51));
		date.setPadding(0, 0, (int) (24 * scale), 0);
		row.addView(date);
		TextView name = new TextView(parent.getContext());
		name.setTextSize(13 * scale);
		name.setTextColor(Color.rgb(51, 51, 51));
		row.addView(name);
		return new ItemHolder(row, date, name);
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		// Date first and name second, matching the order the two views were added to the row.
		holder.date.setText(items.get(position).getDate());
		holder.name.setText(items.get(position).getName());
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
