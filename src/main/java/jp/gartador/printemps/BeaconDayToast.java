/*
 * Runnable whose run() shows a short toast with the day_of_the_week string resource, taken from
 * the activity's appResources.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class BeaconDayToast implements Runnable {
    final RootActivityImpl activity;

    BeaconDayToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.day_of_the_week), Toast.LENGTH_SHORT).show();
    }
}
