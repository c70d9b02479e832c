package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows the advertising resource string as a short toast.
 */
class RootActivityImpl$122 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$122(RootActivityImpl activity_1) {
        activity = activity_1;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.advertising), Toast.LENGTH_SHORT).show();
    }
}
