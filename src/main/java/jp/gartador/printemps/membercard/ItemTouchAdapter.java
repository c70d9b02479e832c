/*
 * ItemTouchCallback calls these with adapter positions during drags and swipes.
 */
package jp.gartador.printemps.membercard;

/**
 * 行の移動と削除（スワイプ）を受けるアダプター。
 */
public interface ItemTouchAdapter {
	void onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);
}
