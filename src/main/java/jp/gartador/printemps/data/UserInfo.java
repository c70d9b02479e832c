package jp.gartador.printemps.data;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * アプリ利用者（会員）の情報。サーバーの &lt;user&gt; 要素から読む。
 */
public class UserInfo extends XmlElementHandler {

	private int memberNumber = 0;

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (!name.equals("user")) {
			return;
		}
		if (attr.equals("member_number")) {
			memberNumber = Integer.parseInt(value);
		}
	}

	/** 保持している会員情報を捨てる（サーバーから読み直す前に） */
	public void refresh() {
		memberNumber = 0;
	}

	/** 会員番号（7桁表示） */
	public int getMemberNumber() {
		return memberNumber;
	}
}
