/*
 * Builds a footer row of equal-width text buttons from a JSON array, and keeps the array so later
 * calls can map items to buttons by position. A tap sends the item's action, with its args
 * converted to a Bundle, to the listener under the source tag "FooterBar". The other methods
 * change the selected, activated or visibility state of the buttons. They index children by item
 * position, so the bar must hold only these buttons, in order.
 */
package jp.gartador.printemps.common.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import jp.gartador.printemps.R;
import jp.gartador.printemps.common.fragment.BaseFragment;

/**
 * 画面下部のフッターメニュー。項目は設定ファイルの "footer" から作る。
 * 各項目: label（表示名）, action（操作）, args（操作の引数）, key（選択表示する画面キー）
 */
public class FooterBar {

	private final LinearLayout bar;
	private final JSONArray items;

	public FooterBar(LinearLayout bar, JSONArray items, final BaseFragment.FragmentListener listener) {
		this.bar = bar;
		this.items = items;
		// Each element must be a JSON object. For a non-object element optJSONObject returns null,
		// and the label lookup then throws.
		for (int i = 0; i < items.length(); i++) {
			final JSONObject item = items.optJSONObject(i);
			TextView button = new TextView(bar.getContext());
			button.setText(item.optString("label"));
			button.setGravity(Gravity.CENTER);
			button.setTextColor(0xffffffff);
			button.setBackgroundResource(R.drawable.footer_item);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Args are read at tap time. A missing args object gives an empty Bundle
					// through toBundle.
					listener.navigate("FooterBar", item.optString("action"), toBundle(item.optJSONObject("args")));
				}
			});
			// Zero width with weight 1 splits the bar evenly, so four items each take a quarter.
			bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}

	/** 設定の引数を Bundle にする */
	public static Bundle toBundle(JSONObject args) {
		Bundle bundle = new Bundle();
		if (args != null) {
			for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = args.opt(key);
				// Only booleans and ints keep their type. Longs, doubles and nested objects become
				// strings, so 2.5 becomes "2.5", and JSON null becomes "null".
				if (value instanceof Boolean) {
					bundle.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					bundle.putInt(key, (Integer) value);
				} else {
					bundle.putString(key, String.valueOf(value));
				}
			}
		}
		return bundle;
	}

	/** 表示中の画面キーに合う項目を選択状態にする */
	public void setScreen(String key) {
		for (int i = 0; i < items.length(); i++) {
			// An item with no key compares as an empty string, so passing "" selects it. key must
			// not be null.
			bar.getChildAt(i).setSelected(key.equals(items.optJSONObject(i).optString("key")));
		}
	}

	/** 1〜4番目の項目の状態（1: 選択中、ほかは非選択）。設定にない項目は無視する。 */
	public void setFirstItemState(int state) {
		setItemState(0, state);
	}

	public void setSecondItemState(int state) {
		setItemState(1, state);
	}

	public void setThirdItemState(int state) {
		setItemState(2, state);
	}

	public void setFourthItemState(int state) {
		setItemState(3, state);
	}

	private void setItemState(int index, int state) {
		// Ignores indexes past the buttons that exist, so a three-item footer ignores
		// setFourthItemState.
		if (index < bar.getChildCount()) {
			bar.getChildAt(index).setSelected(state == 1);
		}
	}

	/** 番号の項目を選択状態にする（番号の項目が無ければどれも選択しない） */
	public void selectItem(int index) {
		for (int i = 0; i < items.length(); i++) {
			// An index out of range, such as -1, clears every selection.
			bar.getChildAt(i).setSelected(i == index);
		}
	}

	/** 番号の項目を強調状態（activated）にする */
	public void highlightItem(int index) {
		for (int i = 0; i < items.length(); i++) {
			bar.getChildAt(i).setActivated(i == index);
		}
	}

	/** フッターの高さ（px） */
	public float getMenuHeight() {
		// Returns the layout params height, which is -1 or -2 rather than pixels when it is
		// MATCH_PARENT or WRAP_CONTENT.
		return bar.getLayoutParams().height;
	}

	/** 表示し直す（画面の表示のたび） */
	public void update() {
		bar.invalidate();
	}

	public void setVisible(boolean visible) {
		// GONE removes the bar from layout, so other content can use its space.
		bar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
