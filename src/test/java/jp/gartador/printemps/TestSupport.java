package jp.gartador.printemps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.preference.AppPreferences;
import stubserver.StubServer;

/** What the tests share: the server stand-in, the app's start, and waiting for its background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server stand-in with fresh data. */
    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes this device the server data's user (device-0001). */
    public static void user() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("device_id", "device-0001");
    }

    /** Starts the app as the launcher does, lets its start finish, and refuses the beacons' permission prompt if it shows. */
    public static RootActivityImpl start() {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // The prompt is looked for only after start-up's background work and what it posts have
        // run.
        settle();
        // Peeked, not taken: a started activity that is not the prompt stays for the test to take.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).peekNextStartedActivityForResult();
        if (prompt != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
            refusePermissions(activity);
        }
        return activity;
    }

    /** Refuses what Android's permission prompt asks, as the user does; returns what it asked. */
    public static String[] refusePermissions(Activity activity) {
        // Takes the next activity started for a result, so the prompt must be the next one.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per asked name, all denied; the arrays pair by index, so two names give two
        // PERMISSION_DENIED.
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // RESULT_OK only says the prompt ended; the refusal is in the results extra.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, refused));
        return asked;
    }

    /** Runs the main looper until the condition holds (background threads post to it), for at most 30 s. */
    public static void waitFor(Callable<Boolean> condition) {
        // The 30 s are wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // What background threads post runs only when the main looper is idled, so every
                // check follows an idle.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Checked after the condition, so a condition met on the last pass still counts.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the background work that was started finish: runs the main looper until no thread is in the app's code,
     * three checks in a row (a thread that has just been started may not be in the app's code yet).
     */
    public static void settle() {
        // One-element holders, since the lambda can capture only effectively final locals.
        Thread[] busy = new Thread[1];
        int[] quiet = {0};
        try {
            waitFor(() -> {
                // Reset on each pass so that busy names the thread seen by the latest check.
                busy[0] = null;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // The calling thread runs this package's code itself, so it is left out or the
                    // wait would never end.
                    if (thread != Thread.currentThread() && thread.isAlive()) {
                        for (StackTraceElement frame : thread.getStackTrace()) {
                            if (frame.getClassName().startsWith("jp.gartador.printemps")) {
                                busy[0] = thread;
                            }
                        }
                    }
                }
                // Any busy pass restarts the count; three quiet checks, at least 20 ms apart, are
                // needed.
                quiet[0] = busy[0] == null ? quiet[0] + 1 : 0;
                return quiet[0] == 3;
            });
        } catch (AssertionError e) {
            AssertionError still = new AssertionError("still busy: " + busy[0]);
            // The failure shows the busy thread's stack, pointing at the work that did not end.
            still.setStackTrace(busy[0].getStackTrace());
            throw still;
        }
        // Runs what a thread posted between the last idle and its end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on for this long (timers, layout, animations). */
    public static void idle(long millis) {
        // Moves the looper's clock, not the wall clock, and runs the tasks due by then; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens a screen and goes back before its delayed build has run (see backAtOnce); returns the screen shown then. */
    public static Fragment leaveAtOnce(RootActivityImpl activity, String action, Bundle args) {
        activity.navigate("test", action, args);
        // Only tasks due now run here; the delayed build does not, so going back comes before it.
        shadowOf(Looper.getMainLooper()).idle();
        return backAtOnce(activity);
    }

    /** Goes back and lets the left screen's delayed build run; the spinner is gone. Returns the screen shown then. */
    public static Fragment backAtOnce(RootActivityImpl activity) {
        activity.navigate("test", "page_back", null);
        settle();
        if (activity.findViewById(R.id.progress).getVisibility() != View.GONE) {
            throw new AssertionError("the spinner is still shown");
        }
        return shown(activity);
    }

    /** The screen shown in the content frame (R.id.content), or null. */
    public static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Whether the side menu is out, once its slide has run (the slide moves only when the layout is drawn). */
    public static boolean sideMenuShown(RootActivityImpl activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        idle(500);
        drawer.computeScroll();
        drawer.computeScroll();
        return drawer.isDrawerVisible(activity.findViewById(R.id.side_menu));
    }

    /** Taps the side-menu entry with this label, as a user does. */
    public static void menu(RootActivityImpl activity, String label) {
        ListView menu = activity.findViewById(R.id.side_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by equality with the label, so the adapter must hold the label
            // strings themselves.
            if (label.equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no side menu item " + label);
    }

    /** Pulls a list down: the layout shows its spinner and calls its listener, as after a finger's pull. */
    public static void pull(View layout) throws Exception {
        // The listener is read from the private field by name; the test breaks if the support
        // library renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle(2000);
    }

    /** Reads the barcode in a picture. */
    public static Result decode(Bitmap bitmap) throws Exception {
        // One ARGB int per pixel, in rows of width ints: a 300×100 picture gives 30000.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    /** The latest alert's message; closes the alert. */
    public static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(alert).getMessage());
        alert.dismiss();
        return message;
    }

    /** Changes one of the app's settings. */
    public static void setting(String key, Object value) throws Exception {
        AppConfig.getInstance().load(AppConfig.getInstance().getSettings().put(key, value));
    }

    /** The texts of the shown TextViews (buttons included) below a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The views of a type below a view (the view itself included), in the order of the tree, shown or not. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown hides its whole subtree, unlike views(), which lists views
        // shown or not.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
