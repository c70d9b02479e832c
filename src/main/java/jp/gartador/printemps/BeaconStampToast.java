/*
 * Runnable whose run() shows a short toast with the drawer_stamp_txt string resource, resolved
 * through the activity's appResources.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class BeaconStampToast implements Runnable {
    final RootActivityImpl activity;

    BeaconStampToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.drawer_stamp_txt), Toast.LENGTH_SHORT).show();
    }
}
