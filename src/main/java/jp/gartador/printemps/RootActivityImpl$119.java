package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows the day_of_the_week resource string as a short toast.
 */
class RootActivityImpl$119 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$119(RootActivityImpl activity_1) {
        activity = activity_1;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.day_of_the_week), Toast.LENGTH_SHORT).show();
    }
}
