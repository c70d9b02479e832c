/*
 * Turns a JSON array into QrCode entries, one per element. id and stamp_id are read with optInt,
 * so a missing key becomes 0.
 */
package jp.gartador.printemps.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * スタンプを押すQRコードの一覧（設定ファイルの "qr_codes"）：QRコードIDとそのスタンプ画像のID。
 */
public class QrCodeList extends ArrayList<QrCodeList.QrCode> {

	/** QRコード一つ */
	public static class QrCode {
		private final int id;
		private final int stampId;

		QrCode(JSONObject json) {
			id = json.optInt("id");
			stampId = json.optInt("stamp_id");
		}

		public int getId() {
			return id;
		}

		/** スタンプ画像のID */
		public int getStampId() {
			return stampId;
		}
	}

	public QrCodeList(JSONArray codes) {
		// A null array yields an empty list.
		for (int i = 0; codes != null && i < codes.length(); i++) {
			add(new QrCode(codes.optJSONObject(i)));
		}
	}
}
