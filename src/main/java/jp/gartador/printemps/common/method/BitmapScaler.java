package jp.gartador.printemps.common.method;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import jp.gartador.printemps.common.widget.ItemPickerDialog;

/**
 * 画像の拡大縮小と、共通の一行メッセージダイアログ。
 */
public class BitmapScaler {

	/** 画像を指定のピクセル寸法（1未満は1）に拡大縮小する。 */
	public static Bitmap scale(Bitmap src, double width, double height) {
		return Bitmap.createScaledBitmap(src, Math.max(1, (int) width), Math.max(1, (int) height), true);
	}

	/** ボタン一つのメッセージダイアログを表示する。 */
	public static void showDialog(Context context, String title, String message, String button) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, null)
				.show();
	}

	/** 文字列の一覧から一つを選ぶ部品を作る（位置は一覧の番号）。 */
	public static ItemPickerDialog createPicker(Context context, ArrayList<String> items) {
		return new ItemPickerDialog(context, items);
	}
}
