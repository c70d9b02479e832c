/*
 * Saves bitmaps as PNG files in an images folder under the app cache directory and reads them
 * back, one file per key. Both put and get build the path through file(), so a bitmap saved by put
 * is found by get for as long as the file stays on disk.
 */
package jp.gartador.printemps.common.cache.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 取得した画像の保存（アプリのキャッシュフォルダ）。キーごとに一枚。
 */
public class ImageCache {

	private static File file(Context context, String key) {
		// Slashes become underscores, so key a/b is stored as a_b.png and keys that differ only by
		// / versus _ share one file.
		return new File(new File(context.getCacheDir(), "images"), key.replace('/', '_') + ".png");
	}

	/** 保存した画像。無ければ null。 */
	public static Bitmap get(Context context, String key) {
		File file = file(context, key);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public static void put(Context context, String key, Bitmap bitmap) {
		File file = file(context, key);
		// Creates the images folder on first use.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// Removes a partly written file so that get never decodes it.
			file.delete();
		}
	}
}
