/*
 * Builds a list of Beacon objects from element callbacks. Each <beacon> start appends a Beacon
 * whose defaults allow every weekday from 00:00 to 23:59. Later values for that element overwrite
 * fields on the Beacon appended last. Each Beacon can then say whether a weekday and a time fall
 * inside its window, and find looks one up by id.
 */
package jp.gartador.printemps.model;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * ビーコンの一覧。サーバーの &lt;beacon&gt; 要素から読む。
 * ビーコンはスタンプを押すもの（type "stamp"）とお知らせを出すもの（type "advertising"）。
 */
public class BeaconList extends XmlElementHandler {

	/** ビーコンで押すスタンプ */
	public static class Stamp {
		private int id = 0;

		/** スタンプ画像のID（0 は無し） */
		public int getId() {
			return id;
		}
	}

	/** ビーコン一つと、受け取れる条件 */
	public static class Beacon {
		private int id = 0;
		private String type = "";
		private final Stamp stamp = new Stamp();
		private String message = "";
		private int times = 0;
		private String week = "0123456";
		private String start = "00:00";
		private String end = "23:59";

		/** ビーコンの番号（iBeacon の minor） */
		public int getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public Stamp getStamp() {
			return stamp;
		}

		/** お知らせの文 */
		public String getMessage() {
			return message;
		}

		/** 一日に受け取れる回数（0 は制限なし） */
		public int getTimes() {
			return times;
		}

		/** 曜日（Calendar.DAY_OF_WEEK）が受け取れる日か。week は曜日の数字 0（日）〜6（土）の並び。 */
		public boolean isDay(int dayOfWeek) {
			// Calendar numbers Sunday as 1, so subtracting 1 maps it onto the week digits. Monday
			// (2) becomes '1', which is found in "12345".
			return week.indexOf(Character.forDigit(dayOfWeek - 1, 10)) >= 0;
		}

		/** 時刻（"HH:mm"）が受け取れる時間帯か */
		public boolean isTime(String time) {
			// Plain string comparison works because "HH:mm" is zero-padded, so "09:30" falls
			// between "09:00" and "18:00". A window whose start is after its end matches no time
			// at all.
			return start.compareTo(time) <= 0 && time.compareTo(end) <= 0;
		}

		/** 受け取れる時間帯の表示 */
		public String getTimeText() {
			return start + "〜" + end;
		}
	}

	private final List<Beacon> beacons = new ArrayList<Beacon>();

	@Override
	protected void onStartElement(String name) {
		if (name.equals("beacon")) {
			beacons.add(new Beacon());
		}
	}

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (!name.equals("beacon")) {
			return;
		}
		// A value that arrives before any <beacon> start makes get(-1) throw.
		Beacon beacon = beacons.get(beacons.size() - 1);
		if (attr.equals("id")) {
			// Integer.parseInt throws NumberFormatException on empty or non-numeric id, stamp_id
			// or times values.
			beacon.id = Integer.parseInt(value);
		} else if (attr.equals("type")) {
			beacon.type = value;
		} else if (attr.equals("stamp_id")) {
			beacon.stamp.id = Integer.parseInt(value);
		} else if (attr.equals("message")) {
			beacon.message = value;
		} else if (attr.equals("times")) {
			beacon.times = Integer.parseInt(value);
		} else if (attr.equals("week")) {
			beacon.week = value;
		} else if (attr.equals("start")) {
			beacon.start = value;
		} else if (attr.equals("end")) {
			beacon.end = value;
		}
	}

	public List<Beacon> getBeacons() {
		return beacons;
	}

	/** 番号のビーコン。一覧に無ければ null。 */
	public Beacon find(int id) {
		// A linear scan that returns the first match, so when ids are duplicated the earliest
		// beacon wins.
		for (Beacon beacon : beacons) {
			if (beacon.id == id) {
				return beacon;
			}
		}
		return null;
	}
}
