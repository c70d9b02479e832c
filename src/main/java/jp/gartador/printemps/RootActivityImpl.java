package jp.gartador.printemps;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.gartador.printemps.beacon.BeaconStrings;
import jp.gartador.printemps.common.data.ActionArgs;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.widget.FooterBar;
import jp.gartador.printemps.common.widget.HeaderBar;
import jp.gartador.printemps.data.ApiSettings;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.data.DeviceInfo;
import jp.gartador.printemps.data.UserInfo;
import jp.gartador.printemps.fragment.StampFragment;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.qrcode.QrCodeHelper;
import jp.gartador.printemps.model.BeaconList;
import jp.gartador.printemps.model.StampList;
import jp.gartador.printemps.model.StampStatus;
import jp.gartador.printemps.network.ApiClient;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * アプリの唯一のActivity。ヘッダー、画面を表示する領域、フッター、サイドメニューを持ち、
 * 各画面からの操作（navigate）を受けて画面の切り替えや通信を行う。
 */
public class RootActivityImpl extends FragmentActivity
		implements BaseFragment.FragmentListener, HeaderBar.OnActionListener, ApiClient.Listener {

	private static final int REQUEST_QRCODE = 1003;	// スタンプのQRコード読み取り
	private static final int REQUEST_BEACON = 1004;	// ビーコン受信の許可

	/** 画像の基準幅（デザインの横幅 px） */
	private static final float DESIGN_WIDTH = 640f;
	private static final float DESIGN_HEIGHT = 1136f;

	public static AppConfig appConfig = null;		// 設定
	public static ApiSettings apiSettings = null;	// 店舗APIの接続先とログイン状態
	public static UserInfo userInfo = null;			// 利用者（会員）の情報
	public static DeviceInfo deviceInfo = null;		// 端末の識別子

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
	public StampList stampList = new StampList();		// 利用者のスタンプカード
	public StampStatus stampStatus = new StampStatus();	// スタンプの取得状況
	public BeaconList beaconList = new BeaconList();	// ビーコンの一覧
	public boolean showStampNumber = false;		// スタンプカードに会員番号を載せる
	public boolean hideStampNumber = false;		// 載せた会員番号を隠す
	public boolean stampScreenActive = false;	// スタンプ画面を表示中
	public int currentScreen = 0;				// 表示中の画面の番号
	private String screenName = "";				// 表示中の画面の名前（"stamp" など）
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner beaconScanner = null;
	private ScanCallback beaconCallback = null;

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
		showStampNumber = settings.optBoolean("show_stamp_number");
		hideStampNumber = settings.optBoolean("hide_stamp_number");
		apiSettings = new ApiSettings(this, storeKey);
		userInfo = new UserInfo();
		deviceInfo = new DeviceInfo(this);
		copyImages("");

		setContentView(R.layout.activity_root);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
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
			case "move_stamp":
				showFragment(new StampFragment(), args);
				break;
			case "open_nfc_dialog":
				if (stampScreen() != null) {
					stampScreen().showNfcDialog();
				}
				break;
			case "move_qrcode":
				startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_QRCODE);
				break;
			case "nfc_stamp":
				addQrStamp(args.getString("QRCODE_ID"));
				break;
			case "nec_stamp_add":
				if (args.getBoolean("RESULT")) {
					apiClient.request("NEC_STAMP", this, "users_id=" + userInfo.getMemberNumber(), null);
				}
				break;
			case "unread_stamp_update":
				apiClient.request("STAMP_READ", this, "users_id=" + userInfo.getMemberNumber(), null);
				break;
			case "complete_stamp":
				apiClient.request("STAMP_COMPLETE", this, "users_id=" + userInfo.getMemberNumber(), null);
				break;
			case "maintenance":
				args.putString("MOVE_URL", appConfig.getSettings().optString("maintenance_url"));
				showFragment(new WebFragment(), args);
				break;
		}
	}

	/** スタンプのQRコード（またはNFCタグ）のIDでスタンプを押す */
	private void addQrStamp(String qrCodeId) {
		apiClient.request("QR_STAMP", this, "users_id=" + userInfo.getMemberNumber() + "&qrcode_id=" + Uri.encode(qrCodeId), null);
	}

	/** 表示中のスタンプ画面（無ければ null） */
	private StampFragment stampScreen() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
		return stampScreenActive && current instanceof StampFragment ? (StampFragment) current : null;
	}

	/** QRコードの読み取り結果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_QRCODE && resultCode == RESULT_OK && data != null) {
			addQrStamp(QrCodeHelper.toQrCodeId(this, data.getStringExtra("SCAN_RESULT")));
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
					apiClient.request("STAMP_REQUEST", this, "users_id=" + userInfo.getMemberNumber(), null);
					apiClient.request("BEACON_LIST", this, null, null);
					break;
				case "BEACON_LIST":
					beaconList = new BeaconList();
					beaconList.parse(body);
					startBeaconScan();
					break;
				case "STAMP_REQUEST":
				case "STAMP_READ":
				case "STAMP_COMPLETE":
				case "QR_STAMP":
				case "NEC_STAMP":
				case "BEACON_STAMP":
					onStampResult(api, body);
					break;
			}
		} catch (Exception e) {
			showProgress(false);
			Toast.makeText(this, "通信エラー", Toast.LENGTH_LONG).show();
		}
	}

	/** スタンプカードの応答：カードを読み直し、スタンプ画面を表示中なら押されたスタンプを表示する */
	private void onStampResult(String api, String body) throws Exception {
		stampList = new StampList();
		stampList.parse(body);
		stampStatus = new StampStatus();
		stampStatus.parse(body);
		userInfo.parse(body);
		if (api.equals("BEACON_STAMP")) {
			handler.post(new RootActivityImpl$126(this));
		}
		StampFragment stamp = stampScreen();
		if (api.equals("STAMP_COMPLETE") && stamp != null) {
			stamp.resetStampFrame();
			stamp.refreshStamps(true);
		} else if (api.endsWith("_STAMP")) {
			showProgress(false);
			if (stamp != null) {
				stamp.refreshStamps(false);
			}
		}
	}

	/** ビーコンの受信（Bluetooth LE の検出）を始める。許可が無ければ求める。 */
	private void startBeaconScan() {
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION}
				: new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, REQUEST_BEACON);
				return;
			}
		}
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		beaconScanner = manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
		if (beaconScanner == null) {
			return;
		}
		// iBeacon（Apple 0x004C, 0x02 0x15）で設定のUUIDのもの。minor がビーコンの番号。
		UUID uuid = UUID.fromString(appConfig.getSettings().optString("beacon_uuid"));
		byte[] data = ByteBuffer.allocate(23).put((byte) 0x02).put((byte) 0x15)
				.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		byte[] mask = new byte[23];
		Arrays.fill(mask, 0, 18, (byte) 0xff);
		ScanFilter filter = new ScanFilter.Builder().setManufacturerData(0x004c, data, mask).build();
		ScanSettings settings = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH).build();
		beaconCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				byte[] beacon = result.getScanRecord().getManufacturerSpecificData(0x004c);
				checkBeacon(((beacon[20] & 0xff) << 8) | (beacon[21] & 0xff));
			}
		};
		beaconScanner.startScan(Collections.singletonList(filter), settings, beaconCallback);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		if (requestCode == REQUEST_BEACON && grantResults.length > 0) {
			startBeaconScan();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (beaconCallback != null) {
			beaconScanner.stopScan(beaconCallback);
		}
	}

	/**
	 * 検出したビーコンの確認。一覧に無い、今日の受信回数を超えた、曜日・時間帯が違うときはその旨を知らせる。
	 * 条件に合えば、スタンプのビーコンはスタンプを押し、お知らせのビーコンはお知らせを表示する。
	 */
	void checkBeacon(int id) {
		BeaconList.Beacon beacon = beaconList.find(id);
		if (beacon == null) {
			handler.post(new RootActivityImpl$117(this, String.valueOf(id)));
			return;
		}
		AppPreferences prefs = AppPreferences.getInstance(this);
		Date now = new Date();
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
		boolean initialize = !today.equals(prefs.getString("beacon_day_" + id));	// 今日初めて：回数を数え直す
		int times = initialize ? 0 : Integer.parseInt(prefs.getString("beacon_times_" + id));
		if (beacon.getTimes() > 0 && times >= beacon.getTimes()) {
			handler.post(new RootActivityImpl$118(this));
			return;
		}
		if (!beacon.isDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
			handler.post(new RootActivityImpl$119(this));
			return;
		}
		if (!beacon.isTime(new SimpleDateFormat("HH:mm", Locale.US).format(now))) {
			handler.post(new RootActivityImpl$121(this, beacon.getTimeText()));
			return;
		}
		prefs.putString("beacon_day_" + id, today);
		prefs.putString("beacon_times_" + id, String.valueOf(times + 1));
		if (beacon.getType().equals("advertising")) {
			handler.post(new RootActivityImpl$122(this));
			handler.post(initialize ? new RootActivityImpl$124(this) : new RootActivityImpl$123(this));
			BeaconStrings.message = beacon.getMessage();
			handler.post(new RootActivityImpl$127(this));
		} else if (beacon.getType().equals("stamp")) {
			apiClient.request("BEACON_STAMP", this, "users_id=" + userInfo.getMemberNumber() + "&beacon_id=" + id, null);
		} else {
			handler.post(new RootActivityImpl$125(this));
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
		setHeaderTitle("", null);
	}

	/** ヘッダーの題を画面キー（"STAMP," など）に合うフッターの項目の名前にする（無ければアプリ名） */
	public void setHeaderTitle(String key, ActionArgs args) {
		String title = getString(R.string.app_name);
		JSONArray footer = appConfig.getSettings().optJSONArray("footer");
		for (int i = 0; i < footer.length(); i++) {
			if (key.equals(footer.optJSONObject(i).optString("key"))) {
				title = footer.optJSONObject(i).optString("label");
			}
		}
		((TextView) findViewById(R.id.header_title)).setText(title);
	}

	/** 表示中の画面を記録する */
	public void setCurrentScreen(String screen) {
		screenName = screen;
	}

	/** 画面の表示を記録する（アクセス解析） */
	public void trackScreen(String name) {
		Log.i("RootActivityImpl", "screen " + name + " (" + screenName + ")");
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
}
