// Part of the stand-in for the app's own server, which can't be had: the requests of the bike shop (market login, bikes,
// garage) and of "my car" (login by car number and phone, one-time token for the input page), on the data in data.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

class BikeRoutes implements StubServer.Routes {

    @Override
    public byte[] answer(StubServer server, String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/zuttoride/login":
                return login(server, p.get("login_id"), p.get("password"));
            case "/api/zuttoride/bikes": {
                JSONObject member = member(server, p.get("token"));
                return member == null ? null : StubServer.xmlList("bikes", "bike", bikes(server, member));
            }
            case "/api/zuttoride/garage":
                return garage(server, p.get("token"), p.get("bike_id"));
            case "/api/mycar/login": {
                JSONObject car = server.find("mycar_users", "car_number", p.get("car_number"));
                boolean ok = car != null && car.getString("phone_number").equals(p.get("phone_number"));
                return StubServer.xml("mycar", new JSONObject().put("result", ok ? "OK" : "NG"));
            }
            case "/api/mycar/ott": {
                JSONObject ott = new JSONObject().put("device_id", p.get("device_id")).put("token", UUID.randomUUID().toString());
                server.data.getJSONArray("gnote_tokens").put(ott);
                return StubServer.xml("ott", new JSONObject().put("token", ott.getString("token")));
            }
            default:
                return null;
        }
    }

    /** Checks the login against the members; a good one gets a new token for its later requests. */
    private static byte[] login(StubServer server, String loginId, String password) throws Exception {
        JSONObject member = server.find("market_members", "login_id", loginId);
        if (member == null || !member.getString("password").equals(password)) {
            return StubServer.xml("login", new JSONObject().put("result", "NG"));
        }
        member.put("token", UUID.randomUUID().toString());
        return StubServer.xml("login", new JSONObject().put("result", "OK").put("token", member.getString("token")));
    }

    /** The member logged in with this token, or null. */
    private static JSONObject member(StubServer server, String token) throws Exception {
        return token == null || token.isEmpty() ? null : server.find("market_members", "token", token);
    }

    /** The member's bikes, with the fields of the list only. */
    private static JSONArray bikes(StubServer server, JSONObject member) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject bike : server.all("market_bikes", "member_id", member.getString("member_id"))) {
            list.put(new JSONObject().put("id", bike.getString("id")).put("model", bike.getString("model"))
                    .put("first_registration", bike.getString("first_registration"))
                    .put("insurance_expiry", bike.getString("insurance_expiry"))
                    .put("inspection_expiry", bike.getString("inspection_expiry")));
        }
        return list;
    }

    /** The garage of one of the member's bikes: its check and parts status, mileage and maintenance list. */
    private static byte[] garage(StubServer server, String token, String bikeId) throws Exception {
        JSONObject member = member(server, token);
        JSONObject bike = server.find("market_bikes", "id", bikeId);
        if (member == null || bike == null || !bike.getString("member_id").equals(member.getString("member_id"))) {
            return null;
        }
        JSONObject garage = bike.getJSONObject("garage");
        String head = StubServer.element("garage", garage);
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(head, 0, head.length() - 2).append('>');
        JSONArray items = garage.getJSONArray("maintenance");
        for (int i = 0; i < items.length(); i++) {
            s.append(StubServer.element("maintenance", items.getJSONObject(i)));
        }
        return s.append("</garage>").toString().getBytes(StandardCharsets.UTF_8);
    }
}
