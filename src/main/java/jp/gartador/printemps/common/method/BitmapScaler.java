/*
 * Groups static helpers that keep no state: bitmap resizing, a one-button alert, a factory for the
 * list picker, and date parsing.
 */
package jp.gartador.printemps.common.method;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.gartador.printemps.common.widget.ItemPickerDialog;

/**
 * 画像の拡大縮小と、共通の一行メッセージダイアログ、一覧から選ぶ部品、日付の読み取り。
 */
public class BitmapScaler {

	/** 画像を指定のピクセル寸法（1未満は1）に拡大縮小する。 */
	public static Bitmap scale(Bitmap src, double width, double height) {
		// The casts truncate, so 0.7 by 2.9 becomes 0 by 2 and is then clamped to 1 by 2. Bilinear
		// filtering is on.
		return Bitmap.createScaledBitmap(src, Math.max(1, (int) width), Math.max(1, (int) height), true);
	}

	/** ボタン一つのメッセージダイアログを表示する。 */
	public static void showDialog(Context context, String title, String message, String button) {
		// The button has a null listener, so tapping it only closes the dialog.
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

	/** 日付の文字列を書式（"yyyy/MM/dd" など）で読む。読めなければ null。 */
	public static Date parseDate(String text, String pattern) {
		try {
			// A new formatter is made on each call. Locale.US keeps month and day names
			// independent of the device language.
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			// Text that cannot be parsed gives null, and callers must handle that.
			return null;
		}
	}
}
