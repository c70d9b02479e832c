/*
 * ShopListPanel implements this and saves the shop codes through keepOrder.
 */
package jp.gartador.printemps.listener;

import java.util.List;

import jp.gartador.printemps.data.ShopItem;

/**
 * 登録店舗の並び順を保存する。
 */
public interface ShopDataStore {
	void onShopOrderChanged(List<ShopItem> shops);
}
