/*
 * Builds a list of PrefectureItem in document order. Each prefecture start appends an empty item,
 * and the id and name attributes that follow fill the last one.
 */
package jp.gartador.printemps.data;

import java.util.ArrayList;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * 都道府県の一覧。サーバーの &lt;prefecture id="" name=""/&gt; 要素を順に読む。
 */
public class PrefectureList extends XmlElementHandler {

	private final ArrayList<PrefectureItem> prefectures = new ArrayList<PrefectureItem>();

	@Override
	protected void onStartElement(String name) {
		if (name.equals("prefecture")) {
			prefectures.add(new PrefectureItem());
		}
	}

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (!name.equals("prefecture")) {
			return;
		}
		// Needs the prefecture start to come first; an attribute before any start throws
		// IndexOutOfBoundsException.
		PrefectureItem item = prefectures.get(prefectures.size() - 1);
		if (attr.equals("id")) {
			// A non-numeric id throws NumberFormatException; a missing id leaves 0.
			item.id = Integer.parseInt(value);
		} else if (attr.equals("name")) {
			item.name = value;
		}
	}

	public ArrayList<PrefectureItem> getPrefectures() {
		return prefectures;
	}
}
