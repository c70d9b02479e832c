// Stand-in for the app's own server, which can't be had: a small working replacement on the JDK's HTTP server.
// It serves only the requests the app sends, keeps its data (loaded from stubs/server/data.json) in memory,
// and answers in the XML the app parses. Started in-process by the tests and by Launch.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** The requests of one part of the app. */
    interface Routes {
        /** The answer to a request of this part, or null when the path is not this part's or nothing was found. */
        byte[] answer(StubServer server, String path, Map<String, String> params) throws Exception;
    }

    /** The parts beside the common requests below. */
    private final Routes[] routes = {
            new RegisteredShopRoutes(),
            new ShopRoutes(),
            new CardRoutes(),
            new HakujuRoutes(),
            new StampRoutes(),
            new BikeRoutes(),
    };

    private static StubServer instance;

    private final HttpServer http;
    private final String authorization;
    /** The server's data, as loaded from data.json and changed by the requests since. */
    public JSONObject data;

    /** Starts the server (once per sandbox that is still serving) on the port of the app's base URL, with its data freshly loaded. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null || System.getProperties().get(HttpServer.class) != instance.http) {
            instance = new StubServer();
        }
        instance.data = new JSONObject(read("stubs/server/data.json"));
        return instance;
    }

    private StubServer() throws Exception {
        JSONObject config = new JSONObject(read("src/main/assets/config.json"));
        URI base = URI.create(config.getString("base_url"));
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (config.getString("basic_auth_user") + ":" + config.getString("basic_auth_password")).getBytes(StandardCharsets.UTF_8));
        // Robolectric loads this class again for each sandbox: the server of an earlier one gives the port up.
        Object earlier = System.getProperties().get(HttpServer.class);
        if (earlier != null) {
            ((HttpServer) earlier).stop(0);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        System.getProperties().put(HttpServer.class, http);
        http.createContext("/", this::handle);
        http.start();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = new byte[0];
            } else {
                Map<String, String> params = params(exchange);
                byte[] answer;
                synchronized (this) {
                    answer = answer(exchange.getRequestURI().getPath(), params);
                }
                if (answer == null) {
                    status = 404;
                    body = new byte[0];
                } else {
                    body = answer;
                }
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        String form = buf.toString("UTF-8");
        if (exchange.getRequestURI().getRawQuery() != null) {
            form = exchange.getRequestURI().getRawQuery() + (form.isEmpty() ? "" : "&" + form);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The answer to one request, or null for "not found". */
    private byte[] answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/user":
                return xml("user", user(p.get("device_id")));
            case "/api/link":
                return xml("link", find("links", "id", p.get("link_id")));
            case "/api/image":
                return image(p.get("id"));
            default:
                for (Routes part : routes) {
                    byte[] answer = part.answer(this, path, p);
                    if (answer != null) {
                        return answer;
                    }
                }
                return null;
        }
    }

    /** A picture by its id (a file in stubs/server/images), or the word "maintenance" while the server is in maintenance. */
    byte[] image(String id) throws Exception {
        if (data.optBoolean("maintenance")) {
            return "maintenance".getBytes(StandardCharsets.UTF_8);
        }
        JSONObject image = find("images", "id", id);
        return image == null ? null : Files.readAllBytes(Paths.get("stubs/server/images", image.getString("file")));
    }

    /** The user of a device; a device seen for the first time gets a new user with the next member number. */
    private JSONObject user(String deviceId) throws Exception {
        JSONObject user = find("users", "device_id", deviceId);
        if (user == null) {
            JSONArray users = data.getJSONArray("users");
            user = new JSONObject().put("id", String.valueOf(users.length() + 1)).put("device_id", deviceId)
                    .put("member_number", (int) next("users", "member_number"));
            users.put(user);
        }
        return user;
    }

    /** The first object of a data array whose field equals the value, or null. */
    public JSONObject find(String array, String field, String value) throws Exception {
        JSONArray list = data.getJSONArray(array);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(field).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The first object of a data array whose two fields equal the two values, or null. */
    JSONObject find(String array, String field, String value, String field2, String value2) throws Exception {
        int i = indexOf(array, field, value, field2, value2);
        return i < 0 ? null : data.getJSONArray(array).getJSONObject(i);
    }

    /** The place in a data array of the first object whose two fields equal the two values, or -1. */
    int indexOf(String array, String field, String value, String field2, String value2) throws Exception {
        JSONArray list = data.getJSONArray(array);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(field).equals(value) && list.getJSONObject(i).optString(field2).equals(value2)) {
                return i;
            }
        }
        return -1;
    }

    /** The objects of a data array whose field equals the value, in their order. */
    List<JSONObject> all(String array, String field, String value) throws Exception {
        JSONArray list = data.getJSONArray(array);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(field).equals(value)) {
                found.add(list.getJSONObject(i));
            }
        }
        return found;
    }

    /** One more than the greatest number in the field of a data array's objects (1 for an empty array). */
    long next(String array, String field) throws Exception {
        JSONArray list = data.getJSONArray(array);
        long last = 0;
        for (int i = 0; i < list.length(); i++) {
            last = Math.max(last, Long.parseLong(list.getJSONObject(i).getString(field)));
        }
        return last + 1;
    }

    /** One element with the object's fields as attributes, or null when there is no object. */
    static byte[] xml(String name, JSONObject object) throws Exception {
        return object == null ? null : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + element(name, object)).getBytes(StandardCharsets.UTF_8);
    }

    /** A root element holding one element per object of the array. */
    static byte[] xmlList(String root, String name, JSONArray objects) throws Exception {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(root).append('>');
        for (int i = 0; i < objects.length(); i++) {
            s.append(element(name, objects.getJSONObject(i)));
        }
        return s.append("</").append(root).append('>').toString().getBytes(StandardCharsets.UTF_8);
    }

    static String element(String name, JSONObject object) throws Exception {
        StringBuilder s = new StringBuilder("<").append(name);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!(object.get(key) instanceof JSONArray)) {
                s.append(' ').append(key).append("=\"").append(escape(String.valueOf(object.get(key)))).append('"');
            }
        }
        return s.append("/>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
