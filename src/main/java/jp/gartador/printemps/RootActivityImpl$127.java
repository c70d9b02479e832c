package jp.gartador.printemps;

import android.widget.Toast;

import jp.gartador.printemps.beacon.BeaconStrings;

/**
 * Runnable that toasts BeaconStrings.message, read when run() executes rather than when the
 * runnable is built.
 */
class RootActivityImpl$127 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$127(RootActivityImpl activity_1) {
        activity = activity_1;
    }

    public void run() {
        Toast.makeText(activity , BeaconStrings.message, Toast.LENGTH_SHORT).show();
    }
}
