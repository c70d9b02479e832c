package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows the drawer_stamp_txt resource string as a short toast.
 */
class RootActivityImpl$126 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$126(RootActivityImpl activity_1) {
        activity = activity_1;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.drawer_stamp_txt), Toast.LENGTH_SHORT).show();
    }
}
