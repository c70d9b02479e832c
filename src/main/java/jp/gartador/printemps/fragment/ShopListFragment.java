/*
 * Lists shops from the activity's shared shop data in a scrollable table, chosen one of three
 * ways: favorites when the category id is negative, every shop for a map search, or the shops of
 * one category id. Favorites live either in a comma-separated id string in app preferences
 * (preference mode, categoryToShop true) or in the activity's favoriteData, which changes through
 * fragmentListener. onCreate reads the arguments and turns on the progress indicator. The first
 * onCreateView inflates the layout and starts run, which waits briefly and then posts populateRows
 * to the main looper; a later onCreateView reuses the kept view and only refills the rows. Each
 * ShopItemRow builds its own views, loads its own shop picture and handles its star taps, while
 * the paused flag holds delivered pictures back until onStart.
 */
package jp.gartador.printemps.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.data.ShopCategory;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.preference.AppPreferences;
import jp.gartador.printemps.network.image.ImageLoader;

/**
 * The fragment is its own Runnable so the first onCreateView can hand it to a new thread; run does
 * no view work itself and only posts populateRows to the main looper after a pause.
 */
public class ShopListFragment extends BaseFragment implements Runnable {

    /**
     * Kept across onCreateView calls so the layout is inflated once; a later onCreateView detaches
     * it from its old parent and returns it again, and onDestroy releases it.
     */
    View rootView;
    /**
     * Selects preference mode: favorites are read and written as a comma-separated id string under
     * the activity's favoriteKey preference, the footer is hidden, the table gets no bottom margin
     * and row taps do not navigate. When false, favorites go through favoriteData and the fragment
     * listener.
     */
    boolean categoryToShop;
    Resources resources;
    /**
     * Holds the TYPE_SEARCH argument; the value "search_map" lists every shop with its distance,
     * uses a fixed title and sets up the map header and footer on resume. The constructor starts
     * it as the empty string until onCreate replaces it.
     */
    String searchType;
    /**
     * Host activity, cast once in onCreate; its header, footer, progress indicator, scale values
     * and favoriteKey are used throughout.
     */
    RootActivityImpl mainActivity;
    /**
     * Table holding one ShopItemRow per listed shop. populateRows creates it and puts it in the
     * news frame; a later onCreateView clears and refills this same table. onStart casts every
     * child to ShopItemRow, so only rows may be added to it.
     */
    TableLayout rowContainer;
    private final int unsetIndex = -1;
    private final int unsetCount = -1;
    /**
     * Read from CATEGORY_ID in populateRows; Bundle.getInt gives 0 when the key is absent. A
     * negative value selects the favorites list; otherwise, outside a map search, only shops whose
     * category id equals it are listed.
     */
    int categoryId;
    /**
     * Title text for the list: the CATEGORY_SHOP argument, or a string resource in a map search.
     */
    String categoryShop;
    /**
     * True between onPause and onStart; a row that receives its picture in that time only stores
     * it and lets onStart show it.
     */
    boolean paused = false;

    /**
     * Set once the favoriteData list is shown, so a row whose favorite is removed hides itself
     * instead of just switching its star back.
     */
    private boolean showingFavorites = false;

    /**
     * The framework recreates fragments through the empty constructor, so all setup comes from the
     * arguments that onCreate reads.
     */
    public ShopListFragment() {
        searchType = "";
    }

    /**
     * Copies the mode flag onto the activity's public field; onCreate calls it right after reading
     * the argument so both hold the same value.
     */
    public void syncCategoryToShop() {
        mainActivity.categoryToShop = categoryToShop;
    }

    /**
     * Shown when a star tap would break the single-favorite limit; the OK button has no listener
     * and only closes the dialog, leaving the stored favorites unchanged.
     */
    public void showMaxFavoritesDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Reads CategoryToShop and TYPE_SEARCH, marks the activity as being on the shop screen and not
     * the news screen, refreshes its header and turns on the progress indicator. getArguments must
     * not be null here, because both reads dereference it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed as the source tag on every fragmentListener.navigate call made by this fragment
        // and its rows.
        fragmentTag = "ShopFragment";
        Bundle arg = getArguments();
        categoryToShop = arg.getBoolean("CategoryToShop");
        searchType = arg.getString("TYPE_SEARCH");

        this.mainActivity = (RootActivityImpl) getActivity();
        this.mainActivity.newsScreen = false;
        this.mainActivity.shopScreen = true;
        this.mainActivity.updateHeader();
        syncCategoryToShop();
        // Kept for the dialog strings that the row click handlers load long after onCreate.
        resources = getActivity().getResources();
        // Turned off by the task that run posts, either after populateRows or when the activity is
        // already gone.
        this.mainActivity.showProgress(true);

    }

    /**
     * Returns the same rootView on every call once it exists. When savedInstanceState is not null
     * and no view is held yet, nothing is inflated and the fragment gets a null view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(this.rootView!=null){
            // A view can have only one parent, so the kept view is removed from its old container
            // before the framework adds it again; adding a view that still has a parent throws
            // IllegalStateException.
            ViewGroup parent = (ViewGroup)rootView.getParent();

            if (parent != null) {
                parent.removeView(rootView);
            }

            // Waits 400 ms off the main thread, then rebuilds the rows on the main looper. The
            // rebuild repeats the filter branches of populateRows on the existing table but leaves
            // the title, categoryId and frame placement from the first build as they are.
            Thread thread =new Thread(new Runnable(){
                @Override
                public void run(){
                    try {
                        Thread.sleep(400);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){
                            @Override
                            public void run(){
                                if (getActivity() == null) return;	// 表示の前に画面を離れた

                                // Old rows are cleared first so a refill does not list any shop
                                // twice.
                                rowContainer.removeAllViews();
                                ArrayList<ShopCategory> productList= RootActivityImpl.shopData.getShops();

                                // Same three-way choice as populateRows: a negative category id
                                // lists favorites, a map search lists every shop, and any other id
                                // filters by category.
                                if (categoryId < 0) {
                                    if (categoryToShop) {
                                        // The stored string looks like "12,34," and split drops
                                        // the trailing empty item, giving the items "12" and "34";
                                        // each shop id is turned into text and matched against
                                        // them.
                                        String s = AppPreferences.getInstance(mainActivity.getApplicationContext()).getString(
                                                mainActivity.favoriteKey);
                                        List<String> items = new ArrayList<String>(Arrays
                                                .asList(s
                                                        .split(",")));

                                        // 店舗を順番に取得してテーブルに格納
                                        for (int i = 0; i < productList.size(); i++) {

                                            // 該当店舗が登録済の場合、テーブルに行を追加
                                            if (items.contains(String
                                                    .valueOf(RootActivityImpl.shopData
                                                            .getShops().get(i)
                                                            .getShopId()))) {

                                                // The row is built from index i into the shared shop
                                                // list, and createRow and its click handlers read
                                                // every shop field by that index.
                                                ShopItemRow itemRow = new ShopItemRow(getActivity());
                                                rowContainer.addView(itemRow.createRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                            }
                                        }

                                    } else {
                                        // Rows are added only when favoriteData holds ids; with
                                        // none, the table stays empty and showingFavorites keeps
                                        // its value.
                                        if (RootActivityImpl.favoriteData.getFavoriteShopIds() != null && RootActivityImpl.favoriteData.getFavoriteShopIds().size() != 0) {
                                            showingFavorites = true;

                                            // 登録したばかりのお気に入りを先頭に表示
                                            // 店舗を順番に取得してテーブルに格納
                                            for (int i = RootActivityImpl.favoriteData.getFavoriteShopIds().size() - 1; i >= 0; i--) {
                                                // The outer loop walks favorite ids from last to
                                                // first and the inner loop finds each shop with that
                                                // id, so with ids [3, 7] shop 7's row comes before
                                                // shop 3's. An id that matches no shop adds nothing.
                                                for (int j = 0; j < productList.size(); j++) {
                                                    // 該当店舗が登録済の場合、テーブルに行を追加
                                                    if (productList.get(j).getShopId() == ((Integer)RootActivityImpl.favoriteData.getFavoriteShopIds().get(i)).intValue()) {
                                                        ShopItemRow itemRow =
                                                                new ShopItemRow(getActivity());
                                                        rowContainer.addView(itemRow.createRow(j), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (searchType.equals("search_map")) {

                                    // 店舗を順番に取得してテーブルに格納
                                    for (int i = 0; i < productList.size(); i++) {
                                        // A map search lists every shop in the shared list in its
                                        // stored order, with no filter.
                                        ShopItemRow row = new ShopItemRow(getActivity());
                                        rowContainer.addView(row.createRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                } else {
                                    // 店舗を順番に取得してテーブルに格納
                                    for (int i = 0; i < productList.size(); i++) {
                                        // 該当店舗が指定カテゴリの場合、テーブルに行を追加
                                        if (productList.get(i).getCategoryId() == categoryId) {
                                            ShopItemRow itemRow = new ShopItemRow(getActivity());
                                            rowContainer.addView(itemRow.createRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        }
                                    }
                                }

                                // The header is only reshown when both the activity and its
                                // header exist.
                                if(mainActivity!=null && mainActivity.headerBar!=null)
                                    mainActivity.setHeaderMenuVisible(true);
                            }
                        });

                    } catch (Exception e) {

                    }
                }
            });
            thread.start();

        } else {
            // Inflation happens only on a fresh start; the background color is set here in code on
            // the inflated root.
            if (savedInstanceState == null) {
                // 指定した画面のレイアウトを読み込む
                rootView = inflater.inflate(
                        R.layout.fragment_shop, container, false);
                // フラグメントの背景色
                rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

                // Starts the fragment's own run, which sleeps 300 ms and then posts populateRows;
                // until then the returned view has no rows.
                Thread t = new Thread(this);
                t.start();
            }
        }
        // Inflate the layout for this fragment
        return rootView;
    };

    /**
     * Builds MATCH_PARENT by MATCH_PARENT table layout params; every fill loop in this file passes
     * them when adding a ShopItemRow.
     */
    private TableLayout.LayoutParams createRowParams(int leftMargin, int rightMargin) {
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return layoutParams;
    }

    /**
     * First build of the screen, run on the main looper from run: sets the title, creates the
     * table, fills it with the same filter as the rebuild in onCreateView and adds it to the news
     * frame. It needs rootView inflated and mainActivity and searchType set by onCreate.
     */
    private void populateRows() {
        // All pixel sizes below are design units multiplied by this rate. For example, with
        // width ratio 2.0 and scale 1.5, the 100-unit title height becomes 300 px.
        float rate = mainActivity.getWidthRatio() * mainActivity.getScale();
        // news_frame is found inside scrollView1, so the table added to it scrolls with the page.
        FrameLayout newsFrame = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1))
                .findViewById(R.id.news_frame);
        // CATEGORY_ID and CATEGORY_SHOP are read for both modes; the map branch below replaces the
        // title text with a string resource but keeps categoryId.
        Bundle arg = getArguments();
        categoryId = arg.getInt("CATEGORY_ID");
        categoryShop = arg.getString("CATEGORY_SHOP");
        TextView categoryTitle = (TextView) rootView.findViewById(R.id.titlecate);
        float titleSize;
        // Both branches give the title the same height, margin, padding and colors; they differ
        // only in its text and in the base text size, 20 or 14, which is multiplied by the
        // activity scale after the branch.
        if (!searchType.equals("search_map")) {
            categoryId = arg.getInt("CATEGORY_ID");
            categoryShop = arg.getString("CATEGORY_SHOP");
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (100 * rate));
            titleParams.topMargin = (int) (5 * rate);
            categoryTitle.setLayoutParams(titleParams);
            categoryTitle.setText(categoryShop);
            categoryTitle.setBackgroundColor(Color.WHITE);
            categoryTitle.setGravity(Gravity.CENTER_VERTICAL);
            int paddingSmall = (int) (10 * rate);
            int paddingLarge = (int) (15 * rate);
            // Padding is 10 design units on the left and top and 15 on the right and bottom; at
            // rate 3.0 that is 30 and 45 px.
            categoryTitle.setPadding(paddingSmall, paddingSmall, paddingLarge, paddingLarge);
            categoryTitle.setSingleLine();
            categoryTitle.setTextColor(Color.rgb(64, 64, 64));
            titleSize = 20;
        } else {
            categoryShop = getString(R.string.category_shop);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (100 * rate));
            titleParams.topMargin = (int) (5 * rate);
            categoryTitle.setLayoutParams(titleParams);
            categoryTitle.setText(categoryShop);
            categoryTitle.setBackgroundColor(Color.WHITE);
            categoryTitle.setGravity(Gravity.CENTER_VERTICAL);
            int paddingSmall = (int) (10 * rate);
            int paddingLarge = (int) (15 * rate);
            categoryTitle.setPadding(paddingSmall, paddingSmall, paddingLarge, paddingLarge);
            categoryTitle.setSingleLine();
            categoryTitle.setTextColor(Color.rgb(64, 64, 64));
            titleSize = 14;
        }
        // The one-argument setTextSize takes scaled pixels, so a base of 20 at scale 1.5 gives 30
        // sp, and 14 gives 21 sp.
        categoryTitle.setTextSize(titleSize * mainActivity.getScale());

        // Rows keep the index they were built with and read this shared list again in their click
        // handlers, so the list must keep its order while the rows are shown.
        ArrayList<ShopCategory> productList = RootActivityImpl.shopData.getShops();
        // A new table is made on each first build; the rebuild in onCreateView reuses this one.
        rowContainer = new TableLayout(getActivity());

        if (categoryId < 0) {
            if (categoryToShop) {
                String s = AppPreferences.getInstance(mainActivity.getApplicationContext()).getString(
                        mainActivity.favoriteKey);
                // Each stored id becomes one text item, and shops are matched by the text form of
                // their id.
                List<String> items = new ArrayList<String>(Arrays.asList(s.split(",")));

                // 店舗を順番に取得してテーブルに格納
                for (int i = 0; i < productList.size(); i++) {
                    // 該当店舗が登録済の場合、テーブルに行を追加
                    if (items.contains(String.valueOf(RootActivityImpl.shopData.getShops().get(i).getShopId()))) {
                        ShopItemRow itemRow = new ShopItemRow(getActivity());
                        rowContainer.addView(itemRow.createRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            } else {
                // Favorites come from favoriteData here; with no ids the table stays empty.
                if (RootActivityImpl.favoriteData.getFavoriteShopIds() != null && RootActivityImpl.favoriteData.getFavoriteShopIds().size() != 0) {
                    showingFavorites = true;

                    // 登録したばかりのお気に入りを先頭に表示
                    for (int i = RootActivityImpl.favoriteData.getFavoriteShopIds().size() - 1; i >= 0; i--) {
                        // The newest favorite comes first: with favorite ids [3, 7], shop 7 is
                        // added before shop 3.
                        for (int j = 0; j < productList.size(); j++) {
                            // 該当店舗が登録済の場合、テーブルに行を追加
                            if (productList.get(j).getShopId() == ((Integer) RootActivityImpl.favoriteData.getFavoriteShopIds().get(i)).intValue()) {
                                ShopItemRow itemRow = new ShopItemRow(getActivity());
                                rowContainer.addView(itemRow.createRow(j), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                        }
                    }
                }
            }
        } else if (searchType.equals("search_map")) {
            // 店舗を順番に取得してテーブルに格納
            for (int i = 0; i < productList.size(); i++) {
                ShopItemRow row = new ShopItemRow(getActivity());
                rowContainer.addView(row.createRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            // 店舗を順番に取得してテーブルに格納
            for (int i = 0; i < productList.size(); i++) {
                // 該当店舗が指定カテゴリの場合、テーブルに行を追加
                if (productList.get(i).getCategoryId() == categoryId) {
                    ShopItemRow itemRow = new ShopItemRow(getActivity());
                    rowContainer.addView(itemRow.createRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }

        // The table sits at the top of the frame and wraps its height. Outside preference mode,
        // the same mode in which onResume shows the footer, it keeps 108 design units of bottom
        // margin, for example 216 px at rate 2.0.
        FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tableParams.gravity = Gravity.TOP;
        if (categoryToShop) {
            tableParams.bottomMargin = 0;
        } else {
            tableParams.bottomMargin = (int) (108 * rate);
        }
        rowContainer.setLayoutParams(tableParams);
        // The table is filled before it is attached, so it joins the view tree with all its rows.
        newsFrame.addView(rowContainer);
    }

	/**
	 * Releases the kept root view before the superclass call; System.gc only asks the runtime for
	 * a collection, which it may skip.
	 */
	@Override
	public void onDestroy() {
		if(rootView!= null){
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}

    @Override
    public void onPause() {
        super.onPause();
        // The paused flag holds image callbacks back from updating rows while the fragment is not
        // in front. See onImageLoaded and onStart.
        this.paused = true;
    }

    /**
     * Runs each time the screen comes to the front and restores the shared header and footer.
     * leftButtonType goes with index 0 and rightButtonType with index 1 when they are zero or
     * more; otherwise types 1 and 2 are used, and in preference mode the right button is left as
     * it was.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.mainActivity != null) {
            this.mainActivity.updateHeader();
            if (mainActivity.headerBar != null) {
                if (leftButtonType >= 0) {
                    mainActivity.headerBar.setButtonImage(leftButtonType, 0);
                    mainActivity.headerBar.setButtonAction(leftButtonType, 0);
                } else {
                    mainActivity.headerBar.setButtonImage(1, 0);
                    mainActivity.headerBar.setButtonAction(1, 0);
                }
                if (rightButtonType >= 0) {
                    mainActivity.headerBar.setButtonImage(rightButtonType, 1);
                    mainActivity.headerBar.setButtonAction(rightButtonType, 1);
                } else {
                    if (!this.categoryToShop) {
                        mainActivity.headerBar.setButtonImage(2, 1);
                        mainActivity.headerBar.setButtonAction(2, 1);
                    }
                }
            }
            // Outside preference mode the footer is shown and then hidden again if the activity's
            // footerHidden flag is set, so its final state follows that flag; preference mode
            // hides it without checking footerBar.
            if (!this.categoryToShop) {
                if (mainActivity.footerBar != null) {
                    // フッター表示
                    mainActivity.setFooterVisible(true);
                    if (mainActivity.footerHidden)
                        mainActivity.setFooterVisible(false);
                }
            } else {
                // フッター非表示
                mainActivity.setFooterVisible(false);
            }

            // A map search applies its own header and footer setup on top of the defaults set
            // above.
            if (searchType.equals("search_map")) {
                mainActivity.setupSearchMapHeader();
                mainActivity.setupSearchMapFooter();
            }
        }
    }

    /**
     * Clears paused and, for each row whose picture arrived while paused (pendingBitmap set but
     * nothing drawn yet), starts that row's scaling thread again. The loop checks rowContainer on
     * every pass, so before populateRows has made the table it does nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.paused = false;
        // 一時停止中に届いた店舗画像を表示する
        for (int i = 0; rowContainer != null && i < rowContainer.getChildCount(); i++) {
            // The cast holds because the fill loops add only ShopItemRow children to the table.
            ShopItemRow row = (ShopItemRow) rowContainer.getChildAt(i);
            if (row.pendingBitmap != null && row.shopImage.getDrawable() == null)
                new Thread(row).start();
        }
    }

	/**
	 * Started once from onCreateView on a fresh start; the posted task checks getActivity because
	 * the fragment may have been detached during the sleep.
	 */
	@Override
	public void run() {
        try {
            // Delays the first build by 300 ms on this worker thread, then does the view work on
            // the main looper. The loading indicator shown in onCreate is cleared only after the
            // rows exist, or when the screen was left before they were built.
            Thread.sleep(300);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {	// 表示の前に画面を離れた
                        mainActivity.showProgress(false);
                        return;
                    }
                    populateRows();
                    mainActivity.showProgress(false);
                }
            });
        } catch (Exception e) {
            // An interruption during the sleep ends here and is only printed, so no post is made,
            // no rows are built and the progress indicator is not turned off.
            e.printStackTrace();

        }
	}

    /**
     * One table row per shop. createRow builds the row's views for a shop index and wires the
     * star, filled star and row taps; the row also listens to its own ImageLoader and, as a
     * Runnable, scales a delivered picture on a worker thread before posting it to shopImage.
     */
    private class ShopItemRow extends TableRow implements Runnable, ImageLoader.FetchListener {
        /**
         * Shows either the placeholder picture or the scaled loaded one; run, onStart and the
         * image request all work on this view.
         */
        ImageView shopImage;
        /**
         * Latest picture from the loader. onImageLoaded stores it, run replaces it with the scaled
         * copy, and onStart treats a non-null value with an empty shopImage as a picture still to
         * be shown.
         */
        Bitmap pendingBitmap;

        /**
         * Builds the whole row for the shop at position: top line, title, image with empty and
         * filled stars, distance in a map search, a text column of description, address, phone and
         * holiday, bottom line and spacer, then the tap handlers. It returns this row and must run
         * once per row, since each call adds another child layout and replaces shopImage.
         */
        private TableRow createRow(final int position) {
            // Same design-unit rate as in populateRows: width ratio times scale.
            float rate = mainActivity.getWidthRatio() * mainActivity.getScale();

            // 10 dp in pixels; half of it is the image block's right margin and all of it its
            // bottom margin, so at density 3.0 that is 30 px, giving 15 and 30.
            int space = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources()
                    .getDisplayMetrics());

            // Created before the image request below, so the picture that run posts later has a
            // view to land in.
            shopImage = new ImageView(getActivity());
            shopImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // LinearLayoutを作成
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // フレームレイアウトを作成、表示項目のレイアウトを行う
            FrameLayout frameLayout = new FrameLayout(getActivity());

            // 線の表示
            String multiFile = AppPreferences.getInstance(
                    mainActivity.getApplicationContext()).getImagePath()
                    + "common/common_line.png";
            // Row graphics are decoded from files under the app's image path rather than from
            // resources; BitmapFactory.decodeFile returns null for a missing or unreadable file.
            File localFile = new File(multiFile);
            Bitmap lineBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());

            // Off scale 1.0 the line is stretched to the display width and its height multiplied
            // by the scale; either way its view is 2 design units tall and drawn with FIT_XY.
            if (mainActivity.getScale() != 1.0f) {
                // 必要に応じて縦横の拡大
                lineBitmap = BitmapScaler.scale(lineBitmap, mainActivity
                        .getDisplayWidth(), lineBitmap.getHeight()
                        * mainActivity.getScale());
            }

            ImageView lineImage = new ImageView(getActivity());
            lineImage.setImageBitmap(lineBitmap);
            lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams fllLine = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * rate));
            fllLine.gravity = Gravity.TOP | Gravity.LEFT;
            lineImage.setLayoutParams(fllLine);

            linearLayout.addView(lineImage);

            // タイトルの表示
            TextView title = new TextView(getActivity());
            // The title spans the full display width in pixels, with 15 design units of padding on
            // each side and one line cut with an ellipsis.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int)mainActivity.getDisplayWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.LEFT;
            param.topMargin = (int) (15 * rate);

            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setLayoutParams(param);
            title.setSingleLine();
            title.setPadding((int) (15 * rate), (int) (2 * rate), (int) (15 * rate),
                    (int) (2 * rate));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(Color.parseColor("#646464"));
            // Size is 14 times the activity scale divided by fontScale, in sp, so scale 1.5 and
            // fontScale 1.2 give 17.5 sp.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * mainActivity.getScale() / mainActivity.fontScale);
            title.setText(((ShopCategory) RootActivityImpl.shopData.getShops().get(position))
                    .getShopName());

            frameLayout.addView(title);

            // Holds the shop image, both stars and, in a map search, the distance; a map search
            // makes it 230 design units tall instead of 213 so the distance text at 190 fits.
            FrameLayout frameLayoutBackItems = new FrameLayout(getActivity());
            FrameLayout.LayoutParams flp = null;
            if (searchType.equals("search_map")) {
                flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(230 * rate));
            } else {
                flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(213 * rate));
            }

            flp.gravity = Gravity.LEFT;
            // Left 16 and top 70 design units, right half of space and bottom all of it; the top
            // margin puts the block below the title, which starts 15 units down.
            flp.setMargins((int)(16 * rate), (int)(70 * rate), (int) (space / 2), space);
            frameLayoutBackItems.setLayoutParams(flp);

            String noImgFile = AppPreferences.getInstance(mainActivity.getApplicationContext()).getImagePath()
                    + "multi/no_img.png";
            File localFileImg = new File(noImgFile);
            Bitmap NoImgbitmap = BitmapFactory.decodeFile(localFileImg
                    .getAbsolutePath());

            // アイコンの拡大縮小率
            float scale = mainActivity.getScale();
            // The placeholder fixes the image slot: its scaled width and height become iconWidth
            // and iconHeight even when a real picture is loaded, so a loaded picture is fitted
            // into that box with FIT_CENTER and the text column starts right of it.
            if (mainActivity.getScale() != 1.0f) {
                NoImgbitmap = BitmapScaler.scale(NoImgbitmap, NoImgbitmap
                        .getWidth() * scale, NoImgbitmap.getHeight() * scale);
            }

            int iconHeight = NoImgbitmap.getHeight();
            int iconWidth = NoImgbitmap.getWidth();

            // 画像表示
            String imageId = ((ShopCategory) RootActivityImpl.shopData.getShops().get(position))
                    .getShopImageId();
            // A null or empty image id means no picture, and ids of 0 or less also get the
            // placeholder; a non-numeric id makes Integer.valueOf throw NumberFormatException.
            int intImageId = 0;
            if (imageId != null && !imageId.equals(""))
                intImageId = Integer.valueOf(imageId).intValue();
            if (intImageId > 0) {
                // 画像ロードの要求
                String query = "id=" + imageId;
                // The request carries the id as its key; the reply arrives in this row's
                // onImageLoaded, because the constructor made the row the listener of its own
                // loader.
                imageLoader.load(getActivity(), query, imageId);
            } else {
                shopImage.setImageBitmap(NoImgbitmap);
            }

            FrameLayout.LayoutParams flpImg = new FrameLayout.LayoutParams(iconWidth, iconHeight);
            // 画像表示
            shopImage.setLayoutParams(flpImg);

            frameLayoutBackItems.addView(shopImage);

            multiFile = AppPreferences.getInstance(mainActivity.getApplicationContext())
                    .getImagePath()
                    + "multi/multi_list_star_off.png";
            localFileImg = new File(multiFile);
            Bitmap starOffBitmap = BitmapFactory.decodeFile(localFileImg
                    .getAbsolutePath());

            // 星
            // アイコンの拡大縮小率
            scale = mainActivity.getScale();
            if (mainActivity.getScale() != 1.0f) {
                starOffBitmap = BitmapScaler.scale(starOffBitmap, starOffBitmap
                        .getWidth() * scale, starOffBitmap.getHeight() * scale);
            }

            ImageView starImage = new ImageView(getActivity());
            FrameLayout.LayoutParams flpStar = new FrameLayout.LayoutParams(starOffBitmap.getWidth(),
                    starOffBitmap.getHeight());
            // The empty star is centered across the block; the filled star below keeps
            // FrameLayout's default placement at the top start, and both sit 136 design units
            // down.
            flpStar.gravity = Gravity.CENTER_HORIZONTAL;
            flpStar.topMargin = (int) (136 * rate);
            starImage.setLayoutParams(flpStar);

            // 画像表示
            starImage.setImageBitmap(starOffBitmap);
            frameLayoutBackItems.addView(starImage);

            // 星(選択済)
            multiFile = AppPreferences.getInstance(mainActivity.getApplicationContext())
                    .getImagePath()
                    + "multi/multi_list_star_on.png";
            localFileImg = new File(multiFile);
            Bitmap starOnBitmap = BitmapFactory.decodeFile(localFileImg
                    .getAbsolutePath());
            // 星
            // アイコンの拡大縮小率
            scale = mainActivity.getScale();
            if (mainActivity.getScale() != 1.0f) {
                starOnBitmap = BitmapScaler.scale(starOnBitmap, starOnBitmap
                        .getWidth() * scale, starOnBitmap.getHeight() * scale);
            }

            final ImageView bookMarkImage = new ImageView(getActivity());
            FrameLayout.LayoutParams flpbMark = new FrameLayout.LayoutParams(starOnBitmap.getWidth(),
                    starOnBitmap.getHeight());
            flpbMark.topMargin = (int) (136 * rate);
            bookMarkImage.setLayoutParams(flpbMark);

            // 画像表示
            bookMarkImage.setImageBitmap(starOnBitmap);
            frameLayoutBackItems.addView(bookMarkImage);

            // The empty star is the default; the checks below switch to the filled star for shops
            // already stored as favorites, and with no favoriteData ids the default stays.
            bookMarkImage.setVisibility(View.GONE);
            starImage.setVisibility(View.VISIBLE);

            if (categoryToShop) {
                // お気に入り取得
                String s = AppPreferences.getInstance(mainActivity.getApplicationContext())
                        .getString(mainActivity.favoriteKey);
                // お気に入りの取得
                List<String> items = new ArrayList<String>(Arrays
                        .asList(s.split(",")));
                // Shop id as text, matched against the items split from the stored favorite
                // string.
                String item = String
                        .valueOf(((ShopCategory) RootActivityImpl.shopData.getShops().get(position))
                                .getShopId());

                if (!items.contains(item)) {
                    bookMarkImage.setVisibility(View.GONE);
                    starImage.setVisibility(View.VISIBLE);
                } else {
                    bookMarkImage.setVisibility(View.VISIBLE);
                    starImage.setVisibility(View.GONE);
                }
            } else {
                // 店舗お気に入り判定
                if (RootActivityImpl.favoriteData.getFavoriteShopIds() == null || RootActivityImpl.favoriteData.getFavoriteShopIds().size() == 0) {
                } else {
                    // The int shop id is boxed to an Integer for contains, so it matches Integer
                    // entries in favoriteData.
                    if (!RootActivityImpl.favoriteData.getFavoriteShopIds().contains(
                            ((ShopCategory) RootActivityImpl.shopData.getShops().get(position)).getShopId())) {
                        bookMarkImage.setVisibility(View.GONE);
                        starImage.setVisibility(View.VISIBLE);
                    } else {
                        bookMarkImage.setVisibility(View.VISIBLE);
                        starImage.setVisibility(View.GONE);
                    }
                }
            }

            // A map search adds a horizontal line of distance and a smaller km label, centered 190
            // design units down the block.
            if (searchType.equals("search_map")) {
                // 横にして距離を表示する
                LinearLayout llDistance = new LinearLayout(getActivity());
                llDistance.setOrientation(LinearLayout.HORIZONTAL);
                FrameLayout.LayoutParams flpDistance = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                flpDistance.gravity = Gravity.CENTER_HORIZONTAL;
                flpDistance.topMargin = (int)(190 * rate);
                llDistance.setLayoutParams(flpDistance);

                // 距離を小数第二位まで表示
                String distanceString = String.format("%.2f", ((ShopCategory) RootActivityImpl.shopData.getShops().get(position)).getDistance());

                // The distance is formatted with two decimals in the device's default locale, so
                // 1.234 shows as 1.23.
                TextView distanceText = new TextView(getActivity());
                distanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * mainActivity.getScale());
                distanceText.setText(distanceString);
                distanceText.setTypeface(Typeface.DEFAULT_BOLD);
                distanceText.setTextColor(Color.rgb(7, 140, 216));

                FrameLayout.LayoutParams flpDistanceText = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);


                llDistance.addView(distanceText);

                TextView kmText = new TextView(getActivity());
                kmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11 * mainActivity.getScale());
                kmText.setText("km");
                kmText.setTextColor(Color.rgb(7, 140, 216));

                FrameLayout.LayoutParams flpDistanceKmText = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                llDistance.addView(kmText);

                frameLayoutBackItems.addView(llDistance);
            }

            frameLayout.addView(frameLayoutBackItems);

            // Text column beside the image: 61 design units down and 30 units plus the placeholder
            // width from the left, so rate 2.0 and a 120 px icon give a 180 px left margin.
            LinearLayout subItemView = new LinearLayout(getActivity());
            final FrameLayout.LayoutParams itemParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            //表示位置の微調整
            itemParam.topMargin = (int) (61 * rate);
            itemParam.leftMargin = (int) (30 * rate + iconWidth);
            subItemView.setLayoutParams(itemParam);

            subItemView.setOrientation(LinearLayout.VERTICAL);

            // 説明
            TextView contents = new TextView(getActivity());
            // The description takes 70% of the display width and up to two lines with an ellipsis;
            // the address, phone and holiday texts take 60%.
            FrameLayout.LayoutParams contentsParams = new FrameLayout.LayoutParams((int) (mainActivity.getDisplayWidth() * 0.70), FrameLayout.LayoutParams.WRAP_CONTENT);
            contents.setLayoutParams(contentsParams);
            contents.setEllipsize(TextUtils.TruncateAt.END);
            contents.setMaxLines(2);
            contents.setPadding(0, 0, (int) (15 * rate), (int) (15 * rate));
            contents.setTextColor(Color.parseColor("#9b9b9b"));
            contents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * mainActivity.getScale() / mainActivity.fontScale);

            contents.setText(((ShopCategory) RootActivityImpl.shopData.getShops().get(position))
                    .getShopExplain());

            subItemView.addView(contents);

            LinearLayout addressView = new LinearLayout(getActivity());
            addressView.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            addressView.setOrientation(LinearLayout.HORIZONTAL);

            ImageView addressImageView = new ImageView(getActivity());
            multiFile = AppPreferences.getInstance(
                    mainActivity.getApplicationContext()).getImagePath()
                    + "multi/multi_list_address.png";
            localFileImg = new File(multiFile);

            Bitmap addressBitmap = BitmapFactory
                    .decodeFile(localFileImg.getAbsolutePath());

            // Each icon is scaled by the activity scale in both directions and its view sized to
            // the scaled bitmap, so the icon keeps its shape; the phone and holiday icons below
            // follow the same steps.
            if (mainActivity.getScale() != 1.0f) {
                // 必要に応じて縦横の拡大
                addressBitmap = BitmapScaler.scale(addressBitmap, addressBitmap
                        .getWidth()
                        * mainActivity.getScale(), addressBitmap.getHeight()
                        * mainActivity.getScale());
            }
            addressImageView
                    .setLayoutParams(new FrameLayout.LayoutParams(
                            addressBitmap.getWidth(), addressBitmap.getHeight()));

            addressImageView.setImageBitmap(addressBitmap);

            addressView.addView(addressImageView);

            TextView addressText = new TextView(getActivity());

            addressText.setLayoutParams(
                    new FrameLayout.LayoutParams((int) (mainActivity.getDisplayWidth() * 0.6), FrameLayout.LayoutParams.WRAP_CONTENT));

            addressText.setEllipsize(TextUtils.TruncateAt.END);
            addressText.setMaxLines(2);
            addressText.setPadding((int) (15 * rate), 0, (int) (15 * rate), (int) (5 * rate));
            addressText.setTextColor(Color.parseColor("#9b9b9b"));
            addressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11 * mainActivity.getScale());
            // Adds 0.1 px and multiplies the line height by 1.2 for the address, which may take
            // two lines.
            addressText.setLineSpacing((float) 0.1, (float) 1.2);

            addressText.setText(((ShopCategory) RootActivityImpl.shopData.getShops().get(position))
                    .getShopAddress());

            addressView.addView(addressText);

            subItemView.addView(addressView);

            LinearLayout telView = new LinearLayout(getActivity());
            telView.setLayoutParams(
                    new FrameLayout.LayoutParams((FrameLayout.LayoutParams.WRAP_CONTENT), FrameLayout.LayoutParams.WRAP_CONTENT));
            telView.setOrientation(LinearLayout.HORIZONTAL);

            ImageView telImageView = new ImageView(getActivity());
            multiFile = AppPreferences.getInstance(
                    mainActivity.getApplicationContext()).getImagePath()
                    + "multi/multi_list_tel.png";
            localFileImg = new File(multiFile);

            Bitmap telBitmap = BitmapFactory
                    .decodeFile(localFileImg.getAbsolutePath());

            if (mainActivity.getScale() != 1.0f) {
                // 必要に応じて縦横の拡大
                telBitmap = BitmapScaler.scale(telBitmap, telBitmap.getWidth()
                        * mainActivity.getScale(), telBitmap.getHeight()
                        * mainActivity.getScale());
            }

            telImageView.setLayoutParams(new FrameLayout.LayoutParams(telBitmap.getWidth(), telBitmap.getHeight()));
            telImageView.setImageBitmap(telBitmap);
            telView.addView(telImageView);

            TextView telText = new TextView(getActivity());

            telText.setLayoutParams(new FrameLayout.LayoutParams((int) (mainActivity.getDisplayWidth() * 0.6), FrameLayout.LayoutParams.WRAP_CONTENT));

            telText.setEllipsize(TextUtils.TruncateAt.END);
            telText.setSingleLine();
            telText.setPadding((int) (15 * rate), 0, (int) (15 * rate), (int)(10 * rate));
            telText.setTextColor(Color.parseColor("#9b9b9b"));
            telText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11 * mainActivity.getScale() / mainActivity.fontScale);
            telText.setText(((ShopCategory) RootActivityImpl.shopData.getShops().get(
                    position)).getShopTel());

            telView.addView(telText);

            subItemView.addView(telView);

            LinearLayout hollidayView = new LinearLayout(getActivity());

            hollidayView.setLayoutParams(
                    new FrameLayout.LayoutParams((FrameLayout.LayoutParams.WRAP_CONTENT), FrameLayout.LayoutParams.WRAP_CONTENT));
            hollidayView.setOrientation(LinearLayout.HORIZONTAL);

            ImageView hollidayImageView = new ImageView(getActivity());

            multiFile = AppPreferences.getInstance(
                    mainActivity.getApplicationContext()).getImagePath()
                    + "multi/multi_list_holiday.png";

            localFileImg = new File(multiFile);

            Bitmap hollidayBitmap = BitmapFactory
                    .decodeFile(localFileImg.getAbsolutePath());

            if (mainActivity.getScale() != 1.0f) {
                // 必要に応じて縦横の拡大
                hollidayBitmap = BitmapScaler.scale(hollidayBitmap, hollidayBitmap
                        .getWidth()
                        * mainActivity.getScale(), hollidayBitmap.getHeight()
                        * mainActivity.getScale());
            }

            hollidayImageView.setLayoutParams(new FrameLayout.LayoutParams(hollidayBitmap.getWidth(),
                    hollidayBitmap.getHeight()));

            hollidayImageView.setImageBitmap(hollidayBitmap);
            hollidayView.addView(hollidayImageView);

            TextView hollidayText = new TextView(getActivity());

            hollidayText.setLayoutParams(
                    new FrameLayout.LayoutParams((int) (mainActivity.getDisplayWidth() * 0.6), FrameLayout.LayoutParams.WRAP_CONTENT));

            hollidayText.setEllipsize(TextUtils.TruncateAt.END);
            hollidayText.setSingleLine();
            hollidayText.setPadding((int) (15 * rate), 0, (int) (15 * rate), (int)(10 * rate));
            hollidayText.setTextColor(Color.parseColor("#9b9b9b"));

            hollidayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11 * mainActivity.getScale() / mainActivity.fontScale);
            hollidayText.setText(((ShopCategory) RootActivityImpl.shopData.getShops().get(position))
                    .getShopHoliday());

            hollidayView.addView(hollidayText);

            subItemView.addView(hollidayView);

            frameLayout.addView(subItemView);

            linearLayout.addView(frameLayout);

            // The bottom separator is decoded again from the same file as the top line and sized
            // the same way.
            Bitmap bmp = BitmapFactory
                    .decodeFile(new File(AppPreferences.getInstance(
                            mainActivity.getApplicationContext()).getImagePath()
                            + "common/common_line.png")
                            .getAbsolutePath());

            if (mainActivity.getScale() != 1.0f) {
                bmp = BitmapScaler.scale(bmp, mainActivity
                        .getDisplayWidth(), bmp.getHeight()
                        * mainActivity.getScale());
            }

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bmp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameLayout.LayoutParams bottomLineParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * rate));
            bottomLineParams.gravity = Gravity.TOP | Gravity.LEFT;

            imageView.setLayoutParams(bottomLineParams);

            linearLayout.addView(imageView);

            // A 10 design unit gap in the page background color follows each row; the row itself
            // is made white at the end of createRow.
            View spacer = new View(getActivity());
            spacer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (10 * rate)));
            spacer.setBackgroundColor(Color.parseColor("#f3f0ea")); //背景色
            linearLayout.addView(spacer);

            // メインのViewに配置する
            addView(linearLayout);

            // Adds a favorite. Preference mode appends "id," to the stored string right away;
            // server mode sends FAVORITE_CHANGE with FAVORITE_REGIST true and waits for
            // favoriteData to contain the id before switching the stars.
            starImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (categoryToShop) {
                        String s;
                        // 最大登録数を超えた場合登録しない
                        if (mainActivity.singleFavorite) {
                            s = AppPreferences.getInstance(mainActivity.getApplicationContext())
                                    .getString(mainActivity.favoriteKey);

                            // With a single favorite allowed, only an empty string accepts a new
                            // entry: "" becomes "12," for shop 12. Any stored text shows the limit
                            // dialog and returns before anything is saved.
                            if (s.length() < 1) {
                                int shopId = RootActivityImpl.shopData.getShops().get(position).getShopId();
                                s += shopId + ",";
                            } else {
                                showMaxFavoritesDialog();
                                return;
                            }
                        } else {
                            int shopId = RootActivityImpl.shopData.getShops().get(position).getShopId();
                            s = AppPreferences.getInstance(mainActivity.getApplicationContext())
                                    .getString(mainActivity.favoriteKey);
                            // Appending keeps the format that the readers split on commas: "12,"
                            // plus shop 34 gives "12,34,".
                            s += shopId + ",";
                        }
                        // The string is saved and the stars switched at once; preference mode has
                        // no wait and no progress dialog.
                        AppPreferences.getInstance(mainActivity.getApplicationContext()).putString(
                                mainActivity.favoriteKey, s);
                        starImage.setVisibility(View.GONE);
                        bookMarkImage.setVisibility(View.VISIBLE);
                    } else {
                        // Without the single-favorite limit the request is sent on every tap; with
                        // it, the else branch first requires both the preference string and
                        // favoriteData to be empty.
                        if (!mainActivity.singleFavorite) {

                            // Server mode asks the activity to register the favorite, then polls
                            // favoriteData every 200 ms, up to 100 times (about 20 s). The dialog
                            // closes once the id appears. If it never appears, the dialog cannot
                            // be cancelled and closes when the polls run out.
                            final Handler handler = new Handler();
                            String strMessage = resources
                                    .getString(R.string.dialog_load_message);
                            final ProgressDialog progressDialog = new ProgressDialog(
                                    getActivity());
                            progressDialog.setMessage(strMessage);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            Bundle arg = new Bundle();

                            arg.putBoolean("FAVORITE_REGIST", true);
                            int shopId = ((ShopCategory) RootActivityImpl.shopData.getShops().
                                    get(position)).getShopId();
                            arg.putInt("FAVORITE_ID", shopId);
                            // The change is handed to fragmentListener; this row learns the
                            // outcome only by polling favoriteData below.
                            fragmentListener.navigate(fragmentTag, "FAVORITE_CHANGE", arg);

                            Thread thread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // The Handler was made during the tap on the main thread, so
                                    // each posted check and its view changes run there while this
                                    // worker sleeps 200 ms between posts.
                                    for (int i = 0; i < 100; i++) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Once the id is present the dialog closes and the
                                                // stars switch; later checks find it again and
                                                // repeat the same calls.
                                                if (RootActivityImpl.favoriteData.getFavoriteShopIds().contains(shopId)) {
                                                    progressDialog.dismiss();
                                                    starImage.setVisibility(View.GONE);
                                                    bookMarkImage.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                    // 変更が届かないまま待ち終えたときも閉じる
                                    progressDialog.dismiss();
                                }
                            });
                            thread.start();

                        } else {
                            // In single-favorite server mode a new favorite is allowed only when
                            // neither the preference string nor favoriteData holds one; otherwise
                            // the limit dialog shows and nothing is sent.
                            if (AppPreferences.getInstance(mainActivity.getApplicationContext())
                                    .getString(mainActivity.favoriteKey).length() < 1 && RootActivityImpl.favoriteData.getFavoriteShopIds().size() < 1) {
                                // Same request and 100 checks 200 ms apart as the multi-favorite
                                // branch above.
                                final Handler handler = new Handler();
                                String strMessage = resources
                                        .getString(R.string.dialog_load_message);
                                final ProgressDialog progressDialog = new ProgressDialog(
                                        getActivity());
                                progressDialog.setMessage(strMessage);
                                progressDialog.setIndeterminate(false);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                Bundle arg = new Bundle();

                                arg.putBoolean("FAVORITE_REGIST", true);
                                int shopId = ((ShopCategory) RootActivityImpl.shopData.getShops().
                                        get(position)).getShopId();
                                arg.putInt("FAVORITE_ID", shopId);
                                fragmentListener.navigate(fragmentTag, "FAVORITE_CHANGE", arg);

                                Thread thread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        for (int i = 0; i < 100; i++) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (RootActivityImpl.favoriteData.getFavoriteShopIds().contains(shopId)) {
                                                        progressDialog.dismiss();
                                                        starImage.setVisibility(View.GONE);
                                                        bookMarkImage.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        // 変更が届かないまま待ち終えたときも閉じる
                                        progressDialog.dismiss();
                                    }
                                });
                                thread.start();

                            } else {
                                showMaxFavoritesDialog();
                            }
                        }
                    }

                }
            });

            // Removes a favorite. Preference mode deletes the shop's id from the comma list and
            // saves it again; server mode sends FAVORITE_REGIST false and polls until the id
            // leaves favoriteData.
            bookMarkImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (categoryToShop) {
                        // お気に入り取得
                        int shopId = RootActivityImpl.shopData.getShops().get(position)
                                .getShopId();
                        String s = AppPreferences.getInstance(mainActivity.getApplicationContext())
                                .getString(mainActivity.favoriteKey);
                        // お気に入りの取得
                        List<String> items = new ArrayList<String>(Arrays
                                .asList(s.split(",")));

                        // Items are compared to the shop id as text, the same form in which they
                        // were stored.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).equals(String.valueOf(shopId))) {
                                items.remove(i);
                            }
                        }

                        // Rebuilds the string with a comma after each item, so ["12", "34"]
                        // becomes "12,34," and an empty list becomes the empty string, which the
                        // single-favorite check reads as no favorite.
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < items.size(); i++) {
                            builder.append(items.get(i));
                            builder.append(",");
                        }

                        AppPreferences.getInstance(mainActivity.getApplicationContext()).putString(
                                mainActivity.favoriteKey, builder.toString());

                        bookMarkImage.setVisibility(View.GONE);
                        starImage.setVisibility(View.VISIBLE);
                    } else {
                        // Made on the main thread during the tap, so the posted checks below run
                        // there.
                        final Handler handler = new Handler();

                        String strMessage = resources
                                .getString(R.string.dialog_load_message);
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(strMessage);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        Bundle arg = new Bundle();

                        arg.putBoolean("FAVORITE_REGIST", false);
                        int shopId = ((ShopCategory) RootActivityImpl.shopData.getShops().get(position)).getShopId();
                        arg.putInt("FAVORITE_ID", shopId);
                        fragmentListener.navigate(fragmentTag, "FAVORITE_CHANGE", arg);

                        // お気に入りが解除された場合
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                for (int i = 0; i < 100; i++) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Success here is the id's absence. In the favorites
                                            // list the whole row goes GONE so the list closes up;
                                            // elsewhere only the stars switch back.
                                            if (!RootActivityImpl.favoriteData.getFavoriteShopIds().contains(shopId)) {
                                                progressDialog.dismiss();
                                                if (showingFavorites)
                                                    ShopItemRow.this.setVisibility(View.GONE);
                                                else {
                                                    starImage.setVisibility(View.VISIBLE);
                                                    bookMarkImage.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    });
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // 変更が届かないまま待ち終えたときも閉じる
                                progressDialog.dismiss();
                            }
                        });
                        thread.start();
                    }
                }
            });

            // 詳細へ
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A row tap outside preference mode opens the shop's access screen with its
                    // shop_id; in preference mode a row tap sends nothing.
                    Bundle arg = new Bundle();
                    arg.putInt("shop_id", RootActivityImpl.shopData.getShops().get(position)
                            .getShopId());

                    // カテゴリからの遷移でない場合、アクセス画面へ遷移
                    if (!categoryToShop) {
                        fragmentListener.navigate(fragmentTag, "move_access", arg);
                    }
                }
            });

            // The row is white while the spacer below it keeps the page color.
            setBackgroundColor(Color.WHITE); //背景色

            return this;

        }

        /**
         * Registers this row as the listener of its own ImageLoader; field initializers run after
         * the super call and before the rest of the body, so imageLoader already exists here.
         */
        public ShopItemRow(Context context) {
            super(context);

            imageLoader.setListener(this);
        }

        /**
         * An id equal to "maintenance" sends the app to the maintenance screen instead of showing
         * a picture. A null bitmap leaves shopImage as it is.
         */
        @Override
        public void onImageLoaded(final Bitmap bitmap, final String id) {
            if (id.equals("maintenance")) {
                fragmentListener.navigate(fragmentTag, "maintenance", null);
            } else {
                if (bitmap == null) {
                } else {

                    // Results that arrive while the fragment is paused are kept, and onStart
                    // shows them.
                    this.pendingBitmap = bitmap;
                    if(ShopListFragment.this.paused)
                        return;

                    // Scaling runs on a new thread, and run posts the result back to the main
                    // looper.
                    new Thread(this).start();

                }
            }

        }

        /**
         * One loader per row, created with the fragment's activity when the row is constructed;
         * though written after the constructor, it is set before the constructor body runs.
         */
        private ImageLoader imageLoader = new ImageLoader(getActivity());

        /**
         * Fits the pending picture into a square 28.1% of the display width, keeping its aspect
         * ratio. For a 1080 px display the box is 303 px, and a 600x400 picture gives ratio
         * min(0.505, 0.7575) = 0.505 and becomes about 303x202.
         */
        @Override
        public void run() {
            try {
                int w, h, imgW, imgH;
                float ratio;

                w = (int) (mainActivity.getDisplayWidth() * 0.281);
                h = w;

                imgW = pendingBitmap.getWidth();
                imgH = pendingBitmap.getHeight();
                ratio = Math.min((float) w / imgW, (float) h / imgH);
                // The ratio is zero only when the box width is zero; the picture is then posted
                // unscaled.
                if (ratio != 0) {
                    pendingBitmap = BitmapScaler.scale(pendingBitmap, imgW * ratio, imgH * ratio);
                }

                // Views may only be changed on the main thread, so the scaled picture is posted to
                // the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(shopImage != null)
                            shopImage.setImageBitmap(pendingBitmap);
                    }
                });
            } catch (Exception e) { }

        }
    }
}
