package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows a short toast: the no_list resource string with the captured message
 * appended.
 */
class RootActivityImpl$117 implements Runnable {
    final RootActivityImpl activity;

    final String message;

    RootActivityImpl$117(RootActivityImpl activity_1 , String msg) {
        activity = activity_1;
        message = msg;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.no_list) + message, Toast.LENGTH_SHORT).show();
    }
}
