/*
 * A serializable holder for one shop's listing data, filled and read only through setters and
 * getters, with no parsing or checks. It also carries a nested list of further ShopItem entries
 * and a current page number.
 */
package jp.gartador.printemps.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ShopItem implements Serializable {
	/**
	 * Every scalar field starts at 0 or an empty string, so an item read before its setters run
	 * returns those defaults rather than null. The nested list is the one exception.
	 */
	private int ID = 0;
	private String SHOP_NAME = "";
	private String ADDRESS = "";
	private float LATITUDE = 0.0f;
	private float LONGITUDE = 0.0f;
	private String COMPANY_NAME = "";
	private String ID_CATEGORY = "";
	private String TEXT_EXPLAIN = "";
	private String URL = "";
	private String PHONE_NUMBER = "";
	private String WORK_TIME = "";
	private String DAY_OFF  = "";
	private String IMAGE1  = "";
	private String IMAGE2 = "";
	private String IMAGE3 = "";
	private String IMAGE4 = "";
	private String APP_ICON = "";
	private int APP_ID  = 0;
	private String SHOP_CODE = "";
	private String KEYWORD = "";
	private String DEMO_APP = "";
	/**
	 * Stays null until clearShopList is first called, so getShopDataOmise2List returns null before
	 * then.
	 */
	private ArrayList<ShopItem> SHOP_DATA_OMISE_2_LIST = null;
	/**
	 * Written and read only through setCurrentPage and getCurrentPage; it starts at 0.
	 */
	private int currentPage = 0;
	private int nextPage = 0;

	/**
	 * A non-empty list is emptied in place and stays the same object that earlier callers hold. A
	 * null or already empty list is replaced by a new one. After this call the list is never null.
	 */
	public void clearShopList(){
		if (SHOP_DATA_OMISE_2_LIST !=null && SHOP_DATA_OMISE_2_LIST.size() >0){
			SHOP_DATA_OMISE_2_LIST.clear();
		}else {
			SHOP_DATA_OMISE_2_LIST = new ArrayList<ShopItem>();
		}
	}

	public void setLatitude(float latiTemp) {
		LATITUDE = latiTemp;
	}

	public void setId(int ID) {
		this.ID = ID;
	}

	public void setShopName(String SHOP_NAME) {
		this.SHOP_NAME = SHOP_NAME;
	}

	public int getId() {
		return this.ID;
	}

	public void setLongitude(float longitudeTemp)  {
		this.LONGITUDE = longitudeTemp;
	}

	public void setAppId(int APP_ID) {
		this.APP_ID = APP_ID;
	}

	public void setAddress(String ADDRESS) {
		this.ADDRESS = ADDRESS;
	}

	public String getShopName() {
		return this.SHOP_NAME;
	}

	public void setCurrentPage(int pageTemp) {
		currentPage = pageTemp;
	}

	public void setCompanyName(String COMPANY_NAME) {
		this.COMPANY_NAME = COMPANY_NAME;
	}

	public String getAddress() {
		return this.ADDRESS;
	}

	public void setIdCategory(String ID_CATEGORY) {
		this.ID_CATEGORY = ID_CATEGORY;
	}

	public float getLatitude() {
		return this.LATITUDE;
	}
	public void setTextExplain(String TEXT_EXPLAIN) {
		this.TEXT_EXPLAIN = TEXT_EXPLAIN;
	}


	public float getLongitude() {
		return this.LONGITUDE;
	}

	public void setUrl(String URL) {
		this.URL = URL;
	}

	public String getCompanyName() {
		return this.COMPANY_NAME;
	}

	public void setPhoneNumber(String PHONE_NUMBER) {
		this.PHONE_NUMBER = PHONE_NUMBER;
	}

	public String getIdCategory() {
		return this.ID_CATEGORY;
	}
	public void setWorkTime(String WORK_TIME) {
		this.WORK_TIME = WORK_TIME;
	}

	public String getTextExplain() {
		return this.TEXT_EXPLAIN;
	}

	public void setDayOff(String DAY_OFF) {
		this.DAY_OFF = DAY_OFF;
	}

	public String getUrl() {
		return this.URL;
	}
	public void setImage1(String IMAGE1) {
		this.IMAGE1 = IMAGE1;
	}

	public String getPhoneNumber() {
		return this.PHONE_NUMBER;
	}

	public void setImage2(String IMAGE2) {
		this.IMAGE2 = IMAGE2;
	}


	public String getWorkTime() {
		return this.WORK_TIME;
	}

	public void setImage3(String IMAGE3) {
		this.IMAGE3 = IMAGE3;
	}

	public String getDayOff() {
		return this.DAY_OFF;
	}
	public void setImage4(String IMAGE4) {
		this.IMAGE4 = IMAGE4;
	}

	public String getImage1() {
		return this.IMAGE1;
	}
	public void setAppIcon(String APP_ICON) {
		this.APP_ICON = APP_ICON;
	}


	public String getImage2() {
		return this.IMAGE2;
	}
	public void setShopCode(String SHOP_CODE) {
		this.SHOP_CODE = SHOP_CODE;
	}


	public String getImage3() {
		return this.IMAGE3;
	}
	public void setKeyword(String KEYWORD) {
		this.KEYWORD = KEYWORD;
	}

	public String getImage4() {
		return this.IMAGE4;
	}
	public void setDemoApp(String DEMO_APP) {
		this.DEMO_APP = DEMO_APP;
	}

	public String getAppIcon() {
		return this.APP_ICON;
	}

	public int getAppId() {
		return this.APP_ID;
	}

	public String getShopCode() {
		return this.SHOP_CODE;
	}

	public String getKeyword() {
		return this.KEYWORD;
	}
	public String getDemoApp() {
		return this.DEMO_APP;
	}

	/**
	 * Returns the live list, or null if clearShopList has not run yet. No add method exists here,
	 * so entries can only be added through this reference.
	 */
	public ArrayList<ShopItem> getShopDataOmise2List(){
		return  SHOP_DATA_OMISE_2_LIST;
	}

	public int getCurrentPage() {
		return currentPage;
	}
}
