/*
 * Connects EditListPanel to registered shops: the order is saved under "shop_order", rows use
 * ShopEditAdapter, and both reorders and deletions save the resulting code list.
 */
package jp.gartador.printemps.membercard;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import jp.gartador.printemps.data.ShopItem;
import jp.gartador.printemps.listener.ShopDataStore;

/**
 * 登録店舗の編集一覧の画面。
 */
public class ShopListPanel extends EditListPanel<ShopItem> implements ShopDataStore {

	@Override
	protected String getOrderKey() {
		return "shop_order";
	}

	@Override
	protected RecyclerView.Adapter createAdapter(List<ShopItem> shops) {
		return new ShopEditAdapter(shops, getActivity(), this, this);
	}

	@Override
	public void onShopOrderChanged(List<ShopItem> shops) {
		keepOrder(shops);
	}

	/** 店舗を削除した後の一覧を受ける */
	public void updateShops(List<ShopItem> shops) {
		// Saving after a deletion drops the removed shop's code from the stored order.
		keepOrder(shops);
	}
}
