/*
 * Shows web content in a WebView inside the app's header and footer, and sends native results back
 * to the page. onCreate turns the arguments Bundle into mode flags and a normalized URL.
 * onCreateView inflates the layout once and starts run() on a worker thread, which waits briefly
 * and then posts initWebView and bindNavigationButtons to the main thread. initWebView sets up the
 * WebView, its fullscreen, file-chooser and geolocation handling, and loads the first URL with
 * headers or a members parameter chosen from those flags. File-chooser and barcode results come
 * back through the public deliver and handle methods and the static callbacks, and onResume runs
 * any pending script and sets the header and footer buttons.
 */
package jp.gartador.printemps.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;
import jp.gartador.printemps.fragment.apilink.ApiLinkTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends BaseFragment implements Runnable{

	/**
	 * Set in onCreate and set again in onCreateView. Almost every UI step below reads it.
	 */
	RootActivityImpl rootActivity = null;			// 親Activityの保持
	/**
	 *--------------------------------------------
	 * フラグメントクラス用のフィールド
	 *--------------------------------------------
	 */
	String currentUrl = null;
	/**
	 * Holds the URL as it was after onCreate added the scheme. Only the how-to check in onCreate
	 * reads it; currentUrl may be rewritten later.
	 */
	String originalUrl = null;

	Resources resources = null;

	private ValueCallback<Uri> uploadCallback = null;
	/**
	 * Static, so other classes can reach it. onShowFileChooser stores WebView's chooser callback
	 * here, and deliverFileResult consumes it and clears it.
	 */
	public static ValueCallback<Uri[]> fileUriCallback = null;
	/**
	 * deliverFilePathResult sends a path array to this callback and then resets it to null.
	 */
	public static ValueCallback<String[]> filePathCallback = null;	//同階層に置いたクラスからコールバック
	//ネイティブフルスクリーン表示用
	private View customView;
	/**
	 * Decor-view system UI flags saved when a custom view goes fullscreen and restored when it is
	 * hidden.
	 */
	private int savedUiVisibility;
	/**
	 * Set in onShowCustomView and called and cleared in onHideCustomView, so WebView learns the
	 * fullscreen view has closed.
	 */
	public WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * Inflated once in onCreateView. initWebView and the page callbacks look up the footer and
	 * frame in it.
	 */
	RelativeLayout rootLayout = null;			// このFragmentのルートView
	LinearLayout webFrame = null;
	/**
	 * Nulled in onDestroy; the async callbacks check this to tell that the screen has gone.
	 */
	WebView webView = null;


    //外部遷移可否フラグ
	boolean accessMode = false;
    boolean settingsMode = false;  //設定やHelpから来たか （IS_TIMELINE_HOWTOと合同）
    /**
     * Set to true each time the page opens a file chooser.
     */
    public boolean fileChooserPending = false;
    boolean registerMode = false;

    //URLにmembersを付加するときのキー
    String urlKeyA;
    String urlKeyB;
    String urlKeyC;
    /**
     * Set to true by checkMembersUrl whenever it rewrites currentUrl.
     */
    boolean membersAppended = false;  // URLにmembersを付加したか

	/**
	 * Taken from the IS_APILINK argument. Together with rootActivity.apiLinkEnabled it makes
	 * initWebView fetch the URL asynchronously instead of loading currentUrl.
	 */
	boolean apiLinkMode = false;

    private final int requestCode = 1002;
    /**
     * Recomputed by isTokenUrl on every onResume. initWebView reads whatever value it holds when
     * the posted init runs.
     */
    boolean tokenRequired = false;
    /**
     * Taken from the IS_SHAKE argument. In run() it skips the 400 ms wait and sets
     * rootActivity.shakeState to 8.
     */
    boolean shakeEnabled = false;
    /**
     * True when appConfig asks to hide the web footer and the screen is not in settings mode.
     * initWebView then hides the footer and gives the WebView a bottom margin.
     */
    boolean footerHidden = false;

    /**
     * True when appConfig asks for a footer margin or API links are enabled, outside settings
     * mode. In onResume it forces the activity footer visible.
     */
    boolean footerWithMargin = false;

    /**
     * When set, onResume switches the header to the button images and action used for the shop
     * move.
     */
    boolean moveShopMode = false; // 引数にMOVE_SHOPが来た
    /**
     * Set from a how-to URL or the IS_TIMELINE_HOWTO flag. It stops onResume from choosing left
     * header button type 0.
     */
    boolean timelineHowTo = false;
    /**
     * Starts true, but onShowCustomView also needs a non-null customView before it treats the call
     * as a hide. The first show therefore still displays the view.
     */
    public boolean customViewShowing = true;

    /**
     * Recomputed in onResume by isUnivaUrl. When true, initWebView loads the URL with a
     * Univa-Token header taken from preferences.
     */
    boolean univaTokenMode = false; // Univa-Token をヘッダに付けて読み込むURLか

	/**
	 *----------------------------------------------------
	 * JavaScriptインターフェース
	 * ・window.android.launchBarcodeScanner() で起動する。
	 *----------------------------------------------------
	 */
	class BarcodeScannerBridge {
		/**
		 * Added to the page as window.android in initWebView. WebView calls JavascriptInterface
		 * methods on its own background thread, not the UI thread.
		 */
		@JavascriptInterface
		public void launchBarcodeScanner() {
			// スキャナー起動をリクエスト
			sendBarcodeScanRequest();
		}
	}
	/**
	 * Sent as OMISE_MESSAGE with the scan request. handleBarcodeResult compares against it to
	 * recognize the scanner's reply.
	 */
	public final String barcodeScanAction = "omise_message_launch_barcode_scanner";
	/**
	 * Set by handleBarcodeResult, then run once and emptied by onResume.
	 */
	private String pendingScript; // jsへ送る文字列


	// 指定のキーが Bundle に含まれているかを返す。
	private boolean hasArgument(Bundle args, String key) {
		// A null Bundle counts as having no keys, so every mode flag stays false when there are no
		// arguments.
		return args != null && args.containsKey(key);
	}
	/**
	 *----------------------------------------------------
	 * URL正規化関数
	 * どのURLをどのように遷移・加工するか一括で決定する。
	 *----------------------------------------------------
	 */
	private String resolveUrl(String url) {
	    // 1. 対象URLかチェック
	    if (isMembersUrl(url)) {
	        // Only membersUrlPatterns decide this; urlKeyA, urlKeyB and urlKeyC are not consulted
	        // on this path.
	        return appendMembersParam(url);
	    }
	    // 2. それ以外はそのまま
	    return url;
	}
	/**
	 *----------------------------------------------------
	 * バーコードスキャナー起動リクエストを送信
	 *----------------------------------------------------
	 */
	private void sendBarcodeScanRequest() {
		// Does nothing when no listener is attached. The scanner's answer arrives later through
		// handleBarcodeResult.
		if (fragmentListener != null) {
			Bundle bundle = new Bundle();
			bundle.putString("OMISE_MESSAGE", barcodeScanAction);
			fragmentListener.navigate(fragmentTag, "move_barcode", bundle);
		}
	}
    /**
     * URLに会員IDのmembersパラメータを付加する。
     * members が既に付いている場合はそのまま返す。
     */
    private String appendMembersParam(String url) {
        // Zero-pads the member number to at least 7 digits, for example 1234 becomes "0001234".
        // Longer numbers are printed in full.
        String members = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNumber());

        // ? があり、かつ members がまだない → & を付ける
        if (url.contains("?") && !url.contains("members=")) {
            return url + "&members=" + members;
        }

        // ? がない → ? を付ける
        if (!url.contains("?") && !url.contains("?members")) {
            return url + "?members=" + members;
        }

        // すでに付与済み
        return url;
    }

	/**
	 * Must run on the main thread after onCreateView has inflated rootLayout; run() posts it
	 * there. It also sets webFrame, which bindNavigationButtons needs.
	 */
	private void initWebView(){
		//----------------------------------
		// WebView関連の初期化 START
		//----------------------------------

		// ----- HTML5のlocalStorage対応
		webFrame = (LinearLayout)rootLayout.findViewById(R.id.web_frame);

		getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();

		webView = (WebView)webFrame.findViewById(R.id.webView1);

		// The shared webViewClient field decides how links are handled and updates the back and
		// forward buttons when a page finishes.
		webView.setWebViewClient(webViewClient);

		//ネイティブフルスクリーン処理
		webView.setWebChromeClient(new	WebChromeClient(){

			// Acts only while customViewShowing is true. It takes the fullscreen view off the
			// decor view, restores the saved UI flags, tells WebView the view closed, and shows
			// the header and footer again.
			public void onHideCustomView(){
				//ネイティブフルスクリーンを解除
				if(true == customViewShowing){
					((FrameLayout)getActivity().getWindow().getDecorView()).removeView(customView);
					customView = null;
					//ﾌﾙｽｸﾘｰﾝﾓｰﾄﾞ解除時のUIに戻す
					getActivity().getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
					// The callback has to be told before it is dropped, or WebView keeps thinking
					// the video is fullscreen.
					customViewCallback.onCustomViewHidden();
					customViewCallback = null;

					// ★ ナビバー表示
					rootActivity.setHeaderMenuVisible(true);
					LinearLayout footer = rootLayout.findViewById(R.id.web_footer);
					footer.setVisibility(View.VISIBLE);

					customViewShowing = false;
				}
			}

			// If a custom view is already on screen, this call hides it rather than stacking a
			// second one.
			public void onShowCustomView(View view, CustomViewCallback callback) {
				//すでにネイティブフルスクリーンが表示されていたら解除する
				if(true == customViewShowing && null != customView){
					onHideCustomView();
				}else{
					customView = view;
					customViewShowing = true;

					//現在のUI表示状態を保存
					savedUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();

					customViewCallback = callback;
				    customView.setBackgroundColor(Color.BLACK);
					//ネイティブフルスクリーンを表示
					((FrameLayout)getActivity().getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
					//全画面表示
				getActivity().getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
);

					// ★ ナビバー削除
					rootActivity.setHeaderMenuVisible(false);
					// フッター削除
					LinearLayout footer = rootLayout.findViewById(R.id.web_footer);
					// The header and footer are hidden while the video fills the decor view, and
					// onHideCustomView shows them again.
					footer.setVisibility(View.GONE);

				}
			}

			// Keeps WebView's callback in the static fileUriCallback and asks the listener to open
			// a picker. Returning true means the app will answer the callback later, through
			// deliverFileResult.
			@Override
			public boolean onShowFileChooser(WebView webView,
											 ValueCallback<Uri[]> filePathCallbackParam,
											 WebChromeClient.FileChooserParams fileChooserParams) {

				//ファイル選択
				fileChooserPending = true;
				fileUriCallback = filePathCallbackParam;
				fragmentListener.navigate(fragmentTag, "open_file", null);
				return true;
			}

			// Shows a Yes/No dialog that cannot be cancelled. Each answer is passed to
			// callback.invoke with retain set to false, so the choice is not remembered for the
			// origin.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
														   final GeolocationPermissions.Callback callback) {
				String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				String buttonYes = getActivity().getResources().getString(R.string.dialog_button_yes);
				String buttonNo = getActivity().getResources().getString(R.string.dialog_button_no);

				new AlertDialog.Builder(getActivity())
	                    .setTitle(title)
	                    .setMessage(message)
	                    .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	//位置情報の利用を許可
	                        	callback.invoke(origin, true, false);
	                        }
	                    })
	                    .setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	//位置情報取得を拒否
	                        	callback.invoke(origin, false, false);
	                        	// Only the No branch dismisses the dialog explicitly; the Yes
	                        	// branch relies on the dialog closing itself after the click.
	                        	dialog.dismiss();
	                        }
	                    })
	                    .show()
	                    .setCancelable(false);
			}
			// Called when WebView withdraws a pending geolocation prompt. It shows an error dialog
			// through BitmapScaler.showDialog.
			@Override
			public void onGeolocationPermissionsHidePrompt() {
				String title = getActivity().getResources().getString(R.string.dialog_error_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
				String buttonClose = getActivity().getResources().getString(R.string.dialog_button_close);

				BitmapScaler.showDialog(getActivity(), title, message, buttonClose);
			}
		});

		// ----- 互換表示ON
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// ----- javascript 有効化
		webView.getSettings().setJavaScriptEnabled(true);
		// ----- HTML5 CSSのviewport指定に対応させるため（width=device-width height=device-height）
		webView.getSettings().setUseWideViewPort(true);

		//画像を自動で読み込む
		webView.getSettings().setLoadsImagesAutomatically(true);

		//ページの縮小を行う
		webView.getSettings().setLoadWithOverviewMode(true);

		//ウィンドウを開くJavaScript（WINDOW.OPEN）の動作を許可
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		//DOMストレージを有効化
		webView.getSettings().setDomStorageEnabled(true);

		//プラグインの動作
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		//UA
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " PalletApp");

		// ----- ピンチイン・ピンチアウトでのズームを許可
	    webView.getSettings().setBuiltInZoomControls(true);
	    // Built-in and supported zoom together allow pinch zoom; the lines below decide whether
	    // on-screen zoom buttons appear.
	    webView.getSettings().setSupportZoom(true);

	    // HTTPSのページではHTTPの混合コンテンツを読み込まない
	    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

	    //バーコードスキャナを呼び出すJavaScriptインターフェース
		webView.addJavascriptInterface(new BarcodeScannerBridge(), "android");


		// ---- ピンチイン・ピンチアウトでのズーム時のズームボタンの非表示
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	// From Honeycomb on, the on-screen buttons are hidden while pinch zoom still works.
	    	webView.getSettings().setDisplayZoomControls(false);
	    } else {
		    // 古い端末ではリフレクションでズームコントロールを非表示にする
		    try {
		        // On older versions a private settings field is set by reflection. If that fails,
		        // built-in zoom is turned off altogether, which also removes pinch zoom.
		        Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
		        field.setAccessible(true);
		        field.set(webView.getSettings(), false);
		    }   catch(Exception e){
		        webView.getSettings().setBuiltInZoomControls(false);
		    }
	    }
	    // ----- HTML5 位置情報を有効化
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			// Below Android N the geolocation database path is set to an app-private directory,
			// which is created here if missing.
			File file = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
			if (!file.exists()) {
				file.mkdirs();
			}
			webView.getSettings().setGeolocationDatabasePath(file.getPath());
		}
		webView.getSettings().setGeolocationEnabled(true);

	    // URLの読み込み処理
	    if (apiLinkMode && rootActivity.apiLinkEnabled) {
	        // APIリンク起動による遷移の場合、最新のURLをAPIから取得。
	        // 処理は非同期で行い、URLの取得後に読み込み処理を行う。
	    	new ApiLinkTask(getActivity(), new ApiLinkTask.Callback(){
				@Override
				public void onHomeLink(String url) {
				}
				@Override
				public void onShopLink(String url) {
				}
				@Override
				public void onCouponLink(String url) {
				}
				@Override
				public void onNewsLink(String url) {
				}
				@Override
				public void onMenuLink(String url) {
				}
				@Override
				public void onWebLink(String url) {
					// The task finishes asynchronously, and onDestroy may already have nulled
					// webView by then.
					if (webView == null) return;	// 行き先が届く前に画面を離れた

					String moveUrl = new String(url);

			    	// APIリンク起動による遷移の場合の条件追加
					Bundle b_webInfo =  new Bundle();
					b_webInfo.putString("MOVE_URL", moveUrl);
					b_webInfo.putString("ACCESS", "1");
			    	// ACCESS is put into the Bundle so loadFromBundle sets accessMode.
			    	// loadFromBundle then loads the URL it received.
			    	loadFromBundle(b_webInfo);
				}
	    	}).start();		// 非同期処理の実行
		} else if (currentUrl != null && !currentUrl.equals("")) {

			// An exact match with the API URL is loaded with client id and secret headers, and the
			// members logic below is skipped.
			String apiUrl = RootActivityImpl.apiSettings.getApiUrl();
			if (currentUrl.equals(apiUrl)) {
				String apiClientId = RootActivityImpl.apiSettings.getClientId();
				String apiClientSecret = RootActivityImpl.apiSettings.getClientSecret();

				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("X-Pallet-Client-Id", apiClientId);
				headerMap.put("X-Pallet-Client-Secret", apiClientSecret);

				webView.loadUrl(currentUrl, headerMap);
			} else {
				// ログインしているかつトークンが必要なURLの場合
				if (RootActivityImpl.apiSettings.isLoggedIn()
						&& (tokenRequired)) {
 					// For logged-in sessions on token URLs, the stored store token goes into a
 					// header. When that token is empty, checkMembersUrl may add the members
 					// parameter to currentUrl before the load.
 					String token = AppPreferences.getInstance(getContext()).getStoreToken(rootActivity.storeKey);
 					Map<String, String> headerMap = new HashMap<String, String>();
 					headerMap.put("X-BizPalletStore-Token", token);
                    // tokenが空の場合
                    if ("".equals(token)) {
    					// 会員IDの付加をするか否か
    					checkMembersUrl();
                    }
 					webView.loadUrl(currentUrl, headerMap);
 				}else{
 					// The Univa-Token branch loads currentUrl with the header only and adds no
 					// members parameter.
 					if(univaTokenMode){
 						String token = AppPreferences.getInstance(getContext()).getUnivaToken(rootActivity.storeKey);
 						Map<String, String> headerMap = new HashMap<String, String>();
 						headerMap.put("Univa-Token", token);
 						webView.loadUrl(currentUrl, headerMap);
 					}else{
						// appendMembersEnabled adds members to any URL. Otherwise checkMembersUrl
						// adds it only when a configured key or pattern matches.
						if (rootActivity.appendMembersEnabled) {
							currentUrl = appendMembersParam(currentUrl);
						}else{
                   		// 会員IDの付加をするか否か
							checkMembersUrl();
						}
                    	webView.loadUrl(currentUrl);
 					}
                }
			}
		}

		//フリックスクロールを有効に
		webView.setScrollContainer(true);


    	// The footer has three layouts. Settings mode hides it. footerHidden hides it and gives
    	// the WebView a bottom margin of 220 × scale px, for example 330 px at scale 1.5. In every
    	// other case the four footer button images are built.
    	if (settingsMode) {
    		LinearLayout footer = rootLayout.findViewById(R.id.web_footer);
    		footer.setVisibility(View.GONE);
    	}
    	// ★ フッター非表示
    	else if (footerHidden) {
    		LinearLayout footer = rootLayout.findViewById(R.id.web_footer);

    		LinearLayout.LayoutParams layout =
        		    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        	    // margin
    		layout.bottomMargin = (int)(220 * rootActivity.getScale());
    		footer.setVisibility(View.GONE);
    		webView.setLayoutParams(layout);
    	}
    	else if(!settingsMode){
	    	// Each button image is decoded from the stored image path plus "web/". When the scale
	    	// is not 1.0 the bitmap is resized by it, for example 60×40 at scale 1.5 becomes
	    	// 90×60.
	    	ImageButton imageButton1  = (ImageButton)webFrame.findViewById(R.id.imageButton1);
			Bitmap bitmap1  = BitmapFactory.decodeFile(
					new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath()+ "web/homepage_controll_back.png").getAbsolutePath()
			);


			//拡張分適用
	    	if(rootActivity.getScale() != 1.0f){
	    		float scaleWidth1 = bitmap1.getWidth() * rootActivity.getScale();
	    		float scaleHeight1 = bitmap1.getHeight() * rootActivity.getScale();
	    		bitmap1 = BitmapScaler.scale(bitmap1, scaleWidth1, scaleHeight1);
	    	}
	    	BitmapDrawable bitmapDrawableEnabled1 = new BitmapDrawable(resources,bitmap1);

			Bitmap grayBitmap  = BitmapFactory.decodeFile(
					new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath()+ "web/homepage_controll_back_disabled.png").getAbsolutePath()
			);

	    	if(rootActivity.getScale() != 1.0f){
	    		float scaleWidth = grayBitmap.getWidth() * rootActivity.getScale();
	    		float scaleHeight = grayBitmap.getHeight() * rootActivity.getScale();
	    		grayBitmap = BitmapScaler.scale(grayBitmap, scaleWidth, scaleHeight);
	    	}
	    	BitmapDrawable bitmapDrawableDisabled1 = new BitmapDrawable(resources,grayBitmap);

	    	// ボタンの状態ごとに画像を変える
	    	StateListDrawable states1 = new StateListDrawable();
	    	// The negative attribute marks the disabled state. onPageFinished switches the back
	    	// and forward buttons between these two images by enabling or disabling them.
	    	states1.addState(new int[]{android.R.attr.state_enabled}, bitmapDrawableEnabled1);
	    	states1.addState(new int[]{-android.R.attr.state_enabled}, bitmapDrawableDisabled1);

	    	imageButton1.setImageDrawable(states1);

	    	ImageButton imageButton2  = (ImageButton)webFrame.findViewById(R.id.imageButton2);

			Bitmap bitmap2  = BitmapFactory.decodeFile(
					new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath()+ "web/homepage_controll_next.png").getAbsolutePath()
			);

	    	if(rootActivity.getScale() != 1.0f){
	    		float scaleWidth2 = bitmap2.getWidth() * rootActivity.getScale();
	    		float scaleHeight2 = bitmap2.getHeight() * rootActivity.getScale();
	    		bitmap2 = BitmapScaler.scale(bitmap2, scaleWidth2, scaleHeight2);
	    	}
	    	BitmapDrawable bitmapDrawableEnabled2 = new BitmapDrawable(resources,bitmap2);

			Bitmap grayBitmap2  = BitmapFactory.decodeFile(
					new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath()+ "web/homepage_controll_next_disabled.png").getAbsolutePath()
			);
	    	if(rootActivity.getScale() != 1.0f){
	    		float scaleWidth = grayBitmap2.getWidth() * rootActivity.getScale();
	    		float scaleHeight = grayBitmap2.getHeight() * rootActivity.getScale();
	    		grayBitmap2 = BitmapScaler.scale(grayBitmap2, scaleWidth, scaleHeight);
	    	}
	    	BitmapDrawable bitmapDrawableDisabled2 = new BitmapDrawable(resources,grayBitmap2);

	    	// ボタンの状態ごとに画像を変える
	    	StateListDrawable states2 = new StateListDrawable();
	    	states2.addState(new int[]{android.R.attr.state_enabled}, bitmapDrawableEnabled2);
	    	states2.addState(new int[]{-android.R.attr.state_enabled}, bitmapDrawableDisabled2);

	    	imageButton2.setImageDrawable(states2);


	    	ImageButton imageButton3  = (ImageButton)webFrame.findViewById(R.id.imageButton3);

			Bitmap bitmap3  = BitmapFactory.decodeFile(
					new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath()+ "web/homepage_controll_out.png").getAbsolutePath()
			);

	    	if(rootActivity.getScale() != 1.0f){
	    		float scaleWidth2 = bitmap3.getWidth() * rootActivity.getScale();
	    		float scaleHeight2 = bitmap3.getHeight() * rootActivity.getScale();
	    		bitmap3 = BitmapScaler.scale(bitmap3, scaleWidth2, scaleHeight2);
	    	}
	    	BitmapDrawable bitmapDrawableEnabled3 = new BitmapDrawable(resources,bitmap3);

	    	StateListDrawable states3 = new StateListDrawable();
	    	states3.addState(new int[]{android.R.attr.state_enabled}, bitmapDrawableEnabled3);
	    	// The external-open and reload buttons get only an enabled image, because they are
	    	// never disabled.
	    	imageButton3.setImageDrawable(states3);


	    	ImageButton imageButton4  = (ImageButton)webFrame.findViewById(R.id.imageButton4);

			Bitmap bitmap4  = BitmapFactory.decodeFile(
					new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath()+ "web/homepage_controll_reload.png").getAbsolutePath()
			);

	    	if(rootActivity.getScale() != 1.0f){
	    		float scaleWidth2 = bitmap4.getWidth() * rootActivity.getScale();
	    		float scaleHeight2 = bitmap4.getHeight() * rootActivity.getScale();
	    		bitmap4 = BitmapScaler.scale(bitmap4, scaleWidth2, scaleHeight2);
	    	}
	    	BitmapDrawable bitmapDrawableEnabled4 = new BitmapDrawable(resources,bitmap4);

	    	StateListDrawable states4 = new StateListDrawable();
	    	states4.addState(new int[]{android.R.attr.state_enabled}, bitmapDrawableEnabled4);
	    	imageButton4.setImageDrawable(states4);

			// Webフッターの高さは 50dp × 倍率
			LinearLayout footer = rootLayout.findViewById(R.id.web_footer);
			float footerHeight = 50;
			// Converts 50 dp to pixels and then multiplies by the app scale. For example, density
			// 2.0 and scale 1.5 give 50 × 2.0 × 1.5 = 150 px.
			int footerHeightPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, footerHeight, resources.getDisplayMetrics()) * rootActivity.getScale());
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeightPx);
			footer.setLayoutParams(layout);
		}
	}

	/**
	 *----------------------------------------------------
	 * 画面下の戻る・進む・外部ブラウザ・再読み込みボタンのイベントリスナー
	 *----------------------------------------------------
	 */
	private void bindNavigationButtons(){
		// 戻る
		ImageButton imageButton1  = (ImageButton)webFrame.findViewById(R.id.imageButton1);
		// Needs webFrame and webView, so it runs only after initWebView, in the posted init.
		imageButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.goBack();
			}
		});

		// 進む
		ImageButton imageButton2  = (ImageButton)webFrame.findViewById(R.id.imageButton2);
		imageButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.goForward();
			}
		});

		// 外部ブラウザ等で開く
	    ImageButton imageButton3 = (ImageButton)webFrame.findViewById(R.id.imageButton3);
	    imageButton3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Hands the page that is showing, not the URL the screen was opened with, to an
	        	// ACTION_VIEW intent.
	        	Uri uri = Uri.parse(webView.getUrl());
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            startActivity(intent);
	        }
	    });

		// 再読み込み
		ImageButton imageButton4  = (ImageButton)webFrame.findViewById(R.id.imageButton4);
		imageButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});
	}
	/**
	 * Both shouldOverrideUrlLoading overloads funnel into handleUrl, so newer and older WebView
	 * versions route links the same way.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		//URL のロードを WebView が処理するかどうかを設定する。

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        /**
         * http(s) 以外は外部アプリで開き、http(s) は必要に応じて会員IDを付けて読み込み直す。
         */
        private boolean handleUrl(WebView view, String url) {
            // A URL with any scheme other than http: or https: goes to another app, and true is
            // returned so WebView does not try to load it.
            if (!url.startsWith("http:")
                    && !url.startsWith("https:")) {
                if (url.startsWith("intent:")) {
                    // intent: URLs are launched only when the package named here is installed;
                    // otherwise its store page is opened.
                    if (hasPackageInstalled("jp.naver.line.android")) {
                        // LINEアプリがインストールされていれば起動するのみ
                        try {
                            Intent i = Intent.parseUri( url , Intent.URI_INTENT_SCHEME );
                            // ブラウザから起動可能なアクティビティのみを対象にする
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Clearing the component and selector parsed from the URL leaves the
                            // system to choose among BROWSABLE activities, not a target named
                            // inside the URL.
                            i.setComponent(null);
                            i.setSelector(null);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            try {
                                getActivity().startActivity(i);
                            } catch(ActivityNotFoundException e) {
                                // 該当アプリがインストールされていないため無視
                            }
                        } catch (URISyntaxException e) {
                            // URLがインテント用に構成されていないため無視
                        }
                    } else {
                        // Tries the market: scheme first and falls back to the web store page when
                        // no app handles it.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=jp.naver.line.android")));
                        } catch(ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                        }
                    }
                } else {
                    // Other schemes go to whatever app handles ACTION_VIEW. Any failure, including
                    // having no handler, is ignored.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }

                return true;
            }else{
                // 行き先URLを決定
                String finalUrl = resolveUrl(url);
                if (!url.equals(finalUrl)) {// 異なる場合のみ読み込み直し
					view.loadUrl(finalUrl);
					return true;
                }
            }
            // False lets WebView load an unchanged http(s) URL itself.
            return false;
        }
        //URL のロードを開始したことを通知する。
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		//URL のロードが終了したことを通知する。戻る・進むボタンの有効状態を更新する。
		@Override
		public void onPageFinished(WebView view, String url) {
			// Refreshes the back and forward buttons after every page load, which switches each
			// between its enabled and disabled image.
			if (view.canGoBack()) {
				((ImageButton)webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
			} else {
				((ImageButton)webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
			}
			if (view.canGoForward()) {
				((ImageButton)webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
			} else {
				((ImageButton)webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
			}
			// Below KitKat the WebView is raised above its sibling views once the page has loaded.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				view.bringToFront();
			}
		}

				// Uses the older error callback, which WebView reports for main-frame load
				// failures. It shows a fixed "communication error" toast.
				@Override
				public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
				// エラーがあれば画面に表示
				Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

					// Passes the challenge to showAuthDialog and forwards the user's answer to
					// WebView's auth handler.
					showAuthDialog(host, new AuthCallback() {
						@Override public void proceed(String account, String password) {
							handler.proceed(account, password);
						}
						@Override public void cancel() {
							handler.cancel();
						}
					});

				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// Asks the user whether to go on with the certificate error. Continue calls
					// proceed. Cancel calls cancel and asks the activity to go back a page.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.ofuro_search_security_title);
					builder.setMessage(R.string.ofuro_search_security_warning);
					builder.setPositiveButton(R.string.ofuro_search_security_continue , new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.proceed();
						};
					});
					builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
							rootActivity.navigate(fragmentTag, "page_back", null);
						};
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
	}; //WebViewClient


	/*共通利用部 START*/

    // トークンを要するURLの場合にtrueを返す
    public boolean isTokenUrl() {
        for (int i = 0; i < RootActivityImpl.apiSettings.getTokenUrlList(getActivity()).size(); i++) {
            String apiUrl = RootActivityImpl.apiSettings.getTokenUrlList(getActivity()).get(i);
            if (currentUrl.startsWith(apiUrl)) {
                return true;
            }
        }
      // トークンが必要な状況は下記のみ
        if((currentUrl.equals(RootActivityImpl.apiSettings.getHomeUrl())) && (RootActivityImpl.apiSettings.isLoggedIn())){
            return true;
        }
        return false;
    }
	/*共通利用部 END*/


    //指定のアプリケーションのインストール可否を確認
	public boolean hasPackageInstalled(String pname) {
	    // getApplicationInfo throws NameNotFoundException for a missing package, which leaves
	    // appInfo null and the result false.
	    PackageManager pm = rootActivity.getPackageManager();
	    ApplicationInfo appInfo = null;
	    try {
	        appInfo = pm.getApplicationInfo(pname, 0);
	    } catch (PackageManager.NameNotFoundException e) {
	    }

	    if (appInfo != null) {
	        return true;
	    } else {
	        return false;
	    }
	}

	/**
	 * ファイル選択用のコールバックをJavaScriptへ受け渡す共通処理。
	 */
	public void deliverFileResult(Uri uri) {
		// A null uri, meaning the pick was cancelled, is passed as null; a chosen file is wrapped
		// in a one-element array. Both callbacks are cleared, so a chooser is answered no more
		// than once here.
		if (webView != null) {
			webView.requestFocus();

		}
		if (fileUriCallback != null) {
			fileUriCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
		}
		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(uri);
		}
		uploadCallback = null;
		fileUriCallback = null;
	}

	/**
	 * ファイルパスをJavaScriptへ受け渡す。パスが無い場合は空配列を渡す。
	 */
	public void deliverFilePathResult(String path, Uri uri) {
		// A null path is sent as an empty array, not null. Any exception from the callback is
		// swallowed.
		if (webView != null) {
			webView.requestFocus();
		}
		try {
			if (filePathCallback != null) {
				if (path != null) {
					filePathCallback.onReceiveValue(new String[]{path});
				} else {
					filePathCallback.onReceiveValue(new String[0]);
				}
			}
			filePathCallback = null;
		} catch (Exception e) {
		}
	}

	/**
	 * バーコードスキャン結果を受け取り、画面復帰時に実行するスクリプトを用意する。
	 */
	public void handleBarcodeResult(String message, Object result) {
		// Only a message equal to barcodeScanAction is handled, and result is cast to String.
		// JSONObject.quote turns the barcode into a JavaScript string literal, for example
		// 4901234567894 becomes barcodeScanCompleted("4901234567894"). An empty code calls
		// barcodeScanFailed. Nothing runs until the next onResume.
		if (!TextUtils.isEmpty(message) && message.equals(barcodeScanAction)) {
			String barcode = (String) result;
			pendingScript = TextUtils.isEmpty(barcode) ? "javascript:window.omise.barcodeScanFailed()"
					: "javascript:window.omise.barcodeScanCompleted(" + JSONObject.quote(barcode) + ")";
		}
	}

	/**
	 * Called with an API-link URL once the async lookup returns. Unlike initWebView, it ignores
	 * token and Univa headers and adds members only when urlKeyA appears in the URL.
	 */
	public void loadFromBundle(Bundle b_webInfo) {
		//パラメータからURL設定
		if(b_webInfo.containsKey("MOVE_URL")){
			currentUrl = b_webInfo.getString("MOVE_URL");
		}
		if(b_webInfo.containsKey("ACCESS")){
			accessMode = true;
		}

		//開くURLが取得できなかった時のケア
		if (currentUrl != null && !currentUrl.equals("")) {

			String apiUrl = RootActivityImpl.apiSettings.getApiUrl();
			if (currentUrl.equals(apiUrl)) {
				String apiClientId = RootActivityImpl.apiSettings.getClientId();
				String apiClientSecret = RootActivityImpl.apiSettings.getClientSecret();

				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("X-Pallet-Client-Id", apiClientId);
				headerMap.put("X-Pallet-Client-Secret", apiClientSecret);

				webView.loadUrl(currentUrl, headerMap);
			} else {
				//urlキーチェックに基づく会員ID付加
				if (urlKeyA != null && (currentUrl.contains(urlKeyA)) ) {
					// Adds "&members=" and the padded number, for example currentUrl +
					// "&members=0001234", without checking for an existing "?" or members
					// parameter.
					String members = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNumber());
					currentUrl = currentUrl + "&members=" + members;
				}
				webView.loadUrl(currentUrl);
			}
		}

		//フリックスクロールを有効に
		webView.setScrollContainer(true);

	}

	/**
	 *-----------------------------
	 * フラグメントクラスの基本メソッド
	 *-----------------------------
	 */

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		// Does nothing beyond the base class; setup happens in onCreate and onCreateView.
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Runs before onCreateView. It turns the arguments into the flags that initWebView and
	 * onResume read, and starts the progress indicator, which run() stops later.
	 */
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		fragmentTag = "WebFragment";
		rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
		rootActivity.showProgress(true);

		// bundle データを抽出
		Bundle b_webInfo = getArguments();
        currentUrl = "";

		if(hasArgument(b_webInfo, "MOVE_URL")){
			currentUrl = b_webInfo.getString("MOVE_URL","");
		}

		// スキームが無い場合は https を付ける
		currentUrl = currentUrl.contains("http") ? currentUrl : "https://" + currentUrl;

		originalUrl = currentUrl;

		// A how-to page can be flagged either by its URL or by the IS_TIMELINE_HOWTO argument.
		if(originalUrl.contains("howto.example") || (b_webInfo != null && b_webInfo.getBoolean("IS_TIMELINE_HOWTO", false)) ) {
			timelineHowTo = true;
		}

		shakeEnabled = (hasArgument(b_webInfo, "IS_SHAKE"));
		apiLinkMode = hasArgument(b_webInfo, "IS_APILINK");

		accessMode = hasArgument(b_webInfo, "ACCESS");
		registerMode = hasArgument(b_webInfo, "REGIST");
		moveShopMode  = hasArgument(b_webInfo, "MOVE_SHOP");

		//フッターを非表示にする
		settingsMode = hasArgument(b_webInfo, "SETTING");
		// IS_TIMELINE_HOWTO でもフッター非表示
		if(settingsMode != true && (b_webInfo != null && b_webInfo.getBoolean("IS_TIMELINE_HOWTO", false))){
			// IS_TIMELINE_HOWTO also counts as settings mode, so the footer is hidden as well.
			settingsMode = true;
		}
			// Settings mode takes priority, so footerHidden is never set alongside it.
			if(RootActivityImpl.appConfig.hideWebFooter == true && settingsMode == false){
				footerHidden = true;
			}

		// Settings mode also rules out the footer margin.
		if((RootActivityImpl.appConfig.webFooterWithMargin == true || rootActivity.apiLinkEnabled == true)&& settingsMode == false){
			footerWithMargin = true;
		}
	}
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates and starts initialization only the first time. Later calls return the
		// rootLayout kept from before, and on a restored state with no prior view that is null.
		if (savedInstanceState == null && webView == null) {
			// Viewをインフレーション
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
			rootActivity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();

			// Runs this fragment's run() on a new worker thread, which later posts the WebView
			// setup to the main thread.
			new Thread(this).start();
		}

		return rootLayout;

	}

	/**
	 * Removes both clients before destroy, then nulls webView, so late callbacks such as onWebLink
	 * and the deliver methods find it gone.
	 */
	@Override public void onDestroy() {

		if (webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);

			webView.destroy();
			webView = null;
		}


		super.onDestroy();
	}

	@Override public void onPause() {
		super.onPause();
		if (webView != null) {
			// Pauses the WebView's processing while the fragment is not visible.
			webView.onPause();
		}

		if(null != rootActivity){
			rootActivity.setPaused(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 保留中のスクリプトがあれば実行
		if (webView != null) {
			// Runs the pending script through evaluateJavascript on KitKat and later, or as a
			// javascript: URL on older versions. It is then emptied so it runs only once.
			webView.onResume();
			if (!TextUtils.isEmpty(pendingScript)) {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(pendingScript, null);
				} else {
					webView.loadUrl(pendingScript);
				}
				pendingScript = "";
			}
		}

		if(null != rootActivity){
			rootActivity.setPaused(false);
		} else {
			// With no activity there is nothing to update in the header or footer.
			return;
		}

		rootActivity.updateHeader();
        // Recomputed on every resume from currentUrl, so navigation state set here affects
        // initWebView if it has not run yet.
        tokenRequired = isTokenUrl();
        univaTokenMode = isUnivaUrl(currentUrl);

        // メニューバー設定
		if (rootActivity.headerBar != null) {

			// メニュー
			if (leftButtonType  >= 0) {
				// A non-negative leftButtonType overrides the mode-based choice. Otherwise type 0
				// is used only when none of access, token, register or how-to mode applies, and
				// type 1 in every other case.
				rootActivity.headerBar.setButtonImage(leftButtonType , 0);
				rootActivity.headerBar.setButtonAction(leftButtonType , 0);
			} else if ((!accessMode && !tokenRequired && !registerMode) && !timelineHowTo) {
				rootActivity.headerBar.setButtonImage(0, 0);
				rootActivity.headerBar.setButtonAction(0, 0);
			} else {
				rootActivity.headerBar.setButtonImage(1, 0);
				rootActivity.headerBar.setButtonAction(1, 0);
			}

			if (rightButtonType >= 0) {
				// A non-negative rightButtonType overrides. Otherwise register mode uses type 4
				// and every other case type 2.
				rootActivity.headerBar.setButtonImage(rightButtonType, 1);
				rootActivity.headerBar.setButtonAction(rightButtonType, 1);
			} else if (registerMode) {
				rootActivity.headerBar.setButtonImage(4, 1);
				rootActivity.headerBar.setButtonAction(4, 1);
			} else {
				rootActivity.headerBar.setButtonImage(2, 1);
				rootActivity.headerBar.setButtonAction(2, 1);
			}
		}
		// 会員登録画面からの動線を用意
		if (rootActivity.fromRegistration) {
			// Once registration is complete, this replaces the header images and left action
			// chosen above.
			if (rootActivity.registrationComplete) {
				rootActivity.headerBar.setButtonImage(1, 0);
				rootActivity.headerBar.setButtonAction(1, 0);
				rootActivity.headerBar.setButtonImage(4, 1);
			}
		}
		// Applied last, so the shop images and right action override the choices above.
		if(moveShopMode){
			rootActivity.headerBar.setButtonImage(3, 0);
			rootActivity.headerBar.setButtonImage(5, 1);
			rootActivity.headerBar.setButtonAction(6, 1);
		}

		// フッター表示
		if (rootActivity.footerBar != null) {

			// Tells the activity the footer is showing a web screen for this URL.
			rootActivity.setFooterMenuScreen("WEB," + currentUrl, null);

			// With a margin the activity footer is always shown; otherwise its visibility takes
			// the value of footerHidden.
			if (footerWithMargin){
				rootActivity.setFooterVisible(true);
			} else {
				rootActivity.setFooterVisible(footerHidden);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

	@Override
	public void run() {
		// Runs on the worker thread started in onCreateView. The shake case sets shakeState to 8
		// and skips the 400 ms wait.
		try {
			if(shakeEnabled == true){
				rootActivity.shakeState = 8;
			} else{
				Thread.sleep(400);
			}
			// メインスレッドでWebViewを初期化
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					// If the fragment has been detached before the post runs, only the progress
					// indicator is cleared.
					if (getActivity() == null) {	// 初期化の前に画面を離れた
						rootActivity.showProgress(false);
						return;
					}
					// initWebView has to run first, because it assigns webFrame and webView, which
					// the button listeners use.
					initWebView();
					bindNavigationButtons();
					rootActivity.showProgress(false);
					if(rootActivity != null && rootActivity.headerBar != null){
                        rootActivity.setHeaderMenuVisible(true);
                    }
				}
			});
		}
		catch (Exception e) {
		}
	}

    //HTTP認証のダイアログの表示パーツ
    public interface AuthCallback {
        /**
         * Used to pass the dialog's result back to WebView's HttpAuthHandler.
         */
        void proceed(String account, String password);
        void cancel();
    }
	    /**
	     * Fills the fields with credentials saved for this host. On OK it saves only the values
	     * that changed and passes the typed values on. Cancel passes cancel on.
	     */
	    public void showAuthDialog(String host, final AuthCallback callback) {
        String title = getResources().getString(R.string.dialog_request_auth_title);
        String button_ok = getResources().getString(R.string.dialog_request_auth_button_ok);
        String button_cancel = getResources().getString(R.string.dialog_request_auth_button_cancel);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(title);
        dialog.setMessage(null);

        final String account = AppPreferences.getInstance(getContext()).getAuthAccount(host);
        final String password = AppPreferences.getInstance(getContext()).getAuthPassword(host);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_input_auth_web, null);
        final EditText editText_account = (EditText)view.findViewById(R.id.account_edit);
        editText_account.setText(account);

        final EditText editText_password = (EditText)view.findViewById(R.id.password_edit);
        editText_password.setText(password);

        dialog.setView(view);

        dialog.setPositiveButton(button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputAccount = editText_account.getText().toString();
                String inputPassword = editText_password.getText().toString();

                // アカウントが変更されている場合
                if(!inputAccount.equals(account)) {
                    AppPreferences.getInstance(getContext()).setAuthAccount(host, inputAccount);
                }

                // パスワードが変更されている場合
                if(!inputPassword.equals(password)) {
                    AppPreferences.getInstance(getContext()).setAuthPassword(host, inputPassword);
                }

                callback.proceed(inputAccount, inputPassword);
            }
        });

        dialog.setNegativeButton(button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.cancel();
            }
        });

        dialog.create().show();
    }

    /**
     * 現在のURLを取得
     */
    public String getUrl(){
    	// Returns currentUrl after any scheme or members rewriting, not the page WebView is
    	// showing now.
    	return currentUrl;
    }
    /**
     * True when the URL contains any configured pattern as a substring. A JSONException is printed
     * and that entry is then used as null.
     */
    public boolean isUnivaUrl(String url) {
		if (RootActivityImpl.appConfig.univaUrlPatterns != null) {
			int numPatterns = RootActivityImpl.appConfig.univaUrlPatterns.length();
			for (int i = 0; i < numPatterns; i++) {
				String pattern = null;
				try {
					pattern = RootActivityImpl.appConfig.univaUrlPatterns.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (url.contains(pattern)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Reads the three URL keys from appConfig on every call. When a key or members pattern
	 * matches, it rewrites currentUrl in place and sets membersAppended, so callers must load
	 * currentUrl afterwards.
	 */
	public void checkMembersUrl(){
		urlKeyA = RootActivityImpl.appConfig.getUrlKeyA();
		urlKeyB = RootActivityImpl.appConfig.getUrlKeyB();
        urlKeyC = RootActivityImpl.appConfig.getUrlKeyC();
		boolean membersUrl = isMembersUrl(currentUrl);

		//urlキーチェックに基づく会員ID付加
		if (currentUrl.contains(urlKeyA) || currentUrl.contains(urlKeyB)
				|| currentUrl.contains(urlKeyC) || membersUrl) {

            membersAppended = true;
            currentUrl = appendMembersParam(currentUrl);
		}
	}
	/**
	 *----------------------------------------------------
	 * 会員ID付加対象URL判定
	 * 設定のURLパターンのいずれかを含むかを判定する。
	 *----------------------------------------------------
	 */
	private boolean isMembersUrl(String url) {
	    // A substring match against each configured pattern. A JSONException stops the scan, is
	    // logged, and gives false.
	    if (RootActivityImpl.appConfig.membersUrlPatterns != null) {
	        try {
	            int len = RootActivityImpl.appConfig.membersUrlPatterns.length();
	            for (int i = 0; i < len; i++) {
	                if (url.contains(RootActivityImpl.appConfig.membersUrlPatterns.getString(i))) {
	                    return true;
	                }
	            }
	        } catch (org.json.JSONException e) {
	            Log.e(fragmentTag, "JSONException: ", e);
	        }
	    }
	    return false;
	}


}
