/*
 * Builds a menu tree from XML. 'root' elements define groups with an id, a name, a sort order and
 * an optional image id, and 'menu' elements become MenuItem entries. Menus go into lists keyed by
 * the current root's name, so a root's name attribute must arrive before its menus start.
 * onEndElement closes each root by recording its sort order and name against its id, then resets
 * the current-root state. Callers read groups by their position in rootIds through getRootName and
 * getMenus; sortRoots fills a separate sorted map, and clear resets everything before a new parse.
 */
package jp.gartador.printemps.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.gartador.printemps.xml.XmlElementHandler;

public class ShopMenuList extends XmlElementHandler {

    private String dataName = "ShopMenuDataList";
    /**
     * Root ids in document order, appended as each id attribute arrives; getRootName and getMenus
     * index into this list.
     */
    private ArrayList<Integer> rootIds = new ArrayList<Integer>();
    /**
     * Root image ids in arrival order, kept apart from rootIds, so the two lists line up only when
     * every root carries an image id.
     */
    private ArrayList<Integer> imageIds = new ArrayList<Integer>();
    private HashMap<Integer,Integer> rootSortOrders = new HashMap<Integer,Integer>();
    /**
     * Filled only by sortRoots; clear replaces it with an empty map.
     */
    private TreeMap<Integer,Integer> sortedOrders = new TreeMap<Integer,Integer>();
    private HashMap<Integer,String> rootNames = new HashMap<Integer,String>();
    /**
     * Keyed by root name rather than id, so getMenus has to go from id to name to list.
     */
    private HashMap<String,ArrayList<MenuItem>> menusByRoot = new HashMap<String,ArrayList<MenuItem>>();
    /**
     * -1 means no root id has been read for the open root; onEndElement then records nothing.
     */
    private int currentRootId = -1;
    private int currentSortOrder = -1;
    private String currentRootName = null;

    /**
     * Each map and list is emptied before being replaced, so collections obtained earlier, such as
     * from getRootIds or getMenus, are emptied too.
     */
    public void clear() {

        if (this.menusByRoot!=null) {
            ArrayList<MenuItem> list = null;
            Iterator<String> it = this.menusByRoot.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();

                list = this.menusByRoot.get(key);
                if (list!=null&&list.size()!=0) {
                    list.clear();
                }
            }

            this.menusByRoot.clear();
            this.menusByRoot = null;
        }
        this.menusByRoot = new HashMap<String,ArrayList<MenuItem>>();

        if (this.rootSortOrders!=null) {
            this.rootSortOrders.clear();
            this.rootSortOrders = null;
        }
        this.rootSortOrders = new HashMap<Integer,Integer>();

        if (this.sortedOrders!=null) {
            this.sortedOrders.clear();
            this.sortedOrders = null;
        }
        this.sortedOrders = new TreeMap<Integer,Integer>();

        if (this.rootNames!=null) {
            this.rootNames.clear();
            this.rootNames = null;
        }
        this.rootNames = new HashMap<Integer,String>();


        if (this.rootIds!=null) {
            this.rootIds.clear();
            this.rootIds = null;
        }
        this.rootIds = new ArrayList<Integer>();

        if (this.imageIds!=null) {
            this.imageIds.clear();
            this.imageIds = null;
        }
        this.imageIds = new ArrayList<Integer>();
    }

    @Override
    protected void onStartElement(String name) {
        if (name.equals("menu")) {
            // A menu that opens before any root name, or under a name not yet seen, gets a new
            // list under that key. The key may be null, which HashMap accepts.
            if (menusByRoot.containsKey(currentRootName)==false) {
                menusByRoot.put(currentRootName,new ArrayList<MenuItem>());
            }
            menusByRoot.get(currentRootName).add(new MenuItem());
        }
    }

    @Override
    protected void onElementValue(String name, String attr, String value) {

        // Any exception aborts only the current value and leaves earlier fields set. Examples are
        // a non-numeric id, or a menu value with no list stored for the current root name.
        try {
            if(name.equals("root")) {
                if(attr.equals("id")) {
                    this.currentRootId = Integer.valueOf(value);
                    this.rootIds.add(this.currentRootId);
                } else if(attr.equals("name")) {
                    this.currentRootName = value;
                    if(this.menusByRoot==null) {
                        this.menusByRoot = new HashMap<String,ArrayList<MenuItem>>();
                    }
                    // Unconditionally replaces any list already stored under this name. Menus
                    // gathered before the name arrived, or under an earlier root with the same
                    // name, are dropped.
                    menusByRoot.put(currentRootName,new ArrayList<MenuItem>());
                } else if(attr.equals("sort_order")) {
                    this.currentSortOrder = Integer.valueOf(value);
                } else if(attr.equals("image_id")) {
                    this.imageIds.add(Integer.valueOf(value));
                }
            }

            else if(name.equals("menu")) {
                ArrayList<MenuItem> list = this.menusByRoot.get(this.currentRootName);

                // Values for a menu are ignored when no MenuItem has been added to the current
                // root's list.
                if (list.size()==0)
                    return;

                MenuItem c_menu = list.get(list.size()-1);
                if(attr.equals("id")) {
                    c_menu.id = Integer.valueOf(value);
                } else if(attr.equals("image_id")) {
                    c_menu.imageId = Integer.valueOf(value);
                } else if(attr.equals("content")) {
                    c_menu.content = value;
                } else if(attr.equals("sub_comment")) {
                    c_menu.subComment = value;
                } else if(attr.equals("detail_image_id")) {
                    // Any of the four detail attributes sets hasDetail, even when its value is
                    // empty text.
                    c_menu.detailImageId = Integer.valueOf(value);
                    c_menu.hasDetail = true;
                } else if(attr.equals("detail_title")) {
                    c_menu.detailTitle = value;
                    c_menu.hasDetail = true;
                } else if(attr.equals("detail_content")) {
                    c_menu.detailContent = value;
                    c_menu.hasDetail = true;
                } else if(attr.equals("detail_sub_comment")) {
                    c_menu.detailSubComment = value;
                    c_menu.hasDetail = true;
                } else if(attr.equals("sort_order")) {
                    c_menu.sortOrder = value;
                } else if(attr.equals("delete_flag")) {
                    // Only "0" means not deleted; any other value, including an empty string, sets
                    // the flag.
                    c_menu.deleteFlag = (value.equals("0") ? false : true);
                } else if(attr.equals("target")) {
                    c_menu.target = value;
                }else if(attr.equals("target_url")) {
                    c_menu.targetUrl = value;
                } else if(attr.equals("phone_numbers")) {
                    c_menu.phoneNumbers = value;
                } else if(attr.equals("shop_names")) {
                    c_menu.shopNames = value;
                }
            }
        } catch(Exception e) {
            return;
        }
    }

    @Override
    protected void onEndElement(String name) {
        if(name.equals("root")) {
            // A root with no parsed id records no sort order or name, but its menus stay in
            // menusByRoot under its name.
            if (this.currentRootId==-1) {
                this.currentSortOrder = -1;
                this.currentRootName= null;
                return;
            }

            // A root that had no sort_order attribute is stored with sort order -1.
            rootSortOrders.put(this.currentRootId,this.currentSortOrder);
            rootNames.put(this.currentRootId,this.currentRootName);
            this.currentRootId=-1;
            this.currentSortOrder = -1;
            this.currentRootName= null;
        }
    }

    // orders root ids by their sort order
    public void sortRoots() {
        // The comparator reads each id's order from rootSortOrders, so every key put into
        // sortedOrders must exist there; putAll from that same map ensures this. Example: orders
        // {5:2, 9:1} iterate as 9, then 5.
        SortOrderComparator comparator = new SortOrderComparator(this.rootSortOrders);
        this.sortedOrders = new TreeMap<Integer,Integer>(comparator);
        sortedOrders.putAll(rootSortOrders);
    }

    private class SortOrderComparator implements Comparator {

        Map<Integer,Integer> values = null;
        public  SortOrderComparator(Map<Integer,Integer>values){
            this.values = values;
        }

        public int compareSortOrder(Integer o1,Integer o2) {
            // Unboxing throws NullPointerException for an id that is missing from the map.
            int valueFirst  = values.get(o1);
            int valueSecond = values.get(o2);

            if ( valueFirst >= valueSecond )
                return  1;
            return -1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareSortOrder ((Integer) o1, (Integer) o2);
        }
    }

    public String getRootName(int index) {
        // An index at or past the end gives an empty string. A valid index whose root has no
        // recorded name gives null, and a negative index throws.
        if (this.rootIds.size() <= index)
            return "";

        Integer rootID = this.rootIds.get(index);
        return rootNames.get(rootID);
    }

    public ArrayList<Integer> getRootIds() {
        return rootIds;
    }
    public ArrayList<MenuItem> getMenus(int index) {
        // An out-of-range index gives a new empty list. Otherwise this returns the stored list
        // itself, or null when no list exists under that root's name.
        if (this.rootIds.size() <= index)
            return new ArrayList<MenuItem>();

        Integer rootID = this.rootIds.get(index);
        String rootName = rootNames.get(rootID);
        return menusByRoot.get(rootName);
    }

    public ArrayList<Integer> getImageIds() {
        return imageIds;
    }

    /**
     * An inner, non-static class, so each item is bound to the ShopMenuList that created it. Its
     * fields are set only by onElementValue.
     */
    public class MenuItem {
        private int id = -1;
        private int imageId = 0;
        private String content = "";
        private String subComment = "";
        private boolean hasDetail = false;
        /**
         * Has no initializer, so it stays 0 until a detail_image_id value arrives.
         */
        private int detailImageId;
        private String sortOrder;
        private boolean deleteFlag;
        private String target = "";
        private String targetUrl = "";
        private String phoneNumbers = "";
        private String shopNames = "";

        private String detailTitle = "";
        private String detailContent = "";
        private String detailSubComment = "";

        public int getId() { return id; }
        public int getImageId() { return imageId; }
        public String getContent() { return content; }
        public String getSubComment() { return subComment; }
        public boolean hasDetail() { return hasDetail; }
        public int getDetailImageId() { return detailImageId; }
        public String getDetailTitle() { return detailTitle; }
        public String getDetailContent() { return detailContent; }
        public String getDetailSubComment() { return detailSubComment; }
        public String getTarget() { return target; }
        public String getTargetUrl() { return targetUrl; }
        public String getPhoneNumbers() { return phoneNumbers; }
        public String getShopNames() { return shopNames; }

    }

}
