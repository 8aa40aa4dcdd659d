/*
 * Robolectric tests of JsonTool's POST and GET helpers against the local radio API replacement
 * held by the AppHost.Api rule. They check four things: a JSON POST reply reaches both the
 * per-call and the global success listener, a failing POST with retry on fails exactly three
 * times, a non-JSON reply fails once, and GET failures reach the global failure listener except
 * for a 404. Replies arrive asynchronously, so listeners write into atomic fields and each test
 * polls them with AppHost.waitFor.
 */
package com.jalridex.olislibrary_v3.json;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.jalridex.bcc_radio.AppHost;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonToolTest {

    private static final String API = "http://radio-api.example/";

    /**
     * The server's data object is read again at each request, so a test can add a path to it and
     * change later replies.
     */
    @Rule
    public final AppHost.Api api = new AppHost.Api();
    private final AtomicReference<JSONObject> reply = new AtomicReference<>();
    private final AtomicInteger failures = new AtomicInteger();

    @After
    public void tearDown() {
        // Retry is a static switch, so it is turned off after each test to keep it from leaking
        // into the next one.
        JsonTool.setReTry(false);
    }

    private final JsonTool.OnJsonSuccessListener toReply = new JsonTool.OnJsonSuccessListener() {
        @Override
        public void onSuccess(JSONObject content) {
            reply.set(content);
        }
    };

    /**
     * Each POST carries the fixed param app=2 and counts every failure-listener call.
     */
    private void post(String path) {
        JsonTool.Post(API + path, new RequestParams("app", 2), toReply, new JsonTool.OnFailureListener() {
            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }
        });
    }

    @Test
    public void postHandsTheJsonReplyToItsListenerAndTheGlobalOne() throws Exception {
        AtomicReference<JSONObject> global = new AtomicReference<>();
        JsonTool.setStaticSuccessListener(new JsonTool.OnJsonSuccessListener() {
            @Override
            public void onSuccess(JSONObject content) {
                global.set(content);
            }
        });
        post("Basic");
        AppHost.waitFor(() -> reply.get() != null);
        // Code 500 inside the body still goes to the success listener, so it is chosen by the JSON
        // reply and not by its code field.
        assertEquals(500, reply.get().getInt("code"));
        // JSONObject does not override equals, so this passes only if both listeners got the same
        // instance.
        assertEquals(reply.get(), global.get());
    }

    @Test
    public void aFailedPostIsRetriedWhenRetryIsOnThreeTimesAtMost() throws Exception {
        JsonTool.setReTry(true);
        post("Later");
        // Waiting for three failures and then settling proves that no fourth attempt follows.
        AppHost.waitFor(() -> failures.get() == 3);
        AppHost.settle();
        assertEquals(3, failures.get());

        JsonObject later = new JsonObject();
        later.addProperty("code", 200);
        // The first failure makes the reply ready for the retry.
        JsonTool.Post(API + "Later", null, toReply, new JsonTool.OnFailureListener() {
            @Override
            public void onFailure() {
                api.server.data.add("Later", later);
            }
        });
        AppHost.waitFor(() -> reply.get() != null);
        assertEquals(200, reply.get().getInt("code"));
    }

    @Test
    public void aReplyThatIsNotJsonIsNotRetried() {
        JsonTool.setReTry(true);
        // The replacement serves this path as PNG bytes with status 200, which fails once as
        // non-JSON even with retry on.
        post("images/ad.png");
        AppHost.waitFor(() -> failures.get() == 1);
        AppHost.settle();
        assertEquals(1, failures.get());
    }

    @Test
    public void getFailuresReachTheGlobalListenerExceptFor404() {
        JsonTool.setStaticFailureListener(new JsonTool.OnFailureListener() {
            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }
        });
        // The value starts at -1, so neither the 404 wait nor the transport-error wait (status 0)
        // can pass before a reply.
        AtomicInteger status = new AtomicInteger(-1);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                status.set(statusCode);
            }
        };
        JsonTool.Get(API + "missing", handler);
        AppHost.waitFor(() -> status.get() == 404);
        // The 404 has already reached the handler, so a zero count shows the global listener
        // skipped it.
        assertEquals(0, failures.get());
        // Nothing listens on port 81: a transport error, after the client's own retries.
        JsonTool.Get("http://radio-api.example:81/", handler);
        AppHost.waitFor(() -> status.get() == 0);
        assertEquals(1, failures.get());
        // With params, the handler hears the failure too.
        JsonTool.Get(API + "missing", new RequestParams("app", 2), handler);
        // The status is 0 from the previous call, so it reaching 404 proves this call's failure
        // was heard.
        AppHost.waitFor(() -> status.get() == 404);
    }
}
