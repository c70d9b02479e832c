/*
 * Parses shop details from XML in the same pattern as ShopCategory, but on 'shops' elements. Each
 * 'shops' start element appends a new ShopInfo, and each following attribute value fills the last
 * appended entry. Beside the common contact fields it keeps a category id as text, a shop type, a
 * member code and a shop code. copyLastShop moves the last parsed entry's fields onto this
 * instance so they can be read through its own getters, and reverseShops flips the list order;
 * both act on the list that parsing built.
 */
package jp.gartador.printemps.data;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.printemps.xml.XmlElementHandler;

public class ShopInfo extends XmlElementHandler { // ショップ情報

    private String dataName = "ShopInfoData";
    private boolean enabled = false;
    private int shopId = 0;

    private String shopName = "";
    private String shopExplain = "";
    private String shopZip = "";
    private String shopAddress="";
    private String shopTel="";
    private String shopOpenHours="";
    private String shopHoliday="";
    private String shopUrl="";
    private String shopEmail="";
    private String shopLineId="";
    private String shopTwitterUrl="";
    private String shopFacebookUrl="";
    private String shopBlogUrl="";
    private String shopImageId="";
    private String topImageLink="";
    private float latitude = 0.0f;
    private float longitude = 0.0f;
    private String currentTag;
    /**
     * Kept as raw text with no number parsing, so unlike the id and coordinates it cannot throw on
     * odd input.
     */
    private String categoryId="";
    private JSONObject shopExtension = null;
    private String shopType = "";       // "3" ポイントカード, "2" 会員カード
    private String memberCode = "";     // 会員バーコードの前半
    private String shopCode = "";       // バーコードに付ける店舗コード


    /**
     * Parsed entries in document order; getShops returns this same list.
     */
    private ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();

    public void clearShops(){
        if (shops != null && shops.size() !=0){
            shops.clear();
        }

        // Replacing the list after clearing it empties any list a caller obtained earlier, and
        // that list is no longer the one parsing fills.
        shops = new ArrayList<ShopInfo>();
    }

    @Override
    protected void onStartElement(String name) {
        // The plural tag 'shops' opens each single entry here.
        if (name.equals("shops")) {
            shops.add(new ShopInfo());
        }
    }
    @Override
    protected void onElementValue(String name, String attr, String value) {
        currentTag = name;
        if (name.equals("shops")) {
            // Values that arrive before any start element are dropped.
            if (shops.size() <= 0) {
                return;
            }
            ShopInfo shop = shops.get(shops.size() - 1);

            if (attr.equals("id")) {
                // Integer.valueOf and Float.valueOf throw NumberFormatException on non-numeric
                // text, and nothing in this method catches it.
                shop.shopId = Integer.valueOf(value);
            } else if (attr.equals("shop_name")) {
                shop.shopName = value;
            } else if (attr.equals("shop_url")) {
                shop.shopUrl = value;
            }else if (attr.equals("shop_zip")) {
                shop.shopZip = value;
            }else if (attr.equals("shop_email")) {
                shop.shopEmail = value;
            }else if (attr.equals("shop_address")) {
                shop.shopAddress = value;
            }else if (attr.equals("shop_tel")) {
                shop.shopTel = value;
            }else if (attr.equals("shop_open_hours")) {
                shop.shopOpenHours = value;
            }else if (attr.equals("shop_holiday")) {
                shop.shopHoliday = value;
            }else if (attr.equals("shop_blog_url")) {
                shop.shopBlogUrl = value;
            }else if (attr.equals("shop_line_id")) {
                shop.shopLineId = value;
            }else if (attr.equals("shop_twitter_url")) {
                shop.shopTwitterUrl = value;
            }else if (attr.equals("shop_facebook_url")) {
                shop.shopFacebookUrl = value;
            }else if (attr.equals("shop_explain")) {
                shop.shopExplain = value;
            }else if (attr.equals("latitude")) {
                shop.latitude = Float.valueOf(value);
            }else if (attr.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            }else if (attr.equals("image_id")) {
                // This value comes from the 'image_id' attribute, not 'shop_image_id'.
                shop.shopImageId = value;
            }else if (attr.equals("top_image_link")) {
                shop.topImageLink = value;
            }else if (attr.equals("category_id")) {
                shop.categoryId = value;
            }else if (attr.equals("shop_type")) {
                shop.shopType = value;
            }else if (attr.equals("member_code")) {
                shop.memberCode = value;
            }else if (attr.equals("shop_code")) {
                shop.shopCode = value;
            }else if (attr.equals("shop_extension")&&value!=null&&value.length()>0) {
                try {
                    shop.shopExtension = new JSONObject(value);
                } catch (JSONException e) {
                }
            }
        }
    }

    @Override
    protected void onEndElement(String tag) {

    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty. Copies every field except
     * categoryId and shopExtension, so those two keep this instance's own values, which parsing
     * never sets.
     */
    public void copyLastShop(){
        ShopInfo shop = shops.get(shops.size() - 1);
        this.shopId = shop.shopId;
        this.shopName = shop.shopName;
        this.shopExplain = shop.shopExplain;
        this.shopZip = shop.shopZip;
        this.shopAddress=shop.shopAddress;
        this.shopTel=shop.shopTel;

        this.shopOpenHours=shop.shopOpenHours;
        this.shopHoliday=shop.shopHoliday;
        this.shopUrl=shop.shopUrl;
        this.shopEmail=shop.shopEmail;
        this.shopLineId=shop.shopLineId;

        this.shopTwitterUrl=shop.shopTwitterUrl;
        this.shopFacebookUrl=shop.shopFacebookUrl;
        this.shopBlogUrl=shop.shopBlogUrl;
        this.shopImageId=shop.shopImageId;
        this.topImageLink=shop.topImageLink;
        this.latitude = shop.latitude;
        this.longitude = shop.longitude;
        this.shopType = shop.shopType;
        this.memberCode = shop.memberCode;
        this.shopCode = shop.shopCode;
    }

    /**
     * A list with fewer than two entries is already in its reversed order.
     */
    public void reverseShops(){
        if (shops.size() < 2) {
            return;
        }
        // reverse the order of shops
        ArrayList<ShopInfo> reversed = new ArrayList<>();
        // Walks backward from the end, so [A, B, C] becomes [C, B, A].
        ListIterator li= shops.listIterator(shops.size());
        while(li.hasPrevious())
        {
            reversed.add((ShopInfo) li.previous());
        }

        // The old list is cleared before it is replaced, so a list obtained earlier from getShops
        // ends up empty rather than reversed.
        shops.clear();
        shops = reversed;
    }


    public int getShopId() {
        return shopId;
    }
    public String getShopName() {
        return shopName;
    }
    public String getShopExplain() {
        return shopExplain;
    }
    public String getShopZip() {
        return shopZip;
    }
    public String getShopAddress() {
        return shopAddress;
    }
    public String getShopTel() {
        return shopTel;
    }
    public String getShopOpenHours() {
        return shopOpenHours;
    }
    public String getShopHoliday() {
        return shopHoliday;
    }
    public String getShopUrl() {
        return shopUrl;
    }
    public String getShopEmail() {
        return shopEmail;
    }
    public String getShopLineId() {
        return shopLineId;
    }
    public String getShopTwitterUrl() {
        return shopTwitterUrl;
    }
    public String getShopFacebookUrl() {
        return shopFacebookUrl;
    }
    public String getShopBlogUrl() {
        return shopBlogUrl;
    }
    public String getShopImageId() {
        return shopImageId;
    }
    public String getTopImageLink() {
        return topImageLink;
    }
    public float getLatitude() {
        return latitude;
    }
    public float getLongitude() {
        return longitude;
    }
    /**
     * Returns the live list; a later reverseShops or clearShops swaps it for a new one.
     */
    public ArrayList<ShopInfo> getShops() {
        return shops;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getShopType() {
        return shopType;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public String getShopCode() {
        return shopCode;
    }
}
