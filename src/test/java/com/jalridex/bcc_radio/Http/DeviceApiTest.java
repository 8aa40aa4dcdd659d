/*
 * Tests the device API client against RadioApiServer: authentication and the daid it issues, the
 * media request, re-authentication after a rejected token, the three-attempt cap, empty replies,
 * the rules for error reports, and how status codes reach listeners. The Api rule gives each test
 * a fresh server, and deviceRequests lists the requests it received in order. Replies arrive
 * asynchronously, so each step runs the main looper through AppHost.waitFor until the expected
 * count or value appears.
 */
package com.jalridex.bcc_radio.Http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalridex.bcc_radio.AppHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost.Api api = new AppHost.Api();


    /**
     * A request as the server recorded it: the path, then its parameters in braces.
     */
    private String request(int i) {
        return api.server.deviceRequests.get(i);
    }

    /** The reply that getMedia's listener gets, once it is in. */
    private static AtomicReference<JSONObject> getMedia() {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        BCCTool.getMedia(new HttpListenerAdapter() {
            @Override
            public void onSuccess(JSONObject responseJSON) {
                reply.set(responseJSON);
            }
        });
        // The listener runs on the main looper, so the looper has to be run until it fires.
        // waitFor fails the test after 2000 frames.
        AppHost.waitFor(() -> reply.get() != null);
        return reply;
    }

    private void authenticate() {
        BCCTool.initial(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        // Two requests means device/auth and the first radio/basic_data have both arrived.
        AppHost.waitFor(() -> api.server.deviceRequests.size() == 2);
    }

    @Test
    public void initialAuthenticatesThenLoadsTheMediaWithTheIssuedDaid() {
        authenticate();
        assertTrue(request(0).startsWith("device/auth {"));
        assertTrue(request(0).contains("app_key=YOUR_APP_KEY"));
        assertEquals("1", RecordTool.getDaid());
        assertEquals("radio/basic_data {daid=1, update=1989-09-09T00:00:00+0800}", request(1));
    }

    @Test
    public void aRejectedTokenReauthenticatesAndRetries() throws Exception {
        authenticate();
        // The new server does not know the token issued by the old one, so the next media request
        // is rejected.
        api.server.stop();
        api.server = AppHost.server("stubs/radio-data.json");
        AtomicReference<JSONObject> reply = getMedia();
        // The three requests are the rejected call, the new authentication and the retry that
        // succeeds.
        assertEquals(3, api.server.deviceRequests.size());
        assertTrue(request(0).startsWith("radio/basic_data"));
        assertTrue(request(1).startsWith("device/auth"));
        assertTrue(request(2).startsWith("radio/basic_data"));
        JSONObject media = reply.get().getJSONArray("media").getJSONObject(0);
        assertEquals("News 1", media.getString("id"));
        assertFalse(media.has("source"));
        assertEquals(3, reply.get().getJSONArray("dj").length());
    }

    @Test
    public void repeatedRejectionsStopAfterTheThirdAttempt() {
        BCCTool.initial(app, "YOUR_APP_KEY", "a wrong secret");
        // With a wrong secret every authentication fails. settle then runs 1.6 s more of looper
        // time to show that no fourth attempt follows.
        AppHost.waitFor(() -> api.server.deviceRequests.size() == 3);
        AppHost.settle();
        assertEquals(3, api.server.deviceRequests.size());
        assertTrue(api.server.deviceRequests.stream().allMatch(r -> r.startsWith("device/auth")));

        // Tokens that expire at once: authentication succeeds, the data request is sent 3 times.
        api.server.deviceRequests.clear();
        api.server.data.addProperty("token_seconds", 0);
        BCCTool.initial(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        // The wait uses >= 6 so an extra request still ends it, and the exact count below then
        // fails.
        AppHost.waitFor(() -> api.server.deviceRequests.size() >= 6);
        AppHost.settle();
        assertEquals(6, api.server.deviceRequests.size());
        assertEquals(3, api.server.deviceRequests.stream().filter(r -> r.startsWith("radio/basic_data")).count());
    }

    @Test
    public void aReplyWithoutDataGivesTheListenerAnEmptyObject() {
        authenticate();
        // Without this entry the reply carries no data, yet the listener still gets onSuccess.
        api.server.data.remove("radio/basic_data");
        AtomicReference<JSONObject> reply = getMedia();
        assertEquals(0, reply.get().length());
    }

    @Test
    public void errorsAreReportedOnlyForLoggedMediaAndAtMostOnceAMinute() {
        authenticate();
        // Until radio/basic_data's reply is in, no media is known and nothing is reported.
        AppHost.waitFor(() -> {
            // Both calls repeat on every frame, but only News 1 has error logging on, and the
            // once-a-minute limit keeps repeats from adding requests.
            BCCTool.sendError("Music 2");
            BCCTool.sendError("News 1");
            return api.server.deviceRequests.size() == 3;
        });
        BCCTool.sendError("Talk 3");
        AppHost.settle();
        assertEquals(3, api.server.deviceRequests.size());
        assertTrue(request(2).startsWith("Log/Error {"));
        assertTrue(request(2).contains("_media=News 1"));
    }

    @Test
    public void onlyBodyCode200SucceedsAndHttpErrorsReachListenersAs503() throws Exception {
        AtomicInteger failure = new AtomicInteger();
        HttpListenerAdapter listener = new HttpListenerAdapter() {
            @Override
            public void onFailure(int statusCode) {
                failure.set(statusCode);
            }
        };
        // A body code other than 200 reaches the listener as that code, 500 here. A missing path
        // is an HTTP error and arrives as 503.
        HttpTool.post(null, "http://radio-api.example/Basic", listener);
        AppHost.waitFor(() -> failure.get() == 500);
        HttpTool.post(null, "http://radio-api.example/missing", listener);
        AppHost.waitFor(() -> failure.get() == 503);

        // An error whose body is a JSON array.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // An HTTP 500 whose body is not a JSON object is reported as 503, not as its status.
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        server.start();
        failure.set(0);
        HttpTool.post(null, "http://localhost:" + server.getAddress().getPort() + "/", listener);
        AppHost.waitFor(() -> failure.get() == 503);
        server.stop(0);
    }
}
