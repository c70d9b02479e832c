package jp.gartador.printemps.data;

/**
 * わがまち（地域）の登録店舗。項目は ShopItem と同じ。
 */
public class WagamachiShopItem extends ShopItem {
}
