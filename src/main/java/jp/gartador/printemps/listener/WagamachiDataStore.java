/*
 * WagamachiListPanel implements this and saves the shop codes through keepOrder.
 */
package jp.gartador.printemps.listener;

import java.util.List;

import jp.gartador.printemps.data.WagamachiShopItem;

/**
 * わがまち店舗の並び順を保存する。
 */
public interface WagamachiDataStore {
	void onWagamachiOrderChanged(List<WagamachiShopItem> shops);
}
