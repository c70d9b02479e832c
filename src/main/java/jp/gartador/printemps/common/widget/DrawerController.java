/*
 * Wraps a DrawerLayout to set lock modes on its start and end drawers. Edge modes are only kept in
 * fields.
 */
package jp.gartador.printemps.common.widget;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

/**
 * サイドメニュー（DrawerLayout）の左右の開閉の設定。
 * ロックの番号は DrawerLayout のもの（0 開閉できる、1 閉じたまま、2 開いたまま）。
 * 端のスワイプの設定は DrawerLayout にないため、番号を保つだけ。
 */
public class DrawerController {

	private final DrawerLayout drawer;
	private int leftEdgeMode = 0;
	private int rightEdgeMode = 0;

	public DrawerController(DrawerLayout drawer) {
		this.drawer = drawer;
	}

	public void setLeftLockMode(int mode) {
		// GravityCompat.START follows layout direction, so under a right-to-left layout this locks
		// the drawer on the right edge.
		drawer.setDrawerLockMode(mode, GravityCompat.START);
	}

	public void setRightLockMode(int mode) {
		drawer.setDrawerLockMode(mode, GravityCompat.END);
	}

	public void setLeftEdgeMode(int mode) {
		leftEdgeMode = mode;
	}

	public void setRightEdgeMode(int mode) {
		rightEdgeMode = mode;
	}
}
