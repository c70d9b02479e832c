/*
 * Shows a fixed guide text in an AlertDialog that has a single close button.
 */
package jp.gartador.printemps.fragment.mycarlogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.gartador.printemps.R;

/**
 * マイカーログインの「車両番号とは？」の案内ダイアログ。
 */
public class GuideDialogFragment extends DialogFragment {

	public static GuideDialogFragment newInstance() {
		return new GuideDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null click listener on the positive button means a tap just dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_mycar_guide)
				.setMessage(R.string.text_mycar_guide)
				.setPositiveButton(R.string.dialog_button_close, null)
				.create();
	}
}
