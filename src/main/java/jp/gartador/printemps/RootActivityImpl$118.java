package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows the number_of_times resource string as a short toast.
 */
class RootActivityImpl$118 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$118(RootActivityImpl activity_1) {
        activity = activity_1;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.number_of_times), Toast.LENGTH_SHORT).show();
    }
}
