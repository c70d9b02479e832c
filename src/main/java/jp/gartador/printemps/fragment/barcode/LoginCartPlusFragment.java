/*
 * Builds a login screen for the cart-plus card: a card image with mail and password fields and a
 * login button, a forgotten-password link, the member's barcode, and extra buttons chosen by shop
 * type "3" or "2". onCreate shows the progress indicator and reads the barcode format from the app
 * config. onCreateView inflates the root layout once and starts a thread running this object's
 * run, which waits 400 ms and then posts setupViews to the main thread; setupViews builds the
 * views and hides the progress indicator. The login button checks the input and passes the address
 * and password to the activity's navigate with GET_CART_PLUS_REQUEST_START. The barcode is drawn
 * by encoding the member code with ZXing into a bit matrix and copying that matrix into a bitmap
 * pixel by pixel.
 */
package jp.gartador.printemps.fragment.barcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import jp.gartador.printemps.common.data.ActionArgs;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.network.image.ImageLoader;

/**
 * Acts as its own Runnable, so onCreateView can hand this object to a background thread that
 * delays view building until after the layout is returned.
 */
public class LoginCartPlusFragment extends BaseFragment implements Runnable,ImageLoader.FetchListener{

    /**
     * アクティビティ
     */
    RootActivityImpl activity;

    /**
     * リソース
     */
    Resources resources;

    /**
     * Root of the inflated layout, kept across onCreateView calls so the screen is built only once
     * per instance; onDestroy clears it so the next creation inflates a new one.
     */
    RelativeLayout rootView;
    /**
     * Container inside scrollView1 that setupViews fills with the login form, the forgot-link row,
     * a spacer, dividers, the barcode row and the shop-type buttons; the order of the addView
     * calls is the order of the rows.
     */
    LinearLayout pointFrame;

    /**
     * ポイント関連ボタン
     */
    ImageView pointButton,changeButton;

    /**
     * ログイン情報入力
     */
    EditText mailAddressField,passwordField;

    /**
     * ログインボタン
     */
    ImageView loginButton;

    /**
     * ログインカードのイメージ
     */
    ImageView loginCardImage;

    /**
     * ログインフォームのレイアウト
     */
    FrameLayout formLayout;

    /**
     * パスワードを忘れた場合のリンク
     */
    TextView forgotLink;

    /**
     * 会員のカートプラスのバーコード形式
     */
    String barcodeType;

    /**
     * カートプラスのバーコード表示ダイアログ
     */
    BarcodeDialogFragment cartPlusDialog;

    public boolean loading = false;

    String placeholder = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //スクリーンネームの設定
        fragmentTag = "PointFragment";

        // The cast activity is cached here, and later callbacks, including the task posted in run,
        // use this field even after getActivity() returns null.
        activity = (RootActivityImpl) getActivity();
        // リソース
        resources = getActivity().getResources();

        // ロード開始
        activity.showProgress(true);

        //バーコードの表示形式
        barcodeType = activity.appConfig.getBarcodeType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // A view can have only one parent, so a cached root is detached from the container it was
        // last in before it is returned again; the thread is not restarted, so setupViews runs
        // once per root.
        if( rootView != null ){
            // すでにレイアウトが作成されていたら
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if( parent != null ) parent.removeView(rootView);
            return rootView;
        }

        // The layout is inflated and the build thread started only when there is no saved state;
        // with saved state and no cached root, rootView is still null when it is returned.
        if( savedInstanceState == null ) {

            LayoutInflater localInflater = getActivity().getLayoutInflater();
            rootView = (RelativeLayout)localInflater.inflate(R.layout.fragment_login_cart_plus, null);

            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

            // The thread only sleeps and posts back to the main looper, so the views are still
            // built on the UI thread; the progress indicator turned on in onCreate stays up until
            // the posted task ends.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        if(activity == null){
            return;
        }

        activity.updateHeader();

        // Marks this screen as current and sets the header buttons: a button type of 0 or more is
        // used as given, otherwise the default button is set.
        activity.currentScreen = 2;
        if( activity.headerBar != null ){
            if(leftButtonType >= 0){
                activity.headerBar.setButtonImage(leftButtonType, 0);
                activity.headerBar.setButtonAction(leftButtonType, 0);
            }else{
                activity.headerBar.setButtonImage(0, 0);
                activity.headerBar.setButtonAction(0, 0);
            }

            if(rightButtonType >= 0){
                activity.headerBar.setButtonImage(rightButtonType, 1);
                activity.headerBar.setButtonAction(rightButtonType, 1);
            }else{
                activity.headerBar.setButtonImage(2, 1);
                activity.headerBar.setButtonAction(2, 1);
            }
        }

        if(activity.headerBar != null){
            ActionArgs args = null;
            activity.setHeaderTitle("", args);
            activity.setHeaderMenuVisible(true);
        }

        // Clears both fields on every resume, so text typed earlier is not shown again; the
        // ternary is true only when both fields exist, which is after setupViews has run.
        if(passwordField != null ?  mailAddressField != null:false) {
            passwordField.setText("");
            mailAddressField.setText("");
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy(){

        // Emptying and dropping the cached root makes the next onCreateView inflate and build a
        // fresh layout instead of returning these views.
        if( rootView != null ){
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void run() {

        try {
            // Waits 400 ms on the background thread, then posts the view building to the main
            // looper because views may be touched only on the UI thread.
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress is hidden through the cached activity field, because getActivity()
                    // is null in this branch.
                    if (getActivity() == null) {    // 表示の前に画面を離れた
                        activity.showProgress(false);
                        return;
                    }
                    setupViews();

                    // ロード終了
                    activity.showProgress(false);
                    // The ternary is true only when both the activity and its header bar are
                    // non-null.
                    if (activity != null ? activity.headerBar != null:false) activity.setHeaderMenuVisible(true);
                }
            });

        }catch (Exception e){

        }
    }

    private void setupViews(){

        activity.prepareScreen();

        // scrollView1 and point_frame come from fragment_login_cart_plus, which onCreateView
        // inflated, so rootView must be set before this runs.
        pointFrame = (LinearLayout) ((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.point_frame);

        formLayout = new FrameLayout(getActivity());

        /** 画像読み込み共通オプション設定*/
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes each resource at its own pixel size with no density scaling;
        // every bitmap is then scaled by hand with activity.getScale(), and that step is skipped
        // when the scale is exactly 1.
        options.inScaled = false;


        Bitmap logginBitmap = null;

        // Shop type "3" shows the point card image and "2" the member card image; the same two-way
        // branch later picks the login button image, the forgot-link text and target, and the
        // bottom buttons.
        if(activity.shopInfo.getShopType().equals("3")){
            //ポイントカード
            logginBitmap = BitmapFactory.decodeResource(resources, R.drawable.point_login_card_j, options);

        }else if(activity.shopInfo.getShopType().equals("2")) {
            //会員カード
            logginBitmap = BitmapFactory.decodeResource(resources, R.drawable.members_card_login_card, options);

        }

        if(activity.getScale() != 1)
            logginBitmap = BitmapScaler.scale(logginBitmap, logginBitmap.getWidth() * (activity.getScale()), logginBitmap.getHeight() * activity.getScale());

        loginCardImage = new ImageView(getActivity());
        loginCardImage.setImageBitmap(logginBitmap);

        // The frame is sized to the scaled bitmap. Gravity is set on the same params object after
        // setLayoutParams, and it still applies when layout runs.
        FrameLayout.LayoutParams cartPlusParams = new FrameLayout.LayoutParams(logginBitmap.getWidth(), logginBitmap.getHeight());
        loginCardImage.setLayoutParams(cartPlusParams);
        cartPlusParams.gravity = Gravity.CENTER_HORIZONTAL;

        formLayout.addView(loginCardImage);

        //メールアドレス入力
        mailAddressField = new EditText(getActivity());

        mailAddressField.bringToFront();
        mailAddressField.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        // The text size follows the app scale and is truncated to an int, for example 13 * 1.5 =
        // 19.5 becomes 19.
        mailAddressField.setTextSize((int) (13 * activity.getScale()));
        mailAddressField.setMaxLines(1);
        mailAddressField.setHint("メールアドレス");
        mailAddressField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mailAddressField.setTextColor(Color.parseColor("#000000"));
        InputFilter[] filterArray2 = new InputFilter[1];
        // 最大文字数をセット
        int maxLength2 = 50;
        // Limits the mail address to 50 characters while typing.
        filterArray2[0] = new InputFilter.LengthFilter(maxLength2);
        mailAddressField.setFilters(filterArray2);
        mailAddressField.setBackground(null);

        // The fields are sized and placed as fractions of the display width so they land on the
        // card image. With a 720-pixel display this field is (int)(720*0.628)=452 wide and 108
        // tall, and it sits 135 from the top and 201 from the left.
        FrameLayout.LayoutParams mailAddressParams = new FrameLayout.LayoutParams((int) ((int) activity.getDisplayWidth() * 0.628), (int) (activity.getDisplayWidth() * 0.15));
        mailAddressParams.gravity = Gravity.TOP|Gravity.LEFT;
        mailAddressParams.topMargin = (int) (activity.getDisplayWidth() * 0.1875);
        mailAddressParams.leftMargin = (int) (activity.getDisplayWidth() * 0.28);
        mailAddressField.setLayoutParams(mailAddressParams);

        formLayout.addView(mailAddressField);

        //パスワード入力
        passwordField = new EditText(getActivity());

        passwordField.bringToFront();
        passwordField.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        passwordField.setHint("パスワード");
        passwordField.setMaxLines(1);
        passwordField.setTextSize((int) (13 * activity.getScale()));
        passwordField.setTextColor(Color.parseColor("#000000"));
        passwordField.setBackground(null);

        passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filterArray = null;
        // The typing limit is 20 characters for shop type "2" and 15 for the other type; the login
        // click handler separately requires 6 to 15 characters for type "2".
        if(activity.shopInfo.getShopType().equals("2")) {
            filterArray = new InputFilter[1];
            // 最大文字数をセット
            int maxLength = 20;
            filterArray[0] = new InputFilter.LengthFilter(maxLength);

        }else{
            filterArray = new InputFilter[1];
            // 最大文字数をセット
            int maxLength = 15;
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
        }
        passwordField.setFilters(filterArray);

        FrameLayout.LayoutParams passwordParams = new FrameLayout.LayoutParams((int) ((int) activity.getDisplayWidth() * 0.628), (int) (activity.getDisplayWidth() * 0.15));
        passwordParams.gravity = Gravity.TOP|Gravity.LEFT;
        // With a 720-pixel display the password field sits (int)(720*0.34791666)=250 from the top,
        // just below the mail field, which spans 135 to 243.
        passwordParams.topMargin = (int) (activity.getDisplayWidth() * 0.34791666);
        passwordParams.leftMargin = (int) (activity.getDisplayWidth() * 0.28);
        passwordField.setLayoutParams(passwordParams);

        formLayout.addView(passwordField);

        Bitmap loginBitmap = null;
        if(activity.shopInfo.getShopType().equals("3")){
            loginBitmap = BitmapFactory.decodeResource(resources, R.drawable.point_login_btn_j, options);

        }else if(activity.shopInfo.getShopType().equals("2")){
            loginBitmap = BitmapFactory.decodeResource(resources, R.drawable.members_card_login_btn, options);

        }

        if(activity.getScale() != 1)
            loginBitmap = BitmapScaler.scale(loginBitmap, loginBitmap.getWidth() * (activity.getScale()), loginBitmap.getHeight() * activity.getScale());

        loginButton = new ImageView(getActivity());
        loginButton.setImageBitmap(loginBitmap);

        FrameLayout.LayoutParams loginParams = new FrameLayout.LayoutParams(loginBitmap.getWidth(), loginBitmap.getHeight());
        loginParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        // At 720 pixels this top margin is 381, which places the login button below the password
        // field ending at 358.
        loginParams.topMargin = (int) (activity.getDisplayWidth() * 0.53);
        loginButton.setLayoutParams(loginParams);

        formLayout.addView(loginButton);

        pointFrame.addView(formLayout);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle requestArgs = new Bundle();
                String mailAddress = String.valueOf(mailAddressField.getText());
                // The checks run in order and only the first failure is shown: both fields empty,
                // address empty, password empty, address rejected by activity.isValidEmail, and
                // then, for shop type "2" only, a length of 6 to 15. Input that passes every check
                // is sent.
                String password = String.valueOf(passwordField.getText());
                //入力チェック
                if(mailAddress.equals("") && password.equals("")) {
                    String title = getString(R.string.dialog_error_title);
                    String closeButton = getString(R.string.dialog_button_close);
                    BitmapScaler.showDialog(activity, title, "ログイン情報を入力してください。", closeButton);

                }else if(mailAddress.equals("")){
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.dialog_error_cart_plus);
                    String closeButton = getString(R.string.dialog_button_close);
                    BitmapScaler.showDialog(activity, title, message, closeButton);

                }else if(password.equals("")){
                    String title = getString(R.string.dialog_error_title);
                    String closeButton = getString(R.string.dialog_button_close);
                    BitmapScaler.showDialog(activity, title, "パスワードを入力してください。", closeButton);

                }else if(activity.isValidEmail(mailAddress) == false){
                    String title = getString(R.string.dialog_error_title);
                    String closeButton = getString(R.string.dialog_button_close);
                    BitmapScaler.showDialog(activity, title, "「ログインID」はメールの形式で入力してください。", closeButton);

                }else if(activity.shopInfo.getShopType().equals("2")) {
                    //パスワードの条件チェック6から15文字
                    if(password.length() < 6) {
                        String title = getString(R.string.dialog_error_title);
                        String closeButton = getString(R.string.dialog_button_close);
                        BitmapScaler.showDialog(activity, title, "パスワードは６文字以上で入力してください。", closeButton);

                    }else if(password.length() > 15){
                        String title = getString(R.string.dialog_error_title);
                        String closeButton = getString(R.string.dialog_button_close);
                        BitmapScaler.showDialog(activity, title, "パスワードは１５文字以下で入力してください。", closeButton);
                    }else{
                        // The address goes under mail_address and the password under the key
                        // name_kana; progress is turned on before navigate so it covers the
                        // request. For example, a five-character password stops at the dialog
                        // above instead.
                        requestArgs.putString("mail_address", mailAddress);
                        requestArgs.putString("name_kana", password);

                        activity.showProgress(true);
                        activity.navigate(fragmentTag, "GET_CART_PLUS_REQUEST_START", requestArgs);
                    }
                }else{
                    // Shop types other than "2" skip the length rule and are sent as soon as the
                    // email check passes.
                    requestArgs.putString("mail_address", mailAddress);
                    requestArgs.putString("name_kana", password);

                    activity.showProgress(true);
                    activity.navigate(fragmentTag, "GET_CART_PLUS_REQUEST_START", requestArgs);
                }
            }
        });

        FrameLayout forgotLayout = new FrameLayout(getActivity());

        FrameLayout.LayoutParams forgotParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        forgotParams.gravity = Gravity.CENTER;
        forgotLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        forgotLayout.setLayoutParams(forgotParams);


        forgotLink = new TextView(getActivity());

        if(activity.shopInfo.getShopType().equals("3")){
            forgotLink.setText(Html.fromHtml("<u>ログインID・パスワードをお忘れの場合</u>"));

        }else if(activity.shopInfo.getShopType().equals("2")){
            forgotLink.setText(Html.fromHtml("<u>パスワードを忘れた方はこちら</u>"));

        }
        forgotLink.setTextSize((int) (12 * activity.getScale()));
        forgotLink.setTextColor(Color.rgb(61, 61, 61));
        FrameLayout.LayoutParams forgotLinkParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        forgotLinkParams.gravity = Gravity.CENTER_HORIZONTAL;
        forgotLink.setLayoutParams(forgotLinkParams);

        forgotLayout.addView(forgotLink);

        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle;
                // Type "3" opens forgotPasswordUrl from the config; type "2" opens the password
                // reminder URL and adds ACCESS "1". Both go through fragmentListener as move_web.
                if(activity.shopInfo.getShopType().equals("3")){
                    bundle= new Bundle();
                    bundle.putString("MOVE_URL", activity.appConfig.forgotPasswordUrl);
                    fragmentListener.navigate(fragmentTag, "move_web", bundle);
                }else if(activity.shopInfo.getShopType().equals("2")){
                    bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appConfig.getPasswordReminderUrl());
                    bundle.putString("ACCESS", "1");
                    fragmentListener.navigate(fragmentTag, "move_web", bundle);
                }
            }
        });

        pointFrame.addView(forgotLayout);


        FrameLayout cartplusFrame = new FrameLayout(getActivity());

        // A white spacer 3% of the display width tall, for example (int)21.6 = 21 pixels at 720.
        LinearLayout.LayoutParams cartTopParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getDisplayWidth() * 0.03));
        cartplusFrame.setBackgroundColor(Color.parseColor("#ffffff"));
        cartplusFrame.setLayoutParams(cartTopParams);

        pointFrame.addView(cartplusFrame);

        FrameLayout cartplusFrame2 = new FrameLayout(getActivity());

        // A one-pixel gray divider drawn above the barcode row.
        LinearLayout.LayoutParams cartParams2 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        cartplusFrame2.setBackgroundColor(Color.parseColor("#c8c7cc"));
        cartplusFrame2.setLayoutParams(cartParams2);

        pointFrame.addView(cartplusFrame2);

        // The barcode image fills the display width at 15% of it in height, for example 720x108
        // inside a white frame (int)(720*0.25)=180 tall.
        int barcodeWidth = (int) (activity.getDisplayWidth());
        int barcodeHeight = (int) (activity.getDisplayWidth() * 0.15);


        FrameLayout cartplusFrame3 = new FrameLayout(getActivity());

        FrameLayout.LayoutParams cartParams3 = new FrameLayout.LayoutParams(barcodeWidth, (int) (activity.getDisplayWidth() * 0.25));
        cartplusFrame3.setLayoutParams(cartParams3);

        cartplusFrame3.setBackgroundColor(Color.WHITE);


        // The barcode content is the member code with all spaces removed, followed by the user's
        // member suffix.
        String memberId = activity.shopInfo.getMemberCode().replaceAll(" ", "");
        memberId += activity.userInfo.getMemberSuffix();
        Bitmap bitmap = null;
        ImageView imageView = new ImageView(getActivity());

        try {
            BarcodeFormat barcodeFormat;

            // forceEan13 overrides the configured type. Otherwise "0" and any unknown value give
            // CODE_128, "1" EAN-13, "2" Codabar after start and stop padding, and "3" Code 39.
            if (!activity.forceEan13) {
                switch (barcodeType) {
                    case "0":
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        //13桁 EAN_13
                        barcodeFormat = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        memberId = padCodabarText(memberId);
                        barcodeFormat = BarcodeFormat.CODABAR;
                        break;
                    case "3":
                        barcodeFormat = BarcodeFormat.CODE_39;
                        break;
                    default:
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                }

            } else {
                barcodeFormat = BarcodeFormat.EAN_13;
            }
            // Encoded at 1450x250 whatever the screen size; the ImageView's default fit-center
            // scaling then shrinks it into the barcodeWidth by barcodeHeight box.
            bitmap = createBarcodeBitmap(memberId, barcodeFormat, 1450, 250);

            // 指定形式で生成できない場合はCODE_128に
            if(bitmap == null)
                bitmap = createBarcodeBitmap(memberId, BarcodeFormat.CODE_128, 1450, 250);

            // A WriterException from either encode call skips this line and leaves the ImageView
            // empty, while the frame and its click handler are still added.
            imageView.setImageBitmap(bitmap);

        } catch (WriterException e) {
        }

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(barcodeWidth, barcodeHeight);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);

        cartplusFrame3.addView(imageView);

        cartplusFrame3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Each tap creates a new BarcodeDialogFragment with TYPE set to CART_PLUS_SYSTEM,
                // keeps it in cartPlusDialog and shows it in a fresh transaction under the tag
                // "Tag".
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                cartPlusDialog = BarcodeDialogFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("TYPE", "CART_PLUS_SYSTEM");
                cartPlusDialog.setArguments(args);

                cartPlusDialog.show(transaction, "Tag");
            }
        });

        pointFrame.addView(cartplusFrame3);


        FrameLayout cartplusFrame4 = new FrameLayout(getActivity());

        FrameLayout.LayoutParams cartParams4 = new FrameLayout.LayoutParams(barcodeWidth,1);
        cartplusFrame4.setBackgroundColor(Color.parseColor("#c8c7cc"));
        cartplusFrame4.setLayoutParams(cartParams4);

        pointFrame.addView(cartplusFrame4);

        // Type "3" adds a row with the use and about buttons pinned left and right in one frame,
        // then a second row with the change button, which navigates to move_settingtrans.
        if(activity.shopInfo.getShopType().equals("3")) {

            FrameLayout layout = new FrameLayout(getActivity());

            bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_use, options);

            if(activity.getScale() != 1)
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * (activity.getScale()), bitmap.getHeight() * activity.getScale());

            pointButton = new ImageView(getActivity());
            pointButton.setImageBitmap(bitmap);

            FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            pointParams.gravity = Gravity.TOP | Gravity.LEFT;
            pointParams.topMargin = (int) (activity.getDisplayWidth() * 0.045);
            pointParams.leftMargin = (int) (activity.getDisplayWidth() * 0.045);
            // At 720 pixels the top and left margins are (int)32.4 = 32 and the bottom margin is
            // 28.
            pointParams.bottomMargin = (int) (activity.getDisplayWidth() * 0.04);
            pointButton.setLayoutParams(pointParams);

            layout.addView(pointButton);

            pointFrame.addView(layout);

            pointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appConfig.pointUseUrl);

                    fragmentListener.navigate(fragmentTag, "move_web", bundle);
                }
            });

            bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_about_j, options);

            if(activity.getScale() != 1)
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * (activity.getScale()), bitmap.getHeight() * activity.getScale());

            // pointButton is reassigned here, so the field ends up holding the right-hand about
            // button; each listener is still bound to its own view.
            pointButton = new ImageView(getActivity());
            pointButton.setImageBitmap(bitmap);

            FrameLayout.LayoutParams aboutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            aboutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            aboutParams.topMargin = (int) (activity.getDisplayWidth() * 0.045);
            aboutParams.rightMargin = (int) (activity.getDisplayWidth() * 0.045);
            aboutParams.bottomMargin = (int) (activity.getDisplayWidth() * 0.04);
            pointButton.setLayoutParams(aboutParams);

            layout.addView(pointButton);

            pointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appConfig.pointAboutUrl);

                    fragmentListener.navigate(fragmentTag, "move_web", bundle);
                }
            });

            layout = new FrameLayout(getActivity());

            bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_btn_before_change, options);

            if(activity.getScale() != 1)
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * (activity.getScale()), bitmap.getHeight() * activity.getScale());

            changeButton = new ImageView(getActivity());
            changeButton.setImageBitmap(bitmap);

            FrameLayout.LayoutParams changeParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            changeParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Only a bottom margin is set, 20% of the display width (144 at 720), which leaves
            // space below the last row of the scroll content.
            changeParams.bottomMargin = (int) (activity.getDisplayWidth() * 0.2);
            changeButton.setLayoutParams(changeParams);

            layout.addView(changeButton);

            pointFrame.addView(layout);

            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navigate(fragmentTag, "move_settingtrans", null);
                }
            });


        }else if(activity.shopInfo.getShopType().equals("2")) {

            FrameLayout.LayoutParams signupParams;

            FrameLayout layout = new FrameLayout(getActivity());

            // Type "2" instead gets a single signup button that opens the signup URL with ACCESS
            // "1".
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.members_card_signup_btn, options);

            if(activity.getScale() != 1)
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * (activity.getScale()), bitmap.getHeight() * activity.getScale());

            ImageView signupButton = new ImageView(getActivity());
            signupButton.setImageBitmap(bitmap);

            signupParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            signupParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            signupParams.topMargin = (int) (activity.getDisplayWidth() * 0.04);
            signupButton.setLayoutParams(signupParams);

            layout.addView(signupButton);

            pointFrame.addView(layout);

            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appConfig.getSignupUrl());
                    bundle.putString("ACCESS", "1");

                    fragmentListener.navigate(fragmentTag, "move_web", bundle);
                }
            });
        }
    }


    /**-------------------------------------------------------------------
     *   バーコード画像生成処理
     * -------------------------------------------------------------------
     **/

    /**
     * バーコード生成
     * @param toBarcode バーコード文字列
     * @param barcodeFormat バーコードの形式
     * @return バーコード画像のBitmap
     * @throws WriterException
     */
    private Bitmap createBarcodeBitmap(String toBarcode, BarcodeFormat barcodeFormat, int width, int height) throws WriterException {

        // A null content returns null without encoding anything.
        if (toBarcode == null) {
            return null;
        }

        Map<EncodeHintType,Object> hints = null;
        // A character-set hint is passed only when some character is above 0xFF; otherwise hints
        // stays null and the writer uses its default encoding.
        String encoding = encodingFor(toBarcode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        BitMatrix result;
        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            // A format rejects content it cannot encode by throwing IllegalArgumentException, for
            // example EAN-13 given letters. Returning null lets setupViews retry with CODE_128.
            result = writer.encode(toBarcode, barcodeFormat, width, height, hints);

        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The matrix's own size is used, which may differ from the requested 1450x250. Pixels are
        // stored row by row, so (x, y) sits at y*width2+x; for example, (3, 2) in a 1450-wide
        // matrix is index 2903.
        int width2 = result.getWidth();
        int height2 = result.getHeight();
        int[] pixels = new int[width2 * height2];

        for (int y = 0; y < height2; y++) {
            int offset = y * width2;
            for (int x = 0; x < width2; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_8888 holds the opaque black modules and the white background exactly as the pixel
        // array sets them.
        Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
        return bitmap;
    }

    private static String encodingFor(CharSequence contents) {

        for (int i = 0; i < contents.length(); i++) {
            // 0xFF is the last ISO-8859-1 code point, so any character above it, such as kana,
            // requests UTF-8.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String tag) {

    }

    /**
     * CODABARの開始・終了文字が無ければ"A"を付加する
     */
    private String padCodabarText(String inp){

        // The end is checked before the start: "12345" becomes "12345A" and then "A12345A", while
        // "A123" gains only an end letter and gives "A123A". Only the letters A to D count as
        // start or stop characters here.
        if(!inp.substring(inp.length()-1).matches("^[A-D]$"))
            inp+="A";

        if(!inp.substring(0,1).matches("^[A-D]$"))
            inp="A"+inp;

        return inp;

    }
}
