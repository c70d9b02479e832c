/*
 * Builds the "My Garage" screen in code at runtime, filling an inflated scroll layout with a
 * header, a garage card, three service rows and, when maintenance items exist, a maintenance card
 * holding a RecyclerView. onCreate caches the host activity, resources and display metrics and
 * turns the progress indicator on. onCreateView inflates the root layout and starts a background
 * thread on this fragment. run waits 700 ms and then posts buildContent to the main looper, which
 * hides the progress indicator afterwards. All content reads from the shared
 * RootActivityImpl.garageData, and every status follows one rule: an empty string shows the NG
 * icon on a grey background, and any other string shows the OK icon on white.
 */
package jp.gartador.printemps.fragment.mybike;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Implements Runnable so the fragment itself can be handed to new Thread(this) in onCreateView.
 */
public class MyGarageFragment extends BaseFragment implements Runnable{
    /**
     * Cached in onCreate and used everywhere for the scale factor, application context, progress
     * indicator and header and footer control.
     */
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Set in onCreateView only when there is no saved state, and cleared in onDestroy;
     * buildContent looks up its scroll view from this field.
     */
    RelativeLayout rootLayout;
    /**
     * Reassigned each time addGarageCard runs, so it refers to the status icon of the most
     * recently built garage card.
     */
    ImageView iconView;

    // アダプター
    private MaintenanceAdapter adapter;
    /**
     * Created fresh by addMaintenanceList on every call, together with the adapter above.
     */
    RecyclerView recyclerView;

    /**
     * Layout weights are shares of 100; the garage card row splits its spare width 20 image, 65
     * text and 100-20-65 = 15 status icon.
     */
    int totalWeight = 100;

    int imageWeight = 20;
    int textWeight = 65;
    int remainWeight = totalWeight-imageWeight-textWeight;


    int primaryWeight = 85;
    int secondaryWeight = totalWeight-primaryWeight;

    /**
     * iconWeight is used as the weight of the part image in addServiceItem; rowWeightRest is
     * 100-85 = 15.
     */
    int iconWeight = 85;
    int rowWeightRest = totalWeight-iconWeight;

    /**
     * Replaced in addMaintenanceList by the list from garageData, and that same list object is
     * handed to the adapter.
     */
    private List<MyGarageData.MaintenanceItem> items = new ArrayList<>();
    /**
     * A default instance that buildContent replaces with RootActivityImpl.garageData before any
     * getter is read.
     */
    private MyGarageData garageData = new MyGarageData();

    //ステータスレイアウトのステータス反映（content用）
    private void bindStatusRow(LinearLayout row, ImageView statusIcon, String status, boolean isHeader){
        //状態に応じた画像ファイルを定義	success:ステータスOK・failure:ステータスNG
        File imageFile;
        // Only emptiness is tested, so any non-empty status string, whatever its content, selects
        // the OK image; relative file names are appended to the preference image path with no
        // separator added here.
        if(status.isEmpty()){
            imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/status_ng.png");
        } else {
            imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/status_ok.png");
        }
        //状態に応じた背景色を反映
        setRowBackground(row, status, isHeader);
        //画像定義
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // a generic bundled image stands in for the status icon in that case.
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "news/news_btn_read.png").getAbsolutePath());
        }
        // At scale exactly 1.0 the decoded bitmap is shown unchanged; for example, at scale 1.5 a
        // 40x40 icon is passed to BitmapScaler with a 60x60 target.
        Bitmap scaleBmp = bitmap;
        if(activity.getScale() != 1.0f){
            scaleBmp = BitmapScaler.scale(bitmap,bitmap.getWidth() * activity.getScale(),bitmap.getHeight() * activity.getScale());
        }
        statusIcon.setImageBitmap(scaleBmp);
    }

    //ヘッダー追加
    private void addHeader(LinearLayout parent, LinearLayout.LayoutParams params, int one_px) {
        //コンテンツ上部のヘッダーレイアウト
        LinearLayout headerLayout = new LinearLayout(getActivity());
        // The params argument is overwritten with a new object here; the caller's instance is left
        // untouched, because only the local reference changes.
        params = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Both margins are 16 one_px; with one_px = 2 that gives 32 px above and below the header.
        params.topMargin = params.bottomMargin = one_px * 16;
        headerLayout.setLayoutParams(params);
        parent.addView(headerLayout);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        //ヘッダー（メイン）
        TextView headerText = new TextView(getActivity());
        params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        headerText.setLayoutParams(params);
        // setTextSize(float) is in sp, so the base size is multiplied by the activity scale; for
        // example, 14 at scale 1.5 becomes 21 sp.
        headerText.setTextSize(14 * activity.getScale());
        headerText.setTypeface(null, Typeface.BOLD);
        headerText.setText("MY GARAGE");
        headerText.setTextColor(Color.rgb(34, 34, 34));
        headerLayout.addView(headerText);

        //ヘッダーサブテキスト
        TextView headerSubText = new TextView(getActivity());
        params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        headerSubText.setLayoutParams(params);
        headerSubText.setTextSize(11 * activity.getScale());
        headerSubText.setTypeface(null, Typeface.BOLD);
        headerSubText.setText("- マイガレージ -");
        headerSubText.setTextColor(Color.rgb(34, 34, 34));
        headerLayout.addView(headerSubText);
    }

    //サービスアイテム行追加
    private void addServiceItem(LinearLayout parent, String imgPath, String title, String statusText,int one_px,int index){
        //パーツ見出しレイアウト
        RelativeLayout partLayout = new RelativeLayout(getActivity());
        // A RelativeLayout lets the image and text block be pinned to the left while the status
        // icon is pinned to the right edge of the same row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER_VERTICAL;
        params.weight=totalWeight;
        params.bottomMargin=10*one_px;
        params.leftMargin=10*one_px;
        params.rightMargin=10*one_px;
        partLayout.setLayoutParams(params);
        parent.addView(partLayout);

        //パーツイメージとテキストを含む左側のレイアウト
        LinearLayout partLeft = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams RparamsL = new RelativeLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        RparamsL.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        partLeft.setLayoutParams(RparamsL);
        partLeft.setOrientation(LinearLayout.HORIZONTAL);
        partLayout.addView(partLeft);

        //ツールイメージ
        Bitmap btmap = BitmapFactory.decodeFile(new File(imgPath).getAbsolutePath());
        Bitmap scaleBmp = btmap;
        if (activity.getScale() != 1.0f) {
            scaleBmp = BitmapScaler.scale(btmap, btmap.getWidth() * activity.getScale(), btmap.getHeight() * activity.getScale());
        }
        ImageView partImg = new ImageView(getActivity());
        partImg.setImageBitmap(scaleBmp);
        params = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = iconWeight;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        partImg.setLayoutParams(params);
        partLeft.addView(partImg);

        // Horizontal padding of 12 one_px on each side of the part image, and no vertical padding.
        int imagePadding = 12 * one_px;
        int imagepaddingVertical = 0 * one_px;
        partImg.setPadding(imagePadding,imagepaddingVertical,imagePadding,imagepaddingVertical);

        //パーツイメージに付随するテキスト類を記載するレイアウト
        LinearLayout partDesc = new LinearLayout(getActivity());
        params = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        partDesc.setOrientation(LinearLayout.VERTICAL);
        partDesc.setLayoutParams(params);
        partDesc.setPadding(0,0,0,0);
        partLeft.addView(partDesc);

        //パーツイメージの補足テキスト
        TextView partTitle = new TextView(getActivity());
        partTitle.setText(title);
        partTitle.setTextColor(Color.rgb( 51, 51, 51));
        partTitle.setTextSize(13 * activity.getScale());
        partTitle.setTypeface(null, Typeface.BOLD);
        partDesc.addView(partTitle);

        //インジゲーター周りのテキスト
        TextView statusTv = new TextView(getActivity());
        // The empty-status fallback text only affects the label; the original statusText still
        // goes to bindStatusView, so an empty status shows the default text and the NG icon on
        // grey together.
        String displayText = statusText;
        if(displayText.isEmpty()){
            displayText = getString(R.string.mybike_mygarage_avatar_layout_description_txt);
        }
        statusTv.setText(displayText);
        statusTv.setTextSize(10 * activity.getScale());
        statusTv.setTextColor(Color.rgb( 51, 51, 51));
        statusTv.setPadding(0,6*one_px,0,0);
        partDesc.addView(statusTv);

        //インジゲーター
        ImageView partStatus = new ImageView(getActivity());
        RelativeLayout.LayoutParams RparamsStatus = new RelativeLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        // The new params carry no left rule yet; the right and centre-vertical rules place the
        // indicator at the far right, vertically centred against the text block.
        RparamsStatus.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RparamsStatus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        RparamsStatus.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        partStatus.setLayoutParams(RparamsStatus);
        partStatus.setPadding(0, imagepaddingVertical, 10*one_px, 0);
        //ステータスレイアウトのステータス反映
        bindStatusView(partLayout, partStatus,statusText);
        partLayout.addView(partStatus);
    }

    //アイコン付きの見出し追加
    private void addServiceRow(LinearLayout parent, String imgPath, String title,int one_px){
        // The same 12 one_px value is used as the row's bottom margin and as the gap between icon
        // and title.
        int margin = one_px*12;

        //コンテンツレイアウト
        LinearLayout contentsLayout = new LinearLayout(getActivity());
        // Wrap-content width with CENTER gravity keeps the icon and title centred as a pair inside
        // the vertical card.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.bottomMargin = margin;
        params.topMargin = 16*one_px;
        contentsLayout.setLayoutParams(params);
        contentsLayout.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(contentsLayout);

        //サービス項目アイコン
        Bitmap btmap = BitmapFactory.decodeFile(new File(imgPath).getAbsolutePath());
        Bitmap scaleBmp = btmap;
        if(activity.getScale() != 1.0f){
            scaleBmp = BitmapScaler.scale(btmap,btmap.getWidth() * activity.getScale(),btmap.getHeight() * activity.getScale());
        }
        ImageView merketImg = new ImageView(getActivity());
        merketImg.setImageBitmap(scaleBmp);
        params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        merketImg.setLayoutParams(params);
        contentsLayout.addView(merketImg);

		/* 各種文字サイズ、色、並び調整 */
        TextView merketTitle = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        params.gravity = Gravity.CENTER_VERTICAL;
        merketTitle.setLayoutParams(params);
        contentsLayout.addView(merketTitle);
        merketTitle.setText(title);
        merketTitle.setTextColor(Color.rgb( 51, 51, 51));
        merketTitle.setTextSize(16 * activity.getScale());
        merketTitle.setTypeface(null, Typeface.BOLD);
    }

    //ステータスレイアウトのステータス反映（fixed用）
    private void setRowBackground(LinearLayout row, String status, boolean isFixed) {
        // Empty status gives grey 244 when isFixed is true and 239 otherwise, and a non-empty
        // status gives white 255; the only caller, bindStatusRow from addGarageCard, passes true,
        // so an empty check status yields 244.
        int col = (status.isEmpty()) ? (isFixed ? 244 : 239) : 255;
        row.setBackgroundColor(Color.rgb(col, col, col));
    }

    /**
     * Same NG/OK image choice and missing-file fallback as bindStatusRow, but the background goes
     * to a RelativeLayout service row through setStatusBackground.
     */
    private void bindStatusView(RelativeLayout layout, ImageView ivStatus, String status) {
        //状態に応じた画像ファイル・背景色を変更
        File fileStatus;
        if(status.isEmpty()){
            fileStatus = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/status_ng.png");
        } else{
            fileStatus = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/status_ok.png");
        }
        setStatusBackground(layout, status);
        //ステータスアイコン画像反映
        Bitmap bmpStatus = BitmapFactory.decodeFile(fileStatus.getAbsolutePath());
        if(bmpStatus == null) {
            bmpStatus = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "news/news_btn_read.png").getAbsolutePath());
        }
        Bitmap scaleBmp = bmpStatus;
        if (activity.getScale() != 1.0f) {
            //adjustScale
            scaleBmp = BitmapScaler.scale(bmpStatus,bmpStatus.getWidth() * activity.getScale(),bmpStatus.getHeight() * activity.getScale());
        }
        ivStatus.setImageBitmap(scaleBmp);
    }

    //ステータスレイアウトの背景色設定
    private void setStatusBackground(RelativeLayout layout, String status) {
        // Service rows use grey 240 for an empty status, slightly different from the 244 used for
        // the garage card.
        int col= (status.isEmpty()) ? 240 : 255;
        layout.setBackgroundColor(Color.rgb(col,col,col));
    }

    /**
     * Parses the text as a double, so a non-numeric or empty string throws NumberFormatException;
     * the pattern groups thousands and keeps no fraction digits, so "12345.6" becomes "12,346"
     * under DecimalFormat's default half-even rounding.
     */
    private String formatDistance(String distance) {
        double km = Double.parseDouble(distance);
        DecimalFormat df = new DecimalFormat("###,###,###");
        return df.format(km);
    }

    /**
     * The params argument is replaced with a fresh object below, so whatever the caller passes is
     * ignored.
     */
    private void addMaintenanceList(LinearLayout parent, LinearLayout.LayoutParams params, int one_px) {
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        parent.addView(container);
        if(items.size() > 0) {
            items.clear();
        }
        // The adapter receives this exact list reference, so anything that later changes the
        // field's list is seen by the adapter.
        items = garageData.getMaintenanceItems();
        // A LinearLayoutManager with its default orientation lays the items out as a vertical list
        // inside the scroll view's maintenance card.
        recyclerView = new RecyclerView(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MaintenanceAdapter(items);
        recyclerView.setAdapter(adapter);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        // Horizontal padding of 10 one_px lines the list up with the 10 one_px side margins used
        // by the cards.
        recyclerView.setPadding(10*one_px,0,10*one_px,0);
        recyclerView.setLayoutParams(params);
        container.addView(recyclerView);
    }

    /**
     * Builds the card's top row (bike icon, title with check-status text, status icon), then a
     * divider, the last-inspection mileage row and a closing divider, all stacked vertically.
     */
    private void addGarageCard(LinearLayout parent, LinearLayout.LayoutParams params, int one_px) {
        //マイガレージカードレイアウト
        LinearLayout garageLayout = new LinearLayout(getActivity());
        garageLayout.setOrientation(LinearLayout.VERTICAL);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin=10*one_px;
        params.leftMargin=10*one_px;
        params.rightMargin=10*one_px;
        garageLayout.setLayoutParams(params);
        parent.addView(garageLayout);

        // 画像＋テキスト セット
        LinearLayout imageTextRow = new LinearLayout(getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // weight 100 here matches totalWeight, the total that the three children's weights below
        // add up to.
        params.weight = totalWeight;
        imageTextRow.setLayoutParams(params);
        garageLayout.addView(imageTextRow);

        //バイクアイコン
        Bitmap garageImg = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/icon-bike.png").getAbsolutePath());
        Bitmap garageImgScale = garageImg;
        if (activity.getScale() != 1.0f) {
            garageImgScale = BitmapScaler.scale(garageImg,garageImg.getWidth() * activity.getScale(),garageImg.getHeight() * activity.getScale());
        }
        ImageView garageImage = new ImageView(getActivity());
        garageImage.setImageBitmap(garageImgScale);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The children are wrap-content, so the 20/65/15 weights share only the width left over
        // after their natural sizes.
        params.weight = imageWeight;
        garageImage.setLayoutParams(params);
        imageTextRow.addView(garageImage);
        int imagePaddingTop = 20*one_px;
        int imagePaddingRight = 0*one_px;
        // Padding is 47 left, 20 top, 0 right and 16 bottom, in one_px units.
        garageImage.setPadding(47*one_px,imagePaddingTop,imagePaddingRight,16*one_px);
        //テキストレイアウト
        LinearLayout garageTextRow = new LinearLayout(getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = textWeight;
        garageTextRow.setOrientation(LinearLayout.VERTICAL);
        garageTextRow.setLayoutParams(params);
        garageTextRow.setPadding(18*one_px,0*one_px,0,0);
        imageTextRow.addView(garageTextRow);
        //見出しテキスト
        TextView garageTextTitle = new TextView(getActivity());
        garageTextTitle.setText(R.string.mybike_mygarage_avatarlayout_header_txt);
        garageTextTitle.setTextColor(Color.rgb( 51, 51, 51));
        garageTextTitle.setTextSize(16 * activity.getScale());
        garageTextTitle.setTypeface(null, Typeface.BOLD);
        garageTextRow.addView(garageTextTitle);
        //補足テキスト
        TextView garageSubText = new TextView(getActivity());
        // An empty check status shows the default description from resources instead of blank
        // text.
        String checkStatusText = garageData.getCheckStatus();
        if(checkStatusText.isEmpty()){
            checkStatusText = resources.getString(R.string.mybike_mygarage_avatar_layout_description_txt);//未設定時の既定文言
        }
        garageSubText.setText(checkStatusText);
        garageSubText.setTextSize(12 * activity.getScale());
        garageSubText.setTextColor(Color.rgb( 51, 51, 51));
        garageSubText.setPadding(0,10*one_px,0,0);
        garageTextRow.addView(garageSubText);

        //ステータスアイコン（iconView定義の保持）
        iconView = new ImageView(getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        params.weight = remainWeight;
        iconView.setLayoutParams(params);
        // A negative right padding of one one_px lets the icon sit one unit further toward the
        // card edge.
        iconView.setPadding(0,0,-1*one_px,0);
        imageTextRow.addView(iconView);

        //ステータスレイアウトのステータス反映
        bindStatusRow(garageLayout, iconView, garageData.getCheckStatus(), true);

        //上側の区切り線
        LinearLayout lineTop = new LinearLayout(getActivity());
        // The top divider is inset 10 one_px on each side, while the bottom divider further down
        // has no margins and spans the full card width.
        params = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  one_px*1);
        params.leftMargin=10*one_px;
        params.rightMargin=10*one_px;
        lineTop.setLayoutParams(params);
        lineTop.setBackgroundColor(Color.rgb(216,216,216));
        garageLayout.addView(lineTop);

        //点検距離の行
        RelativeLayout consLayout = new RelativeLayout(getActivity());
        consLayout.setLayoutParams(new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT));
        garageLayout.addView(consLayout);

        //「最終点検」「最終点検距離」のテキスト
        TextView textConsTitle = new TextView(getActivity());
        RelativeLayout.LayoutParams RparamsConsTitle = new RelativeLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        RparamsConsTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT,  RelativeLayout.TRUE);
        textConsTitle.setLayoutParams(RparamsConsTitle);
        consLayout.addView(textConsTitle);
        textConsTitle.setPadding(20*one_px,14*one_px,0,14*one_px);
        textConsTitle.setText(R.string.mybike_mygarage_toplayout_text_checktime_txt);
        textConsTitle.setTextColor(Color.rgb( 51, 51, 51));
        textConsTitle.setTextSize(13 * activity.getScale());
        textConsTitle.setTypeface(null, Typeface.BOLD);

        //「∞∞,∞∞km」のテキスト
        TextView cons_set = new TextView(getActivity());
        RelativeLayout.LayoutParams RparamsMileage = new RelativeLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        RparamsMileage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        cons_set.setLayoutParams(RparamsMileage);
        // End alignment together with the parent-right rule keeps the mileage text flush right
        // beside the left-aligned label.
        cons_set.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        cons_set.setPadding(10*one_px,13*one_px,24*one_px,0);
        //走行距離（未設定時は「-」）
        cons_set.setText(garageData.getMileage().isEmpty() ? "-" : formatDistance(garageData.getMileage()) + " km");
        cons_set.setTypeface(null, Typeface.BOLD);
        cons_set.setTextColor(Color.rgb(51, 51, 51));
        cons_set.setTextSize(16*activity.getScale());
        consLayout.addView(cons_set);

        //下側の区切り線
        LinearLayout lineBottom = new LinearLayout(getActivity());
        lineBottom.setLayoutParams(new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  one_px*1));
        lineBottom.setBackgroundColor(Color.rgb(216,216,216));
        garageLayout.addView(lineBottom);
    }

    /**
     * Needs rootLayout to be set by onCreateView and must run on the main thread, because it
     * creates and attaches views; run posts it there.
     */
    public void buildContent() {
        // Every getter below reads this shared static instance, so its contents decide which
        // statuses, mileage and maintenance items appear.
        garageData = RootActivityImpl.garageData;
        //スクロールビュー 全体
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        //スクロールビュー内の コンテンツレイアウト
        final LinearLayout contentinnerLayout = (LinearLayout) scrollView.findViewById(R.id.zrmarket_mygarage_frame);
        LinearLayout.LayoutParams params;
        scrollView.setVerticalScrollBarEnabled(false);//縦
        scrollView.setHorizontalScrollBarEnabled(false);//横
        //one_pxをゼロから定義
        final int one_px = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, displayMetrics)/activity.densityScale);

        //コンテンツ上部のヘッダーレイアウト
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        // addHeader builds its own params, so this object only acts as a placeholder argument.
        addHeader(contentinnerLayout, params, one_px);

        //マイガレージカードレイアウト
        LinearLayout mygarageLayout = new LinearLayout(getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin=10*one_px;
        params.rightMargin=10*one_px;
        params.bottomMargin=8*one_px;
        mygarageLayout.setLayoutParams(params);
        mygarageLayout.setPadding(0,2*one_px,0,0);
        contentinnerLayout.addView(mygarageLayout);
        mygarageLayout.setOrientation(LinearLayout.VERTICAL);
        mygarageLayout.setBackground(getResources().getDrawable(R.drawable.bg_zuttoride_box_mygarage));

        //マイガレージカードレイアウト追加
        addGarageCard(mygarageLayout, params, one_px);
        //エンジンオイル
        addServiceItem(mygarageLayout, AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/icon-engineoil.png",getString(R.string.mygarage_service_engine_title), garageData.getEngineOilStatus(), one_px, 0);

        //タイヤ
        addServiceItem(mygarageLayout, AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/icon-tire.png", getString(R.string.mygarage_service_tire_title), garageData.getTireStatus(),one_px,1);
        //バッテリー
        addServiceItem(mygarageLayout, AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/icon-battery.png", getString(R.string.mygarage_service_battery_title), garageData.getBatteryStatus(),one_px,2);

        // The maintenance card is added only when the list is non-null and non-empty, so no empty
        // section with a bare title appears.
        if(garageData.getMaintenanceItems() != null && garageData.getMaintenanceItems().size()>0){
            //メンテナンス部位の見出し追加
            LinearLayout mainteLayout = new LinearLayout(getActivity());
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin=10*one_px;
            params.rightMargin=10*one_px;
            params.bottomMargin=12*one_px;
            mainteLayout.setLayoutParams(params);
            contentinnerLayout.addView(mainteLayout);
            mainteLayout.setOrientation(LinearLayout.VERTICAL);
            mainteLayout.setBackground(getResources().getDrawable(R.drawable.bg_zuttoride_box_mygarage));
            addServiceRow(mainteLayout, AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/icon-maintenance.png", getString(R.string.mygarage_maintenance_title_layout_txt), one_px);

            //メンテナンス部位の全項目を項目配下に書き込み実装
            addMaintenanceList(mainteLayout, params, one_px);
        }
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to a RootActivityImpl host; any other host activity throws
        // ClassCastException here.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        //データ取得中のローディングフラグ
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When savedInstanceState is non-null nothing is inflated and no thread starts, and the
        // current rootLayout field is returned as it is.
        if (savedInstanceState == null) {
            //レイアウトファイルからフレームインスタンスを作成
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_mygarage, null);
            // Grey 225 background behind the cards.
            rootLayout.setBackgroundColor(Color.rgb( 225, 225, 225));
            //ここでスレッド起動させる
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Removes child views and drops the reference, so a later buildContent would find no root
        // layout.
        if(rootLayout != null){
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
    public void onResume() {
        super.onResume();
        // The numeric arguments are passed straight to the header bar as button settings; the
        // footer is hidden only when a footer bar exists.
        if(activity != null){
            activity.updateHeader();
            if(activity.headerBar != null){
                activity.headerBar.setButtonImage(1, 0);
                activity.headerBar.setButtonAction(1, 0);
                activity.headerBar.setButtonImage(2, 1);
                activity.headerBar.setButtonAction(2, 1);
            }
            if(activity.footerBar!= null){
                activity.setFooterVisible(false);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        // Runs on the background thread started in onCreateView, and its only work there is the
        // 700 ms sleep before handing control to the main thread.
        try{
            Thread.sleep( 700);
            // Posting to the main looper moves view creation and progress changes onto the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A null getActivity means the fragment is no longer attached, so the cached
                    // activity field is used to stop the progress indicator without building any
                    // views.
                    if (getActivity() == null) {	// 表示の前に画面を離れた
                        activity.showProgress(false);
                        return;
                    }
                    //コンテンツの中身を構築
                    buildContent();
                    //データ取得中ローディング停止
                    activity.showProgress(false);
                    // showProgress(false) on the line above already dereferences activity, so this
                    // null check only guards the header call and not that one.
                    if(activity != null && activity.headerBar != null) {
                        activity.setHeaderMenuVisible(true);
                    }
                }
            });
        }catch (Exception e) {
            // If the sleep is interrupted, nothing is posted, so neither buildContent nor
            // showProgress(false) runs and the indicator stays on.
            e.printStackTrace();
        }
    }
}
