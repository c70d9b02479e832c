// Stand-in for EchossManager of the Echoss ("12cm") stamp SDK, which is not served: a plain replacement with the
// members the app calls. The library counts as initialised once it was given a licence key.
package com.stamp12cm.echosdk;

import android.app.Activity;

/** The SDK's start-up (stand-in). */
public class EchossManager {

	/** The result of the start-up. */
	public interface OnEchossManagerListener {
		void OnInit(String result, String desc);

		void OnInitError(String result, String desc);
	}

	static boolean initialized = false;

	public static void initEchossLibAutoRetry(Activity activity, String licenseKey, boolean debug, boolean timeoutResult,
			OnEchossManagerListener listener, int timeout) {
		initialized = licenseKey != null && !licenseKey.isEmpty();
		if (initialized) {
			listener.OnInit("0000", "OK");
		} else {
			listener.OnInitError("E001", "Invalid license key");
		}
	}

	public static void stopEchossLibAutoRetry() {
	}
}
