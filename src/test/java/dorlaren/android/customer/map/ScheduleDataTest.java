/*
 * Calls the route lookup directly against three servers to check how each failure reaches the
 * caller. A refused key arrives as HTTPForbiddenAccessException, a 200 reply whose body is not
 * JSON arrives as JSONException, and a stopped server arrives as a plain IOException. The catch
 * blocks are the checks; each fail() marks a call that should have thrown.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.junit.Test;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;

/** The client's error paths, as the types the loaders sort on. */
public class ScheduleDataTest extends AppTestBase {

    @Test
    public void refusedKeyBadBodyAndDownServerReachTheCallerAsTheirTypes() throws Exception {
        // A valid key returns the three routes of map 101 from the default data.
        assertEquals(3, ScheduleData.getSimpleRoutesByMapId(101L, "pk-harbor-7f3a").length);
        try {
            ScheduleData.getSimpleRoutesByMapId(101L, "wrong-key");
            fail();
        } catch (HTTPForbiddenAccessException expected) {
        }

        // Port 0 picks a free port, and the handler answers every path with the same non-JSON
        // body.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notJson.createContext("/", ex -> {
            byte[] body = "not json".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        notJson.start();
        ScheduleData.setBaseUrl("http://localhost:" + notJson.getAddress().getPort() + "/ontime/");
        try {
            ScheduleData.getSimpleRoutesByMapId(101L, "pk-harbor-7f3a");
            fail();
        } catch (JSONException expected) {
        } finally {
            notJson.stop(0);
        }

        try {
            ScheduleData.getSimpleRoutesByMapId(101L, "pk-harbor-7f3a");
            fail();
        } catch (IOException e) {
            // The base URL still points at the stopped server, so the connection fails. The
            // forbidden type is itself an IOException, so this line rules it out.
            assertFalse(e instanceof HTTPForbiddenAccessException);
        }
    }
}
