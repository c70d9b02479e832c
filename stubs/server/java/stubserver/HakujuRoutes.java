// Part of the stand-in for the app's own server, which can't be had: the Hakuju members' requests (login, registration,
// point history, the postal-code look-up) and the prefectures of the registration form.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

class HakujuRoutes implements StubServer.Routes {

    @Override
    public byte[] answer(StubServer server, String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/prefectures":
                return StubServer.xmlList("prefectures", "prefecture", server.data.getJSONArray("prefectures"));
            case "/api/hakuju/login":
                return login(server, p);
            case "/api/hakuju/register":
                return register(server, p);
            case "/api/hakuju/zipcode":
                JSONObject place = server.find("postal_codes", "zipcode", p.get("zipcode"));
                return place == null ? error("郵便番号に該当する住所がありません。")
                        : StubServer.xml("location", new JSONObject().put("address", place.getString("address")));
            case "/api/hakuju/point":
                return "GET_HISTORY".equals(p.get("type_hakuju")) ? history(server, p.get("hakuju_id")) : null;
            default:
                return null;
        }
    }

    /** The member whose ID and phone number (sent as "password") match; the device's number is kept on the member. */
    private static byte[] login(StubServer server, Map<String, String> p) throws Exception {
        JSONObject member = server.find("hakuju_members", "hakuju_id", p.get("hakuju_id"));
        if (member == null || !member.getString("phone").equals(p.get("password"))) {
            return error("会員IDまたは電話番号が正しくありません。");
        }
        member.put("mobile_number", p.get("mobile_number"));
        return card(member);
    }

    /** A new member with the next ID, rank 1 and no points, holding what the form sent. */
    private static byte[] register(StubServer server, Map<String, String> p) throws Exception {
        JSONObject member = new JSONObject().put("hakuju_id", String.valueOf(server.next("hakuju_members", "hakuju_id")))
                .put("phone", p.get("Phone")).put("rank_code", "1").put("point", 0).put("name", p.get("Name"))
                .put("name_kana", p.get("NameKana")).put("gender", p.get("Gender")).put("birthday", p.get("bitrhday_Param"))
                .put("address", p.get("Address")).put("prefecture", p.get("Category")).put("shop", p.get("Shop"))
                .put("email", p.get("Email")).put("app_number", p.get("User"));
        server.data.getJSONArray("hakuju_members").put(member);
        return card(member);
    }

    /** The member's point history, in the order it was recorded. */
    private static byte[] history(StubServer server, String hakujuId) throws Exception {
        JSONArray entries = new JSONArray();
        for (JSONObject entry : server.all("hakuju_history", "hakuju_id", hakujuId)) {
            entries.put(new JSONObject().put("date", entry.get("date")).put("point", entry.get("point")).put("detail", entry.get("detail")));
        }
        return StubServer.xmlList("history", "entry", entries);
    }

    /** The member as the app's user: the member number (the member ID), the rank and the points. */
    private static byte[] card(JSONObject member) throws Exception {
        return StubServer.xml("user", new JSONObject().put("member_number", member.getString("hakuju_id"))
                .put("rank_code", member.getString("rank_code")).put("point", member.getInt("point")));
    }

    private static byte[] error(String message) throws Exception {
        return StubServer.xml("error", new JSONObject().put("message", message));
    }
}
