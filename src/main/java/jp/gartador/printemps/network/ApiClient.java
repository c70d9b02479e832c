/*
 * Sends requests to AppConfig's base URL plus an API path, using HTTP Basic authentication, and
 * returns the response body as bytes or null. request runs fetch on a new thread and decodes the
 * body as UTF-8. It then posts the listener call, with the same api name and tag, to the main
 * looper. fetch and readAll are public so they can also be used synchronously, as ImageLoader
 * does.
 */
package jp.gartador.printemps.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import jp.gartador.printemps.data.AppConfig;

/**
 * アプリのサーバーへの通信。別スレッドで送り、結果をメインスレッドで返す。
 */
public class ApiClient {

	/** 通信結果の受け取り。失敗時の body は null。 */
	public interface Listener {
		void onApiResult(String api, String body, Object tag);
	}

	/**
	 * Bound to the main looper, so onApiResult runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * API を呼び出す。
	 * @param api    設定ファイル "api" の名前
	 * @param params フォーム形式の引数（null 可）
	 * @param tag    結果に添えて返す値
	 */
	public void request(final String api, final Listener listener, final String params, final Object tag) {
		// Starts one new thread per call, with no queue and no cancellation. The listener is
		// called whenever the request finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data = fetch(AppConfig.getInstance().getApiPath(api), params);
				final String body = data == null ? null : new String(data, Charset.forName("UTF-8"));
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onApiResult(api, body, tag);
					}
				});
			}
		}).start();
	}

	/** 同じスレッドで送信し、応答の本文を返す（失敗時は null）。 */
	public static byte[] fetch(String path, String params) {
		AppConfig config = AppConfig.getInstance();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(config.getBaseUrl() + path).openConnection();
			// Allows 10 seconds for connecting and 10 for reading. A timeout is caught below and
			// becomes null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String auth = config.getBasicAuthUser() + ":" + config.getBasicAuthPassword();
			// NO_WRAP keeps the encoded credentials on one line, as a header value must be.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
			// Writing a body makes HttpURLConnection send a POST. With null params the request
			// stays a GET.
			if (params != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including other 2xx codes, returns null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(connection.getInputStream());
		} catch (Exception e) {
			// Every failure, from a malformed URL to an I/O error, ends up as null, so callers
			// cannot tell the causes apart.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** ストリームを終わりまで読んで閉じる */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			data.write(buf, 0, n);
		}
		in.close();
		return data.toByteArray();
	}
}
