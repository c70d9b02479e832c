/*
 * Builds one swipeable card page for each entry in the bike list handed to the constructor. Each
 * card has a photo, label and value rows, a highlighted date banner and image buttons, all added
 * in code and positioned by margins that are fractions of the activity's display width. Button
 * images are read from files under the preference image path and resized by the activity scale.
 * Clicks set the activity's selected bike index or build a Bundle and hand it to
 * activity.navigate, a dialog fragment or a confirmation dialog. The bitmap and currentItem fields
 * are overwritten by every page build, and views holds each live page by position until
 * destroyItem drops it.
 */
package jp.gartador.printemps.fragment.mybike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.method.BasePagerAdapter;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.common.method.ViewPager;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * Each page is a separately inflated view; views maps a position to its live page between
 * instantiateItem and destroyItem.
 */
public class MyBikeAdapter extends BasePagerAdapter {


    /**
     * Passed as the first navigate argument only by pickBikeImage; the other navigate calls pass
     * an empty string.
     */
    final String tag = "ZuttorideMarketMybikeAdapter";
    private LayoutInflater inflater;
    private Context context;
    /**
     * Shared with the caller's list, so getCount and every click handler see later changes made to
     * that list.
     */
    private ArrayList<MyBikeList.BikeData> bikes = null;
    RootActivityImpl activity;
    DisplayMetrics metrics;
    /**
     * Scratch slot reused for every image decode in this class, so it only holds whatever was
     * decoded last.
     */
    Bitmap bitmap;
    MyCarDateDialogFragment bikeDialog;
    SparseArray<View> views = new SparseArray<>();
    boolean initialized = false;
    /**
     * Overwritten on every instantiateItem call, so after the pager builds a neighbouring page it
     * points to that page's bike, not the one on screen.
     */
    MyBikeList.BikeData currentItem;

    /**
     * The context must be the RootActivityImpl; the cast fails otherwise. Display metrics are read
     * once here and reused for the per-page pixel calculation.
     */
    public MyBikeAdapter (Context context, ArrayList<MyBikeList.BikeData> bikes){
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bikes = bikes;
        this.activity = (RootActivityImpl)context;
        this.metrics = activity.getResources().getDisplayMetrics();
    }

    @Override
    public int getCount(){

        return this.bikes.size();
    }

    @Override
    public int getItemPosition(Object object){
        // Returning POSITION_NONE for every object tells the pager that no page keeps its place,
        // so after a data change all pages are torn down and rebuilt through instantiateItem with
        // fresh data.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position){
        // Inflated without attaching (false), because the view is added to the container by hand
        // near the end of this method.
        View dataview = inflater.inflate(R.layout.custom_mybike_data, container, false);

        final FrameLayout back = (FrameLayout)dataview.findViewById(R.id.frame_backgroup);
        final FrameLayout frame = (FrameLayout)dataview.findViewById(R.id.frame_card_mycar);
        final CardView front = (CardView)dataview.findViewById(R.id.frame_slide_mycar);
        final ImageView main = (ImageView)dataview.findViewById(R.id.img_noimage);
        final FrameLayout doc = (FrameLayout)dataview.findViewById(R.id.frame_document);
        final ImageView img_history = (ImageView)dataview.findViewById(R.id.img_button_history);
        final ImageView img_reserve = (ImageView)dataview.findViewById(R.id.img_button_reservation);
        final ImageView img_mygarage = (ImageView)dataview.findViewById(R.id.img_button_mygarage);
        final ImageView img_close = (ImageView)dataview.findViewById(R.id.img_button_close);

        dataview.setTag(position);

        currentItem = this.bikes.get(position);
        // One dip in pixels, divided by the activity's density scale and truncated. For example,
        // density 3.0 with densityScale 1.5 gives 2. If densityScale is larger than the density,
        // the result truncates to 0 and the borders that use it get zero height.
        int pixel = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.metrics)/activity.densityScale);

        //レイアウト調整
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Every offset below is a fraction of display width. On a 1080-pixel-wide screen this top
        // margin is 54 and the card's side margins are 21.
        backParams.topMargin = (int)(activity.getDisplayWidth()*0.05);
        back.setBackgroundColor(Color.rgb(238,238,238));
        back.setLayoutParams(backParams);
        FrameLayout.LayoutParams framePar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        frame.setLayoutParams(framePar);
        FrameLayout.LayoutParams cardpara = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardpara.topMargin = (int)(activity.getDisplayWidth()*0.02);
        cardpara.leftMargin = (int)(activity.getDisplayWidth()*0.02);
        cardpara.rightMargin = (int)(activity.getDisplayWidth()*0.02);
        front.setLayoutParams(cardpara);
        // The no-image picture is loaded first so the card has an image even when no bike photo
        // URL is stored, and it doubles as Glide's placeholder.
        File currentFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"bikeshop/mycardate_noimage.png");
        bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath());
        if(activity.getScale()!=1.0f){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
        }
        // The photo's height is 0.59 of the display width, and the first text row starts at 0.61,
        // so the rows sit just below the photo.
        FrameLayout.LayoutParams picpara = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int)(activity.getDisplayWidth()*0.59));
        main.setLayoutParams(picpara);
        main.setScaleType(ImageView.ScaleType.CENTER_CROP);
        main.setImageBitmap(bitmap);
        String pickurl = AppPreferences.getInstance(this.context).getBikeImageUrl(currentItem.getId());
        if(pickurl!=null&&!pickurl.equals("")){
            // Glide loads only when a non-empty URL is stored for this bike id. Until it finishes,
            // the decoded no-image bitmap is shown, and the memory cache stays on.
            Glide.with(context).load(pickurl).skipMemoryCache(false).centerCrop().placeholder(new BitmapDrawable(context.getResources(), bitmap)).into(main);
        }

        // Handlers read bikes.get(position) at click time rather than currentItem, which may by
        // then belong to another page. Entries whose id equals "tempId__" open nothing.
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!bikes.get(position).getId().equals("tempId__")) {
                    pickBikeImage(bikes.get(position).getId());
                }
            }
        });

        main.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!bikes.get(position).getId().equals("tempId__")) {
                    showDeleteConfirm(main, bikes.get(position).getId());
                }
                // Returning true consumes the long click, so lifting the finger does not also
                // handle it as a normal click.
                return true;
            }
        });


        //テキスト設定「車種」
        final TextView name = new TextView(activity.getApplicationContext());
        // Each row is a bold left label paired with a right-aligned value at the same top margin.
        // Rows step down by 0.09 of display width, with a thin border about 0.07 below each row's
        // top.
        name.setText("車種");
        name.setTextColor(Color.rgb(55,55,55));
        name.setTextSize(14*activity.getScale());
        name.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        par.topMargin = (int)(activity.getDisplayWidth()*0.61);
        par.leftMargin = (int)(activity.getDisplayWidth()*0.05);
        name.setLayoutParams(par);
        front.addView(name);
        //テキスト設定「車のモデル」
        final TextView biketype = new TextView(activity.getApplicationContext());
        String typestr = currentItem.getModel();
        String str = "";
        // A model stored as the literal text "null" is shown as blank instead of the word null.
        if(!typestr.equals("null")) {
            str = typestr;
        }
        biketype.setText(str);
        biketype.setTextColor(Color.rgb(52,52,52));
        biketype.setTextSize(14*activity.getScale());
        FrameLayout.LayoutParams modelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        modelParams.gravity = Gravity.RIGHT;
        modelParams.topMargin = (int)(activity.getDisplayWidth()*0.61);
        modelParams.rightMargin = (int)(activity.getDisplayWidth()*0.035);
        biketype.setLayoutParams(modelParams);
        front.addView(biketype);

        //車種毎のボーダーライン
        final ImageView border1 = new ImageView(activity.getApplicationContext());
        FrameLayout.LayoutParams border_1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1*pixel);
        border_1.topMargin = (int)(activity.getDisplayWidth()*0.68);
        border_1.leftMargin = (int)(activity.getDisplayWidth()*0.035);
        border_1.rightMargin = (int)(activity.getDisplayWidth()*0.035);
        border1.setLayoutParams(border_1);
        border1.setBackgroundColor(Color.rgb(211,211,211));
        front.addView(border1);

        //テキスト設定「初年度登録」
        final TextView regist = new TextView(activity.getApplicationContext());
        regist.setText("初年度登録");
        regist.setTextColor(Color.rgb(55,55,55));
        regist.setTextSize(14*activity.getScale());
        regist.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams reg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        reg.topMargin = (int)(activity.getDisplayWidth()*0.70);
        reg.leftMargin = (int)(activity.getDisplayWidth()*0.05);
        regist.setLayoutParams(reg);
        front.addView(regist);
        //テキスト設定「日付を表示する」
        final TextView registdate = new TextView(activity.getApplicationContext());
        String releaseday = currentItem.getFirstRegistration();
        // The date is set only when it is neither empty nor the text "null"; otherwise the
        // TextView stays blank but still takes its place in the card.
        if(!releaseday.isEmpty()&&!releaseday.equals("null")) {

            registdate.setText(releaseday);
        }
        registdate.setTextColor(Color.rgb(51,51,51));
        registdate.setTextSize(14*activity.getScale());
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        dateParams.gravity = Gravity.RIGHT;
        dateParams.topMargin = (int)(activity.getDisplayWidth()*0.70);
        dateParams.rightMargin = (int)(activity.getDisplayWidth()*0.035);
        registdate.setLayoutParams(dateParams);
        front.addView(registdate);
        //初年度登録と次の文章ボーダーライン
        final ImageView border2 = new ImageView(activity.getApplicationContext());
        FrameLayout.LayoutParams border_2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1*pixel);
        border_2.topMargin = (int)(activity.getDisplayWidth()*0.77);
        border_2.leftMargin = (int)(activity.getDisplayWidth()*0.035);
        border_2.rightMargin = (int)(activity.getDisplayWidth()*0.035);
        border2.setLayoutParams(border_2);
        border2.setBackgroundColor(Color.rgb(211,211,211));
        front.addView(border2);

        //テキスト設定「自賠責有効期限」
        final TextView insurance = new TextView(activity.getApplicationContext());
        insurance.setText("自賠責有効期限");
        insurance.setTextColor(Color.rgb(55,55,55));
        insurance.setTextSize(14*activity.getScale());
        insurance.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams ins = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        ins.topMargin = (int)(activity.getDisplayWidth()*0.79);
        ins.leftMargin = (int)(activity.getDisplayWidth()*0.05);
        insurance.setLayoutParams(ins);
        front.addView(insurance);
        //テキスト設定「自賠責有効期限の表示」
        final TextView insdate = new TextView(activity.getApplicationContext());
        String insday = currentItem.getInsuranceExpiry();
        if(!insday.isEmpty()&&!insday.equals("null")) {

            insdate.setText(insday);
        }
        insdate.setTextColor(Color.rgb(55,55,55));
        insdate.setTextSize(14);
        FrameLayout.LayoutParams insday_par = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        insday_par.gravity = Gravity.RIGHT;
        insday_par.topMargin = (int)(activity.getDisplayWidth()*0.79);
        insday_par.rightMargin = (int)(activity.getDisplayWidth()*0.035);
        insdate.setLayoutParams(insday_par);
        front.addView(insdate);

        //「車検満了日」の枠組
        FrameLayout.LayoutParams doc_frame_par = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int)(activity.getDisplayWidth()*0.11));
        doc_frame_par.topMargin = (int)(activity.getDisplayWidth()*0.87);
        doc_frame_par.leftMargin = (int)(activity.getDisplayWidth()*0.035);
        doc_frame_par.rightMargin = (int)(activity.getDisplayWidth()*0.035);
        doc.setLayoutParams(doc_frame_par);
        // The banner frame sits at 0.87 of display width and is 0.11 high, with the red label
        // centred inside it.
        doc.setBackground(activity.getResources().getDrawable(R.drawable.border_mycar_document));
        //「車検満了日」の文字
        final TextView date_doc = new TextView(activity.getApplicationContext());
        String shaken = currentItem.getInspectionExpiry();
        if(!shaken.isEmpty()&&!shaken.equals("null")) {

            // The value is parsed as yyyy/MM/dd and reformatted with a trailing slash. Splitting
            // that on "/" gives exactly three parts, because String.split drops the trailing empty
            // piece. Those parts are placed between the year, month and day suffixes after the
            // label.
            Date d = BitmapScaler.parseDate(shaken,"yyyy/MM/dd");
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd/");
            String formatratime = sdformat.format(d);
            String day[] = formatratime.split("/");
            String newday = "車検満了日"+"  "+day[0]+"年"+day[1]+"月"+day[2]+"日";
            date_doc.setText(newday);
        }else {
            // With no date, only the label is shown, and right padding of 0.3 display widths
            // shifts the centred text to the left.
            date_doc.setText("車検満了日");
            date_doc.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.3), 0);
        }
        date_doc.setTextColor(Color.rgb(218,44,45));
        date_doc.setTypeface(null, Typeface.BOLD);
        date_doc.setTextSize(14*activity.getScale());

        FrameLayout.LayoutParams doc_date_par = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        doc_date_par.gravity = Gravity.CENTER;
        date_doc.setLayoutParams(doc_date_par);
        doc.addView(date_doc);

        // With reservations enabled, a history button sits on the left and a reservation button on
        // the right, both at 1.01 display widths. Otherwise a single centred history button with a
        // different image is shown.
        if(activity.reservationEnabled){
            File histfile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"bikeshop/mycardate_button_history.png");
            bitmap = BitmapFactory.decodeFile(histfile.getAbsolutePath());
            if(activity.getScale()!=1.0f){
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
            }

            FrameLayout.LayoutParams histpar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            histpar.gravity = Gravity.LEFT;
            histpar.leftMargin = (int)(activity.getDisplayWidth()*0.035);
            histpar.topMargin = (int)(activity.getDisplayWidth()*1.01);
            img_history.setLayoutParams(histpar);
            img_history.setImageBitmap(bitmap);
            img_history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selected index is stored on the activity before navigating so that the
                    // next screen can tell which bike was chosen.
                    activity.selectedBikeIndex = position;
                    openHistory();
                }
            });
            File reservefile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"bikeshop/mycardate_button_reservation.png");
            bitmap = BitmapFactory.decodeFile(reservefile.getAbsolutePath());
            if(activity.getScale()!=1.0f){
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
            }
            FrameLayout.LayoutParams reservepar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            reservepar.gravity = Gravity.RIGHT;
            reservepar.rightMargin = (int)(activity.getDisplayWidth()*0.035);
            reservepar.topMargin = (int)(activity.getDisplayWidth()*1.01);
            img_reserve.setLayoutParams(reservepar);
            img_reserve.setImageBitmap(bitmap);
            img_reserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.selectedBikeIndex = position;
                    // Opens the activity's single reservationId; the bike position only reaches
                    // the activity through selectedBikeIndex.
                    openReservation();
                }
            });

        }else{
            File histfile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"bikeshop/mycardate_button_history2.png");
            bitmap = BitmapFactory.decodeFile(histfile.getAbsolutePath());
            if(activity.getScale()!=1.0f){
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
            }
            FrameLayout.LayoutParams histpar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);

            histpar.gravity = Gravity.CENTER_HORIZONTAL;

            histpar.topMargin = (int)(activity.getDisplayWidth()*1.01);
            img_history.setLayoutParams(histpar);
            img_history.setImageBitmap(bitmap);
            img_history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.selectedBikeIndex = position;
                    openHistory();
                }
            });

        }

        //マイガレージへボタン
        File mygaragefile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"bikeshop/mycardate_button_mygarage.png");
        bitmap = BitmapFactory.decodeFile(mygaragefile.getAbsolutePath());
        if(activity.getScale()!=1.0f){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
        }
        FrameLayout.LayoutParams mygaragepar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        mygaragepar.gravity = Gravity.CENTER_HORIZONTAL;

        // Placed below the history row at 1.15 display widths. The bottom margin is what gives the
        // card height below the last button, since the layout wraps its content.
        mygaragepar.topMargin = (int)(activity.getDisplayWidth()*1.15);
        mygaragepar.bottomMargin = (int)(activity.getDisplayWidth()*0.04);
        img_mygarage.setLayoutParams(mygaragepar);
        img_mygarage.setImageBitmap(bitmap);
        img_mygarage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check uses contains rather than equals, so any id with "tempId__" anywhere
                // in it is skipped here.
                if(!bikes.get(position).getId().contains("tempId__")) {
                    activity.selectedBikeIndex = position;
                    requestMaintainList(bikes.get(position).getId());
                }
            }
        });

        //×ボタン
        File xbuttonfile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath()+"beacon/pop_close.png");
        bitmap = BitmapFactory.decodeFile(xbuttonfile.getAbsolutePath());
        if(activity.getScale()!=1.0f){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
        }
        FrameLayout.LayoutParams closepar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        closepar.gravity = Gravity.TOP| Gravity.RIGHT;
        img_close.setLayoutParams(closepar);
        img_close.setImageBitmap(bitmap);
        // Passes the bike id and page position to a new dialog fragment. The bikeDialog field
        // keeps only the most recently opened one.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //dialog
                Bundle args = new Bundle();
                args.putString("id", bikes.get(position).getId());
                args.putInt("position", position);

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                bikeDialog = jp.gartador.printemps.fragment.mybike.MyCarDateDialogFragment.newInstance();
                bikeDialog.setArguments(args);
                bikeDialog.show(ft, "Tag");
            }
        });

        // The page is both added to the container and returned, so isViewFromObject can match it
        // by identity.
        container.addView(dataview);
        views.put(position,dataview);

        return dataview;

    }

    @Override
    public boolean isViewFromObject(View view, Object object){

        return (view == object);
    }

    @Override
    public float getPageWidth( int position ) {
        // Each page takes 92% of the pager width, which leaves part of the next card visible.
        return ( 0.92f );
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        // The object is the page view that instantiateItem returned, so it can be removed
        // directly. Clearing views keeps the map in step with the pages that are live.
        View view = (View)object;
        ((ViewPager)container).removeView(view);
        views.remove(position);
    }



    /**
     * Does nothing when no image URL is stored for the bike, so a card still showing the no-image
     * picture has nothing to delete.
     */
    private void showDeleteConfirm(final ImageView picture, final String bikeId){

        String pick_url = AppPreferences.getInstance(context).getBikeImageUrl(bikeId);
        if(!pick_url.equals("")) {

            String title = activity.getResources().getString(R.string.dialog_confirm_title);
            String message = activity.getResources().getString(R.string.dialog_confirm_delete);
            String yes = activity.getResources().getString(R.string.dialog_button_yes);
            String cancel = activity.getResources().getString(R.string.dialog_button_cancel);

            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        @Override

                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming puts the no-image picture back on the ImageView that was
                            // long-pressed, then clears the stored URL. The next rebuild of the
                            // page therefore also skips Glide.
                            File currentFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "bikeshop/mycardate_noimage.png");
                            bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath());
                            if (activity.getScale() != 1.0f) {
                                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
                            }
                            picture.setImageBitmap(bitmap);
                            AppPreferences.getInstance(context).setBikeImageUrl(bikeId, "");
                        }
                    })
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show()
                    .setCancelable(false);
        }

    }

    /**
     * The maintenance list request gets the bike id under the key "ID".
     */
    private void requestMaintainList(String bikeId) {
        Bundle args = new Bundle();
        args.putString("ID", bikeId);
        activity.navigate("", "request_zuttoride_market_history_maintain_list", args); //メンテナンスリスト
    }

    /**
     * The id goes under "BIKE_ID", and this adapter's tag is passed as the source of the
     * navigation.
     */
    private void pickBikeImage(String bikeId) {
        Bundle args = new Bundle();
        args.putString("BIKE_ID", bikeId);
        activity.navigate(tag, "pick_bike_image", args);
    }

    private void openReservation() {
        String id = activity.reservationId;
        activity.showReservation(id);
    }

    /**
     * When only one bike remains, this navigates to logout and returns, without recording the id
     * or refreshing the list.
     */
    private void removeBikeId(String removeId){
        if( bikes.size() == 1 ){
            activity.navigate("","zuttoride_market_logout",null);
            return;
        }

        // Removed ids build up as a comma-separated string. "" plus "B" gives "B", and "A" plus
        // "B" gives "A,B". Duplicates are not checked, so removing the same id twice appends it
        // twice.
        String original = AppPreferences.getInstance(context).getRemovedBikeIds();
        String removed;
        if( !original.equals("")  ){
            removed = original + "," + removeId;
        } else {
            removed = removeId;
        }
        AppPreferences.getInstance(context).setRemovedBikeIds(removed);

        // IS_UPDATE set to true goes with the list request that follows, which is sent after the
        // removal has been stored.
        Bundle args = new Bundle();
        args.putBoolean("IS_UPDATE", true);
        activity.navigate("", "request_zuttoride_market_list", args);
    }

    /**
     * Public entry point for removal. It forwards to removeBikeId, which either logs out or
     * records the id and requests the list again.
     */
    public void deleteBike(String id){
        this.removeBikeId(id);
    }

    private void openHistory(){
        // Opens history without passing a bike; the bike position travels only through the
        // activity's selectedBikeIndex, set in the click handlers before this call.
        activity.navigate("", "move_history",null);
    }

}
