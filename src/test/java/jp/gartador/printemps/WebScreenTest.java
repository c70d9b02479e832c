/*
 * Starts RootActivityImpl with the server and a user set up, and waits until the member number
 * 1234 is loaded. Pages are opened through navigate with "move_web", a MOVE_URL argument and
 * optional flag arguments. Tests then check the web view's loaded URL, extra HTTP headers and
 * settings, the header drawables, bar visibility, started intents and the back stack. The open
 * helper builds those arguments and settles, and image reads which drawable resource an image
 * button was made from, so header icons can be compared by resource id.
 */
package jp.gartador.printemps;

import static jp.gartador.printemps.TestSupport.server;
import static jp.gartador.printemps.TestSupport.settle;
import static jp.gartador.printemps.TestSupport.start;
import static jp.gartador.printemps.TestSupport.user;
import static jp.gartador.printemps.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import jp.gartador.printemps.preference.AppPreferences;

/** The web screen's jobs: home at start, opening pages, its footer, links, header buttons, back. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private RootActivityImpl activity;

    @Before
    public void startApp() {
        server();
        user();
        activity = start();
        // Later expectations depend on this wait. The member number 1234 shows up in URLs as
        // members=0001234, padded to seven digits.
        waitFor(() -> RootActivityImpl.userInfo.getMemberNumber() == 1234);
    }

    private WebView web() {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * Every flag is stored with the value "1". The flags used below (ACCESS, REGIST, MOVE_SHOP)
     * change the header buttons.
     */
    private WebView open(String url, String... flags) {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", url);
        for (String flag : flags) {
            args.putString(flag, "1");
        }
        activity.navigate("test", "move_web", args);
        settle();
        return web();
    }

    private int image(int id) {
        // getCreatedFromResId names the resource the drawable came from, which the tests compare
        // with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsHomeUnderTheHeaderWithBothFooters() {
        // Home is loaded at start, and the settings never allow mixed content.
        assertEquals("https://home.example/", shadowOf(web()).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web().getSettings().getMixedContentMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_bar).getVisibility());
        assertEquals(R.drawable.header_menu, image(R.id.header_left));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_bar).getVisibility());
        assertTrue(TestSupport.texts(activity.findViewById(R.id.footer_bar)).contains("お知らせ"));
    }

    @Test
    public void openingAPageAddsTheSchemeTheMemberNumberAndTheHeadersItNeeds() {
        // A URL without a scheme gets https. news.example/a gets nothing more, while the sale page
        // keeps its query and gains "&members=0001234". members.example/p gains
        // "?members=0001234", because it had no query.
        assertEquals("https://news.example/a", shadowOf(open("news.example/a")).getLastLoadedUrl());
        assertEquals("https://news.example/sale?members_key=a&members=0001234",
                shadowOf(open("https://news.example/sale?members_key=a")).getLastLoadedUrl());
        assertEquals("https://members.example/p?members=0001234", shadowOf(open("https://members.example/p")).getLastLoadedUrl());

        // Pallet API pages carry the client id and secret as headers.
        Map<String, String> headers = shadowOf(open("https://api.example/pallet/")).getLastAdditionalHttpHeaders();
        assertEquals("printemps-app", headers.get("X-Pallet-Client-Id"));
        assertEquals("printemps-secret", headers.get("X-Pallet-Client-Secret"));

        // The tokens are stored under keys ending in store01 before the pages are opened, so the
        // next loads pick them up. Home and store pages send X-BizPalletStore-Token, and the univa
        // page sends Univa-Token.
        AppPreferences prefs = AppPreferences.getInstance(activity);
        prefs.putString("store_token_store01", "token-1");
        prefs.putString("univa_token_store01", "univa-1");
        assertEquals("token-1", shadowOf(open("https://home.example/")).getLastAdditionalHttpHeaders().get("X-BizPalletStore-Token"));
        assertEquals("token-1", shadowOf(open("https://store.example/cart")).getLastAdditionalHttpHeaders().get("X-BizPalletStore-Token"));
        assertEquals("univa-1", shadowOf(open("https://univa.example/point")).getLastAdditionalHttpHeaders().get("Univa-Token"));
    }

    @Test
    public void footerButtonsFollowTheHistoryAndAct() {
        WebView web = open("https://news.example/a");
        // onPageFinished refreshes the footer. With no history the first button is disabled. After
        // two entries are pushed and the page finishes again, it is enabled.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/a");
        assertFalse(activity.findViewById(R.id.imageButton1).isEnabled());
        shadowOf(web).pushEntryToHistory("https://news.example/a");
        shadowOf(web).pushEntryToHistory("https://news.example/b");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/a");
        assertTrue(activity.findViewById(R.id.imageButton1).isEnabled());

        // Buttons 1, 2 and 4 each trigger exactly one back, forward and reload. Button 3 hands the
        // current URL to another app with ACTION_VIEW.
        activity.findViewById(R.id.imageButton1).performClick();
        activity.findViewById(R.id.imageButton2).performClick();
        activity.findViewById(R.id.imageButton4).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.findViewById(R.id.imageButton3).performClick();
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(web.getUrl(), outside.getDataString());
    }

    @Test
    public void linksInAPageAreRoutedByScheme() {
        WebView web = web();
        // the page loaded with the member number stands in for the link's own load
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://members.example/x?y=1"));
        assertEquals("https://members.example/x?y=1&members=0001234", shadowOf(web).getLastLoadedUrl());
        // A URL that already carries the member number is not overridden, so the web view loads it
        // itself and the last loaded URL stays the same.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://members.example/x?members=0001234"));
        assertEquals("https://members.example/x?y=1&members=0001234", shadowOf(web).getLastLoadedUrl());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://send#Intent;scheme=line;end"));
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        shadowOf(activity.getPackageManager()).installPackage(line);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://send#Intent;scheme=line;end");
        assertEquals("line://send", shadowOf(activity).getNextStartedActivity().getDataString());

        // A tel: link leaves the page as an ACTION_VIEW intent with the same URI.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0120000000");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0120000000", dial.getDataString());
    }

    @Test
    public void leavingAPageAtOnceShowsTheScreenBeforeItAgain() {
        // Opening a page and leaving it at once leaves home as the last loaded URL.
        TestSupport.leaveAtOnce(activity, "move_web", null);
        assertEquals("https://home.example/", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void headerButtonsShowTheirCodeAndDoItsAction() {
        // On home the right button shows the home icon, and each click of the left one toggles the
        // side menu.
        assertEquals(R.drawable.header_home, image(R.id.header_right));
        activity.findViewById(R.id.header_left).performClick();
        assertTrue(TestSupport.sideMenuShown(activity));
        activity.findViewById(R.id.header_left).performClick();
        assertFalse(TestSupport.sideMenuShown(activity));

        // With ACCESS the left button becomes back and returns to home. With REGIST the right
        // button becomes close. MOVE_SHOP sets shop on the left and return on the right, and
        // return empties the back stack and loads home again.
        open("https://news.example/a", "ACCESS");
        assertEquals(R.drawable.header_back, image(R.id.header_left));
        activity.findViewById(R.id.header_left).performClick();
        settle();
        assertEquals("https://home.example/", shadowOf(web()).getLastLoadedUrl());

        open("https://news.example/entry", "REGIST");
        assertEquals(R.drawable.header_close, image(R.id.header_right));
        open("https://shop.example/1", "MOVE_SHOP");
        assertEquals(R.drawable.header_shop, image(R.id.header_left));
        assertEquals(R.drawable.header_return, image(R.id.header_right));
        activity.findViewById(R.id.header_right).performClick();
        settle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("https://home.example/", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void theActivityMadeAnewShowsHomeAndItsBarsWork() {
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        settle();
        activity = controller.get();
        open("https://news.example/a");
        // Recreation gives a new activity instance, hence the reassignment. It shows home, not the
        // page opened before.
        controller.recreate();
        settle();
        activity = controller.get();
        assertEquals("https://home.example/", shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_bar).getVisibility());
        activity.findViewById(R.id.header_left).performClick();
        assertTrue(TestSupport.sideMenuShown(activity));
        ViewGroup footer = activity.findViewById(R.id.footer_bar);
        // The second footer child opens the news top page.
        footer.getChildAt(1).performClick();
        settle();
        assertEquals("https://news.example/", shadowOf(web()).getLastLoadedUrl());
    }
}
