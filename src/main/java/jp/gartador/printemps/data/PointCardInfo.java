/*
 * Holds one point card read from attributes of the point_card element; each known attribute name
 * overwrites its field, and other elements and names are ignored. Fields start as "", except the
 * three expiry fields, which stay null until the reply carries them.
 */
package jp.gartador.printemps.data;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * ポイントカード（会員カード）の情報。サーバーの &lt;point_card&gt; 要素から読む。
 */
public class PointCardInfo extends XmlElementHandler {

	/** サーバーの結果（"200" は取得できた） */
	public String statusCode = "";

	private String cardLevel = "";
	private String memberNumber = "";	// カードに印字する番号
	private String memberName = "";
	private String cardCode = "";		// 未発行は ""
	private String expireYear = null;	// 失効の情報がなければ null
	private String expireMonth = null;
	private String expirePoint = null;
	private String points = "";

	@Override
	protected void onElementValue(String name, String attr, String value) {
		// Attributes of any other element are skipped, so another element with the same attribute
		// names cannot overwrite card values.
		if (!name.equals("point_card")) {
			return;
		}
		// statusCode is set like the other fields; checking it against "200" is left to the
		// caller.
		if (attr.equals("status_code")) {
			statusCode = value;
		} else if (attr.equals("card_level")) {
			cardLevel = value;
		} else if (attr.equals("member_number")) {
			memberNumber = value;
		} else if (attr.equals("member_name")) {
			memberName = value;
		} else if (attr.equals("card_code")) {
			cardCode = value;
		} else if (attr.equals("expire_year")) {
			// Expiry values and points are kept as the strings sent; nothing here parses or checks
			// them.
			expireYear = value;
		} else if (attr.equals("expire_month")) {
			expireMonth = value;
		} else if (attr.equals("expire_point")) {
			expirePoint = value;
		} else if (attr.equals("points")) {
			points = value;
		}
	}

	public String getCardLevel() {
		return cardLevel;
	}

	public String getMemberNumber() {
		return memberNumber;
	}

	public String getMemberName() {
		return memberName;
	}

	public String getCardCode() {
		return cardCode;
	}

	public String getExpireYear() {
		return expireYear;
	}

	public String getExpireMonth() {
		return expireMonth;
	}

	public String getExpirePoint() {
		return expirePoint;
	}

	public String getPoints() {
		return points;
	}
}
