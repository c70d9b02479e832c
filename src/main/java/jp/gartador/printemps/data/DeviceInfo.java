/*
 * Gives a lasting identifier for this install and the line number reported by the telephony
 * service. The identifier is a random UUID made on first use and kept in AppPreferences under
 * "device_id".
 */
package jp.gartador.printemps.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

import jp.gartador.printemps.preference.AppPreferences;

/**
 * この端末の識別子（初回に作って保存する）と電話番号。
 */
public class DeviceInfo {

	private final Context context;

	public DeviceInfo(Context context) {
		// Keeps the application context, so an Activity passed here is not held by this object.
		this.context = context.getApplicationContext();
	}

	public String getDeviceId() {
		AppPreferences prefs = AppPreferences.getInstance(context);
		String id = prefs.getString("device_id");
		// An empty stored value means no id yet; the first call stores a new one, so every later
		// call returns that same string.
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			prefs.putString("device_id", id);
		}
		return id;
	}

	/** 端末の電話番号（Android が教えないときは ""） */
	public String getMobileNumber() {
		try {
			String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}
}
