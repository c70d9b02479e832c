/*
 * Builds a point-card screen: a card image with the member number, expiry text and point total
 * drawn over it, then a barcode of the member code plus shop code, then two image buttons that
 * open web pages for history and exchange. onCreateView inflates the layout once and starts a
 * thread on this object; run() waits 400 ms and posts to the main thread, where buildContent
 * assembles the views only when the shared card status is "200" and no refresh is pending.
 * Pull-to-refresh sets refreshPending and asks the activity to reload the card, and refreshViews
 * copies the static card info on RootActivityImpl back into the existing views and clears that
 * flag.
 */
package jp.gartador.printemps.fragment.point;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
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

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;
import jp.gartador.printemps.fragment.barcode.BarcodeDialogFragment;
import jp.gartador.printemps.network.image.ImageLoader;

/**
 * The class is its own Runnable, so the thread started in onCreateView runs run() off the main
 * thread, and any view work there must be handed to the main looper.
 */
public class PointUnivaDetailFragment extends BaseFragment implements Runnable, ImageLoader.FetchListener {

    /**
     * Cached in onCreate so that run()'s posted task can still hide the loader after getActivity()
     * has gone null; the cast throws ClassCastException if the host is any other activity type.
     */
    RootActivityImpl activity;
    /**
     * Used only to look up the year and month suffix strings for the expiry text.
     */
    Resources resources;

    /**
     * Kept across onCreateView calls so the built hierarchy is reused rather than rebuilt, and
     * dropped in onDestroy.
     */
    RelativeLayout rootView;
    ScrollView scrollView;
    LinearLayout contentLayout;

    /**
     * The card views below stay null until buildContent runs, which is why refreshViews
     * null-checks each of them before use.
     */
    FrameLayout cardFrame;
    ImageView cardImage;
    TextView cardNumberView;
    TextView expiryView;
    TextView pointView;

    /**
     * Rebuilt from the card info on every build and refresh; these fields hold nothing else
     * between calls.
     */
    String expireYear;
    String expireMonth;
    String expireText;

    /**
     * Assigned twice in buildContent, so once the build is done it refers to the exchange button;
     * the history button stays in the layout with its own listener.
     */
    ImageView menuButton;
    SwipeRefreshLayout refreshLayout;
    BarcodeDialogFragment dialogFragment;

    /**
     * バーコード表示タイプ
     */
    String barcodeType;

    String fallbackText ="";

    //オーバーライド用のメソッド
    @Override
    public void onImageLoaded(Bitmap bitmap, String key){
    }

    //バーコード生成
    private Bitmap encodeBarcode(String barcodeValue, BarcodeFormat format, int width, int height) throws WriterException {
        // A null value, or one the chosen format rejects with IllegalArgumentException, yields
        // null rather than an exception, and buildContent takes null to mean "retry as CODE_128".
        if (barcodeValue == null) {
            return null;
        } else {
            // 日本語などの変換対応用
            String encoding = getEncodingHint(barcodeValue);
            // Stays null when every character fits in one byte, so the writer then uses its
            // default character set and only wider text gets an explicit UTF-8 hint.
            Map hintMap = null;
            if (null != encoding) {
                hintMap = new EnumMap(EncodeHintType.class);
                hintMap.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            // MultiFormatWriterを初期化
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix;
            try {
                // バーコード作成
                bitMatrix = writer.encode(barcodeValue, format, width, height, hintMap);
            } catch (IllegalArgumentException iae) {
                return null;
            }
            // Size comes from the matrix, not the requested width and height, and each module
            // becomes one pixel, black when set and white otherwise, in row-major order; with w =
            // 1450, module (3, 2) lands at index 2 * 1450 + 3 = 2903.
            int w = bitMatrix.getWidth( ), h = bitMatrix.getHeight( );
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            @SuppressWarnings("SuspiciousNameCombination")
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Copies the whole array with a stride of w, which matches the row offset used in the
            // fill loop above.
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        }
    }

    //バーコードの文字種判別.
    private static String getEncodingHint(CharSequence value) {
        // Returns "UTF-8" at the first character above 0xFF and null otherwise; for example
        // "12345" gives null, while any value holding a kanji gives "UTF-8".
        for (int i = 0; i < value.length( ); i++) {
            if (value.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    //Codabarフォーマットのバーコードのスタート・ストップ文字追加処理
    private String addCodabarGuards(String barcodeValue){
        // Checks the last character first, then the first, and adds "A" wherever an upper-case A–D
        // guard is missing: "123" becomes "123A" and then "A123A", while "B123" becomes "B123A".
        // Lower-case letters do not count as guards, and an empty value makes substring throw
        // StringIndexOutOfBoundsException.
        if(!barcodeValue.substring(barcodeValue.length() - 1).matches("^[A-D]$")){
            barcodeValue = barcodeValue + "A";
        }
        if(!barcodeValue.substring(0,1).matches("^[A-D]$")){
            barcodeValue = "A" + barcodeValue;
        }
        return barcodeValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed as the source tag when the buttons call fragmentListener.navigate.
        fragmentTag = "PointUnivaDetailFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The loader shown here is hidden in run(), after the build or by the error view when the
        // status is not "200".
        activity.showProgress(true);
        // Read once per fragment; a null value would make the string switch in buildContent throw
        // NullPointerException.
        barcodeType = RootActivityImpl.appConfig.getBarcodeType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        //既存のビューがあれば親から外して再利用する
        if (rootView != null) {
            // A view may have only one parent, so the cached root must be detached from its old
            // container before it is returned to be attached again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

            return rootView;
        }

        // With saved state present and no cached root, nothing is inflated, no build thread
        // starts, and null is returned as the view.
        if (savedInstanceState == null) {
            //レイアウトを設定し、別スレッドで一定時間待ってからコンテンツを組み立てる
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_univa_detail, null);
            //全体背景色
            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
            // The actual content is built about 400 ms later, on the main thread, by the task that
            // run() posts.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(activity != null) {
            // Header and footer are set up again on every resume, because other screens change the
            // same shared bars.
            activity.updateHeader();
            //現在のタブ設定
            activity.currentScreen = 2;
            if(activity.headerBar != null){
                //ヘッダー左側ボタンの設定
                if(leftButtonType >= 0){
                    // The second argument picks the slot, 0 for the left side and 1 for the right;
                    // a negative type, meaning none was set, puts type 0 in the left slot.
                    activity.headerBar.setButtonImage(leftButtonType, 0);
                    activity.headerBar.setButtonAction(leftButtonType, 0);
                }else{
                    activity.headerBar.setButtonImage(0, 0);
                    activity.headerBar.setButtonAction(0, 0);
                }
                //ヘッダー右側ボタンの設定
                if(rightButtonType >= 0) {
                    activity.headerBar.setButtonImage(rightButtonType, 1);
                    activity.headerBar.setButtonAction(rightButtonType, 1);
                }else{
                    // With no right button type, the right slot shows home (type 2).
                    activity.headerBar.setButtonImage(2, 1);
                    activity.headerBar.setButtonAction(2, 1);
                }
            }
            // The footer is refreshed and made visible on each resume; buildContent also uses its
            // menu height as bottom padding.
            if(activity.footerBar != null){
                activity.footerBar.update();
                activity.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the children and drops the reference, so a later onCreateView does not reuse a
        // torn-down hierarchy.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void run() {

        try {
            // If the sleep is interrupted, the catch below only prints the stack trace, nothing is
            // posted, and the content is never built.
            Thread.sleep(400);
            // Views may only be touched on the main thread, so the build is posted to a Handler
            // bound to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The cached activity field is used here because getActivity() has just
                    // returned null.
                    if (getActivity() == null) {    // 表示の前に画面を離れた
                        activity.showProgress(false);
                        return;
                    }
                    // The build is skipped while a refresh is pending or the card status is not
                    // "200"; then the views stay unbuilt, so refreshViews must not run before
                    // buildContent has set refreshLayout. A status other than "200" shows the
                    // error view.
                    if(RootActivityImpl.pointCardInfo.statusCode.equals("200") && !refreshPending){
                        //コンテンツの組み立て
                        buildContent();
                        //ローダーを消す
                        activity.showProgress(false);
                    } else if (!RootActivityImpl.pointCardInfo.statusCode.equals("200")) {
                        //取得できなかったときはエラー表示（ローダーも消える）
                        activity.showErrorView(true);
                    }
                }
            });

        } catch (Exception e) {
            // Any exception from the sleep or the post ends up here and is only logged.
            e.printStackTrace( );
        }
    }

    /**
     * Must run on the main thread after rootView is inflated. It builds, top to bottom, the card
     * frame, a divider, a centred section holding the barcode, a thin line, the history button and
     * the exchange button, and then wires up pull-to-refresh.
     */
    private void buildContent(){

        activity.prepareScreen();

        //swipeRefreshLayout
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh_point);

        //ページフレームの取得
        scrollView = (ScrollView)refreshLayout.findViewById(R.id.scrollView1);

        //中身を囲うフレームを取得
        contentLayout = (LinearLayout)scrollView.findViewById(R.id.point_frame);

        //全体のpadding設定
        contentLayout.setPadding(0,0,0,(int)activity.footerBar.getMenuHeight());

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inScaled = false;

        //カード背景周囲フレーム
        cardFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        cardFrame.setLayoutParams(frameParams);

        //カード背景画像の設定
        File imageFile;
        // An empty card code means no card has been issued and selects the frameless template, the
        // same choice refreshViews makes.
        if(RootActivityImpl.pointCardInfo.getCardCode().equals("")) {
            imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"point/point_card_bg_un_noframe.png");
        }else{
            imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"point/point_card_bg_un.png");
        }
        String imagePath = imageFile.getAbsolutePath();
        // decodeFile returns null when the file is missing or cannot be decoded, and the getWidth
        // calls below would then throw NullPointerException.
        Bitmap pointTemplateBmp = BitmapFactory.decodeFile(imagePath);
        //端末毎の解像度に合わせた画像サイズ変更
        if(activity.getScale() != 1) {
            // Both sides are multiplied by the activity scale; for example, a 750-pixel-wide
            // template at scale 1.44 is requested at 1080 pixels wide.
            pointTemplateBmp = BitmapScaler.scale(pointTemplateBmp, (pointTemplateBmp.getWidth()*activity.getScale()), (pointTemplateBmp.getHeight()*activity.getScale()));
        }


        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(pointTemplateBmp);
        // The view's size equals the bitmap's pixel size, so the template is shown at exactly its
        // scaled dimensions.
        FrameLayout.LayoutParams cardImageParams = new FrameLayout.LayoutParams(pointTemplateBmp.getWidth(), pointTemplateBmp.getHeight());
        cardImage.setLayoutParams(cardImageParams);

        cardFrame.addView(cardImage);

        //カードNo表示領域
        cardNumberView = new TextView(getActivity());
        cardNumberView.setText(RootActivityImpl.pointCardInfo.getMemberNumber());
        // setTextSize(float) takes sp, so the number grows with both the activity scale and the
        // user's font setting.
        cardNumberView.setTextSize(80 * activity.getScale());
        cardNumberView.setTextColor(Color.parseColor("#000000"));
        cardNumberView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

        FrameLayout.LayoutParams cardNumberParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardNumberParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Offsets use display width rather than image size, so the text keeps roughly the same
        // spot on the scaled card; on a 1080-pixel-wide display this is 259 pixels.
        cardNumberParams.topMargin = (int)(activity.getDisplayWidth() * 0.24);
        cardNumberView.setLayoutParams(cardNumberParams);
        cardFrame.addView(cardNumberView);

        //有効期限表示
        expiryView = new TextView(getActivity());
        expiryView.setTypeface(Typeface.SANS_SERIF);
        expiryView.setTextSize(10 * activity.getScale());
        expiryView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams expiryParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        expiryParams.gravity = Gravity.LEFT;
        // The expiry text sits 15% in from the left and 56.8% of display width down, which is 162
        // and 613 pixels on a 1080-pixel-wide display.
        expiryParams.leftMargin = (int)(activity.getDisplayWidth() * 0.15);
        expiryParams.topMargin = (int)(activity.getDisplayWidth() * 0.568);
        expiryView.setLayoutParams(expiryParams);
        cardFrame.addView(expiryView);

        //ポイント数
        pointView = new TextView(getActivity());
        pointView.setTypeface(Typeface.SANS_SERIF);
        pointView.setTextSize(10 * activity.getScale());
        pointView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pointParams.gravity = Gravity.RIGHT;
        // The points use the same top margin but are aligned right, so expiry and points share one
        // row at opposite edges.
        pointParams.rightMargin = (int)(activity.getDisplayWidth() * 0.15);
        pointParams.topMargin = (int)(activity.getDisplayWidth() * 0.568);
        pointView.setLayoutParams(pointParams);
        cardFrame.addView(pointView);

        //ポイントカード有効期限情報があるかでテキストの指定
        if(!RootActivityImpl.pointCardInfo.getCardCode().equals("")){
            //ポイントカードは発行済
            if(RootActivityImpl.pointCardInfo.getExpireYear() != null && RootActivityImpl.pointCardInfo.getExpireMonth() != null && RootActivityImpl.pointCardInfo.getExpirePoint() != null){
                //有効期限情報付きのAPIレスポンスの場合

                //有効期限文字列組み立て
                expireYear = RootActivityImpl.pointCardInfo.getExpireYear() + resources.getString(R.string.date_year);
                // The text is the year value plus R.string.date_year, the month value plus
                // R.string.date_month, and a fixed suffix; it is set only when year, month and
                // expiring points are all non-null, otherwise expiryView stays empty.
                expireMonth = RootActivityImpl.pointCardInfo.getExpireMonth() + resources.getString(R.string.date_month);
                expireText = expireYear + expireMonth + "末で無効となるポイント";
                expiryView.setText(expireText);
            }
            //ポイント数文字列組み立て
            pointView.setText(RootActivityImpl.pointCardInfo.getPoints() +"P");

        }else{
            // For an unissued card both overlay texts are blanked, while the member number above
            // is still shown.
            expiryView.setText("");
            pointView.setText("");
        }
        //カードフレームをコンテンツに追加
        contentLayout.addView(cardFrame);

        //カードフレームと次のセクションを隔てる区切り線の描画
        FrameLayout cardDivider = new FrameLayout(getActivity());
        // A full-width line one pixel tall; its top margin of 0.1% of width is 1 pixel on a
        // 1080-pixel-wide display.
        LinearLayout.LayoutParams cardDividerParams = new LinearLayout.LayoutParams((int)activity.getDisplayWidth(), 1);
        cardDivider.setBackgroundColor(Color.parseColor("#c8c7cc"));
        cardDividerParams.topMargin = (int)(activity.getDisplayWidth() * 0.001);
        cardDivider.setLayoutParams(cardDividerParams);
        contentLayout.addView(cardDivider);

        //2セクション目のフレーム
        LinearLayout sectionFrame = new LinearLayout(getActivity());
        // This vertical, centred section holds the barcode frame, the line and both buttons, in
        // the order they are added.
        sectionFrame.setOrientation(LinearLayout.VERTICAL);
        sectionFrame.setGravity(Gravity.CENTER);
        contentLayout.addView(sectionFrame);

        //バーコード表示フレームの組み立て
        LinearLayout barcodeFrame = new LinearLayout(getActivity());
        //フレームの大きさ
        LinearLayout.LayoutParams barcodeFrameParams = new LinearLayout.LayoutParams(
                (int) activity.getDisplayWidth(),
                (int) (activity.getDisplayWidth() * 0.25)
        );
        //上寄せ・センタリング
        barcodeFrameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The white barcode frame is 25% of display width tall and holds an image 15% tall, for
        // example 270 and 162 pixels at a width of 1080.
        barcodeFrame.setLayoutParams(barcodeFrameParams);

        barcodeFrame.setBackgroundColor(Color.WHITE);

        //バーコードに表示する値
        String contentText = RootActivityImpl.userInfo.getMemberCode().replaceAll(" ","");
        // The encoded value is the member code with its spaces removed followed by the shop code,
        // so "1234 5678" with shop "01" becomes "1234567801".
        contentText += RootActivityImpl.shopInfo.getShopCode();

        ImageView barcodeIv = new ImageView(getActivity());

        // A WriterException from either encode call is caught and ignored, which leaves barcodeIv
        // with no image.
        try {
            BarcodeFormat format;
            // forceEan13 on the activity overrides the configured barcode type.
            if(!activity.forceEan13){
                //アプリ内のバーコードフォーマットの判定
                int barcodeTypeNo = -1;
                // Maps "0" to "3" onto numbers; any other string leaves -1, which the next
                // switch's default turns into CODE_128.
                switch(barcodeType){
                    case "0":
                        barcodeTypeNo = 0;
                        break;
                    case "1":
                        barcodeTypeNo = 1;
                        break;
                    case "2":
                        barcodeTypeNo = 2;
                        break;
                    case "3":
                        barcodeTypeNo = 3;
                        break;
                }
                switch(barcodeTypeNo){
                    case 0:
                        //CODE_128
                        format = BarcodeFormat.CODE_128;
                        break;
                    case 1:
                        //EAN_13
                        format = BarcodeFormat.EAN_13;
                        break;
                    // Codabar needs start and stop characters, so the value is wrapped first; if
                    // Codabar encoding then fails, the CODE_128 retry encodes the wrapped value.
                    case 2:
                        //CODABAR
                        format = BarcodeFormat.CODABAR;
                        //スタート・ストップ文字の自動追加処理
                        contentText = addCodabarGuards(contentText);
                        break;
                    case 3:
                        //CODE_39
                        format = BarcodeFormat.CODE_39;
                        break;
                    default:
                        //CODE_128
                        format = BarcodeFormat.CODE_128;
                        break;
                }
            }else{
                //フォーマット固定の場合はEAN_13
                format = BarcodeFormat.EAN_13;
            }

            //バーコード画像サイズは固定
            Bitmap barcodeBitmap = encodeBarcode(contentText, format, 1450, 250);

            // A format that rejects the value, such as EAN_13 given something other than a valid
            // 12- or 13-digit number, returns null here and the value is encoded again as CODE_128
            // at the same size; if that also fails, the image view gets a null bitmap.
            if(barcodeBitmap == null){
                barcodeBitmap = encodeBarcode(contentText, BarcodeFormat.CODE_128, 1450, 250);
            }

            barcodeIv.setImageBitmap(barcodeBitmap);
        }catch (WriterException error) {
        }

        // The 1450 x 250 bitmap is fitted into a view 15% of width tall; at a width of 1080 the
        // view is 1080 x 162, so the barcode shows at about 940 x 162.
        LinearLayout.LayoutParams barcodeIvParams = new LinearLayout.LayoutParams(
                (int) activity.getDisplayWidth(),
                (int) (activity.getDisplayWidth() * 0.15)
        );
        barcodeIvParams.gravity = Gravity.CENTER;
        barcodeIv.setLayoutParams(barcodeIvParams);
        //バーコードイメージをフレームに追加
        barcodeFrame.addView(barcodeIv);
        sectionFrame.addView(barcodeFrame);

        barcodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialogShowing blocks a second dialog; the dialog clears it when it closes.
                if(!dialogShowing){
                    //ダイアログの表示
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    // The dialog gets only the "POINT" type as its argument and not the barcode
                    // value.
                    dialogFragment = BarcodeDialogFragment.newInstance();
                    //ポイントカード用という事で引数を追加
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE", "POINT");
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(ft, "Tag");
                    dialogShowing = true;
                }
            }
        });

        //section3 下部フレーム
        //フレーム間の区切り線を組み込み
        FrameLayout bline = new FrameLayout(getActivity());
        // A full-width line one pixel tall that separates the barcode from the buttons.
        LinearLayout.LayoutParams blinelay = new LinearLayout.LayoutParams((int)activity.getDisplayWidth(), 1);
        bline.setBackgroundColor(Color.parseColor("#c8c7cc"));
        bline.setLayoutParams(blinelay);
        //セクションフレームに追加
        sectionFrame.addView(bline);


        // Decoded and scaled like the card template, so a missing file fails in the same way at
        // getWidth.
        Bitmap btnImage = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"point/point_btn_history_2.png").getAbsolutePath()
        );

        //端末毎の解像度に合わせた画像サイズ変更
        if(activity.getScale() != 1) {
            btnImage = BitmapScaler.scale(btnImage, (btnImage.getWidth() * activity.getScale()), (btnImage.getHeight() * activity.getScale()));
        }

        //イメージボタンを組み立てて
        menuButton = new ImageView(getActivity());
        menuButton.setImageBitmap(btnImage);
        LinearLayout.LayoutParams menuButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The history button sits 1.8% of display width below the line.
        menuButtonParams.topMargin = (int) (activity.getDisplayWidth() * 0.018);
        menuButton.setLayoutParams(menuButtonParams);

        //フレームに追加
        sectionFrame.addView(menuButton);

        //タップで履歴ページへ遷移
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The URL is read from the activity when the button is tapped, not at build time;
                // only this navigation also passes ACCESS "1".
                bundle.putString("MOVE_URL", activity.pointHistoryUrl);
                bundle.putString("ACCESS", "1");
                fragmentListener.navigate(fragmentTag, "move_web", bundle);
            }
        });



        Bitmap exchangeButtonImage = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"point/point_btn_exchange.png").getAbsolutePath()
        );

        //端末毎の解像度に合わせた画像サイズ変更
        if(activity.getScale() != 1) {
            exchangeButtonImage = BitmapScaler.scale(exchangeButtonImage, (exchangeButtonImage.getWidth() * activity.getScale()), (exchangeButtonImage.getHeight() * activity.getScale()));
        }

        //イメージボタンを組み立てて
        menuButton = new ImageView(getActivity());
        menuButton.setImageBitmap(exchangeButtonImage);
        LinearLayout.LayoutParams exchangeButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The exchange button sits 3.2% of display width below the history button.
        exchangeButtonParams.topMargin = (int) (activity.getDisplayWidth() * 0.032);
        menuButton.setLayoutParams(exchangeButtonParams);

        //フレームに追加
        sectionFrame.addView(menuButton);

        //タップで交換ページへ遷移
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The exchange URL is read from the AppConfig singleton at tap time, and no ACCESS
                // value is sent.
                bundle.putString("MOVE_URL", AppConfig.getInstance().getPointExchangeUrl());
                fragmentListener.navigate(fragmentTag, "move_web", bundle);
            }
        });


        //pull to refresh
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The reload starts 2000 ms after the pull, and refreshPending lets only
                        // the first pull in that window call reloadPointCard; the flag stays set
                        // until refreshViews clears it.
                        refreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!refreshPending){

                                    //遅延中に多重実行されないためのフラグ
                                    refreshPending = true;

                                    activity.reloadPointCard();
                                }
                            }
                        }, 2000);
                    }
                }
        );
    }

    /**
     * 自身の管理するViewを更新する
     */
    public void refreshViews(){
        // Rereads the static card info into the views made by buildContent. The new template
        // replaces the old bitmap, but cardImage keeps the layout size fixed at build time, so a
        // template of a different size is drawn within the old bounds.
        Bitmap pointTemplateBmp;
        if(RootActivityImpl.pointCardInfo.getCardCode().equals("")) {
            //非発行 テンプレート画像
            pointTemplateBmp = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"point/point_card_bg_un_noframe.png").getAbsolutePath());
        }else{
            //発行済 テンプレート画像
            pointTemplateBmp = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"point/point_card_bg_un.png").getAbsolutePath());
        }
        //端末毎の解像度に合わせた画像サイズ変更
        if(activity.getScale() != 1) {
            pointTemplateBmp = BitmapScaler.scale(pointTemplateBmp, (pointTemplateBmp.getWidth() * activity.getScale()), (pointTemplateBmp.getHeight() * activity.getScale()));
        }
        if(cardImage != null){
            //カード背景画像の設定
            cardImage.setImageBitmap(pointTemplateBmp);
        }

        //ポイントカード有効期限情報テキスト
        if(!RootActivityImpl.pointCardInfo.getCardCode().equals("")){
            //ポイントカードは発行済
            if(RootActivityImpl.pointCardInfo.getExpireYear() != null && RootActivityImpl.pointCardInfo.getExpireMonth() != null && RootActivityImpl.pointCardInfo.getExpirePoint() != null){
                //有効期限情報付きのAPIレスポンスの場合

                //有効期限文字列組み立て
                expireYear = RootActivityImpl.pointCardInfo.getExpireYear() + resources.getString(R.string.date_year);
                expireMonth = RootActivityImpl.pointCardInfo.getExpireMonth() + resources.getString(R.string.date_month);
                expireText = expireYear + expireMonth + "末で無効となるポイント";
                // When the three expiry values are not all present, expiryView keeps whatever text
                // it already had, unlike in buildContent, where it starts empty.
                if(expiryView != null){
                    expiryView.setText(expireText);
                }
            }
            //ポイント数文字列組み立て
            if(pointView != null) {
                pointView.setText(RootActivityImpl.pointCardInfo.getPoints() + "P");
            }

        }else{
            if(pointView != null) {
                pointView.setText("");
            }
            if(expiryView != null){
                expiryView.setText("");
            }
        }

        //カードNo表示領域
        if(cardNumberView != null) {
            cardNumberView.setText(RootActivityImpl.pointCardInfo.getMemberNumber());
        }

        //リフレッシュ状態を解除
        refreshLayout.setRefreshing(false);
        // Clearing the flag lets the next pull trigger a reload and stops run() from skipping the
        // build.
        refreshPending = false;
    }

    /**
     * Set by the pull-to-refresh task and checked both there and in run()'s posted task, where it
     * blocks the first build; refreshViews clears it.
     */
    public boolean refreshPending = false;
}
