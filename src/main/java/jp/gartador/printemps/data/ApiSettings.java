/*
 * Reads API endpoint values from the api_settings object of the loaded AppConfig, and reports
 * login state from a store token saved in AppPreferences under storeKey. Values are read on every
 * call, so they reflect whatever AppConfig last loaded.
 */
package jp.gartador.printemps.data;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.printemps.preference.AppPreferences;

/**
 * 店舗APIの接続先とログイン状態。接続先は設定ファイルの "api_settings" から読む。
 */
public class ApiSettings {

	private final Context context;
	private final String storeKey;

	public ApiSettings(Context context, String storeKey) {
		// Keeps the application context, so holding this object does not hold an Activity.
		this.context = context.getApplicationContext();
		this.storeKey = storeKey;
	}

	private String get(String key) {
		// If api_settings is absent, optJSONObject returns null and this throws. Missing keys give
		// empty strings.
		return AppConfig.getInstance().getSettings().optJSONObject("api_settings").optString(key);
	}

	public String getApiUrl() {
		return get("api_url");
	}

	public String getClientId() {
		return get("client_id");
	}

	public String getClientSecret() {
		return get("client_secret");
	}

	public String getHomeUrl() {
		return get("home_url");
	}

	/** ストアトークンが保存されていればログイン中 */
	public boolean isLoggedIn() {
		return !AppPreferences.getInstance(context).getStoreToken(storeKey).isEmpty();
	}

	/** ストアトークンを付けて開くURLの一覧 */
	public List<String> getTokenUrlList(Context context) {
		List<String> list = new ArrayList<String>();
		JSONArray urls = AppConfig.getInstance().getSettings().optJSONObject("api_settings").optJSONArray("token_urls");
		// A missing token_urls array gives an empty list.
		for (int i = 0; urls != null && i < urls.length(); i++) {
			list.add(urls.optString(i));
		}
		return list;
	}
}
