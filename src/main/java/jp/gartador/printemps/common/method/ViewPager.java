/*
 * Subclasses the support ViewPager without adding behavior. The two constructors let it be built
 * in code or inflated from XML.
 */
package jp.gartador.printemps.common.method;

import android.content.Context;
import android.util.AttributeSet;

/**
 * カードを横にめくる表示（レイアウトから使う）。
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
