/*
 * Pager adapter that builds one member-card page per Member: a card image chosen by the user's
 * rank or replaced by a design card, an optional user icon loaded with Glide, an editable name
 * field, and the card number drawn as a ZXing barcode. The initial position (first page, or last
 * when activity.mainCardFirst is false) is the user's own card and takes its name, padded number
 * and icon from activity.userInfo; other pages use the Member's own name, number and app name.
 * instantiateItem reads shared state from the RootActivityImpl (userInfo, appConfig, scale,
 * display width) and overwrites the fields member, memberRank, barcodeType and memberNumber on
 * each call. Name edits confirmed with Enter go back through activity.navigate, and a barcode tap
 * opens a MemberBarcodeDialogFragment, guarded by dialogShowing.
 */
package jp.gartador.printemps.membercard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.method.BasePagerAdapter;
import jp.gartador.printemps.common.method.BitmapScaler;
import jp.gartador.printemps.common.method.ViewPager;
import jp.gartador.printemps.data.AppConfig;
import jp.gartador.printemps.data.Member;
import jp.gartador.printemps.fragment.MemberBarcodeDialogFragment;
import jp.gartador.printemps.preference.AppPreferences;

public class MemberCardAdapter extends BasePagerAdapter {

	private Context context;
	private ArrayList<Member> members;
	private LayoutInflater inflater;
	RootActivityImpl activity;
	Bitmap iconBitmap;
	String memberRank;
	MemberBarcodeDialogFragment barcodeDialog;
	String memberNumber;
	/**
	 * The default "0" matches no explicit branch in the public createBarcodeBitmap, so it selects
	 * CODE_128; instantiateItem replaces it from appConfig before each barcode is drawn.
	 */
	String barcodeType = "0";
	Member member;
	Resources resources;
	/**
	 * Set to true when the barcode dialog is opened; this class does not clear it, so it must be
	 * reset through setDialogShowing(false) before another dialog can open.
	 */
	public boolean dialogShowing = false;
	/**
	 * Pages that are currently instantiated, keyed by position: added at the end of
	 * instantiateItem and removed in destroyItem.
	 */
	SparseArray<View> views = new SparseArray<View>();
	String pendingText = "";
	String pendingLabel = "";
	DisplayMetrics displayMetrics;
	/**
	 * The context must be a RootActivityImpl, because the cast below throws ClassCastException for
	 * any other context.
	 */
	public MemberCardAdapter(Context context , ArrayList<Member> members) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.members = members;
		activity = (RootActivityImpl)context;
		resources = context.getResources();
		displayMetrics = this.activity.getResources().getDisplayMetrics();
	}

	/**
	 * Draws the BitMatrix pixel by pixel, black for set modules and white for the rest, so the
	 * bitmap size comes from the matrix rather than directly from width and height. Returns null
	 * for null contents or when the writer rejects the contents with IllegalArgumentException; a
	 * WriterException is passed up to the caller.
	 */
	private static Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException{
		if (contents == null) {
			return null;
		}
		// Latin-1外の文字を含む場合は文字コードにUTF-8を指定する
		String encoding = chooseCharset(contents);
		// Null hints leave ZXing's default character set in place, which is the case for any
		// contents made only of characters up to 255.
		Map<EncodeHintType, Object> hints = null;
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		BitMatrix result;
        try {
        	result = new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch(IllegalArgumentException e) {
        	return null;
        }
        int bWidth = result.getWidth();

        int bHeight = result.getHeight();
		// Pixels are stored row by row at index y * bWidth + x; for example, with a width of 1450
		// the module at x = 3, y = 2 is stored at 2903.
		int[] pixels = new int[bWidth * bHeight];
		for (int y = 0; y < bHeight; y++) {
			int offset = y * bWidth;
			for (int x = 0; x < bWidth; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
		// A stride of bWidth matches the row-major layout of the pixels array filled above.
		bitmap.setPixels(pixels, 0, bWidth, 0, 0, bWidth, bHeight);
		return bitmap;
	}

	/** 選択されたコードタイプ（barcodeType）でバーコードを作る */
	public static Bitmap createBarcodeBitmap(String label, String barcodeType, int barWidth, int barHeight) throws WriterException {
		Bitmap tmpBarcode;
		// Code "2" selects Codabar (with A start and stop characters added where missing), "1"
		// EAN-13, "3" Code 39, and any other value Code 128.
		if(barcodeType.equals("2")) {
			tmpBarcode = createBarcodeBitmap(wrapCodabarStartStop(label), BarcodeFormat.CODABAR , barWidth, barHeight);

		} else if(barcodeType.equals("1")) {
			tmpBarcode = createBarcodeBitmap(label , BarcodeFormat.EAN_13 , barWidth, barHeight);

		} else if(barcodeType.equals("3")) {
			tmpBarcode = createBarcodeBitmap(label , BarcodeFormat.CODE_39 , barWidth, barHeight);

		} else {
			tmpBarcode = createBarcodeBitmap(label , BarcodeFormat.CODE_128 , barWidth, barHeight);
		}
		// コードタイプでバーコードを出力できない場合はCODE 128で表記する
		if(tmpBarcode == null) {
			// For example, EAN-13 contents that the writer rejects come back as null and are drawn
			// again as Code 128; if that also yields null, null is returned to the caller.
			tmpBarcode = createBarcodeBitmap(label , BarcodeFormat.CODE_128 , barWidth, barHeight);
		}
		return tmpBarcode;
	}

	private boolean isBaseUrlOrigin(String url) {
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(AppConfig.getInstance().getBaseUrl());
		return target.getHost() != null
				&& target.getHost().equalsIgnoreCase(base.getHost())
				&& target.getScheme() != null
				&& target.getScheme().equalsIgnoreCase(base.getScheme())
				&& target.getPort() == base.getPort();
	}

	/**
	 * Returns "UTF-8" as soon as any character is above 255 and null otherwise; for example,
	 * "0012345" gives null, while a string containing a kanji gives "UTF-8".
	 */
	private static String chooseCharset(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 255)
				return "UTF-8";
		}
		return null;
	}

	/**
	 * Codabar needs a start and stop character from A to D, so A is added at the end and then at
	 * the front where missing: "12345" becomes "A12345A", and "B123" becomes "B123A". The check is
	 * case-sensitive, and an empty string makes substring throw StringIndexOutOfBoundsException.
	 */
	private static String wrapCodabarStartStop(String str) {
		if (!str.substring(str.length()-1).matches("^[A-D]$")) {
			str = str + "A";
		}
		if (!str.substring(0,1).matches("^[A-D]$")) {
			str = "A"+str;
		}
		return str;
	}

	/**
	 * The user's own card comes first when mainCardFirst is set or there is at most one member,
	 * and otherwise goes last; for example, with 3 members and mainCardFirst false the result is
	 * 2.
	 */
	private int getInitialPosition() {
		int position;
		if(activity.mainCardFirst || 1 >= members.size()) {
			position = 0;
		} else {
			position = members.size() - 1;
		}
		return position;
	}

	@Override
	public float getPageWidth(int position){
		return 1f;
	}
	@Override
	public int getCount(){
		return members.size();
	}

	@Override
	public int getItemPosition(Object object){
		// Every page is destroyed and rebuilt on notifyDataSetChanged.
		return POSITION_NONE;
	}
	@Override
	public Object instantiateItem(ViewGroup container , int position){
		// The view is inflated fresh on each call, so a new CardViewHolder is built for every
		// page.
		View view = inflater.inflate(R.layout.page_list_member_card_new  , container,false);

		CardViewHolder tag = (CardViewHolder)view.getTag();
	    if(tag == null){
	    	tag = new CardViewHolder(view);
	        view.setTag(position);
	    }

		// The shared field is overwritten for each page; the listeners below read members.get(...)
		// rather than this field, because it may by then refer to another page.
		member = members.get(position);
		int initialPosition = getInitialPosition();

		//メンバーランク取得
		memberRank = this.activity.userInfo.getMemberRank();
		this.barcodeType = this.activity.appConfig.getBarcodeType();

		// The regular card is the default, and any rank string not listed below keeps it.
		String cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() +"member/member-card_regular_2.png";
		
		if(memberRank.equals("bronze"))				cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() + "member/member-card_bronze_2.png";
		else if(memberRank.equals("silver"))		cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() + "member/member-card_silver_2.png";
		else if(memberRank.equals("gold"))			cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() + "member/member-card_gold_2.png";
		else if(memberRank.equals("platinum"))		cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() + "member/member-card_platinum_2.png";
		else if(memberRank.equals("add1"))			cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() + "member/member-card_additional1_2.png";
		else if(memberRank.equals("add2"))			cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() + "member/member-card_additional2_2.png";
		else if(memberRank.equals("add3"))			cardPath = AppPreferences.getInstance(this.activity.getApplicationContext()).getImagePath() + "member/member-card_additional3_2.png";

		// decodeFile returns null when the file cannot be read, and the lines that follow call
		// getWidth on the result, so the rank image has to be present under getImagePath().
		Bitmap memberCardBitmap= BitmapFactory.decodeFile(new File(cardPath).getAbsolutePath());

		// アプリ画面に合わせてリサイズ
		if (this.activity.getScale() != 1f) {
			// Both sides are multiplied by the app scale; for example, a 600×380 image at scale
			// 1.5 becomes 900×570.
			memberCardBitmap = BitmapScaler.scale(memberCardBitmap, memberCardBitmap.getWidth() * this.activity.getScale(), memberCardBitmap.getHeight() * this.activity.getScale());
		}

		int cardWidth = memberCardBitmap.getWidth();
        int cardHeight = memberCardBitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the resource is decoded at its pixel size without density scaling,
        // and it is then resized to exactly the rank card's (scaled) size.
        options.inScaled = false;

        Bitmap memberDesignCard = null;
        if(this.activity.userInfo.isDesignCardEnabled()) {

        	memberDesignCard = BitmapFactory.decodeResource(this.resources, R.drawable.member_design_card, options);
        	memberDesignCard = BitmapScaler.scale(memberDesignCard, cardWidth, cardHeight);
        	memberCardBitmap = memberDesignCard;
        }

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		tag.frameCard.setLayoutParams(params);

		FrameLayout.LayoutParams padParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		padParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Margins throughout are fractions of the display width; for example, 1080 × 0.02 = 21.6,
		// which truncates to 21 px.
		padParams.topMargin =  (int) (this.activity.getDisplayWidth() * 0.02) ;
		tag.memberCardFrame.setLayoutParams(padParams);

		RoundedBitmapDrawable roundedDrawable= RoundedBitmapDrawableFactory.create(resources, memberCardBitmap);

		// Corners are rounded only on the design card: 1080 × 0.027 gives 29 px, and on a 540-wide
		// screen 540 × 0.034 gives 18 px.
		if(this.activity.userInfo.isDesignCardEnabled()) {
			int radius = (int) (this.activity.getDisplayWidth() * 0.027);
			// 幅540以下の画面ではカードの角丸を大きくする
			if(this.activity.getDisplayWidth() <= 540) {
				radius = (int) (this.activity.getDisplayWidth() * 0.034);
			}
			roundedDrawable.setCornerRadius(radius);
		}
		tag.cardImage.setImageDrawable(roundedDrawable);

        // The card ImageView is sized to the bitmap's pixel dimensions, so the scaling above sets
        // the card's size on screen.
        params = new FrameLayout.LayoutParams(memberCardBitmap.getWidth(), memberCardBitmap.getHeight());
		params.gravity = Gravity.CENTER_HORIZONTAL;
		tag.cardImage.setLayoutParams(params);
		//ユーザーアイコン画像設定
		if(!this.activity.userInfo.isDesignCardEnabled()) {
	    	// The icon is set up only on the user's own card, and only when the design card is
	    	// off.
	    	if(position == initialPosition){
				iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
				boolean editAccount = this.activity.editAccount;
				if(editAccount) {
					// The icon is fetched by member id only when all four external-login flags are
					// false; otherwise the icon URL from userInfo is used.
					if(this.activity.primaryExternalLogin == false && this.activity.secondaryExternalLogin == false && this.activity.tertiaryExternalLogin == false && this.activity.quaternaryExternalLogin == false) {
						// 外部ログインでない場合はメンバーIDからアイコンを取得する
						String memberId = String.valueOf(this.activity.userInfo.getMemberId());

						if (this.activity.getScale() != 1f) {
							// Only this branch scales the default icon; when editAccount is false
							// the icon below is shown unscaled.
							iconBitmap = BitmapScaler.scale(iconBitmap, iconBitmap.getWidth() * this.activity.getScale(), iconBitmap.getHeight() * this.activity.getScale());
						}

						int member_id = 0;
						if(memberId == null || memberId.equals("")){
							member_id = 0;
						}else{
							member_id = this.activity.userInfo.getMemberId();
						}

						// A member id of 0 shows the bundled icon, and any other id is fetched
						// from the icon API.
						if(member_id == 0) {
							tag.memberIcon.setImageBitmap(iconBitmap);
						}else{
							String userName = AppConfig.getInstance().getBasicAuthUser();
							String password = AppConfig.getInstance().getBasicAuthPassword();
							String authHeaderValue = userName + ":" + password;
							// The Basic credentials are "user:password" in Base64; NO_WRAP keeps
							// the header value on one line.
							String authorization = Base64.encodeToString(authHeaderValue.getBytes(), Base64.NO_WRAP);

							int width = (int) (this.activity.getDisplayWidth() * 0.2);

							String iconApiBase = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getIconApiPath();
							// The URL is baseUrl + iconApiPath + "id/" + memberId.
							String iconApiUrl = iconApiBase+"id/"+memberId;
							LazyHeaders.Builder headers = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + authorization);

							GlideUrl glideUrl = new GlideUrl(iconApiUrl , headers.build());
							DrawableRequestBuilder request=
									Glide.with(context)
									.load(glideUrl)
									.skipMemoryCache(true)
									.override(width,width);
							request.into(tag.memberIcon);
						}
					}else{
						// 外部ログインの場合はアイコンURLから取得する
						String URLImg = "";
						URLImg = this.activity.userInfo.getIconUrl();

						// An empty icon URL leaves the layout's own image in memberIcon.
						if(!URLImg.equals("")){
							((BitmapDrawable)this.resources.getDrawable(R.drawable.icon)).getBitmap();

							final int imageSize =(int)(this.activity.getDisplayWidth() * 0.18);

							String userName = AppConfig.getInstance().getBasicAuthUser();
							String password = AppConfig.getInstance().getBasicAuthPassword();
							String authHeaderValue = userName + ":" + password;
							String authorization = Base64.encodeToString(authHeaderValue.getBytes(), Base64.NO_WRAP);

							LazyHeaders.Builder headers = new LazyHeaders.Builder();
							// Credentials are attached only when the icon URL has the same scheme,
							// host and port as the configured base URL.
							if (isBaseUrlOrigin(URLImg)) {
								headers = headers.addHeader("Authorization", "Basic " + authorization);
							}

							GlideUrl glideUrl = new GlideUrl(URLImg , headers.build());

							DrawableRequestBuilder request=
									Glide.with(this.activity.getApplicationContext())
									.load(glideUrl)
									.skipMemoryCache(true)
									.override(imageSize,imageSize);
							request.into(tag.memberIcon);
						}
					}
				}else{
					tag.memberIcon.setImageBitmap(iconBitmap);
				}

		        // The icon is a square 18% of the display width, aligned right with margins of 12%
		        // at the top and 6% at the right; for example, on a 1080 display that is 194 px,
		        // with margins of 129 px and 64 px.
		        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int)(this.activity.getDisplayWidth() * 0.18), (int)(this.activity.getDisplayWidth() * 0.18));
				iconParams.gravity = Gravity.RIGHT;
				iconParams.topMargin =  (int) (this.activity.getDisplayWidth() * 0.12) ;
				iconParams.rightMargin =  (int) (this.activity.getDisplayWidth() * 0.06) ;

				tag.memberIcon.setLayoutParams(iconParams);
			}
		}
		//ユーザーアイコン画像設定終了--------------------------------------------------


		//名前入力設定-------------------------------------------------------
		Bitmap nameInputFrameBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.member_input_name);
		//アプリ画面に合わせてリサイズ
		if (this.activity.getScale() != 1f) {
			nameInputFrameBitmap = BitmapScaler.scale(nameInputFrameBitmap, nameInputFrameBitmap.getWidth()* this.activity.getScale(), nameInputFrameBitmap.getHeight() * this.activity.getScale());
		}
		BitmapDrawable nameInputBackground = new BitmapDrawable(this.resources,nameInputFrameBitmap);
		tag.nameInputFrame.setBackground(nameInputBackground);
		FrameLayout.LayoutParams nameInputParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		// The name field sits 38% of the display width below the top, which is 410 px on a
		// 1080-wide screen.
		nameInputParams.topMargin = (int) (this.activity.getDisplayWidth() * 0.38) ;
		tag.nameInputFrame.setLayoutParams(nameInputParams);

		// A new EditText is created and added to nameInputFrame on each instantiation of the page.
		final EditText editText = new EditText(this.activity.getApplicationContext());
		editText.setInputType(InputType.TYPE_CLASS_TEXT);

		editText.setTextSize(14 * this.activity.getScale());
		editText.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
		editText.setLines(1);
		editText.setBackground(null);
		editText.setTextColor(Color.rgb(34,34,34));
		editText.setText(this.activity.userInfo.getUserName());

		// The user's own card shows userInfo's name, and every other page shows the Member's name.
		if (position != initialPosition){
			editText.setText(members.get(position).getName());
		}

		editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key press (ACTION_DOWN) is handled; all other keys return false
                // and are processed as usual.
                if (event.getAction()==KeyEvent.ACTION_DOWN
                        && keyCode==KeyEvent.KEYCODE_ENTER) {

                    InputMethodManager inputMethodManager = (InputMethodManager) MemberCardAdapter.this.activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					String strValue = ((SpannableStringBuilder)editText.getText()).toString();
					editText.setText(strValue);
					if(position != initialPosition) {
						Bundle bundle = new Bundle();

						// Extra cards are numbered from 1 in either order: when the main card is
						// first, page 1 gives "1"; when it is last (with 3 members, index 2), page
						// 0 gives "1".
						String pos = String.valueOf(activity.mainCardFirst ? position : (position + 1));
						bundle.putString("position" , pos);
						bundle.putString("number", members.get(position).getNumber());
						bundle.putString("member_id", members.get(position).getMemberId());
						bundle.putString("shop_id", members.get(position).getShopId());
						bundle.putString("name", strValue);
						activity.navigate("CustomMemberAdapter" , "update_membership_name" , bundle);
					} else {
						// For the user's own card, the name is stored in userInfo, sent to
						// SettingFragment as update_name, and then the cards are refreshed.
						activity.userInfo.setUserName(strValue);
						Bundle userNameBundle = new Bundle();	
						userNameBundle.putString("NAME", strValue);
						activity.navigate("SettingFragment", "update_name", userNameBundle);

						activity.memberCardFragment.refreshCards();
					}
                    // Returning true consumes Enter, so the EditText does not process the key
                    // itself.
                    return true;
                }
                return false;
            }
        });
		FrameLayout.LayoutParams nameFieldParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		nameFieldParams.leftMargin = (int) (this.activity.getDisplayWidth() * 0.2) ;
		editText.setLayoutParams(nameFieldParams);
		tag.nameInputFrame.addView(editText);
		//名前入力設定終了-------------------------------------------------------------------------------

		//会員カード枠
		FrameLayout.LayoutParams barcodeFrameParams = new FrameLayout.LayoutParams((int) this.activity.getDisplayWidth(),(int) (this.activity.getDisplayWidth() * 0.35));
		barcodeFrameParams.topMargin =   (int) (this.activity.getDisplayWidth() * 0.65);
		tag.barcodeFrame.setLayoutParams(barcodeFrameParams);
		tag.barcodeFrame.setBackgroundColor(Color.WHITE);



		tag.barcodeFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定によりカードをタップしてもダイアログを開けないようにする
				String openDialogFlag = MemberCardAdapter.this.resources.getString(R.string.open_dialog_barcode_flg);
				// Unless the open_dialog_barcode_flg resource equals "1", taps on the barcode do
				// nothing.
				if(!openDialogFlag.equals("1")){
					return;
				}
				if(!dialogShowing) {
					// The number is taken from the pager's current item, while padding depends on
					// this page's position. Integer.parseInt needs a numeric number on the user's
					// card, and %07d pads it to seven digits: "1234" becomes "0001234", and longer
					// numbers are left unchanged.
					int currentCard = activity.memberCardFragment.viewPager.getCurrentItem();
					String itemLabel = members.get(currentCard).getNumber();
					FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("TYPE", "MEMBER");
					bundle.putString("MEMBERSHIP_NUMBER" , position == initialPosition ? String.format("%1$07d", Integer.parseInt(itemLabel)) : itemLabel);
					bundle.putInt("POSITION" , currentCard);
					barcodeDialog = MemberBarcodeDialogFragment.newInstance();
					barcodeDialog.setArguments(bundle);
					barcodeDialog.show(fragmentTransaction, "Tag");
					// The flag is set here and is cleared only from outside, through
					// setDialogShowing or the public field.
					dialogShowing = true;
				}
			}
		});

		// userInfo's member number must be numeric, since Integer.valueOf otherwise throws
		// NumberFormatException; for example, "42" becomes "0000042".
		memberNumber = String.format("%1$07d", Integer.valueOf(this.activity.userInfo.getMemberNumber()));
		// The barcode on the user's own card encodes userInfo's padded number, and other pages
		// encode the Member's number as it is.
		String label = position == initialPosition ? memberNumber  : member.getNumber();

		// The barcode view is 90% of the display width, and the fixed 1450×250 bitmap below is
		// fitted into it by the ImageView.
		FrameLayout.LayoutParams paramsBarcodeImage = new FrameLayout.LayoutParams( (int) (this.activity.getDisplayWidth() * 0.9), FrameLayout.LayoutParams.MATCH_PARENT);
		paramsBarcodeImage.gravity = Gravity.CENTER_HORIZONTAL;

		//選択されたコードタイプでバーコード生成。
		Bitmap tmpBarcode = null;
		tag.barcodeImage.setLayoutParams(paramsBarcodeImage);
		try {
			// バーコード画像の幅
			int barWidth = 1450;
			// バーコード画像の高さ
			int barHeight = 250;
			tmpBarcode = createBarcodeBitmap(label, this.barcodeType, barWidth, barHeight);
			
			// If every format failed, tmpBarcode is null and the image is cleared.
			tag.barcodeImage.setImageBitmap(tmpBarcode);
		} catch (WriterException e1) {
			// 生成に失敗した場合はバーコード画像を設定しない
		}

		//会員番号部分
		FrameLayout.LayoutParams paramsUserIdLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		paramsUserIdLayout.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		// The bottom margin is 0.6% of the display width, 6 px on a 1080-wide screen.
		paramsUserIdLayout.bottomMargin = (int) (this.activity.getDisplayWidth() * 0.006);

		tag.userIdLayout.setOrientation(LinearLayout.HORIZONTAL);
		tag.userIdLayout.setLayoutParams(paramsUserIdLayout);

		//会員番号の"NO"を表記する
		TextView noText = new TextView(this.activity.getApplicationContext());
		noText.setText("NO.");
		// The size is 14 × scale divided by activity.fontScale; for example, scale 1 and fontScale
		// 1.3 give about 10.8 sp.
		noText.setTextSize(((float)(14 * this.activity.getScale())/this.activity.fontScale));
		
		noText.setGravity(Gravity.BOTTOM);
		noText.setTextColor(Color.rgb(14,14,14));
		noText.setLayoutParams(paramsUserIdLayout);
		tag.userIdLayout.addView(noText);

		//会員番号の数字を表記する
		TextView text = new TextView(this.activity.getApplicationContext());

		// The user's card shows the Member's own number zero-padded to seven digits (which must be
		// numeric). Other numbers longer than 16 characters are cut to the first 16 followed by
		// "...".
		text.setText(position == initialPosition ? String.format("%1$07d", Integer.parseInt(member.getNumber())) : member.getNumber().length() > 16 ? member.getNumber().substring(0,16)+"..." : member.getNumber());
		text.setTextSize(((float)(26 * this.activity.getScale())/this.activity.fontScale));
		text.setTextColor(Color.rgb(14,14,14));
		text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		text.setMaxLines(1);
		text.setLayoutParams(paramsUserIdLayout);
		tag.userIdLayout.addView(text);

		// The app name appears only on extra cards, 87% of the display width wide, placed 58% down
		// and 6% in from the left.
		if(position != initialPosition){
		    //会員カードのアプリ名表記
		    tag.appNameText.setText(member.getAppName());
		    tag.appNameText.setTextColor(Color.rgb(63,63,63));
		    tag.appNameText.setTextSize((11) * this.activity.getScale());
			
		    FrameLayout.LayoutParams params_appname = new FrameLayout.LayoutParams((int)(this.activity.getDisplayWidth() * 0.87), FrameLayout.LayoutParams.WRAP_CONTENT);
		    params_appname.topMargin = (int) (this.activity.getDisplayWidth() * 0.58);
		    params_appname.leftMargin = (int) (this.activity.getDisplayWidth() * 0.06);
		 
		    tag.appNameText.setLayoutParams(params_appname);
		}

		container.addView(view);
		// The page view itself is returned as the key object, which is what isViewFromObject
		// compares by identity.
		views.put(position , view);
		return view;
	}


    @Override
    public void destroyItem(ViewGroup container , int position , Object object){
        View view = (View)object;
        ((ViewPager)container).removeView(view);
        views.remove(position);
	}
	/**
	 * Called with false once the barcode dialog has closed, so that another tap can open a new
	 * one.
	 */
	public void setDialogShowing(boolean status) {
		this.dialogShowing = status;
	}
	@Override
	public boolean isViewFromObject(View view , Object object){
    	return view == object;
	}
	@Override
	public void finishUpdate(){
		super.finishUpdate();
	}
	/**
	 * Holds the child views of page_list_member_card_new, found by id once for each newly inflated
	 * page.
	 */
	class CardViewHolder {
		FrameLayout frameCard;
		FrameLayout memberCardFrame;
		ImageView cardImage;
		ImageView memberIcon;
		FrameLayout nameInputFrame;
		ImageView borderImage;
		TextView appNameText;
		FrameLayout barcodeFrame;
		ImageView barcodeImage;
		LinearLayout userIdLayout;
		CardViewHolder(View view) {
			frameCard = (FrameLayout) view.findViewById(R.id.frame_card);
			memberCardFrame = (FrameLayout) view.findViewById(R.id.member_card);
			cardImage = (ImageView) view.findViewById(R.id.img_card);
			memberIcon = (ImageView) view.findViewById(R.id.icon_member);
			nameInputFrame = (FrameLayout) view.findViewById(R.id.frame_input_name);
			borderImage = (ImageView) view.findViewById(R.id.img_border);
			appNameText = (TextView) view.findViewById(R.id.txt_app_name);
			barcodeFrame = (FrameLayout) view.findViewById(R.id.frame_barcode);
			barcodeImage = (ImageView) view.findViewById(R.id.img_barcode);
			userIdLayout = (LinearLayout) view.findViewById(R.id.frame_user_id);
		}
	}
}
