/*
 * Runnable whose run() shows a short toast of the advertising_initialize_no string resource,
 * resolved through the given activity's appResources field.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class AdvertisingRepeatToast implements Runnable {
    final RootActivityImpl activity;

    AdvertisingRepeatToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.advertising_initialize_no), Toast.LENGTH_SHORT).show();
    }
}
