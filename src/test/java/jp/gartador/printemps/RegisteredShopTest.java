package jp.gartador.printemps;

import static jp.gartador.printemps.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.printemps.common.method.PageControl;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.shopdetails.ShopDetailsRegisteredFragment;
import jp.gartador.printemps.membercard.ShopEditAdapter;
import jp.gartador.printemps.membercard.WagamachiShopEditAdapter;
import jp.gartador.printemps.preference.AppPreferences;
import stubserver.StubServer;

/** Registered shops: the shop details screen and the two edit lists, reached from the side menu, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisteredShopTest {

    private static final String SHIBUYA = "癒し処はるかぜ 渋谷店";
    private static final String SHINJUKU = "癒し処はるかぜ 新宿店";
    private static final String BAKERY = "ベーカリーこむぎ";

    private StubServer server;
    private RootActivityImpl activity;

    /** The user of device-0001, who has registered shops on the server. */
    @Before
    public void setUp() {
        server = TestSupport.server();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("device_id", "device-0001");
        activity = TestSupport.start();
    }

    @Test
    public void detailsShowTheShopAndItsPicturesMoveOnByThemselves() {
        View screen = openDetails("おすすめのお店");
        assertTrue(TestSupport.texts(screen).containsAll(Arrays.asList("お店の詳細", "花屋つぼみ", "東京都世田谷区三軒茶屋1-5-6",
                "有限会社つぼみ", "暮らし・生活", "ショッピング", "アプリのあるお店", "備考", "季節の花束とアレンジメントの専門店です。",
                "03-4567-8901", "9:00〜19:00", "第2月曜日")));
        assertNotNull(((TextView) find(screen, TextView.class, "ショッピング")).getCompoundDrawables()[0]);

        ViewPager pager = (ViewPager) find(screen, ViewPager.class, null);
        assertEquals(3, pager.getAdapter().getCount());
        // the server answers pictures only with the settings' Basic-auth header
        waitFor(() -> ((ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getDrawable() != null);

        idle(600);
        assertEquals(0, pager.getCurrentItem());
        idle(3000);
        assertEquals(1, pager.getCurrentItem());
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 102, 100, 0));
        idle(7000);
        assertEquals(1, pager.getCurrentItem());
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 102, 100, 0));
        idle(3000);
        assertEquals(2, pager.getCurrentItem());

        PageControl dots = (PageControl) find(screen, PageControl.class, null);
        dots.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(dots.getChildAt(0).isSelected());
    }

    @Test
    public void reserveOpensTheUrlFavouriteRegistersAndLoadsTheAppBackGoesBack() throws Exception {
        View screen = openDetails("おすすめのお店");
        List<View> buttons = clickableImages(screen);   // back, favourite, reserve
        buttons.get(2).performClick();
        assertEquals("https://reserve.example/s104", shownUrl());
        TestSupport.settle();   // the web screen builds before the user goes back

        activity.onBackPressed();
        TestSupport.settle();
        buttons.get(1).performClick();
        assertEquals("https://omise.example/app/14", shownUrl());
        waitFor(() -> registration("S-104") != null);
        assertEquals("3100002", registration("S-104").getString("member_number"));
        TestSupport.settle();

        activity.onBackPressed();
        TestSupport.settle();
        buttons.get(0).performClick();
        TestSupport.settle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown() instanceof WebFragment);
    }

    @Test
    public void withoutUrlReserveIsHiddenAndARegisteredShopShowsItsFavouriteRegistered() {
        Bundle args = new Bundle();
        args.putString("SHOP_CODE", "S-103");
        activity.navigate("SideMenu", "move_shop_details", args);
        View screen = built();
        List<View> buttons = clickableImages(screen);
        assertEquals(View.GONE, buttons.get(2).getVisibility());
        Bitmap favourite = ((BitmapDrawable) buttons.get(1).getBackground()).getBitmap();
        assertEquals(0xff9e9e9e, favourite.getPixel(favourite.getWidth() / 10, favourite.getHeight() / 2));
    }

    @Test
    public void editListKeepsTheDraggedOrderAfterARestart() {
        RecyclerView list = openList("登録店舗の編集");
        assertEquals(Arrays.asList(SHIBUYA, SHINJUKU, BAKERY), names(list));
        ShopEditAdapter.ViewHolder row = (ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        drag(list, row.handleIcon, row.itemView.getHeight() * 3 / 2);
        assertEquals(Arrays.asList(SHINJUKU, SHIBUYA, BAKERY), names(list));

        activity = TestSupport.start();
        assertEquals(Arrays.asList(SHINJUKU, SHIBUYA, BAKERY), names(openList("登録店舗の編集")));
    }

    @Test
    public void deleteGoesAtOnceWhileTheAppHasAnotherShopElseAsksFirst() throws Exception {
        RecyclerView list = openList("登録店舗の編集");
        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).deleteFrame.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(SHINJUKU, BAKERY), names(list));
        waitFor(() -> registration("S-101") == null);

        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).deleteFrame.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("APP :" + SHINJUKU) && message.contains("モバイル会員番号 :1100001"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(SHINJUKU, BAKERY), names(list));
        assertNotNull(registration("S-102"));

        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).deleteFrame.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(BAKERY), names(list));
        waitFor(() -> registration("S-102") == null);
    }

    @Test
    public void wagamachiListShowsItsOwnIconsAndAlwaysAsksBeforeDeleting() throws Exception {
        RecyclerView list = openList("わがまち店舗の編集");
        assertEquals(Arrays.asList("わがまち商店街 八百屋", "わがまち商店街 魚屋"), names(list));
        WagamachiShopEditAdapter.ViewHolder row = (WagamachiShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        Bitmap minus = ((BitmapDrawable) row.minusIcon.getDrawable()).getBitmap();
        assertEquals(0xfff37600, minus.getPixel(minus.getWidth() / 2, minus.getHeight() / 5));

        row.deleteFrame.performClick();   // the other shop is of the same app, and still it asks
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("モバイル会員番号 :3100001"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("わがまち商店街 魚屋"), names(list));
        waitFor(() -> registration("W-201") == null);
    }

    @Test
    public void whatTheServerRefusesIsReported() throws Exception {
        Bundle args = new Bundle();
        args.putString("SHOP_CODE", "S-999");
        activity.navigate("SideMenu", "move_shop_details", args);
        waitFor(() -> "通信エラー".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown() instanceof ShopDetailsRegisteredFragment);

        RecyclerView list = openList("登録店舗の編集");
        ShadowToast.reset();
        server.data.getJSONArray("registered_shops").remove(2);   // S-103 was removed elsewhere
        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2)).deleteFrame.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "通信エラー".equals(ShadowToast.getTextOfLatestToast()));
    }

    // --- helpers

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private View openDetails(String label) {
        TestSupport.menu(activity, label);
        return built();
    }

    /** The details screen once it has built its content. */
    private View built() {
        waitFor(() -> shown() instanceof ShopDetailsRegisteredFragment
                && ((ViewGroup) shown().getView().findViewById(R.id.content)).getChildCount() > 0);
        return shown().getView();
    }

    private RecyclerView openList(String label) {
        TestSupport.menu(activity, label);
        waitFor(() -> shown() != null && shown().getView() instanceof RecyclerView
                && ((RecyclerView) shown().getView()).getChildCount() > 0);
        return (RecyclerView) shown().getView();
    }

    private String shownUrl() {
        waitFor(() -> shown() instanceof WebFragment && shown().getArguments().containsKey("MOVE_URL"));
        return shown().getArguments().getString("MOVE_URL");
    }

    private JSONObject registration(String shopCode) throws Exception {
        JSONArray registrations = server.data.getJSONArray("registered_shops");
        for (int i = 0; i < registrations.length(); i++) {
            if (registrations.getJSONObject(i).getString("shop_code").equals(shopCode)) {
                return registrations.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<String> names(RecyclerView list) {
        idle(50);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_shop_name)).getText().toString());
        }
        return names;
    }

    /** The first view of a type (with the text, if given) below a view. */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tappable pictures of the details screen, in order: back icon, favourite, reserve. */
    private static List<View> clickableImages(View view) {
        List<View> found = new ArrayList<>();
        if (view instanceof ImageView && view.hasOnClickListeners()) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(clickableImages(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Drags a row by its handle down by dy pixels, as a finger does. */
    private static void drag(RecyclerView list, View handle, int dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 5f, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(500);
    }

    /** Lets the main looper's clock run on (timers, layout, animations). */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
