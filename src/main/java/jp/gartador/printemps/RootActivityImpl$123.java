package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows the advertising_initialize_no resource string as a short toast.
 */
class RootActivityImpl$123 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$123(RootActivityImpl activity_1) {
        activity = activity_1;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.advertising_initialize_no), Toast.LENGTH_SHORT).show();
    }
}
