/*
 * Runnable whose run() shows a short toast with the advertising_els string resource, resolved
 * through the activity's appResources.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class UnknownBeaconTypeToast implements Runnable {
    final RootActivityImpl activity;

    UnknownBeaconTypeToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.advertising_els), Toast.LENGTH_SHORT).show();
    }
}
