// Part of the stand-in for the app's own server, which can't be had: the stamp card's requests, on the data in data.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stamp card's requests: a user's card, the stamps added by QR code or NFC tag, by a stamp pressed on the screen
 * and by a beacon, the card read and completed, and the beacon list. The user is the member number ("users_id").
 */
class StampRoutes implements StubServer.Routes {

    @Override
    public byte[] answer(StubServer server, String path, Map<String, String> p) throws Exception {
        if (path.equals("/api/beacon")) {
            return StubServer.xmlList("beacons", "beacon", server.data.getJSONArray("beacons"));
        }
        String user = p.get("users_id");
        if (!path.startsWith("/api/stamp") || server.find("users", "member_number", user) == null) {
            return null;
        }
        JSONObject card = server.find("stamp_cards", "users_id", user);
        if (card == null) {
            String layout = server.data.getJSONArray("stamp_layouts").getJSONObject(0).getString("mode");
            card = new JSONObject().put("users_id", user).put("layout", layout).put("read_count", 0).put("completed", 0);
            server.data.getJSONArray("stamp_cards").put(card);
        }
        switch (path) {
            case "/api/stamp":
                break;
            case "/api/stamp/read":
                card.put("read_count", count(server, user));
                break;
            case "/api/stamp/complete":
                if (!complete(server, card)) {
                    return null;
                }
                break;
            case "/api/stamp/qr":
                JSONObject qr = server.find("qr_codes", "id", p.get("qrcode_id"));
                if (qr == null) {
                    return null;
                }
                add(server, user, "QR", qr.getString("name"), qr.getInt("id"));
                break;
            case "/api/stamp/nec":
                JSONObject nec = server.data.getJSONObject("nec_stamp");
                add(server, user, nec.getString("code"), nec.getString("name"), 0);
                break;
            case "/api/stamp/beacon":
                JSONObject beacon = server.find("beacons", "id", p.get("beacon_id"));
                if (beacon == null || !beacon.getString("type").equals("stamp")) {
                    return null;
                }
                add(server, user, "beacon." + beacon.getString("id"), beacon.getString("name"), 0);
                break;
            default:
                return null;
        }
        return card(server, card);
    }

    private static void add(StubServer server, String user, String code, String name, int qrCodeId) throws Exception {
        server.data.getJSONArray("stamps").put(new JSONObject()
                .put("users_id", user).put("code", code).put("name", name).put("qr_code_id", qrCodeId));
    }

    private static int count(StubServer server, String user) throws Exception {
        return server.all("stamps", "users_id", user).size();
    }

    /** A full card is exchanged for an empty one: its stamps go, the count of completed cards goes up. */
    private static boolean complete(StubServer server, JSONObject card) throws Exception {
        String user = card.getString("users_id");
        int cells = server.find("stamp_layouts", "mode", card.getString("layout")).getInt("cells");
        if (count(server, user) < cells) {
            return false;
        }
        JSONArray stamps = server.data.getJSONArray("stamps");
        for (int i = stamps.length() - 1; i >= 0; i--) {
            if (stamps.getJSONObject(i).getString("users_id").equals(user)) {
                stamps.remove(i);
            }
        }
        card.put("read_count", 0).put("completed", card.getInt("completed") + 1);
        return true;
    }

    /** The user's card: the user's layout and read count, the stamp count, the layouts and the stamps. */
    private static byte[] card(StubServer server, JSONObject card) throws Exception {
        String user = card.getString("users_id");
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stamps>");
        s.append(StubServer.element("user", new JSONObject()
                .put("stamp_layout", card.getString("layout")).put("read_stamp_count", card.getInt("read_count"))));
        s.append(StubServer.element("status", new JSONObject().put("count", count(server, user))));
        JSONArray layouts = server.data.getJSONArray("stamp_layouts");
        for (int i = 0; i < layouts.length(); i++) {
            s.append(StubServer.element("layout", layouts.getJSONObject(i)));
        }
        for (JSONObject stamp : server.all("stamps", "users_id", user)) {
            s.append(StubServer.element("stamp", stamp));
        }
        return s.append("</stamps>").toString().getBytes(StandardCharsets.UTF_8);
    }
}
