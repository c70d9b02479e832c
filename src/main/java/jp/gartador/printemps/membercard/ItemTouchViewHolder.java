/*
 * ItemTouchCallback calls onItemSelected when a drag starts and onItemClear when it ends.
 */
package jp.gartador.printemps.membercard;

/**
 * ドラッグ中の行の選択と解除を受ける。
 */
public interface ItemTouchViewHolder {
	void onItemSelected();

	void onItemClear();
}
