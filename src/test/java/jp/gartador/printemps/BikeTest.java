/*
 * Drives the bike-shop and my-car screens of RootActivityImpl under Robolectric. Each test starts
 * with the server and activity from TestSupport, opens a screen through the side menu and finds
 * widgets by child index inside known frames. It then checks views, saved AppPreferences values
 * and server records. Screens are built after a delay, so the helpers poll with
 * TestSupport.waitFor until the fragment, its view and its frame children exist. settle and idle
 * run pending main-looper work. Helpers such as pager(), url() and dialog() only wait for a
 * screen, so a login or tap must come before them.
 */
package jp.gartador.printemps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import jp.gartador.printemps.common.method.ViewPager;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.mybike.MyBikeFragment;
import jp.gartador.printemps.fragment.mybike.MyCarDateDialogFragment;
import jp.gartador.printemps.fragment.mybike.MyGarageFragment;
import jp.gartador.printemps.fragment.mybike.ZuttorideMarketLoginFragment;
import jp.gartador.printemps.fragment.mycarlogin.DatePickerDialogFragment;
import jp.gartador.printemps.fragment.mycarlogin.GuideDialogFragment;
import jp.gartador.printemps.fragment.mycarlogin.MaintenanceFragment;
import jp.gartador.printemps.fragment.mycarlogin.MycarLoginFragment;
import jp.gartador.printemps.preference.AppPreferences;
import stubserver.StubServer;

/** Bike-shop market login, bike cards, my garage, my-car login and maintenance dates, through the app and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja") // the app's language; the maintenance dates are saved in its yyyy/MM/dd form
public class BikeTest {

    private StubServer server;
    private RootActivityImpl activity;

    @Before
    public void setUp() {
        server = TestSupport.server();
        activity = TestSupport.start();
    }

    // --- reaching the screens

    private ViewGroup screen(Class<?> type, int frameId) {
        // The three checks run in order, and && stops at the first false one. The view must be
        // non-null before findViewById is called on it, and the frame's children must exist before
        // the caller indexes into them.
        TestSupport.waitFor(() -> type.isInstance(TestSupport.shown(activity)) && TestSupport.shown(activity).getView() != null
                && ((ViewGroup) TestSupport.shown(activity).getView().findViewById(frameId)).getChildCount() > 0);
        return (ViewGroup) TestSupport.shown(activity).getView().findViewById(frameId);
    }

    /** The market login form: error, ID, password, login button, forgot-password link. */
    private ViewGroup marketLogin() {
        TestSupport.menu(activity, "マイバイク");
        // Child 1 of the frame is the form. marketLoginLinksAndEnterKey taps children 3 and 4 of
        // the same frame as two more links.
        return (ViewGroup) screen(ZuttorideMarketLoginFragment.class, R.id.zrmarket_login_frame).getChildAt(1);
    }

    /**
     * The indexes follow the marketLogin description: 1 is the ID field, 2 is the password field
     * and 3 is the login button. Child 0, the error view, is left untouched.
     */
    private void enter(ViewGroup form, String id, String password) {
        ((EditText) form.getChildAt(1)).setText(id);
        ((EditText) form.getChildAt(2)).setText(password);
        form.getChildAt(3).performClick();
    }

    /**
     * Logs in through the side menu and returns the card pager once MyBikeFragment is shown. It
     * needs an account the server accepts, such as rider01 or rider02.
     */
    private ViewPager cards(String id, String password) {
        enter(marketLogin(), id, password);
        return pager();
    }

    private ViewPager pager() {
        // The fragment's root view is the ViewPager itself, so it is cast directly. settle runs
        // pending work before callers look up pages by tag.
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof MyBikeFragment && TestSupport.shown(activity).getView() != null);
        TestSupport.settle();
        return (ViewPager) TestSupport.shown(activity).getView();
    }

    /**
     * The address a WebFragment was opened with is read from its MOVE_URL argument, after waiting
     * for that fragment to be shown.
     */
    private String url() {
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof WebFragment);
        TestSupport.settle();
        return TestSupport.shown(activity).getArguments().getString("MOVE_URL");
    }

    /**
     * Goes back through the activity's own page_back navigation rather than the back key, then
     * settles so the previous screen is shown before the next lookup.
     */
    private void back() {
        activity.navigate("", "page_back", null);
        TestSupport.settle();
    }

    /** The my-car login box: title, error, car number, guide link, phone, next, two texts, input button. */
    private ViewGroup mycarLogin() {
        TestSupport.menu(activity, "マイカー");
        return (ViewGroup) screen(MycarLoginFragment.class, R.id.mycar_login_frame).getChildAt(3);
    }

    /**
     * Indexes 2, 4 and 5 are the car number, the phone and the next button, in the order listed
     * for mycarLogin.
     */
    private void mycarEnter(ViewGroup box, String number, String phone) {
        ((EditText) box.getChildAt(2)).setText(number);
        ((EditText) box.getChildAt(4)).setText(phone);
        box.getChildAt(5).performClick();
    }

    /**
     * Polls the support fragment manager for the tag, so the dialog is returned only once it is
     * attached. The cast gives callers the concrete type.
     */
    private <T extends DialogFragment> T dialog(Class<T> type, String tag) {
        TestSupport.waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Glide has put the loaded picture in (fading in over the no-image placeholder). */
    private static boolean pickedShown(ImageView photo) {
        return photo.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) photo.getDrawable()).getDrawable(1) instanceof GlideBitmapDrawable;
    }

    /**
     * Shows the soft keyboard on the field and asserts that it is visible, then sends an Enter
     * key-down. The method returns true only if the field's Enter handling hid the keyboard.
     */
    private boolean keyboardClosedByEnter(EditText field) {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return !shadowOf(keyboard).isSoftInputVisible();
    }

    // --- market login

    @Test
    public void marketLoginShowsTheMembersBikeCards() throws Exception {
        ViewPager pager = cards("rider01", "ride2024");
        // A successful login leaves a non-empty token on rider01's server record.
        assertFalse(server.find("market_members", "login_id", "rider01").optString("token").isEmpty());
        assertEquals(2, pager.getAdapter().getCount());
        // Card 0 carries an inspection expiry date after its first label, while card 1 shows the
        // label alone. Both lists give each text of the card in order.
        assertEquals(Arrays.asList("車検満了日  2026年05月10日", "車種", "CB400 SUPER FOUR", "初年度登録", "2019/04", "自賠責有効期限", "2026/04/30"),
                TestSupport.texts(pager.findViewWithTag(0)));
        assertEquals(Arrays.asList("車検満了日", "車種", "PCX160", "初年度登録", "2022/07", "自賠責有効期限", "2027/07/31"),
                TestSupport.texts(pager.findViewWithTag(1)));
        // With no photo saved, the photo view holds a plain BitmapDrawable, not a Glide
        // transition.
        assertTrue(((ImageView) pager.findViewWithTag(0).findViewById(R.id.img_noimage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void marketLoginErrorsShowAndHide() {
        ViewGroup form = marketLogin();
        View error = form.getChildAt(0);
        assertEquals(View.GONE, error.getVisibility());
        // A blank password shows the error at once, before any wait, and empties the ID field.
        // After 10 seconds of idle looper time the error hides by itself.
        enter(form, "rider01", " ");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("", ((EditText) form.getChildAt(1)).getText().toString());
        TestSupport.idle(10000);
        assertEquals(View.GONE, error.getVisibility());

        // A wrong password is refused only after an asynchronous answer, so the error is polled
        // for. The screen stays on the login form.
        enter(form, "rider01", "wrong");
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(TestSupport.shown(activity) instanceof ZuttorideMarketLoginFragment);
        assertEquals(activity.getString(R.string.error_mybike_login), ((TextView) error).getText().toString());
    }

    @Test
    public void marketLoginLinksAndEnterKey() {
        ViewGroup form = marketLogin();
        // Enter on either field closes the keyboard.
        assertTrue(keyboardClosedByEnter((EditText) form.getChildAt(1)));
        assertTrue(keyboardClosedByEnter((EditText) form.getChildAt(2)));
        form.getChildAt(4).performClick();
        assertEquals("https://zuttoride.example/market/password/", url());
        back();
        // After back, the frame is fetched again through screen(), which waits until the login
        // screen is shown and built.
        ViewGroup frame = screen(ZuttorideMarketLoginFragment.class, R.id.zrmarket_login_frame);
        frame.getChildAt(3).performClick();
        // The register link carries RootActivityImpl.deviceInfo's device ID as a query parameter.
        assertEquals("https://zuttoride.example/market/register?device_id=" + RootActivityImpl.deviceInfo.getDeviceId(), url());
        back();
        screen(ZuttorideMarketLoginFragment.class, R.id.zrmarket_login_frame).getChildAt(4).performClick();
        assertEquals("https://zuttoride.example/market/about/", url());
    }

    // --- bike cards

    @Test
    public void bikePhotoIsPickedShownAndDeleted() {
        ViewPager pager = cards("rider01", "ride2024");
        pager.findViewWithTag(0).findViewById(R.id.img_noimage).performClick();
        // Tapping the photo starts an activity for a result that asks for content of any image
        // type.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picked file is a PNG under the app's image path. receiveResult hands it back as if
        // the user had chosen it.
        Uri picked = Uri.fromFile(new File(AppPreferences.getInstance(activity).getImagePath() + "bikeshop/icon-bike.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI is saved under the bike ID, and B001 is card 0.
        assertEquals(picked.toString(), AppPreferences.getInstance(activity).getBikeImageUrl("B001"));
        // Glide loads asynchronously, so the test polls until the transition drawable holds the
        // loaded bitmap.
        TestSupport.waitFor(() -> pickedShown((ImageView) pager.findViewWithTag(0).findViewById(R.id.img_noimage)));

        // a long press asks to delete the photo, and only that (no picker as the finger lifts)
        ImageView photo = (ImageView) pager.findViewWithTag(0).findViewById(R.id.img_noimage);
        // A long press is built by hand: a down event, then looper time past the long-press
        // timeout plus 200 ms, then an up event with the same down time.
        long down = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        TestSupport.idle(ViewConfiguration.getLongPressTimeout() + 200);
        photo.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No picker starts when the finger lifts, so the long press used up the gesture.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("写真を削除しますか？", shadowOf(confirm).getMessage().toString());
        // Confirming the dialog clears the saved URL to an empty string and takes the loaded
        // picture out of the view.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppPreferences.getInstance(activity).getBikeImageUrl("B001"));
        assertFalse(pickedShown(photo));
    }

    @Test
    public void bikeCardButtonsOpenHistoryReservationAndGarage() {
        ViewPager pager = cards("rider01", "ride2024");
        // Card 1's history button records index 1 as the selected bike and opens the history page
        // for its bike ID, B002.
        pager.findViewWithTag(1).findViewById(R.id.img_button_history).performClick();
        assertEquals(1, activity.selectedBikeIndex);
        assertEquals("https://zuttoride.example/market/history?bike_id=B002", url());
        back();
        // pager() is called again after each back, because the bike screen is shown anew and the
        // old pager is not reused.
        pager().findViewWithTag(0).findViewById(R.id.img_button_reservation).performClick();
        assertEquals("https://zuttoride.example/market/reservation?id=shop-001", url());
        back();
        // The garage button on card 0 opens MyGarageFragment and sets selectedBikeIndex to 0.
        pager().findViewWithTag(0).findViewById(R.id.img_button_mygarage).performClick();
        screen(MyGarageFragment.class, R.id.zrmarket_mygarage_frame);
        assertEquals(0, activity.selectedBikeIndex);
    }

    @Test
    public void closeButtonRemovesTheBikeAndTheLastLogsOut() {
        ViewPager pager = cards("rider01", "ride2024");
        pager.findViewWithTag(1).findViewById(R.id.img_button_close).performClick();
        // The close button opens a MyCarDateDialogFragment tagged "Tag". Child 1 of the popup
        // inside its frame confirms the removal.
        ViewGroup popup = (ViewGroup) ((ViewGroup) dialog(MyCarDateDialogFragment.class, "Tag").getDialog().findViewById(R.id.dialog_mycar_frame)).getChildAt(0);
        popup.getChildAt(1).performClick();
        // Removing card 1 records position 1 and stores B002 as the removed ID. The adapter then
        // drops to one card, and the remaining page 0 is the CB400.
        assertEquals(1, activity.myCarPosition);
        assertEquals("B002", AppPreferences.getInstance(activity).getRemovedBikeIds());
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 1);
        assertEquals("CB400 SUPER FOUR", TestSupport.texts(pager.findViewWithTag(0)).get(2));

        // Removing the last card returns to the login screen. The removed-ID preference still
        // reads B002, so a logout does not clear it.
        pager.findViewWithTag(0).findViewById(R.id.img_button_close).performClick();
        popup = (ViewGroup) ((ViewGroup) dialog(MyCarDateDialogFragment.class, "Tag").getDialog().findViewById(R.id.dialog_mycar_frame)).getChildAt(0);
        popup.getChildAt(1).performClick();
        screen(ZuttorideMarketLoginFragment.class, R.id.zrmarket_login_frame);
        assertEquals("B002", AppPreferences.getInstance(activity).getRemovedBikeIds());
        // logged in again, the removed bike stays away
        enter((ViewGroup) screen(ZuttorideMarketLoginFragment.class, R.id.zrmarket_login_frame).getChildAt(1), "rider01", "ride2024");
        // After a new login only one card is shown, so the saved removed ID still filters out
        // B002.
        assertEquals(1, pager().getAdapter().getCount());
    }

    @Test
    public void placeholderBikeHasNoPhotoPickOrGarage() {
        // rider02's only card has labels and no values: no model, year or dates.
        ViewPager pager = cards("rider02", "wheel5678");
        View card = pager.findViewWithTag(0);
        assertEquals(Arrays.asList("車検満了日", "車種", "初年度登録", "自賠責有効期限"), TestSupport.texts(card));
        // On this card the photo and garage buttons do nothing. No picker is started and the bike
        // screen stays shown.
        card.findViewById(R.id.img_noimage).performClick();
        card.findViewById(R.id.img_button_mygarage).performClick();
        TestSupport.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(TestSupport.shown(activity) instanceof MyBikeFragment);
    }

    // --- my garage

    @Test
    public void myGarageShowsTheBikesStatusAndMaintenance() {
        ViewPager pager = cards("rider01", "ride2024");
        pager.findViewWithTag(0).findViewById(R.id.img_button_mygarage).performClick();
        ViewGroup garage = screen(MyGarageFragment.class, R.id.zrmarket_mygarage_frame);
        // Card 0's garage lists each service with its last date and state, or 未点検 when it has
        // none, followed by the history entries as date and title pairs.
        assertEquals(Arrays.asList("MY GARAGE", "- マイガレージ -", "車両点検", "2025/03/10 点検済み", "最終点検距離", "12,345 km",
                "エンジンオイル", "2025/03/10 交換済み", "タイヤ", "未点検", "バッテリー", "2024/11/02 交換済み",
                "メンテナンス履歴", "2025/03/10", "12ヶ月点検", "2024/11/02", "バッテリー交換"), TestSupport.texts(garage));
        // In rowColor, a done service gets a white row and a not-done one a grey row. The footer
        // bar is hidden while the garage is shown.
        assertEquals(0xffffffff, rowColor(garage, "エンジンオイル"));
        assertEquals(0xfff0f0f0, rowColor(garage, "タイヤ"));
        assertEquals(View.GONE, activity.findViewById(R.id.footer_bar).getVisibility());

        back();
        pager().findViewWithTag(1).findViewById(R.id.img_button_mygarage).performClick();
        garage = screen(MyGarageFragment.class, R.id.zrmarket_mygarage_frame);
        // Card 1 has no service data: every row reads 未点検, the distance is "-", and no history
        // entries follow.
        assertEquals(Arrays.asList("MY GARAGE", "- マイガレージ -", "車両点検", "未点検", "最終点検距離", "-",
                "エンジンオイル", "未点検", "タイヤ", "未点検", "バッテリー", "未点検"), TestSupport.texts(garage));
        assertEquals(0xfff0f0f0, rowColor(garage, "エンジンオイル"));
    }

    /** The background of the service row (OK white, NG grey) that holds the title. */
    private static int rowColor(View garage, String title) {
        // Walks every TextView under the garage and climbs three parents from the matching title
        // to the row. A change in the row layout's nesting makes this cast or colour read wrong.
        for (TextView text : TestSupport.views(garage, TextView.class)) {
            if (text.getText().toString().equals(title)) {
                View row = (View) text.getParent().getParent().getParent();
                return ((ColorDrawable) row.getBackground()).getColor();
            }
        }
        // When the title is missing, the failure message lists the texts that were found.
        throw new AssertionError("no " + title + " in " + TestSupport.texts(garage));
    }

    // --- my-car login and maintenance dates

    @Test
    public void mycarLoginChecksInputAndServer() {
        ViewGroup box = mycarLogin();
        View error = box.getChildAt(1);
        // An empty car number raises an alert asking for both fields.
        mycarEnter(box, "", "09012345678");
        assertEquals("車両番号と電話番号を入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A phone number with letters shows the inline error at once.
        mycarEnter(box, "1234", "090-abc");
        assertEquals(View.VISIBLE, error.getVisibility());
        // A well-formed pair first hides the error. The pair is then refused, so the error shows
        // again after polling and the login screen stays.
        mycarEnter(box, "1234", "09000000000");
        assertEquals(View.GONE, error.getVisibility());
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(TestSupport.shown(activity) instanceof MycarLoginFragment);
        // The valid pair moves to MaintenanceFragment.
        mycarEnter(box, "1234", "09012345678");
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof MaintenanceFragment);
    }

    @Test
    public void mycarLoginGuideInputEnterAndBack() throws Exception {
        ViewGroup box = mycarLogin();
        // The guide link opens GuideDialogFragment. The count check confirms that exactly one
        // instance is attached.
        box.getChildAt(3).performClick();
        dialog(GuideDialogFragment.class, "Tag");
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GuideDialogFragment).count());
        dialog(GuideDialogFragment.class, "Tag").dismiss();
        assertTrue(keyboardClosedByEnter((EditText) box.getChildAt(2)));
        assertTrue(keyboardClosedByEnter((EditText) box.getChildAt(4)));
        // A back key down and up while on the login screen leaves MycarLoginFragment shown.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.settle();
        assertTrue(TestSupport.shown(activity) instanceof MycarLoginFragment);

        // Child 8 is the input button. Its page address carries the one-time token the server
        // stored for this device's ID.
        box.getChildAt(8).performClick();
        String url = url();
        JSONObject token = server.find("gnote_tokens", "device_id", RootActivityImpl.deviceInfo.getDeviceId());
        assertEquals("https://gnote.example/input?ott=" + token.getString("token"), url);
    }

    @Test
    public void maintenanceDateIsPickedSavedAndShown() {
        mycarEnter(mycarLogin(), "1234", "09012345678");
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof MaintenanceFragment);
        // The first date row is child 1 of the maintenance view's first child. It starts with 車検
        // and 未設定, meaning no date has been saved.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) TestSupport.shown(activity).getView()).getChildAt(0)).getChildAt(1);
        assertEquals(Arrays.asList("車検", "未設定"), TestSupport.texts(row));
        row.performClick();
        // With no saved date, the picker opens on today's year and day.
        DatePicker picker = (DatePicker) dialog(DatePickerDialogFragment.class, "DatePicker").getDialog().findViewById(R.id.date_picker);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), picker.getYear());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        // DatePicker months are zero-based, so updateDate(2024, 2, 5) is 5 March. Yes saves it as
        // "2024/03/05" under mycar_maintenance_day_0, and the row shows the same text.
        picker.updateDate(2024, 2, 5);
        yesOrNo(0).performClick();
        assertEquals("2024/03/05", AppPreferences.getInstance(activity).getString("mycar_maintenance_day_0"));
        assertEquals(Arrays.asList("車検", "2024/03/05"), TestSupport.texts(row));

        // Reopening starts the picker on the saved date, giving month 2 back for March.
        row.performClick();
        picker = (DatePicker) dialog(DatePickerDialogFragment.class, "DatePicker").getDialog().findViewById(R.id.date_picker);
        assertEquals(2024, picker.getYear());
        assertEquals(2, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        picker.updateDate(2025, 0, 1);
        // No leaves the saved value at 2024/03/05, and the row can still open the picker again
        // afterwards.
        yesOrNo(1).performClick();
        TestSupport.settle();
        assertEquals("2024/03/05", AppPreferences.getInstance(activity).getString("mycar_maintenance_day_0"));
        row.performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DatePicker") != null);
    }

    @Test
    @Config(qualifiers = "en")
    public void maintenanceDateSavedInEnglishOrderOpensOnThatDate() {
        mycarEnter(mycarLogin(), "1234", "09012345678");
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof MaintenanceFragment);
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) TestSupport.shown(activity).getView()).getChildAt(0)).getChildAt(1);
        row.performClick();
        ((DatePicker) dialog(DatePickerDialogFragment.class, "DatePicker").getDialog().findViewById(R.id.date_picker)).updateDate(2024, 2, 5);
        yesOrNo(0).performClick();
        assertEquals("03/05/2024", AppPreferences.getInstance(activity).getString("mycar_maintenance_day_0"));

        row.performClick();
        DatePicker picker = (DatePicker) dialog(DatePickerDialogFragment.class, "DatePicker").getDialog().findViewById(R.id.date_picker);
        assertEquals(Arrays.asList(2024, 2, 5), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    // --- leaving a screen before its delayed build

    @Test
    public void leavingTheBikeScreensAtOnceShowsTheScreenBeforeThem() {
        // For each action, leaveAtOnce navigates and leaves again before the delayed build. The
        // screen shown before it, a WebFragment, must come back.
        for (String action : new String[] {"move_zuttoride_market_login", "move_mycar_login"}) {
            assertTrue(action, TestSupport.leaveAtOnce(activity, action, null) instanceof WebFragment);
        }
        cards("rider01", "ride2024").findViewWithTag(0).findViewById(R.id.img_button_mygarage).performClick();
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof MyGarageFragment);
        // Going back at once from the garage shows the bike list again.
        assertTrue(TestSupport.backAtOnce(activity) instanceof MyBikeFragment);
    }

    /** The date dialog's Yes (0) or No (1) button. */
    private View yesOrNo(int which) {
        DialogFragment dialog = dialog(DatePickerDialogFragment.class, "DatePicker");
        // Child 1 of the dialog frame holds the two buttons.
        return ((ViewGroup) ((ViewGroup) dialog.getDialog().findViewById(R.id.layout_dialog_frame)).getChildAt(1)).getChildAt(which);
    }
}
