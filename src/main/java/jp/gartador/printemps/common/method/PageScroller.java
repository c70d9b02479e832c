/*
 * A Scroller that ignores the duration passed to startScroll and uses its own value, which is 250
 * ms unless setDuration changes it.
 */
package jp.gartador.printemps.common.method;

import android.content.Context;
import android.widget.Scroller;

/**
 * ページ送りの時間（ミリ秒）を変えられる Scroller。
 */
public class PageScroller extends Scroller {

	private int duration = 250;

	public PageScroller(Context context) {
		super(context);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Passing this.duration here is what replaces the time the caller chose.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
