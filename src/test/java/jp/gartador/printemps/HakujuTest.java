/*
 * Robolectric tests drive the member screens as a user would: the login, the login-ID help dialog,
 * the registration form and the member point card. Each test taps real views and then settles the
 * looper. The tests check the screens, the stored preferences and the records in the stub server.
 * Every API request made after setup is logged through a wrapping ApiClient into the shared sent
 * list. The tests read that list through count and direct lookups.
 */
package jp.gartador.printemps;

import static jp.gartador.printemps.TestSupport.server;
import static jp.gartador.printemps.TestSupport.settle;
import static jp.gartador.printemps.TestSupport.shown;
import static jp.gartador.printemps.TestSupport.start;
import static jp.gartador.printemps.TestSupport.texts;
import static jp.gartador.printemps.TestSupport.user;
import static jp.gartador.printemps.TestSupport.views;
import static jp.gartador.printemps.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.printemps.common.widget.ItemPickerDialog;
import jp.gartador.printemps.fragment.WebFragment;
import jp.gartador.printemps.fragment.barcode.BarcodeDialogFragment;
import jp.gartador.printemps.fragment.hakuju.LoginHakujuFragment;
import jp.gartador.printemps.fragment.membercard.LoginIdDialog;
import jp.gartador.printemps.fragment.membercard.MemberPointCardFragment;
import jp.gartador.printemps.fragment.register.RegisterFormFragment;
import jp.gartador.printemps.network.ApiClient;
import jp.gartador.printemps.preference.AppPreferences;
import stubserver.StubServer;

/** The Hakuju member part's jobs: login, the login-ID help, the member point card, the registration form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HakujuTest {

    /**
     * Stub server whose member table the tests read back after logging in or registering.
     */
    private StubServer server;
    private RootActivityImpl activity;
    /** The requests the app sent to its server ("API?form"). */
    private final List<String> sent = new ArrayList<>();

    /**
     * Runs before each test, so every test starts from a fresh server, user and activity with an
     * empty request log.
     */
    @Before
    public void startApp() {
        server = server();
        user();
        activity = start();
        // Blocks until RootActivityImpl.userInfo reports member number 1234. Only then is the
        // client swapped, so requests made during startup are never logged.
        waitFor(() -> RootActivityImpl.userInfo.getMemberNumber() == 1234);
        // Wraps the client so each request is logged as api?params before it is sent. Login tests
        // can therefore expect sent.size() of exactly 1.
        activity.apiClient = new ApiClient() {
            @Override
            public void request(String api, Listener listener, String params, Object tag) {
                sent.add(api + "?" + params);
                super.request(api, listener, params, tag);
            }
        };
        // Sets the device's line-1 number on the shadow TelephonyManager. The login request later
        // carries it as mobile_number=09011112222.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("09011112222");
    }

    /** Opens the login from the side menu, as a user does. */
    private LoginHakujuFragment openLogin() {
        TestSupport.menu(activity, "会員ログイン");
        settle();
        return (LoginHakujuFragment) shown(activity);
    }

    /**
     * Finds the first TextView whose whole text equals the given string, so a partial match does
     * not count.
     */
    private static View text(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        // The failure message lists every text on the screen, which shows what was there instead.
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** Taps a view and lets what follows finish: an answer from the server and the screen it opens. */
    private void tap(View view) {
        view.performClick();
        settle();
        settle();
    }

    private void logIn(LoginHakujuFragment login, String id, String phone) {
        login.memberIdInput.setText(id);
        login.memberPhoneInput.setText(phone);
        // In the login view the first ImageView is the login button. The second opens
        // registration, and the third appears only when skipping is allowed.
        tap(views(login.getView(), ImageView.class).get(0));
    }

    /**
     * Counts logged requests for one API. It matches on the api + "?" prefix, so
     * LOGIN_HAKUJU_X?... would not count as LOGIN_HAKUJU.
     */
    private int count(String api) {
        int n = 0;
        for (String request : sent) {
            n += request.startsWith(api + "?") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void loginChecksTheFieldsThenTheServerAndSavesTheId() throws Exception {
        // Pre-stores an ID under the same key the login saves to, so opening the login shows it
        // already filled in.
        AppPreferences.getInstance(activity).putString("hakuju_id_store01", "1000002");
        LoginHakujuFragment login = openLogin();
        assertEquals("1000002", login.memberIdInput.getText().toString());

        // With both fields empty the login shows both field messages and sends nothing.
        logIn(login, "", "");
        assertTrue(texts(login.getView()).containsAll(Arrays.asList("会員IDを入力してください。", "電話番号を入力してください。")));
        assertEquals(0, count("LOGIN_HAKUJU"));

        // Well-formed input with a wrong phone number reaches the server, which rejects it. The
        // field message from the empty attempt is cleared.
        logIn(login, "1000001", "0399999999");
        assertEquals(1, sent.size());
        // Splits on ? and &, so the check passes whatever order the parameters come in.
        assertTrue(Arrays.asList(sent.get(0).split("[?&]")).containsAll(Arrays.asList(
                "LOGIN_HAKUJU", "hakuju_id=1000001", "password=0399999999", "mobile_number=09011112222")));
        assertTrue(texts(login.getView()).contains("会員IDまたは電話番号が正しくありません。"));
        assertFalse(texts(login.getView()).contains("会員IDを入力してください。"));

        // The right phone number opens the card. The new ID replaces 1000002 in the preferences,
        // and the server record takes the device's line-1 number.
        logIn(login, "1000001", "0312345678");
        assertTrue(shown(activity) instanceof MemberPointCardFragment);
        assertEquals("1000001", AppPreferences.getInstance(activity).getString("hakuju_id_store01"));
        assertEquals("09011112222", server.find("hakuju_members", "hakuju_id", "1000001").getString("mobile_number"));
    }

    @Test
    public void aDoubleTapOnLoginSendsOnceAndAnAnswerAllowsTheNextTry() {
        LoginHakujuFragment login = openLogin();
        login.memberIdInput.setText("1000001");
        login.memberPhoneInput.setText("0300000000");
        View button = views(login.getView(), ImageView.class).get(0);
        // Two clicks before any settling must produce one request. After the answer the progress
        // view is GONE and the button works again, giving a second request.
        button.performClick();
        button.performClick();
        settle();
        assertEquals(1, count("LOGIN_HAKUJU"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        tap(button);
        assertEquals(2, count("LOGIN_HAKUJU"));
    }

    @Test
    public void loginLinksOpenTheContactPageTheIdHelpAndTheForm() {
        LoginHakujuFragment login = openLogin();
        // Without login_skippable the header's left button stays VISIBLE and the login has only
        // two image buttons.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_left).getVisibility());
        assertEquals(2, views(login.getView(), ImageView.class).size());

        tap(text(login.getView(), "お問い合わせ"));
        assertEquals("https://hakuju.example/contact/", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
        // Goes back from the contact web page to the login before looking for the help link.
        activity.navigate("test", "page_back", null);
        settle();

        View help = null;
        // Keeps the last FrameLayout that has a click listener but no children, which is the
        // login-ID help trigger on this screen.
        for (FrameLayout frame : views(shown(activity).getView(), FrameLayout.class)) {
            help = frame.hasOnClickListeners() && frame.getChildCount() == 0 ? frame : help;
        }
        tap(help);
        // LoginIdDialog is added under the tag "Tag". After it is closed the tag lookup must
        // return null, so the fragment is removed, not just hidden.
        Dialog dialog = ((LoginIdDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog();
        assertTrue(dialog.isShowing());
        // Child 1 of the dialog frame holds the popup, and the popup's child 1 is the control that
        // closes it.
        ViewGroup popup = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.layout_dialog_frame)).getChildAt(1);
        tap(popup.getChildAt(1));
        assertFalse(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Tag"));

        tap(views(shown(activity).getView(), ImageView.class).get(1));
        assertTrue(shown(activity) instanceof RegisterFormFragment);
    }

    @Test
    public void whereTheSettingsAllowItLoginHidesTheHeaderButtonsAndSkipGoesHome() throws Exception {
        // With login_skippable set, the header's left button is INVISIBLE and a third image
        // button, skip, appears.
        TestSupport.setting("login_skippable", true);
        LoginHakujuFragment login = openLogin();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.header_left).getVisibility());
        List<ImageView> buttons = views(login.getView(), ImageView.class);
        assertEquals(3, buttons.size());

        // Opening the form from here keeps the header button INVISIBLE.
        tap(buttons.get(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.header_left).getVisibility());
        activity.navigate("test", "page_back", null);
        settle();
        // Skip clears the back stack to zero entries, shows a WebFragment and makes the header
        // button VISIBLE again.
        tap(views(shown(activity).getView(), ImageView.class).get(2));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown(activity) instanceof WebFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_left).getVisibility());
    }

    /** Opens the registration form from the login, as a user does. */
    private RegisterFormFragment openForm() {
        LoginHakujuFragment login = openLogin();
        tap(views(login.getView(), ImageView.class).get(1));
        return (RegisterFormFragment) shown(activity);
    }

    /** Taps a picker's frame and picks the item with that text in its dialog. */
    private void pick(TextView shown, String item) {
        // A picker opens from a tap on the parent of its text. If no item has that text nothing is
        // clicked, and the dialog is left open.
        tap((View) shown.getParent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).equals(item)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        settle();
    }

    /**
     * Reads every item and then dismisses the dialog, so the next tap opens a fresh one and
     * getLatestAlertDialog finds it.
     */
    private List<String> items(TextView shown) {
        tap((View) shown.getParent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add((String) dialog.getListView().getItemAtPosition(i));
        }
        dialog.dismiss();
        return items;
    }

    @Test
    public void registrationFormPickersBirthdayAndAddressLookUp() {
        RegisterFormFragment form = openForm();
        assertEquals(Arrays.asList("男性", "女性"), items(form.genderText));
        pick(form.genderText, "女性");
        assertEquals("女性", form.genderText.getText().toString());

        tap((View) form.birthdayText.getParent());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 3 shows as 4月: 1990, 3, 15 becomes
        // 1990年4月15日.
        date.updateDate(1990, 3, 15);
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1990年4月15日", form.birthdayText.getText().toString());
        // Once a date is chosen the birthday icon turns INVISIBLE.
        assertEquals(View.INVISIBLE, form.birthdayIcon.getVisibility());

        List<EditText> inputs = views(form.getView(), EditText.class);
        // Input 2 is the postal code. The lookup button is child 1 of its parent's parent, and the
        // found address fills input 3.
        inputs.get(2).setText("2310023");
        tap(((ViewGroup) inputs.get(2).getParent().getParent()).getChildAt(1));
        assertTrue(sent.contains("ZIPCODE_HAKUJU?zipcode=2310023"));
        assertEquals("神奈川県横浜市中区山下町", inputs.get(3).getText().toString());
        // An unknown code shows a toast and leaves the address found earlier unchanged.
        inputs.get(2).setText("9999999");
        tap(((ViewGroup) inputs.get(2).getParent().getParent()).getChildAt(1));
        assertEquals("郵便番号に該当する住所がありません。", ShadowToast.getTextOfLatestToast());
        assertEquals("神奈川県横浜市中区山下町", inputs.get(3).getText().toString());

        assertEquals(Arrays.asList("東京都", "神奈川県"), items(form.prefectureText));
        pick(form.prefectureText, "東京都");
        assertEquals(Arrays.asList("ビストロ春 新宿店", "カフェ・プランタン 芝公園店", "プランタン雑貨 押上店", "プランタン 銀座本店"),
                items(form.shopText));
        pick(form.shopText, "プランタン雑貨 押上店");
        assertEquals("プランタン雑貨 押上店", form.shopText.getText().toString());
        // Changing the prefecture clears the chosen shop, and the shop list for 神奈川県 is empty.
        pick(form.prefectureText, "神奈川県");
        assertEquals("神奈川県", form.prefectureText.getText().toString());
        assertEquals("", form.shopText.getText().toString());
        assertEquals(Arrays.asList(), items(form.shopText));
    }

    @Test
    public void theShopPickerForTheChosenPrefectureIsTheOneInTheFormWithItsTitle() {
        RegisterFormFragment form = openForm();
        pick(form.prefectureText, "東京都");
        pick(form.shopText, "プランタン 銀座本店");
        // After a shop is picked, the latest dialog is the shop picker, titled with
        // dialog_attribute_title.
        assertEquals(activity.getString(R.string.dialog_attribute_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Exactly one ItemPickerDialog sits in the shop frame, and its selection matches the text
        // shown.
        List<ItemPickerDialog> pickers = views((View) form.shopText.getParent(), ItemPickerDialog.class);
        assertEquals(1, pickers.size());
        assertEquals("プランタン 銀座本店", pickers.get(0).getSelectedItem());
        assertEquals("プランタン 銀座本店", form.shopText.getText().toString());
    }

    @Test
    public void registrationLinksOpenTheTermsAndThePrivacyPdf() {
        RegisterFormFragment form = openForm();
        // The privacy link starts an ACTION_VIEW intent for a PDF. The terms link loads in the
        // app's own webView1.
        tap(text(form.getView(), "プライバシーポリシー"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://www.company.example/Portals/0/images/common/pdf/privacy.pdf", pdf.getDataString());
        tap(text(form.getView(), "利用規約"));
        assertEquals("https://introduction.example/kiyaku/", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void eachMissingOrBadFieldShowsItsMessageAndNothingIsSent() {
        RegisterFormFragment form = openForm();
        // The confirm button is the last ImageView in the form.
        View confirm = views(form.getView(), ImageView.class).get(views(form.getView(), ImageView.class).size() - 1);
        tap(confirm);
        // An empty form shows the message for each required field, including the terms checkbox,
        // at once.
        assertTrue(texts(form.getView()).containsAll(Arrays.asList("名前を入力してください。", "フリガナを入力してください。",
                "性別を選択してください。", "郵便番号を入力してください。", "住所を入力してください。", "番地を入力してください。",
                "電話番号を入力してください。", "都道府県を選択してください。", "ご利用店舗名を選択してください。",
                "利用規約同意をチェックしてください。")));

        List<EditText> inputs = views(form.getView(), EditText.class);
        // 41 characters, one over the 40-character limit on the name, kana, address, street and
        // building fields.
        String long41 = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりる";
        // Input order is name, kana, postal code, address, street, building, phone, email. The
        // postal code has 8 digits against a limit of 7, the phone has 21 against 20, and a@b
        // fails the mail format.
        String[] values = {long41, long41, "12345678", long41, long41, long41, "012345678901234567890", "a@b"};
        for (int i = 0; i < values.length; i++) {
            inputs.get(i).setText(values[i]);
        }
        tap(confirm);
        assertTrue(texts(form.getView()).containsAll(Arrays.asList("名前は40文字以内で入力してください。", "フリガナは40文字以内で入力してください。",
                "郵便番号は7文字以内で入力してください。", "住所は40文字以内で入力してください。", "番地は40文字以内で入力してください。",
                "マンション名は40文字以内で入力してください。", "電話番号は20文字以内で入力してください。",
                "メールアドレスはメールの形式で入力してください。")));
        // A 43-character address in mail format passes the format check and then hits the
        // 40-character limit.
        inputs.get(7).setText("a1234567890123456789012345678901234@mail.jp");
        tap(confirm);
        assertTrue(texts(form.getView()).contains("メールアドレスは40文字以内で入力してください。"));
        // No failed confirm sends a registration request.
        assertEquals(0, count("REGISTER_HAKUJU"));
    }

    @Test
    public void leavingTheLoginTheFormOrTheCardAtOnceShowsTheScreenBeforeItAgain() {
        // Leaving the login or the form straight after opening it returns to the WebFragment that
        // was shown before.
        assertTrue(TestSupport.leaveAtOnce(activity, "move_login_hakuju", null) instanceof WebFragment);
        assertTrue(TestSupport.leaveAtOnce(activity, "move_register_hakuju", null) instanceof WebFragment);
        Bundle login = new Bundle();
        login.putString("hakuju_id", "1000001");
        login.putString("password", "0312345678");
        login.putString("mobile_number", "09011112222");
        // The request_login_hakuju navigation logs in from a Bundle without the login screen.
        // Going back from the card returns to the WebFragment.
        activity.navigate("test", "request_login_hakuju", login);
        waitFor(() -> shown(activity) instanceof MemberPointCardFragment);
        assertTrue(TestSupport.backAtOnce(activity) instanceof WebFragment);
    }

    /** The card picture's colour (the placeholders are one colour each) and the points shown on it. */
    private static int cardColour(View card) {
        // Uses the first FrameLayout with a bitmap background, which is the card picture.
        for (FrameLayout frame : views(card, FrameLayout.class)) {
            if (frame.getBackground() instanceof BitmapDrawable) {
                Bitmap picture = ((BitmapDrawable) frame.getBackground()).getBitmap();
                // Samples the horizontal centre, one eighth down, and masks off alpha. For a
                // 200×120 bitmap it reads pixel (100, 15), and 0xffd4af37 becomes 0xd4af37.
                return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 8) & 0xffffff;
            }
        }
        throw new AssertionError("no card picture");
    }

    @Test
    public void pointCardShowsTheRanksPictureThePointsTheBarcodeAndTheHistory() throws Exception {
        logIn(openLogin(), "1000001", "0312345678");
        View card = shown(activity).getView();
        assertEquals(0xd4af37, cardColour(card));
        // Points are shown with grouping commas. This rank draws them in 0xff222222, and the card
        // for member 1000002 draws them in white.
        TextView points = (TextView) text(card, "12,500");
        assertEquals(0xff222222, points.getCurrentTextColor());
        assertTrue(texts(card).contains("※ポイントの反映にはお時間がかかる場合があります。"));

        List<ImageView> images = views(card, ImageView.class);
        // The first image is a barcode that decodes to the member ID. Tapping its parent opens
        // BarcodeDialogFragment under tag "Tag", which shows an enlarged barcode carrying the same
        // ID.
        assertEquals("1000001", TestSupport.decode(((BitmapDrawable) images.get(0).getDrawable()).getBitmap()).getText());
        tap((View) images.get(0).getParent());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        assertTrue(dialog instanceof BarcodeDialogFragment);
        assertTrue(dialog.getDialog().isShowing());
        ViewGroup enlarged = (ViewGroup) ((ViewGroup) dialog.getDialog().findViewById(R.id.layout_dialog_frame)).getChildAt(1);
        assertEquals("1000001", TestSupport.decode(((BitmapDrawable) ((ImageView) enlarged.getChildAt(1)).getDrawable()).getBitmap()).getText());
        dialog.dismiss();
        settle();

        tap(images.get(1));
        // The history request may carry its two parameters in either order, so both are accepted.
        assertTrue(sent.contains("HAKUJU_POINT?type_hakuju=GET_HISTORY&hakuju_id=1000001")
                || sent.contains("HAKUJU_POINT?hakuju_id=1000001&type_hakuju=GET_HISTORY"));
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ポイント利用・予約申込履歴", shadowOf(history).getTitle().toString());
        // Each history line is date, points and reason, each followed by two spaces, with lines
        // joined by a newline.
        assertEquals("2024/04/01  500P  ご来店ポイント  \n2024/04/10  -1000P  ポイント利用  ", shadowOf(history).getMessage().toString());
        history.dismiss();

        // The third image loads a settings page in webView1.
        tap(images.get(2));
        assertEquals("https://home.example/settingtrans/", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void theDiamondCardHasWhitePointsAndAMemberWithoutHistorySeesSo() throws Exception {
        logIn(openLogin(), "1000002", "0451112222");
        View card = shown(activity).getView();
        assertEquals(0x1e2a50, cardColour(card));
        assertEquals(0xffffffff, ((TextView) text(card, "300")).getCurrentTextColor());
        tap(views(card, ImageView.class).get(1));
        // A member with no history gets a message in place of entries.
        assertEquals("履歴はありません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCompleteFormRegistersTheMemberOnTheServerAndShowsTheirCard() throws Exception {
        RegisterFormFragment form = openForm();
        List<EditText> inputs = views(form.getView(), EditText.class);
        // The address and building fields are left empty. The postal lookup below fills the
        // address with 東京都千代田区千代田.
        String[] values = {"白寿 次郎", "ハクジュ ジロウ", "1000001", "", "1-1-1", "", "09033334444", "jiro@mail.jp"};
        for (int i = 0; i < values.length; i++) {
            inputs.get(i).setText(values[i]);
        }
        tap(((ViewGroup) inputs.get(2).getParent().getParent()).getChildAt(1));
        pick(form.genderText, "男性");
        tap((View) form.birthdayText.getParent());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the record stores 1985-01-02.
        date.updateDate(1985, 0, 2);
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        pick(form.prefectureText, "東京都");
        pick(form.shopText, "プランタン 銀座本店");
        // The terms checkbox is child 0 of the parent of the terms link.
        tap(((ViewGroup) text(form.getView(), "利用規約").getParent()).getChildAt(0));
        List<ImageView> images = views(form.getView(), ImageView.class);
        tap(images.get(images.size() - 1));

        // The server gives the new member ID 1000003, and the app saves it as its stored ID.
        JSONObject member = server.find("hakuju_members", "hakuju_id", "1000003");
        assertEquals("白寿 次郎", member.getString("name"));
        assertEquals("ハクジュ ジロウ", member.getString("name_kana"));
        assertEquals("男性", member.getString("gender"));
        assertEquals("1985-01-02", member.getString("birthday"));
        assertEquals("東京都千代田区千代田", member.getString("address"));
        assertEquals("東京都", member.getString("prefecture"));
        assertEquals("プランタン 銀座本店", member.getString("shop"));
        assertEquals("09033334444", member.getString("phone"));
        assertEquals("jiro@mail.jp", member.getString("email"));
        // Matches the member number 1234 that setup waits for, written with seven digits.
        assertEquals("0001234", member.getString("app_number"));
        assertTrue(shown(activity) instanceof MemberPointCardFragment);
        assertEquals("1000003", AppPreferences.getInstance(activity).getString("hakuju_id_store01"));
        assertEquals(0x3c8cc8, cardColour(shown(activity).getView()));
    }
}
