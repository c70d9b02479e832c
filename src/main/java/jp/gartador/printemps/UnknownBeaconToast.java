/*
 * Runnable whose run() shows a short toast of the no_list string resource followed directly, with
 * no separator, by the constructor's message.
 */
package jp.gartador.printemps;

import android.widget.Toast;

class UnknownBeaconToast implements Runnable {
    final RootActivityImpl activity;

    final String message;

    UnknownBeaconToast(RootActivityImpl activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public void run() {
        Toast.makeText(activity , activity.appResources.getString(R.string.no_list) + message, Toast.LENGTH_SHORT).show();
    }
}
