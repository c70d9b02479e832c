/*
 * Base class for screen fragments. While attached, the host Activity, cast to FragmentListener,
 * receives navigate calls. After detach the listener is null.
 */
package jp.gartador.printemps.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 各画面フラグメントの基底クラス。
 * 画面からの操作は fragmentListener を通して親Activityへ渡す。
 */
public class BaseFragment extends Fragment {

	/** フラグメントから親Activityへ操作を渡すリスナー */
	public interface FragmentListener {
		void navigate(String fragmentTag, String action, Bundle args);
	}

	protected String fragmentTag = "";				// 画面名（送信元タグ）
	protected FragmentListener fragmentListener = null;
	protected int leftButtonType = -1;				// ヘッダー左ボタンの種類（0未満は既定）
	protected int rightButtonType = -1;				// ヘッダー右ボタンの種類（0未満は既定）
	public boolean dialogShowing = false;			// ダイアログ表示中

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host Activity must implement FragmentListener, or this cast throws
		// ClassCastException on attach.
		fragmentListener = (FragmentListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a detached fragment keeps no reference to the Activity. Calls made after
		// detach find null.
		fragmentListener = null;
	}
}
