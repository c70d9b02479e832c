/*
 * Keeps the count attribute of <status> as a display string. It is "0" until a value arrives, and
 * later values replace earlier ones.
 */
package jp.gartador.printemps.model;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * スタンプの取得状況。サーバーの &lt;status&gt; 要素から読む。
 */
public class StampStatus extends XmlElementHandler {

	private String count = "0";

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (name.equals("status") && attr.equals("count")) {
			count = value;
		}
	}

	/** 取得したスタンプの数の表示 */
	public String getCountText() {
		return count;
	}
}
