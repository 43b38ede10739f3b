/*
 * A stateless static client for the schedule server, built on one shared base URL. Each public
 * call goes through get, which builds the query string and returns the body of an HTTP 200 answer,
 * and then through parse, which binds the JSON with Jackson. Notifications are the exception: they
 * are read as a tree and mapped field by field. A 403 is raised as HTTPForbiddenAccessException,
 * and malformed or empty JSON as JSONException.
 */
package dorlaren.android.customer.map.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.CustomerMapInitializationData;
import dorlaren.android.customer.map.shared.ForecastingUpdateResponse;
import dorlaren.android.customer.map.shared.NotificationMessage;
import dorlaren.android.customer.map.shared.RequiredVersion;
import dorlaren.android.customer.map.shared.SimpleRoute;
import dorlaren.android.customer.map.shared.VehicleOnRoute;

/**
 * The app's client for the schedule server: plain HTTP GETs answered with JSON.
 */
public class ScheduleData {

    /**
     * The timeout applies separately to connecting and to each read, so one call can take up to
     * about 20 s before failing.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Fields the classes do not declare are ignored, so the server can add fields without breaking
     * parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Always ends with "/"; set by the Application from the string resource. */
    private static volatile String baseUrl = "http://localhost:8089/ontime/";

    /**
     * Never instantiated; every member is static.
     */
    private ScheduleData() {}

    public static void setBaseUrl(String url) {
        // Adds a trailing slash when missing, so get can append a path directly as the last
        // segment.
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public static CustomerMapInitializationData getCustomerMapInitializationData(Long companyLocationId, Long mapId)
            throws IOException, JSONException {
        // A null id is left out of the query by get.
        return parse(get("customerMapInitialization", "companyLocationId", companyLocationId, "mapId", mapId),
                CustomerMapInitializationData.class);
    }

    public static SimpleRoute[] getSimpleRoutesByMapId(Long mapId, String publicKey) throws IOException, JSONException {
        return parse(get("routes", "mapId", mapId, "key", publicKey), SimpleRoute[].class);
    }

    public static VehicleOnRoute[] getVehicleRoutes(long[] routeIds, String tdsUser, boolean noPredictionsInDisplaySchedule,
                                                    boolean displayScheduleAsMinutes, int displayScheduleLength,
                                                    Long companyLocationId, String preferredStopTime)
            throws IOException, JSONException {
        // routeIds is always sent, because join returns a string and never null; an empty array
        // sends "routeIds=".
        return parse(get("vehicles", "routeIds", join(routeIds), "tdsUser", tdsUser, "companyLocationId", companyLocationId,
                "noPredictionsInDisplaySchedule", noPredictionsInDisplaySchedule,
                "displayScheduleAsMinutes", displayScheduleAsMinutes, "displayScheduleLength", displayScheduleLength,
                "preferredStopTime", preferredStopTime), VehicleOnRoute[].class);
    }

    public static ForecastingUpdateResponse[] getForecastingUpdateResponse(long[] routeIds, boolean noPredictionsInDisplaySchedule,
                                                                           boolean displayScheduleAsMinutes, int displayScheduleLength,
                                                                           String tdsUser, Long companyLocationId,
                                                                           String preferredStopTime)
            throws IOException, JSONException {
        return parse(get("forecasting", "routeIds", join(routeIds), "tdsUser", tdsUser, "companyLocationId", companyLocationId,
                "noPredictionsInDisplaySchedule", noPredictionsInDisplaySchedule,
                "displayScheduleAsMinutes", displayScheduleAsMinutes, "displayScheduleLength", displayScheduleLength,
                "preferredStopTime", preferredStopTime), ForecastingUpdateResponse[].class);
    }

    public static List<NotificationMessage> getNotifications(Long appId, String tdsUser) throws IOException, JSONException {
        // Read as a tree so that missing fields get defaults instead of failing: absent numbers
        // become 0 and absent text becomes null.
        JsonNode array = parse(get("notifications", "appId", appId, "tdsUser", tdsUser), JsonNode.class);
        if (array == null || !array.isArray()) {
            throw new JSONException("Expected a JSON array of notifications");
        }
        ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>();
        for (JsonNode m : array) {
            // A single non-object element rejects the whole list.
            if (!m.isObject()) {
                throw new JSONException("Expected a JSON object for a notification");
            }
            messages.add(new NotificationMessage(
                    m.path("effectiveDate").asLong(0), m.path("expirationDate").asLong(0), text(m, "message"),
                    m.path("messageId").asLong(0), m.path("receivedDate").asLong(0), text(m, "expired"),
                    text(m, "effectiveTimeFormatted"), text(m, "expirationTimeFormatted"),
                    text(m, "dataSpecifier"), m.path("dataId").asLong(0)));
        }
        return messages;
    }

    public static RequiredVersion getRequiredVersion(String bundleIdentifier, String tdsUser) throws IOException, JSONException {
        return parse(get("requiredVersion", "bundleIdentifier", bundleIdentifier, "tdsUser", tdsUser), RequiredVersion.class);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // Returns null for a field that is absent or JSON null; anything else becomes its text
        // form, so the number 5 gives "5".
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Joins the ids with commas, so {3, 7} gives "3,7" and an empty array gives "".
     */
    private static String join(long[] ids) {
        StringJoiner joiner = new StringJoiner(",");
        for (long id : ids) {
            joiner.add(String.valueOf(id));
        }
        return joiner.toString();
    }

    private static <T> T parse(String body, Class<T> type) throws JSONException {
        T value;
        try {
            // Jackson's parse errors are turned into JSONException, keeping the public methods'
            // throws clauses.
            value = MAPPER.readValue(body, type);
        } catch (JsonProcessingException e) {
            throw new JSONException("Unexpected answer from the schedule server: " + e.getOriginalMessage());
        }
        // A body of "null" parses to null and is rejected here, so callers never receive null.
        if (value == null) {
            throw new JSONException("Empty answer from the schedule server");
        }
        return value;
    }

    /**
     * GETs path (relative to the base URL) with the given name/value query parameters
     * (null values are left out) and returns the body of a 200 answer.
     */
    private static String get(String path, Object... params) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char separator = '?';
        // Reads params as name/value pairs; a trailing name without a value is ignored. For
        // example, ("routes", "mapId", 5, "key", null) gives the base URL + "routes?mapId=5".
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                url.append(separator).append(params[i]).append('=')
                        // commas (routeIds) stay as they are
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8").replace("%2C", ","));
                separator = '&';
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request; the status is checked before any body is read.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new HTTPForbiddenAccessException("Access refused by the schedule server: " + path);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Schedule server answered HTTP " + status + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read() returns -1 at end of stream and collects the whole body in
                // memory.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // The connection is released in finally on every path, including both status errors.
            connection.disconnect();
        }
    }
}
