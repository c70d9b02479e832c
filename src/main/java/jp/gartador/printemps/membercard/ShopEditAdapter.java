/*
 * Shows a list of shops in edit mode. Each row has a minus icon that swipes out a delete panel,
 * the shop name, and a handle that starts a drag to reorder. Rows are inflated from one layout,
 * and bindRow then sizes each child in pixels from unitScale and the activity's scale. It also
 * loads the icon bitmaps from the preferences' image path and wires the listeners. Reordering
 * swaps entries in the shared items list and reports the new order to the ShopDataStore. Deleting
 * tells the activity to remove the shop, drops the row, and pushes the list to the shop list
 * panel.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import jp.gartador.printemps.listener.ShopDataStore;
import jp.gartador.printemps.data.ShopItem;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Extends the swipe library's adapter, which supplies mItemManger, and implements ItemTouchAdapter
 * so a drag helper can deliver the move and dismiss callbacks below.
 */
public class ShopEditAdapter extends RecyclerSwipeAdapter implements ItemTouchAdapter {
    /**
     * Cast from the constructor's context, then replaced on each inflation by the parent view's
     * context. Both casts throw ClassCastException unless the context is a RootActivityImpl.
     */
    RootActivityImpl activity;
    /**
     * Stays null until the first row is inflated. The delete dialog and the image-delete
     * background both read it.
     */
    private Context context;
    /**
     * Holds the caller's list itself, not a copy, so swaps and removals here change it directly
     * before it is handed to the data store and the shop list panel.
     */
    private List<ShopItem> items;
    private DragStartListener dragStarter;
    private ShopDataStore dataStore;
    DisplayMetrics displayMetrics;
    /**
     * Rewritten on every bind, and every dp-based size in bindRow is a multiple of it.
     */
    int unitScale;

    /**
     * Does not set the context field; that happens only in inflateViewHolder.
     */
    public ShopEditAdapter(List<ShopItem> items, Context context, DragStartListener dragStartListener, ShopDataStore shopDataStore) {
        this.items = items;
        dragStarter = dragStartListener;
        dataStore = shopDataStore;
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    // true when another shop with the same app id is still in the list
    private boolean hasOtherShopOfSameApp(String shopCode, int appId) {
        // Skips entries whose shop code equals the given one, so the shop being deleted never
        // counts itself. For example, with rows (A, app 5) and (B, app 5), deleting A returns true
        // because B matches.
        for (ShopItem item : items) {
            if (item.getAppId() == appId && !item.getShopCode().equals(shopCode)) {
                return true;
            }
        }
        return false;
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

    /**
     * Rebuilds every layout parameter, icon and listener of the row on each bind, because a
     * recycled holder keeps whatever its last bind set.
     */
    public void bindRow(final ViewHolder holder, int position) {
        final ShopItem item = items.get(position);
        Bitmap bitmap;
        Drawable icon;
        // One dp in pixels, divided by the activity's density ratio and truncated to an int. For
        // example, density 3.0 with densityScale 1.5 gives 2, so the row below is 132 px tall. A
        // quotient below 1 truncates to 0, which collapses every unitScale-based size.
        unitScale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.densityScale);
        FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 66 * unitScale);
        holder.rowFrame.setLayoutParams(frameLp);
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.close();
            }
        });
        AppPreferences appPrefs = AppPreferences.getInstance(activity.getApplicationContext());
        // The ofuro-search theme reads its icons from a different asset folder. Every other theme
        // uses the omiseapp folder.
        File minusFile = new File(appPrefs.getImagePath() + "omiseapp/edit_icon_minus.png");
        if (activity.isOfuroSearch) {
            minusFile = new File(appPrefs.getImagePath() + "ofurosearch/edit_icon_minus.png");
        }
        // Decoded from a file on every bind, then resized by the activity's scale when it is not
        // 1. For example, scale 1.5 on a 40 by 40 icon asks BitmapScaler for 60 by 60.
        bitmap = BitmapFactory.decodeFile(minusFile.getAbsolutePath());
        if (activity.getScale() != 1.0F) {
            float factor = activity.getScale();
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * factor, bitmap.getHeight() * factor);
        }
        holder.minusIcon.setImageBitmap(bitmap);
        FrameLayout.LayoutParams imgLp_minus = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        imgLp_minus.gravity = Gravity.CENTER_VERTICAL;
        imgLp_minus.leftMargin = 10 * unitScale;
        holder.minusIcon.setLayoutParams(imgLp_minus);
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.toggle();
            }
        });
        // The name area takes three quarters of the display width and starts past the minus icon.
        // With unitScale 2 and a 60 px wide icon, the left margin is 32 + 60 + 20 = 112 px.
        FrameLayout.LayoutParams textFrameLp = new FrameLayout.LayoutParams((int) (0.75 * activity.getDisplayWidth()), FrameLayout.LayoutParams.WRAP_CONTENT);
        textFrameLp.gravity = Gravity.CENTER_VERTICAL;
        textFrameLp.leftMargin = 16 * unitScale + bitmap.getWidth() + 10 * unitScale;
        holder.textFrame.setLayoutParams(textFrameLp);
        // TextView.setTextSize(float) reads its argument as sp, so the 14 sp base grows with the
        // activity's scale.
        holder.shopNameText.setTextSize(14.0F * activity.getScale());
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(item.getShopName());
        // A single line with an end ellipsis keeps long names inside the fixed row height.
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(textLp);
        AppPreferences appPrefs_change = AppPreferences.getInstance(activity.getApplicationContext());
        File changeFile = new File(appPrefs_change.getImagePath() + "omiseapp/edit_icon_change.png");
        if (activity.isOfuroSearch) {
            changeFile = new File(appPrefs_change.getImagePath() + "ofurosearch/edit_icon_change.png");
        }
        Bitmap handleBitmap = BitmapFactory.decodeFile(changeFile.getAbsolutePath());
        if (activity.getScale() != 1.0F) {
            float factor = activity.getScale();
            handleBitmap = BitmapScaler.scale(handleBitmap, handleBitmap.getWidth() * factor, handleBitmap.getHeight() * factor);
        }
        holder.handleIcon.setImageBitmap(handleBitmap);
        FrameLayout.LayoutParams imgLp_change = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imgLp_change.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        imgLp_change.rightMargin = 10 * unitScale;
        imgLp_change.leftMargin = 10 * unitScale;
        holder.handleIcon.setLayoutParams(imgLp_change);
        // Pressing the handle starts a drag through the listener. Returning false leaves the event
        // unconsumed, so the view's other touch handling still sees it.
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                if (MotionEventCompat.getActionMasked(motionevent) == MotionEvent.ACTION_DOWN)
                    dragStarter.onStartDrag(holder);
                return false;
            }
        });
        // The delete panel is 70 units wide, for example 140 px when unitScale is 2.
        FrameLayout.LayoutParams deleteLp = new FrameLayout.LayoutParams(70 * unitScale,
                ViewGroup.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(deleteLp);
        // The theme checks run in order, so coralTheme wins over the other two. With none of the
        // three flags set, the panel keeps the background from the layout.
        if (activity.coralTheme) {
            holder.deleteFrame.setBackgroundColor(Color.rgb(233, 101, 87));
        } else if (activity.isOfuroSearch) {
            holder.deleteFrame.setBackgroundColor(Color.rgb(242, 31, 2));
        } else if (activity.imageDeleteTheme) {
            // This branch uses the context field, which is set once rows are inflated.
            AppPreferences deletePrefs = AppPreferences.getInstance(context);
            File deleteFile = new File(deletePrefs.getImagePath() + "omiseapp/edit_btn_delete.png");
            // Reuses the bitmap variable. The minus icon's width was already read for the text
            // margin above, so that margin does not change.
            bitmap = BitmapFactory.decodeFile(deleteFile.getAbsolutePath());
            if (activity.getScale() != 1.0F) {
                float factor = activity.getScale();
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * factor, bitmap.getHeight() * factor);
            }
            icon = new BitmapDrawable(context.getResources(), bitmap);
            holder.deleteFrame.setBackground(icon);
        }
        // Deletion takes one of two paths. A shop whose app still has other shops in the list is
        // removed at once, while the last shop of an app asks for confirmation first.
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // other shops of the same app remain, so delete without confirmation
                if (hasOtherShopOfSameApp(item.getShopCode(), item.getAppId())) {
                    activity.removeShop(String.valueOf(item.getShopCode()), String.valueOf(item.getAppId()));
                    // Reads getAdapterPosition at click time, because drags and earlier removals
                    // shift rows after this bind ran.
                    removeItem(holder.getAdapterPosition());
                    activity.shopListPanel.updateShops(items);
                    return;
                }
                AppPreferences appPrefs = AppPreferences.getInstance(context);
                String memberNumber = appPrefs.getMemberNumber(String.valueOf(item.getAppId()));
                Resources res = context.getResources();
                String title = res.getString(R.string.dialog_confirm_title);
                String head = res.getString(R.string.app_delete_attention);
                // The message combines the attention text, the shop name, and the member number
                // stored for the shop's app id.
                String message = head + "\n" + "APP :" + item.getShopName() + "\n" + "モバイル会員番号 :" + memberNumber;
                String buttonYes = res.getString(R.string.dialog_button_yes);
                String buttonCancel = res.getString(R.string.dialog_button_cancel);
                AlertDialog alertDialog =
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.removeShop(String.valueOf(item.getShopCode()), String.valueOf(item.getAppId()));
                                        removeItem(holder.getAdapterPosition());
                                        activity.shopListPanel.updateShops(items);
                                    }
                                })
                                .setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                // With cancelling turned off, the dialog closes only through its two buttons.
                alertDialog.setCancelable(false);
                ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        });

        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(12.0F * activity.getScale());
        FrameLayout.LayoutParams lp_dText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        lp_dText.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(lp_dText);

        // In the image-delete theme the label is hidden, because the bitmap drawn as the panel
        // background stands in for it.
        if (activity.imageDeleteTheme)
            holder.deleteText.setVisibility(View.INVISIBLE);
        // The divider is a 1 px line at the row's bottom and is not scaled by unitScale.
        FrameLayout.LayoutParams dividerLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLp.gravity = Gravity.BOTTOM;
        holder.divider.setLayoutParams(dividerLp);
        holder.divider.setBackgroundColor(Color.rgb(184, 184, 184));
        FrameLayout.LayoutParams swipeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeLp);
        // Hands the row to the swipe library's item manager, which tracks open rows by position.
        // The manager finds the SwipeLayout through getSwipeLayoutResourceId.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    /**
     * Every row uses row_shop_edit on a white background. Storing the parent's context here is
     * what makes the context field usable in bindRow and in the dialog.
     */
    public ViewHolder inflateViewHolder(ViewGroup viewgroup, int viewType) {
        View v = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.row_shop_edit, viewgroup, false);
        v.setBackgroundColor(Color.WHITE);
        context = viewgroup.getContext();
        activity = (RootActivityImpl) context;
        return new ViewHolder(v);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
        dataStore.onShopOrderChanged(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Removes from the shared list first, so getItemCount already matches when the notifications
     * run. The range change makes later rows rebind with their new positions.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    /**
     * Holds the nine views of row_shop_edit, looked up once for each inflated row.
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
            // Marks the row while it is being dragged.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * Clears the drag highlight when the row is released.
         */
        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
