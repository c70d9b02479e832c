/*
 * Runnable whose run() shows a short toast of the time string resource followed directly, with no
 * separator, by the message given to the constructor.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class BeaconHoursToast implements Runnable {
    final RootActivityImpl activity;

    final String message;

    BeaconHoursToast(RootActivityImpl activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.time) + message, Toast.LENGTH_SHORT).show();
    }
}
