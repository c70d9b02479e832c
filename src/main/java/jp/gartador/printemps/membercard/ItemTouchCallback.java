/*
 * Limits rows to vertical drags with no swipe direction. Each move is forwarded as a pair of
 * adapter positions, and selection changes are forwarded to holders that implement
 * ItemTouchViewHolder.
 */
package jp.gartador.printemps.membercard;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * 行の上下のドラッグを ItemTouchAdapter へ、ドラッグ中の行の選択と解除を ItemTouchViewHolder へ渡す。
 * ドラッグはハンドルから始める（長押しでは始めない）。
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

	private final ItemTouchAdapter adapter;

	public ItemTouchCallback(ItemTouchAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Swipe flags are 0, so no swipe direction is enabled by this callback.
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		// Returning true tells ItemTouchHelper the move happened, so the adapter must really move
		// the item in onItemMove.
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		adapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// The idle state arrives when a drag ends, with a null holder, so only active states
		// select a row.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
			((ItemTouchViewHolder) viewHolder).onItemSelected();
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// clearView runs when the drag ends. super resets the row's drag state first, and then the
		// holder is told through onItemClear.
		super.clearView(recyclerView, viewHolder);
		if (viewHolder instanceof ItemTouchViewHolder) {
			((ItemTouchViewHolder) viewHolder).onItemClear();
		}
	}
}
