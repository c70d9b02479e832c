/*
 * Base for screens with a nav bar and a left drawer. Creating the view shows the progress
 * indicator and starts a thread that sleeps 400 ms. That thread then posts to the main thread,
 * where buildRoadServiceLayout runs before buildDrawerMenu and the indicator is hidden. Subclasses
 * override these empty hooks and onImageLoaded. host and displayMetrics are set in onAttach, so
 * they are ready before onCreateView.
 */
package jp.gartador.printemps.fragment.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.network.image.ImageLoader;

/**
 * ナビバーと左のドロワーメニューを持つ画面の基底クラス。
 * 表示のたびに、400ms 後にメインスレッドで buildRoadServiceLayout()、buildDrawerMenu() の順に画面を組み立てる。
 */
public class BaseDrawerFragment extends BaseFragment implements Runnable, ImageLoader.FetchListener {

    /**
     * Set in onAttach with a cast, so this fragment only works inside RootActivityImpl.
     */
    protected RootActivityImpl host;                // 親Activity
    protected View rootView;
    protected DrawerLayout drawerLayout;
    protected LinearLayout leftMenu;                // ドロワーのメニュー部
    protected ImageView badgeView;                  // ナビバーのバッジ
    protected BadgeHelper badgeHelper = new BadgeHelper();
    protected boolean clickLocked = false;          // 連続タップ防止
    protected DisplayMetrics displayMetrics;

    /** バッジの表示 */
    public class BadgeHelper {
        /** 件数の入ったバッジ画像を badgeView に表示する */
        public void showBadge(Context context, String text, String count) {
            // The badge side is 48 times the layout scale. At scale 2 that is a 96 px square with
            // a 48 px radius circle and text 57.6 px high, with the baseline at 69.12 px, below
            // centre so the glyphs sit near the middle.
            int size = (int) (48 * host.getScale());
            Bitmap badge = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(badge);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(230, 0, 18));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * 0.6f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, size / 2f, size * 0.72f, paint);
            // Draws into badgeView, so a subclass must have set badgeView before this is called.
            badgeView.setImageBitmap(badge);
            // The drawn text and the description can differ: text is what is painted in the
            // circle, and count is what accessibility services read out.
            badgeView.setContentDescription(count);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hidden again in the posted Runnable once both build hooks have returned.
        host.showProgress(true);
        rootView = inflater.inflate(R.layout.fragment_base_drawer, container, false);
        // The thread runs this object's run(); onCreateView returns the bare layout at once, and
        // the content is built after the delay.
        new Thread(this).start();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 他の画面から戻ったらメニューを再び押せるようにする
        clickLocked = false;
    }

    @Override
    public void run() {
        try {
            // An interrupt during this sleep skips the post, so neither hook runs and
            // showProgress(false) is not called.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    buildRoadServiceLayout();
                    buildDrawerMenu();
                    host.showProgress(false);
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** 画面本体の組み立て（drawerLayout と leftMenu を設定する） */
    public void buildRoadServiceLayout() {
    }

    /** ドロワーメニューの組み立て */
    public void buildDrawerMenu() {
    }

    /** ナビバーの画像をデザイン幅に合わせて拡大縮小する */
    protected Bitmap adjustBitmap(Bitmap bitmap) {
        // At scale 1 the same bitmap is returned; at scale 1.5 a 100 by 40 image becomes 150 by
        // 60.
        if (host.getScale() != 1) {
            return BitmapScaler.scale(bitmap, bitmap.getWidth() * host.getScale(), bitmap.getHeight() * host.getScale());
        }
        return bitmap;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {
    }
}
