/*
 * Builds and shows a full-screen dialog with a popup image and a close button over a tinted
 * backdrop. onCreate creates the Dialog, sets its window flags and content view, then calls
 * buildLayout, which needs that content view to exist because it finds its containers by id inside
 * it. onCreateDialog returns the same Dialog stored in the field. Both images are read from files
 * under the app's image path and scaled by the activity's scale factor.
 */
package jp.gartador.printemps.fragment.membercard;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;

public class LoginIdDialog extends DialogFragment {

    /**
     * Set in onCreate by casting the host activity; supplies the display size and scale factor
     * that buildLayout uses.
     */
    private RootActivityImpl activity;
    /**
     * Created in onCreate and returned by onCreateDialog; the close button's listener also uses it
     * to dismiss the dialog.
     */
    private Dialog dialog;
    Resources resources;

    /**
     * Takes no arguments, and nothing in this class reads fragment arguments.
     */
    public static LoginIdDialog newInstance() {
        return new LoginIdDialog();
    }

    //   /■-------------------------------------------------------------
    //  /　レイアウト構築
    //  /-------------------------------------------------------------

    private void buildLayout(){

        //----------------------------------------------------------
        // ダイアログの大本のlayout
        //----------------------------------------------------------
        ScrollView layout_scrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);
        // Every view that buildLayout generates is added to this frame, looked up inside the
        // scroll view of the dialog_login_hakuju content.
        FrameLayout layout_dialog = (FrameLayout)layout_scrollView.findViewById(R.id.layout_dialog_frame);

        // 背景暗転
        RelativeLayout dark_layout = new RelativeLayout(getActivity());
        // The backdrop spans the full display width and screen height so the tint covers the whole
        // screen; it is added first so the popup added later draws above it.
        dark_layout.setLayoutParams(new RelativeLayout.LayoutParams((int)activity.getDisplayWidth(), (int)activity.getScreenHeight()));
        // An alpha of 204 out of 255 gives about 80% opacity.
        dark_layout.setBackgroundColor(Color.argb(204, 209, 220, 226));
        layout_dialog.addView(dark_layout);

        // ダイアログの大本
        FrameLayout layout_main = new FrameLayout(getActivity());

        //----------------------------------------------------------
        // ポップアップ画像
        //----------------------------------------------------------
        Bitmap bm_popup = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+ "hakuju/" + "login_popup_id.png").getAbsolutePath());
        // Both sides are multiplied by the scale, e.g. a 400x300 image at scale 1.5 becomes
        // 600x450; at exactly 1.0 the decoded bitmap is used as is.
        if (activity.getScale() != 1.0f) {
            bm_popup = BitmapScaler.scale(bm_popup, bm_popup.getWidth() * activity.getScale(), bm_popup.getHeight() * activity.getScale());
        }

        ImageView iv_popup = new ImageView(getActivity());
        // The image view is sized to the bitmap's exact pixel size after scaling.
        FrameLayout.LayoutParams layout_popup = new FrameLayout.LayoutParams(bm_popup.getWidth(), bm_popup.getHeight());
        layout_popup.gravity = Gravity.CENTER;
        iv_popup.setLayoutParams(layout_popup);
        iv_popup.setImageBitmap(bm_popup);

        // layout_main takes the popup's size so the close button's gravity places it relative to
        // the popup's corners, not the screen's.
        FrameLayout.LayoutParams layout_main_params = new FrameLayout.LayoutParams(bm_popup.getWidth(), bm_popup.getHeight());
        layout_main_params.gravity = Gravity.CENTER;
        layout_main.setLayoutParams(layout_main_params);
        layout_main.addView(iv_popup);

        //----------------------------------------------------------
        // 閉じるボタン
        //----------------------------------------------------------
        Bitmap bm_close = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"hakuju/" + "login_btn_close.png").getAbsolutePath());
        if (activity.getScale() != 1.0f) {
            bm_close = BitmapScaler.scale(bm_close, bm_close.getWidth() * activity.getScale(), bm_close.getHeight() * activity.getScale());
        }

        ImageView iv_close = new ImageView(getActivity());
        FrameLayout.LayoutParams layout_close = new FrameLayout.LayoutParams(bm_close.getWidth(), bm_close.getHeight());
        // The button sits in the popup's top-right corner and is added after the popup image, so
        // it draws on top of it.
        layout_close.gravity = Gravity.RIGHT | Gravity.TOP;
        iv_close.setLayoutParams(layout_close);
        iv_close.setImageBitmap(bm_close);

        layout_main.addView(iv_close);

        // 閉じるボタンのクリックイベント
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the Dialog object held in the field directly.
                dialog.dismiss();
            }
        });

        // Added after the backdrop, so the centered popup appears above the tint.
        layout_dialog.addView(layout_main);
    }


    //   /■-------------------------------------------------------------
    //  /　ライフサイクル制御
    //  /-------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The host activity must be a RootActivityImpl, or this cast throws.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        //ステータスバーを消す
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // タイトルを非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // ステータスバーを非表示
        dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ロック画面上でも表示し、画面をオンに保つ
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //ダイアログ表示した際にバックの画像を透明に
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //ベースビュー
        dialog.setContentView(R.layout.dialog_login_hakuju);

        // Must run after setContentView, because buildLayout finds scrollView1 in the dialog's
        // content.
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog was already built in onCreate, which the fragment lifecycle calls before
        // onCreateDialog.
        return this.dialog;
    }


}
