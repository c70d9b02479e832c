/*
 * Shows a waiting dialog, and while the dialog is resumed it puts the activity into NFC reader
 * mode for types A, B, F and V. If the device has no adapter or NFC is off, onResume tells the
 * listener instead, and onPause turns reader mode off again. onTagDiscovered reads the first
 * record of the tag's cached NDEF message. It then posts to the main looper to dismiss the dialog
 * and pass the text to the listener.
 */
package jp.gartador.printemps.fragment.nfc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import java.nio.charset.Charset;

import jp.gartador.printemps.R;

/**
 * NFCタグの読み取りを待つダイアログ。NFCが無いとき・オフのときはリスナーに知らせる。
 */
public class NfcDialog extends DialogFragment implements NfcAdapter.ReaderCallback {

	/** 読み取りの結果の受け取り */
	public interface NfcDialogListener {
		/** タグの内容 */
		void onNfcRead(String text);

		/** NFCがオフ */
		void showNfcSettingsDialog();

		/** NFCが無い端末 */
		void showNfcNotSupportedDialog();
	}

	/**
	 * Set only through newInstance and not kept in the arguments bundle. A dialog rebuilt from
	 * saved state therefore has a null listener here.
	 */
	private NfcDialogListener listener = null;
	/**
	 * Carries tag results to the main thread, where dismiss and the listener's UI work must run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static NfcDialog newInstance(NfcDialogListener listener) {
		NfcDialog dialog = new NfcDialog();
		dialog.listener = listener;
		return dialog;
	}

	/** タグ "NFCDialog" で表示する */
	public void showDialog(FragmentTransaction transaction) {
		show(transaction, "NFCDialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.nfc_dialog_title)
				.setMessage(R.string.nfc_dialog_message)
				.setNegativeButton(R.string.dialog_button_cancel, null)
				.create();
	}

	@Override
	public void onResume() {
		super.onResume();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
		if (adapter == null) {
			listener.showNfcNotSupportedDialog();
		} else if (!adapter.isEnabled()) {
			listener.showNfcSettingsDialog();
		} else {
			adapter.enableReaderMode(getActivity(), this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
					| NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
		if (adapter != null) {
			adapter.disableReaderMode(getActivity());
		}
	}

	/** タグを読んだとき（読み取りのスレッド） */
	@Override
	public void onTagDiscovered(Tag tag) {
		Ndef ndef = Ndef.get(tag);
		// Tags without NDEF, or without a cached message, are ignored, and the dialog keeps
		// waiting.
		NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
		if (message == null) {
			return;
		}
		// Only the first record is read, and any further records are dropped.
		final String text = readText(message.getRecords()[0]);
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
				listener.onNfcRead(text);
			}
		});
	}

	/** レコードの内容：URIはその文字列、テキストは本文 */
	private static String readText(NdefRecord record) {
		Uri uri = record.toUri();
		if (uri != null) {
			return uri.toString();
		}
		byte[] payload = record.getPayload();
		// In an NDEF text record, bit 7 of the status byte picks UTF-16 over UTF-8, and the low
		// six bits give the length of the language code that follows. For example, a payload of
		// status byte 0x02, then "en", then "Hello" decodes as UTF-8: it skips 1 + 2 bytes and
		// returns "Hello".
		int langLength = payload[0] & 0x3f;
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		return new String(payload, 1 + langLength, payload.length - 1 - langLength, charset);
	}
}
