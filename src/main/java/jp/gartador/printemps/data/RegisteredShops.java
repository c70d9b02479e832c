/*
 * Parses shop and wagamachi_shop elements into two lists, keeping wagamachi shops apart as
 * WagamachiShopItem, a ShopItem subclass. The current item is held in shop: each start element
 * opens a new target, and the attributes after it fill that target. Member numbers are kept beside
 * the items, in a map keyed by the item object, rather than on the item.
 */
package jp.gartador.printemps.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * サーバーの店舗の一覧（&lt;shop&gt; と &lt;wagamachi_shop&gt; 要素）を ShopItem に読む。
 * 利用者が登録した店舗には、そのアプリの会員番号（member_number）が付く。
 */
public class RegisteredShops extends XmlElementHandler {

	private final ArrayList<ShopItem> shops = new ArrayList<ShopItem>();
	private final ArrayList<WagamachiShopItem> wagamachiShops = new ArrayList<WagamachiShopItem>();
	/**
	 * Only shops whose element carries member_number get an entry, which is how getMemberNumber
	 * returns null for unregistered shops.
	 */
	private final Map<ShopItem, String> memberNumbers = new HashMap<ShopItem, String>();
	/**
	 * Stays null until the first shop or wagamachi_shop start; a shop attribute before that throws
	 * NullPointerException.
	 */
	private ShopItem shop = null;

	@Override
	protected void onStartElement(String name) {
		if (name.equals("shop")) {
			shop = new ShopItem();
			shops.add(shop);
		} else if (name.equals("wagamachi_shop")) {
			WagamachiShopItem wagamachiShop = new WagamachiShopItem();
			wagamachiShops.add(wagamachiShop);
			shop = wagamachiShop;
		}
	}

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (!name.equals("shop") && !name.equals("wagamachi_shop")) {
			return;
		}
		switch (attr) {
			// id and app_id go through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException; unknown attribute names fall through the switch and are
			// ignored.
			case "id": shop.setId(Integer.parseInt(value)); break;
			case "shop_code": shop.setShopCode(value); break;
			case "app_id": shop.setAppId(Integer.parseInt(value)); break;
			case "shop_name": shop.setShopName(value); break;
			case "address": shop.setAddress(value); break;
			case "company_name": shop.setCompanyName(value); break;
			case "id_category": shop.setIdCategory(value); break;
			case "text_explain": shop.setTextExplain(value); break;
			case "url": shop.setUrl(value); break;
			case "phone_number": shop.setPhoneNumber(value); break;
			case "work_time": shop.setWorkTime(value); break;
			case "day_off": shop.setDayOff(value); break;
			case "image1": shop.setImage1(value); break;
			case "image2": shop.setImage2(value); break;
			case "image3": shop.setImage3(value); break;
			case "image4": shop.setImage4(value); break;
			case "member_number": memberNumbers.put(shop, value); break;
		}
	}

	public ArrayList<ShopItem> getShops() {
		return shops;
	}

	public ArrayList<WagamachiShopItem> getWagamachiShops() {
		return wagamachiShops;
	}

	/** 利用者が登録した店舗なら、そのアプリの会員番号（未登録は null） */
	public String getMemberNumber(ShopItem shop) {
		return memberNumbers.get(shop);
	}
}
