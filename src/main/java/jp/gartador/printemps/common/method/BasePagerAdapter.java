/*
 * A pager adapter base that runs the superclass finishUpdate and then calls a no-argument hook
 * that subclasses can override.
 */
package jp.gartador.printemps.common.method;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

/**
 * 横にめくるページの基底アダプター。ページの更新が終わると finishUpdate() を呼ぶ。
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		finishUpdate();
	}

	/** ページの更新が終わったとき */
	public void finishUpdate() {
	}
}
