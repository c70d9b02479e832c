package jp.gartador.printemps;

import static jp.gartador.printemps.TestSupport.idle;
import static jp.gartador.printemps.TestSupport.shown;
import static jp.gartador.printemps.TestSupport.views;
import static jp.gartador.printemps.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.gartador.printemps.common.method.PageControl;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.shopdetails.ShopDetailsRegisteredFragment;
import jp.gartador.printemps.membercard.ShopEditAdapter;
import jp.gartador.printemps.membercard.WagamachiShopEditAdapter;
import stubserver.StubServer;

/** Registered shops: the shop details screen and the two edit lists, reached from the side menu, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisteredShopTest {

    /**
     * Shop names as the edit list shows them; the tests compare lists of these to check row order
     * before and after a drag, a delete or a restart.
     */
    private static final String SHIBUYA = "癒し処はるかぜ 渋谷店";
    private static final String SHINJUKU = "癒し処はるかぜ 新宿店";
    private static final String BAKERY = "ベーカリーこむぎ";

    private StubServer server;
    /**
     * Reassigned when a test restarts the app, so the helpers always work on the current activity.
     */
    private RootActivityImpl activity;

    /** The user of device-0001, who has registered shops on the server. */
    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.user();
        activity = TestSupport.start();
    }

    @Test
    public void detailsShowTheShopAndItsPicturesMoveOnByThemselves() {
        // `containsAll` ignores order and extra texts, so this checks only that each listed field
        // appears somewhere on the details screen.
        View screen = openDetails("おすすめのお店");
        assertTrue(TestSupport.texts(screen).containsAll(Arrays.asList("お店の詳細", "花屋つぼみ", "東京都世田谷区三軒茶屋1-5-6",
                "有限会社つぼみ", "暮らし・生活", "ショッピング", "アプリのあるお店", "備考", "季節の花束とアレンジメントの専門店です。",
                "03-4567-8901", "9:00〜19:00", "第2月曜日")));
        // Finds the category label by its text so the next assertion can check that it carries a
        // drawable at index 0, the left one of its compound drawables.
        TextView shopping = views(screen, TextView.class).stream()
                .filter(view -> view.getText().toString().equals("ショッピング")).findFirst().get();
        assertNotNull(shopping.getCompoundDrawables()[0]);

        ViewPager pager = views(screen, ViewPager.class).get(0);
        assertEquals(3, pager.getAdapter().getCount());
        // the server answers pictures only with the settings' Basic-auth header
        waitFor(() -> ((ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getDrawable() != null);

        // The turn is timed: nothing has moved 600 ms in, and the pager is on page 1 once a
        // further 3000 ms have passed.
        idle(600);
        assertEquals(0, pager.getCurrentItem());
        idle(3000);
        assertEquals(1, pager.getCurrentItem());
        long t = SystemClock.uptimeMillis();
        // A finger held down, moved by only 2 px, must stop the automatic turn: seven idle seconds
        // later the pager is still on page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 102, 100, 0));
        idle(7000);
        assertEquals(1, pager.getCurrentItem());
        // Lifting the finger restarts the turning, and 3000 ms later the pager has reached page 2.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 102, 100, 0));
        idle(3000);
        assertEquals(2, pager.getCurrentItem());

        PageControl dots = views(screen, PageControl.class).get(0);
        // Tapping the first dot jumps the pager straight back to page 0 and marks that dot
        // selected.
        dots.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(dots.getChildAt(0).isSelected());
    }

    @Test
    public void leavingTheDetailsAtOnceShowsTheScreenBeforeItAgain() {
        Bundle args = new Bundle();
        args.putString("SHOP_CODE", "S-104");
        activity.navigate("test", "move_shop_details", args);
        // Waits only until the fragment is current, not until `built()` holds, so the back press
        // below lands before the content exists.
        waitFor(() -> shown(activity) instanceof ShopDetailsRegisteredFragment);   // created, its delayed build not yet posted
        assertTrue(TestSupport.backAtOnce(activity) instanceof WebFragment);
    }

    @Test
    public void closedDetailsNoLongerTurnTheirPictures() {
        View screen = openDetails("おすすめのお店");
        ViewPager pager = views(screen, ViewPager.class).get(0);
        // 3600 ms moves the pager to page 1, the same timing as in the first test.
        idle(3600);
        assertEquals(1, pager.getCurrentItem());
        activity.navigate("test", "page_back", null);
        TestSupport.settle();
        assertTrue(shown(activity) instanceof WebFragment);
        // The pager object outlives its screen; its page staying at 1 through seven seconds shows
        // the turning stopped when the details left.
        idle(7000);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void reserveOpensTheUrlFavouriteRegistersAndLoadsTheAppBackGoesBack() throws Exception {
        View screen = openDetails("おすすめのお店");
        // Holds the views across the back presses below and reuses them, so the same details
        // screen must come back each time.
        List<ImageView> buttons = clickableImages(screen);   // back, favourite, reserve
        buttons.get(2).performClick();
        assertEquals("https://reserve.example/s104", shownUrl());
        TestSupport.settle();   // the web screen builds before the user goes back

        activity.onBackPressed();
        TestSupport.settle();
        buttons.get(1).performClick();
        assertEquals("https://omise.example/app/14", shownUrl());
        waitFor(() -> server.find("registered_shops", "shop_code", "S-104") != null);
        assertEquals("3100002", server.find("registered_shops", "shop_code", "S-104").getString("member_number"));
        TestSupport.settle();

        activity.onBackPressed();
        TestSupport.settle();
        // The back icon pops the last details entry: the back stack is empty afterwards and the
        // first web screen shows.
        buttons.get(0).performClick();
        TestSupport.settle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown(activity) instanceof WebFragment);
    }

    @Test
    public void withoutUrlReserveIsHiddenAndARegisteredShopShowsItsFavouriteRegistered() {
        Bundle args = new Bundle();
        args.putString("SHOP_CODE", "S-103");
        activity.navigate("SideMenu", "move_shop_details", args);
        View screen = built();
        List<ImageView> buttons = clickableImages(screen);
        assertEquals(View.GONE, buttons.get(2).getVisibility());
        Bitmap favourite = ((BitmapDrawable) buttons.get(1).getBackground()).getBitmap();
        // The favourite button's background is sampled a tenth across and halfway down, and the
        // pixel is compared with the colour expected for an already registered shop.
        assertEquals(0xff9e9e9e, favourite.getPixel(favourite.getWidth() / 10, favourite.getHeight() / 2));
    }

    @Test
    public void editListKeepsTheDraggedOrderAfterARestart() {
        RecyclerView list = openList("登録店舗の編集");
        assertEquals(Arrays.asList(SHIBUYA, SHINJUKU, BAKERY), names(list));
        ShopEditAdapter.ViewHolder row = (ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        // Moves the handle one and a half rows down, e.g. 150 px for 100 px rows, so the first row
        // passes the middle of the second and the two swap.
        drag(list, row.handleIcon, row.itemView.getHeight() * 3 / 2);
        assertEquals(Arrays.asList(SHINJUKU, SHIBUYA, BAKERY), names(list));

        // Starts the app anew; the dragged order must come back from what was saved, not from the
        // old activity's views.
        activity = TestSupport.start();
        assertEquals(Arrays.asList(SHINJUKU, SHIBUYA, BAKERY), names(openList("登録店舗の編集")));
    }

    @Test
    public void deleteGoesAtOnceWhileTheAppHasAnotherShopElseAsksFirst() throws Exception {
        RecyclerView list = openList("登録店舗の編集");
        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).deleteFrame.performClick();
        // The first row goes without a dialog, because another listed shop belongs to the same
        // app, and its server row for S-101 disappears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(SHINJUKU, BAKERY), names(list));
        waitFor(() -> server.find("registered_shops", "shop_code", "S-101") == null);

        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).deleteFrame.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Now the last shop of its app, the row asks first, and the message names the app and the
        // mobile member number.
        assertTrue(message, message.contains("APP :" + SHINJUKU) && message.contains("モバイル会員番号 :1100001"));
        // The negative button keeps everything: the dialog closes, the list is unchanged and S-102
        // stays on the server.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(SHINJUKU, BAKERY), names(list));
        assertNotNull(server.find("registered_shops", "shop_code", "S-102"));

        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).deleteFrame.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button removes the row at once; the server delete is checked afterwards by
        // waiting.
        assertEquals(Arrays.asList(BAKERY), names(list));
        waitFor(() -> server.find("registered_shops", "shop_code", "S-102") == null);
    }

    @Test
    public void wagamachiListShowsItsOwnIconsAndAlwaysAsksBeforeDeleting() throws Exception {
        RecyclerView list = openList("わがまち店舗の編集");
        assertEquals(Arrays.asList("わがまち商店街 八百屋", "わがまち商店街 魚屋"), names(list));
        WagamachiShopEditAdapter.ViewHolder row = (WagamachiShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        Bitmap minus = ((BitmapDrawable) row.minusIcon.getDrawable()).getBitmap();
        // The minus icon is sampled at half the width and a fifth of the height and compared with
        // the colour this list's own icon has.
        assertEquals(0xfff37600, minus.getPixel(minus.getWidth() / 2, minus.getHeight() / 5));

        row.deleteFrame.performClick();   // the other shop is of the same app, and still it asks
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("モバイル会員番号 :3100001"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("わがまち商店街 魚屋"), names(list));
        waitFor(() -> server.find("registered_shops", "shop_code", "W-201") == null);
    }

    @Test
    public void whatTheServerRefusesIsReported() throws Exception {
        Bundle args = new Bundle();
        args.putString("SHOP_CODE", "S-999");
        activity.navigate("SideMenu", "move_shop_details", args);
        // An unknown shop code gets the error toast, and the details screen is never shown.
        waitFor(() -> "通信エラー".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(activity) instanceof ShopDetailsRegisteredFragment);

        RecyclerView list = openList("登録店舗の編集");
        // Clears earlier toasts so the wait below can only be met by a toast from this delete.
        ShadowToast.reset();
        server.data.getJSONArray("registered_shops").remove(2);   // S-103 was removed elsewhere
        ((ShopEditAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2)).deleteFrame.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "通信エラー".equals(ShadowToast.getTextOfLatestToast()));
    }

    // --- helpers

    private View openDetails(String label) {
        TestSupport.menu(activity, label);
        return built();
    }

    /** The details screen once it has built its content. */
    private View built() {
        // Waits for both the fragment and at least one child in its content frame, because the
        // details fill that frame later than the fragment appears.
        waitFor(() -> shown(activity) instanceof ShopDetailsRegisteredFragment
                && ((ViewGroup) shown(activity).getView().findViewById(R.id.content)).getChildCount() > 0);
        return shown(activity).getView();
    }

    private RecyclerView openList(String label) {
        TestSupport.menu(activity, label);
        // The list fragment's root view is the `RecyclerView` itself; the check for children means
        // its rows have been laid out.
        waitFor(() -> shown(activity) != null && shown(activity).getView() instanceof RecyclerView
                && ((RecyclerView) shown(activity).getView()).getChildCount() > 0);
        return (RecyclerView) shown(activity).getView();
    }

    private String shownUrl() {
        // Waits until the web screen carries a `MOVE_URL` argument and returns it, so a tap's
        // target is read without loading the page.
        waitFor(() -> shown(activity) instanceof WebFragment && shown(activity).getArguments().containsKey("MOVE_URL"));
        return shown(activity).getArguments().getString("MOVE_URL");
    }

    private static List<String> names(RecyclerView list) {
        // The short idle lets pending adapter changes reach the views before they are read; each
        // position must be laid out, since a position without a holder cannot be read.
        idle(50);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_shop_name)).getText().toString());
        }
        return names;
    }

    /** The tappable pictures of the details screen, in order: back icon, favourite, reserve. */
    private static List<ImageView> clickableImages(View view) {
        return views(view, ImageView.class).stream().filter(View::hasOnClickListeners).collect(Collectors.toList());
    }

    /** Drags a row by its handle down by dy pixels, as a finger does. */
    private static void drag(RecyclerView list, View handle, int dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Touch events sent to the list use its own coordinates, so the handle's window position
        // is moved by the list's. E.g. a 48 px handle at window (300, 500) in a list at (0, 200)
        // gives x = 324, y = 324.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five steps of dy/5 with 50 ms between them let the list follow the finger instead of
        // seeing a single jump.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 5f, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The pause after lifting lets the row settle into its new place before the order is read.
        idle(500);
    }
}
