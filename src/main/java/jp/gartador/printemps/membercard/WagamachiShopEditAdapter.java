/*
 * Shows the Wagamachi shop list in edit mode. Each row has a minus icon that toggles a swipe-out
 * delete panel, the shop name, and a handle that starts a drag. bindRow sizes each view from
 * unitScale and the activity's scale, and loads both icons from the wagamachi image folder.
 * Dragging swaps entries in the shared items list and sends the new order to the
 * WagamachiDataStore. Every delete first asks for confirmation, then has the activity remove the
 * shop, drops the row, and passes the list to the Wagamachi list panel.
 */
package jp.gartador.printemps.membercard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.listener.DragStartListener;
import jp.gartador.printemps.listener.WagamachiDataStore;
import jp.gartador.printemps.data.WagamachiShopItem;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Uses the swipe library's adapter base for per-row open state and ItemTouchAdapter for the drag
 * callbacks.
 */
public class WagamachiShopEditAdapter extends RecyclerSwipeAdapter implements ItemTouchAdapter {
    /**
     * Null until the first row is inflated. The delete dialog reads it for preferences, resources
     * and the dialog builder.
     */
    private Context context;
    /**
     * Holds the caller's list by reference, so a swap or removal here is seen by everyone who
     * holds that list.
     */
    private List<WagamachiShopItem> items;
    private DragStartListener dragStarter;
    private WagamachiDataStore dataStore;
    /**
     * Set from the constructor's context and set again from the parent's context at each
     * inflation. Both casts require a RootActivityImpl.
     */
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Recomputed on each bind, and every dp-based width, height and margin below is a multiple of
     * it.
     */
    int unitScale;

    /**
     * Does not set the context field; that waits for inflateViewHolder.
     */
    public WagamachiShopEditAdapter(List<WagamachiShopItem> dataSet, Context _context, DragStartListener dragListener, WagamachiDataStore _dataStore) {

        items = dataSet;
        dragStarter = dragListener;
        dataStore = _dataStore;
        activity = (RootActivityImpl) _context;
        Resources res = _context.getResources();
        displayMetrics = res.getDisplayMetrics();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ViewHolder) holder, position);
    }

    //holderデータセットしバインディング
    public void bindRow(final ViewHolder holder, int position) {
        // Declared final so the delete listeners can read this row's shop after the bind returns.
        final WagamachiShopItem item = items.get(position);
        // One dp in pixels, divided by densityScale and truncated. For example, density 2.0 with
        // scale 1.0 gives 2, so the row is 132 px tall.
        unitScale = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.densityScale);


        //各行をタップ際の処理
        FrameLayout.LayoutParams lp_row = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                66 * unitScale);
        // The row is 66 units tall, and tapping anywhere on it closes an open swipe panel.
        holder.rowFrame.setLayoutParams(lp_row);
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
            }
        });

        //マイナスボタンイメージ設定
        AppPreferences preferences = AppPreferences.getInstance(activity.getApplicationContext());
        File minusFile = new File(preferences.getImagePath() + "wagamachi/edit_icon_minus.png");
        Bitmap minusBitmap = BitmapFactory.decodeFile((minusFile.getAbsolutePath()));
        // rsizing
        float factor = activity.getScale();
        if (factor != 1) {
            minusBitmap = BitmapScaler.scale(minusBitmap, factor * minusBitmap.getWidth(), factor * minusBitmap.getHeight());
        }
        holder.minusIcon.setImageBitmap(minusBitmap);
        FrameLayout.LayoutParams lp_minus = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_minus.gravity = Gravity.CENTER_VERTICAL;
        lp_minus.leftMargin = 10 * unitScale;
        holder.minusIcon.setLayoutParams(lp_minus);
        // The minus icon opens the delete panel when it is closed and closes it when it is open.
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                holder.swipeLayout.toggle();
            }
        });

        //shop frame
        FrameLayout.LayoutParams lp_shop = new FrameLayout.LayoutParams(
                (int) (0.75 * activity.getDisplayWidth()),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp_shop.gravity = Gravity.CENTER_VERTICAL;
        // Places the name past the minus icon. With unitScale 2 and a 60 px icon, the margin is 32
        // + 60 + 20 = 112 px.
        lp_shop.leftMargin = 16 * unitScale + minusBitmap.getWidth() + 10 * unitScale;
        holder.textFrame.setLayoutParams(lp_shop);

        //shop_nameテキスト
        holder.shopNameText.setTextSize(12.0F * activity.getScale());
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(item.getShopName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));

        FrameLayout.LayoutParams lp_shopName = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(lp_shopName);

        //ハンドルアイコンイメージ設定
        File handleFile = new File(preferences.getImagePath() + "wagamachi/edit_icon_change.png");
        Bitmap handleBitmap = BitmapFactory.decodeFile((handleFile.getAbsolutePath()));
        // rsizing
        if (factor != 1) {
            handleBitmap =  BitmapScaler.scale(handleBitmap, factor * handleBitmap.getWidth(), factor * handleBitmap.getHeight());
        }
        holder.handleIcon.setImageBitmap(handleBitmap);
        FrameLayout.LayoutParams lp_handle = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_handle.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp_handle.rightMargin = 10 * unitScale;
        lp_handle.leftMargin = 10 * unitScale;
        holder.handleIcon.setLayoutParams(lp_handle);
        // Starts a drag as soon as the handle is pressed, and returns false so the touch is not
        // consumed.
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (MotionEventCompat.getActionMasked(e) == MotionEvent.ACTION_DOWN) {
                    dragStarter.onStartDrag(holder);
                }
                return false;
            }
        });

        //削除ボタンパネル
        FrameLayout.LayoutParams lp_delete = new FrameLayout.LayoutParams(
                70 * unitScale,
                FrameLayout.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(lp_delete);
        // Every row gets the same fixed orange panel, with no theme branch.
        holder.deleteFrame.setBackgroundColor(Color.rgb(243, 118, 0));
        // Here every delete goes through the confirmation dialog, whatever other shops the app
        // still has.
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppPreferences appPrefs = AppPreferences.getInstance(context);
                // Looks up the member number by the item's app id, converted to a string.
                String memberNumber = appPrefs.getMemberNumber(String.valueOf(item.getAppId()));
                Resources res = context.getResources();
                String title = res.getString(R.string.dialog_confirm_title);
                String head = res.getString(R.string.app_delete_attention);
                String message = head + "\n" + "APP :" + item.getShopName() + "\n" + "モバイル会員番号 :" + memberNumber;
                String buttonYes = res.getString(R.string.dialog_button_yes);
                String buttonCancel = res.getString(R.string.dialog_button_cancel);
                AlertDialog alertDialog =
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Passes the shop code as it is and the app id as a
                                        // string.
                                        activity.removeWagamachiShop(item.getShopCode(), String.valueOf(item.getAppId()));
                                        // Uses the row's current adapter position, since earlier
                                        // moves or removals may have shifted it since bind time.
                                        removeItem(holder.getAdapterPosition());
                                        activity.wagamachiListPanel.updateWagamachiShops(items);
                                    }
                                })
                                .setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                // Makes the dialog closable only through its buttons.
                alertDialog.setCancelable(false);
                ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        });
        //削除ボタン
        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        // The label stays visible at 14 sp scaled by the activity.
        holder.deleteText.setTextSize(14.0F * activity.getScale());
        FrameLayout.LayoutParams lp_dText = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_dText.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(lp_dText);

        //線
        FrameLayout.LayoutParams dividerLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                1);
        // A fixed 1 px line pinned to the bottom edge separates the rows.
        dividerLp.gravity = Gravity.BOTTOM;
        holder.divider.setLayoutParams(dividerLp);
        holder.divider.setBackgroundColor(Color.rgb(184, 184, 184));

        FrameLayout.LayoutParams lp_swipe = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(lp_swipe);
        // Registers the row with the item manager so its open or closed swipe state follows the
        // position.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe library which view id inside each row is the SwipeLayout.
        return R.id.swipe_layout;
    }

    /**
     * Inflates row_shop_edit on white and records the parent's context, which the delete dialog
     * needs.
     */
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(Color.WHITE);
        context = parent.getContext();
        activity = (RootActivityImpl) context;
        return new ViewHolder(view);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Swaps the entries, saves the new order through the data store, then notifies the move.
        Collections.swap(items, fromPosition, toPosition);
        dataStore.onWagamachiOrderChanged(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    public void removeItem(int position) {
        // Updates the list before notifying, so the item count is already correct. The range
        // change rebinds the rows after the removed one.
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }


    /**
     * Caches the same nine row views as the shop adapter's holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final FrameLayout deleteFrame;
        public final TextView deleteText;
        public final ImageView minusIcon;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handleIcon;
        public final FrameLayout divider;

        public ViewHolder(View view) {
            super(view);

            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout) view.findViewById(R.id.frame_row_edit_shop);
            deleteFrame = (FrameLayout) view.findViewById(R.id.frame_delete);
            deleteText = (TextView) view.findViewById(R.id.text_delete);
            minusIcon = (ImageView) view.findViewById(R.id.img_icon_minus);
            textFrame = (FrameLayout) view.findViewById(R.id.frame_text);
            shopNameText = (TextView) view.findViewById(R.id.text_shop_name);
            handleIcon = (ImageView) view.findViewById(R.id.handle);
            divider = (FrameLayout) view.findViewById(R.id.line);
        }

        @Override
        public void onItemSelected() {
            // Marks the row gray while it is being dragged.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Removes the drag highlight when the drag ends.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
