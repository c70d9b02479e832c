/*
 * Holds one shop's fields and, on the instance used as the parse handler, a list of child shops
 * built from XML callbacks. Each 'shop' start element appends a fresh ShopCategory to the list,
 * and each later attribute value of a 'shop' element is written into the most recently appended
 * shop, so values must arrive after their start element. After parsing, a caller can set each
 * child's distance and sort the list nearest first with sortShopsByDistance. Shops are looked up
 * by id, and getShopExtensionValue reads a key from a shop's optional JSON extension. clearShops
 * resets the list before another parse.
 */
package jp.gartador.printemps.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.printemps.xml.XmlElementHandler;

public class ShopCategory extends XmlElementHandler{ // ショップ情報

    private String dataName = "ShopCategoryData";
    private boolean enabled = false;
    private int shopId = 0;
    private String shopName = "";
    private int categoryId = 0;
    private int prefectureId = 0;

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
    /**
     * Parsing never fills this; only setDistance writes it. Shops that were never given a distance
     * all compare at 0.0 when sorted, so they fall back to id order.
     */
    private double distance = 0.0;
    private boolean firstShopFlag = false;
    private String shopReservationUrl="";
    private boolean reservationFlag;

    /**
     * Stays null unless a non-empty shop_extension value parses as a JSON object; a parse error
     * also leaves it null.
     */
    private JSONObject shopExtension = null;

    public JSONObject getShopExtension() {
        return shopExtension;
    }
    /**
     * Returns null when the shop is not in the list, when it has no extension, when the key is
     * absent or JSON null, or when getString fails.
     */
    public String getShopExtensionValue(int shop_id,String key_name) {
        // The id may belong to this instance or to a child, because findShopById checks both.
        ShopCategory shop = findShopById(shop_id);
        // This local shadows the field, so the extension read from here on is the found shop's,
        // not this instance's.
        JSONObject shopExtension = shop == null ? null : shop.getShopExtension();
        String value = null;
        if(shopExtension!=null&&!shopExtension.isNull(key_name)){
            try {
                value = shopExtension.getString(key_name);
            } catch (JSONException e) {
            }
        }
        return value;
    }

    /**
     * Checks this instance first, then scans the children in list order and returns the first
     * match, so with duplicate ids the earliest entry wins. The handler's own shopId is never set
     * by parsing and stays 0, so looking up 0 returns the handler itself.
     */
    public ShopCategory findShopById(int shop_id){
        if (this.shopId ==shop_id) {
            return this;
        }
        for (ShopCategory shop : shops) {
            if (shop.getShopId() == shop_id) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Child shops are kept in document order until sorted. getShops hands out this same list, not
     * a copy.
     */
    private ArrayList<ShopCategory> shops = new ArrayList<ShopCategory>();

    public void clearShops(){
        if (shops != null && shops.size() !=0){
            shops.clear();
        }

        // Clearing and then replacing the list means a list obtained earlier from getShops is
        // emptied and is no longer the one this object fills.
        shops = new ArrayList<ShopCategory>();
    }

    public void setDistance(double distanceTem){
        this.distance = distanceTem;
    }

    @Override
    protected void onStartElement(String name) {
        // Only a 'shop' element creates an entry. The handler's own fields are never filled, so
        // all parsed shop data lives in the child list.
        if (name.equals("shop")) {
            shops.add(new ShopCategory());
        }
    }
    @Override
    protected void onElementValue(String name, String attr, String value) {
        if (name.equals("shop")) {
            // Values that arrive before any shop start element are dropped.
            if (shops.size() <= 0) {
                return;
            }

            ShopCategory shop = shops.get(shops.size() - 1);
            if (attr.equals("id")) {
                // Integer.valueOf throws NumberFormatException on non-numeric text, and nothing in
                // this method catches it; the same holds for the other numeric attributes.
                shop.shopId = Integer.valueOf(value);
            } else if (attr.equals("shop_name")) {
                shop.shopName = value;
            } else if (attr.equals("category_id")) {
                shop.categoryId = Integer.valueOf(value);
            } else if (attr.equals("prefecture_id")) {
                shop.prefectureId = Integer.valueOf(value);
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

            }else if (attr.equals("shop_image_id")) {
                shop.shopImageId = value;
            }else if (attr.equals("top_image_link")) {
                shop.topImageLink = value;
                if(!shop.topImageLink.contains("http")) {
                    shop.topImageLink = "https://"+value;
                }
            }else if (attr.equals("first_shop_flag")) {
                // Only the exact string "1" gives true; "0", "true" or an empty string all give
                // false.
                shop.firstShopFlag = value.equals("1")?true:false;
            }else if (attr.equals("shop_reservation_url")) {
                shop.shopReservationUrl = value;
            }else if (attr.equals("shop_reservation_flag")) {
                shop.reservationFlag = value.equals("1")?true:false;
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
     * A list of zero or one shop is left alone. Sorting reorders the shared list in place, so
     * holders of getShops see the new order.
     */
    public void sortShopsByDistance(){
        if (shops.size() >1){
            ShopCategoryComparator comparator= new ShopCategoryComparator(shops);
            Collections.sort(shops,comparator);
        }
    }
	// orders by distance ascending, equal distances by shop id descending
	class ShopCategoryComparator implements Comparator {

		ArrayList<ShopCategory> shopList;
		public  ShopCategoryComparator(ArrayList<ShopCategory> shopA){
			this.shopList = shopA;
		}

		/**
		 * Example: distances 1.2 and 0.5 give 1, so the 0.5 shop sorts first. Two shops at 0.0
		 * with ids 3 and 7 give 7 - 3 = 4, so id 7 sorts before id 3.
		 */
		public  int compareShops(ShopCategory sortedElm1,ShopCategory  sortedElm2){
			int result;
			int compareResult;
			if (sortedElm1.distance == sortedElm2.distance){
				compareResult = sortedElm2.shopId - sortedElm1.shopId;
			}else if (sortedElm1.distance -sortedElm2.distance >0){
				compareResult = 1;
			} else {
				compareResult = -1;
			}
			result = compareResult;
			return result;
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			// This is a raw Comparator, so any element that is not a ShopCategory throws
			// ClassCastException here.
			return compareShops ((ShopCategory) obj1, (ShopCategory) obj2);

		}
	}

    public int getShopId() {
        return shopId;
    }
    public String getShopName() {
        return shopName;
    }
    public int getCategoryId() {
        return categoryId;
    }
    public int getPrefectureId() {
        return prefectureId;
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
    public boolean isFirstShopFlag() {
        return firstShopFlag;
    }
    public String getShopReservationUrl() {
        return shopReservationUrl;
    }
    public boolean isReservationFlag() {
        return reservationFlag;
    }

    public float getLongitude() {
        return longitude;
    }
    public double getDistance() {
        return distance;
    }
    /**
     * Returns the live list, which later sorts and clears change.
     */
    public ArrayList<ShopCategory> getShops() {
        return shops;
    }
}
