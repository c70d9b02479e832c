/*
 * A process-wide singleton holding the app configuration parsed from assets/config.json.
 * load(Context) reads and parses the file. load(JSONObject) then stores the object and copies a
 * set of keys into public fields and a QR code list. The getters read other keys straight from the
 * stored object on each call. Until load runs, json is an empty object, so most getters return
 * empty strings, false or 0, and the pattern fields stay null.
 */
package jp.gartador.printemps.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import jp.gartador.printemps.model.QrCodeList;
import jp.gartador.printemps.network.ApiClient;

/**
 * アプリの固定設定。assets/config.json を起動時に読み込む。
 */
public class AppConfig {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final AppConfig instance = new AppConfig();

	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * Starts empty, so getters called before load do not throw. load replaces it as a whole.
	 */
	private JSONObject json = new JSONObject();

	public JSONArray univaUrlPatterns = null;		// Univa-Token を付けて読み込むURLのパターン
	public JSONArray membersUrlPatterns = null;		// members を付加するURLのパターン
	public boolean hideWebFooter = false;			// Web画面のナビフッターを隠す
	public boolean webFooterWithMargin = false;		// Web画面のナビフッターをフッターメニューの上に置く
	public String ownerUrl = "";					// ポイントカード: オーナー様向けページ（空ならカートプラスのログイン）
	public String pointUseUrl = "";					// ポイントの使い方
	public String pointAboutUrl = "";				// ポイントについて
	public String lscUrl = "";						// LSC
	public String maintenanceUrl = "";				// メンテナンス後のご案内
	public String forgotPasswordUrl = "";			// カートプラス: ログインID・パスワードを忘れた場合
	/**
	 * Starts as a QrCodeList built from null, so getQrCodes returns an object even before load.
	 */
	private QrCodeList qrCodes = new QrCodeList(null);	// スタンプを押すQRコード

	/** 設定ファイルを読み込む */
	public void load(Context context) {
		try {
			// Reads the whole asset as bytes and decodes them as UTF-8 before parsing.
			load(new JSONObject(new String(ApiClient.readAll(context.getAssets().open("config.json")), "UTF-8")));
		} catch (IOException | JSONException e) {
			// A read or parse failure becomes an unchecked IllegalStateException that reaches the
			// caller, instead of leaving the defaults in place.
			throw new IllegalStateException("config.json", e);
		}
	}

	/** 設定を反映する */
	public void load(JSONObject settings) {
		// Stores the object itself, so later getters read from it live.
		json = settings;
		univaUrlPatterns = json.optJSONArray("univa_url_patterns");
		membersUrlPatterns = json.optJSONArray("members_url_patterns");
		// Missing keys give false here and an empty string from optString.
		hideWebFooter = json.optBoolean("hide_web_footer");
		webFooterWithMargin = json.optBoolean("web_footer_with_margin");
		ownerUrl = json.optString("owner_url");
		pointUseUrl = json.optString("point_use_url");
		pointAboutUrl = json.optString("point_about_url");
		lscUrl = json.optString("lsc_url");
		maintenanceUrl = json.optString("maintenance_url");
		forgotPasswordUrl = json.optString("forgot_password_url");
		// Builds a new list on each load. A missing qr_codes array gives QrCodeList(null), the
		// same as at start.
		qrCodes = new QrCodeList(json.optJSONArray("qr_codes"));
	}

	/** 設定全体（起動時に読み込んだもの） */
	public JSONObject getSettings() {
		// Returns the stored object itself, so a caller's changes affect every later getter.
		return json;
	}

	public String getBaseUrl() {
		return json.optString("base_url");
	}

	public String getBasicAuthUser() {
		return json.optString("basic_auth_user");
	}

	public String getBasicAuthPassword() {
		return json.optString("basic_auth_password");
	}

	/** APIの名前に対応するパス */
	public String getApiPath(String api) {
		// Needs an api object in the config, or this throws NullPointerException. An unknown name
		// returns null rather than an empty string.
		return json.optJSONObject("api").optString(api, null);
	}

	/** この店舗の保存値のファイル名の前につける名前 */
	public String getPreferencePrefix() {
		return json.optString("preference_prefix");
	}

	public String getUrlKeyA() {
		return json.optString("url_key_a");
	}

	public String getUrlKeyB() {
		return json.optString("url_key_b");
	}

	public String getUrlKeyC() {
		return json.optString("url_key_c");
	}

	/** 画面を開くときにActivityへ渡す保存値のキー */
	public String getCurrentKey() {
		return json.optString("current_key");
	}

	/** バーコードの形式（"0" CODE128, "1" EAN13, "2" CODABAR, "3" CODE39） */
	public String getBarcodeType() {
		return json.optString("barcode_type");
	}

	/** ポイントカードの方式（"3" ポイントカード, "2" 会員カード） */
	public String getCardSystem() {
		return json.optString("card_system");
	}

	/** 会員番号の前に付けるバーコードの値 */
	public String getBarcodeBase() {
		return json.optString("barcode_base");
	}

	/** 会員カード: パスワードを忘れた場合のページ */
	public String getPasswordReminderUrl() {
		return json.optString("password_reminder_url");
	}

	/** 会員カード: 新規登録のページ */
	public String getSignupUrl() {
		return json.optString("signup_url");
	}

	/** ポイント交換のページ */
	public String getPointExchangeUrl() {
		return json.optString("point_exchange_url");
	}

	/** 会員アイコンAPIのパス（末尾は "/"） */
	public String getIconApiPath() {
		return json.optString("icon_api_path");
	}

	/** スタンプを押すQRコード */
	public QrCodeList getQrCodes() {
		return qrCodes;
	}

	/** スタンププラスのスタンプ画像のID（0 は無し） */
	public int getStampPlusId() {
		// A missing or non-numeric value gives 0.
		return json.optInt("stamp_plus_id");
	}

	/** 画面に押すスタンプ（Echoss SDK）のライセンスキー */
	public String getEchossKey() {
		return json.optString("echoss_key");
	}

	public boolean isQrCodeEnabled() {
		return json.optBoolean("qr_code_enabled");
	}

	public boolean isQrButtonEnabled() {
		return json.optBoolean("qr_button_enabled");
	}

	public boolean isNfcButtonEnabled() {
		return json.optBoolean("nfc_button_enabled");
	}

	/** スタンプでランクが上がる（説明画像を替える） */
	public boolean isRankUp() {
		return json.optBoolean("rank_up");
	}

	/** 画面に押すスタンプを使う */
	public boolean isNecStampEnabled() {
		return json.optBoolean("nec_stamp_enabled");
	}
}
