/*
 * Sends the bike shop and car requests through activity.apiClient with the activity as receiver,
 * and handles each reply in onApiResult by API name. The market login stores a token that the list
 * and garage requests send back, and a successful login at once asks for the bike list. The bikes
 * list, minus ids saved as removed in preferences, is shared with MyBikeFragment. That screen is
 * refreshed in place when the request asked for an update and a fragment is registered; otherwise
 * a new one is shown.
 */
package jp.gartador.printemps.fragment.mybike;

import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.fragment.mycarlogin.MaintenanceFragment;
import jp.gartador.printemps.fragment.mycarlogin.MycarLoginFragment;
import jp.gartador.printemps.preference.AppPreferences;
import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * バイクショップ（ずっとライドマーケット）とマイカーの、サーバーとのやり取りと状態:
 * マイバイクのログイン・一覧・マイガレージ、マイカーのログイン、詳細情報入力のワンタイムトークン。
 */
public class BikeShopManager {

	private final RootActivityImpl activity;

	public MyBikeFragment myCarFragment = null;		// 表示中のマイバイク画面
	final ArrayList<MyBikeList.BikeData> bikes = new ArrayList<MyBikeList.BikeData>();	// 表示するマイバイク
	private String token = "";		// マイバイクのログインで受け取ったトークン

	public BikeShopManager(RootActivityImpl activity) {
		this.activity = activity;
	}

	/** マイバイクにログインする */
	public void login(String loginId, String password) {
		// Uri.encode keeps characters such as & or = in an id or password from breaking the form
		// body.
		activity.apiClient.request("ZUTTORIDE_MARKET_LOGIN", activity, "login_id=" + Uri.encode(loginId) + "&password=" + Uri.encode(password), null);
	}

	/** ログイン中の会員のバイクを求める（update: 表示中のカードを新しくする） */
	public void requestBikes(boolean update) {
		// update travels as the request tag and comes back to onApiResult, where only Boolean.TRUE
		// chooses an in-place refresh.
		activity.apiClient.request("ZUTTORIDE_MARKET_LIST", activity, "token=" + Uri.encode(token), update);
	}

	/** バイクのマイガレージ（点検の状態とメンテナンス履歴）を求める */
	public void requestGarage(String bikeId) {
		activity.apiClient.request("ZUTTORIDE_MARKET_MAINTAIN_LIST", activity, "token=" + Uri.encode(token) + "&bike_id=" + Uri.encode(bikeId), null);
	}

	/** ログアウトしてログイン画面へ戻る */
	public void logout() {
		token = "";
		// With the token and the list dropped, list and garage requests need a new login before
		// they return this user's data.
		bikes.clear();
		activity.showFragment(new ZuttorideMarketLoginFragment(), null);
	}

	/** 選んだバイクの履歴のページを開く */
	public void showHistory(int index) {
		// index must be a valid position in bikes; the bike id is appended, encoded, to the
		// configured history URL.
		activity.openUrl(AppConfig.getInstance().getSettings().optString("zuttoride_history_url") + Uri.encode(bikes.get(index).getId()));
	}

	/** マイカーにログインする */
	public void loginMyCar(String carNumber, String phoneNumber) {
		activity.apiClient.request("MYCAR_LOGIN", activity, "car_number=" + Uri.encode(carNumber) + "&phone_number=" + Uri.encode(phoneNumber), null);
	}

	/** 詳細情報入力ページのワンタイムトークンを求める */
	public void requestInputToken() {
		activity.apiClient.request("OTT_GNOTE", activity, "device_id=" + Uri.encode(RootActivityImpl.deviceInfo.getDeviceId()), null);
	}

	/** サーバーの応答（RootActivityImpl.onApiResult から） */
	public void onApiResult(String api, String body, Object tag) throws Exception {
		// Read before the switch so that error replies reach a login screen only while that screen
		// is the one in R.id.content.
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		switch (api) {
			case "ZUTTORIDE_MARKET_LOGIN": {
				if ("OK".equals(XmlElementHandler.attribute(body, "login", "result"))) {
					token = XmlElementHandler.attribute(body, "login", "token");
					requestBikes(false);
				} else if (shown instanceof ZuttorideMarketLoginFragment) {
					((ZuttorideMarketLoginFragment) shown).showErrorMessage("", true);
				}
				break;
			}
			case "ZUTTORIDE_MARKET_LIST": {
				MyBikeList list = new MyBikeList();
				list.parse(body);
				// The removed ids are one comma-joined string; "12,30" hides the bikes with ids 12
				// and 30.
				List<String> removed = Arrays.asList(AppPreferences.getInstance(activity).getRemovedBikeIds().split(","));
				// Cleared and refilled in place, so MyBikeFragment's adapter, built on this same
				// list, sees the new contents.
				bikes.clear();
				for (MyBikeList.BikeData bike : list.getBikes()) {
					if (!removed.contains(bike.getId())) {
						bikes.add(bike);
					}
				}
				// Any tag other than Boolean.TRUE, including null, or no registered fragment,
				// opens a new MyBikeFragment instead.
				if (Boolean.TRUE.equals(tag) && myCarFragment != null) {
					myCarFragment.updateBikes();
				} else {
					activity.showFragment(new MyBikeFragment(), null);
				}
				break;
			}
			case "ZUTTORIDE_MARKET_MAINTAIN_LIST": {
				MyGarageData garage = new MyGarageData();
				garage.parse(body);
				// Stored in the static RootActivityImpl.garageData before MyGarageFragment is
				// shown.
				RootActivityImpl.garageData = garage;
				activity.showFragment(new MyGarageFragment(), null);
				break;
			}
			case "MYCAR_LOGIN":
				if ("OK".equals(XmlElementHandler.attribute(body, "mycar", "result"))) {
					activity.showFragment(new MaintenanceFragment(), null);
				} else if (shown instanceof MycarLoginFragment) {
					((MycarLoginFragment) shown).showErrorMessage();
				}
				break;
			case "OTT_GNOTE":
				// The one-time token is appended, encoded, to the configured input URL, which is
				// then opened.
				activity.openUrl(AppConfig.getInstance().getSettings().optString("gnote_input_url") + Uri.encode(XmlElementHandler.attribute(body, "ott", "token")));
				break;
		}
	}
}
