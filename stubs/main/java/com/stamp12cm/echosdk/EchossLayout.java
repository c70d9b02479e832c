// Stand-in for EchossLayout of the Echoss ("12cm") stamp SDK, which is not served: a plain replacement with the
// members the app calls. A stamp pressed on the screen is a touch of STAMP_POINTS points at once; it is
// authorised ("0000") once EchossManager is initialised, otherwise refused ("A001").
package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** The view that reads stamps pressed on it (stand-in). */
public class EchossLayout extends FrameLayout {

	/** The result of a stamp pressed on the view. */
	public interface OnStampListener {
		void onStamp(String result, boolean stamp);
	}

	/** The number of points a stamp touches the screen with. */
	public static final int STAMP_POINTS = 5;

	private OnStampListener stampListener = null;

	public EchossLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(DisplayMetrics metrics) {
	}

	public void enableMultiTouch(boolean enable) {
	}

	public void applyStampingEffect(boolean apply) {
	}

	public void ignoreMultitouchZoomAction(boolean ignore) {
	}

	public void setOnStampListener(OnStampListener listener) {
		stampListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (stampListener != null && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
				&& event.getPointerCount() == STAMP_POINTS) {
			stampListener.onStamp(EchossManager.initialized ? "0000" : "A001", true);
		}
		return super.dispatchTouchEvent(event);
	}
}
