// Part of the stand-in for the app's own server, which can't be had: the shop requests, on the data in data.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/** The shop requests: the shop list, a user's favourite shops, adding and removing a favourite. */
class ShopRoutes implements StubServer.Routes {

    @Override
    public byte[] answer(StubServer server, String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/shops":
                return StubServer.xmlList("shop_list", "shop", server.data.getJSONArray("shops"));
            case "/api/favorites":
                return StubServer.xmlList("favorites", "favorite", favorites(server, server.find("users", "device_id", p.get("device_id"))));
            case "/api/favorite/change":
                return change(server, p);
            default:
                return null;
        }
    }

    /** The favourites of a user in the order they were added (none for an unknown device). */
    private static JSONArray favorites(StubServer server, JSONObject user) throws Exception {
        JSONArray mine = new JSONArray();
        if (user != null) {
            for (JSONObject favorite : server.all("favorites", "user_id", user.getString("id"))) {
                mine.put(new JSONObject().put("shop_id", favorite.getString("shop_id")));
            }
        }
        return mine;
    }

    /** Adds (regist=1) or removes (regist=0) a known shop as a favourite of the device's user. */
    private static byte[] change(StubServer server, Map<String, String> p) throws Exception {
        JSONObject user = server.find("users", "device_id", p.get("device_id"));
        String shopId = p.get("shop_id");
        if (user == null || server.find("shops", "id", shopId) == null) {
            return null;
        }
        JSONArray all = server.data.getJSONArray("favorites");
        int found = server.indexOf("favorites", "user_id", user.getString("id"), "shop_id", shopId);
        boolean regist = "1".equals(p.get("regist"));
        if (regist && found < 0) {
            all.put(new JSONObject().put("user_id", user.getString("id")).put("shop_id", shopId));
        } else if (!regist && found >= 0) {
            all.remove(found);
        }
        return StubServer.xml("favorite", new JSONObject().put("shop_id", shopId).put("regist", regist ? "1" : "0"));
    }
}
