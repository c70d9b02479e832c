/*
 * Shows the member point card screen: a rank-specific card image with the point balance, a barcode
 * of the stored member ID, two image buttons and a note. onCreate stores the activity, resources
 * and barcode type and shows a progress indicator. onCreateView inflates the root layout and
 * starts a thread that runs run(), which waits 400 ms and posts buildPointCard to the main thread;
 * that method adds every view to point_card_linear, and the posted task then hides the progress
 * indicator. Tapping the barcode opens BarcodeDialogFragment, while the buttons navigate through
 * the fragment listener or the activity. onResume resets the activity's header, footer and coupon
 * state.
 */
package jp.gartador.printemps.fragment.membercard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.fragment.barcode.BarcodeDialogFragment;
import jp.gartador.printemps.preference.AppPreferences;

// 会員証画面
public class MemberPointCardFragment extends BaseFragment implements Runnable {

    /**
     * Root view inflated once in onCreateView, searched by buildPointCard, and set to null in
     * onDestroy.
     */
    RelativeLayout layout;          // RelativeLayout
    RootActivityImpl activity;      // RootActivityImpl
    Resources resources;            // Resources
    /**
     * Read from the app config in onCreate and switched on in buildPointCard; it must be non-null
     * there, since a switch on a null String throws NullPointerException.
     */
    String barcodeType;             // バーコード形式

    // バーコードダイアログ
    BarcodeDialogFragment barcodeDialog;

    // バーコード生成
    private Bitmap encodeBarcode(String target, BarcodeFormat format, int Width, int Height) throws WriterException {
        // ターゲットがnullなら終了
        if (target == null) {
            // A null target gives a null bitmap; the caller's CODE_128 retry then also returns
            // null, and the image view gets no image.
            return null;
        }

        // エンコード判定（日本語を含むときはUTF-8になる）
        String encoding = findEncodingCharset(target);
        // hints stays null when every character is at most 0xFF, so the writer uses its own
        // default character set.
        Map<EncodeHintType, Object> hints = null;

        // エンコードがnullでない場合にマップに格納
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // For example, a target that contains any kanji gets the hint "UTF-8".
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix;
        try {
            // ZXing writers reject content that does not fit the format (for example non-digits
            // for EAN_13) with IllegalArgumentException, which becomes null here so the caller can
            // retry; a WriterException is not caught and propagates.
            matrix = writer.encode(target, format, Width, Height, hints);
        } catch (IllegalArgumentException iae) {

            // エラー時はnullを返す
            return null;
        }

        // Bitmapを確保してセット
        int bmWidth = matrix.getWidth();
        // The bitmap takes the matrix's own size, which can differ from the requested Width and
        // Height.
        int bmHeight = matrix.getHeight();
        // One ARGB int per pixel, width times height in total.
        int[] pixels = new int[bmWidth * bmHeight];
        // This loop walks by row; y is the row and x the column. Row-major order matches
        // setPixels with a stride of bmWidth, and set modules become opaque black on opaque white.
        for (int y = 0; y < bmHeight; y++) {
            int offset = y * bmWidth;
            for (int x = 0; x < bmWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // 画像を生成して画像データを返す
        Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
        // An offset of 0 and a stride of bmWidth match the row-major filling of pixels above.
        bitmap.setPixels(pixels, 0, bmWidth, 0, 0, bmWidth, bmHeight);
        return bitmap;
    }

    // エンコード判定(日本語を含むときはUTF-8判定になる)
    private static String findEncodingCharset(CharSequence contents) {
        // Returns on the first character above 0xFF, so the rest of the string is not scanned.
        for (int ii = 0; ii < contents.length(); ii++) {

            // unicodeテーブルの255より大きいコードを判定
            if (contents.charAt(ii) > 0xFF) {
                // Characters above 0xFF do not fit in a single Latin-1 byte, so a multi-byte
                // charset is requested.
                return "UTF-8";
            }
        }

        // ここではnullはデフォルトになる（デフォルトリーダーに任せる）
        return null;
    }

    //CODABAR用の正規化処理
    private String normalizeCode(String target) {

        //先頭と最後に A ～ D の記号がないとエラーになるので保証する
        Pattern pattern = Pattern.compile("^[A-D]$");

        //最後1文字
        String last1str = target.substring(target.length() - 1);
        // target must be non-empty, since substring(length - 1) throws on an empty string; e.g.
        // "12345" ends in "5", so it becomes "12345A".
        if (!pattern.matcher(last1str).matches()) {
            target = target + "A";
        }
        //先頭1文字
        String top1str = target.substring(0, 1);
        // The first character is checked after the suffix is added, so "12345A" becomes "A12345A",
        // a single "5" becomes "A5A", and "B123C" is returned unchanged.
        if (!pattern.matcher(top1str).matches()) {
            target = "A" + target;
        }
        return target;
    }

    //   /■-------------------------------------------------------------
    //  /　会員カード生成
    //  /-------------------------------------------------------------
    //  カードの種類ごとに背景変更
    public void buildPointCard() {

        // スクロールの大本
        ScrollView layout_scrollView = (ScrollView)layout.findViewById(R.id.scrollView1);

        // スクロールの大本に追加するlayout
        LinearLayout layout_main = (LinearLayout)layout_scrollView.findViewById(R.id.point_card_linear);

        // カードのlayout
        FrameLayout layout_card = new FrameLayout(getActivity());
        // This light blue fills the card strip around the card image.
        layout_card.setBackgroundColor(Color.rgb(219, 234, 241));
        // The strip height is 70% of the display width, e.g. 756 px on a 1080 px wide display.
        LinearLayout.LayoutParams layout_card_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.getDisplayWidth() * 0.7));
        layout_card_params.gravity = Gravity.TOP;
        layout_card.setLayoutParams(layout_card_params);

        //----------------------------------------------------
        // カード画像取得
        //----------------------------------------------------
        String rankCode = RootActivityImpl.userInfo.getRankCode();
        // The regular image is the default for any rank code other than "2" through "6"; rankCode
        // must be non-null because equals is called on it.
        String imgPath = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "hakuju/point_card_regular.png";
        if(rankCode.equals("2")) {
            imgPath = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "hakuju/point_card_family.png";
        } else if(rankCode.equals("3")) {
            imgPath = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "hakuju/point_card_silver.png";
        } else if(rankCode.equals("4")) {
            imgPath = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "hakuju/point_card_gold.png";
        } else if(rankCode.equals("5")) {
            imgPath = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "hakuju/point_card_platinum.png";
        } else if(rankCode.equals("6")) {
            imgPath = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "hakuju/point_card_diamond.png";
        }

        // Decoded from a file under the app's image path; the scaling below reads its width and
        // height.
        Bitmap image   = BitmapFactory.decodeFile(new File(imgPath).getAbsolutePath());
        Bitmap cardImage;

        // cardImage always holds the bitmap that is shown: the scaled copy, or the original when the
        // scale is 1.0.
        if (activity.getScale() != 1.0f) {
            // Both sides are multiplied by the scale, e.g. 800x500 at scale 1.35 becomes 1080x675.
            cardImage = BitmapScaler.scale(image, image.getWidth() * activity.getScale(), image.getHeight() * activity.getScale());
        } else {
            cardImage = image;
        }
        // Passing the resources lets the drawable take the display density.
        BitmapDrawable card_drawable = new BitmapDrawable(getResources(), cardImage);

        //----------------------------------------------------
        // 背景画像のlayout
        //----------------------------------------------------
        FrameLayout layout_image = new FrameLayout(getActivity());
        // With WRAP_CONTENT, the frame's size comes from this background drawable's intrinsic
        // size, i.e. the card image's size, so the point text is placed relative to the card
        // image.
        layout_image.setBackground(card_drawable);
        FrameLayout.LayoutParams layout_image_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout_image_params.gravity = Gravity.CENTER;
        layout_image.setLayoutParams(layout_image_params);

        //----------------------------------------------------
        // ポイント数
        //----------------------------------------------------
        String result = String.format("%,d", RootActivityImpl.userInfo.getPoint());
        // "%,d" adds grouping separators for the default locale, e.g. 12345 points shows as
        // "12,345".
        TextView point_view = new TextView(getActivity());
        point_view.setText(result);
        // Text size is 50 sp times the activity scale, e.g. 67.5 sp at scale 1.35.
        point_view.setTextSize(50 * activity.getScale());
        point_view.setTextColor(Color.rgb(34, 34, 34));
        point_view.setTypeface(Typeface.DEFAULT_BOLD);
        point_view.setMaxLines(1);
        // Only the rank "6" card (point_card_diamond.png) shows white text; every other rank keeps
        // the dark gray set above.
        if(rankCode.equals("6")) {
            point_view.setTextColor(Color.WHITE);
        }
        FrameLayout.LayoutParams point_view_params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        point_view_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Margins scale with display width: on a 1080 px display the text sits 151 px from the
        // right edge and 54 px from the bottom.
        point_view_params.rightMargin = (int) (activity.getDisplayWidth() * 0.14);
        point_view_params.bottomMargin = (int) (activity.getDisplayWidth() * 0.05);
        point_view.setLayoutParams(point_view_params);

        // 会員カードに追加
        layout_image.addView(point_view);
        // The order of the addView calls on layout_main sets the on-screen order: card, border,
        // barcode, border, history button, settings button, note.
        layout_card.addView(layout_image);

        // カードを大本に追加
        layout_main.addView(layout_card);

        //----------------------------------------------------
        // 区切り線
        //----------------------------------------------------
        FrameLayout barcode_border = new FrameLayout(getActivity());
        FrameLayout.LayoutParams barcode_border_params =
                new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), 1);
        barcode_border.setBackgroundColor(Color.rgb(200, 200, 200));
        barcode_border.setLayoutParams(barcode_border_params);
        layout_main.addView(barcode_border);

        // バーコードのlayout
        FrameLayout barcode_layout = new FrameLayout(getActivity());
        // The barcode strip is 26% of the display width high, e.g. 280 px on a 1080 px display.
        barcode_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(activity.getDisplayWidth()*0.26)));
        barcode_layout.setBackgroundColor(Color.WHITE);
        // The member ID is stored per store under the key "hakuju_id_" followed by the activity's
        // storeKey.
        String uid = AppPreferences.getInstance(getContext()).getString("hakuju_id_" + activity.storeKey);

        //-------------------------------------------------------
        // バーコード生成
        //-------------------------------------------------------
        BarcodeFormat format = BarcodeFormat.CODE_128;
        // A barcodeType not listed here keeps the CODE_128 default. With "2", the ID is also wrapped
        // with CODABAR start and stop characters before encoding.
        switch (barcodeType) {
            case "0":
                format = BarcodeFormat.CODE_128;
                break;
            case "1":
                format = BarcodeFormat.EAN_13;
                break;
            case "2":
                format = BarcodeFormat.CODABAR;
                // CODABARの場合、先頭と最後の記号を正規化する
                uid = normalizeCode(uid);
                break;
            case "3":
                format = BarcodeFormat.CODE_39;
                break;
        }

        // バーコードの画像を生成
        Bitmap barcodeBitmap = null;
        ImageView barcode_view = new ImageView(getActivity());

        try {
            // The barcode is requested at 1450x250 and then scaled by the image view to the size
            // set below.
            barcodeBitmap = encodeBarcode(uid, format, 1450, 250);

            // 生成できなかった場合は CODE_128 で再生成する
            if (barcodeBitmap == null) {
                // With type "2" the retry encodes the ID that already carries the added CODABAR
                // characters.
                barcodeBitmap = encodeBarcode(uid, BarcodeFormat.CODE_128, 1450, 250);
            }
            // When both attempts return null, the image view is left with no image.
            barcode_view.setImageBitmap(barcodeBitmap);
        } catch (WriterException ex) {
            // 生成失敗時は画像なし
        }

        // The barcode view is display width by 15% of display width, e.g. 1080x162 centered in the
        // 280 px strip.
        FrameLayout.LayoutParams barcode_view_params = new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), (int) (activity.getDisplayWidth() * 0.15));
        barcode_view_params.gravity = Gravity.CENTER;

        barcode_view.setLayoutParams(barcode_view_params);

        // layoutに追加
        barcode_layout.addView(barcode_view);
        layout_main.addView(barcode_layout);

        //バーコードをタッチした時の動作
        barcode_layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Each tap creates a new dialog and replaces the barcodeDialog field.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                barcodeDialog = BarcodeDialogFragment.newInstance();

                Bundle arguments = new Bundle();

                // Dialog の引数を設定
                arguments.putString("TYPE", "HAKUJU");

                // ダイアログに引数を設定
                barcodeDialog.setArguments(arguments);

                // show commits the transaction itself, so no separate commit is needed.
                barcodeDialog.show(transaction, "Tag");
            }
        });

        //----------------------------------------------------
        // 区切り線
        //----------------------------------------------------
        FrameLayout barcode_bottom_border = new FrameLayout(getActivity());
        FrameLayout.LayoutParams barcode_bottom_border_params =
                new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), 1);
        barcode_bottom_border.setBackgroundColor(Color.rgb(200, 200, 200));
        barcode_bottom_border.setLayoutParams(barcode_bottom_border_params);
        layout_main.addView(barcode_bottom_border);

        //---------------------------------------------------------------
        // 専用のボタン
        //---------------------------------------------------------------
        // ボタン画像を取得
        Bitmap historyBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+ "hakuju/" + "point_btn_history.png").getAbsolutePath());
        // Same scaling rule as the card: skipped at a scale of exactly 1.0.
        if (activity.getScale() != 1.0f) {
            historyBitmap = BitmapScaler.scale(historyBitmap, historyBitmap.getWidth() * activity.getScale(), historyBitmap.getHeight() * activity.getScale());
        }

        //----------------------------------------------------
        // ポイント利用・予約申込履歴 のボタン
        //----------------------------------------------------
        ImageView btn_history = new ImageView(getActivity());
        btn_history.setImageBitmap(historyBitmap);

        //----------------------------------------------------
        // ボタンのlayout
        //----------------------------------------------------
        LinearLayout.LayoutParams btn_history_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_history_params.gravity = Gravity.CENTER_HORIZONTAL;
        // A top margin of 3% of display width, e.g. 32 px on a 1080 px display.
        btn_history_params.topMargin = (int)(activity.getDisplayWidth() * 0.03);
        btn_history.setLayoutParams(btn_history_params);

        //ボタンをタッチした場合の処理
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                // Tells the navigation target that this request is for the point history.
                arguments.putString("type_hakuju", "GET_HISTORY");
                // 履歴取得を行う
                fragmentListener.navigate(fragmentTag, "request_hakuju_get_point", arguments);
            }
        });

        // layoutに追加
        layout_main.addView(btn_history);

        //---------------------------------------------------------------
        // 専用のボタン
        //---------------------------------------------------------------
        // ボタン画像を取得
        Bitmap settingBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+ "hakuju/" + "point_btn_appdata.png").getAbsolutePath());
        if (activity.getScale() != 1.0f) {
            settingBitmap = BitmapScaler.scale(settingBitmap, settingBitmap.getWidth() * activity.getScale(), settingBitmap.getHeight() * activity.getScale());
        }

        //----------------------------------------------------
        // アプリ設定データ送信のボタン
        //----------------------------------------------------
        ImageView btn_setting = new ImageView(getActivity());
        btn_setting.setImageBitmap(settingBitmap);

        // ボタンのlayout
        LinearLayout.LayoutParams btn_setting_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_setting_params.gravity = Gravity.CENTER_HORIZONTAL;
        btn_setting_params.topMargin = (int)(activity.getDisplayWidth() * 0.06);
        btn_setting.setLayoutParams(btn_setting_params);

        //ボタンをタッチした場合の処理
        btn_setting.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Navigates through the activity itself rather than fragmentListener, with no
                // arguments.
                activity.navigate(fragmentTag, "move_settingtrans", null);
            }
        });

        // layoutに追加
        layout_main.addView(btn_setting);


        //----------------------------------------------------
        // 注意書き
        //----------------------------------------------------
        TextView text_note = new TextView(getActivity());
        // Uses the resources captured in onCreate.
        text_note.setText(resources.getString(R.string.point_card_note));
        text_note.setTextSize(11 * activity.getScale());
        text_note.setTextColor(Color.rgb(32, 32, 32));

        // 注意書きのlayout
        LinearLayout.LayoutParams text_note_params = new LinearLayout.LayoutParams((int)(activity.getDisplayWidth()*0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        text_note_params.gravity = Gravity.CENTER_HORIZONTAL;
        text_note_params.topMargin = (int)(activity.getDisplayWidth() * 0.05);
        text_note_params.topMargin = (int)(activity.getDisplayWidth() * 0.02);
        text_note.setLayoutParams(text_note_params);

        // layoutに追加
        layout_main.addView(text_note);
    }

    //   /■-------------------------------------------------------------
    //  /　ライフサイクル制御
    //  /-------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag identifies this screen in the navigate calls made by the button listeners.
        fragmentTag = "PointCardHakujuFragment";
        // Setup runs only on a fresh start. After a restore, the activity, resources, barcodeType and
        // layout fields stay unset.
        if (savedInstanceState == null) {
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            barcodeType = RootActivityImpl.appConfig.getBarcodeType();
            // The progress indicator shown here is hidden by the task that run() posts, after the
            // card is built or when the fragment has left the screen.
            activity.showProgress(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Inflated with no parent; the view is returned as is and attached by the fragment
            // manager.
            layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_card_hakuju, null);
            layout.setBackgroundColor(Color.WHITE);          // 背景を白に設定
            // The new thread calls run(), which posts the card build back to the main thread.
            new Thread(this).start();                               // 会員カード生成を遅延実行
        }
        return layout;
    }

    @Override
    public void onDestroy() {

        //レイアウトのdispose
        if (layout != null) {
            // Children are removed before the reference is dropped.
            layout.removeAllViews();
            layout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The activity's pointCardShowing flag is cleared each time this view is destroyed;
        // activity must already be set here.
        activity.pointCardShowing = false;
        super.onDestroyView();
        if (layout != null) {
            // Detaching the layout from its container leaves it with no parent if onCreateView
            // returns it again.
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.updateHeader();

            // Each time this screen resumes, it marks itself as the current screen and clears any
            // coupon codes.
            activity.currentScreen = 1;
            activity.couponCode = "";
            activity.subCouponCode = "";

            if (activity.headerBar != null) {
                activity.headerBar.setButtonImage(0, 0);
                activity.headerBar.setButtonAction(0, 0);

                activity.headerBar.setButtonImage(2, 1);
                activity.headerBar.setButtonAction(2, 1);
            }

            // The footer is updated and made visible only when the activity has a footer bar.
            if (activity.footerBar != null) {
                activity.footerBar.update();
                activity.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //   /■-------------------------------------------------------------
    //  /　Runnable処理
    //  /-------------------------------------------------------------

    @Override
    public void run() {
        try {
            // The 400 ms wait happens on the background thread, so the main thread is not blocked.
            Thread.sleep(400);
            // The handler is bound to the main looper because building and changing views must
            // happen on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null getActivity means the fragment was detached before the build ran, so
                    // only the progress indicator is hidden, using the activity stored in
                    // onCreate.
                    if (getActivity() == null) {                                //  生成の前に画面を離れた
                        activity.showProgress(false);
                        return;
                    }
                    buildPointCard();                                       //  会員カード生成

                    activity.showProgress(false);                               //  ProgressBar非表示

                    // activity was already used on the lines above, so only the headerBar part of
                    // this check has any effect.
                    if ((activity != null) && (activity.headerBar != null)) {
                        activity.headerBar.hideButtons();
                    }
                }
            });
        } catch (Exception e) {

        }
    }
}
