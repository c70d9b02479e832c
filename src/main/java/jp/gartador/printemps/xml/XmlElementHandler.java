/*
 * Pull-parses an XML string and turns it into callbacks for subclasses: onStartElement for each
 * start tag, then onElementValue once for each of its attributes in order, then onEndElement at
 * the matching end tag. The static attribute() method builds a one-off anonymous subclass that
 * keeps the first matching attribute value.
 */
package jp.gartador.printemps.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * サーバーのXMLを読み、要素の開始・属性値・終了をサブクラスへ渡す。
 * 属性は onElementValue(要素名, 属性名, 値) として開始直後に渡す。
 */
public abstract class XmlElementHandler {

	/** XMLを読み込む。形式が正しくなければ例外を投げる。 */
	public void parse(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// The loop starts from the parser's current event and stops at END_DOCUMENT; text and
		// other event types reach no hook.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				onStartElement(name);
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					onElementValue(name, parser.getAttributeName(i), parser.getAttributeValue(i));
				}
			} else if (event == XmlPullParser.END_TAG) {
				onEndElement(parser.getName());
			}
		}
	}

	/** XMLの最初の element 要素の attr 属性の値（ないときは null） */
	public static String attribute(String xml, final String element, final String attr) throws Exception {
		// A one-slot array lets the anonymous subclass store its result, because a captured local
		// must be effectively final. The null check keeps the first match, so <a x="1"/><a x="2"/>
		// with element "a" and attr "x" gives "1".
		final String[] found = {null};
		new XmlElementHandler() {
			@Override
			protected void onElementValue(String name, String attrName, String value) {
				if (found[0] == null && name.equals(element) && attrName.equals(attr)) {
					found[0] = value;
				}
			}
		}.parse(xml);
		return found[0];
	}

	protected void onStartElement(String name) {
	}

	protected void onElementValue(String name, String attr, String value) {
	}

	protected void onEndElement(String name) {
	}
}
