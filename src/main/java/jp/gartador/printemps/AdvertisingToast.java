/*
 * Runnable whose run() shows a short toast with the advertising string resource, resolved through
 * the activity's appResources.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class AdvertisingToast implements Runnable {
    final RootActivityImpl activity;

    AdvertisingToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.advertising), Toast.LENGTH_SHORT).show();
    }
}
