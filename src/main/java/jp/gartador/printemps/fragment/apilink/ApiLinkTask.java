/*
 * Runs on a background thread and fetches the current target of the link whose id the activity
 * holds in apiLinkId. It reads the type and url attributes of the link element, then posts the one
 * callback that matches the type to the main thread. No data, a parse exception or an unknown type
 * ends the task with no callback.
 */
package jp.gartador.printemps.fragment.apilink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;

import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.network.ApiClient;
import jp.gartador.printemps.xml.XmlElementHandler;

/**
 * APIリンクで起動したとき、そのリンクの最新の行き先をサーバーに問い合わせ、
 * 行き先の種類に合うコールバックをメインスレッドで呼ぶ。
 */
public class ApiLinkTask extends Thread {

	/** 行き先の種類ごとのコールバック */
	public interface Callback {
		void onHomeLink(String url);
		void onShopLink(String url);
		void onCouponLink(String url);
		void onNewsLink(String url);
		void onMenuLink(String url);
		void onWebLink(String url);
	}

	private final String linkId;
	private final Callback callback;
	private String type = null;
	private String url = null;

	public ApiLinkTask(Context context, Callback callback) {
		// The id is read once here, so a later change to apiLinkId does not affect this task.
		this.linkId = ((RootActivityImpl) context).apiLinkId;
		this.callback = callback;
	}

	@Override
	public void run() {
		byte[] data = ApiClient.fetch(AppConfig.getInstance().getApiPath("API_LINK"), "link_id=" + linkId);
		if (data == null) {
			return;
		}
		try {
			// Decodes as UTF-8 whatever the platform default charset is.
			String xml = new String(data, Charset.forName("UTF-8"));
			type = XmlElementHandler.attribute(xml, "link", "type");
			url = XmlElementHandler.attribute(xml, "link", "url");
		} catch (Exception e) {
			return;
		}
		// Callbacks run on the main looper so they can touch views; type and url are set before
		// the post, so the Runnable sees them.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("home".equals(type)) {
					callback.onHomeLink(url);
				} else if ("shop".equals(type)) {
					callback.onShopLink(url);
				} else if ("coupon".equals(type)) {
					callback.onCouponLink(url);
				} else if ("news".equals(type)) {
					callback.onNewsLink(url);
				} else if ("menu".equals(type)) {
					callback.onMenuLink(url);
				} else if ("web".equals(type)) {
					callback.onWebLink(url);
				}
			}
		});
	}
}
