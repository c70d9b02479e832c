/*
 * Checks the point, Univa and member card screens and the cart-plus login by running
 * RootActivityImpl under Robolectric with native graphics, so card pictures and barcodes are real
 * bitmaps that can be sampled and decoded. A test changes the server's JSON records before start()
 * or before a pull to refresh, then opens a screen from the side menu and finds views by child
 * index under R.id.point_frame. start() waits for the point card status and the member list to
 * load. waitShown waits for the fragment's view and for the progress spinner to hide. Dialogs are
 * found by the fragment tag "Tag".
 */
package jp.gartador.printemps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import jp.gartador.printemps.fragment.MemberBarcodeDialogFragment;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.barcode.BarcodeDialogFragment;
import jp.gartador.printemps.fragment.barcode.LoginCartPlusFragment;
import jp.gartador.printemps.fragment.barcode.PointFragment;
import jp.gartador.printemps.fragment.point.PointUnivaDetailFragment;
import jp.gartador.printemps.membercard.MemberCardFragment;
import jp.gartador.printemps.preference.AppPreferences;
import stubserver.StubServer;

/** Point and member cards, their barcodes and the cart-plus login, reached from the side menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest {

    private StubServer server;
    private RootActivityImpl activity;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // setUp does not start the activity, so a test can change server records first and call
        // start() afterwards.
        TestSupport.user();
    }

    // ---- helpers ----

    private void start() {
        activity = TestSupport.start();
        // Blocks until the point card request has set a status code and at least one member is
        // loaded. An error answer also sets the code, as the 404 test shows.
        TestSupport.waitFor(() -> !RootActivityImpl.pointCardInfo.statusCode.isEmpty() && RootActivityImpl.memberList.getMembers().size() > 0);
    }

    private JSONObject data(String array) throws Exception {
        // Returns the first record of a named array in the server's data by reference. A put on it
        // changes what later requests and pulls see.
        return server.data.getJSONArray(array).getJSONObject(0);
    }

    /** Opens a side-menu entry and waits until its screen is built. */
    private void open(String label, Class<?> screen) {
        TestSupport.menu(activity, label);
        waitShown(screen);
    }

    private void waitShown(Class<?> screen) {
        // A screen counts as ready only when its fragment type is shown, its view exists and the
        // progress spinner is gone.
        TestSupport.waitFor(() -> screen.isInstance(TestSupport.shown(activity)) && TestSupport.shown(activity).getView() != null
                && activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** A view of the screen's content column (R.id.point_frame), by child indexes. */
    private View at(int... path) {
        // With no indexes the point_frame itself is returned, and at(2, 0) is child 0 of child 2.
        View view = TestSupport.shown(activity).getView().findViewById(R.id.point_frame);
        for (int i : path) {
            view = ((ViewGroup) view).getChildAt(i);
        }
        return view;
    }

    private List<String> texts() {
        return TestSupport.texts(TestSupport.shown(activity).getView());
    }

    /** Taps a view and returns the URL of the web page it opened (then goes back). */
    private String tapForPage(View view, Class<?> back) {
        view.performClick();
        waitShown(WebFragment.class);
        Bundle args = TestSupport.shown(activity).getArguments();
        // When an ACCESS argument is present it is appended after a space, for example "
        // ACCESS=1", so one string holds both values.
        String url = args.getString("MOVE_URL") + (args.containsKey("ACCESS") ? " ACCESS=" + args.getString("ACCESS") : "");
        // Goes back and waits for the given screen, so the caller's next at() call finds its
        // views.
        activity.onBackPressed();
        waitShown(back);
        return url;
    }

    private static Bitmap bitmap(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable that is not a bitmap is drawn into a new ARGB_8888 bitmap at its intrinsic
        // size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour near the top middle of a picture (placeholders are one colour each, with a word in the middle). */
    private static int colour(View view) {
        Bitmap bitmap = bitmap(view);
        // The sample point is at width/2 and height/8, above the middle word. The mask drops
        // alpha, so 0xff4b4f7a compares equal to 0x4b4f7a.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 8) & 0xffffff;
    }

    private static Result decode(View view) throws Exception {
        return TestSupport.decode(bitmap(view));
    }

    private DialogFragment dialog() {
        // settle first, so that pending shows and dismissals have run. A null result means no
        // fragment has the tag.
        TestSupport.settle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
    }

    /** Barcode, number and close button of the open BarcodeDialogFragment. */
    private View dialogView(int index) {
        // Under child 1 of the dialog frame, index 1 is the barcode, 2 is the number and 3 is the
        // close button.
        return ((ViewGroup) ((ViewGroup) dialog().getDialog().findViewById(R.id.layout_dialog_frame)).getChildAt(1)).getChildAt(index);
    }

    // ---- barcode dialog ----

    @Test
    public void barcodeDialogShowsTheMemberNumberFullScreenAndOpensAgain() throws Exception {
        start();
        // With barcode_type 2 the dialog draws the member number as Codabar.
        TestSupport.setting("barcode_type", "2");
        open("ポイントカード", PointFragment.class);
        // The dialog is opened twice to show it opens again after being closed.
        for (int time = 0; time < 2; time++) {
            at(2).performClick();
            assertTrue(dialog() instanceof BarcodeDialogFragment);
            assertTrue(dialog().getDialog().isShowing());
            int flags = dialog().getDialog().getWindow().getAttributes().flags;
            // The dialog window carries FLAG_FULLSCREEN.
            assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            Result barcode = decode(dialogView(1));
            assertEquals(BarcodeFormat.CODABAR, barcode.getBarcodeFormat());
            assertEquals("0001234", barcode.getText());
            assertEquals("0001234", TestSupport.texts(dialogView(2)).get(0));
            dialogView(3).performClick();
            // Once closed, no fragment holds the tag.
            assertNull(dialog());
        }
    }

    @Test
    public void barcodeDialogDrawsTheSettingsType() throws Exception {
        start();
        open("ポイントカード", PointFragment.class);
        // EAN-13 cannot hold the 7-digit number, so the dialog falls back to Code 128
        String[][] types = {{"0", "CODE_128"}, {"1", "CODE_128"}, {"3", "CODE_39"}};
        // Each setting is applied before the tap, because the dialog reads it when drawn. Types 0
        // and 1 both come out as Code 128.
        for (String[] type : types) {
            TestSupport.setting("barcode_type", type[0]);
            at(2).performClick();
            Result barcode = decode(dialogView(1));
            assertEquals(type[1], barcode.getBarcodeFormat().name());
            assertEquals("0001234", barcode.getText());
            dialogView(3).performClick();
        }
    }

    // ---- point card ----

    @Test
    public void pointCardShowsTheLevelsCardAndItsButtonsAct() throws Exception {
        start();
        open("ポイントカード", PointFragment.class);
        // level 4: the AMCJ platinum card (type B), number and name over it
        assertEquals(0x4b4f7a, colour(at(0, 0)));
        assertEquals(Arrays.asList("12345", "HANAKO HARUNO"), texts());
        // The strip on the card holds a longer number than the dialog, as Code 128.
        Result strip = decode(at(2, 0));
        assertEquals("2900001234", strip.getText());
        assertEquals(BarcodeFormat.CODE_128, strip.getBarcodeFormat());
        // type B: owner and maintenance rows, no use row
        assertEquals(View.VISIBLE, at(4).getVisibility());
        assertEquals(View.GONE, at(5).getVisibility());
        assertEquals(View.VISIBLE, at(7).getVisibility());
        // The two buttons in row 7 and the one in row 6 each open a page. tapForPage returns to
        // PointFragment every time.
        assertEquals("https://point.example/lsc/", tapForPage(at(7, 0), PointFragment.class));
        assertEquals("https://point.example/maintenance/", tapForPage(at(7, 1), PointFragment.class));
        assertEquals("https://home.example/settingtrans/", tapForPage(at(6, 0), PointFragment.class));
        // no owner page in the settings: the owner button saves the cart-plus id and opens the cart-plus login
        activity.cartPlusId = "CP0009";
        // With cartPlusId set, the owner button saves it to the cart_plus_id preference before
        // opening the login.
        at(4, 0).performClick();
        waitShown(LoginCartPlusFragment.class);
        assertEquals("CP0009", AppPreferences.getInstance(activity).getString("cart_plus_id"));
    }

    @Test
    public void pointCardOfTypeAShowsTheUseRowAndTheOwnerPageIsTheSettings() throws Exception {
        // Emptying card_level before start gives the regular type A card.
        data("point_cards").put("card_level", "");
        start();
        // With owner_url in the settings, the owner button opens that page instead of the login.
        TestSupport.setting("owner_url", "https://point.example/owner/");
        open("ポイントカード", PointFragment.class);
        // no level: the regular card (type A) with the use and about buttons
        assertEquals(0x3a6ea5, colour(at(0, 0)));
        assertEquals(View.GONE, at(4).getVisibility());
        assertEquals(View.GONE, at(7).getVisibility());
        assertEquals("https://point.example/use/", tapForPage(at(5, 0), PointFragment.class));
        assertEquals("https://point.example/about/", tapForPage(at(5, 1), PointFragment.class));
        assertEquals("https://point.example/owner/", tapForPage(at(4, 0), PointFragment.class));
    }

    @Test
    public void pointCardPullToRefreshFetchesTheCardAgain() throws Exception {
        start();
        open("ポイントカード", PointFragment.class);
        // The record is changed after the screen is shown, so only the pull brings in the new
        // level, name and number.
        data("point_cards").put("card_level", "7").put("member_name", "HANA HARUNO").put("member_number", "123456");
        TestSupport.pull(TestSupport.shown(activity).getView().findViewById(R.id.refresh_point_cart));
        TestSupport.waitFor(() -> texts().contains("HANA HARUNO"));
        // level 7: a light card with black text; numbers over 5 characters are not shown
        assertEquals(0xe6dcc8, colour(at(0, 0)));
        // Text on the light card is opaque black.
        assertEquals(0xff000000, ((TextView) at(0, 2)).getCurrentTextColor());
        // The new number 123456 has six characters, so only the name is left in the texts.
        assertEquals(Arrays.asList("HANA HARUNO"), texts());
        assertEquals(View.VISIBLE, at(4).getVisibility());
        // The pull spinner has stopped once the new data is shown.
        assertFalse(((SwipeRefreshLayout) TestSupport.shown(activity).getView().findViewById(R.id.refresh_point_cart)).isRefreshing());
    }

    @Test
    public void pointCardTheServerAnswersWithAnErrorShowsTheErrorView() throws Exception {
        // An empty point_cards array makes the server answer 404, which start() records as the
        // status code.
        server.data.put("point_cards", new JSONArray());
        start();
        assertEquals("404", RootActivityImpl.pointCardInfo.statusCode);
        // the Univa card too: the error view, and no spinner left turning
        for (String label : new String[] {"ポイントカード", "Univaポイントカード"}) {
            TestSupport.menu(activity, label);
            TestSupport.waitFor(() -> TestSupport.texts(activity.findViewById(R.id.content)).contains("情報を取得できませんでした。"));
            assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
            // In the error case the point frame has no children.
            assertEquals(0, ((ViewGroup) at()).getChildCount());
            // leaving the screen takes the error view away
            activity.onBackPressed();
            // Back removes the error view before the next label is tried.
            TestSupport.waitFor(() -> !TestSupport.texts(activity.findViewById(R.id.content)).contains("情報を取得できませんでした。"));
        }
    }

    @Test
    public void membersCardSystemReloadsTheMembersCardAndPicksItsPictureByName() throws Exception {
        start();
        // card_system 2 switches the point card screen to the members card.
        TestSupport.setting("card_system", "2");
        open("ポイントカード", PointFragment.class);
        // no number, name or point buttons on a members card
        assertEquals(0, texts().size());
        // The members card still has four children but no texts.
        assertEquals(4, ((ViewGroup) at()).getChildCount());
        TestSupport.pull(TestSupport.shown(activity).getView().findViewById(R.id.refresh_point_cart));
        // The pull loads the members card, whose number M0001 comes from the members_cards record.
        TestSupport.waitFor(() -> "M0001".equals(RootActivityImpl.pointCardInfo.getMemberNumber()));
        TestSupport.settle();
        assertEquals(0x8c5a2b, colour(at(0, 0)));   // members_card_02
        // a level with no picture (members_card_04): the pull ends and the card is left without one
        data("members_cards").put("card_level", "4");
        TestSupport.pull(TestSupport.shown(activity).getView().findViewById(R.id.refresh_point_cart));
        TestSupport.settle();
        // Both the fragment's refreshing flag and the SwipeRefreshLayout are reset when no picture
        // is found.
        assertFalse(((PointFragment) TestSupport.shown(activity)).refreshing);
        assertFalse(((SwipeRefreshLayout) TestSupport.shown(activity).getView().findViewById(R.id.refresh_point_cart)).isRefreshing());
        // The card view keeps a BitmapDrawable with no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) at(0, 0)).getDrawable()).getBitmap());
    }

    @Test
    public void leavingACardScreenAtOnceShowsTheScreenBeforeItAgain() throws Exception {
        start();
        // Each card action, when left at once, shows the WebFragment that was on screen before it.
        for (String action : new String[] {"move_point", "move_point_univa", "move_login_cart_plus"}) {
            assertTrue(action, TestSupport.leaveAtOnce(activity, action, null) instanceof WebFragment);
        }
    }

    // ---- cart-plus login ----

    private void login(String mail, String password) {
        ((EditText) at(0, 1)).setText(mail);
        ((EditText) at(0, 2)).setText(password);
        // Child 3 is the login button. settle lets any form alert appear before it is read.
        at(0, 3).performClick();
        TestSupport.settle();
    }

    private void openCartPlusLogin() {
        open("ポイントカード", PointFragment.class);
        // At this point the owner button opens the cart-plus login, because no owner_url setting
        // is present.
        at(4, 0).performClick();
        waitShown(LoginCartPlusFragment.class);
    }

    @Test
    public void cartPlusLoginChecksTheFormAndTheServerChecksTheLogin() throws Exception {
        start();
        openCartPlusLogin();
        assertEquals(0x3a6ea5, colour(at(0, 0)));   // the point card's login picture
        // The form checks run in this order: both fields empty, mail empty, password empty, then
        // mail format. Each alert is read straight after settle, with no polling.
        login("", "");
        assertEquals("ログイン情報を入力してください。", TestSupport.alert());
        login("", "spring01");
        assertEquals("メールアドレスを入力してください。", TestSupport.alert());
        login("hanako@example.com", "");
        assertEquals("パスワードを入力してください。", TestSupport.alert());
        login("hanako", "spring01");
        assertEquals("「ログインID」はメールの形式で入力してください。", TestSupport.alert());
        // A wrong password is refused only after an asynchronous answer, so the alert is polled
        // for, and cartPlusId stays empty.
        login("hanako@example.com", "autumn02");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("メールアドレスまたはパスワードが正しくありません。", TestSupport.alert());
        assertEquals("", activity.cartPlusId);
        // A correct login stores CP0001 on the activity and hides the spinner again.
        login("hanako@example.com", "spring01");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("ログインしました。", TestSupport.alert());
        assertEquals("CP0001", activity.cartPlusId);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void cartPlusLoginOfThePointCardLinksAndBarcode() throws Exception {
        start();
        openCartPlusLogin();
        assertTrue(texts().contains("ログインID・パスワードをお忘れの場合"));
        assertEquals("https://cartplus.example/forgot/", tapForPage(at(1, 0), LoginCartPlusFragment.class));
        assertEquals("https://point.example/use/", tapForPage(at(6, 0), LoginCartPlusFragment.class));
        assertEquals("https://point.example/about/", tapForPage(at(6, 1), LoginCartPlusFragment.class));
        assertEquals("https://home.example/settingtrans/", tapForPage(at(7, 0), LoginCartPlusFragment.class));
        // the shop's member code and the user's suffix
        assertEquals("29000001", decode(at(4, 0)).getText());
        // Tapping the barcode row opens the barcode dialog.
        at(4).performClick();
        assertTrue(dialog() instanceof BarcodeDialogFragment);
    }

    @Test
    public void cartPlusLoginOfTheMembersCardChecksThePasswordLengthAndSignsUp() throws Exception {
        // shop_type 2 makes the login a members card login, with its own picture and links.
        data("stores").put("shop_type", "2");
        start();
        openCartPlusLogin();
        assertEquals(0x2e7d6b, colour(at(0, 0)));   // the members card's login picture
        assertTrue(texts().contains("パスワードを忘れた方はこちら"));
        // Password length is checked on the form. "short" has 5 characters and is refused as under
        // 6, while "a-very-long-password" has 20 and is refused as over 15.
        login("hanako@example.com", "short");
        assertEquals("パスワードは６文字以上で入力してください。", TestSupport.alert());
        login("hanako@example.com", "a-very-long-password");
        assertEquals("パスワードは１５文字以下で入力してください。", TestSupport.alert());
        // Both members-card links pass ACCESS=1 to the web page.
        assertEquals("https://members.example/reminder/ ACCESS=1", tapForPage(at(1, 0), LoginCartPlusFragment.class));
        assertEquals("https://members.example/signup/ ACCESS=1", tapForPage(at(6, 0), LoginCartPlusFragment.class));
    }

    // ---- Univa point card ----

    @Test
    public void univaCardShowsNumberExpiryPointsAndBarcodeAndItsPagesOpen() throws Exception {
        start();
        open("Univaポイントカード", PointUnivaDetailFragment.class);
        assertEquals(0xc8102e, colour(at(0, 0)));   // issued card
        // The texts give the number, the expiry line and the points, in that order.
        assertEquals(Arrays.asList("12345", "2025年3月末で無効となるポイント", "1500P"), texts());
        // the user's member code and the shop's code
        assertEquals("900123401", decode(at(2, 0, 0)).getText());
        for (int time = 0; time < 2; time++) {
            at(2, 0, 0).performClick();
            assertTrue(dialog() instanceof BarcodeDialogFragment);
            // the member's number, drawn at a size a reader can take, not as a line
            assertEquals("0001234", decode(dialogView(1)).getText());
            // The enlarged barcode is taller than a tenth of its width, so it is drawn with real
            // height.
            assertTrue(bitmap(dialogView(1)).getHeight() > bitmap(dialogView(1)).getWidth() / 10);
            dialogView(3).performClick();
            assertNull(dialog());
        }
        // The history page gets ACCESS=1 and the exchange page gets none.
        assertEquals("https://univa.example/history/ ACCESS=1", tapForPage(at(2, 2), PointUnivaDetailFragment.class));
        assertEquals("https://univa.example/exchange/", tapForPage(at(2, 3), PointUnivaDetailFragment.class));
    }

    @Test
    public void univaCardShownAgainAfterAnotherCardOpensItsDialogAndRefreshes() throws Exception {
        start();
        // The Univa screen is left for the point card and then returned to by back. Its barcode
        // dialog must still open and close twice afterwards.
        open("Univaポイントカード", PointUnivaDetailFragment.class);
        open("ポイントカード", PointFragment.class);
        activity.onBackPressed();
        waitShown(PointUnivaDetailFragment.class);
        for (int time = 0; time < 2; time++) {
            at(2, 0, 0).performClick();
            assertTrue(dialog() instanceof BarcodeDialogFragment);
            dialogView(3).performClick();
            assertNull(dialog());
        }
        // After the pull the points and number change. The expiry year is removed from the record
        // as well.
        data("point_cards").put("points", "2000").put("member_number", "54321").remove("expire_year");
        TestSupport.pull(TestSupport.shown(activity).getView().findViewById(R.id.refresh_point));
        TestSupport.waitFor(() -> texts().contains("2000P"));
        assertEquals("54321", texts().get(0));
        // a card no longer issued: the other picture, no points
        data("point_cards").put("card_code", "");
        TestSupport.pull(TestSupport.shown(activity).getView().findViewById(R.id.refresh_point));
        TestSupport.waitFor(() -> !texts().contains("2000P"));
        assertEquals(0xd0d0d0, colour(at(0, 0)));
        assertEquals(Arrays.asList("54321"), texts());
    }

    // ---- member cards ----

    private MemberCardFragment openMemberCards() {
        open("会員証", MemberCardFragment.class);
        MemberCardFragment cards = (MemberCardFragment) TestSupport.shown(activity);
        // Waits until page 0 of the pager exists before returning.
        TestSupport.waitFor(() -> cards.viewPager.findViewWithTag(0) != null);
        return cards;
    }

    private static View page(MemberCardFragment cards, int position, int id) {
        return cards.viewPager.findViewWithTag(position).findViewById(id);
    }

    @Test
    public void memberCardsShowOnePagePerCardWithIconNameBarcodeAndNumber() throws Exception {
        start();
        MemberCardFragment cards = openMemberCards();
        assertEquals(2, cards.viewPager.getAdapter().getCount());
        // the user's own card: the gold card, the icon from the icon API (sent with the settings' Basic auth)
        assertEquals(0xa8841f, colour(page(cards, 0, R.id.img_card)));
        TestSupport.waitFor(() -> ((ImageView) page(cards, 0, R.id.icon_member)).getDrawable() != null);
        // The mask 0xf0f0f0 drops the low four bits of each channel, so slight shading in the icon
        // still matches. For example, 0xf3a538 becomes 0xf0a030.
        assertEquals(0xf0a030, colour(page(cards, 0, R.id.icon_member)) & 0xf0f0f0);
        assertEquals(Arrays.asList("春野 花子", "NO.", "0001234"), TestSupport.texts(cards.viewPager.findViewWithTag(0)));
        assertEquals("0001234", decode(page(cards, 0, R.id.img_barcode)).getText());
        // another shop's card: its name, app name and shortened number
        assertEquals(Arrays.asList("ハルノ ハナコ", "ブーランジェリー春", "NO.", "8800123456789012..."),
                TestSupport.texts(cards.viewPager.findViewWithTag(1)));
        assertEquals("880012345678901234", decode(page(cards, 1, R.id.img_barcode)).getText());
        // a tap on the barcode: the enlarged barcode, again after closing it
        for (int time = 0; time < 2; time++) {
            page(cards, 0, R.id.frame_barcode).performClick();
            assertTrue(dialog() instanceof MemberBarcodeDialogFragment);
            // The member barcode dialog's content sits under android.R.id.content, with the
            // barcode at child 0 and the close button at child 2.
            ViewGroup frame = (ViewGroup) dialog().getDialog().findViewById(android.R.id.content);
            ViewGroup content = (ViewGroup) frame.getChildAt(0);
            assertEquals("0001234", decode(content.getChildAt(0)).getText());
            content.getChildAt(2).performClick();
            assertNull(dialog());
        }
    }

    @Test
    public void memberCardNamesAreSavedOnTheServerWithEnter() throws Exception {
        start();
        MemberCardFragment cards = openMemberCards();
        // Enter on the own card's name field saves it to the users record. The other card's name
        // goes to the memberships record, and both pages then show the new names.
        EditText own = (EditText) ((ViewGroup) page(cards, 0, R.id.frame_input_name)).getChildAt(0);
        own.setText("春野 はな");
        own.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> data("users").getString("user_name").equals("春野 はな"));
        EditText other = (EditText) ((ViewGroup) page(cards, 1, R.id.frame_input_name)).getChildAt(0);
        other.setText("ハルノ ハナ");
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> data("memberships").getString("name").equals("ハルノ ハナ"));
        TestSupport.waitFor(() -> TestSupport.texts(cards.viewPager).containsAll(Arrays.asList("春野 はな", "ハルノ ハナ")));
    }

    @Test
    public void memberCardsShowTheDesignCardInsteadOfTheRankAndNoIcon() throws Exception {
        // With design_card set before start, the own card shows the design picture and no icon.
        data("users").put("design_card", true);
        start();
        MemberCardFragment cards = openMemberCards();
        assertEquals(0xb0306a, colour(page(cards, 0, R.id.img_card)));
        // settle gives any icon load time to finish before the icon is checked to be empty.
        TestSupport.settle();
        assertNull(((ImageView) page(cards, 0, R.id.icon_member)).getDrawable());
    }
}
