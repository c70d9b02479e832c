// Part of the stand-in for the app's own server, which can't be had: the registered-shop requests (a shop's details, the
// user's registered shops and Wagamachi shops, registering a shop and removing a registration). Shops are in data.json
// "omise_shops" (Wagamachi ones marked "wagamachi"), the users' registrations with their member numbers in
// "registered_shops".
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

class RegisteredShopRoutes implements StubServer.Routes {

    @Override
    public byte[] answer(StubServer server, String path, Map<String, String> p) throws Exception {
        JSONObject user = server.find("users", "device_id", p.get("device_id"));
        if (user == null) {
            return null;
        }
        String userId = user.getString("id");
        switch (path) {
            case "/api/shops/details":
                return details(server, userId, p.get("shop_code"));
            case "/api/shops/registered":
                return registered(server, userId, false);
            case "/api/wagamachi/registered":
                return registered(server, userId, true);
            case "/api/shops/register":
                return register(server, userId, p.get("shop_id"), p.get("shop_code"));
            case "/api/shops/remove":
                return remove(server, userId, p.get("shop_code"), p.get("app_id"), false);
            case "/api/wagamachi/remove":
                return remove(server, userId, p.get("shop_code"), p.get("app_id"), true);
            default:
                return null;
        }
    }

    /** The shop, with the user's member number when the user has registered it. */
    private static byte[] details(StubServer server, String userId, String shopCode) throws Exception {
        JSONObject shop = server.find("omise_shops", "shop_code", shopCode);
        return shop == null ? null
                : StubServer.xml("shop", withNumber(shop, server.find("registered_shops", "user_id", userId, "shop_code", shopCode)));
    }

    /** The user's registered shops (or Wagamachi shops) in the order of registration, each with its member number. */
    private static byte[] registered(StubServer server, String userId, boolean wagamachi) throws Exception {
        JSONArray shops = new JSONArray();
        for (JSONObject registration : server.all("registered_shops", "user_id", userId)) {
            JSONObject shop = server.find("omise_shops", "shop_code", registration.getString("shop_code"));
            if (shop.optBoolean("wagamachi") == wagamachi) {
                shops.put(withNumber(shop, registration));
            }
        }
        return StubServer.xmlList("shops", wagamachi ? "wagamachi_shop" : "shop", shops);
    }

    /**
     * Registers the shop (its id and code must agree) for the user, once. The member number is the user's number for
     * the shop's app, or a new one when the user has no shop of that app yet.
     */
    private static byte[] register(StubServer server, String userId, String shopId, String shopCode) throws Exception {
        JSONObject shop = server.find("omise_shops", "shop_code", shopCode);
        if (shop == null || !shop.getString("id").equals(shopId)) {
            return null;
        }
        JSONObject registration = server.find("registered_shops", "user_id", userId, "shop_code", shopCode);
        if (registration == null) {
            String number = null;
            for (JSONObject other : server.all("registered_shops", "user_id", userId)) {
                if (server.find("omise_shops", "shop_code", other.getString("shop_code")).getInt("app_id") == shop.getInt("app_id")) {
                    number = other.getString("member_number");
                }
            }
            registration = new JSONObject().put("user_id", userId).put("shop_code", shopCode).put("member_number",
                    number != null ? number : String.format("%07d", server.next("registered_shops", "member_number")));
            server.data.getJSONArray("registered_shops").put(registration);
        }
        return StubServer.xml("registration", registration);
    }

    /** Removes the user's registration of the shop, when the shop is of that app and of that kind. */
    private static byte[] remove(StubServer server, String userId, String shopCode, String appId, boolean wagamachi) throws Exception {
        JSONObject shop = server.find("omise_shops", "shop_code", shopCode);
        int found = server.indexOf("registered_shops", "user_id", userId, "shop_code", shopCode);
        if (found < 0 || !shop.getString("app_id").equals(appId) || shop.optBoolean("wagamachi") != wagamachi) {
            return null;
        }
        JSONArray registrations = server.data.getJSONArray("registered_shops");
        JSONObject registration = registrations.getJSONObject(found);
        registrations.remove(found);
        return StubServer.xml("registration", registration);
    }

    /** A copy of the shop's fields for the app, with the member number of the registration, if any. */
    private static JSONObject withNumber(JSONObject shop, JSONObject registration) throws Exception {
        JSONObject copy = new JSONObject(shop.toString());
        copy.remove("wagamachi");
        if (registration != null) {
            copy.put("member_number", registration.getString("member_number"));
        }
        return copy;
    }
}
