// Part of the stand-in for the app's own server, which can't be had: the card part's requests (the app's own shop, the
// point and members cards, the member cards and their names, the cart-plus login and the member icons).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

class CardRoutes implements StubServer.Routes {

    @Override
    public byte[] answer(StubServer server, String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/shop":
                return StubServer.xml("shops", server.find("stores", "store_key", p.get("store_key")));
            case "/api/point_card":
                return card(server, "point_cards", p.get("device_id"));
            case "/api/members_card":
                return card(server, "members_cards", p.get("device_id"));
            case "/api/memberships":
                return memberships(server, server.find("users", "device_id", p.get("device_id")));
            case "/api/memberships/name": {
                JSONObject user = server.find("users", "device_id", p.get("device_id"));
                JSONObject membership = user == null ? null
                        : server.find("memberships", "user_id", user.getString("id"), "member_id", p.get("member_id"));
                if (membership == null) {
                    return null;
                }
                membership.put("name", p.get("name"));
                return memberships(server, user);
            }
            case "/api/user/name": {
                JSONObject user = server.find("users", "device_id", p.get("device_id"));
                return user == null ? null : StubServer.xml("user", user.put("user_name", p.get("NAME")));
            }
            case "/api/cart_plus/login": {
                JSONObject account = server.find("cart_plus_accounts", "mail_address", p.get("mail_address"));
                boolean ok = account != null && account.getString("password").equals(p.get("name_kana"));
                JSONObject answer = new JSONObject().put("status_code", ok ? "200" : "401");
                return StubServer.xml("cart_plus", ok ? answer.put("cart_plus_id", account.getString("cart_plus_id")) : answer);
            }
            default:
                if (path.startsWith("/api/icon/id/")) {
                    JSONObject user = server.find("users", "id", path.substring("/api/icon/id/".length()));
                    return user == null ? null : server.image(user.optString("icon_image"));
                }
                return null;
        }
    }

    /** The card of the device's user, or status 404 when the user has none. */
    private static byte[] card(StubServer server, String array, String deviceId) throws Exception {
        JSONObject user = server.find("users", "device_id", deviceId);
        JSONObject card = user == null ? null : server.find(array, "user_id", user.getString("id"));
        JSONObject answer = new JSONObject().put("status_code", card == null ? "404" : "200");
        if (card != null) {
            for (Iterator<String> keys = card.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("user_id")) {
                    answer.put(key, card.get(key));
                }
            }
        }
        return StubServer.xml("point_card", answer);
    }

    /** The user's own card first, then the user's other member cards. */
    private static byte[] memberships(StubServer server, JSONObject user) throws Exception {
        if (user == null) {
            return null;
        }
        JSONArray list = new JSONArray().put(new JSONObject().put("name", user.optString("user_name"))
                .put("number", String.valueOf(user.getInt("member_number"))).put("member_id", user.getString("id"))
                .put("shop_id", "").put("app_name", ""));
        for (JSONObject membership : server.all("memberships", "user_id", user.getString("id"))) {
            list.put(membership);
        }
        return StubServer.xmlList("members", "member", list);
    }
}
