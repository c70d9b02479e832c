/*
 * EditListPanel implements this and hands the holder to its ItemTouchHelper.
 */
package jp.gartador.printemps.listener;

import android.support.v7.widget.RecyclerView;

/**
 * 一覧の行のドラッグ（並べ替え）の開始を受ける。
 */
public interface DragStartListener {
	void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
