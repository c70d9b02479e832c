/*
 * Runnable whose run() shows a short toast with the advertising_initialize string, looked up
 * through the activity's appResources.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class AdvertisingFirstToast implements Runnable {
    final RootActivityImpl activity;

    AdvertisingFirstToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.advertising_initialize), Toast.LENGTH_SHORT).show();
    }
}
