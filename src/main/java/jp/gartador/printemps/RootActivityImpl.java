/*
 * Hosts every screen of the app in one activity: onCreate loads the JSON settings into the static
 * data holders and public fields, builds the header, footer and side menu, sends the startup API
 * requests and shows the home web page. Screens call navigate with an action string, which either
 * replaces the fragment in R.id.content or sends an ApiClient request. onApiResult parses each
 * reply into the shared data, opens or refreshes screens, and sometimes sends follow-up requests;
 * USER_INFO, for example, leads to card, membership, stamp and beacon requests. Scanner and
 * file-picker results come back through onActivityResult. Beacon sightings from a Bluetooth LE
 * scan are checked in checkBeacon against the downloaded list and against per-day counters kept in
 * AppPreferences.
 */
package jp.gartador.printemps;

import android.Manifest;
import android.app.AlertDialog;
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
import android.location.Location;
import android.location.LocationManager;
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
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.gartador.printemps.beacon.BeaconStrings;
import jp.gartador.printemps.common.data.ActionArgs;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.common.widget.DrawerController;
import jp.gartador.printemps.common.widget.FooterBar;
import jp.gartador.printemps.common.widget.HeaderBar;
import jp.gartador.printemps.data.ApiSettings;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.data.DeviceInfo;
import jp.gartador.printemps.data.FavoriteData;
import jp.gartador.printemps.data.Member;
import jp.gartador.printemps.data.PointCardInfo;
import jp.gartador.printemps.data.PrefectureList;
import jp.gartador.printemps.data.RegisteredShops;
import jp.gartador.printemps.data.ShopCategory;
import jp.gartador.printemps.data.ShopInfo;
import jp.gartador.printemps.data.ShopItem;
import jp.gartador.printemps.data.UserInfo;
import jp.gartador.printemps.fragment.ShopListFragment;
import jp.gartador.printemps.fragment.StampFragment;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.barcode.LoginCartPlusFragment;
import jp.gartador.printemps.fragment.barcode.PointFragment;
import jp.gartador.printemps.fragment.hakuju.LoginHakujuFragment;
import jp.gartador.printemps.fragment.loadservice.LoadServiceFragment;
import jp.gartador.printemps.fragment.membercard.MemberPointCardFragment;
import jp.gartador.printemps.fragment.mybike.BikeShopManager;
import jp.gartador.printemps.fragment.mybike.MyGarageData;
import jp.gartador.printemps.fragment.mybike.ZuttorideMarketLoginFragment;
import jp.gartador.printemps.fragment.mycarlogin.MaintenanceFragment;
import jp.gartador.printemps.fragment.mycarlogin.MycarLoginFragment;
import jp.gartador.printemps.fragment.point.PointUnivaDetailFragment;
import jp.gartador.printemps.fragment.qrcode.QrCodeHelper;
import jp.gartador.printemps.fragment.register.RegisterFormFragment;
import jp.gartador.printemps.fragment.roadservice.RoadServiceFragment;
import jp.gartador.printemps.fragment.shopdetails.ShopDetailsRegisteredFragment;
import jp.gartador.printemps.membercard.MemberCardFragment;
import jp.gartador.printemps.membercard.ShopListPanel;
import jp.gartador.printemps.membercard.WagamachiListPanel;
import jp.gartador.printemps.model.BeaconList;
import jp.gartador.printemps.model.StampList;
import jp.gartador.printemps.model.StampStatus;
import jp.gartador.printemps.network.ApiClient;
import jp.gartador.printemps.preference.AppPreferences;
import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * アプリの唯一のActivity。ヘッダー、画面を表示する領域、フッター、サイドメニューを持ち、
 * 各画面からの操作（navigate）を受けて画面の切り替えや通信を行う。
 */
public class RootActivityImpl extends FragmentActivity
		implements BaseFragment.FragmentListener, HeaderBar.OnActionListener, ApiClient.Listener {

	/**
	 * Request codes shared by startActivityForResult and requestPermissions; onActivityResult and
	 * onRequestPermissionsResult pick their branch by these values, so each must stay distinct.
	 */
	private static final int REQUEST_BARCODE = 1001;	// バーコード読み取り
	private static final int REQUEST_FILE = 1002;		// ファイル選択
	private static final int REQUEST_QRCODE = 1003;	// スタンプのQRコード読み取り
	private static final int REQUEST_BEACON = 1004;	// ビーコン受信の許可
	private static final int REQUEST_LOCATION = 1005;	// 近くの店舗の位置情報の許可

	/** 画像の基準幅（デザインの横幅 px） */
	private static final float DESIGN_WIDTH = 640f;
	/**
	 * Used only with DESIGN_WIDTH in getWidthRatio, to compare the screen's aspect ratio with the
	 * design's.
	 */
	private static final float DESIGN_HEIGHT = 1136f;

	/**
	 * Static holders shared across the app; onCreate assigns a fresh instance to each one. Some of
	 * them, such as pointCardInfo and favoriteData, are later swapped for newly parsed objects, so
	 * a reference kept elsewhere can point to the older data.
	 */
	public static AppConfig appConfig = null;		// 設定
	public static ApiSettings apiSettings = null;	// 店舗APIの接続先とログイン状態
	public static UserInfo userInfo = null;			// 利用者（会員）の情報
	public static DeviceInfo deviceInfo = null;		// 端末の識別子
	public static ShopCategory shopData = null;		// 店舗一覧（サーバーの shop 要素）
	public static FavoriteData favoriteData = null;	// 利用者のお気に入り店舗（サーバー）
	public static ShopInfo shopInfo = null;			// このアプリの店舗
	public static PointCardInfo pointCardInfo = null;	// ポイントカード（会員カード）
	public static Member memberList = null;			// 会員証の一覧
	public static MyGarageData garageData = null;	// マイガレージに表示するバイクの情報

	public Resources appResources = null;
	/**
	 * Created with the activity; each request names an API, and its reply comes back to
	 * onApiResult under the same name.
	 */
	public ApiClient apiClient = new ApiClient();
	public HeaderBar headerBar = null;
	public FooterBar footerBar = null;

	public float fontScale = 1f;			// 端末の文字サイズ設定
	/**
	 * Worked example: a screen density of 3.0 gives 3.0 / 2 = 1.5, and a density of 2.0 gives
	 * exactly 1.
	 */
	public float densityScale = 1f;			// 画面の密度のデザイン（xhdpi, 2.0）に対する比
	public String storeKey = "";			// 店舗のキー
	public boolean apiLinkEnabled = false;	// APIリンクから起動した
	public String apiLinkId = null;			// 起動したAPIリンクのID
	public boolean appendMembersEnabled = false;	// 常にURLへ会員番号を付ける
	public boolean fromRegistration = false;		// 会員登録からの遷移
	public boolean registrationComplete = false;	// 会員登録済み
	public int shakeState = 0;
	private boolean paused = false;			// 表示中の画面が一時停止中
	public ListView sideMenu = null;		// サイドメニュー
	public int currentScreen = 0;			// 表示中の画面の番号
	public boolean reloadRequested = false;	// 画面の再読み込みの要求
	public boolean isTransitioning = false;	// 画面の切り替えの最中
	public boolean isOfuroSearch = false;		// おふろサーチ版（画像は ofurosearch/）
	public boolean isOmiseAppMode = false;		// おみせアプリ版（画像は omiseapp/）
	public boolean isOmiseAppSubMode = false;	// おみせアプリ版の派生
	public boolean coralTheme = false;			// 店舗の削除パネルをコーラル色にする
	public boolean imageDeleteTheme = false;	// 店舗の削除パネルを画像にする
	public boolean autoSlideEnabled = false;	// 店舗の写真を自動でめくる
	public int autoSlideInterval = 0;			// 写真をめくる間隔（ミリ秒）
	public int favoriteRegisterCount = 0;		// お気に入り登録した回数
	public boolean shopDetailsShown = false;	// 店舗の詳細を表示した
	public ShopListPanel shopListPanel = null;				// 登録店舗の編集一覧
	public WagamachiListPanel wagamachiListPanel = null;	// わがまち店舗の編集一覧
	public boolean newsScreen = false;		// お知らせ画面を表示中
	public boolean shopScreen = false;		// 店舗一覧を表示中
	public boolean categoryToShop = false;	// 店舗一覧がカテゴリからの遷移（お気に入りは端末に保存）
	public String favoriteKey = "favorite_shops";	// 端末に保存するお気に入り店舗IDの保存キー
	public boolean singleFavorite = false;	// お気に入りは1店舗まで
	public boolean footerHidden = false;	// フッターを隠す
	public boolean fragmentVisible = false;	// ロードサービス案内画面の表示中
	/**
	 * Filled only through storeValue; this class never reads it.
	 */
	public final Map<String, String> storedValues = new HashMap<String, String>();	// 画面から渡された保存値
	public int dialogMode = 0;				// バーコードのダイアログ表示中は 1
	public boolean forceEan13 = false;		// バーコードを常に EAN-13 にする
	public boolean mainCardFirst = false;	// 本人の会員証を最初のページにする（でなければ最後）
	public String pointHistoryUrl = "";		// ポイント履歴のページ
	public String cartPlusId = "";			// カートプラスのログインで得たID
	public boolean editAccount = false;		// アカウント登録済み（会員アイコンを表示できる）
	/**
	 * Set from userInfo.getExternalLogin() on each USER_INFO reply: at most one of the four flags
	 * is true, and all four are false for any other value.
	 */
	public boolean primaryExternalLogin = false;	// 外部ログイン 1〜4
	public boolean secondaryExternalLogin = false;
	public boolean tertiaryExternalLogin = false;
	public boolean quaternaryExternalLogin = false;
	public WebFragment homeFragment = null;				// ホーム画面
	/**
	 * Kept current by the back-stack listener in onCreate, so that POINT_CARD and MEMBERS_CARD
	 * replies can refresh the screen that is showing.
	 */
	public BaseFragment pointFragment = null;			// 表示中のポイントカードの画面
	public MemberCardFragment memberCardFragment = null;	// 表示した会員証の画面
	public PrefectureList prefectureStore = new PrefectureList();	// 都道府県の一覧（会員登録の選択肢）
	public boolean loginSkippable = false;	// 会員ログインを飛ばせる（設定 login_skippable、ヘッダーのボタンは隠す）
	public boolean menuHidden = false;		// ヘッダーのボタンを隠した
	public boolean skipButtonShown = false;	// ログイン画面にスキップボタンを出した
	public boolean pointCardShowing = false;	// 会員証を表示中
	public String couponCode = "";			// 会員証で使うクーポンのコード
	public String subCouponCode = "";
	public boolean headerState = true;		// ヘッダーの状態
	public StampList stampList = new StampList();		// 利用者のスタンプカード
	public StampStatus stampStatus = new StampStatus();	// スタンプの取得状況
	public BeaconList beaconList = new BeaconList();	// ビーコンの一覧
	public boolean showStampNumber = false;		// スタンプカードに会員番号を載せる
	public boolean hideStampNumber = false;		// 載せた会員番号を隠す
	public boolean stampScreenActive = false;	// スタンプ画面を表示中
	/**
	 * Set by setCurrentScreen and used only in the log line that trackScreen writes.
	 */
	private String screenName = "";				// 表示中の画面の名前（"stamp" など）
	/**
	 * Bound to the main looper; checkBeacon and onStampResult post their toasts through it so they
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner beaconScanner = null;
	private ScanCallback beaconCallback = null;
	public BikeShopManager bikeShopManager = null;	// マイバイク・マイカーの通信と状態
	public MaintenanceFragment maintenanceFragment = null;	// 表示中のメンテナンス日の画面
	public DrawerController drawerController = null;	// サイドメニューの開閉の設定
	public boolean forgotPasswordEnabled = false;	// マイバイクのログインに「パスワードを忘れた方」を出す
	public String forgotPasswordUrl = "";
	public boolean reservationEnabled = false;	// マイバイクのカードに予約ボタンを出す
	public String reservationId = "";			// 予約ページに渡すID
	public int selectedBikeIndex = 0;		// ボタンを押したマイバイクのカードの位置
	/**
	 * -1 means no position has been chosen.
	 */
	public int myCarPosition = -1;			// 一覧から外すと決めたマイバイクのカードの位置

	/**
	 * Kept while the scanner activity is open, then handed with the scan result to the WebFragment
	 * in onActivityResult.
	 */
	private String barcodeMessage = null;	// バーコード読み取りを求めた画面のメッセージ
	private DrawerLayout drawerLayout = null;
	private View progressView = null;
	private float displayWidth = 0f;
	private float displayHeight = 0f;
	/**
	 * Holds the shop-list arguments while the location permission dialog is open;
	 * onRequestPermissionsResult uses them once and then clears them.
	 */
	private Bundle shopListArgs = null;		// 位置情報の許可を待つ店舗一覧の引数
	private AlertDialog maintenanceDialog = null;
	private TextView errorView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);	// 作り直したときも前の画面は戻さず、ホームから表示する
		appResources = getResources();
		// Needs appResources to be set first, and must run before getScale is used for the footer
		// height below, because it fills displayWidth and displayHeight.
		prepareScreen();
		densityScale = appResources.getDisplayMetrics().density / 2f;
		fontScale = appResources.getConfiguration().fontScale;

		appConfig = AppConfig.getInstance();
		// Settings are read only after load. For missing keys the JSONObject opt methods return
		// false, "" or 0, so every feature flag below defaults to off.
		appConfig.load(this);
		JSONObject settings = appConfig.getSettings();
		storeKey = settings.optString("store_key");
		appendMembersEnabled = settings.optBoolean("append_members");
		isOfuroSearch = settings.optBoolean("ofuro_search");
		isOmiseAppMode = settings.optBoolean("omise_app_mode");
		isOmiseAppSubMode = settings.optBoolean("omise_app_sub_mode");
		coralTheme = settings.optBoolean("coral_theme");
		imageDeleteTheme = settings.optBoolean("image_delete_theme");
		autoSlideEnabled = settings.optBoolean("auto_slide");
		autoSlideInterval = settings.optInt("auto_slide_interval");
		forceEan13 = settings.optBoolean("force_ean13");
		mainCardFirst = settings.optBoolean("main_card_first");
		pointHistoryUrl = settings.optString("point_history_url");
		showStampNumber = settings.optBoolean("show_stamp_number");
		hideStampNumber = settings.optBoolean("hide_stamp_number");
		forgotPasswordEnabled = settings.optBoolean("zuttoride_forgot_password_enabled");
		forgotPasswordUrl = settings.optString("zuttoride_forgot_password_url");
		reservationEnabled = settings.optBoolean("zuttoride_reservation_enabled");
		reservationId = settings.optString("zuttoride_reservation_id");
		bikeShopManager = new BikeShopManager(this);
		apiSettings = new ApiSettings(this, storeKey);
		userInfo = new UserInfo();
		deviceInfo = new DeviceInfo(this);
		shopData = new ShopCategory();
		favoriteData = new FavoriteData();
		shopInfo = new ShopInfo();
		pointCardInfo = new PointCardInfo();
		memberList = new Member();
		// Starts at the asset root; the empty path makes the first level of child paths bare
		// names.
		copyImages("");

		// The findViewById calls below only work after the layout has been set here.
		setContentView(R.layout.activity_root);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerController = new DrawerController(drawerLayout);
		progressView = findViewById(R.id.progress);
		headerBar = new HeaderBar(findViewById(R.id.header_bar), this);
		headerBar.reset();
		LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
		// The footer is 96 design pixels scaled to the screen: on a 1080-pixel-wide display
		// getScale is 1080 / 640 = 1.6875, which makes the footer 162 pixels tall.
		footer.getLayoutParams().height = (int) (96 * getScale());
		footerBar = new FooterBar(footer, settings.optJSONArray("footer"), this);
		buildSideMenu(settings.optJSONArray("menu"));

		// These requests are sent without waiting for replies; each reply is handled in
		// onApiResult whenever it arrives.
		apiClient.request("USER_INFO", this, "device_id=" + deviceInfo.getDeviceId(), null);
		apiClient.request("SHOP_LIST", this, null, null);
		apiClient.request("FAVORITE_LIST", this, "device_id=" + deviceInfo.getDeviceId(), null);
		apiClient.request("SHOP_INFO", this, "store_key=" + storeKey, null);
		// Runs on every back-stack change: it hides the error overlay left by the previous screen
		// and records whether the new screen is one of the two point-card screens.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				showErrorView(false);
				Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
				pointFragment = shown instanceof PointFragment || shown instanceof PointUnivaDetailFragment ? (BaseFragment) shown : null;
			}
		});
		apiClient.request("PREFECTURES", this, null, null);
		// The home page is shown on every creation because super.onCreate received null, so no
		// fragments are restored.
		showHome();
		// The real savedInstanceState is still checked here, so a launch from an API link opens
		// its page only on a fresh start and not on a re-creation.
		if (savedInstanceState == null) {
			apiLinkId = getIntent().getStringExtra("API_LINK_ID");
			if (apiLinkId != null) {
				apiLinkEnabled = true;
				Bundle args = new Bundle();
				args.putString("IS_APILINK", apiLinkId);
				// Pushed on top of home, so pressing back returns to the home page.
				showFragment(new WebFragment(), args);
			}
		}
	}

	/** assets の画像を画像フォルダへ一度だけ複製する */
	private void copyImages(String path) {
		// Walks the asset tree recursively. assets.list returns an empty array for a file, so only
		// leaves whose names end in .png are copied, and a file already present in the image
		// folder is never overwritten. Any IOException becomes an IllegalStateException carrying
		// the path, which aborts onCreate.
		AssetManager assets = getAssets();
		try {
			String[] names = assets.list(path);
			if (names.length == 0 && path.endsWith(".png")) {
				// The asset path is appended directly to the image path; for example "img/a.png"
				// becomes the image path followed by "img/a.png".
				File file = new File(AppPreferences.getInstance(this).getImagePath() + path);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					// readAll reads the whole asset stream into memory before it is written out in
					// one call.
					out.write(ApiClient.readAll(assets.open(path)));
					out.close();
				}
			}
			for (String name : names) {
				// A child of the root keeps its bare name, for example "img"; deeper children are
				// joined with "/", for example "img/a.png".
				copyImages(path.isEmpty() ? name : path + "/" + name);
			}
		} catch (IOException e) {
			throw new IllegalStateException(path, e);
		}
	}

	/** サイドメニュー。項目は設定ファイルの "menu" から作る。 */
	private void buildSideMenu(final JSONArray items) {
		// Labels are added in the same order as the items, so the clicked list position also
		// indexes the JSON array in the listener below.
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			labels.add(items.optJSONObject(i).optString("label"));
		}
		sideMenu = (ListView) findViewById(R.id.side_menu);
		sideMenu.setAdapter(new ArrayAdapter<String>(this, R.layout.side_menu_item, labels));
		sideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer is closed before the action runs, so any new screen does not open
				// behind an open menu.
				showSideMenu(false);
				JSONObject item = items.optJSONObject(position);
				navigate("SideMenu", item.optString("action"), FooterBar.toBundle(item.optJSONObject("args")));
			}
		});
	}

	/** ホーム（設定のホームURLのWeb画面）を表示する。戻る履歴は消す。 */
	private void showHome() {
		// Passing null with POP_BACK_STACK_INCLUSIVE pops every entry synchronously, so the
		// replace below starts from an empty back stack.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Bundle args = new Bundle();
		args.putString("MOVE_URL", apiSettings.getHomeUrl());
		WebFragment home = new WebFragment();
		home.setArguments(args);
		homeFragment = home;
		// This transaction is not added to the back stack, so pressing back on the home page
		// leaves the activity instead of showing an empty content area.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, home).commit();
	}

	/** 画面を表示する（戻るで前の画面へ戻れる） */
	public void showFragment(Fragment fragment, Bundle args) {
		// Arguments are attached before the commit, because a fragment reads them once it is
		// attached.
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
		// Callers such as onHeaderAction pass null; a fresh Bundle lets every case read defaults
		// and add values without null checks.
		if (args == null) {
			args = new Bundle();
		}
		// An action that matches no case does nothing.
		switch (action) {
			case "side_menu":
				// Toggles the drawer: it opens when the drawer is not visible and closes
				// otherwise.
				showSideMenu(!drawerLayout.isDrawerVisible(GravityCompat.START));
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
			case "move_barcode":
				barcodeMessage = args.getString("OMISE_MESSAGE");
				// The scanner's answer returns to onActivityResult under REQUEST_BARCODE, together
				// with the barcodeMessage stored above.
				startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_BARCODE);
				break;
			case "open_file":
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_FILE);
				break;
			case "move_shop_details":
				apiClient.request("SHOP_DETAILS", this, "device_id=" + deviceInfo.getDeviceId() + "&shop_code=" + args.getString("SHOP_CODE"), null);
				break;
			case "move_shop_edit":
				apiClient.request("REGISTERED_SHOPS", this, "device_id=" + deviceInfo.getDeviceId(), null);
				break;
			case "move_wagamachi_edit":
				apiClient.request("WAGAMACHI_SHOPS", this, "device_id=" + deviceInfo.getDeviceId(), null);
				break;
			case "load_app_omise":
				// The integer SHOP_ID, which is 0 when missing, is appended directly to the
				// omise_app_url setting.
				openUrl(appConfig.getSettings().optString("omise_app_url") + args.getInt("SHOP_ID"));
				break;
			case "move_shop_list":
				// お気に入りを端末に保存するか（category_to_shop）、1店舗までか（single_favorite）は設定による
				singleFavorite = appConfig.getSettings().optBoolean("single_favorite");
				args.putBoolean("CategoryToShop", appConfig.getSettings().optBoolean("category_to_shop"));
				// Only a map search needs the location. If fine location is not granted, the
				// arguments are held and the list is shown later from onRequestPermissionsResult.
				if (args.getString("TYPE_SEARCH", "").equals("search_map") && !locationGranted()) {
					shopListArgs = args;
					ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
				} else {
					showShopList(args);
				}
				break;
			case "move_access": {
				// 店舗のページ（アクセス）をWeb画面で開く
				Bundle web = new Bundle();
				// Looks up the shop by its integer shop_id in the shop list downloaded through
				// SHOP_LIST.
				web.putString("MOVE_URL", shopData.findShopById(args.getInt("shop_id")).getShopUrl());
				web.putString("ACCESS", "1");
				showFragment(new WebFragment(), web);
				break;
			}
			case "FAVORITE_CHANGE":
				// The boolean FAVORITE_REGIST is sent as 1 or 0; the reply to this request
				// triggers a fresh FAVORITE_LIST request in onApiResult.
				apiClient.request("FAVORITE_CHANGE", this, "device_id=" + deviceInfo.getDeviceId()
						+ "&shop_id=" + args.getInt("FAVORITE_ID") + "&regist=" + (args.getBoolean("FAVORITE_REGIST") ? 1 : 0), null);
				break;
			case "maintenance":
				// Reuses the check so that repeated maintenance actions never stack a second
				// dialog on a visible one.
				if (maintenanceDialog == null || !maintenanceDialog.isShowing()) {
					maintenanceDialog = new AlertDialog.Builder(this).setMessage(R.string.maintenance_message)
							.setPositiveButton("OK", null).show();
				}
				break;
			case "move_road_service":			// ロードサービスのメニュー
				showFragment(new LoadServiceFragment(), args);
				break;
			case "move_road_service_common":	// 事故・故障（TITLE）ごとのロードサービスのページ
				// road_service_pages maps each TITLE to its page URL; a missing TITLE gives an
				// empty URL from optString.
				args.putString("MOVE_URL", appConfig.getSettings().optJSONObject("road_service_pages").optString(args.getString("TITLE")));
				showFragment(new WebFragment(), args);
				break;
			case "move_loadservice_bikeshop":	// ロードサービス案内（ドロワー付き）
				showFragment(new RoadServiceFragment(), args);
				break;
			case "get_zuttoride_member_info":	// 会員情報を読み直す
				apiClient.request("USER_INFO", this, "device_id=" + deviceInfo.getDeviceId(), null);
				break;
			case "search_all_app_omise_search_map":		// 地図で探す（近くの店舗の一覧）
				args.putString("TYPE_SEARCH", "search_map");
				// Re-enters navigate with TYPE_SEARCH set, so the map search goes through the same
				// location-permission check as move_shop_list.
				navigate(fragmentTag, "move_shop_list", args);
				break;
			case "search_all_app_omise_search":			// リストで探す
			case "move_guide_omise_search_fragment":	// 使い方
			case "move_contact":						// お問い合わせ
			case "send_code_omise_search":				// メール送信設定
				// 設定のページ（drawer_pages）をWeb画面で開く
				args.putString("MOVE_URL", appConfig.getSettings().optJSONObject("drawer_pages").optString(action));
				showFragment(new WebFragment(), args);
				break;
			case "move_point":
				showFragment(new PointFragment(), args);
				break;
			case "move_point_univa":
				showFragment(new PointUnivaDetailFragment(), args);
				break;
			case "move_member_card":
				// Kept so that MEMBERSHIPS and UPDATE_MEMBERSHIP_NAME replies can call
				// refreshCards on it.
				memberCardFragment = new MemberCardFragment();
				showFragment(memberCardFragment, args);
				break;
			case "move_login_cart_plus":
				showFragment(new LoginCartPlusFragment(), args);
				break;
			case "move_settingtrans":
				// 機種変更前のデータの引き継ぎ（設定のページ）
				args.putString("MOVE_URL", appConfig.getSettings().optString("settingtrans_url"));
				showFragment(new WebFragment(), args);
				break;
			case "GET_CART_PLUS_REQUEST_START":
				// form sends every key of the Bundle, so the screen's Bundle has to hold only the
				// fields the API expects.
				apiClient.request("CART_PLUS_LOGIN", this, form(args), null);
				break;
			case "update_name":
				apiClient.request("UPDATE_NAME", this, "device_id=" + deviceInfo.getDeviceId() + "&" + form(args), null);
				break;
			case "update_membership_name":
				apiClient.request("UPDATE_MEMBERSHIP_NAME", this, "device_id=" + deviceInfo.getDeviceId() + "&" + form(args), null);
				break;
			case "move_login_hakuju":
				// Read before the screen is created, so the login screen can see the current
				// setting.
				loginSkippable = appConfig.getSettings().optBoolean("login_skippable");
				showFragment(new LoginHakujuFragment(), args);
				break;
			case "request_login_hakuju":
				apiClient.request("LOGIN_HAKUJU", this, form(args), null);
				break;
			case "move_contact_hakuju":
				args.putString("MOVE_URL", appConfig.getSettings().optString("contact_hakuju_url"));
				showFragment(new WebFragment(), args);
				break;
			case "move_register_hakuju":
				showFragment(new RegisterFormFragment(), args);
				break;
			case "move_confirm_register_hakuju":
				apiClient.request("REGISTER_HAKUJU", this, form(args), null);
				break;
			case "get_location_hakuju":
				apiClient.request("ZIPCODE_HAKUJU", this, form(args), null);
				break;
			case "request_hakuju_get_point":
				// Adds the member ID that showHakujuCard saved for this store under the key
				// "hakuju_id_" plus storeKey, before the Bundle is turned into form fields.
				args.putString("hakuju_id", AppPreferences.getInstance(this).getString("hakuju_id_" + storeKey));
				apiClient.request("HAKUJU_POINT", this, form(args), null);
				break;
			case "move_web_pdf":
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("MOVE_URL"))));
				break;
			case "move_stamp":
				showFragment(new StampFragment(), args);
				break;
			case "open_nfc_dialog":
				// stampScreen returns a fragment only when a stamp screen is both flagged active
				// and the one in R.id.content.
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
					// The stamp request is sent only when RESULT is true; a false result is
					// ignored.
					apiClient.request("NEC_STAMP", this, "users_id=" + userInfo.getMemberNumber(), null);
				}
				break;
			case "unread_stamp_update":
				apiClient.request("STAMP_READ", this, "users_id=" + userInfo.getMemberNumber(), null);
				break;
			case "complete_stamp":
				apiClient.request("STAMP_COMPLETE", this, "users_id=" + userInfo.getMemberNumber(), null);
				break;
			case "move_zuttoride_market_login":
				showFragment(new ZuttorideMarketLoginFragment(), args);
				break;
			case "request_zuttoride_market_login":
				// The next cases are handed to BikeShopManager; the replies to its requests come
				// back through onApiResult and are routed to its own onApiResult.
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
				// selectedBikeIndex is not set in this class; it holds the card position chosen
				// before this action.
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

	/** 店舗一覧を表示する。地図検索では現在地からの距離を付けて近い順に並べる。 */
	private void showShopList(Bundle args) {
		// Only a map search computes distances; every other search shows the list in its current
		// order.
		if (args.getString("TYPE_SEARCH", "").equals("search_map")) {
			Location here = null;
			if (locationGranted()) {
				LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
				// Uses the last cached fix, which can be old; the network provider is tried only
				// when GPS has no fix.
				here = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (here == null) {
					here = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			if (here != null) {
				float[] meters = new float[1];
				for (ShopCategory shop : shopData.getShops()) {
					Location.distanceBetween(here.getLatitude(), here.getLongitude(), shop.getLatitude(), shop.getLongitude(), meters);
					// Distances are stored in kilometres: 2,500 metres gives 2.5.
					shop.setDistance(meters[0] / 1000.0);
				}
			}
			// Sorting runs even without a location, in which case the distances from an earlier
			// search are reused.
			shopData.sortShopsByDistance();
		}
		showFragment(new ShopListFragment(), args);
	}

	private boolean locationGranted() {
		// Only fine location is checked here, although the request above asks for both fine and
		// coarse.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** スタンプのQRコード（またはNFCタグ）のIDでスタンプを押す */
	private void addQrStamp(String qrCodeId) {
		// The ID is URL-encoded, so spaces or '&' in a scanned value do not split the form fields.
		apiClient.request("QR_STAMP", this, "users_id=" + userInfo.getMemberNumber() + "&qrcode_id=" + Uri.encode(qrCodeId), null);
	}

	/** 表示中のスタンプ画面（無ければ null） */
	private StampFragment stampScreen() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
		// Both conditions must hold, so a StampFragment that is still shown after
		// stampScreenActive has been cleared is not treated as the stamp screen.
		return stampScreenActive && current instanceof StampFragment ? (StampFragment) current : null;
	}

	/** 読み取りや選択の結果を、求めた画面へ渡す（スタンプのQRコードはスタンプを押す） */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A stamp QR scan is handled whatever screen is showing and ends here; a cancelled scan
		// sends nothing.
		if (requestCode == REQUEST_QRCODE && resultCode == RESULT_OK && data != null) {
			addQrStamp(QrCodeHelper.toQrCodeId(this, data.getStringExtra("SCAN_RESULT")));
			return;
		}
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
		// Barcode and file results are dropped unless a WebFragment is visible, because only it
		// has the receiving methods.
		if (!(current instanceof WebFragment)) {
			return;
		}
		// A cancelled or empty result still reaches the page: an empty scan string for the
		// barcode, or a null Uri for the file.
		boolean ok = resultCode == RESULT_OK && data != null;
		if (requestCode == REQUEST_BARCODE) {
			((WebFragment) current).handleBarcodeResult(barcodeMessage, ok ? data.getStringExtra("SCAN_RESULT") : "");
		} else if (requestCode == REQUEST_FILE) {
			((WebFragment) current).deliverFileResult(ok ? data.getData() : null);
		}
	}

	/** URLのページをWeb画面で開く */
	public void openUrl(String url) {
		Bundle args = new Bundle();
		args.putString("MOVE_URL", url);
		showFragment(new WebFragment(), args);
	}

	/** 店舗をお気に入り（登録店舗）としてサーバーに登録する */
	public void registerFavoriteShop(int shopId, String shopCode) {
		apiClient.request("REGISTER_SHOP", this, "device_id=" + deviceInfo.getDeviceId() + "&shop_id=" + shopId + "&shop_code=" + shopCode, null);
	}

	/** 登録店舗をサーバーから削除する */
	public void removeShop(String shopCode, String appId) {
		apiClient.request("REMOVE_SHOP", this, "device_id=" + deviceInfo.getDeviceId() + "&shop_code=" + shopCode + "&app_id=" + appId, null);
	}

	/** わがまち店舗の登録をサーバーから削除する */
	public void removeWagamachiShop(String shopCode, String appId) {
		apiClient.request("REMOVE_WAGAMACHI_SHOP", this, "device_id=" + deviceInfo.getDeviceId() + "&shop_code=" + shopCode + "&app_id=" + appId, null);
	}

	/** 店舗の一覧を読み、登録した店舗のアプリの会員番号を保存する */
	private RegisteredShops loadShops(String body) throws Exception {
		// Parses both the registered and the "wagamachi" shop lists. For every shop that has a
		// member number, that number is saved under the shop's app ID; shops without one leave any
		// earlier saved number unchanged.
		RegisteredShops shops = new RegisteredShops();
		shops.parse(body);
		List<ShopItem> all = new ArrayList<ShopItem>(shops.getShops());
		all.addAll(shops.getWagamachiShops());
		for (ShopItem shop : all) {
			if (shops.getMemberNumber(shop) != null) {
				AppPreferences.getInstance(this).setMemberNumber(String.valueOf(shop.getAppId()), shops.getMemberNumber(shop));
			}
		}
		return shops;
	}

	/** 画面から渡された保存値を持つ */
	public void storeValue(String key, String value) {
		storedValues.put(key, value);
	}

	/** Bundle の文字列をフォーム形式の引数にする */
	private static String form(Bundle args) {
		StringBuilder form = new StringBuilder();
		for (String key : args.keySet()) {
			// Example: keys a = "x y" and b = 2 give "a=x%20y&b=2". Key order follows the Bundle's
			// keySet, and a null value is sent as the text "null".
			form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(Uri.encode(String.valueOf(args.get(key))));
		}
		return form.toString();
	}

	/** サーバーからの応答 */
	@Override
	public void onApiResult(String api, String body, Object tag) {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
		// Runs before the try block, so even a failed or null reply re-enables the login button
		// and hides the progress view.
		if (api.equals("LOGIN_HAKUJU") && current instanceof LoginHakujuFragment) {
			// 応答が来たので、もう一度ログインできる
			((LoginHakujuFragment) current).loginInProgress = false;
			showProgress(false);
		}
		try {
			// A null body is turned into an exception so it reaches the shared catch block, which
			// shows the error toast.
			if (body == null) {
				throw new IllegalStateException(api);
			}
			switch (api) {
				case "USER_INFO":
					userInfo.parse(body);
					editAccount = userInfo.isEditAccount();
					// Example: an externalLogin value of 3 sets only tertiaryExternalLogin to
					// true.
					primaryExternalLogin = userInfo.getExternalLogin() == 1;
					secondaryExternalLogin = userInfo.getExternalLogin() == 2;
					tertiaryExternalLogin = userInfo.getExternalLogin() == 3;
					quaternaryExternalLogin = userInfo.getExternalLogin() == 4;
					// A card system of "3" uses the POINT_CARD API; any other value uses
					// MEMBERS_CARD. Both replies are handled by the same case below.
					if (appConfig.getCardSystem().equals("3")) {
						reloadPointCard();
					} else {
						reloadMembersCard();
					}
					// These follow-ups are sent only after the user info has been parsed, because
					// the stamp request uses the member number it provides.
					apiClient.request("MEMBERSHIPS", this, "device_id=" + deviceInfo.getDeviceId(), null);
					apiClient.request("STAMP_REQUEST", this, "users_id=" + userInfo.getMemberNumber(), null);
					apiClient.request("BEACON_LIST", this, null, null);
					break;
				case "UPDATE_NAME":
					userInfo.parse(body);
					break;
				case "SHOP_INFO":
					shopInfo.parse(body);
					shopInfo.copyLastShop();
					break;
				case "POINT_CARD":
				case "MEMBERS_CARD":
					// The reply is parsed into a new object and swapped in only after parsing
					// succeeds, so a bad reply leaves the previous card in place.
					PointCardInfo card = new PointCardInfo();
					card.parse(body);
					pointCardInfo = card;
					// 引き下げて読み直した画面を更新する
					if (pointFragment instanceof PointFragment && ((PointFragment) pointFragment).refreshing) {
						((PointFragment) pointFragment).refresh();
					} else if (pointFragment instanceof PointUnivaDetailFragment && ((PointUnivaDetailFragment) pointFragment).refreshPending) {
						((PointUnivaDetailFragment) pointFragment).refreshViews();
					}
					break;
				case "MEMBERSHIPS":
				case "UPDATE_MEMBERSHIP_NAME":
					memberList.parse(body);
					ArrayList<Member> members = memberList.getMembers();
					// Moves the first card to the end: [A, B, C] becomes [B, C, A]. Lists of one
					// card, or the mainCardFirst setting, leave the order unchanged.
					if (!mainCardFirst && members.size() > 1) {
						members.add(members.remove(0));
					}
					if (memberCardFragment != null) {
						memberCardFragment.refreshCards();
					}
					break;
				case "CART_PLUS_LOGIN":
					showCartPlusResult(body);
					break;
				case "SHOP_DETAILS": {
					RegisteredShops shops = loadShops(body);
					// Only the first shop of the reply is shown; an empty list throws, and the
					// catch block shows the error toast.
					ShopItem shop = shops.getShops().get(0);
					Bundle args = new Bundle();
					args.putSerializable("SHOP", shop);
					// REGISTER is true when the reply carries a member number for this shop.
					args.putBoolean("REGISTER", shops.getMemberNumber(shop) != null);
					args.putString("SHOP_CODE", shop.getShopCode());
					args.putInt("APP_ID", shop.getAppId());
					showFragment(new ShopDetailsRegisteredFragment(), args);
					break;
				}
				case "REGISTERED_SHOPS": {
					Bundle args = new Bundle();
					args.putSerializable("SHOPS", loadShops(body).getShops());
					shopListPanel = new ShopListPanel();
					showFragment(shopListPanel, args);
					break;
				}
				case "WAGAMACHI_SHOPS": {
					Bundle args = new Bundle();
					args.putSerializable("SHOPS", loadShops(body).getWagamachiShops());
					wagamachiListPanel = new WagamachiListPanel();
					showFragment(wagamachiListPanel, args);
					break;
				}
				case "SHOP_LIST":
					// The list is cleared before parsing, so each reply replaces the shop list
					// instead of adding to it.
					shopData.clearShops();
					shopData.parse(body);
					break;
				case "FAVORITE_LIST":
					FavoriteData favorites = new FavoriteData();
					favorites.parse(body);
					favoriteData = favorites;
					break;
				case "FAVORITE_CHANGE":
					// 変更後のお気に入りを取り直す
					apiClient.request("FAVORITE_LIST", this, "device_id=" + deviceInfo.getDeviceId(), null);
					break;
				case "PREFECTURES":
					PrefectureList prefectures = new PrefectureList();
					prefectures.parse(body);
					prefectureStore = prefectures;
					break;
				case "LOGIN_HAKUJU":
					// A reply with no error message attribute counts as a successful login.
					String error = XmlElementHandler.attribute(body, "error", "message");
					if (error == null) {
						showHakujuCard(body);
					} else if (current instanceof LoginHakujuFragment) {
						((LoginHakujuFragment) current).showGeneralError(error);
					}
					break;
				case "REGISTER_HAKUJU":
					showHakujuCard(body);
					break;
				case "ZIPCODE_HAKUJU":
					String address = XmlElementHandler.attribute(body, "location", "address");
					// Without an address the reply's error message is shown as a toast; a found
					// address is written only into a visible registration form.
					if (address == null) {
						Toast.makeText(this, XmlElementHandler.attribute(body, "error", "message"), Toast.LENGTH_LONG).show();
					} else if (current instanceof RegisterFormFragment) {
						((RegisterFormFragment) current).setAddress(address);
					}
					break;
				case "HAKUJU_POINT":
					showPointHistory(body);
					break;
				case "BEACON_LIST":
					// The beacon list is replaced before the scan starts, so checkBeacon always
					// looks IDs up in the latest list.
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
					// All stamp-related replies carry the stamp card, so they share one handler.
					onStampResult(api, body);
					break;
				case "ZUTTORIDE_MARKET_LOGIN":
				case "ZUTTORIDE_MARKET_LIST":
				case "ZUTTORIDE_MARKET_MAINTAIN_LIST":
				case "MYCAR_LOGIN":
				case "OTT_GNOTE":
					// The tag from the request is passed through, so BikeShopManager can match
					// replies to its own calls.
					bikeShopManager.onApiResult(api, body, tag);
					break;
			}
		} catch (Exception e) {
			// Any failure here, such as a null body, a parse error or an empty shop list, hides
			// the progress view and shows the same generic error toast.
			showProgress(false);
			Toast.makeText(this, "通信エラー", Toast.LENGTH_LONG).show();
		}
	}

	/** カートプラスのログイン結果を知らせる（成功ならIDを覚える） */
	private void showCartPlusResult(String body) throws Exception {
		showProgress(false);
		// The status is compared as text; a missing attribute gives null and falls to the failure
		// dialog.
		if ("200".equals(XmlElementHandler.attribute(body, "cart_plus", "status_code"))) {
			cartPlusId = XmlElementHandler.attribute(body, "cart_plus", "cart_plus_id");
			BitmapScaler.showDialog(this, getString(R.string.cart_plus_login_title), getString(R.string.cart_plus_login_done), getString(R.string.dialog_button_close));
		} else {
			BitmapScaler.showDialog(this, getString(R.string.dialog_error_title), getString(R.string.cart_plus_login_failed), getString(R.string.dialog_button_close));
		}
	}

	/** ポイントカードを読み直す（答えが来たら引き下げ中の画面を更新する） */
	public void reloadPointCard() {
		apiClient.request("POINT_CARD", this, "device_id=" + deviceInfo.getDeviceId(), null);
	}

	/** 会員カードを読み直す */
	public void reloadMembersCard() {
		apiClient.request("MEMBERS_CARD", this, "device_id=" + deviceInfo.getDeviceId(), null);
	}

	/** サーバーが答えた会員（会員番号が会員ID）の会員IDを保存し、その情報で会員証を表示する */
	private void showHakujuCard(String body) throws Exception {
		// The member number from the reply is saved per store, and the request_hakuju_get_point
		// action sends it back later.
		AppPreferences.getInstance(this).putString("hakuju_id_" + storeKey, XmlElementHandler.attribute(body, "user", "member_number"));
		userInfo.parse(body);
		pointCardShowing = true;
		// The card screen gets null arguments and reads the member data from userInfo, which was
		// parsed just above.
		showFragment(new MemberPointCardFragment(), null);
	}

	/** ポイント利用・予約申込履歴を一覧のダイアログで表示する */
	private void showPointHistory(String body) throws Exception {
		// Builds one line per entry element: a newline is added before each entry except the
		// first. Each value is followed by "P  " when its attribute is point and by two spaces
		// otherwise, so a point value of 100 becomes "100P  ".
		final StringBuilder text = new StringBuilder();
		new XmlElementHandler() {
			@Override
			protected void onStartElement(String name) {
				if (name.equals("entry") && text.length() > 0) {
					text.append('\n');
				}
			}

			@Override
			protected void onElementValue(String name, String attr, String value) {
				if (name.equals("entry")) {
					text.append(value).append(attr.equals("point") ? "P  " : "  ");
				}
			}
		}.parse(body);
		// An empty history shows the point_history_empty text instead of a blank dialog.
		BitmapScaler.showDialog(this, getString(R.string.point_history_title),
				text.length() == 0 ? getString(R.string.point_history_empty) : text.toString(), getString(R.string.dialog_button_close));
	}

	/** スタンプカードの応答：カードを読み直し、スタンプ画面を表示中なら押されたスタンプを表示する */
	private void onStampResult(String api, String body) throws Exception {
		// Each stamp reply rebuilds the stamp list, the stamp status and the user info from the
		// same body.
		stampList = new StampList();
		stampList.parse(body);
		stampStatus = new StampStatus();
		stampStatus.parse(body);
		userInfo.parse(body);
		if (api.equals("BEACON_STAMP")) {
			handler.post(new BeaconStampToast(this));
		}
		StampFragment stamp = stampScreen();
		// STAMP_COMPLETE resets the frame and refreshes with true. QR_STAMP, NEC_STAMP and
		// BEACON_STAMP end in "_STAMP", so they hide the progress view and refresh with false.
		// STAMP_REQUEST and STAMP_READ match neither branch and only update the data.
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
		// From Android 12 (API level 31) scanning also needs BLUETOOTH_SCAN; older versions need
		// only fine location.
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION}
				: new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				// At the first missing permission, the whole set is requested and the method
				// returns; a full grant comes back through onRequestPermissionsResult, which calls
				// this method again.
				ActivityCompat.requestPermissions(this, permissions, REQUEST_BEACON);
				return;
			}
		}
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// A device without a Bluetooth adapter, or without an LE scanner, never starts a scan.
		beaconScanner = manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
		if (beaconScanner == null) {
			return;
		}
		// iBeacon（Apple 0x004C, 0x02 0x15）で設定のUUIDのもの。minor がビーコンの番号。
		UUID uuid = UUID.fromString(appConfig.getSettings().optString("beacon_uuid"));
		// The pattern is 23 bytes: the 2-byte prefix, then the 16 UUID bytes, with the remaining 5
		// bytes (major, minor and power) left as zero.
		byte[] data = ByteBuffer.allocate(23).put((byte) 0x02).put((byte) 0x15)
				.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		byte[] mask = new byte[23];
		// Only the first 18 bytes are masked, so the prefix and UUID must match while any major,
		// minor or power value passes the filter.
		Arrays.fill(mask, 0, 18, (byte) 0xff);
		ScanFilter filter = new ScanFilter.Builder().setManufacturerData(0x004c, data, mask).build();
		// FIRST_MATCH reports a beacon once, when it is first found, not on every advertisement it
		// sends.
		ScanSettings settings = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH).build();
		beaconCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				byte[] beacon = result.getScanRecord().getManufacturerSpecificData(0x004c);
				// Bytes 20 and 21 follow the prefix, the UUID and the 2-byte major, and are read
				// as a big-endian number: 0x01 and 0x2C give 300.
				checkBeacon(((beacon[20] & 0xff) << 8) | (beacon[21] & 0xff));
			}
		};
		beaconScanner.startScan(Collections.singletonList(filter), settings, beaconCallback);
	}

	/** 許可の結果：ビーコンは許可されたら受信を始め、店舗一覧は許可されなくても表示する */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any denied permission ends the handling without a scan, and so does an empty result
		// array, which occurs when the request is cancelled.
		if (requestCode == REQUEST_BEACON) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			if (grantResults.length > 0) {
				startBeaconScan();
			}
		} else if (requestCode == REQUEST_LOCATION) {
			// The shop list is shown whether or not permission was granted; showShopList checks
			// the permission again and skips distances when it is missing.
			showShopList(shopListArgs);
			shopListArgs = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// beaconCallback is set only after beaconScanner is obtained, so a non-null callback means
		// a scan was started.
		if (beaconCallback != null) {
			beaconScanner.stopScan(beaconCallback);
		}
	}

	/**
	 * 検出したビーコンの確認。一覧に無い、今日の受信回数を超えた、曜日・時間帯が違うときはその旨を知らせる。
	 * 条件に合えば、スタンプのビーコンはスタンプを押し、お知らせのビーコンはお知らせを表示する。
	 */
	private void checkBeacon(int id) {
		BeaconList.Beacon beacon = beaconList.find(id);
		if (beacon == null) {
			handler.post(new UnknownBeaconToast(this, String.valueOf(id)));
			return;
		}
		AppPreferences prefs = AppPreferences.getInstance(this);
		Date now = new Date();
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
		// Any stored day other than today, including no stored day at all, starts today's count
		// again from zero.
		boolean firstToday = !today.equals(prefs.getString("beacon_day_" + id));	// 今日初めて：回数を数え直す
		// The count is stored together with the day below, so when the day matches, a count is
		// present to parse.
		int times = firstToday ? 0 : Integer.parseInt(prefs.getString("beacon_times_" + id));
		// A limit of 0 means unlimited. With a limit of 3 and 3 receptions already today, the
		// limit toast is shown and nothing else happens.
		if (beacon.getTimes() > 0 && times >= beacon.getTimes()) {
			handler.post(new BeaconLimitToast(this));
			return;
		}
		// Uses Calendar.DAY_OF_WEEK numbering, where 1 is Sunday and 7 is Saturday.
		if (!beacon.isDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
			handler.post(new BeaconDayToast(this));
			return;
		}
		// The current time is passed as 24-hour "HH:mm" text, for example "09:05".
		if (!beacon.isTime(new SimpleDateFormat("HH:mm", Locale.US).format(now))) {
			handler.post(new BeaconHoursToast(this, beacon.getTimeText()));
			return;
		}
		// The counter is written before the beacon's type is checked, so every beacon that passes
		// the checks counts, including one of unknown type. On the first reception of the day it
		// stores today and 1.
		prefs.putString("beacon_day_" + id, today);
		prefs.putString("beacon_times_" + id, String.valueOf(times + 1));
		if (beacon.getType().equals("advertising")) {
			handler.post(new AdvertisingToast(this));
			// The handler runs these posts in order: the general toast, then the first-time or
			// repeat toast, then the message toast.
			handler.post(firstToday ? new AdvertisingFirstToast(this) : new AdvertisingRepeatToast(this));
			// The message is stored in the static field before the toast that follows it is
			// posted.
			BeaconStrings.message = beacon.getMessage();
			handler.post(new BeaconMessageToast(this));
		} else if (beacon.getType().equals("stamp")) {
			apiClient.request("BEACON_STAMP", this, "users_id=" + userInfo.getMemberNumber() + "&beacon_id=" + id, null);
		} else {
			handler.post(new UnknownBeaconTypeToast(this));
		}
	}

	/** ヘッダーのボタンの動作（番号は HeaderBar を参照） */
	@Override
	public void onHeaderAction(int action) {
		// Maps the HeaderBar action number to an action: 0 opens the side menu, 1, 3 and 5 go
		// back, and 2, 4 and 6 go home. Any number outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		String[] actions = {"side_menu", "page_back", "move_home", "page_back", "move_home", "page_back", "move_home"};
		navigate("HeaderBar", actions[action], null);
	}

	/** 画像の拡大率（デザイン幅 640px に対する画面幅） */
	public float getScale() {
		// On a 1080-pixel-wide screen: 1080 / 640 = 1.6875. The value is 0 until prepareScreen has
		// run.
		return displayWidth / DESIGN_WIDTH;
	}

	/** 画面の縦横比のデザインに対する比 */
	public float getWidthRatio() {
		// Example: 1080 × 1920 gives 0.5625 / 0.5634, or about 0.998; a screen taller than the
		// design gives less than 1.
		return (displayWidth / displayHeight) / (DESIGN_WIDTH / DESIGN_HEIGHT);
	}

	public float getDisplayWidth() {
		return displayWidth;
	}

	public float getScreenHeight() {
		return displayHeight;
	}

	/** 画面を組み立てる前に画面の大きさを取り直す */
	public void prepareScreen() {
		// Values are in physical pixels; appResources must already be set, which onCreate does
		// before calling this.
		DisplayMetrics metrics = appResources.getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
	}

	public boolean isValidEmail(String mailAddress) {
		return Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches();
	}

	/** 情報を取得できなかった表示（画面が替わると消える） */
	public void showErrorView(boolean visible) {
		// The overlay is created once, on first use, and added on top of the content container.
		// Hiding it only changes its visibility, and the back-stack listener hides it on every
		// screen change.
		if (errorView == null) {
			errorView = new TextView(this);
			errorView.setText(R.string.error_view_message);
			errorView.setGravity(Gravity.CENTER);
			// An opaque colour: the alpha byte is ff.
			errorView.setBackgroundColor(0xfff2f0eb);
			((ViewGroup) findViewById(R.id.content)).addView(errorView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			// Brought to the front each time it is shown, because fragments added later could
			// otherwise cover it.
			errorView.bringToFront();
			showProgress(false);
		}
	}

	/** バーコードのダイアログ表示中（1）かどうか */
	public void setDialogMode(int mode) {
		dialogMode = mode;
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
		// Passing "" normally gives the app name; a footer item without a key also yields "" from
		// optString and would match.
		setHeaderTitle("", null);
	}

	/** ヘッダーの題を画面キー（"STAMP," など）に合うフッターの項目の名前にする（無ければアプリ名） */
	public void setHeaderTitle(String key, ActionArgs args) {
		String title = getString(R.string.app_name);
		JSONArray footer = appConfig.getSettings().optJSONArray("footer");
		for (int i = 0; i < footer.length(); i++) {
			// The loop does not stop at a match, so the last footer item with a matching key
			// supplies the title.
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
		// Only written to the log; nothing else is recorded here.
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

	/** サイドメニューを開く、閉じる */
	public void showSideMenu(boolean open) {
		if (open) {
			drawerLayout.openDrawer(GravityCompat.START);
		} else {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	/** 地図検索の店舗一覧のヘッダー（左は「一覧へ戻る」） */
	public void setupSearchMapHeader() {
		headerBar.setButtonImage(5, 0);
		headerBar.setButtonAction(5, 0);
	}

	/** 地図検索の店舗一覧のフッター（近くの店舗の項目を選択） */
	public void setupSearchMapFooter() {
		// Passes the "SHOP,search_map" key, so the footer marks the nearby-shops item as selected.
		setFooterMenuScreen("SHOP,search_map", null);
	}

	/** ヘッダーの戻るボタンの表示 */
	public void setBackButtonVisible(boolean visible) {
		headerBar.setBackButtonVisible(visible);
	}

	/** ヘッダーの状態（会員登録画面が false にする。ヘッダーの表示はこれでは変わらない） */
	public void updateHeaderState(boolean state) {
		headerState = state;
	}

	/** マイバイクの予約ページを開く */
	public void showReservation(String id) {
		openUrl(appConfig.getSettings().optString("zuttoride_reservation_url") + id);
	}

	/** サイドメニューを開けるようにする（false で閉じたまま） */
	public void setDrawerEnabled(boolean enabled) {
		// LOCKED_CLOSED keeps the drawer shut and also ignores swipe gestures; UNLOCKED allows it
		// to open again.
		drawerController.setLeftLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
}
