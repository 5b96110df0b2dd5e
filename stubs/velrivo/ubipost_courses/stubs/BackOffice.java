/*
 * Stand-in for the app's back office (the server at Config.baseUrl, which can't be had here), for
 * the tests: a small HTTP server on 127.0.0.1 at a free port, with its data in stubs/backoffice.json.
 */
package velrivo.ubipost_courses.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Stand-in for the app's back office (the server at Config.baseUrl, which can't be had here): an
 * HTTP server on 127.0.0.1 at a free port serving the paths the app calls. Its data starts from
 * stubs/backoffice.json and changes as the app posts. The last path segment of each call is the
 * app's key, taken as it comes.
 */
public class BackOffice implements HttpHandler {

    public final JsonObject data;
    private HttpServer server;

    public BackOffice() throws IOException {
        try (Reader in = new FileReader("stubs/backoffice.json")) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        start();
    }

    /**
     * Starts serving (again) at a free port; the data stays.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Stops serving: the app finds the server unreachable.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * The base url to give Config.baseUrl.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        JsonObject body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        byte[] answer;
        try {
            answer = answer(path, body);
        } catch (RuntimeException e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /**
     * The answer to a call, or null for an HTTP error.
     */
    private byte[] answer(String[] path, JsonObject body) {
        String call = path[0] + "/" + path[1];
        switch (call) {
            case "livreur/liste":
                return find("livreurs", "rfid", path[2]) == null ? null : json(data.get("livreurs"));
            case "livraison/liste": {
                JsonArray list = new JsonArray();
                for (JsonElement l : data.getAsJsonArray("livraisons")) {
                    int statut = statut(l.getAsJsonObject());
                    if (statut == 0 || statut == 1 || statut == 3) list.add(l);
                }
                return json(list);
            }
            case "livraison/maliste": {
                JsonArray list = new JsonArray();
                for (JsonElement l : data.getAsJsonArray("livraisons")) {
                    JsonObject livreur = l.getAsJsonObject().getAsJsonObject("livreur");
                    if (livreur != null && livreur.get("id").getAsString().equals(path[2])) list.add(l);
                }
                return json(list);
            }
            case "livraison/statut": {
                JsonObject livraison = find("livraisons", "id", path[2]);
                JsonObject livreur = find("livreurs", "id", path[3]);
                if (livraison == null || livreur == null) return result(false);
                livraison.add("statut", statut(Integer.parseInt(path[4])));
                livraison.add("livreur", livreur.deepCopy());
                livraison.add("body", body);
                return result(true);
            }
            case "boutique/liste":
                return json(data.get("boutiques"));
            case "livraison/listedimanches":
                return json(data.get("dimanches"));
            case "livraison/dimanche": {
                JsonObject tag = find("dimanches", "rfid", path[2]);
                JsonObject livreur = find("livreurs", "id", path[3]);
                JsonObject boutique = find("boutiques", "id", path[4]);
                if (tag == null || livreur == null || boutique == null) return result(false);
                JsonArray livraisons = data.getAsJsonArray("livraisons");
                JsonObject livraison = new JsonObject();
                livraison.addProperty("id", livraisons.size() + 1);
                livraison.addProperty("rfid", tag.get("rfid").getAsString());
                livraison.addProperty("paquets", 1);
                livraison.add("bonvert", body.get("bonvert"));
                livraison.add("destinataire", body.get("destinataire"));
                String date = isoDate(body.get("date").getAsString());
                livraison.addProperty("date", date);
                livraison.addProperty("heurelivraison", date);
                livraison.add("boutique", boutique.deepCopy());
                livraison.add("statut", statut(1));
                livraison.add("livreur", livreur.deepCopy());
                livraison.add("body", body);
                livraisons.add(livraison);
                data.getAsJsonArray("dimanches").remove(tag);
                return result(true);
            }
            case "android/version": {
                JsonObject version = new JsonObject();
                version.add("version", data.getAsJsonObject("android").get("version"));
                version.addProperty("url", url() + "android/update.apk");
                JsonArray answer = new JsonArray();
                answer.add(version);
                return json(answer);
            }
            case "android/update.apk":
                return data.getAsJsonObject("android").get("apk").getAsString().getBytes(StandardCharsets.UTF_8);
            default:
                return null;
        }
    }

    /**
     * The element of the list data[list] whose key has that value (ignoring case), or null.
     */
    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && v.getAsString().equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static int statut(JsonObject livraison) {
        JsonObject statut = livraison.getAsJsonObject("statut");
        return statut == null ? 0 : statut.get("id").getAsInt();
    }

    private static JsonObject statut(int id) {
        JsonObject statut = new JsonObject();
        statut.addProperty("id", id);
        statut.addProperty("name", id == 1 ? "Pris en charge" : id == 2 ? "Livré" : "Echec de la livraison");
        return statut;
    }

    /**
     * The app sends "yyyy-MM-dd HH:mm:ss"; the lists carry "yyyy-MM-dd'T'HH:mm:ss".
     */
    private static String isoDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    private static byte[] result(boolean ok) {
        return ("[{\"result\":" + ok + "}]").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(JsonElement e) {
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }
}
