/*
 * Holds the signed-in user's details, read from attributes of the user element with one field per
 * attribute name. Anything the reply leaves out keeps its default of 0, "" or false. Numbers go
 * through Integer.parseInt and flags through Boolean.parseBoolean. refresh resets only the member
 * number, and setUserName changes the name locally without a reply.
 */
package jp.gartador.printemps.data;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * アプリ利用者（会員）の情報。サーバーの &lt;user&gt; 要素から読む。
 */
public class UserInfo extends XmlElementHandler {

	private int memberNumber = 0;
	private int memberId = 0;				// 会員ID（アイコンAPIの id）
	private String userName = "";
	private String memberRank = "";			// bronze, silver, gold, platinum, add1〜add3（その他は通常）
	private boolean designCardEnabled = false;
	private String memberSuffix = "";		// 店舗の会員コードに続くバーコードの後半
	private String memberCode = "";			// 会員コード（ポイントカードのバーコード）
	private boolean editAccount = false;	// アカウント登録済み（アイコンを持てる）
	private int externalLogin = 0;			// 外部ログインの種類（0: なし、1〜4）
	private String iconUrl = "";			// 外部ログインのアイコンURL
	private String rankCode = "";			// 会員証のランク（1: レギュラー 〜 6: ダイヤモンド）
	private int point = 0;					// 会員証のポイント
	private String stampLayout = "";		// スタンプ台紙の種類
	private int readStampCount = 0;		// 見たスタンプの数

	@Override
	protected void onElementValue(String name, String attr, String value) {
		if (!name.equals("user")) {
			return;
		}
		if (attr.equals("member_number")) {
			// member_number, id, external_login, point and read_stamp_count must be decimal
			// integers; anything else throws NumberFormatException out of the handler.
			memberNumber = Integer.parseInt(value);
		} else if (attr.equals("id")) {
			memberId = Integer.parseInt(value);
		} else if (attr.equals("user_name")) {
			userName = value;
		} else if (attr.equals("member_rank")) {
			memberRank = value;
		} else if (attr.equals("design_card")) {
			// Boolean.parseBoolean gives true only for "true", ignoring case, so "1" or "yes" read
			// as false.
			designCardEnabled = Boolean.parseBoolean(value);
		} else if (attr.equals("member_suffix")) {
			memberSuffix = value;
		} else if (attr.equals("member_code")) {
			memberCode = value;
		} else if (attr.equals("edit_account")) {
			editAccount = Boolean.parseBoolean(value);
		} else if (attr.equals("external_login")) {
			externalLogin = Integer.parseInt(value);
		} else if (attr.equals("icon_url")) {
			iconUrl = value;
		} else if (attr.equals("rank_code")) {
			rankCode = value;
		} else if (attr.equals("point")) {
			point = Integer.parseInt(value);
		} else if (attr.equals("stamp_layout")) {
			stampLayout = value;
		} else if (attr.equals("read_stamp_count")) {
			readStampCount = Integer.parseInt(value);
		}
	}

	/** 会員番号を 0 に戻す（サーバーから読み直す前に） */
	public void refresh() {
		// Only the member number goes back to 0; every other field keeps its last value until a
		// later reply overwrites it.
		memberNumber = 0;
	}

	/** 会員番号（7桁表示） */
	public int getMemberNumber() {
		// Held as an int, so leading zeros are lost and a seven-digit display must pad again, e.g.
		// 42 becomes 0000042.
		return memberNumber;
	}

	public int getMemberId() {
		return memberId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMemberRank() {
		return memberRank;
	}

	public boolean isDesignCardEnabled() {
		return designCardEnabled;
	}

	public String getMemberSuffix() {
		return memberSuffix;
	}

	public String getMemberCode() {
		return memberCode;
	}

	public boolean isEditAccount() {
		return editAccount;
	}

	public int getExternalLogin() {
		return externalLogin;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getRankCode() {
		return rankCode;
	}

	public int getPoint() {
		return point;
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
