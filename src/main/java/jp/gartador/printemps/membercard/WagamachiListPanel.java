/*
 * Connects EditListPanel to wagamachi shops: the order is saved under "wagamachi_order", rows use
 * WagamachiShopEditAdapter, and both reorders and deletions save the resulting code list.
 */
package jp.gartador.printemps.membercard;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import jp.gartador.printemps.data.WagamachiShopItem;
import jp.gartador.printemps.listener.WagamachiDataStore;

/**
 * わがまち店舗の編集一覧の画面。
 */
public class WagamachiListPanel extends EditListPanel<WagamachiShopItem> implements WagamachiDataStore {

	@Override
	protected String getOrderKey() {
		return "wagamachi_order";
	}

	@Override
	protected RecyclerView.Adapter createAdapter(List<WagamachiShopItem> shops) {
		return new WagamachiShopEditAdapter(shops, getActivity(), this, this);
	}

	@Override
	public void onWagamachiOrderChanged(List<WagamachiShopItem> shops) {
		keepOrder(shops);
	}

	/** 店舗を削除した後の一覧を受ける */
	public void updateWagamachiShops(List<WagamachiShopItem> shops) {
		// Saving after a deletion drops the removed shop's code from the stored order.
		keepOrder(shops);
	}
}
