/*
 * Extracts a QR code ID with a single substring after the last '=', so text ending in "=" yields
 * an empty string.
 */
package jp.gartador.printemps.fragment.qrcode;

import android.content.Context;

/**
 * スタンプのQRコードやNFCタグの内容から、QRコードIDを取り出す。
 */
public class QrCodeHelper {

	/** 内容の最後の "=" より後（"https://…/stamp?qrcode_id=12" は "12"）。"=" が無ければ内容そのもの。 */
	public static String toQrCodeId(Context context, String text) {
		return text.substring(text.lastIndexOf('=') + 1);
	}
}
