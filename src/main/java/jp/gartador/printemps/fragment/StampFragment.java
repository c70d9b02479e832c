/*
 * Shows a stamp card whose cells are filled with the user's collected stamp images, and refreshes
 * it as stamps or downloaded images arrive. onCreateView inflates the root layout once and starts
 * run, which waits off the main thread and then on the main looper calls buildLayout and drawStamp
 * for each owned stamp. loadLayout fills the shared grid fields (positions, cell count, scale and
 * label ratios) that drawStamp and updateStampImage both read. drawStamp uses a local file, a
 * cached bitmap, or requests a download through stampFetcher; onImageLoaded caches the result and
 * updateStampImage puts it into every matching cell. Callbacks from the stamp view, the NFC dialog
 * and the image loader all come back to this fragment.
 */
package jp.gartador.printemps.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.stamp12cm.echosdk.EchossManager;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.cache.bitmap.ImageCache;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.fragment.necstamp.NECStampView;
import jp.gartador.printemps.fragment.nfc.NfcDialog;
import jp.gartador.printemps.fragment.qrcode.QrCodeHelper;
import jp.gartador.printemps.model.BeaconList;
import jp.gartador.printemps.model.QrCodeList;
import jp.gartador.printemps.model.StampList;
import jp.gartador.printemps.network.image.ImageLoader;
import jp.gartador.printemps.preference.AppPreferences;

/**
 *「スタンプ画面」を表示するFragmentです。
 **/
public class StampFragment extends BaseFragment implements Runnable, NECStampView.NECStampListener, NfcDialog.NfcDialogListener, ImageLoader.FetchListener {

    // レイアウト
    RootActivityImpl rootActivity;
    Resources resources;
    int screenSize;

    // 各Widget
    NECStampView necView;

    /**
     * Inflated once in onCreateView and reused when the view is recreated; stamp views are found
     * anywhere inside it through their tags.
     */
    RelativeLayout rootLayout;
    /**
     * Turned off while stamps are drawn or animate and turned on again when no completion
     * animation is pending.
     */
    SwipeRefreshLayout refreshLayout;
    TextView stampNumberView;
    /**
     * Stays null until the first buildLayout; run checks it together with stampFrame, and
     * changeLayout writes to it without a null check.
     */
    TextView explainText = null;
    LinearLayout countLayout;
    TextView countText;
    /**
     * The card frame; each stamp image and name view is added here with absolute margins, and it
     * keeps those children when it is removed from stampLayout and added back.
     */
    FrameLayout stampFrame = null;
    LinearLayout stampLayout;
    LinearLayout spareLayout = null;
    ImageView explainImage;
    ImageView qrButton = null;
    ImageView nfcButton = null;
    /**
     * Created in onCreate with this fragment as listener, so its read, settings and unsupported
     * callbacks return here.
     */
    private NfcDialog nfcDialog;

    // DL先
    ImageLoader stampFetcher;

    /**
     * Null until buildLayout sets it; refreshStampsForMode returns early while it is null and
     * calls changeLayout only when the requested mode differs from it.
     */
    String layoutMode = null;

    // スタンプ座標定義
    double[] xPositions;
    /**
     * Column x and row y positions in card units; multiplying by widthRatio times scale gives
     * pixels, and xPositions.length is the column count used to turn a cell index into column and
     * row.
     */
    double[] yPositions;
    /**
     * Layout name looked up for the current mode; it picks which geometry branch loadLayout
     * applies.
     */
    String layoutName;
    /**
     * Extra factor on top of the activity scale for stamp images, applied to the stamp_nomal
     * reference size, so larger grids get smaller stamps.
     */
    double imageScale;
    /**
     * The name label sits right of and below the stamp's top-left corner by these fractions of the
     * stamp bitmap's width and height.
     */
    double bitmapXRatio = 0.0;
    double bitmapYRatio = 0.0;
    double extraOffset;
    /**
     * Extra pixels added to every row's top margin; zero for the "regular" mode and a fraction of
     * the display width for any other mode.
     */
    double topOffset;

    /**
     * Number of cells in the current layout; drawing loops stop at it and its last index triggers
     * the completion navigation.
     */
    int stampCount;

    private float screenWidthPx = 0f;

    // 取得要求済みスタンプID
    ArrayList<String> requestedIds = new ArrayList<String>();

    // 既にスタンプを表示済みの枚数
    int lastStampCount = 0;

    /**
     * Starts as necView.initialize's result and is overwritten by onNecInitResult; onNecAuthorized
     * shows only an initializing dialog while it is false.
     */
    boolean necReady = false;
    /**
     * Set true only by the Echoss init success callback; initEchoss returns at once after that,
     * and onPause stops the auto-retry only while it is still false.
     */
    boolean echossReady = false;

    /**
     * Cleared in each onStart so that, when no rationale is needed, onResume sends the permission
     * request at most once per start.
     */
    boolean permissionAsked = false;

    /**
     * Resolves a QR-type stamp code to the stamp id of the matching QR code entry. Returns -1 when
     * the code is neither "QR" nor a "qr" code with '.' or ',', or when no QR code entry matches.
     * For "QR", the id comes from the cell's stamp info. Otherwise, the part after the first
     * separator is used: "qr,12" and "qr.12" both give 12. A non-numeric part throws NumberFormatException.
     */
    private int findQrStampId(String stampCode, int position) {
        // Assigned in one of two branches below, then matched against configured QR code ids.
        int qrCodeId;
        // With Java precedence this reads: not "QR", and either not starting with "qr" or having
        // neither '.' nor ','; so "qr" alone and "abc.1" both return -1 before any parsing.
        if (!stampCode.equals("QR") && (!stampCode.startsWith("qr") || stampCode.indexOf(".") == -1 && stampCode.indexOf(",") == -1))
            return -1;
        // The literal code "QR" carries no id of its own, so the id is taken from the stamp info
        // of this cell.
        if (stampCode.equals("QR"))
            qrCodeId = rootActivity.stampList.getStampInfo(position).getQrCodeId();
        else {
            // Commas become dots so one split handles both separators; only parts[1] is read, so
            // "qr.12.3" gives 12, and "qr." leaves no second part and throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = stampCode.replace(",", ".").split("\\.");
            qrCodeId = Integer.valueOf(parts[1]);
        }
        // Linear scan of the configured QR codes; the first entry with a matching id supplies the
        // stamp id.
        for (QrCodeList.QrCode qrCode : rootActivity.appConfig.getQrCodes()) {
            if (qrCode.getId() == qrCodeId)
                return qrCode.getStampId();

        }
        return -1;
    }

    /**
     * Adds an image view and a name view for one cell to stampFrame, choosing the image by the
     * cell's stamp code. When the image is neither local nor cached, a download is requested and
     * the cell is added with no picture and a hidden label, to be filled by onImageLoaded. Returns
     * animateStamp's result when needsAnimation is set, so it is true only for the layout's last
     * cell; callers keep only the value from the last cell they draw.
     */
    private boolean drawStamp(int position, boolean needsAnimation) {

        // Geometry may not be loaded yet when this runs first; the user's current layout mode
        // supplies it then.
        if (xPositions == null || yPositions == null)
            loadCurrentLayout();

        // Column count of the grid; in a 5-column layout, position 7 goes to column 7 % 5 = 2 and
        // row 7 / 5 = 1.
        int colCount = xPositions.length;

        Bitmap bmp =  null;
        File f = null;
        // "install" and "introduce" cells always use fixed local images and never trigger a
        // download.
        if(rootActivity.stampList.getStampCode(position).equals("install")) {
            f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_install.png");
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        else if(rootActivity.stampList.getStampCode(position).equals("introduce")) {
            f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_friends.png");
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        else if(rootActivity.stampList.getStampCode(position).startsWith("beacon")) {
            // とりあえずサムネイル用画像のキャッシュをチェック
            if (ImageCache.get(getActivity(), rootActivity.stampList.getStampCode(position)) != null) {
                bmp = ImageCache.get(getActivity(), rootActivity.stampList.getStampCode(position));
                // Falls back to the default image if the second cache read gives null.
                if (bmp == null) {
                    f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png");
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            } else {
                // findBeaconStampId gives -1 when the code has no dot or no beacon matches, which
                // leads to the default image below.
                int stampId = findBeaconStampId(rootActivity.stampList.getStampCode(position));
                if (stampId > 0) {
                    // requestedIds keeps one request per stamp id for the fragment's life, even
                    // when several cells share the id or the cell is drawn again.
                    if (!requestedIds.contains(String.valueOf(stampId))) {
                        requestedIds.add(String.valueOf(stampId));
                        // The download key is the part of the user's code after the dot, so "beacon.007"
                        // gives "007". onImageLoaded caches it back as "beacon." + key, which is
                        // the code the cache lookup above uses.
                        String usersStampId = rootActivity.stampList.getStampCode(position).split("\\.")[1];
                        // The server request names only the stamp id, while the listener key
                        // passed next identifies the cell code.
                        String idString = String.valueOf(stampId);
                        String params = "id=" + idString;
                        stampFetcher.load(getActivity(), params, usersStampId);
                    }
                } else {
                    // A beacon code that does not resolve to a stamp gets the default image.
                    f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png");
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            }
        }
        else if(rootActivity.stampList.getStampCode(position).equals("StampPlus")) {
            // StampPlus works like beacons, but the stamp id comes from the app config and the
            // download key is the literal "StampPlus", which onImageLoaded caches under that same
            // key.
            if (ImageCache.get(getActivity(), rootActivity.stampList.getStampCode(position)) == null) {
                int stampId = rootActivity.appConfig.getStampPlusId();
                // A configured id of zero or less means no download; the default image is used
                // instead.
                if(stampId > 0) {
                    if(!requestedIds.contains(String.valueOf(stampId))) {
                        requestedIds.add(String.valueOf(stampId));
                        String idString = String.valueOf(stampId);
                        String params = "id=" + idString;
                        stampFetcher.load(getActivity(), params, "StampPlus");
                    }
                }
                else {
                    f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png");
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            } else {
                // Cached image already present, so no request is made for this cell.
                bmp = ImageCache.get(getActivity(), rootActivity.stampList.getStampCode(position));
                if (bmp == null) {
                    f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png");
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            }
        }
        else if(rootActivity.stampList.getStampCode(position).startsWith("qr") ||
                rootActivity.stampList.getStampCode(position).equals("QR")) {
            // QR stamps are cached either under their own code or under "qr,<stampId>". The "qr,"
            // key is read when its image is cached, else the cell's own code.
            int stampId = findQrStampId(rootActivity.stampList.getStampCode(position), position);
            // stampId is -1 when the code does not resolve, so this check then looks for the key
            // "qr,-1".
            if (ImageCache.get(getActivity(), rootActivity.stampList.getStampCode(position)) != null ||
                    ImageCache.get(getActivity(), "qr," + String.valueOf(stampId)) != null) {
                // The "qr,<stampId>" entry is preferred because it is the key under which
                // downloads are cached.
                if (ImageCache.get(getActivity(), "qr," + String.valueOf(stampId)) != null)
                    bmp = ImageCache.get(getActivity(), "qr," + String.valueOf(stampId));
                else
                    bmp = ImageCache.get(getActivity(), rootActivity.stampList.getStampCode(position));
                if (bmp == null) {
                    f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png");
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            } else {
                // Only resolved ids are downloaded; an unresolved QR code falls back to the
                // default image.
                if (stampId > 0) {
                    if(!requestedIds.contains(String.valueOf(stampId))) {
                        requestedIds.add(String.valueOf(stampId));
                        String idString = String.valueOf(stampId);
                        String params = "id=" + idString;
                        // The download key "qr,<stampId>" is matched again in updateStampImage and
                        // onImageLoaded.
                        stampFetcher.load(getActivity(), params, "qr," + String.valueOf(stampId));
                    }
                } else {
                    f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png");
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            }
        } else {
            // Any other stamp code shows the default image.
            f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png");
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        // Any shown image is resized to the stamp_nomal reference size times scale times
        // imageScale, whatever its own size; for a 200x200 reference with scale 1.0 and imageScale
        // 0.5 the result is 100x100. The resize is skipped when both factors are 1.
        if (bmp != null && (rootActivity.getScale() != 1.0f || imageScale != 1.0)) {
            Bitmap orig = bmp;
            // スケーリングはstamp_nomalにあわせて適用する
            Bitmap refBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png").getAbsolutePath());
            bmp = BitmapScaler.scale(orig, refBitmap.getWidth() * rootActivity.getScale() * imageScale, refBitmap.getHeight() * rootActivity.getScale() * imageScale);
        }

        // Converts card units to pixels; the same product is used for both axes so the grid keeps
        // its proportions.
        float posRatio = rootActivity.getWidthRatio() * rootActivity.getScale();

        // スタンプ画像の表示
        ImageView stampImage = new ImageView(getActivity());
        stampImage.setBackgroundColor(Color.TRANSPARENT);
        // The tags "STAMP_<n>" and "STAMP_TEXT_<n>" are how updateStampImage, removeStampViews and
        // run find this cell's views later.
        stampImage.setTag("STAMP_" + String.valueOf(position));
        // A null bitmap still adds the ImageView so a later download has a view to fill.
        if (bmp != null)
            stampImage.setImageBitmap(bmp);
        FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        fparam.gravity = Gravity.TOP;
        fparam.leftMargin = (int)(xPositions[position % colCount] * posRatio);
        // In the 5-column layouts with posRatio 2.0, position 7 gets left 310 * 2 = 620 and top
        // 237 * 2 + topOffset = 474 + topOffset.
        fparam.topMargin = (int)(yPositions[(int)(position / colCount)] * posRatio + topOffset);
        stampImage.setLayoutParams(fparam);
        stampFrame.addView(stampImage);

        // スタンプ名称テキストの表示
        StampList.StampInfo stampInfo = rootActivity.stampList.getStampInfo(position);
        TextView stampName = new TextView(getActivity());
        stampName.setTag("STAMP_TEXT_" + String.valueOf(position));
        // The typeface is created from assets on every call, once per drawn cell.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf");
        stampName.setTypeface(tf);
        stampName.setTextColor(Color.rgb(63,63,63));
        // Size follows the app scale but is divided by the font scale and truncated; scale 1.5
        // with fontScale 1.0 gives 19, not 19.5.
        stampName.setTextSize((int)(13.0f * rootActivity.getScale() / rootActivity.fontScale));
        stampName.setText(stampInfo.getName());
        if (bmp != null) {
            FrameLayout.LayoutParams fparam2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fparam2.gravity = Gravity.TOP;
            // The label starts right of the stamp by bitmap width times bitmapXRatio plus 10 px; a
            // 100 px wide stamp with ratio 0.3 puts it 40 px right of the stamp's left edge.
            fparam2.leftMargin = (int)(xPositions[position % colCount] * posRatio +
                        (int)((float)bmp.getWidth() * bitmapXRatio) + 10);
            fparam2.topMargin = (int)(yPositions[(int)(position / colCount)] * posRatio +
                        (int)((float)bmp.getHeight() * bitmapYRatio) +
                       (int)topOffset);
            stampName.setLayoutParams(fparam2);
        } else
            stampName.setVisibility(View.INVISIBLE);
        stampFrame.addView(stampName);

        // Without animation the result is always false, which lets callers turn pull-to-refresh
        // back on.
        if (needsAnimation) {
            return animateStamp(stampImage, position);
        }
        return false;
    }

    /**
     * Runs the stamp-add animation on one cell view. For the last cell of the layout it also
     * navigates "complete_stamp" once the animation ends and returns true; any other cell returns
     * false.
     */
    private boolean animateStamp(ImageView stampImage, int position) {
        // アニメーションのロード
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);

        // Only the cell at index stampCount - 1 counts as filling the card; a 25-cell layout
        // triggers this at position 24.
        if (position == stampCount - 1) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs when the animation ends, so the completion screen appears after the
                    // last stamp has landed.
                    fragmentListener.navigate(fragmentTag, "complete_stamp", null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            stampImage.startAnimation(anim);
            return true;
        }
        stampImage.startAnimation(anim);
        return false;
    }

    /**
     * Places a downloaded bitmap into every owned cell whose code matches stampKey and repositions
     * its image and label. The work is posted to the main looper so the view changes run on the UI
     * thread, whatever thread calls this.
     */
    private void updateStampImage(final Bitmap inBmp, final String stampKey) {

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                // A local copy of the captured final parameter, used by the inner loop.
                Bitmap bmp = inBmp;
                float posRatio = rootActivity.getWidthRatio() * rootActivity.getScale();

                // 所持スタンプ数を取得
                int purchaseStampNum = rootActivity.stampList.getStampCount();

                // Cells at or beyond this index count as unread and animate when their image
                // arrives.
                int readStampCount = rootActivity.userInfo.getReadStampCount();

                // Walks all owned stamps because the same key can match several cells.
                for (int i = 0; i < purchaseStampNum; i++) {

                    // マスの数を越えたら終了
                    if (i >= stampCount) break;

                    // A downloaded image matches a cell when the cell code is "beacon.<key>",
                    // equals the key, or resolves through findQrStampId to "qr,<key id>". One image
                    // can therefore fill several cells.
                    String beaconCode = "beacon." + stampKey;
                    String stampStr = rootActivity.stampList.getStampCode(i);
                    // Gives -1 for codes that are not QR codes, so the third test below cannot
                    // match them except through a "qr,-1" key.
                    int stampId = findQrStampId(stampStr, i);
                    if (stampStr.equals(beaconCode) || stampStr.equals(stampKey) ||
                            ("qr," + stampId).equals(stampKey)) {

                        // Loads geometry if this callback arrives before any layout has been
                        // applied.
                        if (xPositions == null || yPositions == null)
                            loadCurrentLayout();

                        int colCount = xPositions.length;

                        // スタンプ画像
                        ImageView updateStamp = (ImageView)rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        // Relies on drawStamp having added the STAMP_<i> view for this cell
                        // earlier.
                        updateStamp.setImageBitmap(bmp);
                        // The result of animateStamp is not used here, so pull-to-refresh is not
                        // switched by image arrival.
                        if (i >= readStampCount) {
                            animateStamp(updateStamp, i);
                        }

                        // Re-read on each match because the user's mode may have changed since
                        // buildLayout.
                        layoutMode = rootActivity.userInfo.getStampLayout();
                        FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        fparam.gravity = Gravity.TOP;
                        // The first branch offsets the image by a fixed 4 px on both axes; the
                        // second uses the same margins as drawStamp, including topOffset.
                        if (layoutMode == "regular") {
                            fparam.leftMargin = (int)(xPositions[i % colCount] * posRatio + 4);
                            fparam.topMargin = (int)(yPositions[(int)(i / colCount)] * posRatio + 4);
                        } else {
                            fparam.leftMargin = (int)(xPositions[i % colCount] * posRatio);
                            fparam.topMargin = (int)(yPositions[(int)(i / colCount)] * posRatio + topOffset);
                        }
                        updateStamp.setLayoutParams(fparam);
                        updateStamp.invalidate();

                        // スタンプ名称
                        TextView stampName = (TextView)rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
                        FrameLayout.LayoutParams fparam2 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        fparam2.gravity = Gravity.TOP;
                        // Label margins follow the same two branches as the image, using the final
                        // bitmap size times the label ratios.
                        if (layoutMode == "regular") {
                            fparam2.leftMargin = (int)(xPositions[i % colCount] * posRatio +
                                    (int)((float)bmp.getWidth() * bitmapXRatio) + 8);
                            fparam2.topMargin = (int)(yPositions[(int)(i / colCount)] * posRatio +
                                    (int)((float)bmp.getHeight() * bitmapYRatio) + 4);
                        } else {
                            fparam2.leftMargin = (int)(xPositions[i % colCount] * posRatio) +
                                    (int)((float)bmp.getWidth() * bitmapXRatio);
                            fparam2.topMargin = (int)(yPositions[(int)(i / colCount)] * posRatio +
                                    (int)((float)bmp.getHeight() * bitmapYRatio) +
                                    topOffset);
                        }
                        stampName.setLayoutParams(fparam2);
                        // Reveals the label that drawStamp hid because the cell then had no
                        // bitmap.
                        stampName.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Sets the shared grid fields (cell count, label ratios, image scale and positions) from the
     * layout name stored for the given mode. A name matching no branch leaves all fields as they
     * were.
     */
    private void loadLayout(String layoutMode) {
        layoutName = rootActivity.stampList.getLayoutName(layoutMode);
        // A null or empty name from the stamp list falls back to the default 25-cell layout.
        if (layoutName == null || layoutName.isEmpty() || layoutName.equals("") || layoutName.equals("5\u00d75"))
            layoutName = "5\u00d75";

        // レイアウトIDに従ってレイアウトを配置(未知のIDの場合は何もしない)
        if (layoutName.equals("5\u00d75")) {
            // All 5-column layouts share the same x positions; rows are about 104 card units
            // apart, and the longer layouts only add rows.
            stampCount = 25;
            bitmapXRatio = 0.3;
            bitmapYRatio = 0.75;
            imageScale = 0.5f;
            xPositions = new double[] { 55.0, 180.0, 310.0, 435.0, 560.0 };
            yPositions = new double[] { 133.0, 237.0, 341.0, 445.0, 549.0 };
        } else if (layoutName.equals("5\u00d74")) {
            stampCount = 20;
            bitmapXRatio = 0.3;
            bitmapYRatio = 0.75;
            imageScale = 0.5f;
            xPositions = new double[] { 55.0, 180.0, 310.0, 435.0, 560.0 };
            yPositions = new double[] { 133.0, 237.0, 340.0, 443.0 };
        } else if (layoutName.equals("5\u00d76")) {
            stampCount = 30;
            bitmapXRatio = 0.3;
            bitmapYRatio = 0.75;
            imageScale = 0.5f;
            xPositions = new double[] { 55.0, 180.0, 310.0, 435.0, 560.0 };
            yPositions = new double[] { 133.0, 237.0, 341.0, 445.0, 549.0, 653.0 };
        } else if (layoutName.equals("5\u00d78")) {
            stampCount = 40;
            bitmapXRatio = 0.3;
            bitmapYRatio = 0.75;
            imageScale = 0.5f;
            xPositions = new double[] { 55.0, 180.0, 310.0, 435.0, 560.0 };
            yPositions = new double[] { 133.0, 237.0, 341.0, 445.0, 549.0, 653.0, 757.0, 861.0 };
        } else if (layoutName.equals("5\u00d710")) {
            stampCount = 50;
            bitmapXRatio = 0.3;
            bitmapYRatio = 0.75;
            imageScale = 0.5f;
            xPositions = new double[] { 55.0, 180.0, 310.0, 435.0, 560.0 };
            yPositions = new double[] { 133.0, 237.0, 341.0, 445.0, 549.0, 653.0, 757.0, 861.0, 965.0, 1069.0 };
        } else if (layoutName.equals("5\u00d720")) {
            stampCount = 100;
            bitmapXRatio = 0.3;
            bitmapYRatio = 0.75;
            imageScale = 0.5f;
            xPositions = new double[] { 55.0, 180.0, 310.0, 435.0, 560.0 };
            yPositions = new double[] { 133.0, 237.0, 341.0, 445.0, 549.0, 653.0, 757.0, 861.0, 965.0, 1069.0, 1173.0, 1277.0, 1381.0, 1485.0, 1589.0, 1693.0, 1797.0, 1901.0, 2005.0, 2109.0 };
        } else if (layoutName.equals("5\u00d72")) {
            // stampCount caps drawing, so this 10-cell layout on a 4-by-3 position grid ends in
            // the last row with cells 8 and 9 in its first two columns.
            stampCount = 10;
            bitmapXRatio = 0.45;
            bitmapYRatio = 0.85;
            imageScale = 0.75f;
            xPositions = new double[] { 50.0, 205.0, 365.0, 525.0 };
            yPositions = new double[] { 135.0, 295.0, 455.0 };
        } else if (layoutName.equals("4\u00d74")) {
            stampCount = 16;
            bitmapXRatio = 0.45;
            bitmapYRatio = 0.85;
            imageScale = 0.65f;
            xPositions = new double[] { 55.0, 215.0, 375.0, 535.0 };
            yPositions = new double[] { 135.0, 270.0, 410.0, 547.0 };
        } else if (layoutName.equals("4\u00d73\uff0b1")) {
            // 13 cells on a 4-by-4 grid: the last row holds only cell 12, in the first column.
            stampCount = 13;
            bitmapXRatio = 0.45;
            bitmapYRatio = 0.85;
            imageScale = 0.65f;
            xPositions = new double[] { 55.0, 215.0, 375.0, 535.0 };
            yPositions = new double[] { 135.0, 270.0, 410.0, 545.0 };
        } else if (layoutName.equals("3\u00d73")) {
            stampCount = 9;
            bitmapXRatio = 0.55;
            bitmapYRatio = 0.8;
            imageScale = 0.8f;
            extraOffset = 16.0f;
            xPositions = new double[] { 70.0, 281.0, 492.0 };
            yPositions = new double[] { 130.0 ,285.0 ,440.0 };
        } else if (layoutName.equals("3\u00d72")) {
            stampCount = 6;
            bitmapXRatio = 0.55;
            bitmapYRatio = 0.9;
            imageScale = 1.05f;
            xPositions = new double[] { 50.0, 260.0, 470 };
            yPositions = new double[] { 135.0, 350.0 };
        } else if (layoutName.equals("3\u00d71")) {
            stampCount = 3;
            bitmapXRatio = 0.55;
            bitmapYRatio = 0.9;
            imageScale = 1.05f;
            xPositions = new double[] { 50.0, 260.0, 470 };
            yPositions = new double[] { 135.0 };
        } else if (layoutName.equals("3\uff0b2")) {
            // 5 cells on a 3-by-2 grid: the second row holds cells 3 and 4 in its first two
            // columns.
            stampCount = 5;
            bitmapXRatio = 0.55;
            bitmapYRatio = 0.9;
            imageScale = 1.05f;
            xPositions = new double[] { 50.0, 260.0, 470 };
            yPositions = new double[] { 135.0, 350.0 };
        }
    }

    /**
     * Maps a "beacon.<n>" code to the stamp id of beacon n, or -1 when there is no dot or no
     * beacon matches. Integer.valueOf drops leading zeros, so "beacon.007" matches beacon 7, while
     * drawStamp's download key keeps "007". A non-numeric part throws NumberFormatException.
     */
    private int findBeaconStampId(String stampCode) {
        int beaconId;
        if (stampCode.indexOf(".") == -1)
            return -1;
        String[] parts = stampCode.split("\\.");
        beaconId = Integer.valueOf(parts[1]);
        for (BeaconList.Beacon beacon : rootActivity.beaconList.getBeacons()) {
            if (beacon.getId() == beaconId)
                return beacon.getStamp().getId();
        }
        return -1;
    }

    /**
     * Applies the geometry for the user's stored layout mode.
     */
    private void loadCurrentLayout() {
        loadLayout(rootActivity.userInfo.getStampLayout());
    }

    /**
     * Starts EchossManager's auto-retrying initialization with the key from the app config. Only
     * the success callback sets echossReady; an error shows a toast and leaves it false, so the
     * next onResume starts it again.
     */
    private void initEchoss() {
        if (echossReady) return;

        // Passed by value, so the library cannot report anything back through this variable.
        boolean timeoutResult = false;

        // NECスタンプライブラリ初期化
        EchossManager.initEchossLibAutoRetry(getActivity(),
                rootActivity.appConfig.getEchossKey(), false, timeoutResult, new EchossManager.OnEchossManagerListener() {
                    @Override
                    public void OnInit(String result, String desc) {
                        // 初期化OKの場合
                        echossReady = true;
                    }

                    @Override
                    public void OnInitError(String result, String desc) {
                        // エラー処理
                        Toast.makeText(getActivity(), "Failed EchosSDK Initialization!" + "\n[" + result + "] " + desc, Toast.LENGTH_SHORT).show();
                    }
                }, 3000);
    }

    /**
     * Creates, in this order inside stampLayout, the card frame with its optional member number,
     * the stamp count box, the optional QR and NFC buttons, the explanation image and the
     * explanation text, then sets topOffset and the pull-to-refresh listener. It adds views
     * without removing old ones, which is why run calls clearStamps just before it. stampFrame and
     * explainText are reused when they already exist.
     */
    public void buildLayout() {

        // Assumes rootLayout was inflated in onCreateView.
        refreshLayout = (SwipeRefreshLayout) rootLayout.findViewById(R.id.swipeRefreshLayout);

        // ScrollView内のレイアウト
        ScrollView scrollView = (ScrollView)refreshLayout.findViewById(R.id.scrollView1);
        stampLayout = (LinearLayout)scrollView.findViewById(R.id.stamp_linear);

        // ------------------------------------------------------------------
        // スタンプ台紙
        // ------------------------------------------------------------------

        layoutMode = rootActivity.userInfo.getStampLayout();
        // An empty or null mode is treated as "regular" for the card image and topOffset.
        String currentLayout = rootActivity.userInfo.getStampLayout();
        if (currentLayout == null || currentLayout.isEmpty() || currentLayout.length() == 0)
            currentLayout = "regular";

        String cardImagePath = rootActivity.stampList.getLayoutImage(currentLayout);

        {
            // Display width in pixels; older releases read it with getWidth, newer ones with
            // getSize.
            Display disp = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int width = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                width = disp.getWidth();
            } else {
                Point size = new Point();
                disp.getSize(size);
                width = size.x;
            }

            screenWidthPx = (float) width;
        }

        File f = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + cardImagePath);
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());

        // The card bitmap is scaled by the app scale alone, not by imageScale.
        if(rootActivity.getScale() != 1.0f) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * rootActivity.getScale(), bmp.getHeight() * rootActivity.getScale());
        }

        int bmpHeight = bmp.getHeight();
        BitmapDrawable background = new BitmapDrawable(getResources(), bmp);

        float ratio = rootActivity.getWidthRatio() * rootActivity.getScale();

        // Reusing the frame keeps any stamp views already in it, which run then skips when
        // redrawing.
        if(stampFrame == null) {
            stampFrame = new FrameLayout(getActivity());
        }

        stampFrame.setBackground(background);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        // Spacing is a fraction of the display width; a 1080 px wide display gives a 27 px top
        // margin.
        int pixels = (int)(rootActivity.getDisplayWidth() * 0.025);
        lparam.topMargin = pixels;
        stampFrame.setLayoutParams(lparam);

        // スタンプ数を表示する場合
        if(rootActivity.showStampNumber) {
            // Removes the old member number view first so repeated builds keep only one.
            if (stampNumberView != null)
                stampFrame.removeView(stampNumberView);
            stampNumberView = new TextView(getActivity());
            // Zero-padded to seven digits, so member number 123 shows as "0000123".
            String memberNumberText = String.format("%1$07d", rootActivity.userInfo.getMemberNumber());
            stampNumberView.setText(memberNumberText);

            stampNumberView.setTextColor(Color.BLACK);
            stampNumberView.setTextSize(16.0f * rootActivity.getScale() / rootActivity.fontScale);
            FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fparam.gravity = Gravity.TOP;
            // Fixed card position scaled like the stamp grid, so the number stays on the same spot
            // of the card image at any width.
            fparam.leftMargin = (int)(530.0 * ratio);
            fparam.topMargin = (int)(27.0f * ratio);
            stampNumberView.setLayoutParams(fparam);
            stampFrame.addView(stampNumberView);

            // The view is still added but takes no space when hiding is requested.
            if (rootActivity.hideStampNumber)
                stampNumberView.setVisibility(View.GONE);
        }
        stampLayout.addView(stampFrame);

        // スタンプ取得状況の表示
        countLayout = new LinearLayout(getActivity());
        countLayout.setOrientation(LinearLayout.HORIZONTAL);
        countLayout.setBackgroundResource(R.drawable.frame_border_stamp_black);
        LinearLayout.LayoutParams lparam_count = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) (rootActivity.getDisplayWidth() * 0.1));
        lparam_count.gravity = Gravity.END;
        pixels = (int)(rootActivity.getDisplayWidth() * 0.025);
        lparam_count.rightMargin = pixels;
        lparam_count.topMargin = (int)(10.0f * rootActivity.getScale());
        countLayout.setLayoutParams(lparam_count);


        TextView labelCount = new TextView(getContext());
        LinearLayout.LayoutParams lparam_label = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pixels = (int)(rootActivity.getDisplayWidth() * 0.02);
        lparam_label.leftMargin = pixels;
        lparam_label.gravity = Gravity.CENTER;
        labelCount.setLayoutParams(lparam_label);
        labelCount.setTextSize(14.0f * rootActivity.getScale() / rootActivity.fontScale);
        labelCount.setTypeface(Typeface.DEFAULT_BOLD);
        labelCount.setTextColor(Color.rgb(255, 255, 255));
        labelCount.setText(getResources().getString(R.string.stamp_count_text) + "  ");
        countLayout.addView(labelCount);


        countText = new TextView(getActivity());
        countText.setTextSize(18.0f * rootActivity.getScale() / rootActivity.fontScale);
        countText.setTypeface(Typeface.DEFAULT_BOLD);
        countText.setTextColor(Color.rgb(255, 255, 255));
        countText.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lparamCount = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pixels = (int)(rootActivity.getDisplayWidth() * 0.02);
        lparamCount.rightMargin = pixels;
        lparamCount.gravity = Gravity.CENTER;
        countText.setLayoutParams(lparamCount);
        countLayout.addView(countText);
        stampLayout.addView(countLayout);
        // Needs countText, which was created just above.
        updateCountText();

        // QRコードボタンを配置
        if (rootActivity.appConfig.isQrCodeEnabled() && rootActivity.appConfig.isQrButtonEnabled()) {
            qrButton = new ImageView(getActivity());

            File qrImageFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "qr/qrcode_reader_btn.png");
            Bitmap qrBitmap = BitmapFactory.decodeFile(qrImageFile.getAbsolutePath());
            if (rootActivity.getScale() != 1.0f) {
                qrBitmap = BitmapScaler.scale(qrBitmap, qrBitmap.getWidth() * rootActivity.getScale(), qrBitmap.getHeight() * rootActivity.getScale());
            }

            qrButton.setImageBitmap(qrBitmap);
            qrButton.setBackground(null);
            qrButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // クリック時
            qrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // QR画面へ
                    fragmentListener.navigate(fragmentTag, "move_qrcode", null);
                }
            });

            LinearLayout.LayoutParams qrLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            qrLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
            qrLayoutParam.leftMargin = (int) (30.0f * rootActivity.getScale());
            qrLayoutParam.rightMargin = (int) (30.0f * rootActivity.getScale());
            qrLayoutParam.topMargin = (int) (35.0f * rootActivity.getScale());
            qrButton.setLayoutParams(qrLayoutParam);

            stampLayout.addView(qrButton);
        }

        // NFCボタンを配置
        if (rootActivity.appConfig.isNfcButtonEnabled()) {
            // The NFC button's top margin below depends on whether the QR button sits above it.
            nfcButton = new ImageView(getActivity());

            File nfcImageFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "nfc/nfc_stamp_btn.png");
            Bitmap nfcBitmap = BitmapFactory.decodeFile(nfcImageFile.getAbsolutePath());
            if (rootActivity.getScale() != 1.0f) {
                nfcBitmap = BitmapScaler.scale(nfcBitmap, nfcBitmap.getWidth() * rootActivity.getScale(), nfcBitmap.getHeight() * rootActivity.getScale());
            }

            nfcButton.setImageBitmap(nfcBitmap);
            nfcButton.setBackground(null);
            nfcButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // クリック時
            nfcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NFC読み取りダイアログを表示
                    rootActivity.navigate(fragmentTag, "open_nfc_dialog", null);
                }
            });

            LinearLayout.LayoutParams nfcLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            nfcLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
            nfcLayoutParam.leftMargin = (int) (30.0f * rootActivity.getScale());
            nfcLayoutParam.rightMargin = (int) (30.0f * rootActivity.getScale());

            // QRコードボタンとの距離を20
            nfcLayoutParam.topMargin = (int) (rootActivity.appConfig.isQrCodeEnabled() && rootActivity.appConfig.isQrButtonEnabled() ? 20.0f * rootActivity.getScale() : 35.0f * rootActivity.getScale());
            nfcButton.setLayoutParams(nfcLayoutParam);

            stampLayout.addView(nfcButton);
        }

        // 説明画像表示
        File explainFile;
        // The rank-up variant of the explanation image is chosen by the app config.
        if(rootActivity.appConfig.isRankUp())
            explainFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_explain_rankup.png");
        else
            explainFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_explain.png");
        Bitmap explainBitmap = BitmapFactory.decodeFile(explainFile.getAbsolutePath());

        if(rootActivity.getScale() != 1.0f) {
            explainBitmap = BitmapScaler.scale(explainBitmap, explainBitmap.getWidth() * rootActivity.getScale(), explainBitmap.getHeight() * rootActivity.getScale());
        }
        explainImage = new ImageView(getActivity());

        explainImage.setImageBitmap(explainBitmap);

        LinearLayout.LayoutParams layoutParamsEx = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsEx.topMargin = (int) (30 * rootActivity.getScale());
        explainImage.setLayoutParams(layoutParamsEx);
        stampLayout.addView(explainImage);

        // 説明がテキストの時
        int framePadding = (int)(rootActivity.getDisplayWidth() * 0.036);
        // Reused across builds, so changeLayout and run can update its text later.
        if(explainText == null) {
            explainText = new TextView(getActivity());
        }
        explainText.setBackgroundResource(R.drawable.stamp_explain);
        explainText.setText(rootActivity.stampList.getExplainText(rootActivity.userInfo.getStampLayout()));
        explainText.setTextColor(Color.RED);
        explainText.setTextSize(16.0f * rootActivity.getScale());
        // setPadding(left, top, right, bottom)
        explainText.setPadding(framePadding, framePadding, framePadding, framePadding);
        LinearLayout.LayoutParams lparamExText = new LinearLayout.LayoutParams(
                (int)(rootActivity.getDisplayWidth() * 0.901),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparamExText.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lparamExText.topMargin = (int)(rootActivity.getDisplayWidth() * 0.07);
        lparamExText.leftMargin = (int) (30.0f * rootActivity.getScale());
        lparamExText.rightMargin = (int) (30.0f * rootActivity.getScale());
        // Large bottom margin keeps the text clear of the screen bottom when scrolled fully down.
        lparamExText.bottomMargin = (int) (230.0f * rootActivity.getScale());
        explainText.setLayoutParams(lparamExText);
        stampLayout.addView(explainText);

        // スタンプ台紙の位置の調整(regular以外の場合)
        if (currentLayout == null || currentLayout.length() == 0 || currentLayout.equals("regular"))
            topOffset = 0.0f;
        else
            topOffset = (int)(rootActivity.getDisplayWidth() * 0.092);

        // SwipeRefreshLayout
        // くるくる のON/OFF
        refreshLayout.setEnabled(false);
        // Pull-to-refresh starts disabled; the drawing code turns it on once no completion
        // animation is pending.
        refreshLayout.setRefreshing(false);

        // くるくる を動かした時のリスナー
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // After a 2 s delay the page is cleared, a STAMP_REQUEST is sent for this member,
                // and a new run thread rebuilds the page 800 ms later; run also stops the refresh
                // spinner.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearStamps();
                        String params = "users_id=" + rootActivity.userInfo.getMemberNumber();
                        rootActivity.apiClient.request("STAMP_REQUEST", rootActivity, params, null);
                        rootActivity.setCurrentScreen("stamp");

                        new Thread(StampFragment.this).start();
                    }
                }, 2000);
            }
        });

    }

    /**
     * Called with the downloaded bitmap and the key given to stampFetcher.load. It caches the
     * image under the code that drawStamp looks up, scales it like drawStamp does and hands it to
     * updateStampImage.
     */
    @Override
    public void onImageLoaded(Bitmap bmp, String stampId) {

        // The key "maintenance" leaves the screen instead of drawing anything.
        if (stampId.equals("maintenance")) {
            rootActivity.navigate(fragmentTag, "maintenance", null);
            return;
        }

        // 画像が届く前に画面を離れた
        if (getActivity() == null)
            return;

        // A failed download shows the default image but caches nothing, while its id stays in
        // requestedIds.
        if (bmp == null)
            bmp = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png").getAbsolutePath());
        else {
            // StampPlus and QR keys are cached as they are; any other key is a beacon suffix and
            // gets "beacon." back in front, so "007" is stored as "beacon.007".
            if (stampId.equals("StampPlus") || stampId.startsWith("qr,") || stampId.startsWith("QR")) {
                ImageCache.put(getActivity(), stampId, bmp);
            } else
                ImageCache.put(getActivity(), "beacon." + stampId, bmp);
        }

        // Same resize as drawStamp, so downloaded stamps match the size of locally drawn ones.
        if (rootActivity.getScale() != 1.0f || imageScale != 1.0) {
            Bitmap orig = bmp;
            Bitmap refBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "stamp/stamp_nomal.png").getAbsolutePath());
            bmp = BitmapScaler.scale(orig, refBitmap.getWidth() * rootActivity.getScale() * imageScale, refBitmap.getHeight() * rootActivity.getScale() * imageScale);
        }

        updateStampImage(bmp, stampId);
    }

    /**
     * NEC_SDKオーソライズCB
     **/
    @Override
    public void onNecAuthorized(String result, boolean stamp) {

        // These reads need getActivity to be non-null when the callback arrives.
        String errorTitle = getActivity().getString(R.string.dialog_error_title);
        String errorMessage = getActivity().getString(R.string.dialog_necstamp_authorize_error);
        String okLabel = getActivity().getString(R.string.dialog_button_ok);

        // While the stamp library is not ready, any result only shows the initializing dialog.
        if (!necReady) {

            BitmapScaler.showDialog(getActivity(), getActivity().getString(R.string.dialog_confirm_title), getActivity().getString(R.string.dialog_necstamp_initializing), okLabel);
            return;
        }

        // "A001", "A002" and any other result that is not "0000" all show the same authorize
        // error; only "0000" goes on to navigate.
        if (result.equals("A001")) {

            BitmapScaler.showDialog(getActivity(), errorTitle, errorMessage, okLabel);
            return;
        }

        if (result.equals("A002")) {

            BitmapScaler.showDialog(getActivity(), errorTitle, errorMessage, okLabel);
            return;
        }

        if (!result.equals("0000")) {

            BitmapScaler.showDialog(getActivity(), errorTitle, errorMessage, okLabel);
            return;
        }

        // 取得CB通知
        // 画面リロード
        Bundle bundle = new Bundle();
        // The stamp flag is passed under "RESULT" to whoever handles "nec_stamp_add".
        bundle.putBoolean("RESULT", stamp);
        fragmentListener.navigate(fragmentTag, "nec_stamp_add", bundle);

    }

    /**
     * スタンプを表示(遷移時のみ)
     **/
    public void refreshStamps(boolean needsReset) {
        String currentLayout;
        // An empty or null stored mode is treated as "regular".
        if (rootActivity.userInfo.getStampLayout() != null && rootActivity.userInfo.getStampLayout().length() != 0)
            currentLayout = rootActivity.userInfo.getStampLayout();
        else
            currentLayout = "regular";
        refreshStampsForMode(needsReset, currentLayout);
    }

    /**
     * Brings the card up to date for currentLayout and draws only stamps owned since the last
     * draw, unless needsReset restarts from cell 0. Returns early before buildLayout has run,
     * because buildLayout itself is followed by run's full draw.
     */
    public void refreshStampsForMode(boolean needsReset, String currentLayout) {
        boolean requestsAnimation = false;

        // 台紙を作る前（作るときに所持スタンプを全て描く）
        if (layoutMode == null)
            return;

        // Pull-to-refresh stays off while new stamps are drawn and animate.
        if (refreshLayout != null)
            refreshLayout.setEnabled(false);


        // A mode change swaps geometry, card image and explanation through changeLayout; otherwise
        // only the count text is refreshed.
        if (!layoutMode.equals(currentLayout)) {
            layoutMode = currentLayout;
            changeLayout(currentLayout);
        } else
            updateCountText();

        // 所持スタンプ数を取得
        int purchaseStampNum = rootActivity.stampList.getStampCount();

        int readStampCount = rootActivity.userInfo.getReadStampCount();
        // With lastStampCount 3 and five owned stamps, a call without reset draws only cells 3 and
        // 4.
        int startStamp = !needsReset ? lastStampCount : 0;

        // スタンプ画像の表示
        // 所持スタンプ数がマスの数を越えるまで
        for (int i = startStamp; i < purchaseStampNum && i < stampCount; i++) {
            // Only the last drawn cell's result remains, which is the one that can be the layout's
            // final cell.
            requestsAnimation = drawStamp(i, true);
        }

        // Any gap between owned and read stamps sends "unread_stamp_update".
        boolean allStampsRead = (purchaseStampNum == readStampCount);
        if (!allStampsRead)
            fragmentListener.navigate(fragmentTag, "unread_stamp_update", null);

        // Remembered so the next call without reset starts after the stamps drawn now.
        lastStampCount = purchaseStampNum;

        // When the final cell is animating, pull-to-refresh stays off.
        if (!requestsAnimation)
            if (refreshLayout != null)
                refreshLayout.setEnabled(true);
    }

    /**
     * Looks up each cell's image and name views by tag anywhere in rootLayout and asks stampLayout
     * to remove them. The name view is removed only when the image view was found.
     */
    public void removeStampViews() {
        for (int i = 0; i < stampCount; i++) {
            ImageView stampImage = (ImageView)rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
            TextView stampName = (TextView)rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
            if (stampImage != null) {
                stampLayout.removeView(stampImage);
                stampLayout.removeView(stampName);
            }
        }
    }

    /**
     * Switches geometry, card background, explanation text and topOffset to another mode. Existing
     * stamp views and the count text are left as they are.
     */
    public void changeLayout(String currentLayout) {
        loadLayout(currentLayout);

        String cardImagePath = rootActivity.stampList.getLayoutImage(currentLayout);
        // The card image for the new mode comes from the stamp list and is scaled like in
        // buildLayout.
        Bitmap bmp = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + cardImagePath).getAbsolutePath());

        if(rootActivity.getScale() != 1.0f) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * rootActivity.getScale(), bmp.getHeight() * rootActivity.getScale());
        }

        int bmpHeight = bmp.getHeight();
        BitmapDrawable background = new BitmapDrawable(getResources(), bmp);

        // Needs stampFrame and explainText from a previous buildLayout.
        stampFrame.setBackground(background);

        explainText.setText(rootActivity.stampList.getExplainText(currentLayout));

        // スタンプ台紙の位置の調整(regular以外の場合)
        if (currentLayout == null || currentLayout.length() == 0 || currentLayout.equals("regular"))
            topOffset = 0;
        else
            topOffset = (int)(rootActivity.getDisplayWidth() * 0.093);
    }

    /**
     * NEC_SDK初期化CB
     **/
    @Override
    public void onNecInitResult(boolean success) {

        // Replaces the value from initialize with the library's reported outcome.
        necReady = success;

        // On failure the same message is used for both title and body of the dialog.
        if (!necReady) {
            String necInitErrorString = getActivity().getString(R.string.dialog_necstamp_init_error);
            BitmapScaler.showDialog(getActivity(), necInitErrorString, necInitErrorString, getActivity().getString(R.string.dialog_button_ok));
        }
    }

    /**
     * スタンプの数のテキストを変更
     **/
    public void updateCountText() {

        // Needs countText, which buildLayout creates; the text itself comes from the activity's
        // stamp status.
        String strStampCount = rootActivity.stampStatus.getCountText();
        countText.setText(strStampCount);
    }

    /**
     * NFCタグ読み取りコールバック
     **/
    @Override
    public void onNfcRead(String text) {

        // The tag text is turned into a QR code id by QrCodeHelper and passed under "QRCODE_ID",
        // with "NFCStamp" as the sender tag.
        Bundle bundle = new Bundle();
        bundle.putString("QRCODE_ID", QrCodeHelper.toQrCodeId(getActivity(), text));
        // Progress is shown before navigating and is not hidden here.
        rootActivity.showProgress(true);
        fragmentListener.navigate("NFCStamp", "nfc_stamp", bundle);
    }

    /**
     * NFCダイアログを表示
     **/
    public void showNfcDialog() {

        // Without a fragment manager (fragment detached) no dialog is shown.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Any dialog already tagged "NFCDialog" is removed in the same transaction, so only
            // one is on screen; the back stack entry lets Back undo the transaction.
            Fragment prev = fragmentManager.findFragmentByTag("NFCDialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);

            nfcDialog.showDialog(transaction);
        }
    }

    /**
     * NFC設定画面起動ダイアログ表示
     **/
    @Override
    public void showNfcSettingsDialog() {

        // Closes the NFC dialog before showing the settings prompt so the two do not stack.
        if (nfcDialog != null) {
            nfcDialog.dismiss();
        }

        String title = getResources().getString(R.string.dialog_open_setting_title);
        String message = getResources().getString(R.string.dialog_open_setting_message);
        String positiveLabel = getResources().getString(R.string.dialog_open_setting_button_1);
        String negativeLabel = getResources().getString(R.string.dialog_open_setting_button_2);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);

                // The request code 4951 is matched in onActivityResult, which checks NFC again
                // when the user returns from settings.
                startActivityForResult(intent, 4951);
            }
        });
        // A null listener means the negative button only closes the dialog.
        alertDialog.setNegativeButton(negativeLabel, null);
        alertDialog.create().show();
    }

    /**
     * NFC非対応ダイアログ表示
     **/
    @Override
    public void showNfcNotSupportedDialog() {

        // Closes the NFC dialog before showing the unsupported notice.
        if (nfcDialog != null) {
            nfcDialog.dismiss();
        }

        String title = getResources().getString(R.string.dialog_notify_not_nfc_title);
        String message = getResources().getString(R.string.dialog_notify_not_nfc_message);
        // Reuses the settings dialog's positive label; the button only closes the dialog.
        String positiveLabel = getResources().getString(R.string.dialog_open_setting_button_1);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(positiveLabel, null);
        alertDialog.create().show();
    }

    /**
     * Removes every child of stampLayout, including stampFrame, the count box, the buttons and the
     * explanation views. stampFrame keeps its own stamp views, so they return when buildLayout
     * adds the frame again.
     */
    public void clearStamps() {
        if (stampLayout != null) {
            stampLayout.removeAllViews();
        }
    }

    /**
     * Empties the card frame of all stamp views and puts back only the member number view, if one
     * exists.
     */
    public void resetStampFrame() {
        if (stampFrame != null) {
            stampFrame.removeAllViews();
            if (stampNumberView != null)
                stampFrame.addView(stampNumberView);
        }
    }

    /**
     * onActivityResult
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the NFC settings request code is handled; any other code goes straight to the
        // superclass.
        switch(requestCode) {
            case 4951:
                // NFC設定に遷移した場合の処理

                final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
                // getDefaultAdapter returns null on devices without NFC, which counts as disabled
                // here.
                if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                    Toast.makeText(getActivity(), "NFC was enabled", Toast.LENGTH_SHORT).show();

                    // 500ms待ってからダイアログを表示する
                    Handler handler = new Handler();
                    // The NFC dialog reopens 500 ms after returning with NFC on.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootActivity.navigate(fragmentTag, "open_nfc_dialog", null);
                        }
                    }, 500);

                } else {
                    Toast.makeText(getActivity(), "NFC was disabled", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Used as the sender tag in every navigate call from this fragment.
        fragmentTag = "StampFragment";
        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // The loader reports to this fragment, so each download ends in onImageLoaded.
        stampFetcher = new ImageLoader(getActivity());
        stampFetcher.setListener(StampFragment.this);

        screenSize = (int)rootActivity.getDisplayWidth();

        // Created once per fragment instance and reused by showNfcDialog.
        nfcDialog = NfcDialog.newInstance(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained rootLayout is detached from its old parent because a view can be attached to
        // only one parent at a time.
        if(rootLayout != null) {
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
        }
        else if(savedInstanceState == null) {

            // Inflated without a parent; the container is not used.
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, null);

            // The wood background is read from the downloaded image directory rather than from
            // resources.
            Drawable background = Drawable.createFromPath(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "common/bg_wood.png").getAbsolutePath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rootLayout.setBackgroundDrawable(background);
            } else {
                rootLayout.setBackground(background);
            }
            // Geometry is loaded before run draws stamps.
            loadCurrentLayout();

            necView = (NECStampView) rootLayout.findViewById(R.id.necView);
            necView.setNecEnabled(rootActivity.appConfig.isNecStampEnabled());

            // Stamp library setup happens only when enabled in the app config.
            if (rootActivity.appConfig.isNecStampEnabled()) {

                // NECスタンプライブラリ初期化
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                necView.init(metrics);
                necView.enableMultiTouch(false);
                necView.applyStampingEffect(true);
                necView.ignoreMultitouchZoomAction(false);

                // A false result keeps onNecAuthorized showing the initializing dialog until
                // onNecInitResult reports success.
                necReady = necView.initialize(getActivity(), this);
            }


        }

        // Every view creation starts the delayed rebuild, including when rootLayout is reused.
        new Thread(this).start();
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Stops the library's auto-retry only when initialization has not yet succeeded.
        if (!echossReady)
            EchossManager.stopEchossLibAutoRetry();

        super.onPause();
        if(rootActivity != null) {
            // Tells the activity that the stamp screen is no longer in front.
            rootActivity.stampScreenActive = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header set-up below runs only while the activity reference exists.
        if(rootActivity != null) {
            rootActivity.updateHeader();
            rootActivity.stampScreenActive = true;
            rootActivity.setCurrentScreen("stamp");
            rootActivity.currentScreen = 2;
            if(rootActivity.headerBar != null) {

                // A negative button type falls back to type 0 on the left and type 2 on the right.
                if(leftButtonType >= 0) {
                    rootActivity.headerBar.setButtonAction(leftButtonType,0);
                    rootActivity.headerBar.setButtonImage(leftButtonType,0);
                }
                else {
                    rootActivity.headerBar.setButtonAction(0, 0);
                    rootActivity.headerBar.setButtonImage(0, 0);
                }
                if(rightButtonType >= 0) {
                    rootActivity.headerBar.setButtonAction(rightButtonType,1);
                    rootActivity.headerBar.setButtonImage(rightButtonType,1);
                }
                else {
                    rootActivity.headerBar.setButtonAction(2, 1);
                    rootActivity.headerBar.setButtonImage(2, 1);
                }
            }
            if (rootActivity.headerBar != null) {
                // The header title is set only when a header bar exists.
                rootActivity.setHeaderTitle("STAMP,", null);
                rootActivity.setHeaderMenuVisible(true);
            }

            // NECスタンプライブラリ初期化
            if (rootActivity.appConfig.isNecStampEnabled()) {

                // From Android 6 on, READ_PHONE_STATE must be granted before initEchoss runs; each
                // branch that requests it returns, so initialization waits for a later onResume
                // after the grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // permissionチェック処理

                    String[] permissions = new String[] { Manifest.permission.READ_PHONE_STATE };

                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) { // Permission未許可

                        // When no rationale is needed the request is sent only once per start;
                        // when a rationale is needed it is sent on every resume.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                            // 説明不要の場合はonStart以降一度だけリクエストする
                            if (permissionAsked)
                                return;
                            permissionAsked = true;
                        }

                        // 1002 is the request code passed with the permission request.
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
                        return;
                    }
                }

                // Reached only when the permission is already granted or the release does not need
                // runtime permissions.
                initEchoss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Allows one fresh permission request per start of the fragment.
        permissionAsked = false;
    }

    /**
     * Waits 800 ms off the main thread, then rebuilds the page on the main looper. An interrupted
     * wait, or a screen left meanwhile, skips the rebuild.
     */
    @Override
    public void run() {
        // Only exceptions from the sleep and the post are caught here; the posted code runs later
        // on the main thread, outside this try.
        try {
            Thread.sleep(800);
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) { // 表示の前に画面を離れた
                        // Still hides the progress indicator when the screen has been left.
                        rootActivity.showProgress(false);
                        return;
                    }
                    if (refreshLayout != null)
                        refreshLayout.setEnabled(false);
                    rootActivity.showProgress(false);
                    // Clear first, then build, because buildLayout adds its views without removing
                    // old ones.
                    clearStamps();
                    buildLayout();
                    // When explainText or stampFrame is null after building, the page is built
                    // once more, the current mode is applied with changeLayout and tagged stamp
                    // views are removed.
                    if(explainText != null && stampFrame != null) {
                        explainText.setText(rootActivity.stampList.getExplainText(rootActivity.userInfo.getStampLayout()));
                    } else {
                        buildLayout();
                        layoutMode = rootActivity.userInfo.getStampLayout();
                        changeLayout(rootActivity.userInfo.getStampLayout());
                        removeStampViews();
                    }
                    updateCountText();

                    // 自身をGAトラック
                    rootActivity.showProgress(false);
                    // The screen name for tracking is read from string resources.
                    if (getActivity() != null && getActivity().getString(R.string.ga_stamp) != null)
                        rootActivity.trackScreen(getActivity().getString(R.string.ga_stamp));

                    int purchaseStampNum = rootActivity.stampList.getStampCount();
                    // Set before drawing so a later refreshStampsForMode draws only stamps added
                    // after this point.
                    lastStampCount = purchaseStampNum;

                    int readStampCount = rootActivity.userInfo.getReadStampCount();
                    boolean requestsAnimation = false;
                    for (int i = 0; i < purchaseStampNum; i++) {

                        // スタンプ画像
                        ImageView stampImage = (ImageView)rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        // Cells whose view survived in the reused stampFrame are skipped, so a
                        // rebuild does not add duplicates.
                        if (stampImage != null)
                            continue;

                        // まだ表示していないスタンプのみ描画
                        if(i >= stampCount) break;
                        // The final cell and unread cells animate; with five owned stamps, three
                        // read and 25 cells, cells 3 and 4 animate and cells 0 to 2 appear still.
                        requestsAnimation = (i == stampCount - 1 || i >= readStampCount) ? drawStamp(i, true)
                                : drawStamp(i, false);
                    }

                    // Any gap between owned and read stamps sends "unread_stamp_update", the same
                    // as refreshStampsForMode.
                    boolean allStampsRead = (purchaseStampNum == readStampCount);
                    if (!allStampsRead)
                        fragmentListener.navigate(fragmentTag, "unread_stamp_update", null);

                    if (!requestsAnimation)
                        if (refreshLayout != null)
                            refreshLayout.setEnabled(true);

                    // Stops the spinner left running by a pull-to-refresh, whose handler started
                    // this thread.
                    if (refreshLayout != null)
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);

                    // Shows the header menu again after the rebuild, when a header bar exists.
                    if (rootActivity != null)
                        if (rootActivity.headerBar != null)
                            rootActivity.setHeaderMenuVisible(true);
                }
            });
        } catch(Exception e) {

        }
    }


}
