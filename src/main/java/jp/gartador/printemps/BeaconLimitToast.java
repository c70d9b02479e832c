/*
 * Runnable whose run() shows a short toast with the number_of_times string resource, resolved
 * through the activity's appResources.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class BeaconLimitToast implements Runnable {
    final RootActivityImpl activity;

    BeaconLimitToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.number_of_times), Toast.LENGTH_SHORT).show();
    }
}
