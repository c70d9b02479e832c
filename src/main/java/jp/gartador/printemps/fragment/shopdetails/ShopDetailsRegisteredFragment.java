/*
 * Builds a shop detail screen entirely in code and runs an optional auto-sliding gallery of up to
 * four shop photos. onCreate reads the shop and the launch flags from the fragment arguments and
 * sizes the gallery. onCreateView inflates the root layout once and starts a background thread.
 * That thread waits, then posts buildContentView and createPageControl to the main thread in that
 * order, because the page dots are counted from the image list that buildContentView fills. The
 * auto-slide runnable, the touch listener and the page-change listener all read and write the
 * shared paging fields currentPage, nextPage and pageCount.
 */
package jp.gartador.printemps.fragment.shopdetails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.common.method.PageControl;
import jp.gartador.printemps.common.method.PageScroller;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.data.ShopItem;
import jp.gartador.printemps.network.image.ImageLoader;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Fragment that is also the Runnable for its own delayed build, the listener for taps on the page
 * dots, and an image fetch listener.
 */
public class ShopDetailsRegisteredFragment extends BaseFragment implements Runnable,
        PageControl.OnPageControlListener, ImageLoader.FetchListener {

    /**
     * Set only in onCreate when there is no saved state; nearly every method dereferences it.
     */
    protected RootActivityImpl activity = null;
    /**
     * Keys read from it are SHOP, REGISTER, SHOP_CODE and APP_ID.
     */
    public Bundle arguments;
    /**
     * Inflated once and handed back on later onCreateView calls; onDestroy clears it.
     */
    LinearLayout rootView;
    ShopItem shop = null;
    /**
     * Width ratio times the activity scale; used only to derive pagerHeight.
     */
    float scale = 0;
    private ViewPager imagePager = null;
    /**
     * Set true by the first auto-slide tick; a drag pauses sliding only after this is true.
     */
    boolean autoScrolling = false;
    /**
     * Marks a drag that paused auto-sliding, so that releasing the finger knows to resume it.
     */
    boolean touching = false;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * carries only auto-slide runnables, which lets stopAutoScroll clear all of them at once.
     */
    final Handler handler = new Handler();
    /**
     * Created only when auto-slide is on and there are at least two images; every setDuration call
     * depends on this.
     */
    PageScroller pageScroller;
    int scrollDelay;
    /**
     * Index of the page the next auto-slide tick will show; also picks the delay in
     * startAutoScroll (0 means the short 550 ms wait).
     */
    int currentPage;
    /**
     * Recomputed on every tick as pageCount + 1; a counter that reaches it restarts at page 0.
     */
    int nextPage;
    boolean scrollPending = false;
    /**
     * Number of non-empty image URLs, from 0 to 4.
     */
    int pageCount;
    DisplayMetrics displayMetrics;
    /**
     * The pager width is the full display width; the height is 480 times scale, so a scale of 0.5
     * gives 240 px.
     */
    int pagerWidth = 0;
    int pagerHeight = 0;
    /**
     * Reassigned for every divider, so only the last divider built stays referenced.
     */
    ImageView dividerView;
    protected TextView nameText;
    protected TextView categoryText;
    protected TextView naviText;
    protected TextView phoneText;
    protected TextView businessTimeText;
    protected TextView dayOffText;
    Runnable autoScrollRunnable;
    /**
     * Guards the favorite button. It is set and cleared within one click on the main thread, so it
     * only blocks re-entry during that single call.
     */
    public boolean clickInProgress = false;
    /**
     * Filled by buildContentView, shared by reference with the pager adapter, and used by
     * createPageControl as the number of dots.
     */
    List<String> imageUrls = new ArrayList<>();
    /**
     * Indexed by category id minus one, so id 1 maps to the first entry; in the alternate search
     * mode onCreate replaces it with a resource array.
     */
    public String[] categoryNames = {
            "リラク・ボディケア", "ビューティー", "医療", "趣味・教育", "暮らし・生活", "グルメ",
            "お出かけ・レジャー", "ショッピング", "ビジネス", "ファッション", "ペット", "エンターテーメント", "アプリのあるお店"};
    private PageControl pageControl;
    /**
     * Runs once, on the main thread, from the runnable posted by run. It needs activity, shop,
     * arguments, displayMetrics and rootView already set. It appends the blocks to the content
     * layout top to bottom: name, divider, address, company, explanation with the favorite button,
     * the details box, and last the image pager.
     */
    public void buildContentView() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.navi);
        LinearLayout contentLayout = (LinearLayout) scrollView.findViewById(R.id.content);

        LinearLayout.LayoutParams params;

        // The pixels per dp are multiplied by the scale twice, divided by densityScale and
        // truncated to an int. For example 2.0 px/dp at scale 1.0 with densityScale 2.0 gives 1. A
        // result below 1 truncates to 0, and every margin and divider built from it then collapses
        // to zero.
        int density = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics)
                * activity.getScale() * activity.getScale() / activity.densityScale);

        // Icons come from the downloaded image folder, omiseapp by default or ofurosearch in the
        // alternate search mode. Each file must decode, because scaleBitmap reads the bitmap size
        // whenever the scale is not 1.
        File file = new File(AppPreferences.getInstance(activity.getApplicationContext())
                .getImagePath() + "omiseapp/nav_bar_bg.png");
        if (activity.isOfuroSearch == true) {
            file = new File(AppPreferences.getInstance(activity.getApplicationContext())
                    .getImagePath() + "ofurosearch/nav_bar_bg.png");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        bitmap = scaleBitmap(bitmap);
        frameLayout.setBackground(new BitmapDrawable(this.getResources(), bitmap));
        naviText = new TextView(this.getActivity());
        naviText.setText(R.string.app_shop_details_registered_navi);
        // setTextSize takes sp, and the size is truncated first, so 12 at scale 1.3 gives 15.6 and
        // becomes 15.
        naviText.setTextSize((int) (12 * activity.getScale()));
        naviText.setBackgroundColor(Color.WHITE);
        naviText.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the title inside the navigation frame; the back icon is added afterwards and
        // sits on top of it at the left.
        frameParams.gravity = Gravity.CENTER;
        naviText.setLayoutParams(frameParams);
        frameLayout.addView(naviText);
        File fileHeader = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "omiseapp/nav_icon_back.png");
        if (activity.isOfuroSearch == true) {
            fileHeader = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "ofurosearch/nav_icon_back.png");
        }
        Bitmap bitmapBack = BitmapFactory.decodeFile(fileHeader.getAbsolutePath());
        bitmapBack = scaleBitmap(bitmapBack);
        ImageView imageBack = new ImageView(this.getActivity());
        imageBack.setImageBitmap(bitmapBack);
        FrameLayout.LayoutParams paramsBack = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsBack.gravity = Gravity.CENTER_VERTICAL;
        paramsBack.leftMargin = (int)(7 * density);
        imageBack.setLayoutParams(paramsBack);
        // The back icon hands navigation to the activity under this fragment's tag with the
        // page_back action.
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navigate(fragmentTag, "page_back", null);
            }
        });
        frameLayout.addView(imageBack);

        LinearLayout mShopName = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // This params object is given to both the name block and the name text, so the margins add
        // up: the text ends up 20 density units from the left edge.
        linearLp.setMargins((int) density * 10, (int) density * 10, 0, (int) density * 10);
        mShopName.setLayoutParams(linearLp);
        mShopName.setOrientation(LinearLayout.VERTICAL);
        mShopName.setBackgroundColor(Color.WHITE);
        nameText = new TextView(this.getActivity());
        nameText.setText(shop.getShopName());
        nameText.setTextSize((int) (20 * activity.getScale()));
        nameText.setTextColor(Color.rgb(34, 34, 34));
        nameText.setTypeface(null, Typeface.BOLD);
        nameText.setLayoutParams(linearLp);
        mShopName.addView(nameText);
        contentLayout.addView(mShopName);

        dividerView = new ImageView(this.getActivity());
        // A one-density-unit grey rule, inset 20 units on each side, under the shop name.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.setMargins((int) (20 * density), 0, (int) (20 * density), 0);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(Color.rgb(209, 209, 209));
        contentLayout.addView(dividerView);

        LinearLayout mAddress = new LinearLayout(this.getActivity());
        linearLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Address row: the pin icon, then the address text beside it.
        linearLp.setMargins((int) (20 * density), 0, 0, 0);
        mAddress.setLayoutParams(linearLp);
        mAddress.setOrientation(LinearLayout.HORIZONTAL);

        File fileAddress = new File(AppPreferences.getInstance(activity.getApplicationContext())
                .getImagePath() + "omiseapp/shop_icon-pin.png");
        if (activity.isOfuroSearch == true) {
            fileAddress = new File(AppPreferences.getInstance(activity.getApplicationContext())
                    .getImagePath() + "ofurosearch/shop_icon-pin.png");
        }
        Bitmap bitmapAddress = BitmapFactory.decodeFile(fileAddress.getAbsolutePath());
        bitmapAddress = scaleBitmap(bitmapAddress);
        ImageView mAddressImg = new ImageView(this.getActivity());
        LinearLayout.LayoutParams paramsAddress = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Together with the row's own 20-unit margin, this puts the pin icon 40 units from the
        // left edge.
        paramsAddress.setMargins((int) (20 * density), (int) (15 * density), 0, 0);

        mAddressImg.setLayoutParams(paramsAddress);
        mAddressImg.setImageBitmap(bitmapAddress);
        mAddress.addView(mAddressImg);

        TextView mAddressValue = new TextView(this.getActivity());
        mAddressValue.setText(shop.getAddress());
        mAddressValue.setTextColor(Color.rgb(34, 34, 34));
        mAddressValue.setTextSize((int) (14 * activity.getScale()));
        LinearLayout.LayoutParams valueAddressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueAddressParams.setMargins((int) (8 * density), (int) (12 * density), 0, 0);
        mAddressValue.setLayoutParams(valueAddressParams);
        mAddress.addView(mAddressValue);
        contentLayout.addView(mAddress);

        // Company row: an icon, then the company name, appended below the address row.
        LinearLayout mCompany = new LinearLayout(this.getActivity());
        linearLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mAddress.setLayoutParams(linearLp);
        mAddress.setOrientation(LinearLayout.HORIZONTAL);

        File fileCompany = new File(AppPreferences.getInstance(activity.getApplicationContext())
                .getImagePath() + "omiseapp/shop_icon-co.png");
        if (activity.isOfuroSearch == true) {
            fileCompany = new File(AppPreferences.getInstance(activity.getApplicationContext())
                    .getImagePath() + "ofurosearch/shop_icon-co.png");
        }
        Bitmap bitmapCompany = BitmapFactory.decodeFile(fileCompany.getAbsolutePath());
        bitmapCompany = scaleBitmap(bitmapCompany);
        ImageView mCompanyImg = new ImageView(this.getActivity());
        LinearLayout.LayoutParams paramsCompany = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramsCompany.setMargins((int) (20 * density), (int) (10 * density), 0, (int) (8 * density));
        mCompanyImg.setLayoutParams(paramsCompany);
        mCompanyImg.setImageBitmap(bitmapCompany);
        mCompany.addView(mCompanyImg);

        TextView mCompanyValue = new TextView(this.getActivity());
        mCompanyValue.setText(shop.getCompanyName());
        mCompanyValue.setTextColor(Color.rgb(34, 34, 34));
        mCompanyValue.setTextSize((int) (14 * activity.getScale()));
        LinearLayout.LayoutParams valueCompanyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 15-unit bottom margin leaves a gap between the company name and the grey explanation
        // block.
        valueCompanyParams.setMargins((int) (8 * density), (int) (6 * density), 0, (int) (15 * density));
        mCompanyValue.setLayoutParams(valueCompanyParams);

        mCompany.addView(mCompanyValue);
        contentLayout.addView(mCompany);

        // Grey block that holds the explanation text and, under it, the favorite button.
        LinearLayout mExplain = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mExplain.setBackgroundColor(Color.rgb(237, 237, 237));
        mExplain.setOrientation(LinearLayout.VERTICAL);
        mExplain.setLayoutParams(explainParams);

        LinearLayout mExplainetc = new LinearLayout(this.getActivity());
        // This params object is shared by the inner container and the explanation text, so both
        // get the 3-unit top and left margins.
        LinearLayout.LayoutParams explainParamsEtc = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        explainParamsEtc.setMargins((int) (3 * density), (int) (3 * density), (int) (10 * density), 0);
        mExplainetc.setBackgroundColor(Color.rgb(237, 237, 237));
        mExplainetc.setOrientation(LinearLayout.VERTICAL);
        mExplainetc.setLayoutParams(explainParamsEtc);

        TextView explainArgument = new TextView(this.getActivity());
        explainArgument.setText(R.string.app_shop_details_expain);
        explainArgument.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1.0f);
        explainArgument.setTextColor(Color.rgb(34, 34, 34));
        explainArgument.setTextSize((int) (12 * activity.getScale()));
        // Padding is in raw pixels and is not scaled by density.
        explainArgument.setPadding(30, 22, 0, 0);
        explainArgument.setLayoutParams(explainParamsEtc);

        mExplainetc.addView(explainArgument);
        mExplain.addView(mExplainetc);
        contentLayout.addView(mExplain);

        // REGISTER picks the registered or unregistered favorite image. The alternate-mode check
        // runs after it and overrides the omiseapp path in both cases.
        boolean registered = this.arguments.getBoolean("REGISTER");
        File fileShop;
        fileShop = new File(AppPreferences.getInstance(activity.getApplicationContext())
                .getImagePath() + "omiseapp/shop_btn_favorite.png");
        if (registered) {
            fileShop = new File(AppPreferences.getInstance(activity.getApplicationContext())
                    .getImagePath() + "omiseapp/shop_btn_favorite_registered.png");
        }
        if (activity.isOfuroSearch == true) {
            fileShop = new File(AppPreferences.getInstance(activity.getApplicationContext())
                    .getImagePath() + "ofurosearch/shop_btn_favorite.png");
            if (registered) {
                fileShop = new File(AppPreferences.getInstance(activity.getApplicationContext())
                        .getImagePath() + "ofurosearch/shop_btn_favorite_registered.png");
            }

        }

        Bitmap bitmapShop = BitmapFactory.decodeFile(fileShop.getAbsolutePath());
        bitmapShop = scaleBitmap(bitmapShop);
        ImageView imageShop = new ImageView(this.getActivity());
        LinearLayout.LayoutParams paramsShop = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsShop.setMargins((int) (20 * density), (int) (15 * density), (int) (20 * density), (int) (30 * density));
        imageShop.setLayoutParams(paramsShop);
        // The bitmap is set as the background, not the image, so it stretches across the
        // MATCH_PARENT width inside the margins.
        imageShop.setBackground(new BitmapDrawable(getResources(), bitmapShop));
        mExplain.addView(imageShop);
        imageShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickInProgress == false) {
                    clickInProgress = true;
                    // Registers the favorite with the shop id and the SHOP_CODE argument and
                    // increments the activity's counter. It then navigates to load_app_omise,
                    // passing the APP_ID argument under the key SHOP_ID.
                    activity.registerFavoriteShop(shop.getId(), arguments.getString("SHOP_CODE"));
                    activity.favoriteRegisterCount++;
                    Bundle t_args = new Bundle();
                    t_args.putInt("SHOP_ID", arguments.getInt("APP_ID"));
                    activity.navigate(fragmentTag, "load_app_omise", t_args);
                    clickInProgress = false;
                }

            }
        });


        LinearLayout mDetails = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mDetails.setLayoutParams(detailsParams);
        mDetails.setOrientation(LinearLayout.VERTICAL);
        // The margins are set after setLayoutParams, but on the same params object, so they still
        // apply at the next layout pass.
        detailsParams.setMargins((int)(20 * density), (int)(15 * density), (int)(20 * density), 0);
        mDetails.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        LinearLayout layoutAction = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutAction.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams.topMargin = (int)(10 * density);

        layoutAction.setLayoutParams(layoutParams);

        categoryText = new TextView(this.getActivity());
        categoryText.setText(R.string.app_shop_details_category);
        categoryText.setTextColor(Color.rgb(60, 60, 60));
        categoryText.setTextSize((int) (13 * activity.getScale()));
        categoryText.setPadding(40, 0, 0, 0);
        // Every label column is a quarter of the display width, for example 270 px on a 1080 px
        // display, which lines up the value columns of all the rows.
        LinearLayout.LayoutParams categoryText_params = new LinearLayout.LayoutParams((int) (activity.getDisplayWidth() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryText.setLayoutParams(categoryText_params);
        layoutAction.addView(categoryText);

        LinearLayout categoryLayout = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams categoryLayout_params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryLayout.setOrientation(LinearLayout.VERTICAL);
        categoryLayout.setLayoutParams(categoryLayout_params);

        // The category field is a plus-separated list of ids; for example "3+12" gives "3" and
        // "12". Ids outside 1..categoryNames.length are skipped. A piece that is not a number
        // makes Integer.parseInt throw NumberFormatException, and nothing in this method catches
        // it.
        String category[] = shop.getIdCategory().split("\\+");
        for (String item : category) {
            if (Integer.parseInt(item) - 1 >= categoryNames.length || Integer.parseInt(item) - 1 < 0) {
                continue;
            }
            File file_cat ;
            // The icon file is named after the category id, so id 3 reads pop_icon_3.png from the
            // folder of the active mode.
            if (activity.isOmiseAppMode || activity.isOmiseAppSubMode) {
                file_cat = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "omiseapp/pop_icon_" + item + ".png");
            } else if(activity.isOfuroSearch){
                file_cat = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "ofurosearch/pop_icon_" + item + ".png");
            } else {
                file_cat = null;
            }
            Bitmap bitmap_cat = BitmapFactory.decodeFile(file_cat.getAbsolutePath());
            // If the icon is missing, the whole category entry is left out, name included.
            if (bitmap_cat != null) {
                bitmap_cat = scaleBitmap(bitmap_cat);
                // The icon is halved after scaling; an 80x80 icon at scale 1.5 becomes 120x120,
                // then 60x60.
                Bitmap resized = Bitmap.createScaledBitmap(bitmap_cat, (int) (bitmap_cat.getWidth() * 0.5), (int) (bitmap_cat.getHeight() * 0.5), true);
                LinearLayout.LayoutParams params_cat = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // density is already an int, so this is three density units, for example 3 px at
                // density 1.
                params_cat.bottomMargin = 3 * (int) density;
                TextView text = new TextView(this.getActivity());
                text.setText(categoryNames[Integer.parseInt(item) - 1]);

                text.setTextColor(Color.rgb(60, 60, 60));
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setTextSize((int) (11 * activity.getScale()));
                text.setLayoutParams(params_cat);
                text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), resized), null, null, null);
                text.setCompoundDrawablePadding((int) (10 * density));
                categoryLayout.addView(text);
            }
        }

        layoutAction.addView(categoryLayout);
        mDetails.addView(layoutAction);

        dividerView = new ImageView(this.getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.topMargin = (int) (8 * density);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(Color.rgb(209, 209, 209));
        mDetails.addView(dividerView);

        LinearLayout layoutAction_note = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutParams_note = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutAction_note.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams_note.topMargin = (int) (8 * density);

        layoutAction_note.setLayoutParams(layoutParams_note);

        TextView note = new TextView(this.getActivity());
        note.setText(R.string.app_shop_details_note);
        // In the alternate search mode, the note label uses its own string.
        if (activity.isOfuroSearch) {
            note.setText(R.string.ofuro_search_details_note);
        }

        note.setTextColor(Color.rgb(60, 60, 60));
        note.setTextSize((int) (13 * activity.getScale()));
        note.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams params_note = new LinearLayout.LayoutParams(
                (int) (activity.getDisplayWidth() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        note.setLayoutParams(params_note);
        layoutAction_note.addView(note);

        TextView text_explain = new TextView(this.getActivity());
        text_explain.setText(shop.getTextExplain());
        text_explain.setTextColor(Color.rgb(60, 60, 60));
        text_explain.setTextSize((int) (13 * activity.getScale()));

        text_explain.setPadding(0, 0, 20, 0);
        text_explain.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 1.0f);
        LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        text_explain.setLayoutParams(params_text);

        layoutAction_note.addView(text_explain);
        mDetails.addView(layoutAction_note);
        dividerView = new ImageView(this.getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.topMargin = (int) (10 * density);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(Color.rgb(209, 209, 209));
        mDetails.addView(dividerView);

        LinearLayout layoutAction_reserve = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutParams_reserve = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutAction_reserve.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams_reserve.topMargin = (int) (8 * density);

        layoutAction_reserve.setLayoutParams(layoutParams_reserve);


        // Reservation row: a label, and a button that opens the shop URL.
        TextView reserve = new TextView(this.getActivity());
        reserve.setText(R.string.app_shop_details_reserve);
        reserve.setTextColor(Color.rgb(60, 60, 60));
        reserve.setTextSize((int) (13 * activity.getScale()));
        reserve.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams params_reserve = new LinearLayout.LayoutParams((int) (activity.getDisplayWidth() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        reserve.setLayoutParams(params_reserve);
        layoutAction_reserve.addView(reserve);
        File fileReserve;
        fileReserve = new File(AppPreferences.getInstance(activity.getApplicationContext())
                .getImagePath() + "omiseapp/shop_btn_reserve.png");
        if (activity.isOfuroSearch == true) {
            fileReserve = new File(AppPreferences.getInstance(activity.getApplicationContext())
                    .getImagePath() + "ofurosearch/shop_btn_reserve.png");
        }
        Bitmap bitmapReserve = BitmapFactory.decodeFile(fileReserve.getAbsolutePath());
        bitmapReserve = scaleBitmap(bitmapReserve);
        ImageView imageReserve = new ImageView(this.getActivity());
        LinearLayout.LayoutParams paramsReserve = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageReserve.setLayoutParams(paramsReserve);
        imageReserve.setImageBitmap(bitmapReserve);
        layoutAction_reserve.addView(imageReserve);

        imageReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getUrl must not return null here, because equals is called on its result.
                if(!shop.getUrl().equals("")) {
                    activity.openUrl(shop.getUrl());
                }
            }
        });

        // The button is hidden when the URL is empty or only whitespace; the label stays.
        if (shop.getUrl().equals("") || shop.getUrl().trim().equals("")) {
            imageReserve.setVisibility(View.GONE);
        }

        mDetails.addView(layoutAction_reserve);

        dividerView = new ImageView(this.getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.topMargin = (int) (8 * density);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(Color.rgb(209, 209, 209));
        mDetails.addView(dividerView);

        LinearLayout layoutAction_phoneNumber = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutParams_phoneNumber = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutAction_phoneNumber.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams_phoneNumber.topMargin = (int) (8 * density);

        layoutAction_phoneNumber.setLayoutParams(layoutParams_phoneNumber);

        phoneText = new TextView(this.getActivity());
        phoneText.setText(R.string.app_shop_details_phone_number);
        phoneText.setTextColor(Color.rgb(60, 60, 60));
        phoneText.setTextSize((int) (13 * activity.getScale()));
        phoneText.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams params_phoneNumber = new LinearLayout.LayoutParams((int) (activity.getDisplayWidth() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        phoneText.setLayoutParams(params_phoneNumber);
        layoutAction_phoneNumber.addView(phoneText);

        TextView phoneNumber = new TextView(this.getActivity());
        // Concatenating with an empty string turns the value into text whatever its type; a null
        // reference would show as the word null.
        phoneNumber.setText("" + shop.getPhoneNumber());
        phoneNumber.setTextColor(Color.rgb(60, 60, 60));
        phoneNumber.setTextSize((int) (13 * activity.getScale()));
        // The 20 px top padding is raw pixels and is not scaled by density.
        phoneNumber.setPadding(0, 20, 0, 0);

        LinearLayout.LayoutParams params_phoneNumber_2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        phoneNumber.setLayoutParams(params_phoneNumber_2);

        layoutAction_phoneNumber.addView(phoneNumber);
        mDetails.addView(layoutAction_phoneNumber);


        dividerView = new ImageView(this.getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.topMargin = (int) (8 * density);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(Color.rgb(209, 209, 209));
        mDetails.addView(dividerView);

        LinearLayout layoutAction_businessHours = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutParams_businessHours = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutAction_businessHours.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams_businessHours.topMargin = (int) (8 * density);

        layoutAction_businessHours.setLayoutParams(layoutParams_businessHours);

        businessTimeText = new TextView(this.getActivity());
        businessTimeText.setText(R.string.app_shop_details_business_time);
        businessTimeText.setTextColor(Color.rgb(60, 60, 60));
        businessTimeText.setTextSize((int) (13 * activity.getScale()));
        businessTimeText.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams params_businessHours = new LinearLayout.LayoutParams(
                (int) (activity.getDisplayWidth() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        businessTimeText.setLayoutParams(params_businessHours);
        layoutAction_businessHours.addView(businessTimeText);

        TextView busnessHours = new TextView(this.getActivity());
        busnessHours.setText(shop.getWorkTime());
        busnessHours.setTextColor(Color.rgb(60, 60, 60));
        busnessHours.setTextSize((int) (13 * activity.getScale()));

        LinearLayout.LayoutParams params_businessHours_2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        busnessHours.setLayoutParams(params_businessHours_2);

        layoutAction_businessHours.addView(busnessHours);
        mDetails.addView(layoutAction_businessHours);

        dividerView = new ImageView(this.getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.topMargin = (int) (8 * density);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(Color.rgb(209, 209, 209));
        mDetails.addView(dividerView);
        LinearLayout layoutAction_dayOff = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams layoutParams_dayOff = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutAction_dayOff.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams_dayOff.topMargin = (int) (8 * density);

        layoutAction_dayOff.setLayoutParams(layoutParams_dayOff);

        dayOffText = new TextView(this.getActivity());
        dayOffText.setText(R.string.app_shop_details_day_off);
        dayOffText.setTextColor(Color.rgb(60, 60, 60));
        dayOffText.setTextSize((int) (13 * activity.getScale()));
        dayOffText.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams params_dayOff = new LinearLayout.LayoutParams(
                (int) (activity.getDisplayWidth() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        dayOffText.setLayoutParams(params_dayOff);
        layoutAction_dayOff.addView(dayOffText);
        TextView dayOff = new TextView(this.getActivity());
        dayOff.setText(shop.getDayOff());
        dayOff.setTextColor(Color.rgb(60, 60, 60));
        dayOff.setTextSize((int) (13 * activity.getScale()));

        LinearLayout.LayoutParams params_dayOff_2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        dayOff.setLayoutParams(params_dayOff_2);

        layoutAction_dayOff.addView(dayOff);
        mDetails.addView(layoutAction_dayOff);
        dividerView = new ImageView(this.getActivity());
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.topMargin = (int) (8 * density);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(Color.rgb(209, 209, 209));
        mDetails.addView(dividerView);

        contentLayout.addView(mDetails);

        // Non-empty image URLs are collected in order 1 to 4. Every getter must return non-null,
        // since equals is called on each result.
        if (!shop.getImage1().equals("")) {
            imageUrls.add(shop.getImage1());
        }
        if (!shop.getImage2().equals("")) {
            imageUrls.add(shop.getImage2());
        }
        if (!shop.getImage3().equals("")) {
            imageUrls.add(shop.getImage3());
        }
        if (!shop.getImage4().equals("")) {
            imageUrls.add(shop.getImage4());
        }
        imagePager = new ViewPager(getActivity());
        // Uses the pager size computed in onCreate: full display width by 480 times scale.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(pagerWidth, pagerHeight);
        imageParams.topMargin = (int) (15 * density);
        imagePager.setLayoutParams(imageParams);

        ShopImagePagerAdapter mShopImagePagerAdapter = new ShopImagePagerAdapter(imageUrls);
        // The page count equals the number of collected URLs, so with two images pageCount is 2.
        pageCount = imageUrls.size();
        try {
            // Auto-slide runs only when the activity enables it and there are at least two images.
            // Otherwise the pager only gets the page-change listener, which keeps the dots in
            // sync.
            if (activity.autoSlideEnabled && pageCount > 1) {
                pageScroller = new PageScroller(getActivity());
                imagePager.setAdapter(mShopImagePagerAdapter);
                // The first tick is posted after 550 ms, because currentPage starts at 0.
                startAutoScroll(imagePager);
                // Dragging pauses the automatic paging; releasing the finger resumes it.
                imagePager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        // Returning false lets the ViewPager still handle the drag itself; this
                        // listener only watches it.
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            if (autoScrolling) {
                                touching = true;
                                stopAutoScroll();
                            }
                            return false;
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (touching) {
                                touching = false;
                                // After a paused drag ends, the next programmatic scroll animates
                                // over 100 ms.
                                pageScroller.setDuration(100);
                                // If the finger was lifted on the last page, currentPage is reset
                                // to 0. The next tick then targets the first page, after the 550
                                // ms delay that startAutoScroll picks for page 0.
                                if (imagePager.getCurrentItem() >= pageCount - 1) {
                                    scrollPending = true;
                                    scrollDelay = 100;
                                    currentPage = 0;
                                }
                                startAutoScroll(imagePager);
                            }
                            return false;
                        }
                        return false;
                    }
                });
            } else {
                imagePager.setAdapter(mShopImagePagerAdapter);
                imagePager.setOnPageChangeListener(pageChangeListener);
            }
            imagePager.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
        // The pager is added only if at least one image URL is non-empty, which is the same as
        // imageUrls not being empty.
        if (!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals("")) {
            contentLayout.addView(imagePager);
        }
    }

    /**
     * Removes every pending post on the handler field. Since that handler carries only auto-slide
     * ticks, this stops the cycle; each tick schedules the next one only while it runs.
     */
    public void stopAutoScroll() {
        handler.removeCallbacksAndMessages(null);
    }

    // Moves the pager to the next page after a delay and reschedules itself, wrapping back to the first page.
    public void startAutoScroll(final ViewPager pager) {
        // A fresh runnable is built each time the cycle is scheduled. Each run schedules the next
        // one, so the cycle continues until stopAutoScroll clears the handler.
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                autoScrolling = true;
                int shownPage = pager.getCurrentItem();
                // One past the page count, for example 4 when there are 3 images; currentPage is
                // reset once it reaches this value.
                nextPage = pageCount + 1;
                // Two-image path: it alternates between the pages. The first tick shows 0, the
                // next shows 1, then currentPage reaches 2, is reset to 0, and the sequence
                // repeats 0, 1, 0, 1.
                if (pageCount == 2) {
                    if (currentPage == pageCount)
                        currentPage = 0;
                    pageScroller.setDuration(500);
                    // Post-increment: shows the current target, then advances the counter for the
                    // next tick.
                    pager.setCurrentItem(currentPage++, true);
                    // Set again on every tick, so the dots follow the pager even though the
                    // auto-slide branch in buildContentView never set this listener.
                    pager.setOnPageChangeListener(pageChangeListener);

                } else {
                    // Resynchronizes the counter when the shown page has moved ahead of it (and is
                    // not nextPage - 1) or more than one page behind it. The counter then
                    // continues from the page after the shown one.
                    if ((shownPage > currentPage && shownPage != nextPage - 1) || (shownPage < currentPage - 1)) {
                        currentPage = shownPage;
                        currentPage++;
                    }
                    // A zero duration makes the move instant when the shown page equals nextPage -
                    // 1; any other move animates over 500 ms.
                    if (shownPage == nextPage - 1) {
                        pageScroller.setDuration(0);
                    } else {
                        pageScroller.setDuration(500);
                    }
                    pager.setCurrentItem(currentPage, true);
                    pager.setOnPageChangeListener(pageChangeListener);
                    currentPage++;
                    // Once the counter reaches nextPage, it restarts at 0 and the next move is set
                    // to be instant.
                    if (currentPage >= nextPage) {
                        pageScroller.setDuration(0);
                        currentPage = 0;
                    }
                }
                startAutoScroll(pager);
            }
        };
        // Waits 550 ms when the next target is page 0, and otherwise waits the activity's slide
        // interval, for example 3000 ms if that is the configured value.
        scrollDelay = currentPage == 0 ? 550 : activity.autoSlideInterval;
        handler.postDelayed(autoScrollRunnable, scrollDelay);
    }

    /**
     * Returns the bitmap unchanged when the scale is exactly 1. Otherwise both sides are
     * multiplied by the scale, so a 40x40 icon at scale 1.5 comes back 60x60. In that case src
     * must not be null, because its size is read.
     */
    private Bitmap scaleBitmap(Bitmap src) {

        Bitmap dst;

        if (activity.getScale() != 1.0f) {
            float t_dstWidth = (float) src.getWidth() * activity.getScale();
            float t_dstHeight = (float) src.getHeight() * activity.getScale();

            dst = BitmapScaler.scale(src, t_dstWidth, t_dstHeight);

        } else {
            dst = src;
        }

        return dst;

    }

    /**
     * Must run after buildContentView: the dot count comes from imageUrls, and the control is
     * appended below the pager. The density here applies the scale once and is not truncated,
     * unlike the squared, truncated value used in buildContentView.
     */
    private void createPageControl() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        LinearLayout contentLayout = (LinearLayout) scrollView.findViewById(R.id.content);

        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics)
                * activity.getScale() / activity.densityScale;
        pageControl = new PageControl(getActivity());
        // Cleared before the dots are added, one per image URL.
        pageControl.reset();

        pageControl.setOnPageControlListener(this);

        int controlCount = imageUrls.size();
        for (int idx = 0; idx < controlCount; idx++) {
            pageControl.addControl();
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The cast applies before the multiplication, so a density of 2.7 becomes 2 and gives a 16
        // px top margin and a 24 px bottom margin.
        params.topMargin = 8 * (int) density;
        params.bottomMargin = 12 * (int) density;
        pageControl.setLayoutParams(params);
        contentLayout.addView(pageControl);
    }

    @Override
    public void onImageLoaded(Bitmap image, String urlString) {
        if (image != null) {
            int dw = (int) (activity.getDisplayWidth() * 0.44);
            int dh = dw;
            float ratio = Math.min((float) dw / image.getWidth(), (float) dh / image.getHeight());
            image = BitmapScaler.scale(image, ratio * image.getWidth(), ratio * image.getHeight());
        }
    }

    /**
     * One page per URL. The list is the same object as imageUrls, so the count reflects whatever
     * buildContentView added before the adapter was attached.
     */
    class ShopImagePagerAdapter extends PagerAdapter {

        List<String> urls = null;

        public ShopImagePagerAdapter(List<String> urls) {
            this.urls = urls;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the wrapper layout that instantiateItem added and returned for this
            // position.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return this.urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = null;
            // If the fragment is detached, nothing is added and null is returned for the page.
            if (getActivity() != null) {
                String url = urls.get(position);
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Builds an HTTP Basic Authorization value from the configured user and password.
                // NO_WRAP keeps the Base64 text on one line, so the header has no line breaks.
                String auth = AppConfig.getInstance().getBasicAuthUser() + ":" + AppConfig.getInstance().getBasicAuthPassword();
                String baseAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

                LazyHeaders authHeaders = (new LazyHeaders.Builder()).addHeader("Authorization", baseAuth).build();

                GlideUrl glideUrl = new GlideUrl(url, authHeaders);

                // Glide loads the image with the application context, and skipMemoryCache(true)
                // keeps every page load from reusing Glide's in-memory copy.
                Glide
                        .with(activity.getApplicationContext())
                        .load(glideUrl)
                        .skipMemoryCache(true)
                        .into(imageView);

                // The wrapper fills the page and centers the image vertically within it.
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.addView(imageView);
                container.addView(linearLayout);
                obj = linearLayout;

            }
            return obj;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the wrapper view itself, so an identity check is enough.
            return view == object;
        }
    }

    @Override
    public void onPageControlSelected(int position) {
        imagePager.setCurrentItem(position - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "ShopDeatailsRegistered";

        if (savedInstanceState == null) {
            this.activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
            this.arguments = getArguments();
            shop = (ShopItem) (arguments.getSerializable("SHOP"));
            scale = activity.getWidthRatio() * activity.getScale();
            pagerWidth = (int) activity.getDisplayWidth();
            pagerHeight = (int) (480 * scale);
            if (activity.isOfuroSearch == true) {
                // In the alternate search mode, the category names come from a resource array, and
                // the id range check in buildContentView then uses that array's length.
                categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (this.rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) this.rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(this.rootView);
            }

            return this.rootView;
        }

        if (savedInstanceState == null) {

            this.rootView = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details_registered, null);

            rootView.setBackgroundColor(Color.WHITE);

            // The thread executes this fragment's run method, which later posts the build to the
            // main thread.
            new Thread(this).start();
            activity.showProgress(true);
        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        stopAutoScroll();   // the pictures stop turning once the screen is closed
        if (rootView != null) {
            // Dropping the root view means a later onCreateView would inflate and build everything
            // again.
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (this.rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) this.rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(this.rootView);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        String prefName = AppConfig.getInstance().getPreferencePrefix() + "_" + this.activity.storeKey;
        getActivity().getSharedPreferences(prefName, 0);

        if (this.activity != null) {
            this.activity.reloadRequested = false;
            this.activity.updateHeader();
            this.activity.currentScreen = 0;
            if (this.activity.footerBar != null) {
                this.activity.footerBar.setFirstItemState(3);
                this.activity.footerBar.setSecondItemState(3);
                this.activity.footerBar.setThirdItemState(4);
                this.activity.footerBar.setFourthItemState(4);
            }

            if (this.activity.sideMenu != null) {
                this.activity.showSideMenu(false);
            }
        }
        this.activity.shopDetailsShown = true;
    }

    /**
     * Runs on the background thread started in onCreateView. It waits 500 ms, then posts the build
     * to the main looper, because views may only be touched on the main thread. An interrupt
     * during the sleep skips the post, so no content is built.
     */
    public void run() {
        try {
            Thread.sleep(500);

            // A local main-looper Handler, separate from the auto-slide handler field, so
            // stopAutoScroll never cancels this post.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (getActivity() == null) {   // the user left the screen before it was built
                        activity.showProgress(false);
                        return;
                    }
                    // The content must be built before the page control, which counts the image
                    // URLs collected here and is appended below the pager.
                    buildContentView();
                    createPageControl();
                    activity.showProgress(false);
                }
            });

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the page dots matched to the pager. It is attached in the manual branch of
     * buildContentView and again on each auto-slide tick.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pageControl != null) {
                // Reads the pager's current item rather than the position argument when selecting
                // a dot.
                pageControl.setSelectedControl(imagePager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Once scrolling settles, the dots are synced unless the activity is in the
                    // middle of a transition.
                    if (!activity.isTransitioning) {
                        if (pageControl != null) {
                            pageControl.setSelectedControl(imagePager.getCurrentItem());
                        }
                    }
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;
            }
        }
    };

}
