package jp.gartador.printemps.data;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * アプリ利用者（会員）の情報。サーバーの &lt;user&gt; 要素から読む。
 */
public class UserInfo extends XmlElementHandler {

	private int memberNumber = 0;
	private String stampLayout = "";		// スタンプ台紙の種類
	private int readStampCount = 0;		// 見たスタンプの数

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (!name.equals("user")) {
			return;
		}
		if (attr.equals("member_number")) {
			memberNumber = Integer.parseInt(value);
		} else if (attr.equals("stamp_layout")) {
			stampLayout = value;
		} else if (attr.equals("read_stamp_count")) {
			readStampCount = Integer.parseInt(value);
		}
	}

	/** 会員番号（7桁表示） */
	public int getMemberNumber() {
		return memberNumber;
	}

	/** スタンプ台紙の種類（"regular" など） */
	public String getStampLayout() {
		return stampLayout;
	}

	/** 見たスタンプの数（これより後のスタンプは新しく押されたもの） */
	public int getReadStampCount() {
		return readStampCount;
	}
}
