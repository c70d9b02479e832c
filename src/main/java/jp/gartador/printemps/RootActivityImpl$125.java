package jp.gartador.printemps;

import android.widget.Toast;

/**
 * Runnable that shows the advertising_els resource string as a short toast.
 */
class RootActivityImpl$125 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$125(RootActivityImpl activity_1) {
        activity = activity_1;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.advertising_els), Toast.LENGTH_SHORT).show();
    }
}
