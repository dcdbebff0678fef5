// Stand-in for the Overpass API (the public servers can't be reached here). It answers the POST
// that OverpassClient sends (the query in the form field "data") from cameras.tsv: for each
// `node|way[...](around:R,LAT,LON)` statement in the query, the elements of that type whose tags
// match the statement's ["k"="v"] filters and that lie within R metres of LAT,LON.
// Run: java stubs/OverpassStub.java 18089 [stubs/cameras.tsv]
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class OverpassStub {

    /**
     * Only node or way statements with exact ["k"="v"] filters right before (around:R,LAT,LON)
     * match. Any other filter form (key-only, negated or regex) yields nothing here, whereas
     * Overpass would evaluate it.
     */
    private static final Pattern STATEMENT = Pattern.compile(
            "(node|way)((?:\\[\"[^\"]*\"=\"[^\"]*\"])*)\\(around:([-\\d.]+),([-\\d.]+),([-\\d.]+)\\)");
    private static final Pattern FILTER = Pattern.compile("\\[\"([^\"]*)\"=\"([^\"]*)\"]");

    /** One mapped element: its type, id, position (a way's center) and tags. */
    private record Element(String type, long id, double lat, double lon, Map<String, String> tags) {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/cameras.tsv"));
        System.out.println("Overpass stand-in on http://127.0.0.1:" + port + "/api/interpreter");
    }

    /** Serves POST /api/interpreter on 127.0.0.1:port until stopped. */
    public static HttpServer start(int port, Path data) throws IOException {
        List<Element> elements = Files.readAllLines(data, UTF_8).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(OverpassStub::element)
                .toList();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/interpreter", exchange -> {
            String query = null;
            // Only the body is read, so data sent in a GET query string gets 400 here, though
            // Overpass also answers GET.
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                if (field.startsWith("data=")) query = URLDecoder.decode(field.substring(5), UTF_8);
            }
            byte[] body = (query == null ? "no data field" : answer(query, elements)).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", query == null ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(query == null ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    // A data line: type, id, lat, lon, tags as k=v;k=v (tab separated).
    private static Element element(String line) {
        String[] cols = line.split("\t");
        Map<String, String> tags = new LinkedHashMap<>();
        for (String tag : cols[4].split(";")) {
            int eq = tag.indexOf('=');
            tags.put(tag.substring(0, eq), tag.substring(eq + 1));
        }
        return new Element(cols[0], Long.parseLong(cols[1]), Double.parseDouble(cols[2]), Double.parseDouble(cols[3]), tags);
    }

    private static String answer(String query, List<Element> elements) {
        Map<String, Element> found = new LinkedHashMap<>();
        Matcher statement = STATEMENT.matcher(query);
        while (statement.find()) {
            Map<String, String> filters = new LinkedHashMap<>();
            for (Matcher f = FILTER.matcher(statement.group(2)); f.find(); ) filters.put(f.group(1), f.group(2));
            double radius = Double.parseDouble(statement.group(3));
            double lat = Double.parseDouble(statement.group(4));
            double lon = Double.parseDouble(statement.group(5));
            for (Element e : elements) {
                // For ways, around: is measured to the stored center, whereas Overpass measures it
                // to the way's geometry.
                if (e.type().equals(statement.group(1))
                        && e.tags().entrySet().containsAll(filters.entrySet())
                        && metres(lat, lon, e.lat(), e.lon()) <= radius) {
                    found.put(e.type() + "/" + e.id(), e);
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"version\":0.6,\"elements\":[");
        for (Element e : found.values()) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            String position = "\"lat\":" + e.lat() + ",\"lon\":" + e.lon();
            // Ways always get a center here, whatever the query's out statement, whereas Overpass
            // adds one only for out center.
            json.append("{\"type\":\"").append(e.type()).append("\",\"id\":").append(e.id()).append(',')
                    .append(e.type().equals("way") ? "\"center\":{" + position + "}" : position)
                    .append(",\"tags\":{");
            e.tags().forEach((k, v) -> json.append(quote(k)).append(':').append(quote(v)).append(','));
            json.setCharAt(json.length() - 1, '}');
            json.append('}');
        }
        return json.append("]}").toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // Great-circle distance, as Overpass measures around:.
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
