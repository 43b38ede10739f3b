// Stand-in for the transit agency's schedule server (the real one can't be had): every answer is computed from its data file (schedule-data.json) and the request.
package dorlaren.android.customer.map.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small HTTP server answering the app's /ontime/ calls and the /oauth/authorize sign-in page
 * (see the JSON contract). Uses only the JDK and Jackson.
 */
public class ScheduleServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final double EARTH_RADIUS_M = 6371000.0;

    private final JsonNode data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "schedule-server");
        t.setDaemon(true);
        return t;
    });

    /** Server on the given port (0 = any free port) with the default data from the class path resource /schedule-data.json. */
    public ScheduleServer(int port) throws IOException {
        this(port, loadDefaultData());
    }

    /** Server on the given port (0 = any free port) answering from the given data. */
    public ScheduleServer(int port, JsonNode data) {
        this.data = data;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** A fresh, mutable copy of the default data (class path resource /schedule-data.json). */
    public static JsonNode defaultData() {
        try {
            return loadDefaultData();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode loadDefaultData() throws IOException {
        try (InputStream in = ScheduleServer.class.getResourceAsStream("/schedule-data.json")) {
            if (in == null) throw new IOException("class path resource /schedule-data.json not found");
            return MAPPER.readTree(in);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/ontime/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ScheduleServer s = new ScheduleServer(port);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Schedule stand-in server at " + s.getBaseUrl());
    }

    // ---------------------------------------------------------------- dispatch

    private static final class Status extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            long now = System.currentTimeMillis();
            JsonNode body;
            switch (ex.getRequestURI().getPath()) {
                case "/ontime/customerMapInitialization": body = customerMapInitialization(q); break;
                case "/ontime/routes": body = routes(q); break;
                case "/ontime/vehicles": body = vehicles(q, now); break;
                case "/ontime/forecasting": body = forecasting(q, now); break;
                case "/ontime/notifications": body = notifications(q, now); break;
                case "/ontime/requiredVersion": body = requiredVersion(q); break;
                case "/oauth/authorize": authorize(ex, q); return;
                default: throw new Status(404);
            }
            byte[] bytes = MAPPER.writeValueAsBytes(body);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Status s) {
            sendEmpty(ex, s.code);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendEmpty(ex, 500);
        } catch (IOException e) {
            // the client went away
            sendEmpty(ex, 500);
        } finally {
            ex.close();
        }
    }

    private static void sendEmpty(HttpExchange ex, int code) {
        try {
            ex.sendResponseHeaders(code, -1);
        } catch (IOException ignored) {
            // headers already sent or client gone
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Status(400);
            }
        }
        return q;
    }

    private static String str(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) throw new Status(400);
        return v;
    }

    private static long num(Map<String, String> q, String name) {
        try {
            return Long.parseLong(str(q, name).trim());
        } catch (NumberFormatException e) {
            throw new Status(400);
        }
    }

    private static boolean flag(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) return false;
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        throw new Status(400);
    }

    private static boolean prefersArrival(Map<String, String> q) {
        return "arrival".equalsIgnoreCase(q.get("preferredStopTime"));
    }

    private static List<Long> numList(Map<String, String> q, String name) {
        List<Long> ids = new ArrayList<>();
        for (String part : str(q, name).split(",")) {
            if (part.trim().isEmpty()) continue;
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                throw new Status(400);
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- data look-ups

    private JsonNode companyLocation(long id) {
        for (JsonNode cl : data.path("companyLocations")) {
            if (cl.path("companyLocationId").asLong() == id) return cl;
        }
        return null;
    }

    /** The company location for a vehicles/forecasting call; 403 unless tdsUser is its user. */
    private JsonNode riderCompanyLocation(Map<String, String> q) {
        String tdsUser = str(q, "tdsUser");
        JsonNode cl = companyLocation(num(q, "companyLocationId"));
        if (cl == null || !tdsUser.equals(cl.path("tdsUser").asText())) throw new Status(403);
        return cl;
    }

    private static JsonNode findRoute(JsonNode cl, long routeId) {
        for (JsonNode map : cl.path("maps")) {
            for (JsonNode route : map.path("routes")) {
                if (route.path("externalSystemId").asLong() == routeId) return route;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- 1. customerMapInitialization

    private JsonNode customerMapInitialization(Map<String, String> q) {
        long clId = num(q, "companyLocationId");
        long mapId = q.containsKey("mapId") ? num(q, "mapId") : 0;
        JsonNode cl = companyLocation(clId);
        if (cl == null) throw new Status(403);
        ArrayNode maps = MAPPER.createArrayNode();
        for (JsonNode map : cl.path("maps")) {
            if (mapId != 0 && map.path("mapId").asLong() != mapId) continue;
            maps.addObject()
                    .put("name", map.path("name").asText())
                    .put("mapId", map.path("mapId").asLong())
                    .put("publicMap", map.path("publicMap").asBoolean());
        }
        if (mapId != 0 && maps.isEmpty()) throw new Status(403);
        ObjectNode out = MAPPER.createObjectNode();
        out.put("publicKey", cl.path("publicKey").asText());
        out.set("clientMaps", maps);
        return out;
    }

    // ---------------------------------------------------------------- 2. routes

    private JsonNode routes(Map<String, String> q) {
        long mapId = num(q, "mapId");
        String key = str(q, "key");
        for (JsonNode cl : data.path("companyLocations")) {
            for (JsonNode map : cl.path("maps")) {
                if (map.path("mapId").asLong() != mapId) continue;
                if (!key.equals(cl.path("publicKey").asText())) throw new Status(403);
                ArrayNode out = MAPPER.createArrayNode();
                for (JsonNode route : map.path("routes")) out.add(simpleRoute(route));
                return out;
            }
        }
        throw new Status(403);
    }

    private static ObjectNode simpleRoute(JsonNode route) {
        ObjectNode r = MAPPER.createObjectNode();
        r.put("externalSystemId", route.path("externalSystemId").asLong());
        r.put("name", route.path("name").asText());
        r.put("routeNumber", route.path("routeNumber").asText());
        JsonNode color = route.path("color");
        if (color.size() == 4) {
            r.put("red", color.get(0).asInt());
            r.put("green", color.get(1).asInt());
            r.put("blue", color.get(2).asInt());
            r.put("alpha", color.get(3).asInt());
        }
        double minLat = Double.POSITIVE_INFINITY, minLon = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;
        ArrayNode links = MAPPER.createArrayNode();
        for (JsonNode link : route.path("links")) {
            ArrayNode flat = links.addArray();
            for (int i = 0; i + 1 < link.size(); i += 2) {
                double lat = link.get(i).asDouble(), lon = link.get(i + 1).asDouble();
                flat.add(lat).add(lon);
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
            }
        }
        if (minLat > maxLat) minLat = minLon = maxLat = maxLon = 0;
        r.put("minLat", minLat).put("minLon", minLon).put("maxLat", maxLat).put("maxLon", maxLon);
        r.set("linksList", links);
        ArrayNode stops = r.putArray("stops");
        for (JsonNode s : route.path("stops")) {
            stops.addObject()
                    .put("externalSystemId", s.path("externalSystemId").asLong())
                    .put("name", s.path("name").asText())
                    .put("headsign", s.path("headsign").asText(null))
                    .put("lat", s.path("lat").asDouble())
                    .put("lon", s.path("lon").asDouble());
        }
        return r;
    }

    // ---------------------------------------------------------------- 3. vehicles

    private JsonNode vehicles(Map<String, String> q, long now) {
        JsonNode cl = riderCompanyLocation(q);
        List<Long> routeIds = numList(q, "routeIds");
        boolean arrival = prefersArrival(q);
        flag(q, "noPredictionsInDisplaySchedule");
        flag(q, "displayScheduleAsMinutes");
        ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode map : cl.path("maps")) {
            for (JsonNode v : map.path("vehicles")) {
                long routeId = v.path("routeId").asLong();
                JsonNode route = findRoute(cl, routeId);
                if (!routeIds.contains(routeId) || route == null) continue;
                out.add(vehicle(v, route, now, arrival));
            }
        }
        return out;
    }

    private static ObjectNode vehicle(JsonNode v, JsonNode route, long now, boolean arrival) {
        Path path = new Path(route);
        long cycleSeconds = Math.max(1, Math.round(route.path("cycleMinutes").asDouble(30) * 60));
        long inCycle = Math.floorMod(now / 1000 + v.path("phaseSeconds").asLong(), cycleSeconds);
        double at = path.length * inCycle / cycleSeconds;
        int seg = path.segmentAt(at);
        double[] pos = path.pointAt(at);

        JsonNode stops = route.path("stops");
        JsonNode tt = route.path("timetable");
        int nextStop = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < stops.size(); i++) {
            for (double p : path.stopPositions(stops.get(i))) {
                double ahead = p - at;
                if (ahead < 0) ahead += path.length;
                if (ahead < best) {
                    best = ahead;
                    nextStop = i;
                }
            }
        }
        ObjectNode o = MAPPER.createObjectNode();
        o.put("vehicleId", v.path("vehicleId").asLong());
        o.put("name", v.path("name").asText());
        o.put("routeId", route.path("externalSystemId").asLong());
        o.put("routeName", route.path("name").asText());
        o.put("tripName", tripAt(tt, now - inCycle * 1000));
        o.put("lat", pos[0]);
        o.put("lon", pos[1]);
        o.put("course", path.bearing(seg));
        o.put("speed", path.length / cycleSeconds);
        o.put("displaySignText", signText(stops));
        if (nextStop >= 0) {
            o.put("nextStopName", stops.get(nextStop).path("name").asText());
            List<long[]> next = departures(tt, nextStop, arrival, now, 1);
            o.put("nextStopTime", next.isEmpty() ? null : format("h:mm a", next.get(0)[0]));
        } else {
            o.putNull("nextStopName");
            o.putNull("nextStopTime");
        }
        o.put("asOfTime", format("h:mm:ss a", now));
        return o;
    }

    /** The route's last stop headsign, or its name when the headsign is missing or "ANY". */
    private static String signText(JsonNode stops) {
        if (stops.isEmpty()) return null;
        JsonNode last = stops.get(stops.size() - 1);
        String headsign = last.path("headsign").asText("");
        return headsign.isEmpty() || headsign.equalsIgnoreCase("ANY") ? last.path("name").asText() : headsign;
    }

    // ---------------------------------------------------------------- 4. forecasting

    private JsonNode forecasting(Map<String, String> q, long now) {
        JsonNode cl = riderCompanyLocation(q);
        List<Long> routeIds = numList(q, "routeIds");
        boolean arrival = prefersArrival(q);
        boolean asMinutes = flag(q, "displayScheduleAsMinutes");
        flag(q, "noPredictionsInDisplaySchedule");
        int length = q.containsKey("displayScheduleLength") ? (int) Math.max(0, Math.min(100, num(q, "displayScheduleLength"))) : 3;
        ArrayNode out = MAPPER.createArrayNode();
        for (long routeId : routeIds) {
            ObjectNode r = out.addObject();
            r.put("routeId", routeId);
            ArrayNode schedules = r.putArray("stopSchedules");
            JsonNode route = findRoute(cl, routeId);
            if (route == null) continue;
            JsonNode stops = route.path("stops");
            for (int i = 0; i < stops.size(); i++) {
                JsonNode stop = stops.get(i);
                JsonNode next = i + 1 < stops.size() ? stops.get(i + 1) : null;
                List<long[]> times = departures(route.path("timetable"), i, arrival, now, length);
                ObjectNode s = schedules.addObject();
                s.put("externalSystemId", stop.path("externalSystemId").asLong());
                s.put("routeId", routeId);
                s.put("headsign", stop.path("headsign").asText(null));
                List<String> shown = new ArrayList<>();
                ArrayNode trips = MAPPER.createArrayNode();
                for (long[] t : times) {
                    String text = asMinutes ? ((t[0] - now) / 60000) + " min" : format("h:mm a", t[0]);
                    shown.add(text);
                    trips.addObject().put("tripName", tripName(route.path("timetable"), t[1])).put("timeFormatted", text);
                }
                s.put("formattedSchedule", String.join(", ", shown));
                s.put("formattedNextStopTime", shown.isEmpty() ? null : shown.get(0));
                if (times.isEmpty()) s.putNull("nextStopTime");
                else s.put("nextStopTime", times.get(0)[0]);
                s.put("nextStopExternalSystemId", next == null ? null : next.path("externalSystemId").asLong());
                s.put("nextStopName", next == null ? null : next.path("name").asText());
                s.put("nextStopHeadsign", next == null ? null : next.path("headsign").asText(null));
                s.put("asOfTime", now);
                s.put("formattedAsOfTime", format("h:mm a", now));
                s.set("formattedTrips", trips);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- 5. notifications

    private JsonNode notifications(Map<String, String> q, long now) {
        long appId = num(q, "appId");
        boolean known = false;
        for (JsonNode cl : data.path("companyLocations")) known |= cl.path("appId").asLong() == appId;
        if (!known) throw new Status(403);
        // times are relative to the current hour, so they stay the same for a while
        long base = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
        ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode m : data.path("messages")) {
            if (m.path("appId").asLong() != appId) continue;
            long effective = base - Math.round(m.path("effectiveHoursAgo").asDouble() * 3600_000);
            long expiration = base + Math.round(m.path("expiresInHours").asDouble() * 3600_000);
            if (expiration <= now) continue;
            out.addObject()
                    .put("messageId", m.path("messageId").asLong())
                    .put("message", m.path("message").asText())
                    .put("effectiveDate", effective)
                    .put("expirationDate", expiration)
                    .put("receivedDate", effective)
                    .put("expired", "false")
                    .put("effectiveTimeFormatted", format("MMM d, h:mm a", effective))
                    .put("expirationTimeFormatted", format("MMM d, h:mm a", expiration))
                    .put("dataSpecifier", m.path("dataSpecifier").asText())
                    .put("dataId", m.path("dataId").asLong());
        }
        return out;
    }

    // ---------------------------------------------------------------- 6. requiredVersion

    private JsonNode requiredVersion(Map<String, String> q) {
        String bundle = str(q, "bundleIdentifier");
        ObjectNode out = MAPPER.createObjectNode();
        for (JsonNode rv : data.path("requiredVersions")) {
            if (bundle.equals(rv.path("bundleIdentifier").asText())) {
                out.put("requiredVersion", rv.path("requiredVersion").asText());
                out.put("requiredMessage", rv.path("requiredMessage").asText());
                break;
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- sign-in page

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        // Redirects at once, with a fresh random code whenever client_id matches the data file's
        // clientId, and ignores response_type and state. An OAuth 2.0 authorization server instead
        // first authenticates the user on a sign-in page, and when the request carries state it
        // returns that same value in the redirect.
        String redirect = q.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) throw new Status(400);
        String sep = redirect.contains("?") ? "&" : "?";
        String location = data.path("oauth").path("clientId").asText().equals(q.get("client_id"))
                ? redirect + sep + "code=" + UUID.randomUUID()
                : redirect + sep + "error=unauthorized_client";
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    // ---------------------------------------------------------------- timetable

    private static String format(String pattern, long millis) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String tripName(JsonNode tt, long tripNumber) {
        return String.format(Locale.US, tt.path("tripNamePattern").asText("Trip %d"), tripNumber);
    }

    /** Start times (epoch millis, at the first stop) of the day's trips; trip number = index + 1. */
    private static List<Long> tripStarts(JsonNode tt, LocalDate day) {
        ZonedDateTime midnight = day.atStartOfDay(ZoneId.systemDefault());
        int first = LocalTime.parse(tt.path("firstDeparture").asText("00:00")).toSecondOfDay() / 60;
        int last = LocalTime.parse(tt.path("lastDeparture").asText("23:59")).toSecondOfDay() / 60;
        int headway = Math.max(1, tt.path("headwayMinutes").asInt(30));
        List<Long> starts = new ArrayList<>();
        for (int m = first; m <= last; m += headway) starts.add(midnight.plusMinutes(m).toInstant().toEpochMilli());
        return starts;
    }

    /** The next n times (after now) at the stop with the given index: {epoch millis, trip number}. */
    private static List<long[]> departures(JsonNode tt, int stopIndex, boolean arrival, long now, int n) {
        long offset = Math.round((tt.path("stopMinutes").path(stopIndex).asDouble(0)
                - (arrival ? tt.path("dwellMinutes").asDouble(0) : 0)) * 60_000);
        List<long[]> out = new ArrayList<>();
        LocalDate day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().minusDays(2);
        for (int d = 0; d < 400 && out.size() < n; d++, day = day.plusDays(1)) {
            List<Long> starts = tripStarts(tt, day);
            for (int k = 0; k < starts.size() && out.size() < n; k++) {
                long t = starts.get(k) + offset;
                if (t > now) out.add(new long[] {t, k + 1});
            }
        }
        return out;
    }

    /** Name of the latest trip that started (at the first stop) at or before the given time. */
    private static String tripAt(JsonNode tt, long time) {
        LocalDate day = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
        for (int d = 0; d < 400; d++, day = day.minusDays(1)) {
            List<Long> starts = tripStarts(tt, day);
            for (int k = starts.size() - 1; k >= 0; k--) {
                if (starts.get(k) <= time) return tripName(tt, k + 1);
            }
        }
        return tripName(tt, 1);
    }

    // ---------------------------------------------------------------- geometry

    /** A route's path: its links joined in order, then back again (or closed as a loop). Distances in metres. */
    private static final class Path {
        final List<double[]> points = new ArrayList<>();
        final double[] cumulative;
        final double length;
        final double oneWayLength;
        final boolean loop;

        Path(JsonNode route) {
            loop = route.path("loop").asBoolean();
            for (JsonNode link : route.path("links")) {
                for (int i = 0; i + 1 < link.size(); i += 2) {
                    double[] p = {link.get(i).asDouble(), link.get(i + 1).asDouble()};
                    if (points.isEmpty() || !Arrays.equals(points.get(points.size() - 1), p)) points.add(p);
                }
            }
            int oneWay = points.size();
            if (loop) {
                if (oneWay > 1 && !Arrays.equals(points.get(0), points.get(oneWay - 1))) points.add(points.get(0));
            } else {
                for (int i = oneWay - 2; i >= 0; i--) points.add(points.get(i));
            }
            cumulative = new double[points.size()];
            for (int i = 1; i < points.size(); i++) cumulative[i] = cumulative[i - 1] + distance(points.get(i - 1), points.get(i));
            length = points.isEmpty() ? 0 : cumulative[points.size() - 1];
            oneWayLength = loop ? length : (oneWay == 0 ? 0 : cumulative[oneWay - 1]);
        }

        /** Index of the segment (from point i to i+1) holding the given distance. */
        int segmentAt(double at) {
            for (int i = 0; i + 1 < points.size(); i++) {
                if (at < cumulative[i + 1]) return i;
            }
            return Math.max(0, points.size() - 2);
        }

        double[] pointAt(double at) {
            if (points.isEmpty()) return new double[] {0, 0};
            if (points.size() == 1) return points.get(0);
            int i = segmentAt(at);
            double segLen = cumulative[i + 1] - cumulative[i];
            double f = segLen <= 0 ? 0 : Math.max(0, Math.min(1, (at - cumulative[i]) / segLen));
            double[] a = points.get(i), b = points.get(i + 1);
            return new double[] {a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
        }

        double bearing(int segment) {
            if (points.size() < 2) return 0;
            double[] a = points.get(segment), b = points.get(segment + 1);
            double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
            double y = Math.sin(dLon) * Math.cos(lat2);
            double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
            double deg = Math.toDegrees(Math.atan2(y, x));
            return (deg % 360 + 360) % 360;
        }

        /** Distances along the path where the stop lies (projected on the outbound path; twice when going back and forth). */
        double[] stopPositions(JsonNode stop) {
            double[] s = {stop.path("lat").asDouble(), stop.path("lon").asDouble()};
            double bestDist = Double.POSITIVE_INFINITY, bestAlong = 0;
            for (int i = 0; i + 1 < points.size() && cumulative[i] < oneWayLength; i++) {
                double[] a = points.get(i), b = points.get(i + 1);
                double cos = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
                double bx = (b[1] - a[1]) * cos, by = b[0] - a[0];
                double sx = (s[1] - a[1]) * cos, sy = s[0] - a[0];
                double len2 = bx * bx + by * by;
                double f = len2 <= 0 ? 0 : Math.max(0, Math.min(1, (sx * bx + sy * by) / len2));
                double dx = sx - f * bx, dy = sy - f * by;
                double dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    bestAlong = cumulative[i] + f * (cumulative[i + 1] - cumulative[i]);
                }
            }
            return loop ? new double[] {bestAlong} : new double[] {bestAlong, 2 * oneWayLength - bestAlong};
        }

        static double distance(double[] a, double[] b) {
            double cos = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
            double dx = Math.toRadians(b[1] - a[1]) * cos, dy = Math.toRadians(b[0] - a[0]);
            return EARTH_RADIUS_M * Math.sqrt(dx * dx + dy * dy);
        }
    }
}
