/*
 * Drives RootActivityImpl under Robolectric and calls the web view's clients and its JavaScript
 * bridge directly, the way a page would. Each test then checks what the app sent back: loaded
 * URLs, evaluated script, handler callbacks, dialogs, bar visibility, back stack and toasts. The
 * server is set up before every test. Small helpers find the web view, press a button on the
 * latest dialog, or start the activity from an API link intent. The calls list records what the
 * fake handlers receive, in order, so one string comparison checks both the values and their
 * sequence.
 */
package jp.gartador.printemps;

import static jp.gartador.printemps.TestSupport.server;
import static jp.gartador.printemps.TestSupport.settle;
import static jp.gartador.printemps.TestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What a page in the web screen asks of the app: API links, scans, files, location, auth, certificates, video, errors. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * JUnit makes a new instance for each test, so this log starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() {
        // Runs before every test, so each activity started below finds the server already set up.
        server();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The click is made on the most recent dialog only, so each press must follow the request
        // that raised its dialog. Settling afterwards lets work posted by the click finish before
        // the next assertion.
        settle();
    }

    private RootActivityImpl startFromLink(String id) {
        // The API_LINK_ID extra is the only thing that makes this launch differ from a plain
        // start.
        Intent link = new Intent(Intent.ACTION_MAIN).putExtra("API_LINK_ID", id);
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, link).setup().get();
        // Settling lets the link's lookup and load finish before the URL is read.
        settle();
        return activity;
    }

    @Test
    public void anApiLinkOpensItsLatestTargetAndAnUnknownOneNothing() {
        // A known id loads its target URL with the query it carries. An unknown id loads nothing
        // at all, yet apiLinkEnabled is still true afterwards.
        assertEquals("https://news.example/sale?members_key=a", shadowOf(web(startFromLink("spring-sale"))).getLastLoadedUrl());
        RootActivityImpl unknown = startFromLink("no-such-link");
        assertTrue(unknown.apiLinkEnabled);
        assertNull(shadowOf(web(unknown)).getLastLoadedUrl());
    }

    @Test
    public void aScanAskedByThePageComesBackToItsScript() throws Exception {
        // The controller is kept so that pause and resume can be driven around the scan result, as
        // happens when another activity returns.
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        settle();
        RootActivityImpl activity = controller.get();
        // The bridge is looked up by its registered name, "android", and its method by name, as a
        // page script would call it. setAccessible lets the reflective call through even if the
        // bridge's class is not public.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("android");
        java.lang.reflect.Method launch = bridge.getClass().getMethod("launchBarcodeScanner");
        launch.setAccessible(true);
        // There are two rounds. A code stands for a successful scan, with RESULT_OK and
        // SCAN_RESULT. Null stands for a cancelled one, with RESULT_CANCELED and no data, and must
        // give barcodeScanFailed instead of barcodeScanCompleted with the quoted code.
        for (String code : new String[] {"4901234567894", null}) {
            launch.invoke(bridge);
            Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
            controller.pause();
            shadowOf(activity).receiveResult(scan, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
            controller.resume();
            settle();
            assertEquals(code == null ? "javascript:window.omise.barcodeScanFailed()"
                    : "javascript:window.omise.barcodeScanCompleted(\"4901234567894\")", shadowOf(web(activity)).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void aFilePickedForThePageReachesItsCallback() {
        RootActivityImpl activity = start();
        WebView web = web(activity);
        // A one-slot array lets the lambda write the result. It starts as an empty array rather
        // than null, so the later assertNull proves the callback was actually called with null.
        Uri[][] picked = {new Uri[0]};
        // a cancelled pick answers the page with null, so that the page can ask again
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null));
        // The second chooser asks with ACTION_GET_CONTENT. The single data Uri of the result
        // reaches the callback as a one-element array.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/photo/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, picked[0]);
    }

    @Test
    public void theLocationPromptGrantsOnYesAndRefusesOnNo() {
        // Each prompt gets its own callback, and calls records its origin with the allow flag.
        // Refusing comes first, so the second entry shows that accepting grants.
        WebView web = web(start());
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example",
                (origin, allow, retain) -> calls.add(origin + " " + allow));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[https://map.example false]", calls.toString());
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example",
                (origin, allow, retain) -> calls.add(origin + " " + allow));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[https://map.example false, https://map.example true]", calls.toString());

        // Hiding the prompt shows an alert carrying this message rather than dropping silently.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsHidePrompt();
        assertEquals("位置情報を取得できませんでした。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void askForPassword(RootActivityImpl activity) {
        WebView web = web(activity);
        // The handler records proceed as "account/password" and cancel as "cancel", so the later
        // check reads both calls in order.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override public void proceed(String account, String password) {
                calls.add(account + "/" + password);
            }
            @Override public void cancel() {
                calls.add("cancel");
            }
        }, "secure.example", "members");
    }

    @Test
    public void thePasswordDialogIsFilledWithWhatWasSavedForTheHost() {
        // The first activity takes typed values and confirms them. The second, a new activity,
        // must show the same values for the same host, so they are kept beyond one activity.
        askForPassword(start());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.account_edit)).setText("hanako");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("sakura");
        press(DialogInterface.BUTTON_POSITIVE);

        askForPassword(start());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hanako", ((EditText) dialog.findViewById(R.id.account_edit)).getText().toString());
        assertEquals("sakura", ((EditText) dialog.findViewById(R.id.password_edit)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[hanako/sakura, cancel]", calls.toString());
    }

    @Test
    public void aCertificateErrorContinuesOrGoesBack() {
        RootActivityImpl activity = start();
        // Opening a web page pushes one entry on the back stack, which gives cancelling something
        // to go back from.
        activity.navigate("test", "move_web", null);
        settle();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() {
                calls.add("proceed");
            }
            @Override public void cancel() {
                calls.add("cancel");
            }
        };
        // A null error is passed, so only the handler and the dialog matter here. Confirming
        // proceeds and keeps the back stack at 1. Refusing cancels and pops it to 0.
        shadowOf(web(activity)).getWebViewClient().onReceivedSslError(web(activity), handler, null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        shadowOf(web(activity)).getWebViewClient().onReceivedSslError(web(activity), handler, null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[proceed, cancel]", calls.toString());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void fullScreenVideoHidesTheBarsUntilItEnds() {
        RootActivityImpl activity = start();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        // The custom view hides both bars. Hiding it restores them and calls the view's callback
        // exactly once.
        chrome.onShowCustomView(new View(activity), () -> calls.add("hidden"));
        assertEquals(View.GONE, activity.findViewById(R.id.header_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web_footer).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_footer).getVisibility());
        assertEquals("[hidden]", calls.toString());
    }

    @Test
    public void aNetworkErrorIsToldInAToast() {
        WebView web = web(start());
        // Checking first that no such toast exists proves the toast below comes from
        // onReceivedError, called here with code -2 and the failing URL.
        assertFalse(ShadowToast.showedToast("通信エラー"));
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://home.example/");
        assertEquals("通信エラー", ShadowToast.getTextOfLatestToast());
    }
}
