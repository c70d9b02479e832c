/*
 * Shows a horizontal row of round dots that mark pager pages. addControl adds dots one at a time.
 * update paints the dot at the zero-based selected index dark and all other dots light. A tap
 * reports the dot's one-based position, so a listener that compares it with the index given to
 * setSelectedControl must subtract one.
 */
package jp.gartador.printemps.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ページの位置を示す点の並び。点をタップすると、その点の番号（1から）をリスナーへ渡す。
 */
public class PageControl extends LinearLayout {

	/** 点のタップの受け取り */
	public interface OnPageControlListener {
		void onPageControlSelected(int position);
	}

	private OnPageControlListener listener = null;
	/**
	 * The zero-based index of the dark dot. If it is past the last dot, no dot is highlighted.
	 */
	private int selected = 0;

	public PageControl(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	/** 点をすべて消す */
	public void reset() {
		removeAllViews();
		// Resets the selection, so the first dot added afterwards is highlighted.
		selected = 0;
	}

	public void setOnPageControlListener(OnPageControlListener listener) {
		this.listener = listener;
	}

	/** 点を一つ加える */
	public void addControl() {
		// The dot is 10dp square, converted to pixels. At density 2.0 that is 20px, with 10px
		// margins on each side.
		int size = (int) (10 * getResources().getDisplayMetrics().density);
		LayoutParams params = new LayoutParams(size, size);
		params.setMargins(size / 2, 0, size / 2, 0);
		View dot = new View(getContext());
		dot.setLayoutParams(params);
		dot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The position comes from the dot's current index among the children, so the
					// first dot reports 1.
					listener.onPageControlSelected(indexOfChild(v) + 1);
				}
			}
		});
		addView(dot);
		// Repaints every dot so the new one gets the correct color.
		update();
	}

	/** 表示中のページ（0から）の点を選択状態にする */
	public void setSelectedControl(int index) {
		selected = index;
		update();
	}

	private void update() {
		for (int i = 0; i < getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == selected ? Color.rgb(80, 80, 80) : Color.rgb(200, 200, 200));
			getChildAt(i).setBackground(dot);
			getChildAt(i).setSelected(i == selected);
		}
	}
}
