/*
 * Shows a member card screen: a card image picked from the card level, the member number and name
 * drawn over it, a barcode made with ZXing that can be tapped, and, when the card system is "3",
 * rows of image buttons that open web pages or other screens. onCreate shows a progress indicator
 * and reads the barcode type. onCreateView inflates the root layout once and starts this fragment
 * on a background thread. Its run method waits 400 ms, then posts buildLayout to the main thread
 * when the card info status is "200". buildLayout keeps the views it creates in fields, so the
 * public refresh method can change the image, texts, colours and frame visibility in place.
 * cardRes and cardType are shared state: selectCardByLevel or selectMembersCard sets them, and
 * buildLayout and refresh both read them.
 */
package jp.gartador.printemps.fragment.barcode;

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
import android.text.InputType;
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

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.common.resource.CardImageResolver;
import jp.gartador.printemps.network.image.ImageLoader;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Implements Runnable so that the fragment itself is the delayed build task started from
 * onCreateView; the FetchListener callback is implemented with an empty body.
 */
public class PointFragment extends BaseFragment implements Runnable, ImageLoader.FetchListener {
    /**
     * Opaque ARGB values that createBarcodeBitmap writes for set and unset modules; WHITE also
     * fills the barcode frame background.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /** 画面基本 layout */
    RelativeLayout rootView;
    /**
     * Set by casting getActivity() in onCreate and used by every later step, so no method here
     * works before onCreate has run.
     */
    RootActivityImpl rootActivity;
    Resources resources;
    public boolean ready = false;
    // 会員カードレベル
    String cardLevel = "";

    /**
     * Holds the most recent dialog created by the barcode frame's click listener; each tap
     * replaces it.
     */
    BarcodeDialogFragment dialog;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set to true by the delayed swipe-to-refresh task and cleared only at the end of refresh();
     * while true, further swipes start no reload and run() skips buildLayout.
     */
    public boolean refreshing = false;

    // レイアウト
    LinearLayout contentLayout;

    /**
     * ownerFrame, useFrame and maintenanceFrame exist only after buildLayout ran with card system
     * "3"; refresh toggles their visibility by cardType.
     */
    FrameLayout cardFrame, ownerFrame, useFrame, maintenanceFrame;
    ImageView actionButton, beforeChangeButton, ownerButton, cardImage;
    TextView nameText, numberText;
    /**
     * Drawable id set by selectCardByLevel or selectMembersCard; with a card system other than "2"
     * or "3" it keeps its earlier value, 0 at first.
     */
    int cardRes;
    /**
     * barcodeType comes from the app config in onCreate and is expected to be "0" to "3"; cardType
     * is "A" or "B", starts as "A", and decides which button frames are shown.
     */
    String barcodeType, cardType = "A";
    CardImageResolver cardImageResolver;

    /**
     * Create barcode bitmap.
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        // A null content gives a null bitmap; buildLayout then retries with CODE_128, which also
        // returns null, so the barcode ImageView is given no image.
        if (contents == null) {
            return null;
        }
        // Hints are passed only when the content has a character above 255; otherwise hints stays
        // null and ZXing uses its default character set.
        String encoding = detectEncoding(contents);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix result;
        try {
            // Content that the chosen format rejects, such as a wrong length for EAN-13, is
            // reported as IllegalArgumentException and becomes a null result here; WriterException
            // is not caught and goes to the caller.
            result = multiFormatWriter.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The matrix can be larger than the requested size, so the bitmap takes the matrix
        // dimensions and not desiredWidth or desiredHeight.
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major pixel buffer: module (x, y) is at index y * width + x, so in a 1450-wide
        // matrix (3, 2) is at 2 * 1450 + 3 = 2903.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // ARGB_8888 keeps the full opaque colour values written above; setPixels copies the buffer
        // with stride equal to width.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Detect encoding type from the string
     */
    private static String detectEncoding(CharSequence contents) {
        // Returns "UTF-8" at the first character above 255 (outside Latin-1) and null otherwise;
        // for example "12345" or an empty string gives null, while a string with "あ" gives
        // "UTF-8".
        int i;
        for (i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 255) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Runs before onCreateView, so rootActivity, resources, barcodeType and cardImageResolver are
     * ready before the delayed build uses them. The progress indicator shown here is hidden by the
     * task that run() posts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // アクティビティ情報取得
        fragmentTag = "PointFragment";
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        rootActivity.showProgress(true);
        // Read from the static app config, once per fragment creation; a later config change is
        // not seen until the fragment is created again.
        barcodeType = RootActivityImpl.appConfig.getBarcodeType();

        // drawable を名前で解決する
        cardImageResolver = new CardImageResolver(getContext());
    }

    /**
     * Reuses rootView when the fragment keeps it across view recreation. It must be removed from
     * its old parent first, because an Android View can have only one parent and adding it again
     * would throw IllegalStateException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            // 既に生成済みの View を再利用する
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            // A new view is built only when there is no saved state; with saved state and no kept
            // rootView, null is returned and no build thread starts.
            if (savedInstanceState == null) {
                // Inflated with a null root, so the new layout is not attached to the container
                // here; the fragment manager adds the returned view.
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_details_cart_plus, null);
                rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
                // 少し待ってから画面を構築する
                new Thread(this).start();
            }
        }
        return rootView;
    }

    /**
     * ＜ポイント＞構築
     */
    private void buildLayout() {
        // Must run on the main thread, as it creates and attaches views; run() posts it there. The
        // lookup chain refresh layout, scroll view, content layout depends on the ids in
        // fragment_details_cart_plus.
        rootActivity.prepareScreen();
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_point_cart);
        ScrollView scrollLayout = (ScrollView) refreshLayout.findViewById(R.id.scrollView1);
        contentLayout = (LinearLayout) scrollLayout.findViewById(R.id.point_frame);
        cardFrame = new FrameLayout(this.getActivity());
        cardFrame.setBackgroundColor(Color.parseColor("#ffffff"));


        // An empty or null card level is treated as "1", which selectCardByLevel maps to its
        // default card of type "A".
        cardLevel = rootActivity.pointCardInfo.getCardLevel();
        if (cardLevel == null || cardLevel.equals("")) {
            cardLevel = "1";
        }
        if (rootActivity.appConfig.getCardSystem().equals("3")) {
            selectCardByLevel(cardLevel);
        } else if (rootActivity.appConfig.getCardSystem().equals("2")) {
            selectMembersCard(cardLevel);
        }

        // メンバーズカード画像
        BitmapFactory.Options doNotScaleOption = new BitmapFactory.Options();
        // inScaled = false keeps the drawable at its stored pixel size whatever the screen
        // density; size changes come only from getScale, e.g. a 600x380 image at scale 1.5 becomes
        // 900x570.
        doNotScaleOption.inScaled = false;
        Bitmap cardBitmap = BitmapFactory.decodeResource(resources, cardRes, doNotScaleOption);
        cardImage = new ImageView(getActivity());
        if (cardBitmap != null) {
            if (rootActivity.getScale() != 1.0f) {
                cardBitmap = BitmapScaler.scale(cardBitmap,
                        cardBitmap.getWidth() * rootActivity.getScale(), cardBitmap.getHeight() * rootActivity.getScale());
            }
            cardImage.setImageBitmap(cardBitmap);
            // The layout params match the scaled bitmap exactly, so the ImageView does not stretch
            // the card; it is centred horizontally in cardFrame.
            FrameLayout.LayoutParams cardImageParams = new FrameLayout.LayoutParams(cardBitmap.getWidth(), cardBitmap.getHeight());
            cardImageParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardImage.setLayoutParams(cardImageParams);
        } else {
            // 仮に設定する
            Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.members_card_01, doNotScaleOption);
            FrameLayout.LayoutParams cardImageParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            cardImageParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardImage.setLayoutParams(cardImageParams);
            cardFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        }
        cardFrame.addView(cardImage);
        contentLayout.addView(cardFrame);

        // Member number and name overlays are added only for card system "3"; refresh updates them
        // only in that case as well.
        if (rootActivity.appConfig.getCardSystem().equals("3")) {
            // 会員番号
            numberText = new TextView(getActivity());

            numberText.bringToFront();
            numberText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // setTextSize takes scaled pixels; the base size is multiplied by the scale and cut to
            // an int, e.g. 55 * 1.2 = 66.
            numberText.setTextSize((int) (55 * rootActivity.getScale()));
            numberText.setMaxLines(1);
            // A member number longer than five characters is shown as empty text instead of being
            // cut; refresh applies the same rule.
            if (rootActivity.pointCardInfo.getMemberNumber().length() > 5) {
                numberText.setText("");
            } else {
                numberText.setText(rootActivity.pointCardInfo.getMemberNumber());
            }
            numberText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

            numberText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            //7、8、16、17は文字色を黒にする
            if (cardLevel.equals("7") || cardLevel.equals("8") || cardLevel.equals("16") || cardLevel.equals("17")) {
                numberText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                numberText.setTextColor(Color.rgb(255, 255, 255));
            }
            numberText.setBackground(null);
            // The box is 55% of the display width wide and 15% high, anchored top-right. On a
            // 1080-wide display: 594x162, top margin 0.35 * 1080 = 378, right margin 151. Only a
            // width of exactly 1440 uses 36% (518) instead of 35%.
            FrameLayout.LayoutParams numberTextParams = new FrameLayout.LayoutParams((int) ((int) rootActivity.getDisplayWidth() * 0.55), (int) (rootActivity.getDisplayWidth() * 0.15));
            numberTextParams.gravity = Gravity.RIGHT | Gravity.TOP;
            if (rootActivity.getDisplayWidth() == 1440) {
                numberTextParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.36);
            } else {
                numberTextParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.35);
            }
            numberTextParams.rightMargin = (int) (rootActivity.getDisplayWidth() * 0.14);
            numberText.setLayoutParams(numberTextParams);

            cardFrame.addView(numberText);

            // 名前
            nameText = new TextView(getActivity());
            nameText.bringToFront();
            nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            nameText.setText(rootActivity.pointCardInfo.getMemberName());
            nameText.setMaxLines(1);
            nameText.setTextSize((int) (14 * rootActivity.getScale()));
            nameText.setTypeface(Typeface.SANS_SERIF);
            //7、8、16、17は文字色を黒にする
            if (cardLevel.equals("7") || cardLevel.equals("8") || cardLevel.equals("16") || cardLevel.equals("17")) {
                nameText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                nameText.setTextColor(Color.rgb(255, 255, 255));
            }
            nameText.setBackground(null);
            // Same box size as the number, but with right margin 8% and top margin 51% of the
            // display width, e.g. 86 and 550 on a 1080-wide display, so the name sits below the
            // number.
            FrameLayout.LayoutParams nameTextParams = new FrameLayout.LayoutParams((int) ((int) rootActivity.getDisplayWidth() * 0.55), (int) (rootActivity.getDisplayWidth() * 0.15));
            nameTextParams.gravity = Gravity.RIGHT | Gravity.TOP;
            nameTextParams.rightMargin = (int) (rootActivity.getDisplayWidth() * 0.08);

            nameTextParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.51);
            nameText.setLayoutParams(nameTextParams);

            cardFrame.addView(nameText);
        }

        // ========== バーコード情報・エリア ==========
        // 境界線
        FrameLayout line1Frame = new FrameLayout(this.getActivity());
        // A one-pixel divider as wide as the display; the same pattern is used again below the
        // barcode.
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), 1);
        line1Frame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        line1Frame.setLayoutParams(lineParams);
        contentLayout.addView(line1Frame);
        // バーコード背景
        FrameLayout barcodeFrame = new FrameLayout(this.getActivity());

        // The barcode area is a full-width white strip 25% of the display width high, e.g. 270 px
        // on a 1080-wide display.
        FrameLayout.LayoutParams barcodeFrameParams = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), (int) (rootActivity.getDisplayWidth() * 0.25));
        barcodeFrame.setLayoutParams(barcodeFrameParams);
        barcodeFrame.setBackgroundColor(WHITE);

        // Barcode content is the configured base with all spaces removed, followed by the member
        // number from userInfo (not pointCardInfo), e.g. base "12 34" and number "567" give
        // "1234567".
        String barcode = RootActivityImpl.appConfig.getBarcodeBase().replaceAll(" ", "") + RootActivityImpl.userInfo.getMemberNumber();

        ImageView barcodeImage = new ImageView(getActivity());
        try { // バーコード表示
            BarcodeFormat barcodeFormat;
            // forceEan13 on the activity overrides the configured type. Otherwise "0" to "3" map
            // to CODE_128, EAN_13, CODABAR and CODE_39, and any other string falls to CODE_128.
            if (!rootActivity.forceEan13) {
                int barcodeTypeInt = -1;
                switch (barcodeType) {
                    case "0": barcodeTypeInt = 0; break;
                    case "1": barcodeTypeInt = 1; break;
                    case "2": barcodeTypeInt = 2; break;
                    case "3": barcodeTypeInt = 3; break;
                }

                switch (barcodeTypeInt) {
                    case 0: barcodeFormat = BarcodeFormat.CODE_128; break;
                    case 1: barcodeFormat = BarcodeFormat.EAN_13; break;
                    case 2:
                        // Codabar needs start and stop characters A to D, so they are added before
                        // encoding when missing.
                        barcode = ensureCodabarGuards(barcode);
                        barcodeFormat = BarcodeFormat.CODABAR;
                        break;
                    case 3: barcodeFormat = BarcodeFormat.CODE_39; break;
                    default: barcodeFormat = BarcodeFormat.CODE_128; break;
                }
            } else {
                barcodeFormat = BarcodeFormat.EAN_13;
            }

            // Requested encoder size in pixels; the ImageView below then scales the bitmap into
            // its own box.
            int desiredWidth = 1450, desiredHeight = 250;
            Bitmap barcodeBitmap = createBarcodeBitmap(barcode, barcodeFormat, desiredWidth, desiredHeight);

            // When the chosen format rejects the content and createBarcodeBitmap returns null, the
            // same content is encoded again as CODE_128.
            if (barcodeBitmap == null) {
                barcodeBitmap = createBarcodeBitmap(barcode, BarcodeFormat.CODE_128, desiredWidth, desiredHeight);
            }

            barcodeImage.setImageBitmap(barcodeBitmap);

        } catch (WriterException e) {
        }
        // The barcode image is full display width and 15% of it high, centred inside the 25%
        // frame, which leaves a white band above and below.
        FrameLayout.LayoutParams barcodeParams = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), (int) (rootActivity.getDisplayWidth() * 0.15));
        barcodeParams.gravity = Gravity.CENTER;
        barcodeImage.setLayoutParams(barcodeParams);
        barcodeFrame.addView(barcodeImage);
        // Tapping anywhere in the barcode strip opens a new BarcodeDialogFragment with argument
        // TYPE set to "CART_PLUS_SYSTEM".
        barcodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                dialog = BarcodeDialogFragment.newInstance();

                final Bundle mArguments = new Bundle();
                mArguments.putString("TYPE", "CART_PLUS_SYSTEM");
                dialog.setArguments(mArguments);
                dialog.show(ft, "Tag");
            }
        });
        contentLayout.addView(barcodeFrame);


        // 境界線
        FrameLayout line2Frame = new FrameLayout(this.getActivity());
        FrameLayout.LayoutParams line2Params = new FrameLayout.LayoutParams((int) rootActivity.getDisplayWidth(), 1);
        line2Frame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        line2Frame.setLayoutParams(line2Params);
        contentLayout.addView(line2Frame);

        // 所有者アクション
        if (rootActivity.appConfig.getCardSystem().equals("3")) {
            // Every button below uses the same steps: decode the drawable without density scaling,
            // multiply by getScale when it is not 1, and size the ImageView to the resulting
            // bitmap. Margins are fractions of the display width, e.g. 4% = 43 px on 1080.
            ownerFrame = new FrameLayout(this.getActivity());
            Bitmap frameBm = BitmapFactory.decodeResource(resources, R.drawable.point_btn_owner, doNotScaleOption);
            if (rootActivity.getScale() != 1.0f) {
                frameBm = BitmapScaler.scale(frameBm, frameBm.getWidth() * rootActivity.getScale(), frameBm.getHeight() * rootActivity.getScale());
            }
            ownerButton = new ImageView(this.getActivity());
            ownerButton.setImageBitmap(frameBm);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(frameBm.getWidth(), frameBm.getHeight());
            frameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            frameParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            frameParams.bottomMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            ownerButton.setLayoutParams(frameParams);
            ownerFrame.addView(ownerButton);
            contentLayout.addView(ownerFrame);

        // With a non-empty ownerUrl the owner button opens that page through fragmentListener.
        // Otherwise it stores rootActivity.cartPlusId in AppPreferences and then navigates to
        // "move_login_cart_plus".
        if (rootActivity.appConfig.ownerUrl != null && !rootActivity.appConfig.ownerUrl.equals("")) {
            ownerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", rootActivity.appConfig.ownerUrl);
                    fragmentListener.navigate(fragmentTag, "move_web", args);
                }
            });
        } else {
            ownerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.getInstance(getContext()).setCartPlusId(rootActivity.cartPlusId);
                    rootActivity.navigate(fragmentTag, "move_login_cart_plus", null);
                }
            });
        }

            // 利用者アクション
            useFrame = new FrameLayout(this.getActivity());
            // useFrame holds two buttons, left-aligned and right-aligned, that open pointUseUrl
            // and pointAboutUrl. The frameBm and frameParams variables are reused for each new
            // button.
            frameBm = BitmapFactory.decodeResource(resources, R.drawable.point_btn_use, doNotScaleOption);
            if (rootActivity.getScale() != 1.0f) {
                frameBm = BitmapScaler.scale(frameBm, frameBm.getWidth() * rootActivity.getScale(), frameBm.getHeight() * rootActivity.getScale());
            }
            actionButton = new ImageView(this.getActivity());
            actionButton.setImageBitmap(frameBm);
            frameParams = new FrameLayout.LayoutParams(frameBm.getWidth(), frameBm.getHeight());
            frameParams.gravity = Gravity.LEFT | Gravity.TOP;
            frameParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            frameParams.leftMargin = (int) (rootActivity.getDisplayWidth() * 0.045);
            frameParams.bottomMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            actionButton.setLayoutParams(frameParams);
            useFrame.addView(actionButton);
            contentLayout.addView(useFrame);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", rootActivity.appConfig.pointUseUrl);
                    fragmentListener.navigate(fragmentTag, "move_web", args);
                }
            });
            frameBm = BitmapFactory.decodeResource(resources, R.drawable.point_btn_about_j, doNotScaleOption);
            if (rootActivity.getScale() != 1.0f) {
                frameBm = BitmapScaler.scale(frameBm, frameBm.getWidth() * rootActivity.getScale(), frameBm.getHeight() * rootActivity.getScale());
            }
            // actionButton is reassigned for each button; listeners already set stay on their own
            // views, and the field ends up holding the last button created.
            actionButton = new ImageView(this.getActivity());
            actionButton.setImageBitmap(frameBm);
            frameParams = new FrameLayout.LayoutParams(frameBm.getWidth(), frameBm.getHeight());
            frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
            frameParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            frameParams.rightMargin = (int) (rootActivity.getDisplayWidth() * 0.045);
            frameParams.bottomMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            actionButton.setLayoutParams(frameParams);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", rootActivity.appConfig.pointAboutUrl);
                    fragmentListener.navigate(fragmentTag, "move_web", args);
                }
            });
            useFrame.addView(actionButton);

            // Type "A" shows useFrame and hides ownerFrame, and type "B" does the reverse;
            // cardType was set by the selection method called earlier in this method.
            if (cardType.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                useFrame.setVisibility(View.VISIBLE);
            } else {
                ownerFrame.setVisibility(View.VISIBLE);
                useFrame.setVisibility(View.GONE);
            }

            // 切り替わる前のカード
            FrameLayout beforeChangeFrame = new FrameLayout(this.getActivity());
            // The before-change button has no visibility switch and so is always shown for card
            // system "3"; it navigates to "move_settingtrans".
            frameBm = BitmapFactory.decodeResource(resources, R.drawable.point_btn_before_change, doNotScaleOption);
            if (rootActivity.getScale() != 1.0f) {
                frameBm = BitmapScaler.scale(frameBm, frameBm.getWidth() * rootActivity.getScale(), frameBm.getHeight() * rootActivity.getScale());
            }
            beforeChangeButton = new ImageView(this.getActivity());
            beforeChangeButton.setImageBitmap(frameBm);
            frameParams = new FrameLayout.LayoutParams(frameBm.getWidth(), frameBm.getHeight());
            frameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            beforeChangeButton.setLayoutParams(frameParams);
            beforeChangeFrame.addView(beforeChangeButton);
            contentLayout.addView(beforeChangeFrame);

            beforeChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootActivity.navigate(fragmentTag, "move_settingtrans", null);
                }
            });

            // The maintenance row has two buttons, for lscUrl and maintenanceUrl; its 20% bottom
            // margin (216 px on 1080) leaves space below the last row.
            maintenanceFrame = new FrameLayout(this.getActivity());
            frameBm = BitmapFactory.decodeResource(resources, R.drawable.point_btn_lsc, doNotScaleOption);
            if (rootActivity.getScale() != 1.0f) {
                frameBm = BitmapScaler.scale(frameBm, frameBm.getWidth() * rootActivity.getScale(), frameBm.getHeight() * rootActivity.getScale());
            }
            actionButton = new ImageView(this.getActivity());
            actionButton.setImageBitmap(frameBm);
            frameParams = new FrameLayout.LayoutParams(frameBm.getWidth(), frameBm.getHeight());
            frameParams.gravity = Gravity.LEFT | Gravity.TOP;
            frameParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            frameParams.leftMargin = (int) (rootActivity.getDisplayWidth() * 0.045);
            frameParams.bottomMargin = (int) (rootActivity.getDisplayWidth() * 0.2);
            actionButton.setLayoutParams(frameParams);
            maintenanceFrame.addView(actionButton);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", rootActivity.appConfig.lscUrl);
                    fragmentListener.navigate(fragmentTag, "move_web", args);
                }
            });
            frameBm = BitmapFactory.decodeResource(resources, R.drawable.point_btn_after_mainte, doNotScaleOption);
            if (rootActivity.getScale() != 1.0f) {
                frameBm = BitmapScaler.scale(frameBm, frameBm.getWidth() * rootActivity.getScale(), frameBm.getHeight() * rootActivity.getScale());
            }
            actionButton = new ImageView(this.getActivity());
            actionButton.setImageBitmap(frameBm);
            frameParams = new FrameLayout.LayoutParams(frameBm.getWidth(), frameBm.getHeight());
            frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
            frameParams.topMargin = (int) (rootActivity.getDisplayWidth() * 0.04);
            frameParams.rightMargin = (int) (rootActivity.getDisplayWidth() * 0.045);
            frameParams.bottomMargin = (int) (rootActivity.getDisplayWidth() * 0.2);
            actionButton.setLayoutParams(frameParams);
            maintenanceFrame.addView(actionButton);
            contentLayout.addView(maintenanceFrame);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", rootActivity.appConfig.maintenanceUrl);
                    fragmentListener.navigate(fragmentTag, "move_web", args);
                }
            });

            // Maintenance buttons appear only for card type "B"; refresh applies the same rule.
            if (cardType.equalsIgnoreCase("A")) {
                maintenanceFrame.setVisibility(View.GONE);
            } else {
                maintenanceFrame.setVisibility(View.VISIBLE);
            }
        }


        // Stops any spinner left from earlier, then attaches the swipe listener.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The reload starts 2000 ms after the swipe. The refreshing flag drops any swipe
                // that arrives before refresh() clears it. Card system "3" reloads the point card
                // and any other value reloads the members card.
                refreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!refreshing) {
                            refreshing = true;
                            if (rootActivity.appConfig.getCardSystem().equals("3")) {
                                rootActivity.reloadPointCard();
                            } else {
                                rootActivity.reloadMembersCard();
                            }
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * Levels "2" and "3" select type "A" cards, "4" to "21" select type "B" cards, and any other
     * value, including "1", gets the default type "A" card. cardRes and cardType are always set
     * together.
     */
    private void selectCardByLevel(String cardLevel) {
        switch (cardLevel) {
            case "2":
                cardRes = R.drawable.point_card_jpoint_silver;
                cardType = "A";
                break;
            case "3":
                cardRes = R.drawable.point_card_jpoint_gold;
                cardType = "A";
                break;

            case "4":
                cardRes = R.drawable.point_card_amcj_platinum;
                cardType = "B";
                break;
            case "5":
                cardRes = R.drawable.point_card_cozy_platinum;
                cardType = "B";
                break;
            case "6":
                cardRes = R.drawable.point_card_cozy_cyo_platinum;
                cardType = "B";
                break;
            case "7":
                cardRes = R.drawable.point_card_cozy_fu_platinum;
                cardType = "B";
                break;
            case "8":
                cardRes = R.drawable.point_card_interdeco_platinum;
                cardType = "B";
                break;
            case "9":
                cardRes = R.drawable.point_card_inzone_platinum;
                cardType = "B";
                break;
            case "10":
                cardRes = R.drawable.point_card_johnson_platinum;
                cardType = "B";
                break;
            case "11":
                cardRes = R.drawable.point_card_inzone_m_platinum;
                cardType = "B";
                break;
            case "12":
                cardRes = R.drawable.point_card_naturie_platinum;
                cardType = "B";
                break;

            case "13":
                cardRes = R.drawable.point_card_amcj_diamond;
                cardType = "B";
                break;
            case "14":
                cardRes = R.drawable.point_card_cozy_diamond;
                cardType = "B";
                break;
            case "15":
                cardRes = R.drawable.point_card_cozy_cyo_diamond;
                cardType = "B";
                break;
            case "16":
                cardRes = R.drawable.point_card_cozy_fu_diamond;
                cardType = "B";
                break;
            case "17":
                cardRes = R.drawable.point_card_interdeco_diamond;
                cardType = "B";
                break;
            case "18":
                cardRes = R.drawable.point_card_inzone_diamond;
                cardType = "B";
                break;
            case "19":
                cardRes = R.drawable.point_card_johnson_diamond;
                cardType = "B";
                break;
            case "20":
                cardRes = R.drawable.point_card_inzone_m_diamond;
                cardType = "B";
                break;
            case "21":
                cardRes = R.drawable.point_card_naturie_diamond;
                cardType = "B";
                break;

            default:
                cardRes = R.drawable.point_card_jpoint_regular;
                cardType = "A";
                break;
        }
    }

    /**
     * The switch has only a default branch, so every level takes the same path. "0" or empty uses
     * members_card_01; other levels build a drawable name padded to two digits and resolve it by
     * name. cardType is always "A". A level that is not numeric makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void selectMembersCard(String cardLevel) {
        String strResName = "";
        int resId = 0;
        switch (cardLevel) {
            default:
                if (cardLevel == null || cardLevel.equals("") || cardLevel.equals("0")) {
                    resId = R.drawable.members_card_01;
                } else {
                    // parseInt drops leading zeros before padding: "5" becomes "members_card_05",
                    // "07" becomes "members_card_07", and "12" stays "members_card_12".
                    String re = "members_card_" + Integer.parseInt(cardLevel);
                    if (Integer.parseInt(cardLevel) < 10) {
                        re = "members_card_0" + Integer.parseInt(cardLevel);
                    }
                    strResName = re;
                    resId = cardImageResolver.resolve(strResName);
                }
                break;
        }
        cardRes = resId;
        cardType = "A";
    }

    /**
     * Adds "A" at the end when the last character is not A to D, then adds "A" at the start when
     * the first is not. For example "123" becomes "A123A", and "B123" becomes "B123A".
     */
    private String ensureCodabarGuards(String barcode) {
        String regex = "^[A-D]$";
        if (!barcode.substring(barcode.length() - 1).matches(regex))
            barcode += "A";

        if (!barcode.substring(0, 1).matches(regex)) {
            barcode = "A" + barcode;
        }
        return barcode;
    }

    /**
     * View を破棄
     */
    @Override
    public void onDestroy() {
        // Removes the child views and drops the kept rootView, so that a later onCreateView
        // inflates and builds a new layout.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    /**
     * Updates the views from buildLayout in place, using the activity's current card info, and
     * does not rebuild them. It must run on the main thread after buildLayout. It ends by stopping
     * the spinner and clearing refreshing, which allows the next swipe to reload.
     */
    public void refresh() {
        // 会員カードレベル取得
        cardLevel = rootActivity.pointCardInfo.getCardLevel();
        if (cardLevel == null || cardLevel.equals("")) {
            cardLevel = "1";
        }
        if (rootActivity.appConfig.getCardSystem().equals("3")) {
            selectCardByLevel(cardLevel);
        } else if (rootActivity.appConfig.getCardSystem().equals("2")) {
            selectMembersCard(cardLevel);
        }
        // メンバーズカード画像
        BitmapFactory.Options doNotScaleOption = new BitmapFactory.Options();
        doNotScaleOption.inScaled = false;
        Bitmap cardBitmap = BitmapFactory.decodeResource(resources, cardRes, doNotScaleOption);
        // Scaled in the same way as in buildLayout; if decoding gives null, the card image is
        // cleared and not given a fallback.
        if (cardBitmap != null && rootActivity.getScale() != 1.0f) {
            cardBitmap = BitmapScaler.scale(cardBitmap,
                    cardBitmap.getWidth() * rootActivity.getScale(), cardBitmap.getHeight() * rootActivity.getScale());
        }
        if (cardImage != null) {
            cardImage.setImageBitmap(cardBitmap);
        }
        if (rootActivity.appConfig.getCardSystem().equals("3")) {
            // 会員番号
            if (numberText != null) {
                if (rootActivity.pointCardInfo.getMemberNumber().length() > 5) {
                    numberText.setText("");
                } else {
                    numberText.setText(rootActivity.pointCardInfo.getMemberNumber());
                }
            }
            //7、8、16、17は文字色を黒にする
            if (cardLevel.equals("7") || cardLevel.equals("8") || cardLevel.equals("16") || cardLevel.equals("17")) {
                numberText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                numberText.setTextColor(Color.rgb(255, 255, 255));
            }

            if (nameText != null) {
                nameText.setText(rootActivity.pointCardInfo.getMemberName());
            }
            //7、8、16、17は文字色を黒にする
            if (cardLevel.equals("7") || cardLevel.equals("8") || cardLevel.equals("16") || cardLevel.equals("17")) {
                nameText.setTextColor(Color.rgb(0, 0, 0));
            } else {
                nameText.setTextColor(Color.rgb(255, 255, 255));
            }
            // Same rule as in buildLayout: type "A" shows useFrame and hides ownerFrame and
            // maintenanceFrame, and type "B" does the reverse.
            if (cardType.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                useFrame.setVisibility(View.VISIBLE);
            } else {
                ownerFrame.setVisibility(View.VISIBLE);
                useFrame.setVisibility(View.GONE);
            }
            if (cardType.equalsIgnoreCase("A")) {
                maintenanceFrame.setVisibility(View.GONE);
            } else {
                maintenanceFrame.setVisibility(View.VISIBLE);
            }
        }

        refreshLayout.setRefreshing(false);
        refreshing = false;
    }

    /**
     * On each resume it sets currentScreen to 2 and sets the header buttons. leftButtonType and
     * rightButtonType are used when non-negative; otherwise the left slot gets type 0 and the
     * right slot type 2. The footer is updated and shown when present.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {
            rootActivity.updateHeader();
            rootActivity.currentScreen = 2;
            if (rootActivity.headerBar != null) {
                if (leftButtonType >= 0) {
                    rootActivity.headerBar.setButtonImage(leftButtonType, 0);
                    rootActivity.headerBar.setButtonAction(leftButtonType, 0);
                } else {
                    rootActivity.headerBar.setButtonImage(0, 0);
                    rootActivity.headerBar.setButtonAction(0, 0);
                }
                if (rightButtonType >= 0) {
                    rootActivity.headerBar.setButtonImage(rightButtonType, 1);
                    rootActivity.headerBar.setButtonAction(rightButtonType, 1);
                } else {
                    rootActivity.headerBar.setButtonImage(2, 1);
                    rootActivity.headerBar.setButtonAction(2, 1);
                }
            }
            if (rootActivity.footerBar != null) {
                rootActivity.footerBar.update();
                rootActivity.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only cardLevel is reset; rootView is kept, so the next onCreateView reuses the built
        // layout unless onDestroy has cleared it.
        cardLevel = "";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on the thread started in onCreateView; the 400 ms sleep happens off the main thread
     * before the build is posted. Any exception, including InterruptedException, is caught and
     * ignored, and then nothing is posted.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the wait; then only the progress
                    // indicator is hidden and nothing is built.
                    if (getActivity() == null) {    // 表示の前に画面を離れた
                        rootActivity.showProgress(false);
                        return;
                    }
                    // Builds only when the card info status is "200" and no reload is running. In
                    // the other case the error view is shown when a header bar exists, and
                    // showProgress is not called in that branch.
                    if (RootActivityImpl.pointCardInfo.statusCode.equals("200")) {
                        if (!refreshing) {
                            buildLayout();
                            rootActivity.showProgress(false);
                        }
                    } else {
                        if (rootActivity != null) {
                            if (rootActivity.headerBar != null) {
                                rootActivity.showErrorView(true);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Required by ImageLoader.FetchListener; loaded images are ignored.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {

    }
}
