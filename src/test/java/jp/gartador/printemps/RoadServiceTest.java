package jp.gartador.printemps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.gartador.printemps.fragment.ShopListFragment;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.loadservice.LoadServiceFragment;
import jp.gartador.printemps.fragment.roadservice.RoadServiceFragment;
import jp.gartador.printemps.preference.AppPreferences;
import stubserver.StubServer;

/** Road service: the service menu, the guide page and its drawer, reached from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class RoadServiceTest {

    @Test
    public void serviceMenuShowsItsPartsAndEachButtonOpensThePageOfItsTitle() {
        TestSupport.server();
        RootActivityImpl activity = TestSupport.start();
        TestSupport.menu(activity, "ロードサービス");
        View menu = shown(activity, LoadServiceFragment.class).getView();
        // The menu's texts must match exactly and in order, not merely be present.
        assertEquals(Arrays.asList("ロードサービス", "事故・故障でお困りのときは", "下のボタンからご連絡ください"), TestSupport.texts(menu));
        // Counts every picture with a drawable inside the menu frame, tappable or not.
        assertEquals(4, pictures(menu.findViewById(R.id.loadService_frame), false).size());

        String[][] buttons = {{"事故", "https://roadservice.example/accident/"}, {"故障", "https://roadservice.example/breakdown/"}};
        for (int i = 0; i < buttons.length; i++) {
            // Read anew each round: after the back press the menu is shown again and the previous
            // round's views may no longer be the ones on screen.
            menu = shown(activity, LoadServiceFragment.class).getView();
            // Tappable pictures are taken in view order, so the i-th one must open the page whose
            // title and URL are in row i of `buttons`.
            pictures(menu, true).get(i).performClick();
            Fragment page = shown(activity, WebFragment.class);
            assertEquals(buttons[i][0], page.getArguments().getString("TITLE"));
            assertEquals(buttons[i][1], page.getArguments().getString("MOVE_URL"));
            activity.onBackPressed();
        }
    }

    @Test
    public void leavingTheServiceMenuAtOnceShowsTheScreenBeforeIt() {
        TestSupport.server();
        RootActivityImpl activity = TestSupport.start();
        assertTrue(TestSupport.leaveAtOnce(activity, "move_road_service", null) instanceof WebFragment);
    }

    @Test
    public void guidePageShowsItsPartsAndBadgeAndItsButtonsAndMenuIconWork() {
        TestSupport.server();
        RootActivityImpl activity = TestSupport.start();
        AppPreferences prefs = AppPreferences.getInstance(activity);
        // Set before the guide opens, so the guide reads a badge count of 3 and a pending last
        // result when it builds.
        prefs.putString("badge_count", "3");
        prefs.putString("last_result", "accident");
        TestSupport.menu(activity, "ロードサービス案内");
        View guide = shown(activity, RoadServiceFragment.class).getView();
        ViewGroup content = guide.findViewById(R.id.content);
        assertEquals(Arrays.asList("ロードサービス", "事故・故障でお困りのときは", "下のボタンからご連絡ください",
                "ロードサービスのお申し込みはこちらから", "ずっとライド会員の方がご利用いただけます",
                "お申し込みには会員登録が必要です", "詳しくはよくあるご質問をご覧ください"), TestSupport.texts(content));
        assertEquals(5, pictures(content, false).size());
        // Child 0 of the navigation frame is the badge and child 1 the menu icon (see
        // `tapMenuIcon`); the badge's content description carries the count.
        ImageView badge = (ImageView) ((FrameLayout) guide.findViewById(R.id.navigation)).getChildAt(0);
        assertNotNull(badge.getDrawable());
        assertEquals("3", badge.getContentDescription());

        DrawerLayout drawer = guide.findViewById(R.id.drawer);
        View leftMenu = guide.findViewById(R.id.left_omise_menu);
        // Two taps on the same icon first open and then close the left drawer.
        tapMenuIcon(activity, guide);
        assertTrue(drawer.isDrawerOpen(leftMenu));
        tapMenuIcon(activity, guide);
        assertFalse(drawer.isDrawerOpen(leftMenu));

        for (int i = 0; i < 2; i++) {
            guide = shown(activity, RoadServiceFragment.class).getView();
            // The first two tappable pictures both lead to the service menu and clear
            // `last_result` to an empty string.
            pictures(guide.findViewById(R.id.content), true).get(i).performClick();
            shown(activity, LoadServiceFragment.class);
            assertEquals("", prefs.getString("last_result"));
            // Puts a value back after each check so that the second round again starts from a
            // non-empty result.
            prefs.putString("last_result", "breakdown");
            activity.onBackPressed();
        }
        guide = shown(activity, RoadServiceFragment.class).getView();
        // The third tappable picture opens the order page in a web screen instead of the service
        // menu.
        pictures(guide.findViewById(R.id.content), true).get(2).performClick();
        assertEquals("https://zuttoride.example/roadservice/order/", shown(activity, WebFragment.class).getArguments().getString("MOVE_URL"));
    }

    @Test
    public void eachDrawerItemOpensItsScreenOrPageAndTheDrawerWorksAgainAfterIt() throws Exception {
        StubServer server = TestSupport.server();
        RootActivityImpl activity = TestSupport.start();
        // Location is granted up front so the map search entry below can open its list without a
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.waitFor(() -> RootActivityImpl.userInfo.getMemberNumber() > 0);
        server.find("users", "device_id", RootActivityImpl.deviceInfo.getDeviceId()).put("member_number", 4321);
        TestSupport.menu(activity, "ロードサービス案内");
        View guide = shown(activity, RoadServiceFragment.class).getView();
        // No badge count was set in this test, so the badge shows no drawable.
        assertNull(((ImageView) ((FrameLayout) guide.findViewById(R.id.navigation)).getChildAt(0)).getDrawable());

        String[][] items = {
                {"地図で探す", "shops"},
                {"リストで探す", "https://omise.example/search/list/"},
                {"ZTマーケット", "https://zuttoride.example/market/"},
                {"ロードサービス", null},
                {"使い方", "https://omise.example/howto/"},
                {"よくあるご質問", "https://zuttoride.example/faq/"},
                {"お問い合わせ", "https://omise.example/contact/"},
                {"プライバシーポリシー", "https://zuttoride.example/privacy/"},
                {"メール送信設定", "https://omise.example/mail_setting/"}};
        // For every entry, the drawer must open again on the current page before the entry is
        // tapped, and each entry is followed by a back press.
        for (String[] item : items) {
            RoadServiceFragment page = shown(activity, RoadServiceFragment.class);
            View root = page.getView();
            tapMenuIcon(activity, root);
            assertTrue(item[0], ((DrawerLayout) root.findViewById(R.id.drawer)).isDrawerOpen(root.findViewById(R.id.left_omise_menu)));
            drawerItem(root, item[0]).performClick();
            // The map search entry opens the shop list instead of a web page.
            if ("shops".equals(item[1])) {
                shown(activity, ShopListFragment.class);
            } else if (item[1] == null) {
                // The road service entry replaces the guide with a new guide page. The wait
                // compares instances, and reaching 4321 shows the user was fetched again.
                TestSupport.waitFor(() -> TestSupport.shown(activity) != page);
                shown(activity, RoadServiceFragment.class);
                TestSupport.waitFor(() -> RootActivityImpl.userInfo.getMemberNumber() == 4321);
            } else {
                assertEquals(item[0], item[1], shown(activity, WebFragment.class).getArguments().getString("MOVE_URL"));
            }
            activity.onBackPressed();
        }
    }

    /** The screen shown once it is built (the progress view is gone then); fails when another screen stays. */
    private static <T extends Fragment> T shown(RootActivityImpl activity, Class<T> type) {
        try {
            // Both conditions are needed because the fragment can be current while its progress
            // view still covers it.
            TestSupport.waitFor(() -> type.isInstance(TestSupport.shown(activity))
                    && activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        } catch (AssertionError e) {
            // Replaces the timeout's bare failure with the fragment actually shown, so a failure
            // says which screen stayed.
            throw new AssertionError("shown: " + TestSupport.shown(activity) + ", not " + type.getSimpleName());
        }
        return type.cast(TestSupport.shown(activity));
    }

    /** The pictures below a view, in order: all of them, or only those that can be tapped. */
    private static List<ImageView> pictures(View view, boolean tappable) {
        return TestSupport.views(view, ImageView.class).stream()
                .filter(picture -> picture.getDrawable() != null && (!tappable || picture.hasOnClickListeners()))
                .collect(Collectors.toList());
    }

    /** Taps the menu icon and lets the drawer slide: Robolectric draws no frames itself, so they are drawn here. */
    private static void tapMenuIcon(RootActivityImpl activity, View guide) {
        ((FrameLayout) guide.findViewById(R.id.navigation)).getChildAt(1).performClick();
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty idles of 50 ms, each followed by a draw, give the drawer one second of drawn
        // frames to finish sliding.
        for (int frame = 0; frame < 20; frame++) {
            TestSupport.idle(50);
            screen.draw(canvas);
        }
    }

    private static View drawerItem(View guide, String label) {
        ViewGroup items = guide.findViewById(R.id.scrollMenu);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // Only clickable children are compared, and each one is cast to `TextView`, so any
            // clickable child of the menu must be one.
            if (item.hasOnClickListeners() && label.equals(((TextView) item).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }
}
