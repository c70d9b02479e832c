/*
 * Runnable whose run() shows a short toast of the static BeaconStrings.message, read when run()
 * executes rather than when the Runnable is built.
 */
package jp.gartador.printemps;

import android.widget.Toast;

import jp.gartador.printemps.beacon.BeaconStrings;

class BeaconMessageToast implements Runnable {
    final RootActivityImpl activity;

    BeaconMessageToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , BeaconStrings.message, Toast.LENGTH_SHORT).show();
    }
}
