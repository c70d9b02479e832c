/*
 * Wraps EchossLayout so that stamp results reach a NECStampListener, switched on or off by
 * necEnabled. initialize reads the flag only once, so setNecEnabled must be called before it.
 */
package jp.gartador.printemps.fragment.necstamp;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.stamp12cm.echosdk.EchossLayout;

/**
 * 画面に押されたスタンプ（Echoss SDK）を読むビュー。結果を NECStampListener へ渡す。
 */
public class NECStampView extends EchossLayout implements EchossLayout.OnStampListener {

	/** スタンプの結果の受け取り */
	public interface NECStampListener {
		/** result は "0000" が認証済み、それ以外はエラー。stamp はスタンプが押されたか。 */
		void onNecAuthorized(String result, boolean stamp);

		/** ビューの初期化の結果 */
		void onNecInitResult(boolean success);
	}

	private boolean necEnabled = false;
	private NECStampListener listener = null;

	public NECStampView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** スタンプを読むか（設定） */
	public void setNecEnabled(boolean enabled) {
		necEnabled = enabled;
	}

	/** スタンプの読み取りを始める。始めたかを返す。 */
	public boolean initialize(Activity activity, NECStampListener listener) {
		this.listener = listener;
		// When disabled, the stamp listener is cleared, so onStamp is never wired up. The return
		// value tells the caller which case happened.
		setOnStampListener(necEnabled ? this : null);
		return necEnabled;
	}

	@Override
	public void onStamp(String result, boolean stamp) {
		// Forwards the result unchanged to the listener given to initialize.
		listener.onNecAuthorized(result, stamp);
	}
}
