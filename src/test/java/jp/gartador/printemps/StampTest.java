/*
 * Drives the app's stamp card end to end under Robolectric against the stub server, as member 1234
 * whose card holds four stamps at the start. Each test starts the app through start(), which
 * grants the permissions it is given, then usually opens the card from the footer and feeds in a
 * stamp by QR scan result, NFC tag, multi-touch press or Bluetooth LE beacon advertisement.
 * Results are checked on both sides: the cells found by their STAMP_ tags and the visible texts on
 * screen, and the member's rows in the server's JSON data. The helpers that drain started intents
 * or watch animations keep state across calls within one test, so their order matters.
 */
package jp.gartador.printemps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stamp12cm.echosdk.EchossLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.gartador.printemps.common.cache.bitmap.ImageCache;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.fragment.WebFragment;
import stubserver.StubServer;

/** The stamp card: the card, new stamps, refresh, QR, NFC and touch stamps, beacons. The user is member 1234. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampTest {

    private StubServer server;
    private RootActivityImpl activity;

    /** The server stand-in with fresh data; the app will start on the device of member 1234, whose card is in data.json. */
    @Before
    public void setUp() {
        // Each test gets a fresh server data set, so changes made to server.data by one test do
        // not leak into the next.
        server = TestSupport.server();
        TestSupport.user();
    }

    /** Starts the app with these permissions granted. */
    private void start(String... permissions) {
        // Permissions are granted before the activity is built, so the app's start-up checks
        // already see them; with none granted, TestSupport.start refuses any permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity = TestSupport.start();
        // Returns only once the app has loaded the user's stamp layout into the static userInfo,
        // which the card needs before it can be built.
        TestSupport.waitFor(() -> !RootActivityImpl.userInfo.getStampLayout().isEmpty());
    }

    /** Opens the card from the footer and waits until it is built. */
    private void openCard() {
        tapStampFooter();
        // The card counts as built once the stamp container exists and has children; on a second
        // call it may already hold and return at once.
        TestSupport.waitFor(() -> card() != null && card().getChildCount() > 0);
    }

    private void tapStampFooter() {
        ViewGroup footer = activity.findViewById(R.id.footer_bar);
        for (int i = 0; i < footer.getChildCount(); i++) {
            // Footer entries are matched by their label, and every child is cast to TextView, so a
            // footer child of another type would throw; each matching entry is clicked, as there
            // is no break.
            if (((TextView) footer.getChildAt(i)).getText().toString().equals("スタンプ")) {
                footer.getChildAt(i).performClick();
            }
        }
    }

    private ViewGroup card() {
        return activity.findViewById(R.id.stamp_linear);
    }

    private View stamp(int position) {
        // Cells are tagged by zero-based position, so a card holding four stamps has STAMP_0 to
        // STAMP_3 and stamp(4) turning non-null means a fifth stamp arrived.
        return card().findViewWithTag("STAMP_" + position);
    }

    /** The positions of the stamps seen animating whenever the screen is drawn from now on. */
    private Set<Integer> watchAnimations() {
        Set<Integer> animated = new HashSet<>();
        View screen = activity.getWindow().getDecorView();
        // Runs before every draw and adds each cell that has an animation attached at that moment;
        // only tags 0 to 29 are looked at, and the listener is never removed, so the set keeps
        // growing while the activity lives.
        screen.getViewTreeObserver().addOnPreDrawListener(() -> {
            for (int i = 0; i < 30; i++) {
                View stamp = screen.findViewWithTag("STAMP_" + i);
                if (stamp != null && stamp.getAnimation() != null) {
                    animated.add(i);
                }
            }
            // Returning true lets the draw go ahead.
            return true;
        });
        return animated;
    }

    private List<String> shown() {
        return TestSupport.texts(activity.findViewById(R.id.content));
    }

    /** The card's image buttons in order: QR, NFC. */
    private View button(int index) {
        // Only the card's direct children with a click listener count, in child order, and the
        // list is rebuilt on each call, so the index follows the current card.
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < card().getChildCount(); i++) {
            if (card().getChildAt(i).hasOnClickListeners()) {
                buttons.add(card().getChildAt(i));
            }
        }
        return buttons.get(index);
    }

    /** The latest activity the app asked Android for with this action. */
    private Intent askedFor(String action) {
        Intent asked = null;
        // Drains the whole queue of activities started for a result and keeps the last one with
        // this action; the others are dropped, so a later call sees only requests made after this
        // one.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                asked = next.intent;
            }
        }
        // Fails with the action as the message when the app never asked for it.
        assertNotNull(action, asked);
        return asked;
    }

    private JSONArray stamps() throws Exception {
        JSONArray mine = new JSONArray();
        JSONArray all = server.data.getJSONArray("stamps");
        for (int i = 0; i < all.length(); i++) {
            // The member's rows keep the server's order, and new stamps are appended, so
            // getJSONObject(4) is the fifth stamp, the one a test has just added.
            if (all.getJSONObject(i).getString("users_id").equals("1234")) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    private JSONObject stampCard() throws Exception {
        return server.find("stamp_cards", "users_id", "1234");
    }

    private static int colour(View view) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // Samples one pixel at the horizontal middle and a sixth of the height from the top; for a
        // 120 by 120 bitmap that is (60, 20). The cell must hold a BitmapDrawable.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 6);
    }

    @Test
    public void cardShowsTheStampsTheUserHolds() throws Exception {
        start();
        openCard();
        // the QR and beacon stamps show their names once their pictures came from the server
        TestSupport.waitFor(() -> shown().contains("Shop") && shown().contains("Entrance"));
        List<String> texts = shown();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("0001234", "スタンプ数  ", "4",
                "Welcome", "Friend", "お買い物ごとにスタンプを1つ押します。25個集めると特典と交換できます。")));
        assertEquals("スタンプ", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        // Four stamps fill positions 0 to 3, so there is no fifth cell.
        assertNull(stamp(4));
        // each server picture is in its own cell: the QR one purple, the beacon one orange
        assertEquals(Color.parseColor("#8E44AD"), colour(stamp(2)));
        assertEquals(Color.parseColor("#E67E22"), colour(stamp(3)));
        // The cache keys are the stamps' codes, so a later card can take these pictures without
        // asking the server.
        assertNotNull(ImageCache.get(activity, "qr,301"));
        assertNotNull(ImageCache.get(activity, "beacon.1"));
        // the explanation picture is the card's last picture
        assertNotNull(((ImageView) card().getChildAt(card().getChildCount() - 2)).getDrawable());
    }

    @Test
    public void picturesOfBeaconCodesWithLeadingZerosAndOfQrCodesComeIntoTheirCells() throws Exception {
        // a beacon code written with a leading zero, and a QR stamp known by its QR code only
        stamps().getJSONObject(3).put("code", "beacon.01");
        // Appended last, this row becomes the member's fifth stamp, shown at position 4.
        server.data.getJSONArray("stamps").put(new JSONObject().put("users_id", "1234").put("code", "qr,1").put("name", "Counter"));
        start();
        openCard();
        TestSupport.settle();
        assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Entrance", "Counter")));
        assertEquals(Color.parseColor("#E67E22"), colour(stamp(3)));
        assertEquals(Color.parseColor("#8E44AD"), colour(stamp(4)));
        // the card opened again takes the pictures from the cache
        openCard();
        TestSupport.settle();
        assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Entrance", "Counter")));
        assertEquals(Color.parseColor("#E67E22"), colour(stamp(3)));
        assertEquals(Color.parseColor("#8E44AD"), colour(stamp(4)));
    }

    @Test
    public void leavingTheCardAtOnceOrBeforeItsPicturesComeShowsTheScreenBeforeIt() throws Exception {
        start();
        // move_stamp opens the card, and going back before its delayed build must still land on
        // the web screen shown before it.
        assertTrue(TestSupport.leaveAtOnce(activity, "move_stamp", null) instanceof WebFragment);
        // the user leaves as soon as the card is built, before the pictures of its QR and beacon stamps come
        tapStampFooter();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);     // the card's build (after 800 ms) is queued before the page_back
        assertTrue(TestSupport.backAtOnce(activity) instanceof WebFragment);
    }

    @Test
    public void aStampThatComesBeforeTheCardIsBuiltIsShownOnIt() throws Exception {
        // With the beacon permissions granted the app registers a scanner at start, which
        // scanner() then waits for.
        start(BEACON_PERMISSIONS);
        ScanCallback scanner = scanner();
        tapStampFooter();
        // Runs only the tasks due now; the card's build is delayed, so the card is still unbuilt
        // when the beacon comes.
        shadowOf(Looper.getMainLooper()).idle();
        // a beacon's stamp comes while the card waits to be built
        detect(scanner, 1);
        TestSupport.waitFor(() -> stamp(4) != null);
        assertFalse(ShadowToast.showedToast("通信エラー"));
        // The count shown goes from four to five.
        assertTrue(shown().contains("5"));
    }

    @Test
    public void stampsPicturesDuringMaintenanceShowTheMaintenanceNotice() throws Exception {
        start();
        // Set after start so that only the card's requests, not the app's start, meet the
        // maintenance flag.
        server.data.put("maintenance", true);
        tapStampFooter();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.maintenance_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newStampAnimatesInAndTheFullCardIsExchanged() throws Exception {
        // a nine-cell card holding nine stamps; the user saw eight of them
        stampCard().put("layout", "mini").put("read_count", 8);
        // Four stamps held plus these five make nine, which fills the nine-cell card.
        for (int i = 0; i < 5; i++) {
            server.data.getJSONArray("stamps").put(new JSONObject().put("users_id", "1234").put("code", "nec").put("name", "Touch"));
        }
        start();
        Set<Integer> animated = watchAnimations();
        openCard();
        // the new stamp animates in; when the last cell's animation has ended, the full card is exchanged for an empty one
        TestSupport.waitFor(() -> stampCard().getInt("completed") == 1 && stamp(0) == null && shown().contains("0"));
        // Positions 0 to 7 were seen, so only position 8, the ninth cell, animates.
        assertEquals(Collections.singleton(8), animated);
        // The exchange deletes the member's stamps and resets the seen count on the server.
        assertEquals(0, stamps().length());
        assertEquals(0, stampCard().getInt("read_count"));
    }

    @Test
    public void pullToRefreshShowsWhatTheServerHoldsNow() throws Exception {
        start();
        openCard();
        // meanwhile a stamp was added at the shop
        server.data.getJSONArray("stamps").put(new JSONObject().put("users_id", "1234").put("code", "nec").put("name", "Touch"));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // The pull is only possible while the layout is enabled on the card screen.
        assertTrue(refresh.isEnabled());
        TestSupport.pull(refresh);
        // The stamp added on the server after the card opened appears only because of the refresh.
        TestSupport.waitFor(() -> stamp(4) != null && shown().contains("Touch"));
        assertTrue(shown().contains("5"));
    }

    @Test
    public void qrButtonScansAndTheScannedStampIsAdded() throws Exception {
        start();
        openCard();
        // Watching starts after the card is built, so the only animation recorded is the new
        // stamp's.
        Set<Integer> animated = watchAnimations();
        button(0).performClick();
        Intent scan = askedFor("com.google.zxing.client.android.SCAN");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://printemps.example/stamp?qrcode_id=1"));
        TestSupport.waitFor(() -> stamp(4) != null);
        assertEquals("QR", stamps().getJSONObject(4).getString("code"));
        TestSupport.waitFor(() -> animated.contains(4));
        assertTrue(shown().contains("5"));
        // a code the server does not know adds nothing
        button(0).performClick();
        scan = askedFor("com.google.zxing.client.android.SCAN");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://printemps.example/stamp?qrcode_id=99"));
        // The unknown qrcode_id 99 ends in the communication error toast, and the member's stamp
        // count stays at five.
        TestSupport.waitFor(() -> "通信エラー".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, stamps().length());
    }

    @Test
    public void nfcButtonReadsATagAndItsStampIsAdded() throws Exception {
        // Hardware and feature flags are set before start so the app sees an NFC phone from its
        // first check.
        nfcPhone();
        start();
        openCard();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // With NFC enabled the button goes straight to reader mode; with it off it shows the
        // settings dialog tested below.
        shadowOf(nfc).setEnabled(true);
        button(1).performClick();
        TestSupport.waitFor(() -> shadowOf(nfc).isInReaderMode());
        Bundle ndef = new Bundle();
        // The tag carries an NDEF text record with the same stamp URL the QR test uses, plus the
        // extras a mock NDEF tag needs for its message to be read.
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG,
                new NdefMessage(NdefRecord.createTextRecord("ja", "https://printemps.example/stamp?qrcode_id=1")));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // A mock tag with a four-byte ID and a single technology, NDEF, whose extras are the
        // bundle above.
        shadowOf(nfc).dispatchTagDiscovered(
                Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0));
        TestSupport.waitFor(() -> stamp(4) != null);
        assertEquals("QR", stamps().getJSONObject(4).getString("code"));
        // After a read the NFC dialog fragment is gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NFCDialog"));
    }

    /** A phone with NFC. */
    private static void nfcPhone() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void nfcOffOffersTheSettingsAndAPhoneWithoutNfcIsTold() throws Exception {
        nfcPhone();
        start();
        openCard();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // NFC is left disabled here, so the button offers the settings instead of reader mode.
        button(1).performClick();
        TestSupport.waitFor(() -> "NFCがオフです".equals(dialogTitle()));
        // The dialog's positive button sends the user to the NFC settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = askedFor(Settings.ACTION_NFC_SETTINGS);
        // the user turns NFC on and comes back: the NFC dialog opens again
        shadowOf(nfc).setEnabled(true);
        // Returning from the settings with NFC now on shows a toast and, after a delay, reopens
        // the NFC dialog.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("NFC was enabled", ShadowToast.getTextOfLatestToast());
        // Lets the main looper's clock run on so the delayed reopening runs.
        TestSupport.idle(500);
        TestSupport.waitFor(() -> shadowOf(nfc).isInReaderMode());
        // a phone without NFC
        ShadowNfcAdapter.setNfcHardwareExists(false);
        button(1).performClick();
        TestSupport.waitFor(() -> "NFC非対応".equals(dialogTitle()));
    }

    /** A stamp pressed on the screen: five points touching at once. */
    private void pressStamp() {
        // The press is built from STAMP_POINTS pointers; each is placed 40 px right of the last
        // from x 200, and y alternates between 400 and 440.
        int points = EchossLayout.STAMP_POINTS;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points];
        for (int i = 0; i < points; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + 40 * i;
            coords[i].y = 400 + (i % 2) * 40;
        }
        View screen = activity.findViewById(R.id.necView);
        for (int n = 1; n <= points; n++) {
            // Pointers go down one per event: the first as ACTION_DOWN with count 1, each later
            // one as ACTION_POINTER_DOWN with its index shifted into the action, e.g. the third as
            // POINTER_DOWN | (2 << shift) with count 3.
            int action = n == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A cancel ends the gesture, so the next press starts from a clean state.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void touchStampIsAddedWhenAuthorisedAndOtherwiseRefused() throws Exception {
        // The touch stamp is tested with READ_PHONE_STATE granted.
        start(Manifest.permission.READ_PHONE_STATE);
        openCard();
        pressStamp();
        TestSupport.waitFor(() -> stamp(4) != null);
        // Touch stamps are stored with the code nec.
        assertEquals("nec", stamps().getJSONObject(4).getString("code"));
        // without a licence key the SDK does not start, and a stamp is refused with the error alert
        TestSupport.setting("echoss_key", "");
        openCard();
        // Reopening the card starts the SDK again with the changed setting, and that start fails
        // with this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed EchosSDK Initialization!"));
        pressStamp();
        assertEquals("エラー", dialogTitle());
        assertEquals("スタンプを認証できませんでした。", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        TestSupport.settle();
        // Settling first lets any request the refused press might have made finish; the member
        // still has five stamps.
        assertEquals(5, stamps().length());
    }

    /** The scan callback the app gave Android's Bluetooth LE scanner. */
    private ScanCallback scanner() {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Waits until the app has registered its scan callback, then takes the first registered
        // one.
        TestSupport.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** Beacon `minor` of the app's UUID comes into range (an iBeacon advertisement, as Android hands it over). */
    private void detect(ScanCallback scanner, int minor) {
        // The UUID is read from the app's settings, so the advertisement always matches what the
        // app looks for.
        UUID uuid = UUID.fromString(AppConfig.getInstance().getSettings().optString("beacon_uuid"));
        // The 27 bytes are filled exactly: six header bytes, the UUID's 16 bytes, two shorts
        // holding 1 and the minor, and one final byte.
        byte[] advertisement = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xff).put((byte) 0x4c).put((byte) 0)
                .put((byte) 0x02).put((byte) 0x15).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59).array();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The result is handed straight to the app's callback, as from a device at a fixed address
        // with an RSSI of -60.
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, new ScanResult(
                adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0));
    }

    /**
     * Both are granted so the app may start its Bluetooth LE scan.
     */
    private static final String[] BEACON_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void beaconThatPassesGivesItsStampOrItsNotice() throws Exception {
        start(BEACON_PERMISSIONS);
        openCard();
        ScanCallback scanner = scanner();
        // Minor 1 is a stamp beacon and gives the fifth stamp.
        detect(scanner, 1);
        TestSupport.waitFor(() -> ShadowToast.showedToast("スタンプを獲得しました") && stamp(4) != null);
        assertEquals("beacon.1", stamps().getJSONObject(4).getString("code"));
        // Minor 2 gives a notice, not a stamp; the first receipt of the day says so, and a second
        // receipt the same day says it was received already.
        detect(scanner, 2);
        TestSupport.waitFor(() -> ShadowToast.showedToast("本日はポイント2倍デーです"));
        assertTrue(ShadowToast.showedToast("お知らせを受信しました"));
        assertTrue(ShadowToast.showedToast("本日初めて受信したお知らせです"));
        detect(scanner, 2);
        TestSupport.waitFor(() -> ShadowToast.showedToast("本日すでに受信したお知らせです"));
    }

    @Test
    public void beaconThatFailsItsConditionsTellsWhich() throws Exception {
        // beacon 3 not on today's day of the week, beacon 4 not at this hour
        char today = Character.forDigit(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, 10);
        // Beacon 3 is open all day, so only its day of the week can fail.
        server.find("beacons", "id", "3").put("week", "0123456".replace(String.valueOf(today), ""))
                .put("start", "00:00").put("end", "23:59");
        // The hour window is put in the other half of the day: before noon it is 20:00–21:00,
        // otherwise 08:00–09:00, so the current hour is never inside it.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        server.data.getJSONArray("beacons").put(new JSONObject().put("id", "4").put("type", "stamp").put("stamp_id", 302)
                .put("name", "Night").put("times", 1).put("week", "0123456")
                .put("start", morning ? "20:00" : "08:00").put("end", morning ? "21:00" : "09:00"));
        start(BEACON_PERMISSIONS);
        ScanCallback scanner = scanner();
        // Minor 9 is not among the server's beacons.
        detect(scanner, 9);
        TestSupport.waitFor(() -> ShadowToast.showedToast("登録されていないビーコンです：9"));
        detect(scanner, 3);
        TestSupport.waitFor(() -> ShadowToast.showedToast("本日は受信できない曜日です"));
        detect(scanner, 4);
        String hours = morning ? "20:00〜21:00" : "08:00〜09:00";
        TestSupport.waitFor(() -> ShadowToast.showedToast("受信できる時間帯ではありません：" + hours));
        // beacon 1 gives one stamp a day
        detect(scanner, 1);
        TestSupport.waitFor(() -> ShadowToast.showedToast("スタンプを獲得しました"));
        detect(scanner, 1);
        TestSupport.waitFor(() -> ShadowToast.showedToast("本日の受信回数を超えました"));
        assertEquals(5, stamps().length());
    }
}
