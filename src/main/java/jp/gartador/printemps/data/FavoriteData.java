/*
 * Collects the shop_id of each favorite element as an Integer, in the order the values arrive;
 * other elements and attributes are ignored.
 */
package jp.gartador.printemps.data;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * 利用者のお気に入り店舗。サーバーの &lt;favorite shop_id="..."/&gt; を登録順に読む。
 */
public class FavoriteData extends XmlElementHandler {

	private final ArrayList<Integer> favoriteShopIds = new ArrayList<Integer>();

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (name.equals("favorite") && attr.equals("shop_id")) {
			// A shop_id that is not a decimal integer throws NumberFormatException out of this
			// handler.
			favoriteShopIds.add(Integer.valueOf(value));
		}
	}

	/** お気に入り店舗のID（登録順。最後が最新） */
	public List<Integer> getFavoriteShopIds() {
		// Returns the handler's own list, not a copy.
		return favoriteShopIds;
	}
}
