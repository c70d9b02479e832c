package jp.gartador.printemps.data;

import android.content.Context;

import java.util.UUID;

import jp.gartador.printemps.preference.AppPreferences;

/**
 * この端末の識別子。初回に作って保存する。
 */
public class DeviceInfo {

	private final Context context;

	public DeviceInfo(Context context) {
		this.context = context.getApplicationContext();
	}

	public String getDeviceId() {
		AppPreferences prefs = AppPreferences.getInstance(context);
		String id = prefs.getString("device_id");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			prefs.putString("device_id", id);
		}
		return id;
	}
}
