/*
 * A dialog-mode Spinner filled with the given strings through an ArrayAdapter. Besides the usual
 * Spinner listener, it can hold a second listener that setSelection calls every time, even when
 * the position does not change.
 */
package jp.gartador.printemps.common.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * 一覧から一つを選ぶ部品。タップ（performClick）で選択ダイアログを開く Spinner。
 */
public class ItemPickerDialog extends Spinner {

	private OnItemSelectedListener evenIfUnchangedListener = null;

	public ItemPickerDialog(Context context, ArrayList<String> items) {
		// MODE_DIALOG shows the choices in a popup dialog rather than a dropdown.
		super(context, MODE_DIALOG);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	/** 選択ダイアログの見出し */
	public void set_title(String title) {
		setPrompt(title);
	}

	/** ダイアログで選ぶたびに（前と同じ項目でも）すぐ知らせるリスナー */
	public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
		evenIfUnchangedListener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		if (evenIfUnchangedListener != null) {
			// Called right after super, so it fires for setSelection calls made in code as well as
			// for picks in the dialog.
			evenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
		}
	}
}
