package jp.gartador.printemps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.printemps.fragment.ShopListFragment;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.preference.AppPreferences;
import stubserver.StubServer;

/** The shop list: categories, favourites (server and local), map search, stars, opening a shop, maintenance. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

    /**
     * Kept so tests can change its data before the app starts, e.g. maintenance mode, or before an
     * action, e.g. emptying the shops.
     */
    private StubServer server;
    private RootActivityImpl activity;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @Test
    public void categoryShowsItsShopsWithPictureOrPlaceholder() {
        start();
        List<TableRow> rows = open("レストラン・カフェ", 2);
        assertEquals("レストラン・カフェ", ((TextView) activity.findViewById(R.id.titlecate)).getText().toString());
        // The first row's texts must be exactly these five, in this order.
        assertEquals(Arrays.asList("ビストロ春 新宿店", "季節の野菜を使ったフレンチのお店です。", "東京都新宿区西新宿1-1-1",
                "03-1111-0001", "毎週月曜日"), TestSupport.texts(rows.get(0)));
        assertEquals("カフェ・プランタン 芝公園店", TestSupport.texts(rows.get(1)).get(0));
        // Waits for the downloaded picture; `picture` returns 0 until a drawable is set, which is
        // what the wait polls against.
        TestSupport.waitFor(() -> picture(rows.get(0)) != 0);
        assertEquals(0xffc0392b, picture(rows.get(0)));   // shop101.png from the server
        assertEquals(0xffc8c8c8, picture(rows.get(1)));   // multi/no_img.png
        assertStar(rows.get(0), false);
        assertStar(rows.get(1), false);
    }

    @Test
    public void serverFavouritesNewestFirstAndUnstarHidesTheRow() throws Exception {
        TestSupport.user();   // holds shop 3, then shop 1
        start();
        // Waits until both server favourites are known to the app, otherwise the favourites screen
        // could build from an empty set.
        TestSupport.waitFor(() -> RootActivityImpl.favoriteData.getFavoriteShopIds().size() == 2);
        List<TableRow> rows = open("お気に入り店舗", 2);
        // The newer favourite, shop 1, comes first, and shop 3 second.
        assertEquals("ビストロ春 新宿店", TestSupport.texts(rows.get(0)).get(0));
        assertEquals("プランタン雑貨 押上店", TestSupport.texts(rows.get(1)).get(0));
        assertStar(rows.get(0), true);

        star(rows.get(0), true).performClick();
        // Unstarring on this screen hides the row instead of only switching its star, and the
        // server keeps only shop 3.
        TestSupport.waitFor(() -> rows.get(0).getVisibility() == View.GONE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("3"), serverFavourites());
    }

    @Test
    public void localFavouritesInShopOrderAndATapOpensNothing() throws Exception {
        start();
        TestSupport.setting("category_to_shop", true);
        // Saves favourites 4 and 2 on the device in that order; the list still shows them in shop
        // order, 2 before 4.
        AppPreferences.getInstance(activity).putString(activity.favoriteKey, "4,2,");
        List<TableRow> rows = open("お気に入り店舗", 2);
        assertEquals("カフェ・プランタン 芝公園店", TestSupport.texts(rows.get(0)).get(0));
        assertEquals("プランタン 銀座本店", TestSupport.texts(rows.get(1)).get(0));
        assertStar(rows.get(1), true);
        assertEquals(View.GONE, activity.findViewById(R.id.footer_bar).getVisibility());

        // A tap on a row in this mode must leave the shop list on screen.
        rows.get(0).performClick();
        TestSupport.settle();
        assertTrue(TestSupport.shown(activity) instanceof ShopListFragment);
    }

    @Test
    public void mapSearchListsEveryShopNearestFirstWithDistance() {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // From here the four shops sort to the distances below, nearest first.
        here.setLatitude(35.681236);    // Tokyo station
        here.setLongitude(139.767125);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        List<TableRow> rows = open("近くの店舗", 4);
        assertEquals("店舗一覧", ((TextView) activity.findViewById(R.id.titlecate)).getText().toString());
        List<String> seen = new ArrayList<>();
        for (TableRow row : rows) {
            // The first three texts of a row are its name, the distance and its unit, joined into
            // one string per row.
            seen.add(String.join(" ", TestSupport.texts(row).subList(0, 3)));
        }
        assertEquals(Arrays.asList("プランタン 銀座本店 1.08 km", "カフェ・プランタン 芝公園店 3.19 km",
                "プランタン雑貨 押上店 5.07 km", "ビストロ春 新宿店 6.89 km"), seen);
        // Child 2 of the footer bar is marked as the current tab.
        assertTrue(((ViewGroup) activity.findViewById(R.id.footer_bar)).getChildAt(2).isSelected());
    }

    @Test
    public void mapSearchAsksForLocationAndListsWithoutItWhenRefused() {
        start();
        TestSupport.menu(activity, "近くの店舗");
        TestSupport.settle();
        // Without the permission, the list is not shown until the permission request is answered.
        assertFalse(TestSupport.shown(activity) instanceof ShopListFragment);
        // `refusePermissions` returns the requested permissions, which must include fine location;
        // after the refusal the list still opens with all four shops.
        assertTrue(Arrays.asList(TestSupport.refusePermissions(activity)).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        TestSupport.waitFor(() -> rows().size() == 4);
        // With no location, the distance field shows 0.00.
        assertEquals("0.00", TestSupport.texts(rows().get(0)).get(1));
    }

    @Test
    public void starAndUnstarOnTheServer() throws Exception {
        start();
        List<TableRow> rows = open("ファッション・雑貨", 2);
        TableRow ginza = rows.get(1);
        star(ginza, false).performClick();
        // A progress dialog is shown while the server request runs and is closed once the on star
        // appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.waitFor(() -> star(ginza, true).getVisibility() == View.VISIBLE);
        assertFalse(progress.isShowing());
        assertEquals(View.GONE, star(ginza, false).getVisibility());
        assertEquals(Arrays.asList("4"), serverFavourites());
        // The app's own favourite list is updated too, holding the shop id as an integer.
        assertEquals(Arrays.asList(4), RootActivityImpl.favoriteData.getFavoriteShopIds());

        star(ginza, true).performClick();
        TestSupport.waitFor(() -> star(ginza, false).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, star(ginza, true).getVisibility());
        assertEquals(0, serverFavourites().size());
    }

    @Test
    public void aChangeTheServerRefusesClosesItsDialogAndLeavesTheStars() throws Exception {
        TestSupport.user();   // holds shop 3, then shop 1
        start();
        TestSupport.waitFor(() -> RootActivityImpl.favoriteData.getFavoriteShopIds().size() == 2);
        List<TableRow> rows = open("ファッション・雑貨", 2);
        server.data.put("shops", new JSONArray());   // the server no longer knows the shops: it refuses
        star(rows.get(0), true).performClick();
        Dialog unstar = ShadowDialog.getLatestDialog();
        // Both requests run at the same time, each with its own dialog; both dialogs must close
        // and neither star may change.
        star(rows.get(1), false).performClick();
        Dialog starring = ShadowDialog.getLatestDialog();
        assertTrue(unstar.isShowing() && starring.isShowing());
        TestSupport.waitFor(() -> !unstar.isShowing() && !starring.isShowing());
        assertStar(rows.get(0), true);
        assertStar(rows.get(1), false);
        assertEquals(Arrays.asList("3", "1"), serverFavourites());
    }

    @Test
    public void starAndUnstarSavedOnTheDevice() throws Exception {
        start();
        TestSupport.setting("category_to_shop", true);
        List<TableRow> rows = open("ファッション・雑貨", 2);
        star(rows.get(1), false).performClick();
        star(rows.get(0), false).performClick();
        assertStar(rows.get(0), true);
        // On the device, ids are appended in tap order with a trailing comma each, so starring 4
        // then 3 gives "4,3,", and unstarring 4 leaves "3,".
        assertEquals("4,3,", AppPreferences.getInstance(activity).getString(activity.favoriteKey));
        star(rows.get(1), true).performClick();
        assertStar(rows.get(1), false);
        assertEquals("3,", AppPreferences.getInstance(activity).getString(activity.favoriteKey));
        // Device favourites never reach the server.
        assertEquals(0, serverFavourites().size());
    }

    @Test
    public void singleFavouriteRefusesASecondOne() throws Exception {
        start();
        TestSupport.setting("single_favorite", true);
        List<TableRow> rows = open("ファッション・雑貨", 2);
        star(rows.get(0), false).performClick();
        TestSupport.waitFor(() -> star(rows.get(0), true).getVisibility() == View.VISIBLE);
        // The second star is refused with an alert and no request, so the server still holds only
        // shop 3 after settling.
        star(rows.get(1), false).performClick();
        assertEquals("お気に入りに登録できる店舗は1店舗までです。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertStar(rows.get(1), false);
        TestSupport.settle();
        assertEquals(Arrays.asList("3"), serverFavourites());

        TestSupport.setting("category_to_shop", true);   // on the device: the same limit
        // Reopened after the setting changes so the rows use device favourites; starring 4 and
        // then 3 keeps only "4,".
        List<TableRow> local = open("ファッション・雑貨", 2);
        star(local.get(1), false).performClick();
        star(local.get(0), false).performClick();
        assertEquals("4,", AppPreferences.getInstance(activity).getString(activity.favoriteKey));
        assertStar(local.get(0), false);
    }

    @Test
    public void tappingAShopOpensItsPage() {
        start();
        List<TableRow> rows = open("ファッション・雑貨", 2);
        rows.get(1).performClick();
        // Waits for the web screen, its view and a loaded URL, because the fragment becomes
        // current before its page is loaded.
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof WebFragment && TestSupport.shown(activity).getView() != null
                && shadowOf((WebView) TestSupport.shown(activity).getView().findViewById(R.id.webView1)).getLastLoadedUrl() != null);
        WebView web = (WebView) TestSupport.shown(activity).getView().findViewById(R.id.webView1);
        assertEquals("https://shop.example/shops/4", shadowOf(web).getLastLoadedUrl());
        activity.navigate("HeaderBar", "page_back", null);
        // Going back through the header bar rebuilds the list, so its two rows appear again.
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof ShopListFragment && rows().size() == 2);
    }

    @Test
    public void leavingTheListAtOnceShowsTheScreenBeforeIt() {
        start();
        Bundle args = new Bundle();
        args.putString("TYPE_SEARCH", "");
        args.putInt("CATEGORY_ID", 2);
        args.putString("CATEGORY_SHOP", "ファッション・雑貨");
        TestSupport.leaveAtOnce(activity, "move_shop_list", args);
        // After leaving the list at once, the home web view is still the one shown, with the home
        // page as its last load.
        assertEquals("https://home.example/", shadowOf(home()).getLastLoadedUrl());

        // back from a shop's page to the list, and on back at once
        open("ファッション・雑貨", 2).get(1).performClick();
        TestSupport.settle();
        activity.navigate("test", "page_back", null);
        // Runs only what is already due on the main looper and does not advance the clock, so the
        // back press below comes before the list's delayed work.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.backAtOnce(activity);
        assertEquals("https://home.example/", shadowOf(home()).getLastLoadedUrl());
    }

    @Test
    public void anExtensionValueOfAShopNotInTheListIsNull() {
        start();
        // Asking for a shop id the app has not loaded gives null instead of an error.
        assertNull(RootActivityImpl.shopData.getShopExtensionValue(99, "reservation"));
    }

    @Test
    public void maintenanceAnswerToAPictureShowsOneNotice() throws Exception {
        // With maintenance set before start, every picture request gets the maintenance answer.
        server.data.put("maintenance", true);
        start();
        open("ファッション・雑貨", 2);   // two pictures asked for
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TestSupport.settle();
        int notices = 0;
        // Of the dialogs ever shown, only those still showing whose message starts with the
        // maintenance notice are counted; two refused pictures must still give exactly one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith("ただいまメンテナンス中")) {
                notices++;
            }
        }
        assertEquals(1, notices);
    }

    private void start() {
        activity = TestSupport.start();
        TestSupport.waitFor(() -> RootActivityImpl.shopData.getShops().size() == 4);
    }

    /** Opens a side menu entry and waits for its rows. */
    private List<TableRow> open(String label, int count) {
        TestSupport.menu(activity, label);
        // Polls `rows()`, which gives an empty list until the shop list and its table exist, so
        // the wait can run before the screen is built.
        TestSupport.waitFor(() -> rows().size() == count);
        return rows();
    }

    private WebView home() {
        assertTrue(TestSupport.shown(activity) instanceof WebFragment);
        return (WebView) TestSupport.shown(activity).getView().findViewById(R.id.webView1);
    }

    private List<TableRow> rows() {
        List<TableRow> rows = new ArrayList<>();
        if (TestSupport.shown(activity) instanceof ShopListFragment && TestSupport.shown(activity).getView() != null) {
            FrameLayout frame = (FrameLayout) TestSupport.shown(activity).getView().findViewById(R.id.news_frame);
            // The rows are the children of the table that is the first child of `news_frame`; the
            // loop stops at once while the frame is still empty.
            for (int i = 0; frame.getChildCount() > 0 && i < ((TableLayout) frame.getChildAt(0)).getChildCount(); i++) {
                rows.add((TableRow) ((TableLayout) frame.getChildAt(0)).getChildAt(i));
            }
        }
        return rows;
    }

    /** The frame under the shop name: picture, star off, star on (and the distance). */
    private static ViewGroup pictureFrame(TableRow row) {
        // The picture frame is reached by a fixed path: child 0 of the row, then child 1 of that,
        // then child 1 again.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getChildAt(1);
    }

    /** The colour at the top left of the shop's picture, 0 while there is none. */
    private static int picture(TableRow row) {
        ImageView picture = (ImageView) pictureFrame(row).getChildAt(0);
        // The pixel at (2, 2) stands for the picture's colour; 0 means that no drawable has been
        // set yet.
        return picture.getDrawable() == null ? 0 : ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(2, 2);
    }

    private static View star(TableRow row, boolean on) {
        // Child 1 is the star shown when the shop is not a favourite, child 2 the one shown when
        // it is.
        return pictureFrame(row).getChildAt(on ? 2 : 1);
    }

    private static void assertStar(TableRow row, boolean on) {
        // A row's state is right only when one star is visible and the other is gone.
        assertEquals(View.VISIBLE, star(row, on).getVisibility());
        assertEquals(View.GONE, star(row, !on).getVisibility());
    }

    /** The shop ids the server holds as this device's favourites, in order. */
    private List<String> serverFavourites() throws Exception {
        // Finds the server user by this device's id, then keeps that user's favourite shop ids in
        // the order of the server's array.
        String user = server.find("users", "device_id", RootActivityImpl.deviceInfo.getDeviceId()).getString("id");
        JSONArray all = server.data.getJSONArray("favorites");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("user_id").equals(user)) {
                ids.add(all.getJSONObject(i).getString("shop_id"));
            }
        }
        return ids;
    }
}
