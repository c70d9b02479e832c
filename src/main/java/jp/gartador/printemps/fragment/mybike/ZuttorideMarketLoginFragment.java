/*
 * Shows a login form for a market account, built in code into the fragment_zrmarket_login layout
 * after a short delay. onCreate turns the activity's progress indicator on. onCreateView inflates
 * the layout and starts a worker thread whose run method sleeps 700 ms and then posts
 * buildLoginLayout to the main looper, which also turns the indicator off and enables the drawer.
 * The login button checks that both fields are non-blank, then passes the trimmed id and password
 * in a Bundle to fragmentListener.navigate under "request_zuttoride_market_login". loginPending
 * blocks repeated taps and is cleared only through showErrorMessage, which setErrorVisible also
 * calls.
 */
package jp.gartador.printemps.fragment.mybike;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Implements Runnable so the fragment itself serves as the body of the delayed-build thread
 * started in onCreateView.
 */
public class ZuttorideMarketLoginFragment extends BaseFragment implements Runnable {
	// メンバ変数生成
	RelativeLayout rootView;
	RootActivityImpl activity;
	Resources resources;
	DisplayMetrics displayMetrics;
	TextView errorText;
	EditText usernameField;
	EditText passwordField;

	//重複タップ回避用
	boolean loginPending = false;

	@Override
	public View getView() {
		return super.getView();
	}

	/** [1]フラグメント生成
	--------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fragmentTag names this fragment as the sender in the navigate call made by the login
		// button.
		fragmentTag = "ZuttorideMarketLoginFragment";

		// Activityからの呼び出し
		activity = (RootActivityImpl) this.getActivity();

		//Resourcesオブジェクトを生成
		resources = getActivity().getResources();
		// DisplayMatrics
		displayMetrics = getActivity().getResources().getDisplayMetrics();
		// 遷移時インジケータを表示
		activity.showProgress(true);
	}

	/** [2]フラグメント表示
	---------------------------------------------*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated and the build thread started only on a fresh creation; on a
		// restore, whatever the rootView field holds is returned as is.
		if (savedInstanceState == null){
			//レイアウトファイルの読み込み
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_login, null);
			rootView.setBackgroundColor(Color.rgb(255,255,255));
			// スレッド生成
			new Thread(this).start();
		}
		return rootView;
	}


	/*--------------------------------------
		ログインフォーム作成
	--------------------------------------*/
	public void buildLoginLayout(){
		// ログイン画面のベースレイアウト
		int padding = 0;
		// Every view built below is appended in turn to this LinearLayout inside scrollView1, so
		// the order of the addView calls is the order on screen.
		LinearLayout baseLayout = (LinearLayout)((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.zrmarket_login_frame);


		// One dp in pixels is divided by densityScale and truncated to an int unit used for all
		// paddings and margins. For example, density 3.0 with densityScale 2 gives (int)1.5 = 1,
		// so padding * 20 is 20 px.
		float dpToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.densityScale;
		padding = (int)dpToPx;

		// ページ先頭のヘッダー
		Bitmap bmpHeader = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/login_header.png").getAbsolutePath());
		// 比率が1以外の場合はリサイズ
		if(activity.getScale() != 1){
			bmpHeader = BitmapScaler.scale(
					bmpHeader,
					bmpHeader.getWidth() * activity.getScale() ,
					bmpHeader.getHeight() * activity.getScale()
					);
		}
		ImageView imgHeader = new ImageView(getActivity());
		imgHeader.setImageBitmap(bmpHeader);
		// The header spans the full display width at the height of the bitmap, scaled or not.
		imgHeader.setLayoutParams(new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), bmpHeader.getHeight()));
		baseLayout.addView(imgHeader);

		// ログインフォームのレイアウト
		LinearLayout mybikeLayout = new LinearLayout(getActivity());
		mybikeLayout.setOrientation(LinearLayout.VERTICAL);
		mybikeLayout.setPadding(padding * 20, padding * 20,padding * 20, padding * 0);

		// エラーテキスト
		Bitmap cautionIcon = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/caution.png").getAbsolutePath());
		// 比率が1以外の場合はリサイズ
		if(activity.getScale() != 1){
			cautionIcon = BitmapScaler.scale(
					cautionIcon,
					cautionIcon.getWidth() * activity.getScale(),
					cautionIcon.getHeight() * activity.getScale()
					);
		}
		BitmapDrawable iconCaution = new BitmapDrawable(getResources(), cautionIcon);

		errorText = new TextView(getActivity());
		errorText.setText(R.string.error_mybike_login);
		errorText.setTextSize(11 * activity.getScale());
		errorText.setTextColor(Color.rgb(255,1,21));
		errorText.setPadding(0, 0, 0, padding*12);
		errorText.setCompoundDrawablesWithIntrinsicBounds(iconCaution,null,null,null);
		errorText.setCompoundDrawablePadding(padding*4);
		// errorText must exist before this call, which hides the error until a login attempt fails
		// and, through showErrorMessage, also clears loginPending.
		setErrorVisible(false);
		mybikeLayout.addView(errorText);

		// ユーザID入力フォーム
		usernameField = new EditText(getActivity());
		usernameField.setTextSize(14 * activity.getScale());
		usernameField.setHint(R.string.hint_mybike_login_username);
		usernameField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		usernameField.setHintTextColor(Color.rgb(154,154,154));
		usernameField.setTextColor(Color.rgb(34,34,34));
		usernameField.setPadding(padding * 18, padding * 15,padding * 18, padding * 15);

		// 入力エリアの背景画像
		Bitmap inputAreaBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/input-area.png").getAbsolutePath());
		// 比率が1以外の場合はリサイズ
		if(activity.getScale() != 1){
			inputAreaBitmap = BitmapScaler.scale(
					inputAreaBitmap,
					inputAreaBitmap.getWidth() * activity.getScale(),
					inputAreaBitmap.getHeight() * activity.getScale()
					);
		}
		BitmapDrawable inputAreaBackground = new BitmapDrawable(activity.getResources(), inputAreaBitmap);    // 背景画像を適用

		usernameField.setBackgroundDrawable(inputAreaBackground);

		usernameField.setMaxLines(1);
		usernameField.setInputType(InputType.TYPE_CLASS_TEXT);
		// The length filter stops typed or pasted input at 128 characters.
		final int maxLength = 128; //最大文字数
		InputFilter[] usernameFieldFilters = new InputFilter[1];
		usernameFieldFilters[0] = new InputFilter.LengthFilter(maxLength);
		usernameField.setFilters(usernameFieldFilters);

		LayoutParams param = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;

		usernameField.setLayoutParams(param);
		// Enterキー検知してキーボード非表示に
				usernameField.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
						if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){

							// キーボードを閉じる
							InputMethodManager ims = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							// Hides the soft keyboard for this field's window when Enter is
							// pressed down.
							ims.hideSoftInputFromWindow(v.getWindowToken(), 0);

							// 入力内容を再設定する
							String input = ((SpannableStringBuilder) usernameField.getText()).toString();
							// Setting the text to its own plain string drops any spans on the
							// Editable and keeps only the characters.
							usernameField.setText(input);
							// Returning true consumes the Enter press so the default key handling
							// does not also run; other keys return false and proceed normally.
							return true;
						}
						return false;
					}
				});
		mybikeLayout.addView(usernameField);

		// パスワード入力フォーム
		passwordField = new EditText(getActivity());
		passwordField.setTextSize(14 * activity.getScale());
		passwordField.setHint(R.string.hint_mybike_login_passwork);
		passwordField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		passwordField.setHintTextColor(Color.rgb(154,154,154));
		passwordField.setTextColor(Color.rgb(34,34,34));
		passwordField.setPadding(padding * 18, padding * 15,padding * 18, padding * 15);
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setBackgroundDrawable(inputAreaBackground);

		passwordField.setMaxLines(1);
		// This combined value replaces the type set a few lines above and is the one in effect:
		// masked text entry.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final int maxLengthPw = 128; //最大文字数
		InputFilter[] passwordFieldFilters = new InputFilter[1];
		passwordFieldFilters[0] = new InputFilter.LengthFilter(maxLengthPw);
		passwordField.setFilters(passwordFieldFilters);


		LayoutParams param_psw = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param_psw.gravity = Gravity.CENTER_HORIZONTAL;
		param_psw.topMargin = padding * 10;

		passwordField.setLayoutParams(param_psw);
		// Enterキー検知してキーボード非表示に
		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
					// キーボードを閉じる
					InputMethodManager ims = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					ims.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// ユーザID入力内容を再設定する
					String input = ((SpannableStringBuilder) usernameField.getText()).toString();
					usernameField.setText(input);
					return true;
				}
				return false;
			}
		});
		mybikeLayout.addView(passwordField);

		// ログインボタン ----------------------------------------------------
		// Bitmapオブジェクトを生成
		Bitmap btnLoginNormal = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/login_button.png").getAbsolutePath());
		// 比率が1以外の場合はリサイズ
		if(activity.getScale() != 1){
			btnLoginNormal = BitmapScaler.scale(
					btnLoginNormal,
					btnLoginNormal.getWidth() * activity.getScale(),
					btnLoginNormal.getHeight() * activity.getScale()
					);
		}
		// ImageViewを配置
		ImageView btnLogin = new ImageView(getActivity());
		btnLogin.setImageBitmap(btnLoginNormal);
		btnLogin.setScaleType(ImageView.ScaleType.FIT_XY);

		LayoutParams param_login = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param_login.gravity = Gravity.CENTER_HORIZONTAL;
		param_login.topMargin = padding * 20;
		btnLogin.setLayoutParams(param_login);

		//エラーメッセージを表示しておく時間
		final int errorHideDelayMs = 10000;//10秒

		// Created inside buildLoginLayout, which runs on the main thread through the post in run,
		// so the delayed hides execute on the UI thread.
		final Handler handler = new Handler();
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap is ignored while loginPending is true. The flag is set here and cleared
				// only when showErrorMessage runs, which the blank-input branch does at once
				// through setErrorVisible(true).
				if(!loginPending){
					loginPending = true;

					// エラーメッセージ表示中なら非表示にする
					if( errorText.getVisibility() == View.VISIBLE ){
						setErrorVisible(false);
					}

					// Trimming makes whitespace-only input count as empty, so "   " in either
					// field shows the error instead of sending.
					if (usernameField.getText().toString().trim().isEmpty() || passwordField.getText().toString().trim().isEmpty()) {
						// 未入力時はエラーを表示し、10秒後に消す
						setErrorVisible(true);
						usernameField.setText("");
						passwordField.setText("");
						usernameField.requestFocus();

						//10秒後にエラーメッセージを消す
						handler.removeCallbacksAndMessages( null );//Handlerの連鎖破棄
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The error is hidden only if it is still visible when the delay
								// ends.
								if( errorText.getVisibility() == View.VISIBLE ){
									setErrorVisible(false);
								}
							}
						} , errorHideDelayMs);//10秒
					} else {
						// 遷移時インジケータを表示
						activity.showProgress(true);
						// ログインIDとパスワードの値を設定する
						Bundle loginArgs = new Bundle();
						// Both values are sent trimmed, e.g. " user1 " goes out as "user1". In
						// this branch loginPending stays true until showErrorMessage is called
						// again.
						loginArgs.putString( "login_id" , usernameField.getText().toString().trim());
						loginArgs.putString( "password" , passwordField.getText().toString().trim());
						// ラベル指定送信
						fragmentListener.navigate(fragmentTag, "request_zuttoride_market_login", loginArgs);
						// 遷移時インジケータを非表示
						activity.showProgress(false);
					}

				}
			}
		});
		mybikeLayout.addView(btnLogin);

		// パスワードを忘れた方のリンク ----------------------------------------------------
		TextView forgot_password = new TextView(getActivity());
		LayoutParams param_forgot = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_forgot.topMargin = padding * 15;

		forgot_password.setLayoutParams(param_forgot);
		forgot_password.setTextColor(Color.rgb(84, 184, 236));
		forgot_password.setTextSize(12 * activity.getScale());
		SpannableString forgot_password_ss = new SpannableString(getResources().getString(R.string.mybike_forgot_password));
		// The underline covers the whole string, from index 0 to its length.
		forgot_password_ss.setSpan(new UnderlineSpan(), 0, getResources().getString(R.string.mybike_forgot_password).length(),0);
		forgot_password.setText(forgot_password_ss);
		forgot_password.setVisibility(View.VISIBLE);

		// The link is always built, but it is taken out of the layout (GONE) when the activity's
		// forgotPasswordEnabled is false.
		if (!activity.forgotPasswordEnabled) {
			forgot_password.setVisibility(View.GONE);
		}

		forgot_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openUrl(activity.forgotPasswordUrl);
			}
		});
		mybikeLayout.addView(forgot_password);

		baseLayout.addView(mybikeLayout);

		// 区切り線
		LinearLayout divider = new LinearLayout(getActivity());
		//レイアウトのパラメータを生成
		LayoutParams layoutParam = new LayoutParams ((int)(activity.getDisplayWidth() * 0.99), padding * 1);
		layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParam.topMargin = padding * 20;

		divider.setLayoutParams(layoutParam);
		divider.setPadding(padding * -20, padding * 0,padding * -20, padding * 20);
		divider.setOrientation(LinearLayout.VERTICAL);
		divider.setBackgroundColor(Color.rgb(216, 216, 216));
		baseLayout.addView(divider);

		//アカウント登録ボタン作成 ----------------------------------------------------
		// Bitmapオブジェクトを生成
		Bitmap btnRegisterNormal = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/account_button.png").getAbsolutePath());
		// 比率が1以外の場合はリサイズ
		if(activity.getScale() != 1){
			btnRegisterNormal = BitmapScaler.scale(
					btnRegisterNormal,
					btnRegisterNormal.getWidth() * activity.getScale(),
					btnRegisterNormal.getHeight() * activity.getScale()
					);
		}
		// ImageViewを配置
		ImageView btnRegister = new ImageView(getActivity());
		btnRegister.setImageBitmap(btnRegisterNormal);
		btnRegister.setScaleType(ImageView.ScaleType.FIT_XY);

		LayoutParams param_register = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param_register.gravity = Gravity.CENTER_HORIZONTAL;
		param_register.topMargin = padding * 20;
		btnRegister.setPadding(padding * 20, padding * 0,padding * 20, padding * 0);

		btnRegister.setLayoutParams(param_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//アカウント登録URLを開く
				activity.openUrl(resources.getString(R.string.url_login_mybike_registration_prefix) + RootActivityImpl.deviceInfo.getDeviceId());
			}
		});
		baseLayout.addView(btnRegister);

		//--- マイバイク説明ボタン ----------------------------------------------------
		// Bitmapオブジェクトを生成
		Bitmap btnAboutMybikeNormal = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/mybike_button.png").getAbsolutePath());
		// 比率が1以外の場合はリサイズ
		if(activity.getScale() != 1){
			btnAboutMybikeNormal = BitmapScaler.scale(
					btnAboutMybikeNormal,
					btnAboutMybikeNormal.getWidth() * activity.getScale(),
					btnAboutMybikeNormal.getHeight() * activity.getScale()
					);
		}
		// ImageViewを配置
		ImageView btnAboutMybike = new ImageView(getActivity());
		btnAboutMybike.setImageBitmap(btnAboutMybikeNormal);

		LayoutParams param_btn_mybike = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param_btn_mybike.gravity = Gravity.CENTER_HORIZONTAL;
		param_btn_mybike.topMargin = padding * 15;
		btnAboutMybike.setLayoutParams(param_btn_mybike);

		btnAboutMybike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 説明ページのURLを開く
						activity.openUrl(resources.getString(R.string.url_login_mybike_about));
					}
				});
		baseLayout.addView(btnAboutMybike);

	}

	/** username付近エラー表示 */
	public void showErrorMessage(String message, boolean visible){
		// ログイン処理中フラグを戻す
		loginPending = false;

		if(!message.isEmpty()){
			errorText.setText(message);
		}else{
			errorText.setText(R.string.error_mybike_login);
		}
		// GONE rather than INVISIBLE, so a hidden error takes no space and the fields below move
		// up.
		errorText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	/**
	 * Besides changing visibility, this always restores the default error text and clears
	 * loginPending.
	 */
	public void setErrorVisible(boolean visible){
		showErrorMessage("", visible);
	}

	/** フラグメント開始
	---------------------------------------------*/
	@Override
	public void onStart() {
		super.onStart();
	}

	/** [3]フラグメント破棄
	---------------------------------------------*/
	@Override
	public void onDestroy() {
		// ビューを破棄
		if(rootView != null){
			// Detaches all children and drops the reference, so the inflated hierarchy is not held
			// after destruction.
			rootView.removeAllViews();
			rootView = null;
		}

		super.onDestroy();
	}

	/** [4]フラグメント破棄
	---------------------------------------------*/
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/** [10]フラグメント再開
	---------------------------------------------*/
	@Override
	public void onResume() {
		super.onResume();
		// Each resume closes the side menu, sets both drawer lock modes to 0 and both edge modes
		// to 2 when a drawerController exists, and brings back the footer when footerBar exists.
		if( activity != null ){
			// ドロワーメニューを閉じる
			activity.showSideMenu(false);

			//ドロワー設定を復帰
			if(activity.drawerController!=null){
				activity.drawerController.setLeftLockMode(0);
				activity.drawerController.setRightLockMode(0);
				activity.drawerController.setLeftEdgeMode(2);
				activity.drawerController.setRightEdgeMode(2);
			}

			// フッターメニューの表示復帰
			if(activity.footerBar != null){
				// Resets the footer menu with an empty screen name before making the footer
				// visible.
				activity.setFooterMenuScreen("", null);
				activity.setFooterVisible(true);
			}
		}
	}

	/** 汎用スレッド
	--------------------------------------*/
	@Override
	public void run() {
		try{
			// Runs on the worker thread started in onCreateView, so this pause does not block the
			// UI; building the views is posted to the main looper.
			Thread.sleep(700);
			// 遅延してから実行する処理
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// If the fragment was detached during the delay, getActivity() is null; the
					// cached activity field is then used to turn the progress indicator off, and
					// nothing is built.
					if (getActivity() == null) {	// 表示の前に画面を離れた
						activity.showProgress(false);
						return;
					}
					buildLoginLayout();
					// 遷移時インジケータを非表示
					activity.showProgress(false);

					//ドロワーのアクティベート
					if(activity!=null && activity.drawerController!=null){
						// The drawer is enabled only after the form has been built.
						activity.setDrawerEnabled(true);
					}
				}
			});
		}catch(Exception e){
			// Reached if the sleep is interrupted; the form is then not built and the progress
			// indicator is left as it was.
			e.printStackTrace();
		}
	}
}
