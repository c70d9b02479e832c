/*
 * Builds a full-screen dialog in code: a barcode image sized from the display width, the number as
 * text under the centre, and a close icon in the top right corner. The barcode comes from
 * MemberCardAdapter.createBarcodeBitmap, using the configured barcode type. When the fragment is
 * destroyed, it tells the member card adapter that the dialog is no longer showing.
 */
package jp.gartador.printemps.fragment;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.membercard.MemberCardAdapter;

/**
 * 会員証のバーコードを拡大して表示する全画面ダイアログ。番号は引数 "MEMBERSHIP_NUMBER"、
 * 形式は設定のバーコード形式。閉じると会員証からまた開けるようにする。
 */
public class MemberBarcodeDialogFragment extends DialogFragment {

	public static MemberBarcodeDialogFragment newInstance() {
		return new MemberBarcodeDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		RootActivityImpl activity = (RootActivityImpl) getActivity();
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Alpha 204 of 255 makes the white backdrop 80% opaque over the screen behind.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(204, 255, 255, 255)));
		String number = getArguments().getString("MEMBERSHIP_NUMBER");
		// Every size below is a fraction of this width; on a 1080 px screen the barcode is 918 by
		// 194 px and the close icon is 129 px square.
		int width = (int) activity.getDisplayWidth();

		FrameLayout frame = new FrameLayout(activity);
		ImageView barcode = new ImageView(activity);
		try {
			barcode.setImageBitmap(MemberCardAdapter.createBarcodeBitmap(number, RootActivityImpl.appConfig.getBarcodeType(), (int) (width * 0.85), (int) (width * 0.18)));
		} catch (WriterException e) {
			// 生成に失敗した場合はバーコード画像を設定しない
		}
		// The layout box uses the same size the bitmap was made for, so the image is not
		// stretched.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * 0.85), (int) (width * 0.18), Gravity.CENTER);
		frame.addView(barcode, params);

		TextView text = new TextView(activity);
		text.setText(number);
		text.setTextColor(Color.BLACK);
		text.setTextSize(18 * activity.getScale() / activity.fontScale);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// On a centred child, a top margin equal to the barcode height moves the text that far
		// down from the centre, so it sits under the barcode.
		params.topMargin = (int) (width * 0.18);
		frame.addView(text, params);

		ImageView close = new ImageView(activity);
		close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.point_popup_close));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Right and top gravity pin the close icon to the frame's top right corner, above the
		// other views because it is added last.
		frame.addView(close, new FrameLayout.LayoutParams((int) (width * 0.12), (int) (width * 0.12), Gravity.RIGHT | Gravity.TOP));
		dialog.setContentView(frame);
		return dialog;
	}

	@Override
	public void onDestroy() {
		// After this, the adapter's showing flag is cleared so the member card can open the dialog
		// again; this expects the fragment to be attached and memberCardFragment to be set.
		super.onDestroy();
		((RootActivityImpl) getActivity()).memberCardFragment.adapter.setDialogShowing(false);
	}
}
