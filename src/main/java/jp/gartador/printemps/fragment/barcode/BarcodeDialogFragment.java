/*
 * Shows the signed-in member's number as a full-screen barcode card. onCreate builds a transparent
 * full-screen Dialog that can appear over the lock screen, marks the activity as in dialog mode 1,
 * reads the barcode type from app config and calls buildLayout. buildLayout lays a translucent
 * white overlay and a card (background image, barcode bitmap, number text, close button) into the
 * dialog's frame, using encodeBarcode to turn ZXing's BitMatrix into a bitmap. onCreateDialog
 * hands back the prebuilt dialog, and both the close button and onDestroy set dialog mode back to
 * 0.
 */
package jp.gartador.printemps.fragment.barcode;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.method.BitmapScaler;

public class BarcodeDialogFragment extends DialogFragment
{
    /**
     * Created and given its content in onCreate, returned by onCreateDialog and dismissed by the
     * close button; buildLayout finds its views here, so setContentView must run first.
     */
    private Dialog dialog;
    private RootActivityImpl activity;
	Resources resources;
	int screenWidth;
    int counter = 0;
    /**
     * Seven-digit zero-padded member number, shown under the barcode and used as the Code 128
     * fallback payload.
     */
    String barcodeText;
    /**
     * Config code: "1" selects EAN-13, "2" Codabar, "3" Code 39, anything else Code 128; it must
     * be non-null when buildLayout runs.
     */
    String barcodeType;
	
	/**
	 * Returns null for null text or when the writer rejects the format or contents with
	 * IllegalArgumentException; a WriterException goes to the caller.
	 */
	private Bitmap encodeBarcode(String targetText, BarcodeFormat encodeFormat, int targetWidth, int targetHeight) throws WriterException
	{
		if(targetText == null){
			return null;	
		}
		
	    Map<EncodeHintType,Object> hints = null;
	    // A character-set hint is made only when some character lies above 255.
	    String encoding = detectEncoding(targetText);
	    if ( encoding != null )
	    {
	      hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
	      hints.put( EncodeHintType.CHARACTER_SET, encoding );
	    }

	    MultiFormatWriter writer = new MultiFormatWriter();
	    BitMatrix result;
	    try
		{
	      // The writer widens the modules to fill the given width and height.
	      result = writer.encode(targetText, encodeFormat, targetWidth, targetHeight);
	    }
	    catch (IllegalArgumentException iae)
	    {
	      // Unsupported format
	      return null;
	    }

	    int width = result.getWidth();
	    int height = result.getHeight();
	    // Row-major buffer: module (x, y) lands at y * width + x, so with width 612 the point (3,
	    // 2) is index 1227.
	    int[] pixels = new int[width * height];
	    for ( int y = 0; y < height; y++ )
	    {
	      int offset = y * width;
	      for ( int x = 0; x < width; x++ )
	      {
	        // Set modules become opaque black and the rest opaque white, giving a plain two-colour
	        // image.
	        pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
	      }
	    }
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    return bitmap;
	}
	
  /**
   * Returns "UTF-8" at the first character above 255 (outside Latin-1); an empty or all-Latin-1
   * string yields null.
   */
  private static String detectEncoding(CharSequence s)
  {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) > 255) {
        return "UTF-8";
      }
    }
    return null;
  }
	
  /**
   * Codabar needs start and stop characters A–D, so an "A" is added at each end lacking one:
   * "0001234" becomes "A0001234A". Only uppercase A–D count, and an empty string throws from
   * substring.
   */
  private String ensureCodabarGuards(String value)
  {
    String adjusted = value;
    String lastChar = adjusted.substring(adjusted.length() - 1);
    String firstChar = adjusted.substring(0, 1);

    // Both end characters were taken before any change, so appending here cannot affect the
    // first-character test.
    if (!lastChar.matches("^[A-D]$")) {
      adjusted += "A";
    }
    if (!firstChar.matches("^[A-D]$")) {
      adjusted = "A" + adjusted;
    }
    return adjusted;
  }

  public static BarcodeDialogFragment newInstance()
	{
		return new BarcodeDialogFragment();
	}

	/**
	 * Needs dialog, activity, resources and barcodeType set, which onCreate does before calling
	 * it.
	 */
	private void buildLayout()
	{
		ScrollView scrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout)scrollView.findViewById(R.id.layout_dialog_frame);
        
        RelativeLayout	overlayLayout = new RelativeLayout(this.getActivity() );
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams( (int)activity.getDisplayWidth()  , (int)activity.getScreenHeight() );
        overlayLayout.setLayoutParams(overlayParams);
        // Alpha 204 of 255 makes the overlay about 80 % opaque white.
        overlayLayout.setBackgroundColor( Color.argb(204, 255, 255, 255) );
        
        frameLayout.addView(overlayLayout);
	

		
		FrameLayout       layoutMember = new FrameLayout(this.getActivity() );
		
		//------------------//
		//背景画像
		//------------------//
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// Loading at raw pixel size lets activity.getScale() do the only resizing below, not
    	// density scaling as well.
    	opts.inScaled = false;    	
		
    	Bitmap bgImageBmp = BitmapFactory.decodeResource( resources , R.drawable.point_popup_none , opts);
    	
		
		if( activity.getScale() != 1.0f ) 	{
			bgImageBmp = BitmapScaler.scale( bgImageBmp, bgImageBmp.getWidth() * activity.getScale(), bgImageBmp.getHeight() * activity.getScale() );
		}
		ImageView		bgImageBase = new ImageView(activity);

		FrameLayout.LayoutParams bgImageBaseParam = new FrameLayout.LayoutParams( bgImageBmp.getWidth() , bgImageBmp.getHeight() );
		bgImageBaseParam.topMargin = (int) (activity.getDisplayWidth() * 0.02);
		bgImageBaseParam.gravity = Gravity.CENTER_HORIZONTAL;
		
		bgImageBase.setLayoutParams(bgImageBaseParam);
		bgImageBase.setImageBitmap(bgImageBmp);
		
		// The card is 100 by 50 scaled pixels larger than the background; at scale 1.5 a 400 × 300
		// image gives a 550 × 375 card. The image view keeps the params it was already given.
		bgImageBaseParam = new FrameLayout.LayoutParams( (int)(bgImageBmp.getWidth() + 100 * activity.getScale()) , (int)(bgImageBmp.getHeight() + 50 * activity.getScale()) );
		bgImageBaseParam.gravity = Gravity.CENTER;
		
		layoutMember.setLayoutParams(bgImageBaseParam);
		layoutMember.addView(bgImageBase);
       		

        // The member number is zero-padded to seven digits: 1234 becomes "0001234"; longer numbers
        // keep their full length.
        this.barcodeText = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getMemberNumber()) );
        String targetValue = barcodeText;
        BarcodeFormat encodeFormat;
        if( barcodeType.equals("2") ) {
          targetValue = ensureCodabarGuards(targetValue);
          encodeFormat = BarcodeFormat.CODABAR;
        }else if(  barcodeType.equals("1")){
        	encodeFormat = BarcodeFormat.EAN_13;
        }else if(  barcodeType.equals("3")){
        	encodeFormat = BarcodeFormat.CODE_39;
        }else{
        	encodeFormat = BarcodeFormat.CODE_128;
        }
    
        
        //バーコード
		ImageView  barCodeImage = new ImageView(activity);
		// The barcode is drawn at 85 % by 18 % of the display width.
		int imageWidth = (int)(activity.getDisplayWidth() * 0.85);
		// On a 1080-pixel-wide display this asks for a 918 × 194 image.
		int imageHeight = (int)(activity.getDisplayWidth() * 0.18);
		
      Bitmap barcodeBitmap = null;
		
		try {
			
		
		barcodeBitmap = encodeBarcode(targetValue, encodeFormat, imageWidth, imageHeight);
    // The fallback encodes the unpadded-by-guards barcodeText, not the Codabar-adjusted value.
    if (barcodeBitmap == null) {
      // 指定形式で生成できない場合はCODE_128で元の番号を使う
      barcodeBitmap = encodeBarcode(barcodeText, BarcodeFormat.CODE_128, imageWidth, imageHeight);
    }
		
		barCodeImage.setImageBitmap( barcodeBitmap ); 
		}catch( WriterException e) {
			
		}

		// The view takes the bitmap's actual size, which the writer may make differ from the
		// requested size.
		FrameLayout.LayoutParams     barCodeImageParam = new FrameLayout.LayoutParams( barcodeBitmap.getWidth(), barcodeBitmap.getHeight() );
		barCodeImageParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Vertical spots are fractions of display width: background at 2 %, barcode at 16 %,
		// number text at 36 %.
		barCodeImageParam.topMargin = (int) (activity.getDisplayWidth() * 0.16);
		
		barCodeImage.setLayoutParams(barCodeImageParam);
		
		
		layoutMember.addView(barCodeImage);
		
		
		TextView barCodeText = new TextView(activity);
		barCodeText.setTextColor(Color.rgb(0, 0, 0));
		
		barCodeText.setText( barcodeText );
		
		float textSize = 18 * activity.getScale();
		// Truncated to whole units: scale 1.5 gives 27.
		barCodeText.setTextSize( (int) textSize);
		barCodeText.setTypeface(Typeface.SANS_SERIF);

		FrameLayout.LayoutParams   barCodeTextParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		barCodeTextParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		barCodeTextParam.topMargin = (int) (activity.getDisplayWidth() * 0.36);
		barCodeText.setLayoutParams(barCodeTextParam);
		
		layoutMember.addView(barCodeText);		

		//------------------//
		//閉じるボタン
		//------------------//
		Bitmap closeButtonImageBmp = BitmapFactory.decodeResource( resources , R.drawable.point_popup_close ,opts);

		if( activity.getScale() != 1.0f ) 	{
			closeButtonImageBmp = BitmapScaler.scale( closeButtonImageBmp, closeButtonImageBmp.getWidth() * activity.getScale(), closeButtonImageBmp.getHeight() * activity.getScale() );
		}
		
		
		ImageView		closeImageBase = new ImageView(activity);
		closeImageBase.setImageBitmap(closeButtonImageBmp);
		
		FrameLayout.LayoutParams      closeImageBaseParam = new FrameLayout.LayoutParams( closeButtonImageBmp.getWidth(), closeButtonImageBmp.getHeight() );
		closeImageBaseParam.gravity = Gravity.RIGHT | Gravity.TOP;
		// The close button sits top-right, 5 % of display width in from the card's edge.
		closeImageBaseParam.rightMargin  = (int) (activity.getDisplayWidth() * 0.05);
		closeImageBase.setLayoutParams(closeImageBaseParam);
		
		closeImageBase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
		        dialog.dismiss();
		        // Clears dialog mode at once rather than waiting for onDestroy.
		        activity.setDialogMode(0);
			}
		});
		
		layoutMember.addView(closeImageBase);

		
		frameLayout.addView(layoutMember);
		
	}
	
	/**
	 * Everything is built here so onCreateDialog, which runs afterwards, only returns the finished
	 * dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    activity = (RootActivityImpl) this.getActivity();	     
	    resources = getActivity().getResources();
	          

	    dialog = new Dialog( getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Lets the barcode be shown over the lock screen and keeps the screen on while it is up.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	 
	    //背景透明化
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	    

	    // This layout must hold scrollView1 containing layout_dialog_frame, which buildLayout
	    // looks up.
	    dialog.setContentView( R.layout.dialog_cart_plus );
		screenWidth = getResources().getDisplayMetrics().widthPixels;

	    
	    // Dialog mode 1 marks the barcode as showing until the close button or onDestroy resets it
	    // to 0.
	    activity.setDialogMode(1);
	    
	    this.barcodeType = RootActivityImpl.appConfig.getBarcodeType();
		// barcodeType must be assigned before buildLayout, which reads it.
		buildLayout();
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		return dialog;
	}
	

	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Each fragment may be absent, so its dialogShowing flag is cleared only when present.
		if( activity.homeFragment != null )
		{
			activity.homeFragment.dialogShowing = false;
		}
		if( activity.pointFragment != null ) {
			activity.pointFragment.dialogShowing = false;
		}
		// 戻るキーで閉じた場合もダイアログ表示中を解除する
		activity.setDialogMode(0);
	}
}
