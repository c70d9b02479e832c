package jp.gartador.printemps;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.printemps.common.data.ActionArgs;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.common.widget.DrawerController;
import jp.gartador.printemps.common.widget.FooterBar;
import jp.gartador.printemps.common.widget.HeaderBar;
import jp.gartador.printemps.data.ApiSettings;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.data.DeviceInfo;
import jp.gartador.printemps.data.UserInfo;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.mybike.BikeShopManager;
import jp.gartador.printemps.fragment.mybike.MyGarageData;
import jp.gartador.printemps.fragment.mybike.ZuttorideMarketLoginFragment;
import jp.gartador.printemps.fragment.mycarlogin.MaintenanceFragment;
import jp.gartador.printemps.fragment.mycarlogin.MycarLoginFragment;
import jp.gartador.printemps.network.ApiClient;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * アプリの唯一のActivity。ヘッダー、画面を表示する領域、フッター、サイドメニューを持ち、
 * 各画面からの操作（navigate）を受けて画面の切り替えや通信を行う。
 */
public class RootActivityImpl extends FragmentActivity
		implements BaseFragment.FragmentListener, HeaderBar.OnActionListener, ApiClient.Listener {

	/** 画像の基準幅（デザインの横幅 px） */
	private static final float DESIGN_WIDTH = 640f;
	private static final float DESIGN_HEIGHT = 1136f;

	public static AppConfig appConfig = null;		// 設定
	public static ApiSettings apiSettings = null;	// 店舗APIの接続先とログイン状態
	public static UserInfo userInfo = null;			// 利用者（会員）の情報
	public static DeviceInfo deviceInfo = null;		// 端末の識別子
	public static MyGarageData garageData = null;	// マイガレージに表示するバイクの情報

	public Resources appResources = null;
	public ApiClient apiClient = new ApiClient();
	public HeaderBar headerBar = null;
	public FooterBar footerBar = null;

	public float fontScale = 1f;			// 端末の文字サイズ設定
	public float densityScale = 1f;			// 1dp あたりの px
	public String storeKey = "";			// 店舗のキー
	public boolean apiLinkEnabled = false;	// APIリンクから起動した
	public String apiLinkId = null;			// 起動したAPIリンクのID
	public boolean appendMembersEnabled = false;	// 常にURLへ会員番号を付ける
	public boolean fromRegistration = false;		// 会員登録からの遷移
	public boolean registrationComplete = false;	// 会員登録済み
	public int shakeState = 0;
	public boolean paused = false;			// 表示中の画面が一時停止中
	public BikeShopManager bikeShopManager = null;	// マイバイク・マイカーの通信と状態
	public MaintenanceFragment maintenanceFragment = null;	// 表示中のメンテナンス日の画面
	public DrawerController drawerController = null;	// サイドメニューの開閉の設定
	public boolean forgotPasswordEnabled = false;	// マイバイクのログインに「パスワードを忘れた方」を出す
	public String forgotPasswordUrl = "";
	public boolean reservationEnabled = false;	// マイバイクのカードに予約ボタンを出す
	public String reservationId = "";			// 予約ページに渡すID
	public int selectedBikeIndex = 0;		// ボタンを押したマイバイクのカードの位置
	public int myCarPosition = -1;			// 一覧から外すと決めたマイバイクのカードの位置

	private DrawerLayout drawerLayout = null;
	private View progressView = null;
	private float displayWidth = 0f;
	private float displayHeight = 0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appResources = getResources();
		DisplayMetrics metrics = appResources.getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		densityScale = metrics.density;
		fontScale = appResources.getConfiguration().fontScale;

		appConfig = AppConfig.getInstance();
		appConfig.load(this);
		JSONObject settings = appConfig.getSettings();
		storeKey = settings.optString("store_key");
		appendMembersEnabled = settings.optBoolean("append_members");
		forgotPasswordEnabled = settings.optBoolean("zuttoride_forgot_password_enabled");
		forgotPasswordUrl = settings.optString("zuttoride_forgot_password_url");
		reservationEnabled = settings.optBoolean("zuttoride_reservation_enabled");
		reservationId = settings.optString("zuttoride_reservation_id");
		bikeShopManager = new BikeShopManager(this);
		apiSettings = new ApiSettings(this, storeKey);
		userInfo = new UserInfo();
		deviceInfo = new DeviceInfo(this);
		copyImages("");

		setContentView(R.layout.activity_root);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerController = new DrawerController(drawerLayout);
		progressView = findViewById(R.id.progress);
		headerBar = new HeaderBar(findViewById(R.id.header_bar), this);
		headerBar.reset();
		LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
		footer.getLayoutParams().height = (int) (96 * getScale());
		footerBar = new FooterBar(footer, settings.optJSONArray("footer"), this);
		buildSideMenu(settings.optJSONArray("menu"));

		apiClient.request("USER_INFO", this, "device_id=" + deviceInfo.getDeviceId(), null);
		if (savedInstanceState == null) {
			showHome();
			apiLinkId = getIntent().getStringExtra("API_LINK_ID");
			if (apiLinkId != null) {
				apiLinkEnabled = true;
				Bundle args = new Bundle();
				args.putString("IS_APILINK", apiLinkId);
				showFragment(new WebFragment(), args);
			}
		}
	}

	/** assets の画像を画像フォルダへ一度だけ複製する */
	private void copyImages(String path) {
		AssetManager assets = getAssets();
		try {
			String[] names = assets.list(path);
			if (names.length == 0 && path.endsWith(".png")) {
				File file = new File(AppPreferences.getInstance(this).getImagePath() + path);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					InputStream in = assets.open(path);
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
				}
			}
			for (String name : names) {
				copyImages(path.isEmpty() ? name : path + "/" + name);
			}
		} catch (IOException e) {
			throw new IllegalStateException(path, e);
		}
	}

	/** サイドメニュー。項目は設定ファイルの "menu" から作る。 */
	private void buildSideMenu(final JSONArray items) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			labels.add(items.optJSONObject(i).optString("label"));
		}
		ListView menu = (ListView) findViewById(R.id.side_menu);
		menu.setAdapter(new ArrayAdapter<String>(this, R.layout.side_menu_item, labels));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				JSONObject item = items.optJSONObject(position);
				navigate("SideMenu", item.optString("action"), FooterBar.toBundle(item.optJSONObject("args")));
			}
		});
	}

	/** ホーム（設定のホームURLのWeb画面）を表示する。戻る履歴は消す。 */
	private void showHome() {
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Bundle args = new Bundle();
		args.putString("MOVE_URL", apiSettings.getHomeUrl());
		WebFragment home = new WebFragment();
		home.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.content, home).commit();
	}

	/** 画面を表示する（戻るで前の画面へ戻れる） */
	public void showFragment(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit();
	}

	/**
	 * 各画面からの操作を受ける。
	 * @param fragmentTag 送信元の画面名
	 * @param action      操作の名前
	 * @param args        操作の引数
	 */
	@Override
	public void navigate(String fragmentTag, String action, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		switch (action) {
			case "side_menu":
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					drawerLayout.openDrawer(GravityCompat.START);
				}
				break;
			case "page_back":
				getSupportFragmentManager().popBackStack();
				break;
			case "move_home":
				showHome();
				break;
			case "move_web":
				showFragment(new WebFragment(), args);
				break;
			case "move_zuttoride_market_login":
				showFragment(new ZuttorideMarketLoginFragment(), args);
				break;
			case "request_zuttoride_market_login":
				bikeShopManager.login(args.getString("login_id"), args.getString("password"));
				break;
			case "request_zuttoride_market_list":
				bikeShopManager.requestBikes(args.getBoolean("IS_UPDATE"));
				break;
			case "request_zuttoride_market_history_maintain_list":
				bikeShopManager.requestGarage(args.getString("ID"));
				break;
			case "zuttoride_market_logout":
				bikeShopManager.logout();
				break;
			case "pick_bike_image":
				bikeShopManager.myCarFragment.pickBikeImage(args.getString("BIKE_ID"));
				break;
			case "move_history":
				bikeShopManager.showHistory(selectedBikeIndex);
				break;
			case "move_mycar_login":
				showFragment(new MycarLoginFragment(), args);
				break;
			case "MYCAR_LOGIN":
				bikeShopManager.loginMyCar(args.getString("USER_CAR_NUMBER"), args.getString("USER_PHONE_NUMBER"));
				break;
			case "request_ott_gnote":
				bikeShopManager.requestInputToken();
				break;
		}
	}

	/** サーバーからの応答 */
	@Override
	public void onApiResult(String api, String body, Object tag) {
		try {
			if (body == null) {
				throw new IllegalStateException(api);
			}
			switch (api) {
				case "USER_INFO":
					userInfo.parse(body);
					break;
				case "ZUTTORIDE_MARKET_LOGIN":
				case "ZUTTORIDE_MARKET_LIST":
				case "ZUTTORIDE_MARKET_MAINTAIN_LIST":
				case "MYCAR_LOGIN":
				case "OTT_GNOTE":
					bikeShopManager.onApiResult(api, body, tag);
					break;
			}
		} catch (Exception e) {
			Toast.makeText(this, "通信エラー", Toast.LENGTH_LONG).show();
		}
	}

	/** ヘッダーのボタンの動作（番号は HeaderBar を参照） */
	@Override
	public void onHeaderAction(int action) {
		String[] actions = {"side_menu", "page_back", "move_home", "page_back", "move_home", "page_back", "move_home"};
		navigate("HeaderBar", actions[action], null);
	}

	/** 画像の拡大率（デザイン幅 640px に対する画面幅） */
	public float getScale() {
		return displayWidth / DESIGN_WIDTH;
	}

	/** 画面の縦横比のデザインに対する比 */
	public float getWidthRatio() {
		return (displayWidth / displayHeight) / (DESIGN_WIDTH / DESIGN_HEIGHT);
	}

	public float getDisplayWidth() {
		return displayWidth;
	}

	public float getScreenHeight() {
		return displayHeight;
	}

	/** 読み込み中の表示 */
	public void showProgress(boolean visible) {
		progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** 画面ごとの設定の前にヘッダーを既定に戻す */
	public void updateHeader() {
		headerBar.reset();
	}

	public void setHeaderMenuVisible(boolean visible) {
		headerBar.setVisible(visible);
	}

	/** 表示中の画面をフッターへ知らせる（"WEB,url" など） */
	public void setFooterMenuScreen(String key, ActionArgs args) {
		footerBar.setScreen(key);
	}

	public void setFooterVisible(boolean visible) {
		footerBar.setVisible(visible);
	}

	/** ページをWeb画面で開く */
	public void openUrl(String url) {
		Bundle args = new Bundle();
		args.putString("MOVE_URL", url);
		showFragment(new WebFragment(), args);
	}

	/** マイバイクの予約ページを開く */
	public void showReservation(String id) {
		openUrl(appConfig.getSettings().optString("zuttoride_reservation_url") + id);
	}

	/** サイドメニューを閉じる */
	public void closeDrawer() {
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	/** サイドメニューを開けるようにする（false で閉じたまま） */
	public void setDrawerEnabled(boolean enabled) {
		drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/** ボタン一つのメッセージダイアログ */
	public void showMessageDialog(String message) {
		BitmapScaler.showDialog(this, null, message, getString(android.R.string.ok));
	}
}
