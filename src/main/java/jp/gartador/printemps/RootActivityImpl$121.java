package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows a short toast: the time resource string with the captured message appended.
 */
class RootActivityImpl$121 implements Runnable {
    final RootActivityImpl activity;

    final String message;

    RootActivityImpl$121(RootActivityImpl activity_1 , String msg) {
        activity = activity_1;
        message = msg;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.time) + message, Toast.LENGTH_SHORT).show();
    }
}
