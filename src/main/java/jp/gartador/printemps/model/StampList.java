/*
 * Fills a list of StampInfo from <stamp> elements and a map of layouts from <layout> elements,
 * keyed by each layout's "mode" value. A <layout> start creates a fresh attribute map, its values
 * go into that map, and only its end registers it. The layout getters look up the mode and return
 * null when it is unknown.
 */
package jp.gartador.printemps.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * 利用者のスタンプカード：押されたスタンプ（&lt;stamp&gt;）と台紙の種類（&lt;layout&gt;）。サーバーの応答から読む。
 */
public class StampList extends XmlElementHandler {

	/** 押されたスタンプ一つ */
	public static class StampInfo {
		private String code = "";
		private String name = "";
		private int qrCodeId = 0;

		/** QRコードで押されたスタンプのQRコードID（それ以外は 0） */
		public int getQrCodeId() {
			return qrCodeId;
		}

		public String getName() {
			return name;
		}
	}

	private final List<StampInfo> stamps = new ArrayList<StampInfo>();
	private final Map<String, Map<String, String>> layouts = new HashMap<String, Map<String, String>>();
	/**
	 * The layout being read right now. It is replaced at each <layout> start and still points at
	 * the last layout afterwards.
	 */
	private Map<String, String> layout = null;

	@Override
	protected void onStartElement(String name) {
		if (name.equals("stamp")) {
			stamps.add(new StampInfo());
		} else if (name.equals("layout")) {
			layout = new HashMap<String, String>();
		}
	}

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (name.equals("stamp")) {
			StampInfo stamp = stamps.get(stamps.size() - 1);
			if (attr.equals("code")) {
				stamp.code = value;
			} else if (attr.equals("name")) {
				stamp.name = value;
			} else if (attr.equals("qr_code_id")) {
				// parseInt throws on a non-numeric qr_code_id.
				stamp.qrCodeId = Integer.parseInt(value);
			}
		} else if (name.equals("layout")) {
			// A repeated attribute overwrites the earlier one. A layout value that arrives before
			// any <layout> start finds layout still null.
			layout.put(attr, value);
		}
	}

	@Override
	protected void onEndElement(String name) {
		if (name.equals("layout")) {
			// A layout without a mode attribute is stored under the null key. A later layout with
			// the same mode replaces the earlier one.
			layouts.put(layout.get("mode"), layout);
		}
	}

	public StampInfo getStampInfo(int position) {
		return stamps.get(position);
	}

	/** スタンプの種類（"install", "beacon.3", "QR" など） */
	public String getStampCode(int position) {
		return stamps.get(position).code;
	}

	/** 押されたスタンプの数 */
	public int getStampCount() {
		return stamps.size();
	}

	/** 台紙の種類のマス目の名前（"5×5" など）。無い種類は null。 */
	public String getLayoutName(String layoutMode) {
		return layoutValue(layoutMode, "name");
	}

	/** 台紙の画像（画像フォルダからのパス） */
	public String getLayoutImage(String layoutMode) {
		return layoutValue(layoutMode, "image");
	}

	/** 台紙の説明文 */
	public String getExplainText(String layoutMode) {
		return layoutValue(layoutMode, "explain");
	}

	private String layoutValue(String layoutMode, String key) {
		Map<String, String> values = layouts.get(layoutMode);
		return values == null ? null : values.get(key);
	}
}
