/*
 * Shows a full-screen confirmation popup, over a transparent window, for registering a chosen item
 * as the user's car, built in code on top of the dialog_mycar layout. onCreate reads the "id" and
 * "position" arguments, creates and configures the Dialog, then calls setupViews, and
 * onCreateDialog hands back that prebuilt Dialog. Every image is decoded from the app's image
 * directory and, when the activity's scale is not 1, resized by that factor. Each of the three
 * buttons dismisses the dialog and clears dialogShowing on activity.bikeShopManager.myCarFragment;
 * only the yes button also records the position and calls registerMyCar with the item id.
 */
package jp.gartador.printemps.fragment.mybike;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;

public class MyCarDateDialogFragment extends DialogFragment {
	/**
	 * Created in onCreate and returned unchanged by onCreateDialog; every click handler dismisses
	 * this same instance.
	 */
	private Dialog dialog;
	private RootActivityImpl activity;

	Resources resources;

	// 画面情報
	int screenWidth;

	FrameLayout dialogFrame;

	/**
	 * Item id and list position come from the "id" and "position" arguments in onCreate; position
	 * holds -1 only until then, and Bundle.getInt yields 0 for a missing key.
	 */
	String itemId;
	int position = -1;

	public MyCarDateDialogFragment(){
	}

	public static MyCarDateDialogFragment newInstance() {
		return new MyCarDateDialogFragment();
	}

	/**
	 * Builds the popup inside the dialog's content: a translucent full frame pushed below the nav
	 * bar image, a centred frame holding the popup background with the no and yes buttons, and a
	 * close button at its end edge. It must run after setContentView, because every findViewById
	 * here searches that layout.
	 */
	private void setupViews() {

		dialogFrame = (FrameLayout) dialog.findViewById(R.id.mycar_fragment_dialog);
		//外枠
		ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
		FrameLayout parentLayout = (FrameLayout) scrollView.findViewById(R.id.dialog_mycar_frame);

		// 余白のドロワブルサイズ
		float dpToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// One dp in pixels is scaled by getScale() and divided by densityScale, then truncated.
		// For example, scale 1.5, 3 px per dp and densityScale 3 give (int)1.5 = 1, so the popup
		// margins become 4, 3, 4 and 0 px.
		int marginPx = (int) (activity.getScale() * dpToPx / activity.densityScale);

		//---　ナビバーより下
		Bitmap bmpNavi = BitmapFactory.decodeFile(
				new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "nav_bar_bg.png").getAbsolutePath()
				);
		// The nav bar bitmap is decoded only to measure its height, so the dialog frame can start
		// just below it.
		if(activity.getScale() != 1){
			bmpNavi = BitmapScaler.scale(
					bmpNavi,
					bmpNavi.getWidth() * activity.getScale() ,
					bmpNavi.getHeight() * activity.getScale()
					);
		}
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The frame overlaps the nav bar by 2% of the display width; e.g. a 150 px bar on a 1080
		// px wide display gives 150 - (int)21.6 = 129 px.
		frameLayoutParams.topMargin = bmpNavi.getHeight() - (int)(activity.getDisplayWidth() * 0.02);
		dialogFrame.setLayoutParams(frameLayoutParams);
		// Alpha 229 of 255 leaves the white backdrop slightly see-through over the screen behind.
		dialogFrame.setBackgroundColor(Color.argb(229,255,255,255));

		//--- ダイアログ上にあるフレーム枠
		frameLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Drops the popup 45% of the display width down, e.g. 486 px on a 1080 px display.
		frameLayoutParams.topMargin = (int) (activity.getDisplayWidth() * 0.45);
		frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		parentLayout.setLayoutParams(frameLayoutParams);

		//--- ポップアップ枠
		FrameLayout popupFrame = new FrameLayout(getActivity());
		frameLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameLayoutParams.setMargins(marginPx * 4, marginPx * 3,marginPx * 4, 0);
		popupFrame.setLayoutParams(frameLayoutParams);

		Bitmap bg = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/mycardate_popup.png").getAbsolutePath());
		// 比率が1以外の場合はリサイズ
		if(activity.getScale() != 1){
			bg = BitmapScaler.scale(
					bg,
					bg.getWidth() * activity.getScale(),
					bg.getHeight() * activity.getScale()
			);
		}
		popupFrame.setBackground(new BitmapDrawable(getResources(), bg));

		Bitmap cancelnButtonNormal = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/mycardate_button_no.png").getAbsolutePath());
		if(activity.getScale() != 1){
			cancelnButtonNormal = BitmapScaler.scale(
					cancelnButtonNormal,
					cancelnButtonNormal.getWidth() * activity.getScale(),
					cancelnButtonNormal.getHeight() * activity.getScale()
			);
		}
		// ImageViewを配置
		ImageView cancelButton = new ImageView(getActivity());
		frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameLayoutParams.gravity = Gravity.LEFT;
		// Both buttons use this top offset of 30% of the display width and sit 6% in from opposite
		// sides through LEFT and RIGHT gravity, so they line up as a pair.
		frameLayoutParams.topMargin = (int)(activity.getDisplayWidth() * 0.30);
		frameLayoutParams.leftMargin = (int)(activity.getDisplayWidth() * 0.06);
		cancelButton.setLayoutParams(frameLayoutParams);

		cancelButton.setImageBitmap(cancelnButtonNormal);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing alone would leave myCarFragment's dialogShowing flag set, so every
				// close path also clears it.
				dialog.dismiss();
				activity.bikeShopManager.myCarFragment.dialogShowing = false;
			}
		});

		popupFrame.addView(cancelButton);

		Bitmap okButtonNormal = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/mycardate_button_yes.png").getAbsolutePath());
		if(activity.getScale() != 1){
			okButtonNormal = BitmapScaler.scale(
					okButtonNormal,
					okButtonNormal.getWidth() * activity.getScale(),
					okButtonNormal.getHeight() * activity.getScale()
			);
		}
		// ImageViewを配置
		ImageView okButton = new ImageView(getActivity());
		frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameLayoutParams.gravity = Gravity.RIGHT;
		frameLayoutParams.topMargin = (int)(activity.getDisplayWidth() * 0.30);
		frameLayoutParams.rightMargin= (int)(activity.getDisplayWidth() * 0.06);
		okButton.setLayoutParams(frameLayoutParams);

		okButton.setImageBitmap(okButtonNormal);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//登録する

				activity.myCarPosition = position;
				// registerMyCar receives the item id read from the arguments, and myCarPosition is
				// already set when this call runs.
				activity.bikeShopManager.myCarFragment.registerMyCar(itemId);

				dialog.dismiss();
				activity.bikeShopManager.myCarFragment.dialogShowing = false;
			}
		});

		popupFrame.addView(okButton);

		parentLayout.addView(popupFrame);

		//--- 閉じるボタン ---------

		Bitmap btnCloseNormal = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "beacon/pop_close.png").getAbsolutePath());
		if(activity.getScale() != 1){
			btnCloseNormal = BitmapScaler.scale(
					btnCloseNormal,
					btnCloseNormal.getWidth() * activity.getScale(),
					btnCloseNormal.getHeight() * activity.getScale()
					);
		}
		// ImageViewを配置
		ImageView btnClose = new ImageView(getActivity());
		frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// END places the close button at the trailing edge of parentLayout; it is added after the
		// popup frame, so it is drawn on top of it.
		frameLayoutParams.gravity = Gravity.END;
		btnClose.setLayoutParams(frameLayoutParams);

		btnClose.setImageBitmap(btnCloseNormal);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.bikeShopManager.myCarFragment.dialogShowing = false;
			}
		});

		parentLayout.addView(btnClose);

		//ダイアログの出現アニメーション
		Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
		// Plays bounce_dialog on the whole popup group each time setupViews builds it.
		parentLayout.startAnimation(bounce);

	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/** 初回生成 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Activityからの呼び出し
		activity = (RootActivityImpl) this.getActivity();
		//Resourcesオブジェクトを生成
		resources = getActivity().getResources();

		// The full-screen, title-less Dialog is built here, and onCreateDialog, which runs after
		// onCreate, only returns it.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		// Window features must be requested before setContentView, so these window calls stay
		// ahead of it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// These flags let the dialog appear over the lock screen, dismiss the keyguard, turn the
		// screen on and keep it on while it is shown.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Replaces the theme's window background so the translucent frame set up in setupViews
		// shows what lies underneath.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//透明で上書き

		dialog.setContentView(R.layout.dialog_mycar);

		screenWidth = getResources().getDisplayMetrics().widthPixels;

		// The creator must supply arguments before this runs; a null Bundle would fail on the next
		// line.
		Bundle args = getArguments();
		this.itemId = args.getString("id");
		this.position = args.getInt("position");

		// Runs last because it needs activity, the content view and the arguments assigned above.
		setupViews();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}
}
