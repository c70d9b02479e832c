/*
 * Wraps one private SharedPreferences file in a process-wide singleton. Every typed accessor goes
 * through getString and putString on a prefixed key, such as "auth_account_" plus the host. Reads
 * return "" for missing keys, so callers test for empty strings rather than null.
 */
package jp.gartador.printemps.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの保存値（SharedPreferences）と画像フォルダの場所。
 */
public class AppPreferences {

	private static final String PREF_NAME = "app_preferences";
	private static AppPreferences instance = null;

	private final Context context;
	private final SharedPreferences prefs;

	private AppPreferences(Context context) {
		// Keeps the application context, so the singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized AppPreferences getInstance(Context context) {
		// The instance is rebuilt only when the application context differs. synchronized stops
		// two threads from creating it at the same time.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppPreferences(context);
		}
		return instance;
	}

	/** 画面の画像を置くフォルダ（末尾は "/"） */
	public String getImagePath() {
		// getFilesDir is the app's internal storage. The trailing slash lets callers append a file
		// name directly.
		return context.getFilesDir().getAbsolutePath() + "/images/";
	}

	/** 保存値を返す（未保存は ""） */
	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public void putString(String key, String value) {
		// apply writes to disk asynchronously, but getString sees the new value straight away.
		prefs.edit().putString(key, value).apply();
	}

	public String getStoreToken(String storeKey) {
		// Each store has its own token key, made of the prefix plus storeKey.
		return getString("store_token_" + storeKey);
	}

	public String getUnivaToken(String storeKey) {
		return getString("univa_token_" + storeKey);
	}

	/** ホストごとのHTTP認証アカウント */
	public String getAuthAccount(String host) {
		return getString("auth_account_" + host);
	}

	public void setAuthAccount(String host, String account) {
		putString("auth_account_" + host, account);
	}

	/** ホストごとのHTTP認証パスワード */
	public String getAuthPassword(String host) {
		return getString("auth_password_" + host);
	}

	public void setAuthPassword(String host, String password) {
		putString("auth_password_" + host, password);
	}

	/** 登録した店舗のアプリでのモバイル会員番号（アプリIDごと） */
	public String getMemberNumber(String appId) {
		return getString("member_number_" + appId);
	}

	public void setMemberNumber(String appId, String memberNumber) {
		putString("member_number_" + appId, memberNumber);
	}

	/** バッジの件数（未保存は ""） */
	public String getBadgeCount() {
		return getString("badge_count");
	}

	/** 前回の結果 */
	public void setLastResult(String result) {
		putString("last_result", result);
	}

	/** カートプラスのID（ログイン画面へ移る前に保存する） */
	public void setCartPlusId(String cartPlusId) {
		putString("cart_plus_id", cartPlusId);
	}

	/** マイバイクの写真のURL（未設定は ""） */
	public String getBikeImageUrl(String bikeId) {
		return getString("bike_image_url_" + bikeId);
	}

	public void setBikeImageUrl(String bikeId, String url) {
		putString("bike_image_url_" + bikeId, url);
	}

	/** マイバイクの一覧から外したバイクのID（カンマ区切り、なければ ""） */
	public String getRemovedBikeIds() {
		// Stored exactly as given, so callers build and split the comma list themselves.
		return getString("removed_bike_ids");
	}

	public void setRemovedBikeIds(String ids) {
		putString("removed_bike_ids", ids);
	}
}
