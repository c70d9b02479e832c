/*
 * Builds the my-car login screen entirely in code. onCreate turns on the progress indicator.
 * onCreateView inflates the root layout and starts a thread on run(), which waits 700 ms and then
 * posts buildLoginForm and the progress shutdown to the main thread. buildLoginForm appends,
 * inside a scroll view, a header image, texts and a box holding car-number and phone inputs, an
 * error line, a guide link and two image buttons. The next button validates the inputs and passes
 * them on through fragmentListener, and showErrorMessage reveals the same error line. onResume
 * sets up the header and footer and swallows the back key.
 */
package jp.gartador.printemps.fragment.mycarlogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Objects;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * マイカー情報ログイン画面を表示するフラグメントクラス.
 * マイカー情報ログイン画面を表示する為のフラグメントクラスです。
 */

public class MycarLoginFragment extends BaseFragment implements Runnable {

    Resources resources;

    DisplayMetrics displayMetrics;

    RootActivityImpl activity;

    RelativeLayout rootLayout;

    /**
     * While true, taps on the guide link do nothing; it starts false.
     */
    boolean isGuideDialogShown = false;

    GuideDialogFragment guideDialog;

    /**
     * Error line created in buildLoginForm and null until then, so showErrorMessage needs the form
     * to be built first.
     */
    TextView errorText;

    //マイカーログイン画面のフォーム(入力ボックス部分)を作成します。
    public void buildLoginForm(){

        // Must run on the main thread after onCreateView has inflated rootLayout. Every call
        // appends a new full set of views to the frame, which is why run() calls it only once.
        ScrollView scrollViewForMycarLogin = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

        LinearLayout frame = (LinearLayout) scrollViewForMycarLogin.findViewById(R.id.mycar_login_frame);

        // One dip in pixels, times getScale, divided by densityScale and truncated to int. Density
        // 2.0, scale 1.5 and densityScale 2.0 give (int)(2*1.5/2)=1. Every margin and padding
        // below is a multiple of it, so a result under 1 makes them all 0.
        int div_marg = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScale() / activity.densityScale);

        //ヘッドイメージをフレームレイアウトに追加/////////////////////////////////////////////////////////////
        Bitmap image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getImagePath() + "gnote/input_header.png").getAbsolutePath());

        // The image is decoded from the app's image folder and scaled only when getScale is not 1.
        // The header then takes the full display width and the scaled height, so a 100 px tall
        // image at scale 1.5 is 150 px tall. The caution and button images below follow the same
        // steps.
        if(activity.getScale() != 1.0f){
            image = BitmapScaler.scale(image, image.getWidth() * activity.getScale(), image.getHeight() * activity.getScale());
        }

        ImageView headerPhoto = new ImageView(getActivity());

        headerPhoto.setImageBitmap(image);

        FrameLayout.LayoutParams headerPhotoParam = new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), image.getHeight());

        headerPhoto.setLayoutParams(headerPhotoParam);

        frame.addView(headerPhoto);

        /////////////////////////////////////////////////////////////////////////////////////////////

        //通常テキスト部の作成/////////////////////////////////////////////////////////////////////////////////////////
        TextView textView = new TextView(getActivity());

        textView.setText(R.string.title_mycar_login);
        textView.setTextSize(activity.getScale() * 14.0f);
        textView.setTextColor(Color.rgb( 57, 57, 57));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=15*div_marg;

        textView.setLayoutParams(param);

        frame.addView(textView);
        //////////////////////////////////////////////////////////////////////////////////////////////////

        //通常テキスト部の作成/////////////////////////////////////////////////////////////////////////////////////////
        textView = new TextView(getActivity());

        textView.setText(R.string.body_mycar_login);
        textView.setTextSize(activity.getScale() * 14.0f);
        textView.setTextColor(Color.rgb( 57, 57, 57));

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=6*div_marg;

        textView.setLayoutParams(param);

        frame.addView(textView);
        /////////////////////////////////////////////////////////////////////////////////////////////////

        //マイカーログイン入力ボックス/////////////////////////////////////////////////////////////////////////////

        LinearLayout loginBox = new LinearLayout(getActivity());

        // The box is 90% of the display width and centred. Its padding leaves no top inset, so the
        // first text's 18-unit top margin sets the top gap.
        param = new LinearLayout.LayoutParams((int)(activity.getDisplayWidth()*0.9),LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=15*div_marg;

        loginBox.setLayoutParams(param);

        loginBox.setPadding(20*div_marg,0,20*div_marg,20*div_marg);

        loginBox.setOrientation(LinearLayout.VERTICAL);

        loginBox.setBackground(getResources().getDrawable(R.drawable.bg_login_box_mycar));

        //入力ボックスに表示するテキスト/////////////////////////////////////////////////////////////////////////
        textView = new TextView(getActivity());

        textView.setText(R.string.title_mycar_login_box);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(activity.getScale() * 14.0f);
        textView.setTextColor(Color.rgb( 57, 57, 57));

        param = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=18*div_marg;

        textView.setLayoutParams(param);

        loginBox.addView(textView);
        /////////////////////////////////////////////////////////////////////////////////////////////////

        //エラーメッセージ/////////////////////////////////////////////////////////////////////////
        //エラーメッセージのイメージ読み込みと、拡縮
        image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getImagePath() + "gnote/caution.png").getAbsolutePath());

        if(activity.getScale() != 1.0f){
            image = BitmapScaler.scale(image, image.getWidth() * activity.getScale(), image.getHeight() * activity.getScale());
        }

        // The caution bitmap becomes a drawable placed to the left of the error text, 4 units from
        // it.
        BitmapDrawable cautionIcon = new BitmapDrawable(getResources(), image);

        errorText = new TextView(getActivity());

        errorText.setText("エラー　詳細情報入力画面から入力をお願いします");
        errorText.setTextSize(activity.getScale()*11.0f);
        errorText.setTextColor(Color.rgb( 255,  1, 21));

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        param.topMargin=10*div_marg;

        errorText.setLayoutParams(param);

        errorText.setCompoundDrawablesWithIntrinsicBounds(cautionIcon,null, null, null);
        errorText.setCompoundDrawablePadding(4*div_marg);

        // The line starts GONE, so it takes no space. It appears when the phone number fails the
        // pattern check or when showErrorMessage is called.
        errorText.setVisibility(View.GONE);

        loginBox.addView(errorText);

        /////////////////////////////////////////////////////////////////////////////////////////////////

        //車番号入力ボックス//////////////////////////////////////////////////////////////////////////////

        final EditText carNumberInput = new EditText(getActivity());

        // This size is a fixed 14 dip and does not follow getScale, unlike the phone field.
        carNumberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        carNumberInput.setHint(R.string.hint_mycar_login_car_number);
        carNumberInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        carNumberInput.setHintTextColor(Color.rgb(154, 154, 154));
        carNumberInput.setTextColor(Color.rgb( 34, 34, 34));
        carNumberInput.setPadding(16*div_marg,0,0,0);
        carNumberInput.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        carNumberInput.setMaxLines(1);
        carNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);

        InputFilter[] carNumberFilters = new InputFilter[1];

        // At most 4 characters fit; the length filter cuts longer typed or pasted text.
        carNumberFilters[0] = new InputFilter.LengthFilter(4);

        carNumberInput.setFilters(carNumberFilters);

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (activity.getDisplayWidth() * 0.12));

        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=10*div_marg;

        carNumberInput.setLayoutParams(param);

        // On Enter key-down the keyboard is hidden and the text is set back into the field.
        // Returning true consumes Enter, so no newline or focus move follows. Other keys and
        // key-up events pass through.
        carNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder sp = (SpannableStringBuilder) carNumberInput.getText();

                    String number = sp.toString();

                    carNumberInput.setText(number);

                    return true;
                }

                return false;
            }
        });

        loginBox.addView(carNumberInput);

        ///////////////////////////////////////////////////////////////////////////////////////////////

        textView = new TextView(getActivity());

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=10*div_marg;

        textView.setLayoutParams(param);

        textView.setTextColor(Color.rgb( 0, 160, 233));
        textView.setTextSize(activity.getScale()*11.0f);
        textView.setText(R.string.text_mycar_login_guide);
        // Opens GuideDialogFragment under the tag "Tag", unless isGuideDialogShown is true.
        textView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(!isGuideDialogShown) {

                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();

                    guideDialog = GuideDialogFragment.newInstance();

                    guideDialog.show(ft,"Tag");

                }
            }
        });

        loginBox.addView(textView);

        //電話番号入力ボックス/////////////////////////////////////////////////////////////////////////
        final EditText phoneInput = new EditText(getActivity());

        // Unlike the car-number field, this size is scaled by getScale.
        phoneInput.setTextSize(activity.getScale()*14.0f);
        phoneInput.setHint(R.string.hint_mycar_login_phone_number);
        phoneInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        phoneInput.setHintTextColor(Color.rgb(154, 154, 154));
        phoneInput.setTextColor(Color.rgb( 34, 34, 34));
        phoneInput.setPadding(16*div_marg,0, 16,0);
        phoneInput.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        phoneInput.setMaxLines(1);
        phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);

        InputFilter[] phoneFilters = new InputFilter[1];

        // At most 11 characters can be entered.
        phoneFilters[0] = new InputFilter.LengthFilter(11);

        phoneInput.setFilters(phoneFilters);

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(activity.getDisplayWidth()*0.12));

        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=10*div_marg;

        phoneInput.setLayoutParams(param);

        // Enter key-down hides the keyboard and is consumed, with the same body as the car-number
        // listener.
        phoneInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {


                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder sp = (SpannableStringBuilder) carNumberInput.getText();

                    String number = sp.toString();

                    carNumberInput.setText(number);

                    return true;
                }

                return false;
            }
        });

        loginBox.addView(phoneInput);
        ///////////////////////////////////////////////////////////////////////////////////////////////

        //送信ボタン画像 /////////////////////////////////////////////////////////////////////////////

        image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getImagePath() + "gnote/input_button_next.png").getAbsolutePath());

        if(activity.getScale() != 1.0f){
            image = BitmapScaler.scale(image, image.getWidth() * activity.getScale(), image.getHeight() * activity.getScale());
        }

        ImageView nextButton = new ImageView(getActivity());

        nextButton.setImageBitmap(image);

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(activity.getDisplayWidth()*0.12));

        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=15*div_marg;

        nextButton.setLayoutParams(param);

        // The error line is hidden first, so a message from an earlier tap does not stay once the
        // input is fixed or routed to the dialog.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                errorText.setVisibility(View.GONE);

                //テキスト取得
                String carNumber = carNumberInput.getText().toString();
                String phoneNumber = phoneInput.getText().toString();
                // The bundle is filled before validation but is only used when both checks pass.
                Bundle args = new Bundle();
                args.putString("USER_CAR_NUMBER", carNumber);
                args.putString("USER_PHONE_NUMBER", phoneNumber);

                //送信
                if(carNumber.equals("") || phoneNumber.trim().equals("")){
                    String dialogMessage = resources.getString(R.string.dialog_not_input_mycar);
                    BitmapScaler.showDialog(activity, null, dialogMessage, getString(R.string.dialog_button_ok));
                } else if(!phoneNumber.matches("([0-9])|([0-9\\-])+$")) {
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    // fragmentListener and fragmentTag come from BaseFragment; "MYCAR_LOGIN" names
                    // the next step, and the two inputs travel in args.
                    fragmentListener.navigate(fragmentTag, "MYCAR_LOGIN", args);
                }
            }
        });

        loginBox.addView(nextButton);

        ///////////////////////////////////////////////////////////////////////////////////////////////

        //エラーメッセージ/////////////////////////////////////////////////////////////////////////////
        //フォーム下部にあるエラーの説明欄の作成

        textView = new TextView(getActivity());

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=18*div_marg;

        textView.setLayoutParams(param);

        textView.setTextColor(Color.rgb( 57, 57, 57));
        textView.setTextSize(12.0f * activity.getScale());
        textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()),1.0f);
        textView.setText(R.string.text_mycar_login_error_1);

        loginBox.addView(textView);

        textView = new TextView(getActivity());

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=6*div_marg;

        textView.setLayoutParams(param);

        textView.setTextColor(Color.rgb( 57, 57, 57));
        textView.setTextSize(12.0f * activity.getScale());
        textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()),1.0f);
        textView.setText(R.string.text_mycar_login_error_2);

        loginBox.addView(textView);

        //入力ボタン画像 /////////////////////////////////////////////////////////////////////////////

        image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getImagePath() + "gnote/input_button_input.png").getAbsolutePath());

        if(activity.getScale() != 1.0f){
            image = BitmapScaler.scale(image, image.getWidth() * activity.getScale(), image.getHeight() * activity.getScale());
        }

        ImageView inputButton = new ImageView(getActivity());

        inputButton.setImageBitmap(image);

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(activity.getDisplayWidth()*0.12));
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=12*div_marg;

        inputButton.setLayoutParams(param);

        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Navigates straight through the activity to "request_ott_gnote" with no arguments
                // and no validation.
                activity.navigate("", "request_ott_gnote", null);

            }
        });

        loginBox.addView(inputButton);

        frame.addView(loginBox);

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        textView = new TextView(getActivity());

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=16*div_marg;

        textView.setLayoutParams(param);

        textView.setTextColor(Color.rgb( 57, 57, 57));
        textView.setTextSize(11.0f * activity.getScale());
        textView.setText(R.string.text_mycar_login_content_1);

        frame.addView(textView);

        //表示行のパディングを設定する。
        textView = new TextView(getActivity());

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin=6*div_marg;
        // The 120-unit bottom margin leaves blank space below the last line inside the scroll
        // view.
        param.bottomMargin=120*div_marg;

        textView.setLayoutParams(param);

        textView.setTextColor(Color.rgb( 57, 57, 57));
        textView.setTextSize(11.0f * activity.getScale());

        textView.setText(R.string.text_mycar_login_content_2);

        frame.addView(textView);
        //////////////////////////////////////////////////////////////////////////////////////////////////////////

    }

    /**
     * Needs buildLoginForm to have run, since errorText is null until then.
     */
    public void showErrorMessage(){
        errorText.setVisibility(View.VISIBLE);
    }

	@Override
	public View getView(){
		return super.getView();
	}

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The activity is cached here because run()'s posted task still uses it to hide progress
        // after getActivity() returns null. The progress shown here is turned off only in that
        // task.
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        activity.showProgress(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        // The layout is inflated and the build thread started only when there is no saved state.
        // With saved state the existing rootLayout field is returned as is.
        if (state == null) {

            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_login, null);

            rootLayout.setBackgroundColor(Color.rgb( 255, 255, 255));

            Thread backThread = new Thread(this);

            backThread.start();

        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        // Removes every child view and drops the reference when the fragment is destroyed.
        if ( rootLayout != null){

            rootLayout.removeAllViews();

            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
	public void onResume(){

        super.onResume();

        // The header buttons are configured only when headerBar exists, and the footer only when
        // footerBar exists.
        if (activity != null) {
            activity.updateHeader();

            if (activity.headerBar != null) {

                activity.headerBar.setButtonImage(0, 0);
                activity.headerBar.setButtonAction(0, 0);
                activity.headerBar.setButtonImage(2, 1);
                activity.headerBar.setButtonAction(2, 1);

            }
            // The root view is made focusable and takes focus so its key listener receives events.
            Objects.requireNonNull(getView()).setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed and does nothing while this view has focus; every other key
                    // is passed on.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            if (activity.footerBar != null) {
                activity.setFooterMenuScreen("", null);
                activity.setFooterVisible(true);
            }

        }
    }

    @Override
    public void onStart(){
        super.onStart();

    }

    /**
     * Runs on the background thread started in onCreateView. View work is not done here but posted
     * to the main looper.
     */
    @Override
    public void run() {
        try {
            // The 700 ms wait happens off the main thread, so the progress indicator stays visible
            // and responsive meanwhile.
            Thread.sleep(700);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // getActivity() is null here, so the cached activity field is used to hide the
                    // progress indicator.
                    if (getActivity() == null) {	// 表示の前に画面を離れた
                        activity.showProgress(false);
                        return;
                    }
                    buildLoginForm();
                    activity.showProgress(false);
                    // Header menus are shown only after the form is built and progress is hidden.
                    if (activity != null && activity.headerBar != null) {

                        activity.setHeaderMenuVisible(true);
                    }
                }
            });

        } catch(Exception e){
            // Any exception, including an interrupt during the sleep, is printed here, and the
            // form is then not built.
            e.printStackTrace();
        }
    }

}
