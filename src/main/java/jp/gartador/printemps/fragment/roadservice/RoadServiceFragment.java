package jp.gartador.printemps.fragment.roadservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.fragment.base.BaseDrawerFragment;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * ロードサービス案内画面とドロワーメニュー
 */
public class RoadServiceFragment extends BaseDrawerFragment {
    /**
     * Lays out the main screen in one pass and creates every child view fresh, so views are added
     * again each time it runs. marginModule is host width ratio times scale and only feeds the
     * title's top margin: a ratio of 1.5 and scale 1 give 18 * 1.5 = 27 px. Every other offset is
     * a fraction of host.getDisplayWidth(), so the positions grow with screen width rather than
     * with text size.
     */
    @Override
    public void buildRoadServiceLayout() {
        //共通サイズ
        float marginModule = host.getWidthRatio() * host.getScale();
        //左メニュー
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer);
        // Assigns the leftMenu field, which the toggle handler below and buildDrawerMenu both use
        // as the drawer to open, close and fill.
        leftMenu = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);

        // The content layout inside the NestedScrollView receives each section through addView, so
        // the order of those calls below is the order the sections appear in.
        LinearLayout scrollLayout = (LinearLayout) ((NestedScrollView)drawerLayout.findViewById(R.id.scroll)).findViewById(R.id.content);
        // If the drawer is still open when the layout is built, it is shut at once without
        // animation, so the screen always starts with the menu closed.
        if(drawerLayout.isDrawerOpen(leftMenu)){
            drawerLayout.closeDrawer(leftMenu, false);
        }
        //メインスクロール背景色
        scrollLayout.setBackgroundColor(Color.parseColor("#f2f6f8"));

        //ナビゲーションバー
        FrameLayout navigationBar = (FrameLayout)rootView.findViewById(R.id.navigation);
        // ナビバー背景
        String bar_bg = AppPreferences.getInstance(host.getApplicationContext()).getImagePath() + "omiseapp/nav_bar_bg.png";
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
        // that null is what adjustBitmap then receives.
        File bar_bg_file = new File(bar_bg);
        Bitmap bar_bg_bitmap = BitmapFactory.decodeFile(bar_bg_file.getAbsolutePath());
        bar_bg_bitmap = adjustBitmap(bar_bg_bitmap);
        navigationBar.setBackground(new BitmapDrawable(getResources(),bar_bg_bitmap));
        // badgeView is a field and is sized from display width times densityScale: a 1080 px width
        // and densityScale 1 give 594 x 108 px, centred in the bar.
        badgeView =new ImageView(getActivity());
        badgeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams((int)((host.getDisplayWidth() * 0.55 * host.densityScale)), (int)((host.getDisplayWidth() * 0.1 * host.densityScale)));
        badgeParams.gravity = Gravity.CENTER;
        badgeView.setLayoutParams(badgeParams);
        //バッジ件数
        String servicesNum = AppPreferences.getInstance(this.getContext()).getBadgeCount();
        // The badge count is stored as a string, and null or empty is treated as 0; any other text
        // goes to Integer.parseInt, which throws NumberFormatException if it is not a plain
        // integer.
        int badgeCount = 0;
        if(servicesNum != null && !servicesNum.equals("")){
            badgeCount = Integer.parseInt(servicesNum);
        }
        if(badgeCount > 0){
            // The badge helper is only called for a positive count, and it receives the original
            // string, not the parsed int, in both text arguments.
            badgeHelper.showBadge(getActivity(), "" + servicesNum, servicesNum);
        }

        //ナビバーにボタンをセットする
        navigationBar.addView(badgeView);
        // icon menu
        String icon_menu = AppPreferences.getInstance(host.getApplicationContext()).getImagePath() + "omiseapp/nav_icon_menu.png";
        File icon_menu_file = new File(icon_menu);
        // Like the bar background, the icon passes through adjustBitmap. The zuttoride images
        // further down use BitmapScaler instead.
        Bitmap icon_menu_bitmap = adjustBitmap(BitmapFactory.decodeFile(icon_menu_file.getAbsolutePath()));
        ImageView menuButton = new ImageView(getActivity());
        // Wrap-content width and full bar height, pinned to the left edge and centred vertically,
        // so the tap area spans the whole bar height.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        menuButton.setLayoutParams(layout);
        menuButton.setImageBitmap(icon_menu_bitmap);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set and cleared inside this one call, so it never stays set because
                // of this toggle. If another handler has left it true, a tap here does nothing.
                if(clickLocked==false){
                    clickLocked = true;
                    // Toggles the drawer: closes every open drawer if leftMenu is showing,
                    // otherwise opens leftMenu with animation.
                    if(drawerLayout.isDrawerOpen(leftMenu)){
                        drawerLayout.closeDrawers();
                    }else{
                        drawerLayout.openDrawer(leftMenu);
                    }
                    clickLocked = false;
                }
            }
        });
        navigationBar.addView(menuButton);
        //標準サイズ
        Bitmap bannerBitmap;
        // The banner and the later panel images come from the zuttoride subfolder of the same
        // preference image directory.
        String imageDir = AppPreferences.getInstance(getContext()).getImagePath();
        File bannerFile= new File(imageDir + "zuttoride/roadservice_bar.png");
        bannerBitmap = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
        //縮小指定あり
        if(host.getScale()!=1) {
            bannerBitmap = BitmapScaler.scale(bannerBitmap, bannerBitmap.getWidth() * host.getScale(),
                    bannerBitmap.getHeight() * host.getScale());
        }
        //画像表示
        ImageView bannerView = new ImageView(getActivity());
        bannerView.setImageBitmap(bannerBitmap);
        // Width is the full display width and height is the bitmap's height after any scaling, so
        // the banner row fits the image vertically and spans the screen.
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams((int)host.getDisplayWidth(), bannerBitmap.getHeight());
        bannerView.setLayoutParams(bannerParams);
        scrollLayout.addView(bannerView);

        //ロードサービスナビ部分
        FrameLayout roadServiceLayout = new FrameLayout(getActivity());
        roadServiceLayout.setBackgroundColor(Color.WHITE);
        // The white panel has a fixed height of 58% of screen height: a 1920 px screen gives
        // (int)1113.6 = 1113 px. Its children are placed by absolute top margins, so anything
        // below this height is clipped.
        FrameLayout.LayoutParams roadServiceParams = new FrameLayout.LayoutParams((int)(host.getDisplayWidth()),(int)(host.getScreenHeight()*0.58));
        // Display widths of exactly 480 or exactly 768 swap in 61% and 62% of screen height. Every
        // other width keeps 58%.
        if(host.getDisplayWidth() == 480f){
            roadServiceParams = new FrameLayout.LayoutParams((int)(host.getDisplayWidth()),(int)(host.getScreenHeight()*0.61));
        }else if( host.getDisplayWidth() == 768f){
            roadServiceParams = new FrameLayout.LayoutParams((int)(host.getDisplayWidth()),(int)(host.getScreenHeight()*0.62));
        }
        roadServiceLayout.setLayoutParams(roadServiceParams);
        // Centred horizontally with an 18dip size. Unlike the other children, its top margin comes
        // from marginModule rather than from display width.
        TextView roadServieTitle = new TextView(getActivity());
        roadServieTitle.setText(R.string.title_load_service);
        roadServieTitle.setTextColor(Color.rgb(0,90,177));
        roadServieTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = (int)(18*marginModule);
        roadServieTitle.setLayoutParams(titleParams);
        roadServiceLayout.addView(roadServieTitle);
        // Children of the FrameLayout panel stack by top margin from the panel's top edge. On a
        // 1080 px width this message sits at (int)116.64 = 116 px.
        TextView roadSearchContent1 = new TextView(getActivity());
        roadSearchContent1.setText(R.string.mess_load_service_1);
        roadSearchContent1.setTextColor(Color.rgb(59,58,56));
        roadSearchContent1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        FrameLayout.LayoutParams contentSearch1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        contentSearch1.gravity = Gravity.CENTER_HORIZONTAL;
        contentSearch1.topMargin = (int)(host.getDisplayWidth()*0.108);
        roadSearchContent1.setLayoutParams(contentSearch1);
        roadServiceLayout.addView(roadSearchContent1);

        // Second message, at 0.163 of width: (int)176.04 = 176 px on a 1080 px width, below the
        // first one.
        TextView roadSearchContent2 = new TextView(getActivity());
        roadSearchContent2.setText(R.string.mess_load_service_2);
        roadSearchContent2.setTextColor(Color.rgb(59,58,56));
        roadSearchContent2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        FrameLayout.LayoutParams contentSearch2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        contentSearch2.gravity = Gravity.CENTER_HORIZONTAL;
        contentSearch2.topMargin = (int)(host.getDisplayWidth()*0.163);
        roadSearchContent2.setLayoutParams(contentSearch2);
        roadServiceLayout.addView(roadSearchContent2);

        //左ボタン
        String leftButtonDir = AppPreferences.getInstance(this.getContext()).getImagePath();
        // Left button image, scaled by the same rule as the banner when host scale is not 1.
        File leftButtonFile = new File(leftButtonDir + "zuttoride/roadservice_btn_left.png");
        Bitmap leftButtonBitmap = BitmapFactory.decodeFile(leftButtonFile.getAbsolutePath());
        //縮小指定あり
        if(host.getScale()!=1) {
            leftButtonBitmap = BitmapScaler.scale(leftButtonBitmap,leftButtonBitmap.getWidth() * host.getScale(),
                    leftButtonBitmap.getHeight() * host.getScale());
        }
        ImageView leftButton = new ImageView(getActivity());
        leftButton.setImageBitmap(leftButtonBitmap);
        // The view is sized to the bitmap itself, so its tap area matches the image after any
        // scaling.
        FrameLayout.LayoutParams leftButtonParams = new FrameLayout.LayoutParams(leftButtonBitmap.getWidth(),leftButtonBitmap.getHeight());
        // Top offset 0.25 and left inset 0.055 of width: 270 px and (int)59.4 = 59 px on a 1080 px
        // width.
        leftButtonParams.topMargin = (int)(host.getDisplayWidth()*0.25);
        leftButtonParams.leftMargin =  (int)(host.getDisplayWidth()*0.055);
        leftButton.setLayoutParams(leftButtonParams);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the stored last result before navigating with the "move_road_service"
                // tag, so the next screen does not see an older value. The right button does
                // exactly the same.
                AppPreferences.getInstance(getContext()).setLastResult("");
                host.navigate(fragmentTag,"move_road_service",null);
            }
        });
        roadServiceLayout.addView(leftButton);
        //右ボタン
        String rightButtonDir = AppPreferences.getInstance(this.getContext()).getImagePath();
        File rightButtonFile = new File(rightButtonDir + "zuttoride/roadservice_btn_right.png");
        Bitmap rightButtonBitmap = BitmapFactory.decodeFile(rightButtonFile.getAbsolutePath());
        //縮小指定あり
        if(host.getScale()!=1) {
            rightButtonBitmap = BitmapScaler.scale(rightButtonBitmap,rightButtonBitmap.getWidth() * host.getScale(),
                    rightButtonBitmap.getHeight() * host.getScale());
        }
        ImageView rightButton = new ImageView(getActivity());
        rightButton.setImageBitmap(rightButtonBitmap);
        FrameLayout.LayoutParams rightButtonParams = new FrameLayout.LayoutParams(rightButtonBitmap.getWidth(),rightButtonBitmap.getHeight());
        rightButtonParams.topMargin = (int)(host.getDisplayWidth()*0.25);
        // Mirrors the left inset from the right edge: width minus (0.055 * width + bitmap width).
        // With width 1080 and a 450 px bitmap, 1080 - 509.4 = 570.6, truncated to 570.
        rightButtonParams.leftMargin = (int)(host.getDisplayWidth()-((host.getDisplayWidth()*0.055) + rightButtonBitmap.getWidth()));
        rightButton.setLayoutParams(rightButtonParams);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same action as the left button: clear the last result, then navigate with the
                // same tag.
                AppPreferences.getInstance(getContext()).setLastResult("");
                host.navigate(fragmentTag,"move_road_service",null);
            }
        });
        roadServiceLayout.addView(rightButton);

        //注意書き
        Bitmap servicesInputCaution;
        String servicesInputCautionDir= AppPreferences.getInstance(getContext()).getImagePath();
        File servicesInputCautionPath= new File(servicesInputCautionDir + "zuttoride/roadservice_input_caution.png");
        // Caution image below the buttons, loaded and scaled by the same pattern as the other
        // panel images.
        servicesInputCaution = BitmapFactory.decodeFile(servicesInputCautionPath.getAbsolutePath());
        //縮小指定あり
        if(host.getScale()!=1) {
            servicesInputCaution = BitmapScaler.scale(servicesInputCaution,servicesInputCaution.getWidth() * host.getScale(),
                    servicesInputCaution.getHeight() * host.getScale());
        }
        ImageView cautionView = new ImageView(getActivity());
        cautionView.setImageBitmap(servicesInputCaution);
        FrameLayout.LayoutParams cautionParams = new FrameLayout.LayoutParams(servicesInputCaution.getWidth(), servicesInputCaution.getHeight());
        cautionParams.gravity = Gravity.CENTER_HORIZONTAL;
        // At 0.81 of width (874 px on a 1080 px width), so on narrow or short screens the fixed
        // panel height decides whether this image fits.
        cautionParams.topMargin = (int)(host.getDisplayWidth()*0.81);
        cautionView.setLayoutParams(cautionParams);
        roadServiceLayout.addView(cautionView);

        // The panel goes in after the banner and before the content section.
        scrollLayout.addView(roadServiceLayout);

        //ロードサービスナビ内容部分
        FrameLayout roachServiceContentLayout = new FrameLayout(getActivity());
        // Width is the display width and height is wrap-content, so the section's height follows
        // its tallest child including that child's margins.
        FrameLayout.LayoutParams contentParams =
                new FrameLayout.LayoutParams((int)host.getDisplayWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
        roachServiceContentLayout.setLayoutParams(contentParams);

        //ロードサービスナビ内容1
        TextView roadSearchContent1_1 = new TextView(getActivity());
        roadSearchContent1_1.setText(R.string.content_load_service_1);
        roadSearchContent1_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        roadSearchContent1_1.setTextColor(Color.rgb(59,58,56));
        FrameLayout.LayoutParams conSearch1_1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        conSearch1_1.gravity = Gravity.CENTER_HORIZONTAL;
        // First text sits near the top at 0.03 of width (32 px on a 1080 px width).
        conSearch1_1.topMargin = (int)(host.getDisplayWidth()*0.03);
        roadSearchContent1_1.setLayoutParams(conSearch1_1);
        roachServiceContentLayout.addView(roadSearchContent1_1);
        //ロードサービスナビ内容2
        TextView roadSearchContent1_2 = new TextView(getActivity());
        roadSearchContent1_2.setText(R.string.content_load_service_2);
        roadSearchContent1_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        roadSearchContent1_2.setTextColor(Color.rgb(59,58,56));
        FrameLayout.LayoutParams conSearch1_2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        conSearch1_2.gravity = Gravity.CENTER_HORIZONTAL;
        conSearch1_2.topMargin = (int)(host.getDisplayWidth()*0.08);
        roadSearchContent1_2.setLayoutParams(conSearch1_2);
        roachServiceContentLayout.addView(roadSearchContent1_2);
        //申込ボタン
        String servicesApplyBtnDir= AppPreferences.getInstance(getContext()).getImagePath();
        File servicesApplyBtnFile = new File(servicesApplyBtnDir + "zuttoride/roadservice_btn_apply.png");
        Bitmap servicesApplyBtnBitMap = BitmapFactory.decodeFile(servicesApplyBtnFile.getAbsolutePath());
        //縮小指定あり
        if(host.getScale()!=1) {
            servicesApplyBtnBitMap = BitmapScaler.scale(servicesApplyBtnBitMap,servicesApplyBtnBitMap.getWidth() * host.getScale(),
                    servicesApplyBtnBitMap.getHeight() * host.getScale());
        }
        ImageView servicesApplyBtn = new ImageView(getActivity());
        servicesApplyBtn.setImageBitmap(servicesApplyBtnBitMap);
        FrameLayout.LayoutParams applyButtonParams = new FrameLayout.LayoutParams(servicesApplyBtnBitMap.getWidth(),servicesApplyBtnBitMap.getHeight());
        applyButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Apply button at 0.15 of width, between the second and third texts. Its height must fit
        // before the third text at 0.28, or they overlap.
        applyButtonParams.topMargin = (int)(host.getDisplayWidth()*0.15);
        servicesApplyBtn.setLayoutParams(applyButtonParams);
        servicesApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link comes from a string resource, looked up at tap time, and is handed to
                // host.openUrl.
                String moveUrl = getResources().getString(R.string.zuttoride_link_order_url);
                host.openUrl(moveUrl);
            }
        });
        roachServiceContentLayout.addView(servicesApplyBtn);
        //申込ボタン下の文言1
        TextView roadSearchContent1_3 = new TextView(getActivity());
        FrameLayout.LayoutParams conSearch1_3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Third text at 0.28 of width, about 302 px on a 1080 px width.
        conSearch1_3.topMargin = (int)(host.getDisplayWidth()*0.28);
        conSearch1_3.gravity = Gravity.CENTER_HORIZONTAL;
        roadSearchContent1_3.setLayoutParams(conSearch1_3);
        roadSearchContent1_3.setText(R.string.content_load_service_3);
        roadSearchContent1_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        roadSearchContent1_3.setTextColor(Color.rgb(59,58,56));
        roachServiceContentLayout.addView(roadSearchContent1_3);
        //申込ボタン下の文言2
        TextView roadSearchContent1_4 = new TextView(getActivity());
        FrameLayout.LayoutParams conSearch1_4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        conSearch1_4.topMargin = (int)(host.getDisplayWidth()*0.33);
        // The bottom margin of 0.2 of width counts toward the wrap-content height, which leaves
        // blank space at the end of the scroll (216 px on a 1080 px width).
        conSearch1_4.bottomMargin =  (int)(host.getDisplayWidth()*0.2);
        conSearch1_4.gravity = Gravity.CENTER_HORIZONTAL;
        roadSearchContent1_4.setLayoutParams(conSearch1_4);
        roadSearchContent1_4.setText(R.string.content_load_service_4);
        roadSearchContent1_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        roadSearchContent1_4.setTextColor(Color.rgb(59,58,56));
        roachServiceContentLayout.addView(roadSearchContent1_4);
        // The content section is added last, so it closes the scroll content.
        scrollLayout.addView(roachServiceContentLayout);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        // Adds nothing to the inherited image callback.
        super.onImageLoaded(bitmap, url);
    }
    /**
     * Fills the drawer's menu list in a fixed order: search title, map and list items, the ZT
     * title with market and road service items, the information title with usage, questions,
     * contact and privacy items, and the settings title with mail settings. Each title and item is
     * followed by a divider, and a blank spacer closes the list. Views are created fresh on each
     * call, so a second call adds a second set.
     */
    @Override
    public void buildDrawerMenu(){
        //左メニュー
        leftMenu = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        // Looks up leftMenu again inside drawerLayout, so drawerLayout must be non-null when this
        // runs.
        leftMenu.setBackgroundColor(Color.rgb(242,246,248));

        // Passing null still marks the view clickable, so taps on empty menu space are consumed
        // there instead of reaching the screen behind the drawer.
        leftMenu.setOnClickListener(null);
        LinearLayout menuContentLayout = (LinearLayout) leftMenu.findViewById(R.id.scrollMenu);
        TextView drawerMenuItem;
        LinearLayout.LayoutParams params;
        // One menu unit is the pixel size of 1dip divided by densityScale, truncated to int. A
        // density of 3.0 with densityScale 1.5 gives 2. A quotient below 1 truncates to 0, which
        // zeroes every padding, divider and spacer derived from it.
        int drawerMenuWeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / host.densityScale);
        int drawerMenuPaddingStart = 20;

        //メニュータイトル'検索'
        TextView drawerContentTitle = new TextView(getActivity());
        // Only this first title has a fixed width, 290 units times host scale (580 px for 2-px
        // units at scale 1). The later titles match the parent width.
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams((int)(290 * drawerMenuWeight * host.getScale()), LinearLayout.LayoutParams.WRAP_CONTENT);
        drawerContentTitle.setLayoutParams(titleParams);
        drawerContentTitle.setText(getResources().getString(R.string.bikeshop_drawer_search_title));
        drawerContentTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        //メニューアイテム下線
        int dividerViewHeight = 1 * drawerMenuWeight;
        // Padding is 30 units above and 10 below, and with bottom gravity the title text sits just
        // above its divider.
        drawerContentTitle.setPadding(0, dividerViewHeight * 30, 0, dividerViewHeight * 10);
        // setTextSize without a unit uses scaled pixels, so these sizes follow the user's font
        // setting, unlike the dip sizes on the main screen.
        drawerContentTitle.setTextSize(13);
        drawerContentTitle.setTextColor(Color.rgb(34,34,34));
        drawerContentTitle.setTypeface(null, Typeface.BOLD);
        menuContentLayout.addView(drawerContentTitle);
        //メニューアイテム下線
        TextView drawerMenuItemLowLine = new TextView(getActivity());
        // A divider is an empty TextView one unit high with a grey background across the full
        // width. The same block follows every title and item.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //メニューアイテム'地図で探す'
        drawerMenuItem = new TextView(getActivity());
        params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.app_search_drawer_search_map));
        // Items are indented 20 units at the start and padded 15 units above and below, on a white
        // background that stands out against the grey menu.
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight, 15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets clickLocked and leaves it set, so every guarded handler ignores taps until
                // the flag is cleared. It then closes the drawers, navigates to the map search tag
                // and shows progress.
                if (clickLocked == false) {
                    clickLocked = true;
                    drawerLayout.closeDrawers();
                    host.navigate(fragmentTag,"search_all_app_omise_search_map",null);
                    host.showProgress(true);
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //メニューアイテム下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //メニューアイテム'リストで探す'
        drawerMenuItem = new TextView(getActivity());
        params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.app_search_drawer_search_list));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the map item, navigating with the list search tag.
                if (clickLocked == false) {
                    clickLocked = true;
                    drawerLayout.closeDrawers();
                    host.navigate(fragmentTag,"search_all_app_omise_search",null);
                    host.showProgress(true);
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //メニューアイテム下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);


        //ZTメニュータイトル
        drawerContentTitle = new TextView(getActivity());

        // Later section titles match the parent width instead of the fixed width of the first
        // title.
        titleParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        drawerContentTitle.setLayoutParams(titleParams);
        drawerContentTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        drawerContentTitle.setText(getResources().getString(R.string.bikeshop_drawer_zt_title));
        drawerContentTitle.setPadding(0, dividerViewHeight * 30, 0, dividerViewHeight * 10);
        drawerContentTitle.setTextSize(13);
        drawerContentTitle.setTextColor(Color.rgb(34,34,34));
        drawerContentTitle.setTypeface(null, Typeface.BOLD);
        menuContentLayout.addView(drawerContentTitle);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //マーケット
        drawerMenuItem = new TextView(getActivity());
        params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.bikeshop_drawer_zt_market));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked == false) {
                    clickLocked = true;
                    // Closes only the drawer at the left edge, then opens the market URL from
                    // resources. clickLocked stays set afterwards.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    String url = getResources().getString(R.string.bikeshop_zt_market_url);
                    host.openUrl(url);
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //ロードサービス
        drawerMenuItem = new TextView(getActivity());
        params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.bikeshop_drawer_zt_loadservices));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked == false) {
                    clickLocked = true;
                    // Closes the left drawer and refreshes the shared user info before sending two
                    // navigation tags in order, member info first and then the road service move.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // 会員情報を最新化
                    RootActivityImpl.userInfo.refresh();
                    host.navigate(fragmentTag,"get_zuttoride_member_info",null);
                    host.navigate(fragmentTag,"move_loadservice_bikeshop",null);
                    // This handler clears the lock itself, so the road service item can be tapped
                    // again straight away.
                    clickLocked = false;
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);

        //インフォメーションタイトル
        drawerContentTitle = new TextView(getActivity());
        titleParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        drawerContentTitle.setLayoutParams(titleParams);
        drawerContentTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        drawerContentTitle.setText(getResources().getString(R.string.app_search_drawer_info));
        drawerContentTitle.setPadding(0, dividerViewHeight * 30, 0, dividerViewHeight * 10);
        drawerContentTitle.setTextSize(13);
        drawerContentTitle.setTextColor(Color.rgb(34,34,34));
        drawerContentTitle.setTypeface(null, Typeface.BOLD);
        menuContentLayout.addView(drawerContentTitle);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);

        //メニューアイテム’使い方’
        drawerMenuItem = new TextView(getActivity());
        params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked == false) {
                    // Navigates to the guide tag before closing the drawer, and leaves clickLocked
                    // set.
                    clickLocked = true;
                    // 使い方画面へ遷移
                    host.navigate(fragmentTag,"move_guide_omise_search_fragment",null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //メニューアイテム’よくあるご質問’
        drawerMenuItem = new TextView(getActivity());
        params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.app_search_drawer_question));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked == false) {
                    clickLocked = true;
                    // Opens the questions URL from resources after closing the left drawer,
                    // leaving the lock set.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    String url = getResources().getString(R.string.bikeshop_qa_url);
                    host.openUrl(url);
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //’お問い合わせ’
        drawerMenuItem = new TextView(getActivity());
        params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.bikeshop_drawer_qa));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked == false) {
                    clickLocked = true;
                    // The contact screen receives a Bundle whose "IS_APP_OMISE_SEARCH" flag is
                    // true. The lock is released after the drawer closes.
                    Bundle args = new Bundle();
                    args.putBoolean("IS_APP_OMISE_SEARCH", true);
                    // お問い合わせ画面へ遷移
                    host.navigate(fragmentTag,"move_contact",args);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    clickLocked = false;
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //プライバシーポリシー
        drawerMenuItem = new TextView(getActivity());
        params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.bikeshop_drawer_policy));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler checks the lock but never sets it, so each tap while unlocked opens
                // the privacy URL again.
                if (clickLocked == false) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    String url = getResources().getString(R.string.bikeshop_zt_privacy_url);
                    host.openUrl(url);
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //メニューアイテム設定タイトル
        drawerContentTitle = new TextView(getActivity());
        titleParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        drawerContentTitle.setLayoutParams(titleParams);
        drawerContentTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        drawerContentTitle.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        drawerContentTitle.setPadding(0, dividerViewHeight * 30, 0, dividerViewHeight * 10);
        drawerContentTitle.setTextSize(13);
        drawerContentTitle.setTextColor(Color.rgb(34,34,34));
        drawerContentTitle.setTypeface(null, Typeface.BOLD);
        menuContentLayout.addView(drawerContentTitle);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //メール送信設定
        drawerMenuItem = new TextView(getActivity());
        params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        drawerMenuItem.setLayoutParams(params);
        drawerMenuItem.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        drawerMenuItem.setPadding(drawerMenuPaddingStart * drawerMenuWeight,
                                    15 * drawerMenuWeight, 0, 15 * drawerMenuWeight);
        drawerMenuItem.setBackgroundColor(Color.WHITE);
        drawerMenuItem.setTextSize(14);
        drawerMenuItem.setTextColor(Color.rgb(34,34,34));
        drawerMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates to the mail code tag, closes the left drawer, then clears the lock so
                // the item stays tappable.
                if (clickLocked == false) {
                    clickLocked = true;
                    // メアド送信画面へ遷移
                    host.navigate(fragmentTag,"send_code_omise_search",null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    clickLocked = false;
                }
            }
        });
        menuContentLayout.addView(drawerMenuItem);
        //下線
        drawerMenuItemLowLine = new TextView(getActivity());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerViewHeight);
        drawerMenuItemLowLine.setBackgroundColor(Color.rgb(228, 228, 228));
        drawerMenuItemLowLine.setLayoutParams(params);
        drawerMenuItemLowLine.setText("");
        menuContentLayout.addView(drawerMenuItemLowLine);
        //下空白
        FrameLayout bottomLayout = new FrameLayout(getActivity());
        // Trailing blank block of 80 units, so the last divider can scroll clear of the bottom
        // edge.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80 * drawerMenuWeight);
        bottomLayout.setLayoutParams(params);
        menuContentLayout.addView(bottomLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the inherited creation step.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the current key from AppConfig and copies that key's preference string into the
        // host with storeValue before the inherited view creation runs, so the value is in place
        // while the view is built.
        String key = AppConfig.getInstance().getCurrentKey();
        host.storeValue(key, AppPreferences.getInstance(getContext()).getString(key));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The visibility flag is cleared only after the inherited teardown has finished.
        host.fragmentVisible = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The footer may be absent. When present, entry 5 is both selected and highlighted each
        // time this screen resumes.
        if (host.footerBar != null){
            host.footerBar.selectItem(5);
            host.footerBar.highlightItem(5);
        }
        // Set on every resume, pairing with the reset in onDestroyView.
        host.fragmentVisible = true;
    }

    @Override
    public void onStart() {
        // Adds nothing to the inherited start step.
        super.onStart();
    }

    @Override
    public void run() {
        // Adds nothing to the inherited run behaviour.
        super.run();
    }
}
