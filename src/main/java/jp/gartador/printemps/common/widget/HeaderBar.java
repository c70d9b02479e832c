/*
 * Controls two image buttons in a header view: slot 0 on the left and slot 1 on the right. Image
 * and action are set separately. setButtonImage picks a drawable from IMAGES by type and shows the
 * button, while setButtonAction stores the number the listener receives on a tap. A slot whose
 * action is below zero ignores taps, which is the state at construction and after hideButtons.
 */
package jp.gartador.printemps.common.widget;

import android.view.View;
import android.widget.ImageButton;

import jp.gartador.printemps.R;

/**
 * 画面上部のヘッダー。左右のボタンに種類（画像）と動作の番号を設定する。
 * 番号: 0 メニュー, 1 戻る, 2 ホーム, 3 ショップ, 4 閉じる, 5 一覧へ戻る, 6 トップ
 */
public class HeaderBar {

	/** ボタン動作の受け取り */
	public interface OnActionListener {
		void onHeaderAction(int action);
	}

	/**
	 * Indexed by type 0 to 6. Any other type throws ArrayIndexOutOfBoundsException in
	 * setButtonImage.
	 */
	private static final int[] IMAGES = {
			R.drawable.header_menu, R.drawable.header_back, R.drawable.header_home, R.drawable.header_shop,
			R.drawable.header_close, R.drawable.header_return, R.drawable.header_top};

	private final View bar;
	private final ImageButton[] buttons = new ImageButton[2];
	/**
	 * -1 means no action, so taps are ignored until an action is set.
	 */
	private final int[] actions = {-1, -1};

	public HeaderBar(View bar, final OnActionListener listener) {
		this.bar = bar;
		buttons[0] = (ImageButton) bar.findViewById(R.id.header_left);
		buttons[1] = (ImageButton) bar.findViewById(R.id.header_right);
		for (int i = 0; i < 2; i++) {
			// Copied to a final local so that each listener captures its own slot.
			final int slot = i;
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actions[slot] >= 0) {
						listener.onHeaderAction(actions[slot]);
					}
				}
			});
		}
	}

	/** ボタンの画像を設定する（slot 0:左 1:右） */
	public void setButtonImage(int type, int slot) {
		buttons[slot].setImageResource(IMAGES[type]);
		buttons[slot].setVisibility(View.VISIBLE);
	}

	/** ボタンの動作を設定する（slot 0:左 1:右） */
	public void setButtonAction(int type, int slot) {
		actions[slot] = type;
	}

	/** 画面ごとの設定の前に既定（左メニュー、右なし）へ戻す */
	public void reset() {
		hideButtons();
		// After both buttons are hidden, only the left one gets the menu image and action 0, so
		// the right one stays hidden.
		setButtonImage(0, 0);
		setButtonAction(0, 0);
	}

	/** 左右のボタンを隠す */
	public void hideButtons() {
		for (int i = 0; i < 2; i++) {
			buttons[i].setVisibility(View.INVISIBLE);
			actions[i] = -1;
		}
	}

	/** 戻る（番号 1）のボタンの表示 */
	public void setBackButtonVisible(boolean visible) {
		for (int i = 0; i < 2; i++) {
			// Matches by action, not by image, so a slot that shows the back image but holds
			// another action is left unchanged.
			if (actions[i] == 1) {
				buttons[i].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	public void setVisible(boolean visible) {
		bar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
