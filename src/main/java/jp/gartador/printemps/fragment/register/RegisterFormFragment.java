/*
 * Builds a long, scrolling member-registration form in code, checks what was entered, and passes
 * the values on to a confirmation step. onCreate turns on a progress indicator. onCreateView
 * inflates an empty layout and starts a thread. run waits, then posts setupViews to the main
 * thread, which adds every label, input, picker and error banner and then hides the progress
 * indicator. Choosing a prefecture rebuilds the shop list and swaps a new shop picker into its
 * frame. The submit button runs validate, which shows or hides one error banner per field, and
 * sends a Bundle only when every check passes.
 */
package jp.gartador.printemps.fragment.register;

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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.data.PrefectureItem;
import jp.gartador.printemps.data.ShopCategory;
import jp.gartador.printemps.common.widget.ItemPickerDialog;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.preference.AppPreferences;
import jp.gartador.printemps.fragment.BirthdayDialogFragment;

/**
 * A fragment that is also its own Runnable; the Runnable side is the delayed form build started
 * from onCreateView. Every view is created in setupViews and kept in a field so that validate,
 * loadShops, setAddress and setBirthday can reach it later. None of those methods may run before
 * setupViews has finished, because until then the fields they use are still null.
 */
public class RegisterFormFragment extends BaseFragment implements Runnable{
    /**
     * Cached from the activity in onCreate and used for every string and string-array lookup in
     * setupViews.
     */
    Resources resources;
    /**
     * Root of the inflated layout. It is kept across onCreateView calls so an already built form
     * is returned instead of rebuilt, and it is emptied and set to null in onDestroy.
     */
    RelativeLayout rootView;
    /**
     * The hosting activity, cast once in onCreate. It supplies the scale, display width and font
     * scale used for sizing, the stored prefecture and shop data, the user's member number, the
     * header bar and navigation.
     */
    RootActivityImpl mainActivity;
    /**
     * Scrolled at the end of validate so the error banners, which sit above all the inputs, can be
     * brought into view.
     */
    ScrollView scrollView;
    /**
     * Free-text inputs. Their current text is what validate checks and what the submit button
     * copies into the outgoing Bundle.
     */
    EditText nameInput, kanaInput, zipInput, addressInput, homeInput, apartmentInput, phoneInput, emailInput;
    /**
     * Pickers that stay invisible inside their frames and are opened by tapping the frame.
     * shopSpinner is replaced with a new instance each time loadShops runs after the first picker
     * exists.
     */
    ItemPickerDialog genderSpinner, prefectureSpinner, shopSpinner;
    /**
     * A tap on the matching frame sets the flag to true, and the first selection callback after
     * that sets it back to false. A callback that arrives while the flag is false returns without
     * changing anything, so only picks that follow a tap update the shown text.
     */
    boolean genderSelecting = false, prefectureSelecting = false, shopSelecting = false;
    /**
     * Text views that show the chosen values. validate treats empty text as nothing chosen, and
     * their text is what gets submitted. A hint is not part of getText, so prefectureText and
     * shopText still count as empty while they show only their hints.
     */
    public TextView genderText, birthdayText, prefectureText, shopText;
    ImageView genderArrow, prefectureArrow, shopArrow, agreeCheckBox;
    /**
     * Arrow at the right of the birthday frame. It is public, and setBirthday hides it once a date
     * text has been set.
     */
    public ImageView birthdayIcon;

    /**
     * One bordered banner per checked field. All of them are added directly below the title,
     * before any input, and each stays GONE until validate finds a problem with its field.
     */
    FrameLayout agreeErrorFrame, nameErrorFrame, kanaErrorFrame, genderErrorFrame, zipErrorFrame,
    addressErrorFrame, homeErrorFrame, apartmentErrorFrame, phoneErrorFrame, emailErrorFrame,
    prefectureErrorFrame, shopErrorFrame;
    /**
     * Message text views inside the banners. validate writes the current message into the matching
     * one before making its banner visible.
     */
    TextView nameError, kanaError, genderError, zipError, addressError, homeError, apartmentError,
    phoneError, emailError, prefectureError, shopError, agreeError;
    /**
     * The list returned by the activity's prefectureStore. loadPrefectures uses it only for the
     * loop bound.
     */
    ArrayList<PrefectureItem> prefectureItems;
    /**
     * Filled by loadPrefectures together with prefectureIds. The name at picker position i must
     * have its id at prefectureIds index i, because the prefecture listener looks the id up by
     * position.
     */
    ArrayList<String> prefectureNames = new ArrayList<>();
    ArrayList<Integer> prefectureIds = new ArrayList<>();
    /**
     * Names of the shops that belong to the current prefectureId, rebuilt by loadShops. The shop
     * picker is built from this list, and its listener reads it by position, so list and picker
     * must stay in the same order.
     */
    ArrayList<String> shopNames = new ArrayList<>();
    /**
     * The last message written by validate or validateEmail for each field. Each one only mirrors
     * what was set on the matching error text view.
     */
    String nameMessage, kanaMessage, genderMessage, zipMessage, addressMessage, homeMessage,
    apartmentMessage, phoneMessage, emailMessage, prefectureMessage, shopMessage, agreeMessage;
    /**
     * Id of the chosen prefecture, 0 until the user picks one. setupViews calls loadShops with
     * this value, so the first shop list holds only shops whose prefecture id equals 0.
     */
    int prefectureId = 0;
    /**
     * Sent as bitrhday_Param on submit. This class never assigns it, so it stays an empty string
     * unless code outside the class writes this public field.
     */
    public String birthday = "";
    /**
     * Kept as a field so loadShops can attach the same listener to every replacement shop picker.
     * It is null until setupViews reaches the point where the listener is created.
     */
    AdapterView.OnItemSelectedListener shopItemSelectedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source tag in every navigate call this fragment makes.
        fragmentTag = "RegisterHakujuFragment";
        mainActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The indicator stays on until the build posted from run finishes, or until run finds the
        // activity already gone.
        mainActivity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeated onCreateView the already built form is returned as it is. It is first
        // removed from its old parent, because a view can have only one parent and adding it to a
        // second one throws.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The form is built only when there is no saved state. The method returns immediately with
        // an empty inflated layout, and the thread started below fills it in later.
        if(null == savedInstanceState) {
            // Inflated with no parent, so the returned root is not attached to any container and
            // can be handed back directly.
            rootView = (RelativeLayout)getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_register_hakuju, null);

            rootView.setBackgroundColor(Color.rgb(242, 246, 248));

            // Calls run on a new thread, which sleeps and then posts the real build to the main
            // looper.
            new Thread(this).start();

        }

        return rootView;
    }



    /**
     * Builds the whole form into the LinearLayout inside the scroll view, in display order: the
     * title, all error banners, the explanation row, each labelled field, the agreement row, the
     * submit button and the privacy link. It must run on the main thread, and only once per
     * rootView, because each call appends a new set of views and overwrites the fields that point
     * at them. Sizes and margins are fractions of mainActivity.getDisplayWidth() cast to int: on a
     * width of 1080, 0.94 gives 1015, 0.03 gives 32 and 0.1 gives 108.
     */
    private void setupViews() {
        //スクロールビュー
        scrollView = (ScrollView)rootView.findViewById(R.id.scroll);

        LinearLayout baseLayout = (LinearLayout)scrollView.findViewById(R.id.linearRegisterHakuju);
        TextView title = new TextView(getActivity());
        title.setText(resources.getString(R.string.register_title));
        // Text sizes are a base size multiplied by mainActivity.getScale(). At a scale of 1.5, the
        // 14 used here becomes 21.
        title.setTextSize(14 * mainActivity.getScale());
        title.setTextColor(Color.rgb(33, 174, 230));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        // A top margin of 5% of the width, which is 54 on a width of 1080. The title is centred
        // horizontally by its layout gravity rather than by a margin.
        titleParams.topMargin= (int)(mainActivity.getDisplayWidth() * 0.05);
        title.setLayoutParams(titleParams);
        baseLayout.addView(title);

        //名前エラーフレーム
        int space = (int)(mainActivity.getDisplayWidth() * 0.02);
        // Each banner that follows uses the same recipe: a frame of 94% width with the error
        // border, a red message text view inside it, the frame added to baseLayout, and then the
        // frame set to GONE. Only the field it belongs to differs.
        nameErrorFrame = new FrameLayout(getActivity());
        nameErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        nameErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams nameErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        nameErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        nameErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        nameErrorFrame.setLayoutParams(nameErrorParams);
        nameError = new TextView(getActivity());
        nameError.setTextSize(13 * mainActivity.getScale());
        nameError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams nameErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nameErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        nameErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        nameError.setLayoutParams(nameErrorTextParams);
        nameErrorFrame.addView(nameError);
        baseLayout.addView(nameErrorFrame);
        // GONE instead of INVISIBLE, so a hidden banner takes no space and leaves no gap above the
        // form.
        nameErrorFrame.setVisibility(View.GONE);

        //フリガナエラーフレーム
        kanaErrorFrame = new FrameLayout(getActivity());
        kanaErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        kanaErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams kanaErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        kanaErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        kanaErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        kanaErrorFrame.setLayoutParams(kanaErrorParams);
        kanaError = new TextView(getActivity());
        kanaError.setTextSize(13 * mainActivity.getScale());
        kanaError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams kanaErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        kanaErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        kanaErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        kanaError.setLayoutParams(kanaErrorTextParams);
        kanaErrorFrame.addView(kanaError);
        baseLayout.addView(kanaErrorFrame);
        kanaErrorFrame.setVisibility(View.GONE);

        //性別エラーフレーム
        genderErrorFrame = new FrameLayout(getActivity());
        genderErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        genderErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams genderErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        genderErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        genderErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        genderErrorFrame.setLayoutParams(genderErrorParams);
        genderError = new TextView(getActivity());
        genderError.setTextSize(13 * mainActivity.getScale());
        genderError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams genderErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        genderErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        genderErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        genderError.setLayoutParams(genderErrorTextParams);
        genderErrorFrame.addView(genderError);
        baseLayout.addView(genderErrorFrame);
        genderErrorFrame.setVisibility(View.GONE);

        //郵便番号エラーフレーム
        zipErrorFrame = new FrameLayout(getActivity());
        zipErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        zipErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams zipErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        zipErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        zipErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        zipErrorFrame.setLayoutParams(zipErrorParams);
        zipError = new TextView(getActivity());
        zipError.setTextSize(13 * mainActivity.getScale());
        zipError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams zipErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        zipErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        zipErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        zipError.setLayoutParams(zipErrorTextParams);
        zipErrorFrame.addView(zipError);
        baseLayout.addView(zipErrorFrame);
        zipErrorFrame.setVisibility(View.GONE);

        //住所エラーフレーム
        addressErrorFrame = new FrameLayout(getActivity());
        addressErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        addressErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams addressErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        addressErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        addressErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        addressErrorFrame.setLayoutParams(addressErrorParams);
        addressError = new TextView(getActivity());
        addressError.setTextSize(13 * mainActivity.getScale());
        addressError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams addressErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addressErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        addressErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        addressError.setLayoutParams(addressErrorTextParams);
        addressErrorFrame.addView(addressError);
        baseLayout.addView(addressErrorFrame);
        addressErrorFrame.setVisibility(View.GONE);

        //番地エラーフレーム
        homeErrorFrame = new FrameLayout(getActivity());
        homeErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        homeErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams homeErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        homeErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        homeErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        homeErrorFrame.setLayoutParams(homeErrorParams);
        homeError = new TextView(getActivity());
        homeError.setTextSize(13 * mainActivity.getScale());
        homeError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams homeErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        homeErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        homeErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        homeError.setLayoutParams(homeErrorTextParams);
        homeErrorFrame.addView(homeError);
        baseLayout.addView(homeErrorFrame);
        homeErrorFrame.setVisibility(View.GONE);

        //マンション名エラーフレーム
        apartmentErrorFrame = new FrameLayout(getActivity());
        apartmentErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        apartmentErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams apartmentErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        apartmentErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        apartmentErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        apartmentErrorFrame.setLayoutParams(apartmentErrorParams);
        apartmentError = new TextView(getActivity());
        apartmentError.setTextSize(13 * mainActivity.getScale());
        apartmentError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams apartmentErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        apartmentErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        apartmentErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        apartmentError.setLayoutParams(apartmentErrorTextParams);
        apartmentErrorFrame.addView(apartmentError);
        baseLayout.addView(apartmentErrorFrame);
        apartmentErrorFrame.setVisibility(View.GONE);

        //電話番号エラーフレーム
        phoneErrorFrame = new FrameLayout(getActivity());
        phoneErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        phoneErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams phoneErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        phoneErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        phoneErrorFrame.setLayoutParams(phoneErrorParams);
        phoneError = new TextView(getActivity());
        phoneError.setTextSize(13 * mainActivity.getScale());
        phoneError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams phoneErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        phoneErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        phoneErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        phoneError.setLayoutParams(phoneErrorTextParams);
        phoneErrorFrame.addView(phoneError);
        baseLayout.addView(phoneErrorFrame);
        phoneErrorFrame.setVisibility(View.GONE);

        //メールエラーフレーム
        emailErrorFrame = new FrameLayout(getActivity());
        emailErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        emailErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams emailErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        emailErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        emailErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        emailErrorFrame.setLayoutParams(emailErrorParams);
        emailError = new TextView(getActivity());
        emailError.setTextSize(13 * mainActivity.getScale());
        emailError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams emailErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        emailErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        emailErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        emailError.setLayoutParams(emailErrorTextParams);
        emailErrorFrame.addView(emailError);
        baseLayout.addView(emailErrorFrame);
        emailErrorFrame.setVisibility(View.GONE);

        //都道府県エラーフレーム
        prefectureErrorFrame = new FrameLayout(getActivity());
        prefectureErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        prefectureErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams prefectureErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        prefectureErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        prefectureErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        prefectureErrorFrame.setLayoutParams(prefectureErrorParams);
        prefectureError = new TextView(getActivity());
        prefectureError.setTextSize(13 * mainActivity.getScale());
        prefectureError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams prefectureErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        prefectureErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        prefectureErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        prefectureError.setLayoutParams(prefectureErrorTextParams);
        prefectureErrorFrame.addView(prefectureError);
        baseLayout.addView(prefectureErrorFrame);
        prefectureErrorFrame.setVisibility(View.GONE);

        //店舗名エラーフレーム
        shopErrorFrame = new FrameLayout(getActivity());
        shopErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        shopErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams shopErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        shopErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        shopErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        shopErrorFrame.setLayoutParams(shopErrorParams);
        shopError = new TextView(getActivity());
        shopError.setTextSize(13 * mainActivity.getScale());
        shopError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams shopErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        shopErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        shopErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        shopError.setLayoutParams(shopErrorTextParams);
        shopErrorFrame.addView(shopError);
        baseLayout.addView(shopErrorFrame);
        shopErrorFrame.setVisibility(View.GONE);

        //利用規約エラーフレーム
        agreeErrorFrame = new FrameLayout(getActivity());
        agreeErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        agreeErrorFrame.setPadding(0, space, space, space);
        LinearLayout.LayoutParams agreeErrorParams = new LinearLayout.LayoutParams(
                (int)(mainActivity.getDisplayWidth() * 0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        agreeErrorParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        agreeErrorParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        agreeErrorFrame.setLayoutParams(agreeErrorParams);
        agreeError = new TextView(getActivity());
        agreeError.setTextSize(13 * mainActivity.getScale());
        agreeError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams agreeErrorTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        agreeErrorTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        agreeErrorTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        agreeError.setLayoutParams(agreeErrorTextParams);
        agreeErrorFrame.addView(agreeError);
        baseLayout.addView(agreeErrorFrame);
        agreeErrorFrame.setVisibility(View.GONE);

        //本人情報登録説明
        TextView detailTitle = new TextView(getActivity());
        detailTitle.setText(resources.getString(R.string.register_detail));
        detailTitle.setTextSize(12 * mainActivity.getScale());
        detailTitle.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams detailTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailTitleParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        detailTitleParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.05);
        detailTitle.setLayoutParams(detailTitleParams);
        baseLayout.addView(detailTitle);

        // Row holding the link text and the rest of the explanation side by side, indented by 3%
        // of the width like the other labels.
        LinearLayout detailLayout = new LinearLayout(getActivity());
        detailLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams detailLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailLayoutParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        detailLayout.setLayoutParams(detailLayoutParams);

        TextView detailLink = new TextView(getActivity());
        detailLink.setText(resources.getString(R.string.register_detail_link));
        detailLink.setTextSize(12 * mainActivity.getScale());
        detailLink.setTextColor(Color.rgb(33, 174, 230));
        LinearLayout.LayoutParams detailLinkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailLink.setLayoutParams(detailLinkParams);
        // Tapping this text pops the fragment back stack, which leaves this form and shows the
        // screen below it on the stack.
        detailLink.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //戻るボタン押下
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        });
        detailLayout.addView(detailLink);

        TextView detailText = new TextView(getActivity());
        detailText.setText(resources.getString(R.string.register_detail2));
        detailText.setTextSize(12 * mainActivity.getScale());
        detailText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams detailTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailText.setLayoutParams(detailTextParams);
        detailLayout.addView(detailText);
        baseLayout.addView(detailLayout);

        //名前
        LinearLayout nameLayout = new LinearLayout(getActivity());
        nameLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLayoutParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        nameLayoutParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.05);
        nameLayout.setLayoutParams(nameLayoutParams);

        TextView name = new TextView(getActivity());
        name.setText(resources.getString(R.string.register_name));
        name.setTextSize(13 * mainActivity.getScale());
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        nameParams.gravity = Gravity.CENTER_VERTICAL;//垂直中央
        name.setLayoutParams(nameParams);
        nameLayout.addView(name);

        // Image files are read from the directory returned by AppPreferences.getImagePath, with a
        // relative file name appended by plain string concatenation. The stored path therefore has
        // to end with a separator for the joined path to be valid.
        String filePath = AppPreferences.getInstance(mainActivity.getApplicationContext()).getImagePath();
        String imgPath = filePath + "hakuju/register_require.png";
        File imgFile = new File(imgPath);
        //必須マーク画像
        File requireFile = imgFile;
        // decodeFile returns null when it cannot read or decode the file. The image has to exist
        // here, because whenever the scale is not 1 the next lines call getWidth on the result.
        Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        // The bitmap is scaled only when the scale differs from 1. For example, a 40 by 20 image
        // at scale 1.5 is passed to BitmapScaler.scale as 60 by 30.
        if(mainActivity.getScale() != 1f){
            float fitW, fitH;
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView request = new ImageView(getActivity());
        request.setImageBitmap(bmp);
        LinearLayout.LayoutParams requestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        requestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        requestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        request.setLayoutParams(requestParams);
        nameLayout.addView(request);
        baseLayout.addView(nameLayout);

        // A fixed-size bordered box, 94% of the width wide and 10% high, which is 1015 by 108 on a
        // width of 1080. The input sits inside it.
        FrameLayout nameFrame = new FrameLayout(getActivity());
        nameFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams nameFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        nameFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        nameFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        nameFrame.setLayoutParams(nameFrameParams);

        // Every text input is built the same way: no background of its own so the frame's border
        // shows, a single line, and a text size equal to the scaled base truncated to int, then
        // divided by mainActivity.fontScale. With scale 1.5 and fontScale 1.25, 13 becomes
        // (int)19.5, which is 19, then 15.2.
        nameInput = new EditText(getActivity());
        nameInput.setBackground(null);
        // Raises the input to the top of its parent's drawing order.
        nameInput.bringToFront();
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        nameInput.setPadding(0, 1, 0, 1);
        nameInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        nameInput.setSingleLine();
        nameInput.setEnabled(true);
        nameInput.setMaxLines(1);
        // After every edit the watcher applies the same size again, computed the same way as at
        // creation. Each of the other inputs has an identical watcher.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                nameInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        // The input fills the frame. The top margin of 2% of the width moves the text down inside
        // the 10%-high frame.
        FrameLayout.LayoutParams nameInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        nameInputParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        nameInputParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        nameInput.setLayoutParams(nameInputParams);
        nameFrame.addView(nameInput);
        baseLayout.addView(nameFrame);

        //フリガナ
        LinearLayout kanaLayout = new LinearLayout(getActivity());
        kanaLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams kanaLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        kanaLayoutParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        kanaLayoutParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        kanaLayout.setLayoutParams(kanaLayoutParams);

        TextView kanaName = new TextView(getActivity());
        kanaName.setText(resources.getString(R.string.register_name_kana));
        kanaName.setTextSize(13 * mainActivity.getScale());
        kanaName.setTypeface(Typeface.DEFAULT_BOLD);
        kanaName.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams kanaNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        kanaNameParams.gravity = Gravity.CENTER_VERTICAL;
        kanaName.setLayoutParams(kanaNameParams);
        kanaLayout.addView(kanaName);

        // A new bitmap is decoded for each required mark instead of reusing the previous one, so
        // every ImageView holds its own Bitmap object.
        bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            float fitW, fitH;
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView kanaNameRequest = new ImageView(getActivity());
        kanaNameRequest.setImageBitmap(bmp);
        LinearLayout.LayoutParams kanaNameRequestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        kanaNameRequestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        kanaNameRequestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        kanaNameRequest.setLayoutParams(kanaNameRequestParams);
        kanaLayout.addView(kanaNameRequest);

        baseLayout.addView(kanaLayout);

        // Same frame size and margins as the name box. The border is set after the layout params
        // here, which has the same effect.
        FrameLayout kanaFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams kanaFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        kanaFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        kanaFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        kanaFrame.setLayoutParams(kanaFrameParams);
        kanaFrame.setBackgroundResource(R.drawable.layout_border);

        kanaInput = new EditText(getActivity());
        kanaInput.setBackground(null);
        kanaInput.bringToFront();
        kanaInput.setInputType(InputType.TYPE_CLASS_TEXT);
        kanaInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        kanaInput.setPadding(0, 1, 0, 1);
        kanaInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        kanaInput.setSingleLine();
        kanaInput.setEnabled(true);
        kanaInput.setMaxLines(1);
        kanaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                kanaInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        FrameLayout.LayoutParams kanaInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        kanaInputParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        kanaInputParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        kanaInput.setLayoutParams(kanaInputParams);
        kanaFrame.addView(kanaInput);
        baseLayout.addView(kanaFrame);

        //性別
        LinearLayout gender = new LinearLayout(getActivity());
        gender.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams genderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        genderParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        genderParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        gender.setLayoutParams(genderParams);

        TextView genderName = new TextView(getActivity());
        genderName.setText(resources.getString(R.string.register_gender));
        genderName.setTextSize(13 * mainActivity.getScale());
        genderName.setTypeface(Typeface.DEFAULT_BOLD);
        genderName.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams genderNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        genderNameParams.gravity = Gravity.CENTER_VERTICAL;
        genderName.setLayoutParams(genderNameParams);
        gender.addView(genderName);

        bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            float fitW, fitH;
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView genderNameRequest = new ImageView(getActivity());
        genderNameRequest.setImageBitmap(bmp);
        LinearLayout.LayoutParams genderNameRequestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        genderNameRequestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        genderNameRequestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        genderNameRequest.setLayoutParams(genderNameRequestParams);
        gender.addView(genderNameRequest);

        baseLayout.addView(gender);

        FrameLayout genderFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams genderFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        genderFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        genderFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        genderFrame.setLayoutParams(genderFrameParams);
        genderFrame.setBackgroundResource(R.drawable.layout_border);

        //配列項目
        String pickerTitle = resources.getString(R.string.dialog_attribute_title);
        // Gender choices come from a string-array resource. The list is final so the listener
        // below can read it by position.
        String[] genderNames = resources.getStringArray(R.array.array_gender_attr);
        final ArrayList<String> genderList = new ArrayList<>();
        for(String str : genderNames){
            genderList.add(str);
        }
        // The picker is created from genderList, and the listener reads genderList at the selected
        // position. The picker and the list must therefore keep the same order.
        genderSpinner = jp.gartador.printemps.common.method.BitmapScaler.createPicker(getActivity(), genderList);
        genderSpinner.set_title(pickerTitle);

        // Shows the chosen gender in genderText and hides the arrow. The arrow stays hidden even
        // if the picker is opened again later.
        AdapterView.OnItemSelectedListener genderItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //選択操作中でなければ何もしない
                if(!genderSelecting){
                    return;
                }
                genderSelecting = false;
                String selectItem = genderList.get(position);
                genderText.setText(selectItem);
                genderArrow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        genderSpinner.setOnItemSelectedListener(genderItemSelectedListener);
        // The same listener is also registered through the even-if-unchanged setter, so both
        // registration paths lead to the same code.
        genderSpinner.setOnItemSelectedEvenIfUnchangedListener(genderItemSelectedListener);

        // From here on, imgFile names the arrow image, not the required mark.
        filePath = AppPreferences.getInstance(mainActivity.getApplicationContext()).getImagePath();
        imgPath = filePath + "hakuju/register_arrow-down.png";
        imgFile = new File(imgPath);
        Bitmap imgBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        float fitW, fitH;

        // fitW and fitH are declared once just above and reused by every later scaling step in
        // this method.
        if(mainActivity.getScale() != 1f){
            fitW = imgBmp.getWidth() * mainActivity.getScale();
            fitH = imgBmp.getHeight() * mainActivity.getScale();
            imgBmp = jp.gartador.printemps.common.method.BitmapScaler.scale(imgBmp, fitW, fitH);
        }

        // The arrow is added to the frame before the picker and the text, so in this FrameLayout
        // it is drawn underneath both of them.
        genderArrow = new ImageView(getActivity());
        genderArrow.setImageBitmap(imgBmp);
        genderFrame.addView(genderArrow);
        FrameLayout.LayoutParams genderArrowParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        genderArrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        genderArrowParams.rightMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        genderArrow.setLayoutParams(genderArrowParams);

        //テキスト
        genderText = new TextView(getActivity());
        genderText.setTextColor(Color.rgb(34,34,34));
        // The picker text sizes are the scaled base truncated to int, without the fontScale
        // division that the inputs use. At scale 1.5 this gives 19.
        genderText.setTextSize((int) (13 * mainActivity.getScale()));
        genderText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        genderText.setPadding(20, 0, 0, 0);

        // A tap on the visible frame sets genderSelecting before opening the hidden picker.
        // Without that flag the listener would ignore the choice.
        genderFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //選択状態にしてピッカーを開く
                genderSelecting = true;
                genderSpinner.performClick();
            }
        });
        FrameLayout.LayoutParams genderTextParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        genderTextParams.gravity = Gravity.CENTER_VERTICAL;
        //非表示にする
        genderSpinner.setVisibility(View.INVISIBLE);
        // Added to the frame while invisible. It is opened only through performClick from the
        // frame's click listener.
        genderFrame.addView(genderSpinner);

        genderText.setLayoutParams(genderTextParams);
        genderFrame.addView(genderText);
        baseLayout.addView(genderFrame);

        //生年月日
        LinearLayout birthdayLayout = new LinearLayout(getActivity());
        birthdayLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams birthdayParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        birthdayParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        birthdayParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        birthdayLayout.setLayoutParams(birthdayParams);

        TextView birthdayName = new TextView(getActivity());
        birthdayName.setText(resources.getString(R.string.register_bitrhday));
        birthdayName.setTextSize(13 * mainActivity.getScale());
        birthdayName.setTypeface(Typeface.DEFAULT_BOLD);
        birthdayName.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams birthdayNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        birthdayNameParams.gravity = Gravity.CENTER_VERTICAL;
        birthdayName.setLayoutParams(birthdayNameParams);
        birthdayLayout.addView(birthdayName);
        baseLayout.addView(birthdayLayout);

        FrameLayout birthdayFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams birthdayFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        birthdayFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        birthdayFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        birthdayFrame.setLayoutParams(birthdayFrameParams);
        birthdayFrame.setBackgroundResource(R.drawable.layout_border);

        // imgFile still names the arrow image at this point, so the birthday frame shows the same
        // arrow as the pickers.
        bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        birthdayIcon = new ImageView(getActivity());
        birthdayIcon.setImageBitmap(bmp);
        FrameLayout.LayoutParams birthdayIconParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        birthdayIconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        birthdayIconParams.rightMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        birthdayIcon.setLayoutParams(birthdayIconParams);
        birthdayFrame.addView(birthdayIcon);

        // The text view that setBirthday fills. It stays empty until a date is set, and its text
        // is sent under the Birthday key.
        birthdayText = new TextView(getActivity());
        birthdayText.setTextColor(Color.rgb(34,34,34));
        birthdayText.setTextSize((int) (13 * mainActivity.getScale()));
        birthdayText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        birthdayText.setPadding(20, 0, 0, 0);

        FrameLayout.LayoutParams birthdayTextParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        birthdayTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        birthdayText.setLayoutParams(birthdayTextParams);
        birthdayFrame.addView(birthdayText);

        // Opens BirthdayDialogFragment with type HAKUJU in its arguments and the tag "Tag", using
        // a new transaction. Nothing here reads a result: birthdayText changes only through
        // setBirthday.
        birthdayFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("type", "HAKUJU");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                BirthdayDialogFragment newFragment = BirthdayDialogFragment.newInstance();
                newFragment.setArguments(args);
                newFragment.show(ft, "Tag");
            }
        });
        baseLayout.addView(birthdayFrame);

        //郵便番号
        LinearLayout zip = new LinearLayout(getActivity());
        zip.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams zipParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zipParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        zipParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        zip.setLayoutParams(zipParams);

        TextView zipCode = new TextView(getActivity());
        zipCode.setText(resources.getString(R.string.register_zip_code));
        zipCode.setTextSize(13 * mainActivity.getScale());
        zipCode.setTypeface(Typeface.DEFAULT_BOLD);
        zipCode.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams zipCodeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        zipCodeParams.gravity = Gravity.CENTER_VERTICAL;
        zipCode.setLayoutParams(zipCodeParams);
        zip.addView(zipCode);

        // Decoded from requireFile, because imgFile now names the arrow image.
        bmp = BitmapFactory.decodeFile(requireFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView zipCodeRequest = new ImageView(getActivity());
        zipCodeRequest.setImageBitmap(bmp);
        LinearLayout.LayoutParams zipCodeRequestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zipCodeRequestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        zipCodeRequestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        zipCodeRequest.setLayoutParams(zipCodeRequestParams);
        zip.addView(zipCodeRequest);

        baseLayout.addView(zip);

        // This row puts the zip box and the lookup button side by side. The box is 40% of the
        // width, 432 on a width of 1080, which leaves room for the button.
        LinearLayout zipLayout = new LinearLayout(getActivity());
        zipLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams zipLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zipLayout.setLayoutParams(zipLayoutParams);

        FrameLayout zipFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams zipFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.4), (int) (mainActivity.getDisplayWidth() * 0.1));
        zipFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        zipFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        zipFrame.setLayoutParams(zipFrameParams);
        zipFrame.setBackgroundResource(R.drawable.layout_border);

        zipInput = new EditText(getActivity());
        zipInput.setBackground(null);
        zipInput.bringToFront();
        // A number-class input brings up a numeric keyboard. validate still checks only that the
        // field is not empty and holds at most 7 characters.
        zipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        zipInput.setPadding(0, 1, 0, 1);
        zipInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        zipInput.setSingleLine();
        zipInput.setEnabled(true);
        zipInput.setMaxLines(1);
        zipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                zipInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        FrameLayout.LayoutParams zipInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        zipInputParams.gravity = Gravity.RIGHT;
        zipInput.setLayoutParams(zipInputParams);
        zipFrame.addView(zipInput);
        zipLayout.addView(zipFrame);

        // The button image comes from the same image directory, taken from filePath, which was
        // last set for the arrow image.
        String buttonPath = filePath + "hakuju/register_btn_zip.png";
        File buttonFile = new File(buttonPath);
        Bitmap btnbmp = BitmapFactory.decodeFile(buttonFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            float fitW2 = btnbmp.getWidth() * mainActivity.getScale();
            float fitH2 = btnbmp.getHeight() * mainActivity.getScale();
            btnbmp = jp.gartador.printemps.common.method.BitmapScaler.scale(btnbmp, fitW2, fitH2);
        }
        ImageView btnIcon = new ImageView(getActivity());
        btnIcon.setImageBitmap(btnbmp);
        LinearLayout.LayoutParams btniconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btniconParams.gravity = Gravity.BOTTOM;
        btniconParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        btnIcon.setLayoutParams(btniconParams);
        zipLayout.addView(btnIcon);
        // Sends the zip text exactly as typed, even when it is empty, to the fragment listener
        // under the get_location_hakuju action. This fragment fills the address box only when
        // setAddress is called.
        btnIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //住所取得処理
                Bundle args = new Bundle();
                args.putString("zipcode", zipInput.getText().toString());
                fragmentListener.navigate(fragmentTag, "get_location_hakuju", args);
            }
        });
        baseLayout.addView(zipLayout);

        //住所
        LinearLayout address = new LinearLayout(getActivity());
        address.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        addressParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        address.setLayoutParams(addressParams);

        TextView addressText = new TextView(getActivity());
        addressText.setText(resources.getString(R.string.register_post_address));
        addressText.setTextSize(13 * mainActivity.getScale());
        addressText.setTypeface(Typeface.DEFAULT_BOLD);
        addressText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams addressTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addressTextParams.gravity = Gravity.CENTER_VERTICAL;
        addressText.setLayoutParams(addressTextParams);
        address.addView(addressText);

        bmp = BitmapFactory.decodeFile(requireFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView addressRequest = new ImageView(getActivity());
        addressRequest.setImageBitmap(bmp);
        LinearLayout.LayoutParams addressRequestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressRequestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        addressRequestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        addressRequest.setLayoutParams(addressRequestParams);
        address.addView(addressRequest);

        baseLayout.addView(address);

        FrameLayout addressFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams addressFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        addressFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        addressFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        addressFrame.setLayoutParams(addressFrameParams);
        addressFrame.setBackgroundResource(R.drawable.layout_border);

        addressInput = new EditText(getActivity());
        addressInput.setBackground(null);
        addressInput.bringToFront();
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT);
        addressInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addressInput.setPadding(0, 1, 0, 1);
        addressInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        addressInput.setSingleLine();
        addressInput.setEnabled(true);
        addressInput.setMaxLines(1);
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                addressInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        FrameLayout.LayoutParams addressInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addressInputParams.gravity = Gravity.RIGHT;
        addressInput.setLayoutParams(addressInputParams);
        addressFrame.addView(addressInput);
        baseLayout.addView(addressFrame);

        //番地
        LinearLayout home = new LinearLayout(getActivity());
        home.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams homeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        homeParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        homeParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        home.setLayoutParams(homeParams);

        TextView homeText = new TextView(getActivity());
        homeText.setText(resources.getString(R.string.register_number_home));
        homeText.setTextSize(13 * mainActivity.getScale());
        homeText.setTypeface(Typeface.DEFAULT_BOLD);
        homeText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams homeTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        homeTextParams.gravity = Gravity.CENTER_VERTICAL;
        homeText.setLayoutParams(homeTextParams);
        home.addView(homeText);

        bmp = BitmapFactory.decodeFile(requireFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView homeRequest = new ImageView(getActivity());
        homeRequest.setImageBitmap(bmp);
        LinearLayout.LayoutParams homeRequestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        homeRequestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        homeRequestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        homeRequest.setLayoutParams(homeRequestParams);
        home.addView(homeRequest);

        baseLayout.addView(home);

        FrameLayout homeFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams homeFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        homeFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        homeFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        homeFrame.setLayoutParams(homeFrameParams);
        homeFrame.setBackgroundResource(R.drawable.layout_border);

        homeInput = new EditText(getActivity());
        homeInput.setBackground(null);
        homeInput.bringToFront();
        homeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        homeInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        homeInput.setPadding(0, 1, 0, 1);
        homeInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        homeInput.setSingleLine();
        homeInput.setEnabled(true);
        homeInput.setMaxLines(1);
        homeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                homeInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        FrameLayout.LayoutParams homeInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        homeInputParams.gravity = Gravity.RIGHT;
        homeInput.setLayoutParams(homeInputParams);
        homeFrame.addView(homeInput);
        baseLayout.addView(homeFrame);

        //マンション名
        TextView apartmentText = new TextView(getActivity());
        apartmentText.setText(resources.getString(R.string.register_apartment));
        apartmentText.setTextSize(13 * mainActivity.getScale());
        apartmentText.setTypeface(Typeface.DEFAULT_BOLD);
        apartmentText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams apartmentTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        apartmentTextParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        apartmentTextParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        apartmentText.setLayoutParams(apartmentTextParams);
        baseLayout.addView(apartmentText);

        FrameLayout apartmentFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams apartmentFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        apartmentFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        apartmentFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        apartmentFrame.setLayoutParams(apartmentFrameParams);
        apartmentFrame.setBackgroundResource(R.drawable.layout_border);

        apartmentInput = new EditText(getActivity());
        apartmentInput.setBackground(null);
        apartmentInput.bringToFront();
        apartmentInput.setInputType(InputType.TYPE_CLASS_TEXT);
        apartmentInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        apartmentInput.setPadding(0, 1, 0, 1);
        apartmentInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        apartmentInput.setSingleLine();
        apartmentInput.setEnabled(true);
        apartmentInput.setMaxLines(1);
        apartmentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                apartmentInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        FrameLayout.LayoutParams apartmentInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        apartmentInputParams.gravity = Gravity.RIGHT;
        apartmentInput.setLayoutParams(apartmentInputParams);
        apartmentFrame.addView(apartmentInput);
        baseLayout.addView(apartmentFrame);

        //電話番号
        LinearLayout phone = new LinearLayout(getActivity());
        phone.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        phoneParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        phone.setLayoutParams(phoneParams);

        TextView phoneNumber = new TextView(getActivity());
        phoneNumber.setText(resources.getString(R.string.register_phone));
        phoneNumber.setTextSize(13 * mainActivity.getScale());
        phoneNumber.setTypeface(Typeface.DEFAULT_BOLD);
        phoneNumber.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams phoneNumberParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        phoneNumberParams.gravity = Gravity.CENTER_VERTICAL;
        phoneNumber.setLayoutParams(phoneNumberParams);
        phone.addView(phoneNumber);

        bmp = BitmapFactory.decodeFile(requireFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView phoneRequest = new ImageView(getActivity());
        phoneRequest.setImageBitmap(bmp);
        LinearLayout.LayoutParams phoneRequestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneRequestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        phoneRequestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        phoneRequest.setLayoutParams(phoneRequestParams);
        phone.addView(phoneRequest);

        baseLayout.addView(phone);

        FrameLayout phoneFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams phoneFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        phoneFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        phoneFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        phoneFrame.setLayoutParams(phoneFrameParams);
        phoneFrame.setBackgroundResource(R.drawable.layout_border);

        phoneInput = new EditText(getActivity());
        phoneInput.setBackground(null);
        phoneInput.bringToFront();
        // A number-class input that brings up a numeric keyboard. The hint below is only hint
        // text, so it never reaches validate or the Bundle.
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        phoneInput.setPadding(0, 1, 0, 1);
        phoneInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        phoneInput.setSingleLine();
        phoneInput.setEnabled(true);
        phoneInput.setMaxLines(1);
        phoneInput.setHint("ハイフン(-)は不要");
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                phoneInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        FrameLayout.LayoutParams phoneInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        phoneInputParams.gravity = Gravity.RIGHT;
        phoneInput.setLayoutParams(phoneInputParams);
        phoneFrame.addView(phoneInput);
        baseLayout.addView(phoneFrame);

        // One label row with a single required mark introduces both the prefecture picker and the
        // shop picker below it.
        LinearLayout shopLabelRow = new LinearLayout(getActivity());
        shopLabelRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams countryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        countryParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        countryParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        shopLabelRow.setLayoutParams(countryParams);

        TextView shopLabel = new TextView(getActivity());
        shopLabel.setText(resources.getString(R.string.register_country));
        shopLabel.setTextSize(13 * mainActivity.getScale());
        shopLabel.setTypeface(Typeface.DEFAULT_BOLD);
        shopLabel.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams countryNumberParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        countryNumberParams.gravity = Gravity.CENTER_VERTICAL;
        shopLabel.setLayoutParams(countryNumberParams);
        shopLabelRow.addView(shopLabel);

        bmp = BitmapFactory.decodeFile(requireFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = bmp.getWidth() * mainActivity.getScale();
            fitH = bmp.getHeight() * mainActivity.getScale();
            bmp = jp.gartador.printemps.common.method.BitmapScaler.scale(bmp, fitW, fitH);
        }
        ImageView shopRequiredMark = new ImageView(getActivity());
        shopRequiredMark.setImageBitmap(bmp);
        LinearLayout.LayoutParams countryRequestParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        countryRequestParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        countryRequestParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.006);
        shopRequiredMark.setLayoutParams(countryRequestParams);
        shopLabelRow.addView(shopRequiredMark);

        baseLayout.addView(shopLabelRow);

        //都道府県所在地
        FrameLayout prefectureFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams prefectureFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        prefectureFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        prefectureFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        prefectureFrame.setLayoutParams(prefectureFrameParams);
        prefectureFrame.setBackgroundResource(R.drawable.layout_border);

        //都道府県
        loadPrefectures();

        // loadPrefectures has to run first, because the picker is built from prefectureNames as it
        // stands at this moment.
        prefectureSpinner = jp.gartador.printemps.common.method.BitmapScaler.createPicker(getActivity(), prefectureNames);
        prefectureSpinner.set_title(pickerTitle);

        // Looks up the id at the same position in prefectureIds, rebuilds the shop list and shop
        // picker for that id, and clears shopText so a shop from the previous prefecture cannot
        // remain selected. For example, picking position 3 sets prefectureId to
        // prefectureIds.get(3), and only shops with that prefecture id remain in the list.
        AdapterView.OnItemSelectedListener prefectureItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //選択操作中でなければ何もしない
                if(!prefectureSelecting){
                    return;
                }
                prefectureSelecting = false;
                String selectItem = prefectureNames.get(position);
                prefectureText.setText(selectItem);
                prefectureId = prefectureIds.get(position);
                // Must come after prefectureId is assigned. loadShops also resets shopSelecting
                // and swaps the picker inside shopFrame.
                loadShops(prefectureId);
                shopText.setText("");
                prefectureArrow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        prefectureSpinner.setOnItemSelectedListener(prefectureItemSelectedListener);
        prefectureSpinner.setOnItemSelectedEvenIfUnchangedListener(prefectureItemSelectedListener);

        filePath = AppPreferences.getInstance(mainActivity.getApplicationContext()).getImagePath();
        imgPath = filePath + "hakuju/register_arrow-down.png";
        imgFile = new File(imgPath);
        imgBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        if(mainActivity.getScale() != 1f){
            fitW = imgBmp.getWidth() * mainActivity.getScale();
            fitH = imgBmp.getHeight() * mainActivity.getScale();
            imgBmp = jp.gartador.printemps.common.method.BitmapScaler.scale(imgBmp, fitW, fitH);
        }

        // This arrow is hidden after the first prefecture pick and is not shown again.
        prefectureArrow = new ImageView(getActivity());
        prefectureArrow.setImageBitmap(imgBmp);
        prefectureFrame.addView(prefectureArrow);
        FrameLayout.LayoutParams prefectureArrowParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prefectureArrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        prefectureArrowParams.rightMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        prefectureArrow.setLayoutParams(prefectureArrowParams);

        //テキスト
        prefectureText = new TextView(getActivity());
        prefectureText.setHint("都道府県");
        prefectureText.setTextColor(Color.rgb(34,34,34));
        prefectureText.setTextSize((int) (13 * mainActivity.getScale()));
        prefectureText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        prefectureText.setPadding(20, 0, 0, 0);

        prefectureFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //選択状態にしてピッカーを開く
                prefectureSelecting = true;
                prefectureSpinner.performClick();
            }
        });
        FrameLayout.LayoutParams prefectureTextParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prefectureTextParams.gravity = Gravity.CENTER_VERTICAL;
        //非表示にする
        prefectureSpinner.setVisibility(View.INVISIBLE);

        prefectureFrame.addView(prefectureSpinner);

        prefectureText.setLayoutParams(prefectureTextParams);
        prefectureFrame.addView(prefectureText);
        baseLayout.addView(prefectureFrame);

        //店舗所在地
        FrameLayout shopFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams shopFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        shopFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        shopFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        shopFrame.setLayoutParams(shopFrameParams);
        shopFrame.setBackgroundResource(R.drawable.layout_border);

        //店舗
        loadShops(prefectureId);

        // This first shop picker gets no selection listener. A listener is attached only when
        // loadShops replaces the picker after a prefecture is chosen, so picking a shop before any
        // prefecture leaves shopText unchanged.
        shopSpinner = jp.gartador.printemps.common.method.BitmapScaler.createPicker(getActivity(), shopNames);
        shopSpinner.set_title(pickerTitle);

        // Stored in the field rather than a local so loadShops can reuse it for each new picker.
        // It reads shopNames by position, so shopNames must still match the items of the picker
        // that fired.
        shopItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //選択操作中でなければ何もしない
                if(!shopSelecting){
                    return;
                }
                shopSelecting = false;
                String selectItem = shopNames.get(position);
                shopText.setText(selectItem);
                shopArrow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        filePath = AppPreferences.getInstance(mainActivity.getApplicationContext()).getImagePath();
        imgPath = filePath + "hakuju/register_arrow-down.png";
        imgFile = new File(imgPath);
        imgBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        if(mainActivity.getScale() != 1f){
            fitW = imgBmp.getWidth() * mainActivity.getScale();
            fitH = imgBmp.getHeight() * mainActivity.getScale();
            imgBmp = jp.gartador.printemps.common.method.BitmapScaler.scale(imgBmp, fitW, fitH);
        }

        // As with the other arrows, the shop arrow is hidden after the first pick and stays
        // hidden, even when a new prefecture clears shopText.
        shopArrow = new ImageView(getActivity());
        shopArrow.setImageBitmap(imgBmp);
        shopFrame.addView(shopArrow);
        FrameLayout.LayoutParams shopArrowParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopArrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        shopArrowParams.rightMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        shopArrow.setLayoutParams(shopArrowParams);

        //テキスト
        shopText = new TextView(getActivity());
        shopText.setHint("ご利用店舗名");
        shopText.setTextColor(Color.rgb(34,34,34));
        shopText.setTextSize((int) (13 * mainActivity.getScale()));
        shopText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        shopText.setPadding(20, 0, 0, 0);

        // Sets shopSelecting and opens whichever picker shopSpinner currently refers to. After a
        // prefecture choice, that is the replacement loadShops put into this frame.
        shopFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //選択状態にしてピッカーを開く
                shopSelecting = true;
                shopSpinner.performClick();
            }
        });
        FrameLayout.LayoutParams shopTextParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopTextParams.gravity = Gravity.CENTER_VERTICAL;
        //非表示にする
        shopSpinner.setVisibility(View.INVISIBLE);

        // loadShops finds this frame later through the picker's parent and inserts the replacement
        // picker at the same child index.
        shopFrame.addView(shopSpinner);

        shopText.setLayoutParams(shopTextParams);
        shopFrame.addView(shopText);
        baseLayout.addView(shopFrame);

        //注記
        TextView note = new TextView(getActivity());
        note.setText(resources.getString(R.string.register_note));
        note.setTextSize(11 * mainActivity.getScale());
        note.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noteParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        noteParams.rightMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        noteParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        note.setLayoutParams(noteParams);
        baseLayout.addView(note);

        //メールアドレス
        TextView email = new TextView(getActivity());
        email.setText(resources.getString(R.string.register_email));
        email.setTextSize(13 * mainActivity.getScale());
        email.setTypeface(Typeface.DEFAULT_BOLD);
        email.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emailParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        emailParams.rightMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        emailParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        email.setLayoutParams(emailParams);
        baseLayout.addView(email);

        //メールアドレス
        FrameLayout emailFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams emailFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        emailFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        emailFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        emailFrame.setLayoutParams(emailFrameParams);
        emailFrame.setBackgroundResource(R.drawable.layout_border);

        emailInput = new EditText(getActivity());
        emailInput.setBackground(null);
        emailInput.bringToFront();
        // The email-address variation changes the keyboard layout. The format itself is checked
        // only by validateEmail.
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        emailInput.setPadding(0, 1, 0, 1);
        emailInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
        emailInput.setSingleLine();
        emailInput.setEnabled(true);
        emailInput.setMaxLines(1);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                emailInput.setTextSize((int)(13 * mainActivity.getScale()) / mainActivity.fontScale);
            }
        });

        FrameLayout.LayoutParams emailInputParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        emailInputParams.gravity = Gravity.CENTER_VERTICAL;
        emailInputParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.01);
        emailInput.setLayoutParams(emailInputParams);
        emailFrame.addView(emailInput);
        baseLayout.addView(emailFrame);

        //アプリ番号
        TextView appNumber = new TextView(getActivity());
        appNumber.setText(resources.getString(R.string.register_number_app));
        appNumber.setTextSize(13 * mainActivity.getScale());
        appNumber.setTypeface(Typeface.DEFAULT_BOLD);
        appNumber.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams appNumberParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        appNumberParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        appNumberParams.rightMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        appNumberParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.02);
        appNumber.setLayoutParams(appNumberParams);
        baseLayout.addView(appNumber);

        FrameLayout appNumberFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams appNumberFrameParams = new LinearLayout.LayoutParams(
                (int) (mainActivity.getDisplayWidth() * 0.94), (int) (mainActivity.getDisplayWidth() * 0.1));
        appNumberFrameParams.leftMargin = (int) (mainActivity.getDisplayWidth() * 0.03);
        appNumberFrameParams.topMargin = (int) (mainActivity.getDisplayWidth() * 0.02);
        appNumberFrame.setLayoutParams(appNumberFrameParams);
        appNumberFrame.setBackgroundResource(R.drawable.layout_border_gray_hakuju);
        // Declared final so the submit listener can read its text as the User value.
        final TextView userNumber = new TextView(getActivity());
        // Pads the member number with leading zeros to at least seven digits: 1234 becomes
        // 0001234, while an eight-digit number prints in full.
        userNumber.setText(String.format("%1$07d", mainActivity.userInfo.getMemberNumber()));
        userNumber.setTextSize(18 * mainActivity.getScale());
        userNumber.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams userNumberParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        userNumberParams.gravity = Gravity.CENTER;
        userNumber.setLayoutParams(userNumberParams);
        appNumberFrame.addView(userNumber);
        baseLayout.addView(appNumberFrame);

        LinearLayout agree = new LinearLayout(getActivity());
        agree.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agreeParams.gravity = Gravity.CENTER_HORIZONTAL;
        agreeParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.05);
        agree.setLayoutParams(agreeParams);

        //チェックボックス
        filePath = AppPreferences.getInstance(getContext()).getImagePath();
        imgPath = filePath + "hakuju/register_check_box.png";
        imgFile = new File(imgPath);
        imgBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = imgBmp.getWidth() * mainActivity.getScale();
            fitH = imgBmp.getHeight() * mainActivity.getScale();
            imgBmp = jp.gartador.printemps.common.method.BitmapScaler.scale(imgBmp, fitW, fitH);
        }
        // Wrapping the bitmap in a BitmapDrawable with this fragment's resources lets it be used
        // as the frame's background.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), imgBmp);

        FrameLayout checkBox = new FrameLayout(getActivity());
        checkBox.setBackground(drawable);
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBox.setLayoutParams(checkBoxParams);

        imgPath = AppPreferences.getInstance(getContext()).getImagePath();
        imgPath = imgPath + "hakuju/register_check_checkes.png";
        imgFile = new File(imgPath);
        imgBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            fitW = imgBmp.getWidth() * mainActivity.getScale();
            fitH = imgBmp.getHeight() * mainActivity.getScale();
            imgBmp = jp.gartador.printemps.common.method.BitmapScaler.scale(imgBmp, fitW, fitH);
        }
        agreeCheckBox = new ImageView(getActivity());
        agreeCheckBox.setImageBitmap(imgBmp);
        LinearLayout.LayoutParams agreeCheckBoxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agreeCheckBoxParams.gravity = Gravity.CENTER;
        agreeCheckBox.setLayoutParams(agreeCheckBoxParams);
        // The agreement state is held only in this view's visibility: INVISIBLE means not agreed,
        // which is exactly what validate tests.
        agreeCheckBox.setVisibility(View.INVISIBLE);

        // Each tap on the box flips the check mark between INVISIBLE and VISIBLE.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(agreeCheckBox.getVisibility() == View.INVISIBLE){
                    agreeCheckBox.setVisibility(View.VISIBLE);
                }else{
                    agreeCheckBox.setVisibility(View.INVISIBLE);
                }
            }
        });
        checkBox.addView(agreeCheckBox);
        agree.addView(checkBox);

        //URL
        TextView termsLink = new TextView(getActivity());
        termsLink.setText(resources.getString(R.string.register_url));
        termsLink.setTextSize(13 * mainActivity.getScale());
        termsLink.setTextColor(Color.rgb(33, 174, 230));
        LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        urlParams.leftMargin = (int)(mainActivity.getDisplayWidth() * 0.03);
        termsLink.setLayoutParams(urlParams);
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("MOVE_URL", "https://introduction.example/kiyaku/");
                // Navigation goes through fragmentListener with the target URL in "MOVE_URL". The PDF
                // link below uses "move_web_pdf" instead.
                fragmentListener.navigate(fragmentTag, "move_web", args);

            }
        });
        agree.addView(termsLink);

        TextView agreeText = new TextView(getActivity());
        agreeText.setText(resources.getString(R.string.register_ok));
        agreeText.setTextSize(13 * mainActivity.getScale());
        agreeText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams agreeTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agreeText.setLayoutParams(agreeTextParams);
        agree.addView(agreeText);

        baseLayout.addView(agree);

        filePath = AppPreferences.getInstance(getContext()).getImagePath();
        buttonPath = filePath + "hakuju/register_btn_check.png";
        buttonFile = new File(buttonPath);
        btnbmp = BitmapFactory.decodeFile(buttonFile.getAbsolutePath());
        if(mainActivity.getScale() != 1f){
            float fitW2 = btnbmp.getWidth() * mainActivity.getScale();
            float fitH2 = btnbmp.getHeight() * mainActivity.getScale();
            btnbmp = jp.gartador.printemps.common.method.BitmapScaler.scale(btnbmp, fitW2, fitH2);
        }
        ImageView button = new ImageView(getActivity());
        button.setImageBitmap(btnbmp);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.05);
        button.setLayoutParams(buttonParams);
        // Runs validate first. Any failure leaves the error banners showing and sends nothing.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //入力チェック
                if(!validate()){
                    return;
                }
                // Keys are sent exactly as spelled, including Category for the prefecture text and
                // bitrhday_Param for the birthday field, so whatever reads this Bundle must use
                // the same keys. Gender, prefecture and shop go as their displayed text, not as
                // ids. The birthday is sent twice: once as the shown text and once as the birthday
                // field.
                Bundle args = new Bundle();
                args.putString("Name", nameInput.getText().toString());
                args.putString("NameKana", kanaInput.getText().toString());
                args.putString("Gender", genderText.getText().toString());
                args.putString("Birthday", birthdayText.getText().toString());
                args.putString("Zipcode", zipInput.getText().toString());
                args.putString("Address", addressInput.getText().toString());
                args.putString("Home", homeInput.getText().toString());
                args.putString("Apartment", apartmentInput.getText().toString());
                args.putString("Phone", phoneInput.getText().toString());
                args.putString("Category", prefectureText.getText().toString());
                args.putString("Shop", shopText.getText().toString());
                args.putString("Email", emailInput.getText().toString());
                args.putString("User", userNumber.getText().toString());
                args.putString("bitrhday_Param", birthday);
                // Unlike the links in this form, which go through fragmentListener, the submit
                // button calls mainActivity.navigate directly.
                mainActivity.navigate(fragmentTag, "move_confirm_register_hakuju", args);
            }
        });
        baseLayout.addView(button);

        TextView privacy = new TextView(getActivity());
        privacy.setText(resources.getString(R.string.register_privacy_policy));
        privacy.setTextSize(13 * mainActivity.getScale());
        privacy.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        privacyParams.gravity = Gravity.CENTER_HORIZONTAL;
        privacyParams.topMargin = (int)(mainActivity.getDisplayWidth() * 0.05);
        // A bottom margin of 8% of the width, 86 on a width of 1080, leaves space under the last
        // line of the scroll content.
        privacyParams.bottomMargin = (int)(mainActivity.getDisplayWidth() * 0.08);
        privacy.setLayoutParams(privacyParams);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("MOVE_URL", "https://www.company.example/Portals/0/images/common/pdf/privacy.pdf");
                fragmentListener.navigate(fragmentTag, "move_web_pdf", args);
            }
        });
        baseLayout.addView(privacy);
    }

    /**
     * The background half of the delayed build. It sleeps 400 ms and then posts the real work to
     * the main looper, because views may only be built and attached on the main thread. The sleep
     * runs on the thread started in onCreateView, so onCreateView itself never waits.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);

            //UIスレッドで画面を構築する
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Everything inside this Runnable runs on the main thread, after the sleep has ended.
            mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    if (getActivity() == null) { //構築の前に画面を離れた
                        mainActivity.showProgress(false);
                        return;
                    }
                    // The progress indicator is hidden only after setupViews returns, so it stays
                    // on for the whole build.
                    setupViews();
                    mainActivity.showProgress(false);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Clears prefectureNames and adds names and ids one index at a time, in the order the store
     * returns them, so picker position i maps to prefectureIds index i. The loop bound comes from
     * the list saved in prefectureItems, and getPrefectures is called again for each value read.
     */
    public void loadPrefectures() {
        prefectureNames.clear();
        prefectureItems = mainActivity.prefectureStore.getPrefectures();
        for(int i = 0; i < prefectureItems.size(); i++ ){
            prefectureNames.add(mainActivity.prefectureStore.getPrefectures().get(i).getName());
            prefectureIds.add(mainActivity.prefectureStore.getPrefectures().get(i).getId());
        }
    }

    /**
     * Rebuilds shopNames with only the shops whose prefecture id equals selectedPrefectureId. With no match
     * the list is empty, and the picker is built with no items.
     */
    public void loadShops( int selectedPrefectureId ) {
        shopNames.clear();

        // Goes through every shop in mainActivity.shopData in stored order and keeps the names
        // whose prefecture id matches. Two shops with the same name are both kept, and the
        // listener tells them apart only by position.
        ArrayList<ShopCategory> shops = mainActivity.shopData.getShops();
        for(int i = 0; i < shops.size(); i++ ){
            ShopCategory shopCategory = shops.get(i);
            if(shopCategory.getPrefectureId() == selectedPrefectureId){
                shopNames.add(shops.get(i).getShopName());
            }
        }
        if(shopNames.size() >= 0){
            // The old picker is remembered so the new one can take its place in the frame.
            ItemPickerDialog oldSpinner = shopSpinner;
            shopSpinner = jp.gartador.printemps.common.method.BitmapScaler.createPicker(getActivity(), shopNames);
            shopSpinner.setOnItemSelectedListener(shopItemSelectedListener);
            shopSpinner.setOnItemSelectedEvenIfUnchangedListener(shopItemSelectedListener);
            //店舗フレームにある前のピッカーと差し替える
            if(oldSpinner != null && oldSpinner.getParent() != null){
                ViewGroup shopFrame = (ViewGroup)oldSpinner.getParent();
                // Copies the prompt and hides the new picker like the one it replaces. Adding at
                // the old index before removing the old picker keeps the frame's child order, so
                // the text view is still drawn above the picker.
                shopSpinner.setPrompt(oldSpinner.getPrompt());
                shopSpinner.setVisibility(View.INVISIBLE);
                shopFrame.addView(shopSpinner, shopFrame.indexOfChild(oldSpinner));
                shopFrame.removeView(oldSpinner);
                // Clears any pending selection flag, so a selection callback from the new picker
                // is ignored until the shop frame is tapped again.
                shopSelecting = false;
            }
        }
    }

    /**
     * Replaces the address text. It must not be called before setupViews has created addressInput.
     */
    public void setAddress(String address){
        addressInput.setText(address);
    }

    /**
     * Checks every field in turn without stopping at the first failure, so all problems show
     * together. Each banner is either shown with its message or hidden, which also clears errors
     * left from an earlier attempt. Returns true only when no check failed.
     */
    public boolean validate(){
        boolean valid = true;
        // Required, and at most 40 characters as counted by String.length(): a 40-character name
        // passes and a 41-character one fails. length counts UTF-16 units, so a character outside
        // the basic plane counts as two.
        if(nameInput.getText().toString().equals("")){
            valid = false;
            nameMessage = "名前を入力してください。";
            nameError.setText(nameMessage);
            nameErrorFrame.setVisibility(View.VISIBLE);
        }else if(nameInput.getText().toString().length() > 40){
            valid = false;
            nameMessage = "名前は40文字以内で入力してください。";
            nameError.setText(nameMessage);
            nameErrorFrame.setVisibility(View.VISIBLE);
        }else{
            nameErrorFrame.setVisibility(View.GONE);
        }

        if(kanaInput.getText().toString().equals("")){
            valid = false;
            kanaMessage = "フリガナを入力してください。";
            kanaError.setText(kanaMessage);
            kanaErrorFrame.setVisibility(View.VISIBLE);
        }else if(kanaInput.getText().toString().length() > 40){
            valid = false;
            kanaMessage = "フリガナは40文字以内で入力してください。";
            kanaError.setText(kanaMessage);
            kanaErrorFrame.setVisibility(View.VISIBLE);
        }else{
            kanaErrorFrame.setVisibility(View.GONE);
        }

        // Gender, prefecture and shop are checked through their display text, which only the
        // picker listeners set.
        if(genderText.getText().toString().equals("")){
            valid = false;
            genderMessage = "性別を選択してください。";
            genderError.setText(genderMessage);
            genderErrorFrame.setVisibility(View.VISIBLE);
        }else{
            genderErrorFrame.setVisibility(View.GONE);
        }

        if(zipInput.getText().toString().equals("")){
            valid = false;
            zipMessage = "郵便番号を入力してください。";
            zipError.setText(zipMessage);
            zipErrorFrame.setVisibility(View.VISIBLE);
        }else if(zipInput.getText().toString().length() > 7){
            valid = false;
            zipMessage = "郵便番号は7文字以内で入力してください。";
            zipError.setText(zipMessage);
            zipErrorFrame.setVisibility(View.VISIBLE);
        }else{
            zipErrorFrame.setVisibility(View.GONE);
        }

        if(addressInput.getText().toString().equals("")){
            valid = false;
            addressMessage = "住所を入力してください。";
            addressError.setText(addressMessage);
            addressErrorFrame.setVisibility(View.VISIBLE);
        }else if(addressInput.getText().toString().length() > 40){
            valid = false;
            addressMessage = "住所は40文字以内で入力してください。";
            addressError.setText(addressMessage);
            addressErrorFrame.setVisibility(View.VISIBLE);
        }else{
            addressErrorFrame.setVisibility(View.GONE);
        }

        if(homeInput.getText().toString().equals("")){
            valid = false;
            homeMessage = "番地を入力してください。";
            homeError.setText(homeMessage);
            homeErrorFrame.setVisibility(View.VISIBLE);
        }else if(homeInput.getText().toString().length() > 40){
            valid = false;
            homeMessage = "番地は40文字以内で入力してください。";
            homeError.setText(homeMessage);
            homeErrorFrame.setVisibility(View.VISIBLE);
        }else{
            homeErrorFrame.setVisibility(View.GONE);
        }

        // The apartment name is optional: empty text passes, and only more than 40 characters
        // fails.
        if(apartmentInput.getText().toString().length() > 40){
            valid = false;
            apartmentMessage = "マンション名は40文字以内で入力してください。";
            apartmentError.setText(apartmentMessage);
            apartmentErrorFrame.setVisibility(View.VISIBLE);
        }else{
            apartmentErrorFrame.setVisibility(View.GONE);
        }

        if(phoneInput.getText().toString().equals("")){
            valid = false;
            phoneMessage = "電話番号を入力してください。";
            phoneError.setText(phoneMessage);
            phoneErrorFrame.setVisibility(View.VISIBLE);
        }else if(phoneInput.getText().toString().length() > 20){
            valid = false;
            phoneMessage = "電話番号は20文字以内で入力してください。";
            phoneError.setText(phoneMessage);
            phoneErrorFrame.setVisibility(View.VISIBLE);
        }else{
            phoneErrorFrame.setVisibility(View.GONE);
        }

        // Email is optional: empty text hides the banner and leaves valid unchanged. Otherwise,
        // more than 40 characters fails first, and only an address within that length goes to
        // validateEmail, which shows or hides the banner itself.
        if(emailInput.getText().toString().equals("")){
            emailErrorFrame.setVisibility(View.GONE);
        }else if(emailInput.getText().toString().length() > 40){
            valid = false;
            emailMessage = "メールアドレスは40文字以内で入力してください。";
            emailError.setText(emailMessage);
            emailErrorFrame.setVisibility(View.VISIBLE);
        }else {
            if(!validateEmail(emailInput.getText().toString())){
                valid = false;
            }
        }

        if(prefectureText.getText().toString().equals("")){
            valid = false;
            prefectureMessage = "都道府県を選択してください。";
            prefectureError.setText(prefectureMessage);
            prefectureErrorFrame.setVisibility(View.VISIBLE);
        }else{
            prefectureErrorFrame.setVisibility(View.GONE);
        }

        if(shopText.getText().toString().equals("")){
            valid = false;
            shopMessage = "ご利用店舗名を選択してください。";
            shopError.setText(shopMessage);
            shopErrorFrame.setVisibility(View.VISIBLE);
        }else{
            shopErrorFrame.setVisibility(View.GONE);
        }
        // Reads the agreement only from the check mark's visibility, as set by the checkbox's
        // click listener.
        if(agreeCheckBox.getVisibility() == View.INVISIBLE){
            valid = false;
            agreeMessage = "利用規約同意をチェックしてください。";
            agreeError.setText(agreeMessage);
            agreeErrorFrame.setVisibility(View.VISIBLE);
        }else{
            agreeErrorFrame.setVisibility(View.GONE);
        }
        // Runs on success as well as on failure. It scrolls to the y given by scrollView.getTop(),
        // towards the start of the form where all the banners are stacked.
        scrollView.scrollTo(0, scrollView.getTop());
        return valid;
    }

    /**
     * メールアドレス書式チェック
     */
    public boolean validateEmail(String mailAddress) {
        // 正規表現チェック
        Pattern emailPattern = Pattern.compile("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+");
        // Must match the whole string. The part before the @ may use letters, digits, dot,
        // underscore and hyphen. After the @ comes one label of letters, digits or hyphens, then
        // at least one dot followed by another such label. A domain with no dot fails, and so does
        // a plus sign before the @.
        Matcher matcher = emailPattern.matcher(mailAddress);
        // On a match the banner is hidden. Otherwise the format message is written and the banner
        // shown. The caller only folds the returned boolean into its own result.
        if(matcher.matches()){
            emailErrorFrame.setVisibility(View.GONE);
            return true;
        }else{
            emailMessage = "メールアドレスはメールの形式で入力してください。";
            emailError.setText(emailMessage);
            emailErrorFrame.setVisibility(View.VISIBLE);
        }

        return false;
    }

    /**
     * Shows the given text and hides the arrow. It does not touch the birthday field, which is the
     * separate value sent as bitrhday_Param.
     */
    public void setBirthday(String birthDay) {
        birthdayText.setText(birthDay);
        birthdayIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets up the shared header each time the fragment resumes. It skips everything when
     * mainActivity is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mainActivity != null){
            mainActivity.updateHeader();
            // When loginSkippable is set, the bottom buttons are hidden and menuHidden is set.
            // Otherwise buttons 1 and 2 each get an image and an action value, and the header
            // title is cleared.
            if(mainActivity.loginSkippable){
                //下部メニューボタン
                if(mainActivity.headerBar != null){
                    mainActivity.headerBar.hideButtons();
                }
                mainActivity.menuHidden = true;
            }else{
                //下部メニューボタン
                if(mainActivity.headerBar != null){
                    mainActivity.headerBar.setButtonImage(1, 0);
                    mainActivity.headerBar.setButtonAction(1, 0);
                    mainActivity.headerBar.setButtonImage(2, 1);
                    mainActivity.headerBar.setButtonAction(2, 1);
                }
                // A missing headerBar returns early, which skips both the title reset and
                // updateHeaderState(false) in this branch.
                if(mainActivity.headerBar == null){
                    return;
                }
                mainActivity.setHeaderTitle("", null);
            }
            // Reached in the skippable branch even when headerBar is null, and in the other branch
            // only when headerBar exists.
            mainActivity.updateHeaderState(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Empties and drops rootView, so a later onCreateView finds null, inflates a new layout
        // and builds the form again instead of returning the old one.
        if(rootView != null){
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }
}
