/*
 * Reads member elements into a list of Member objects held by this instance; each child Member
 * only carries the five string fields. A members start clears the list, and each member start
 * appends a fresh Member. Every later member attribute fills the last one appended, so a member's
 * attributes must come after its start.
 */
package jp.gartador.printemps.data;

import java.util.ArrayList;

import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * 会員証の一枚。ShopInfo と同じく、このインスタンスが読み手となり、&lt;member&gt; 要素ごとに
 * Member を members へ加える（読み直すと入れ替わる）。
 */
public class Member extends XmlElementHandler {

	private String name = "";
	private String number = "";
	private String memberId = "";
	private String shopId = "";
	private String appName = "";

	private final ArrayList<Member> members = new ArrayList<Member>();

	@Override
	protected void onStartElement(String element) {
		if (element.equals("members")) {
			// Clearing here means that parsing a second reply replaces the earlier cards instead
			// of adding to them.
			members.clear();
		} else if (element.equals("member")) {
			members.add(new Member());
		}
	}

	@Override
	protected void onElementValue(String element, String attr, String value) {
		if (!element.equals("member")) {
			return;
		}
		// Relies on onStartElement having appended a Member first; an attribute before any member
		// start throws IndexOutOfBoundsException.
		Member member = members.get(members.size() - 1);
		if (attr.equals("name")) {
			member.name = value;
		} else if (attr.equals("number")) {
			member.number = value;
		} else if (attr.equals("member_id")) {
			member.memberId = value;
		} else if (attr.equals("shop_id")) {
			member.shopId = value;
		} else if (attr.equals("app_name")) {
			member.appName = value;
		}
	}

	/** 読み込んだ会員証（サーバーの答えでは先頭が利用者本人の会員証） */
	public ArrayList<Member> getMembers() {
		return members;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getShopId() {
		return shopId;
	}

	public String getAppName() {
		return appName;
	}
}
