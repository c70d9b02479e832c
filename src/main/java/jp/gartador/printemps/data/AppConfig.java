package jp.gartador.printemps.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gartador.printemps.model.QrCodeList;

/**
 * アプリの固定設定。assets/config.json を起動時に読み込む。
 */
public class AppConfig {

	private static final AppConfig instance = new AppConfig();

	public static AppConfig getInstance() {
		return instance;
	}

	private JSONObject json = new JSONObject();

	public JSONArray univaUrlPatterns = null;		// Univa-Token を付けて読み込むURLのパターン
	public JSONArray membersUrlPatterns = null;		// members を付加するURLのパターン
	public boolean hideWebFooter = false;			// Web画面のナビフッターを隠す
	public boolean webFooterWithMargin = false;		// Web画面のナビフッターをフッターメニューの上に置く
	private QrCodeList qrCodes = new QrCodeList(null);	// スタンプを押すQRコード

	/** 設定ファイルを読み込む */
	public void load(Context context) {
		try {
			InputStream in = context.getAssets().open("config.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			load(new JSONObject(out.toString("UTF-8")));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("config.json", e);
		}
	}

	/** 設定を反映する */
	public void load(JSONObject settings) {
		json = settings;
		univaUrlPatterns = json.optJSONArray("univa_url_patterns");
		membersUrlPatterns = json.optJSONArray("members_url_patterns");
		hideWebFooter = json.optBoolean("hide_web_footer");
		webFooterWithMargin = json.optBoolean("web_footer_with_margin");
		qrCodes = new QrCodeList(json.optJSONArray("qr_codes"));
	}

	/** 設定全体（起動時に読み込んだもの） */
	public JSONObject getSettings() {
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
		return json.optJSONObject("api").optString(api, null);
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

	/** スタンプを押すQRコード */
	public QrCodeList getQrCodes() {
		return qrCodes;
	}

	/** スタンププラスのスタンプ画像のID（0 は無し） */
	public int getStampPlusId() {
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
