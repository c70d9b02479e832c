/*
 * Builds a member login screen that asks for a numeric member ID and a phone number. onCreate
 * shows the activity's progress indicator. onCreateView inflates the layout once and starts a
 * thread that waits 400 ms, then posts buildViews to the main looper; buildViews creates every
 * control in code, after which the progress is hidden. Tapping login validates both fields, sets
 * loginInProgress to block repeat taps, and passes the ID, the phone text and the device's mobile
 * number to navigate under "request_login_hakuju". showGeneralError shows a message given from
 * outside, and it works only after buildViews has created the error views.
 */
package jp.gartador.printemps.fragment.hakuju;

import android.app.Activity;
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
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

import java.io.File;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.fragment.membercard.LoginIdDialog;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Implements Runnable so that the fragment itself is the body of the background thread started in
 * onCreateView.
 */
public class LoginHakujuFragment extends BaseFragment implements Runnable {

    /**
     * Created in buildViews and null before it runs, so any outside access must wait until the
     * screen is built.
     */
    public EditText memberIdInput;
    public EditText memberPhoneInput;
    RootActivityImpl rootActivity;
    RelativeLayout rootLayout;
    Resources resources;
    /**
     * These hold the last message written into each error view. They stay empty until
     * validateInputs or showGeneralError sets them.
     */
    String memberIdErrorMessage = "";
    String phoneErrorMessage = "";
    String message = "";
    /**
     * Set true by the login tap before the request is handed off. While it is true, further login
     * taps return early, and nothing in this class sets it back to false.
     */
    public boolean loginInProgress = false;
    /**
     * These error views are all null until buildViews runs; validateInputs and showGeneralError
     * dereference them without checks.
     */
    TextView memberIdErrorText;
    TextView phoneErrorText;
    TextView generalErrorText;
    FrameLayout memberIdErrorFrame;
    FrameLayout phoneErrorFrame;
    FrameLayout generalErrorFrame;
    LoginIdDialog memberIdDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag is passed as the source tag in every navigate call this screen makes.
        this.fragmentTag = "LoginHakujuFragment";
        rootActivity = (RootActivityImpl) getActivity();
        Activity activity = getActivity();
        resources = activity.getResources();
        // Shown here and hidden only by the runnable posted from run, so the indicator covers the
        // gap until the views are built.
        rootActivity.showProgress(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a kept rootLayout is detached from its old container
        // before it is returned again. Otherwise attaching it a second time would throw
        // IllegalStateException.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        } else {
            // When rootLayout is null but state is being restored, nothing is inflated and null is
            // returned, so no build thread starts for that instance.
            if (savedInstanceState == null) {
                Activity activity = getActivity();
                // Inflated with a null parent, so the root's own layout params from the XML are
                // not applied and the container decides its size.
                rootLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.fragment_login_hakuju, null);
                rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));

                // Building is deferred to a separate thread and then posted back to the main
                // thread, which gives the progress indicator shown in onCreate a chance to appear
                // first.
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootActivity comes from onCreate, so it is null only if onCreate never assigned it.
        if (rootActivity != null) {
            rootActivity.updateHeader();
            // When login cannot be skipped, header buttons 0 and 2 are given images and actions
            // and the footer menu is set. When it can be skipped, the header buttons are hidden
            // and the menu is flagged hidden.
            if (!rootActivity.loginSkippable) {
                //設定フレームの設定と設定フレームへのボタン追加
                if (rootActivity.headerBar != null) {
                    rootActivity.headerBar.setButtonImage(0, 0);
                    rootActivity.headerBar.setButtonAction(0, 0);
                    rootActivity.headerBar.setButtonImage(2, 1);
                    rootActivity.headerBar.setButtonAction(2, 1);
                }
                //フッターレイアウトを変更する
                if (rootActivity.footerBar == null) {
                    // This early return also skips setBackButtonVisible(false) below, so when
                    // there is no footer the back button keeps whatever state it had.
                    return;
                }
                rootActivity.setFooterMenuScreen("", null);
            } else {
                if (rootActivity.headerBar != null) {
                    rootActivity.headerBar.hideButtons();
                }
                rootActivity.menuHidden = true;
            }
            rootActivity.setBackButtonVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // Clearing rootLayout means a later onCreateView on a new instance inflates and builds
        // from scratch instead of reusing stale views.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the background thread started in onCreateView. It waits 400 ms, then hands view
     * building to the main looper, because views may only be touched there. Any exception,
     * including an interrupt during the sleep, is swallowed. In that case neither buildViews nor
     * showProgress(false) runs, and the loading indicator shown in onCreate stays up.
     */
    public void run() {

        try {
            // An interrupt here lands in the empty catch below, so the post never happens.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (getActivity() == null) { //組み立ての前に画面を離れた
                        // Uses the activity captured in onCreate, so the progress indicator is
                        // hidden even though the fragment is no longer attached.
                        rootActivity.showProgress(false);
                        return;
                    }
                    //ログインのレイアウトを組み立てる
                    buildViews();
                    rootActivity.showProgress(false);
                }
            });
        } catch (Exception e) {
        }
    }

    private void buildViews() {

        //ログインのレイアウトを設定する
        ScrollView scroll = (ScrollView) rootLayout.findViewById(R.id.scroll);
        // Every generated view is appended to this container in order, so the sequence of addView
        // calls below decides the vertical order on screen.
        LinearLayout linear = (LinearLayout) scroll.findViewById(R.id.linearLoginHakuju);

        //タイトルを作る
        TextView txtTitle = new TextView(getActivity());
        txtTitle.setText(resources.getString(R.string.login_title));
        // 14 times the scale is truncated to an int before use; with a scale of 1.5 the title size
        // is 21. The error texts below skip the cast, giving 19.5 for 13 times 1.5.
        txtTitle.setTextSize((int) (14 * rootActivity.getScale()));
        txtTitle.setTextColor(Color.rgb(33, 174, 230));
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams txtTitleLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtTitleLinear.gravity = Gravity.CENTER_HORIZONTAL;
        txtTitleLinear.setMargins(0, (int) (rootActivity.getDisplayWidth() * 0.05), 0, 0);
        txtTitle.setLayoutParams(txtTitleLinear);
        linear.addView(txtTitle);

        //会員ID,電話番号入力エラーのLayoutを作る
        //会員ID用
        memberIdErrorFrame = new FrameLayout(getActivity());
        memberIdErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        // Each input and error frame is 90% of the display width wide and a tenth of the width
        // high, with a 5% left margin, so it sits centered. For a 1080 px width that gives 972 by
        // 108 px with a 54 px margin.
        LinearLayout.LayoutParams memberIdErrorFrameLinear = new LinearLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.9), (int) (rootActivity.getDisplayWidth() * 0.1));
        memberIdErrorFrameLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.02), 0, 0);
        memberIdErrorFrame.setLayoutParams(memberIdErrorFrameLinear);

        //入力エラーのテキスト
        memberIdErrorText = new TextView(getActivity());
        memberIdErrorText.setTextSize(13 * rootActivity.getScale());
        memberIdErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams memberIdErrorTextLinear = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        memberIdErrorTextLinear.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        memberIdErrorTextLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.02), 0, 0, 0);
        memberIdErrorText.setLayoutParams(memberIdErrorTextLinear);
        memberIdErrorFrame.addView(memberIdErrorText);

        linear.addView(memberIdErrorFrame); //エラーのレイアウトを上部へ設定する
        // The error frames are added above the inputs but set GONE, so they take no space until
        // validateInputs or showGeneralError makes them visible.
        memberIdErrorFrame.setVisibility(View.GONE); //エラーレイアウトを非表示

        //電話番号用
        phoneErrorFrame = new FrameLayout(getActivity());
        phoneErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams phoneErrorFrameLinear = new LinearLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.9), (int) (rootActivity.getDisplayWidth() * 0.1));
        phoneErrorFrameLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.02), 0, 0);
        phoneErrorFrame.setLayoutParams(phoneErrorFrameLinear);


        //入力エラーのテキスト
        phoneErrorText = new TextView(getActivity());
        phoneErrorText.setTextSize(13 * rootActivity.getScale());
        phoneErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams phoneErrorTextLinear = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneErrorTextLinear.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        phoneErrorTextLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.02), 0, 0, 0);
        phoneErrorText.setLayoutParams(phoneErrorTextLinear);
        phoneErrorFrame.addView(phoneErrorText);

        linear.addView(phoneErrorFrame); //エラーのレイアウトを上部へ設定する
        phoneErrorFrame.setVisibility(View.GONE); //エラーレイアウトを非表示

        //ログイン要求より返ったエラー表示に使う
        //全般用
        generalErrorFrame = new FrameLayout(getActivity());
        generalErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams generalErrorFrameLinear = new LinearLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.9), (int) (rootActivity.getDisplayWidth() * 0.1));
        generalErrorFrameLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.02), 0, 0);
        generalErrorFrame.setLayoutParams(generalErrorFrameLinear);

        //入力エラーのテキスト
        generalErrorText = new TextView(getActivity());
        generalErrorText.setTextSize(13 * rootActivity.getScale());
        generalErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams generalErrorTextLinear = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        generalErrorTextLinear.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        generalErrorTextLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.02), 0, 0, 0);
        generalErrorText.setLayoutParams(generalErrorTextLinear);
        generalErrorFrame.addView(generalErrorText);

        linear.addView(generalErrorFrame); //エラーのレイアウトを上部へ設定する
        generalErrorFrame.setVisibility(View.GONE); //エラーレイアウトを非表示

        //会員IDのレイアウトを作る
        //会員ID用

        //見出し
        TextView txtMemberId = new TextView(getActivity());
        txtMemberId.setText(resources.getString(R.string.login_member_id));
        txtMemberId.setTextSize((int) (13 * rootActivity.getScale()));
        txtMemberId.setTextColor(Color.rgb(34, 34, 34));
        txtMemberId.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams txtMemberIdLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMemberIdLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.02), 0, 0);
        txtMemberId.setLayoutParams(txtMemberIdLinear);
        linear.addView(txtMemberId);

        FrameLayout memberIdFrame = new FrameLayout(getActivity());
        memberIdFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams memberIdLinear = new LinearLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.9), (int) (rootActivity.getDisplayWidth() * 0.1));
        memberIdLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.02), 0, 0);
        memberIdFrame.setLayoutParams(memberIdLinear);

        memberIdInput = new EditText(getActivity());
        // Removing the default EditText background drops its underline; the bordered FrameLayout
        // around it provides the visible box instead.
        memberIdInput.setBackground(null);
        memberIdInput.bringToFront();
        memberIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberIdInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The scaled size is truncated to an int before dividing by fontScale; with a scale of 1.5
        // the dividend is 19.
        memberIdInput.setTextSize((int) (13 * rootActivity.getScale()) / rootActivity.fontScale);
        memberIdInput.setSingleLine();
        memberIdInput.setHint(R.string.login_hint_member_id);
        memberIdInput.setHintTextColor(Color.rgb(174, 174, 174));
        memberIdInput.setPadding(0, 1, 0, 1);
        memberIdInput.setEnabled(true); //有効にする
        memberIdInput.setMaxLines(1); //テキストは1行まで
        // The member ID is restored from preferences under a key that ends with the activity's
        // storeKey. An empty string means nothing is saved.
        String savedMemberId = AppPreferences.getInstance(getContext()).getString("hakuju_id_" + rootActivity.storeKey); // ID復元
        if (!savedMemberId.equals("")) {
            memberIdInput.setText(savedMemberId);
            // The text watcher is attached only after this setText, so it does not fire for the
            // restored ID, and the larger 18-based size must be set here by hand.
            memberIdInput.setTextSize((int) (18 * rootActivity.getScale()) / rootActivity.fontScale);
        }
        memberIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) memberIdInput.getText();
                String input = spannableStringBuilder.toString();
                if (input == null || input.equals("")) {
                    memberIdInput.setTextSize((int) (13 * rootActivity.getScale()) / rootActivity.fontScale);
                } else {
                    memberIdInput.setTextSize((int) (18 * rootActivity.getScale()) / rootActivity.fontScale);
                }
            }
        });

        FrameLayout.LayoutParams memberIdInputLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT fills the frame, and the 3% left margin insets the text from the border.
        // For a 1080 px width that margin is 32 px.
        memberIdInputLayoutParams.gravity = Gravity.RIGHT;
        memberIdInputLayoutParams.setMargins((int) (rootActivity.getDisplayWidth() * 0.03), 0, 0, 0);
        memberIdInput.setLayoutParams(memberIdInputLayoutParams);
        memberIdFrame.addView(memberIdInput);

        linear.addView(memberIdFrame);

        //電話番号のレイアウトを作る
        //電話番号用

        //見出し
        TextView txtMemberPhone = new TextView(getActivity());
        txtMemberPhone.setText(resources.getString(R.string.login_member_phone));
        txtMemberPhone.setTextSize((int) (13 * rootActivity.getScale()));
        txtMemberPhone.setTextColor(Color.rgb(34, 34, 34));
        txtMemberPhone.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams txtMemberPhoneLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMemberPhoneLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.04), 0, 0);
        txtMemberPhone.setLayoutParams(txtMemberPhoneLinear);
        linear.addView(txtMemberPhone);

        FrameLayout memberPhoneFrame = new FrameLayout(getActivity());
        memberPhoneFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams memberPhoneLinear = new LinearLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.9), (int) (rootActivity.getDisplayWidth() * 0.1));
        memberPhoneLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.02), 0, 0);
        memberPhoneFrame.setLayoutParams(memberPhoneLinear);

        memberPhoneInput = new EditText(getActivity());
        memberPhoneInput.setBackground(null);
        memberPhoneInput.bringToFront();
        memberPhoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberPhoneInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        memberPhoneInput.setTextSize((int) (13 * rootActivity.getScale()) / rootActivity.fontScale);
        memberPhoneInput.setSingleLine();
        memberPhoneInput.setHint(R.string.login_hint_member_phone);
        memberPhoneInput.setHintTextColor(Color.rgb(174, 174, 174));
        memberPhoneInput.setPadding(0, 1, 0, 1);
        memberPhoneInput.setEnabled(true); //有効にする
        memberPhoneInput.setMaxLines(1); //テキストは1行まで
        memberPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the member ID watcher: 13-based size when empty, 18-based size once
                // there is any text. The phone field has no saved value to restore.
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) memberPhoneInput.getText();
                String input = spannableStringBuilder.toString();
                if (input == null || input.equals("")) {
                    memberPhoneInput.setTextSize((int) (13 * rootActivity.getScale()) / rootActivity.fontScale);
                } else {
                    memberPhoneInput.setTextSize((int) (18 * rootActivity.getScale()) / rootActivity.fontScale);
                }
            }
        });

        FrameLayout.LayoutParams memberPhoneInputLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        memberPhoneInputLayoutParams.gravity = Gravity.RIGHT;
        memberPhoneInputLayoutParams.setMargins((int) (rootActivity.getDisplayWidth() * 0.03), 0, 0, 0);
        memberPhoneInput.setLayoutParams(memberPhoneInputLayoutParams);
        memberPhoneFrame.addView(memberPhoneInput);

        linear.addView(memberPhoneFrame);

        //ログインボタンを作る
        //ログインボタン
        Bitmap bitmapLoginReq = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "hakuju/login_btn_login.png").getAbsolutePath());
        if (rootActivity.getScale() != 1.0f) {
            bitmapLoginReq = BitmapScaler.scale(bitmapLoginReq, (float) bitmapLoginReq.getWidth() * (float) rootActivity.getScale(), (float) bitmapLoginReq.getHeight() * rootActivity.getScale());
        }
        ImageView imageLogiReq = new ImageView(getActivity());
        imageLogiReq.setImageBitmap(bitmapLoginReq);
        final LinearLayout.LayoutParams imageLoginReqLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageLoginReqLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageLoginReqLayoutParams.setMargins(0, (int) (rootActivity.getDisplayWidth() * 0.05), 0, 0);
        imageLogiReq.setLayoutParams(imageLoginReqLayoutParams);
        linear.addView(imageLogiReq);

        imageLogiReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides any earlier general error first, so a stale message does not stay up while
                // the new attempt is validated or sent.
                generalErrorFrame.setVisibility(View.GONE);
                //入力チェックを行う
                if (validateInputs() == false) {
                    return;
                } else {
                    if (loginInProgress == true) {
                        return;
                    } else {
                        loginInProgress = true;
                    }

                    // Shown before handing off the request. The posted runnable in run has already
                    // hidden the first indicator by this point.
                    rootActivity.showProgress(true);
                    //入力チェックがOKなので、ログインをリクエストする
                    Bundle args = new Bundle();

                    args.putString("hakuju_id", memberIdInput.getText().toString());
                    // The phone number field's text is sent under the key "password".
                    args.putString("password", memberPhoneInput.getText().toString());

                    //引数に端末の電話番号を追加する
                    args.putString("mobile_number", RootActivityImpl.deviceInfo.getMobileNumber());

                    // loginInProgress stays true after this call, so the button ignores taps until
                    // something sets it false again.
                    fragmentListener.navigate(fragmentTag, "request_login_hakuju", args);
                }
            }
        });

        //アカウントを忘れた方
        //横並びのLinearLayoutを作る
        LinearLayout llWrap = new LinearLayout(getActivity());
        llWrap.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llWrapLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llWrapLinear.gravity = Gravity.CENTER_HORIZONTAL;
        llWrapLinear.setMargins(0, (int) (rootActivity.getDisplayWidth() * 0.03), 0, 0);
        llWrap.setLayoutParams(llWrapLinear);

        //アカウントを忘れた方へ
        TextView forgotId = new TextView(getActivity());
        forgotId.setTextColor(Color.rgb(34, 34, 34));
        forgotId.setText(resources.getString(R.string.login_forgot_member));
        forgotId.setTextSize((int) (12 * rootActivity.getScale()));
        llWrap.addView(forgotId);

        TextView contactMail = new TextView(getActivity());
        contactMail.setTextColor(Color.rgb(33, 174, 230));
        contactMail.setText(resources.getString(R.string.login_member_mail));
        contactMail.setTextSize((int) (12 * rootActivity.getScale()));
        contactMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //お問い合わせメールへ
                fragmentListener.navigate(fragmentTag, "move_contact_hakuju", null);
            }
        });
        llWrap.addView(contactMail);

        linear.addView(llWrap);

        //会員ID詳細
        //見出し
        TextView txtMemberIdDetailTitle = new TextView(getActivity());
        txtMemberIdDetailTitle.setText(resources.getString(R.string.login_member_id_title));
        txtMemberIdDetailTitle.setTextColor(Color.rgb(34, 34, 34));
        txtMemberIdDetailTitle.setTextSize(13 * rootActivity.getScale());
        txtMemberIdDetailTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams txtMemberIdDetailTitleLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMemberIdDetailTitleLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.07), 0, 0);
        txtMemberIdDetailTitle.setLayoutParams(txtMemberIdDetailTitleLinear);
        linear.addView(txtMemberIdDetailTitle);

        FrameLayout memberIdDetailLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams memberIdDetailLayoutLinear = new LinearLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        memberIdDetailLayoutLinear.gravity = Gravity.CENTER_HORIZONTAL;
        memberIdDetailLayoutLinear.setMargins(0, (int) (rootActivity.getDisplayWidth() * 0.01), 0, 0);
        memberIdDetailLayout.setLayoutParams(memberIdDetailLayoutLinear);

        // Two string resources are joined into one, so the span offsets below apply to the
        // combined text.
        String memberIdExplainText = resources.getString(R.string.login_member_detail_id) + resources.getString(R.string.login_member_detail_explain);
        SpannableString spannableMemberIdExplain = new SpannableString(memberIdExplainText);
        // Colors the characters from index 34 up to but not including 41. setSpan throws
        // IndexOutOfBoundsException if the joined text is shorter than 41 characters, so changing
        // either resource can break or shift this highlight.
        spannableMemberIdExplain.setSpan(new ForegroundColorSpan(Color.rgb(33, 174, 230)), 34, 41, 0);

        TextView txtMemberIdDetail = new TextView(getActivity());
        txtMemberIdDetail.setTextColor(Color.rgb(34, 34, 34));
        txtMemberIdDetail.setText(spannableMemberIdExplain);
        txtMemberIdDetail.setTextSize((int) (12 * rootActivity.getScale()));
        memberIdDetailLayout.addView(txtMemberIdDetail);

        // An empty FrameLayout added after the text, so it lies on top of it at the bottom and
        // acts as an invisible tap target. It is 40% of the display width wide with a 10% left
        // inset, and its height is 4% of the screen height rather than of the width.
        FrameLayout memberIdDialogBtn = new FrameLayout(getActivity());
        FrameLayout.LayoutParams memberIdDialogBtnLinear = new FrameLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.4), (int) (rootActivity.getScreenHeight() * 0.04));
        memberIdDialogBtnLinear.gravity = Gravity.BOTTOM;
        memberIdDialogBtnLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.1), 0, 0, 0);
        memberIdDialogBtn.setLayoutParams(memberIdDialogBtnLinear);
        memberIdDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //dialogでIDを再表示する
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // A new dialog instance is created and shown on every tap, and the field keeps
                // only the most recent one.
                memberIdDialog = LoginIdDialog.newInstance();
                memberIdDialog.show(ft, "Tag");
            }
        });
        memberIdDetailLayout.addView(memberIdDialogBtn);
        linear.addView(memberIdDetailLayout);


        //電話番号詳細
        //見出し
        TextView txtMemberPhoneTitle = new TextView(getActivity());
        txtMemberPhoneTitle.setText(resources.getString(R.string.login_member_phone_title));
        txtMemberPhoneTitle.setTextColor(Color.rgb(34, 34, 34));
        txtMemberPhoneTitle.setTextSize(13 * rootActivity.getScale());
        txtMemberPhoneTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams txtMemberPhoneTitleLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMemberPhoneTitleLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.05), 0, 0);
        txtMemberPhoneTitle.setLayoutParams(txtMemberPhoneTitleLinear);
        linear.addView(txtMemberPhoneTitle);

        //1行目
        TextView txtMemberPhoneDetailFirst = new TextView(getActivity());
        txtMemberPhoneDetailFirst.setText(resources.getString(R.string.login_member_detail_phone1));
        txtMemberPhoneDetailFirst.setTextColor(Color.rgb(34, 34, 34));
        txtMemberPhoneDetailFirst.setTextSize(13 * rootActivity.getScale());
        LinearLayout.LayoutParams txtMemberPhoneDetailFirstLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMemberPhoneDetailFirstLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), (int) (rootActivity.getDisplayWidth() * 0.02), 0, 0);
        txtMemberPhoneDetailFirst.setLayoutParams(txtMemberPhoneDetailFirstLinear);
        linear.addView(txtMemberPhoneDetailFirst);

        //2行目
        TextView txtMemberPhoneDetailSecond = new TextView(getActivity());
        txtMemberPhoneDetailSecond.setText(resources.getString(R.string.login_member_detail_phone2));
        txtMemberPhoneDetailSecond.setTextColor(Color.rgb(34, 34, 34));
        txtMemberPhoneDetailSecond.setTextSize(13 * rootActivity.getScale());
        // Unlike the first line, this text is limited to 90% of the width, so long text wraps
        // inside the same margins as the input frames.
        LinearLayout.LayoutParams txtMemberPhoneDetailSecondLinear = new LinearLayout.LayoutParams((int) (rootActivity.getDisplayWidth() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMemberPhoneDetailSecondLinear.setMargins((int) (rootActivity.getDisplayWidth() * 0.05), 0, 0, 0);
        txtMemberPhoneDetailSecond.setLayoutParams(txtMemberPhoneDetailSecondLinear);
        linear.addView(txtMemberPhoneDetailSecond);


        //新規登録ボタン
        Bitmap bitmapNew = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "hakuju/login_btn_new-entry.png").getAbsolutePath());
        if (rootActivity.getScale() != 1.0f) {
            bitmapNew = BitmapScaler.scale(bitmapNew, (float) bitmapNew.getWidth() * (float) rootActivity.getScale(), (float) bitmapNew.getHeight() * rootActivity.getScale());
        }
        ImageView imageNew = new ImageView(getActivity());
        imageNew.setImageBitmap(bitmapNew);
        final LinearLayout.LayoutParams imageNewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageNewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageNewLayoutParams.setMargins(0, (int) (rootActivity.getDisplayWidth() * 0.05), 0, 0);
        // The 7% bottom margin is added only when there is no skip button, because the skip button
        // carries that bottom margin itself when it is shown.
        if(!rootActivity.loginSkippable){
            imageNewLayoutParams.setMargins(0, (int) (rootActivity.getDisplayWidth() * 0.05), 0, (int) (rootActivity.getDisplayWidth() * 0.07));
        }
        imageNew.setLayoutParams(imageNewLayoutParams);
        linear.addView(imageNew);

        imageNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //新規登録へ
                rootActivity.navigate(fragmentTag, "move_register_hakuju", null);

            }
        });

        // スキップボタンレイアウト設定
        if (rootActivity.loginSkippable) {
            Bitmap skipBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getImagePath() + "hakuju/login_btn_skip.png").getAbsolutePath());
            if (rootActivity.getScale() != 1.0f) {
                skipBitmap = BitmapScaler.scale(skipBitmap, (float) skipBitmap.getWidth() * (float) rootActivity.getScale(), (float) skipBitmap.getHeight() * rootActivity.getScale());
            }
            ImageView skipImage = new ImageView(getActivity());
            skipImage.setImageBitmap(skipBitmap);
            final LinearLayout.LayoutParams skipImagLlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            skipImagLlayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            skipImagLlayoutParams.setMargins(0, (int) (rootActivity.getDisplayWidth() * 0.02), 0, (int) (rootActivity.getDisplayWidth() * 0.07));
            skipImage.setLayoutParams(skipImagLlayoutParams);
            skipImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ホームへ
                    rootActivity.navigate(fragmentTag, "move_home", null);
                }
            });
            linear.addView(skipImage);
            // Records on the activity that the skip button is now on screen.
            rootActivity.skipButtonShown = true;
        }
    }

    /**
     * Returns true only when both fields are non-empty. Each empty
     * field shows its own error frame with a fixed message, and each filled field hides its frame.
     * Both fields are always checked, so both errors can show at once.
     */
    public boolean validateInputs() {
        boolean valid = true;

        // Only a zero-length text counts as empty; the text is not trimmed first.
        if (memberIdInput.getText().toString().equals("")) {
            // The message is kept in the field as well as shown in the error view.
            memberIdErrorMessage = "会員IDを入力してください。";
            memberIdErrorText.setText(memberIdErrorMessage);
            memberIdErrorFrame.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            memberIdErrorFrame.setVisibility(View.GONE);
        }

        if (memberPhoneInput.getText().toString().equals("")) {
            phoneErrorMessage = "電話番号を入力してください。";
            phoneErrorText.setText(phoneErrorMessage);
            phoneErrorFrame.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            phoneErrorFrame.setVisibility(View.GONE);
        }
        return valid;
    }

    //エラーメッセージを出力する
    public void showGeneralError(String error) {
        // generalErrorText and generalErrorFrame are created in buildViews, so this must be called
        // after the screen is built and on the main thread. The frame stays visible until the next
        // login tap hides it.
        message = error;

        generalErrorText.setText(message);
        generalErrorFrame.setVisibility(View.VISIBLE);
    }

}
