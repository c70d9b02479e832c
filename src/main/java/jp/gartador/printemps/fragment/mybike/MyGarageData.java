/*
 * Builds one bike's garage record from element callbacks that share the growing maintenanceItems
 * list. Each <maintenance> start appends an empty MaintenanceItem, and later date and name values
 * for that element fill the item appended last. Values of the <garage> element go into the status
 * and mileage fields. Every field stays "" when its attribute never arrives.
 */
package jp.gartador.printemps.fragment.mybike;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * バイク一台のマイガレージ: 点検と各部の状態（空は未点検・NG）、走行距離、メンテナンス履歴。
 * サーバーの &lt;garage&gt; 要素と、その中の &lt;maintenance&gt; 要素から読む。
 */
public class MyGarageData extends XmlElementHandler {

	/** メンテナンス履歴の一件 */
	public static class MaintenanceItem {
		private String date = "";
		private String name = "";

		public String getDate() {
			return date;
		}

		/** 作業の内容 */
		public String getName() {
			return name;
		}
	}

	private String checkStatus = "";
	private String mileage = "";
	private String engineOilStatus = "";
	private String tireStatus = "";
	private String batteryStatus = "";
	private final List<MaintenanceItem> maintenanceItems = new ArrayList<MaintenanceItem>();

	@Override
	protected void onStartElement(String name) {
		if (name.equals("maintenance")) {
			maintenanceItems.add(new MaintenanceItem());
		}
	}

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (name.equals("maintenance")) {
			// This relies on onStartElement having already appended an item for this element. With
			// an empty list, get(-1) throws IndexOutOfBoundsException.
			MaintenanceItem item = maintenanceItems.get(maintenanceItems.size() - 1);
			if (attr.equals("date")) {
				item.date = value;
			} else if (attr.equals("name")) {
				item.name = value;
			}
		} else if (name.equals("garage")) {
			// Garage attributes not listed here are ignored. If an attribute repeats, its last
			// value is kept.
			switch (attr) {
				case "check_status":
					checkStatus = value;
					break;
				case "mileage":
					mileage = value;
					break;
				case "engine_oil_status":
					engineOilStatus = value;
					break;
				case "tire_status":
					tireStatus = value;
					break;
				case "battery_status":
					batteryStatus = value;
					break;
			}
		}
	}

	/**
	 * Returns the live list, not a copy, so callers that modify it change this object's data.
	 */
	public List<MaintenanceItem> getMaintenanceItems() {
		return maintenanceItems;
	}

	/** 点検の状態（空は未点検） */
	public String getCheckStatus() {
		return checkStatus;
	}

	/** 点検時の走行距離 km（数字、空は未登録） */
	public String getMileage() {
		return mileage;
	}

	public String getEngineOilStatus() {
		return engineOilStatus;
	}

	public String getTireStatus() {
		return tireStatus;
	}

	public String getBatteryStatus() {
		return batteryStatus;
	}
}
