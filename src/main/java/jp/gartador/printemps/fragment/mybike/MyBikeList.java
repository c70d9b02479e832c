/*
 * Reads bike elements into BikeData objects in document order. Each bike start appends an empty
 * entry, the attributes after it fill the last one, and unknown attribute names are ignored.
 */
package jp.gartador.printemps.fragment.mybike;

import java.util.ArrayList;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * マイバイクの一覧。サーバーの &lt;bikes&gt; の中の &lt;bike&gt; 要素を一台ずつ読む。
 */
public class MyBikeList extends XmlElementHandler {

	/** バイク一台の情報（値のない項目はサーバーが "null" と送ることがある） */
	public static class BikeData {
		/**
		 * Each field starts as "" and keeps it if the reply omits that attribute.
		 */
		private String id = "";
		private String model = "";
		private String firstRegistration = "";
		private String insuranceExpiry = "";
		private String inspectionExpiry = "";

		public String getId() {
			return id;
		}

		/** 車種 */
		public String getModel() {
			return model;
		}

		/** 初年度登録 */
		public String getFirstRegistration() {
			return firstRegistration;
		}

		/** 自賠責の有効期限 */
		public String getInsuranceExpiry() {
			return insuranceExpiry;
		}

		/** 車検満了日（yyyy/MM/dd） */
		public String getInspectionExpiry() {
			return inspectionExpiry;
		}
	}

	private final ArrayList<BikeData> bikes = new ArrayList<BikeData>();

	@Override
	protected void onStartElement(String name) {
		if (name.equals("bike")) {
			bikes.add(new BikeData());
		}
	}

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (!name.equals("bike")) {
			return;
		}
		// Needs a bike start first; an attribute before any start throws
		// IndexOutOfBoundsException.
		BikeData bike = bikes.get(bikes.size() - 1);
		switch (attr) {
			case "id":
				bike.id = value;
				break;
			case "model":
				bike.model = value;
				break;
			case "first_registration":
				bike.firstRegistration = value;
				break;
			case "insurance_expiry":
				bike.insuranceExpiry = value;
				break;
			case "inspection_expiry":
				bike.inspectionExpiry = value;
				break;
		}
	}

	/** 読んだバイク（サーバーの順） */
	public ArrayList<BikeData> getBikes() {
		// Returns the parser's own list, which BikeShopManager filters into its shared bikes list.
		return bikes;
	}
}
