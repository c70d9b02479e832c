/*
 * Plain holder of one prefecture's number and name, filled in directly by PrefectureList through
 * package access.
 */
package jp.gartador.printemps.data;

/**
 * 都道府県（番号と名前）。PrefectureList がサーバーの &lt;prefecture&gt; 要素から作る。
 */
public class PrefectureItem {

	int id = 0;
	String name = "";

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
