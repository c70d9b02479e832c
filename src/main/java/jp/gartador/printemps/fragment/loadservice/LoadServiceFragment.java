/*
 * Builds a road-service menu screen from image files and string resources. onCreate shows the
 * activity's progress indicator, and onCreateView inflates the layout once and starts this
 * Runnable on a new thread. That thread waits 400 ms, then posts buildLayout to the main thread
 * and hides the progress indicator. buildLayout stacks a banner and a FrameLayout of overlapping
 * text and images, placed by margins proportional to the display width. The view tree is cached in
 * rootView and reused until onDestroy clears it, and onResume sets up the header buttons and
 * footer each time the screen returns.
 */
package jp.gartador.printemps.fragment.loadservice;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;
import jp.gartador.printemps.network.image.ImageLoader;

public class LoadServiceFragment extends BaseFragment implements Runnable, ImageLoader.FetchListener{
	RootActivityImpl activity;
	Resources resources;

	RelativeLayout rootView;


	
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		fragmentTag = "LoadServiceCommonFragment";
		activity = (RootActivityImpl)this.getActivity();
		resources = this.getActivity().getResources();
		// Stays visible until the task posted from run() hides it.
		activity.showProgress(true); //プログレスバー表示

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached tree is detached from its old parent and returned as is, so the layout is built
		// and the thread started only once per instance.
		if(rootView != null){
		    // If we already have a View, detach it from its current parent
		    ViewGroup parent = (ViewGroup)rootView.getParent();
		    if (parent != null) parent.removeView(rootView);
		    return rootView;
		}
		// The build runs only when there is no saved state; otherwise rootView stays null here and
		// null is returned.
		if (savedInstanceState == null) {
			//リソースからフラグメント作成
			rootView =(RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_loadservice, null);
			rootView.setBackgroundColor(Color.WHITE);

			//Layout構築
			Thread t = new Thread(this);
			t.start();

		}

		return rootView;
	}
	@Override
	public void onDestroy(){
		if(rootView!=null){
			// Removing the children and dropping the reference makes a later onCreateView on this
			// instance rebuild from scratch.
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}
	@Override public void onStart() {
	    super.onStart();
	}
	@Override public void onPause() {
	    super.onPause();
	}
	@Override public void onResume() {
		super.onResume();
		Log.d(fragmentTag,"onResume");
		//画面識別の情報を設定
		if(activity!=null){
			//ヘッダーを既定に戻す
			activity.updateHeader();
			//サービスNoを設定
			activity.currentScreen = 2;
			//リストボタンの設定
			if(activity.headerBar != null){
				// A negative leftButtonType means no button type is set, so slot 0 falls back to
				// type 0.
				if(leftButtonType>=0){
					activity.headerBar.setButtonImage(leftButtonType, 0);
					activity.headerBar.setButtonAction(leftButtonType, 0);
				}else{
					activity.headerBar.setButtonImage(0, 0);
					activity.headerBar.setButtonAction(0, 0);
				}
				if(rightButtonType>=0){
					activity.headerBar.setButtonImage(rightButtonType, 1);
					activity.headerBar.setButtonAction(rightButtonType, 1);
				}else{
					// With no second button, the right slot shows home (type 2).
					activity.headerBar.setButtonImage(2, 1);
					activity.headerBar.setButtonAction(2, 1);
				}
			}
			if (activity.footerBar != null) {
				// フッターへ表示中の画面を知らせる
				activity.setFooterMenuScreen("POINT,", null);
				activity.setFooterVisible(true);
			}
		}
	}
	
	@Override
	public void run() {
		try {
			// Sleeps on the worker thread, so the main thread keeps drawing the progress indicator
			// during the delay.
			Thread.sleep(400);
			// Views may only be touched on the main thread, so the build is posted to the main
			// looper instead of run here.
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs later on the main thread; if the fragment is detached first,
					// getActivity() is null, so the build is skipped.
					if (getActivity() == null) {	// 表示の前に画面を離れた
						// The cached activity field is still set, so the progress indicator can be
						// hidden even though the fragment has left.
						activity.showProgress(false);
						return;
					}
					buildLayout();
					activity.showProgress(false); //プログレス停止

					if(activity!=null&&activity.headerBar!=null){
						activity.setHeaderMenuVisible(true); //リストを有効化
					}
				}
			});
		} catch (Exception e) {
			// If the sleep is interrupted, nothing is posted and the layout is never built.
			e.printStackTrace();
		}
	}
	/**
	 * 画像データのダウンロード完了時のイベントハンドラ
	 */
	@Override
	public void onImageLoaded(Bitmap result, String key) {

	}
	/**
	 * 画面部品組み立て
	 */
	private void buildLayout(){

		/**
		 * スケール取得
		 */
		float scale = activity.getWidthRatio() * activity.getScale();//画面スケールx画像スケール
		/**
		 * 背景ScrollView部の作成
		 */		
		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		
		/**
		 * 部品を並べるLinearLayoutの取得
		 */
		LinearLayout contentLayout= (LinearLayout)scrollView.findViewById(R.id.loadService_frame);
        // Swaps in wrap-content FrameLayout params before the banner and frame are added as
        // children.
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		//Bitmap挿絵設置
		String basePath = AppPreferences.getInstance(getContext()).getImagePath(); 
		// The relative path is appended with no separator, so the image path from preferences must
		// end with one.
		File file = new File( basePath + "roadservice/roadservice_bar.png");
        String absPath = file.getAbsolutePath();  
		Bitmap emgencyTopImg = BitmapFactory.decodeFile(absPath);
        // Scaling is skipped only when the scale is exactly 1; for example, with scale 1.5 a
        // 200×80 image becomes 300×120.
        if(activity.getScale()!=1){
        	emgencyTopImg = BitmapScaler.scale(emgencyTopImg, 
        			emgencyTopImg.getWidth()*activity.getScale(),
        			emgencyTopImg.getHeight()*activity.getScale());
        }
		//ImageViewのインスタンス生成
		ImageView emgencyTopImgView = new ImageView(getActivity());
		emgencyTopImgView.setImageBitmap(emgencyTopImg);
		// The banner spans the full display width, with its height taken from the possibly scaled
		// bitmap.
		emgencyTopImgView.setLayoutParams(new LayoutParams((int)activity.getDisplayWidth(),emgencyTopImg.getHeight()));
        contentLayout.addView(emgencyTopImgView);

        //フレームの作成
		FrameLayout flBackground = new FrameLayout(getActivity());
		flBackground.setBackgroundColor(Color.WHITE);
		// Children of this FrameLayout overlap, so their vertical order comes only from the top
		// margins set below.
		flBackground.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));  
		//TEXTの設定(１行目)
		TextView tvTopMess = new TextView(getActivity());
		tvTopMess.setText(R.string.title_load_service);
		tvTopMess.setTextColor(Color.rgb(47, 47, 47));
		// The first two lines scale with getScale in the default sp unit; for example, scale 1.5
		// gives 24 and 19.5.
		tvTopMess.setTextSize(16.0f*activity.getScale());
		tvTopMess.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams flpTopMess = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        flpTopMess.gravity = Gravity.CENTER_HORIZONTAL;
        // Uses the combined scale; with scale 1.5 the margin is (int)42.0 = 42 px.
        flpTopMess.topMargin = (int)(28.0f*scale);
        tvTopMess.setLayoutParams(flpTopMess);
        flBackground.addView(tvTopMess);
		//TEXTの設定(２行目)
		TextView tvTopMess2 = new TextView(getActivity());
		tvTopMess2.setText(R.string.mess_load_service_1);
		tvTopMess2.setTextColor(Color.rgb(47, 47, 47));
		tvTopMess2.setTextSize(13.0f*activity.getScale());
        FrameLayout.LayoutParams flpTopMess2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        flpTopMess2.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins from here on are fractions of the display width; for a 1080 px width this is
        // (int)116.64 = 116.
        flpTopMess2.topMargin = (int)(activity.getDisplayWidth()*0.108);
        tvTopMess2.setLayoutParams(flpTopMess2);
        flBackground.addView(tvTopMess2);
		//TEXTの設定(3行目)
		TextView tvTopMess3 = new TextView(getActivity());
		tvTopMess3.setText(R.string.mess_load_service_2);
		tvTopMess3.setTextColor(Color.rgb(47, 47, 47));
		// Unlike the lines above, this size is a fixed 15 dip and ignores getScale.
		tvTopMess3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        FrameLayout.LayoutParams flpTopMess3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        flpTopMess3.gravity = Gravity.CENTER_HORIZONTAL;
        // For a 1080 px width: (int)176.04 = 176.
        flpTopMess3.topMargin = (int)(activity.getDisplayWidth()*0.163);
        tvTopMess3.setLayoutParams(flpTopMess3);
        flBackground.addView(tvTopMess3);

		//上部ボタン挿絵設置
		String buttonTopPath = basePath + "roadservice/roadservice_btn_up.png";
		File fileButtonTop = new File(buttonTopPath );
        String absButtonTopPath = fileButtonTop.getAbsolutePath();
		Bitmap emgencyBTopImg = BitmapFactory.decodeFile(absButtonTopPath);
        if(activity.getScale()!=1){
        	emgencyBTopImg = BitmapScaler.scale(emgencyBTopImg, 
        			emgencyBTopImg.getWidth()*activity.getScale(),
        			emgencyBTopImg.getHeight()*activity.getScale());        	
        }
		//ImageViewのインスタンス生成
		ImageView emgencyBTopImgView = new ImageView(getActivity());
		emgencyBTopImgView.setImageBitmap(emgencyBTopImg);
		LayoutParams lp = new LayoutParams(emgencyBTopImg.getWidth(),emgencyBTopImg.getHeight());
		// For a 1080 px width: (int)270.0 = 270, which places this image below the three text
		// lines.
		lp.topMargin = (int)(activity.getDisplayWidth()*0.25);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		emgencyBTopImgView.setLayoutParams(lp);
		emgencyBTopImgView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View argView) {
				Bundle args = new Bundle();
				// Both images navigate to the same route, and only this TITLE value tells the
				// target which case was chosen.
				args.putString("TITLE", "事故");
				activity.navigate(fragmentTag, "move_road_service_common", args);
			}
		});
        flBackground.addView(emgencyBTopImgView);		
		//下部ボタン挿絵設置
		String buttonUnderPath = basePath + "roadservice/roadservice_btn_under.png";
		File fileButtonUnder = new File(buttonUnderPath );
        String absButtonUnderPath = fileButtonUnder.getAbsolutePath();
		Bitmap emgencyBUnderImg = BitmapFactory.decodeFile(absButtonUnderPath);
        if(activity.getScale()!=1){
        	emgencyBUnderImg = BitmapScaler.scale(emgencyBUnderImg, 
        			emgencyBUnderImg.getWidth()*activity.getScale(),
        			emgencyBUnderImg.getHeight()*activity.getScale());        	
        }
		//ImageViewのインスタンス生成
		ImageView emgencyBUnderImgView = new ImageView(getActivity());
		emgencyBUnderImgView.setImageBitmap(emgencyBUnderImg);
		LayoutParams lpUnderImg = new LayoutParams(emgencyBUnderImg.getWidth(),emgencyBUnderImg.getHeight());
		// For a 1080 px width: (int)777.6 = 777.
		lpUnderImg.topMargin = (int)(activity.getDisplayWidth()*0.72);
		lpUnderImg.gravity = Gravity.CENTER_HORIZONTAL;
		emgencyBUnderImgView.setLayoutParams(lpUnderImg);
		emgencyBUnderImgView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View argView) {
				Bundle args = new Bundle();
				// This image passes a different TITLE value from the upper image, for the same
				// route.
				args.putString("TITLE", "故障");
				activity.navigate(fragmentTag, "move_road_service_common", args);
			}
		});
        flBackground.addView(emgencyBUnderImgView);		

        /**
         * 部品(CAUTION)を設置
         */
		String cautionImgPath = basePath + "roadservice/roadservice_input_caution.png";
		File fileCautioImg = new File(cautionImgPath);
        String absCautioImgPath = fileCautioImg.getAbsolutePath();  
		Bitmap cautionImg = BitmapFactory.decodeFile(absCautioImgPath);
        if(activity.getScale()!=1){
        	cautionImg = BitmapScaler.scale(cautionImg, 
        			cautionImg.getWidth()*activity.getScale(),
        			cautionImg.getHeight()*activity.getScale());
        }  
		ImageView IvCaution = new ImageView(getActivity());
		IvCaution.setImageBitmap(cautionImg);
		LayoutParams lpCaution = new LayoutParams(cautionImg.getWidth(),cautionImg.getHeight());
		lpCaution.gravity = Gravity.CENTER_HORIZONTAL;
		// For a 1080 px width the top margin is (int)1285.2 = 1285, making this the lowest child
		// of the frame.
		lpCaution.topMargin = (int)(activity.getDisplayWidth()*1.19);
		// The bottom margin adds space below the caution image and so extends the frame's height:
		// 270 px for a 1080 px width.
		lpCaution.bottomMargin = (int)(activity.getDisplayWidth()*0.25);
		IvCaution.setLayoutParams(lpCaution);
		flBackground.addView(IvCaution);		

		/**
         * 部品をまとめたFrameLayoutをViewに追加
         */		
        contentLayout.addView(flBackground);

	}
}
