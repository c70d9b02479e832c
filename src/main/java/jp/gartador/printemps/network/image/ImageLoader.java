/*
 * Fetches image bytes through ApiClient.fetch on a new thread, using the "IMAGE" API path with
 * query as the form body. If the body is exactly the text "maintenance", the result is a null
 * bitmap with key "maintenance". Otherwise the bytes are decoded and delivered with the caller's
 * key. The posted result reads the listener field when it runs, so setListener must be called
 * before a result arrives.
 */
package jp.gartador.printemps.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;

import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.network.ApiClient;

/**
 * サーバーから画像を取得し、リスナーへメインスレッドで渡す。
 * サーバーがメンテナンス中のときはキー "maintenance" で知らせる。
 */
public class ImageLoader {

	/** 画像の受け取り。取得に失敗したときの bitmap は null。 */
	public interface FetchListener {
		void onImageLoaded(Bitmap bitmap, String key);
	}

	private FetchListener listener = null;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void setListener(FetchListener listener) {
		this.listener = listener;
	}

	/**
	 * 画像を取得する。
	 * @param query 画像APIへの引数（"id=12" など）
	 * @param key   結果に添えて返すキー
	 */
	public void load(Context context, final String query, final String key) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data = ApiClient.fetch(AppConfig.getInstance().getApiPath("IMAGE"), query);
				final boolean maintenance = data != null && "maintenance".equals(new String(data, Charset.forName("UTF-8")));
				// decodeByteArray returns null for bytes it cannot decode, so a null bitmap can
				// also mean a response that was not an image.
				final Bitmap bitmap = data == null || maintenance ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoaded(bitmap, maintenance ? "maintenance" : key);
					}
				});
			}
		}).start();
	}
}
