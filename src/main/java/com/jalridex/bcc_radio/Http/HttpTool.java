/*
 * Sends POST requests through loopj clients and unwraps a JSON envelope holding "code" and "data".
 * post uses the synchronous client on threads without a Looper and the asynchronous client
 * otherwise, with a ten-second timeout. A body whose code is 200 sends its data to the per-call
 * listener and the static adapter, any other code becomes onFailure with that code, and transport
 * or non-JSON failures become 503. The static adapter set through setStaticHttpListenerAdapter
 * sees every post except 304 failures. Results are dropped when the given activity is finishing.
 */
package com.jalridex.bcc_radio.Http;

import android.app.Activity;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.jalridex.olislibrary_v3.tool.JJLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTool {

    private static final String TAG = "HttpTool";

    /**
     * Single global observer, replaced on each set call; it gets every success and each failure
     * except 304 from all posts.
     */
    private static HttpListenerAdapter mStaticHttpListenerAdapter;
    /**
     * Both clients are static and shared, so a header added through getClient, such as BCCTool's
     * token, stays on that client for later requests.
     */
    private static final AsyncHttpClient asyncHttpClient;
    private static final SyncHttpClient syncHttpClient;

    static {
        asyncHttpClient = new AsyncHttpClient();
        syncHttpClient = new SyncHttpClient();
    }

    // threads without a Looper cannot receive async callbacks
    public static AsyncHttpClient getClient() {
        if (Looper.myLooper() == null) {
            return syncHttpClient;
        }
        return asyncHttpClient;
    }

    public static void setStaticHttpListenerAdapter(HttpListenerAdapter httpListenerAdapter) {
        mStaticHttpListenerAdapter = httpListenerAdapter;
    }

    /**
     * These overloads fill in an empty RequestParams, a null listener, or both.
     */
    public static void post(Activity activity, String Url) {
        post(activity, Url, new RequestParams(), null);
    }

    public static void post(Activity activity, String Url, HttpListener httpListener) {
        post(activity, Url, new RequestParams(), httpListener);
    }

    public static void post(Activity activity, String Url, RequestParams params) {
        post(activity, Url, params, null);
    }

    public static void post(final Activity activity, final String Url, final RequestParams params, final HttpListener httpListener) {
        // A null activity means results are never suppressed.
        final boolean hasActivity = activity != null;
        // The timeout is set on the shared client, so it also applies to later requests made
        // through it.
        getClient().setTimeout(10 * 1000);

        getClient().post(Url, params, new JsonHttpResponseHandler() {

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJSON) {
                // A success with a null JSON body produces no callback at all.
                if (responseJSON != null) {
                    JJLog.e(TAG, "onSuccess  : " + Url);
                    if (hasActivity && activity.isFinishing()) {
                        return;
                    }
                    try {
                        // Success depends on the body's code, not the HTTP status: an HTTP 200
                        // carrying {"code":304} goes to onFailure(304).
                        if (JsonTool.isJsonCode200(responseJSON)) {
                            // When "data" is missing, listeners get null.
                            JSONObject dataJSONObject = responseJSON.optJSONObject("data");
                            if (httpListener != null) {
                                httpListener.onSuccess(dataJSONObject);
                            }
                            if (mStaticHttpListenerAdapter != null) {
                                mStaticHttpListenerAdapter.onSuccess(dataJSONObject);
                            }
                        } else {
                            HttpTool.onFailure(responseJSON.optInt("code"), httpListener);
                        }
                    } catch (JSONException e) {
                        // A JSONException thrown by a listener is only printed here; nothing
                        // reports it as a failure.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The real HTTP status is replaced by 503, and nothing is reported when
                // responseString is null.
                if (responseString != null) {
                    JJLog.e(TAG, "onFailure : " + Url + "\n" +
                            "Response  : " + responseString);
                    if (hasActivity && activity.isFinishing()) {
                        return;
                    }

                    HttpTool.onFailure(503, httpListener);
                }
            }

            // loopj reports transport errors and JSON error bodies here, not as a string.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // String.valueOf turns a null body into the text "null", so these variants always
                // reach the 503 path.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * The per-call listener always hears first; the static adapter is skipped for 304, which
     * BCCTool handles by re-authenticating.
     */
    private static void onFailure(int statusCode, HttpListener httpListener) {
        if (httpListener != null) {
            httpListener.onFailure(statusCode);
        }
        if (304 == statusCode) {
            //權限驗證失敗
        } else if (mStaticHttpListenerAdapter != null) {
            mStaticHttpListenerAdapter.onFailure(statusCode);
        }
    }

}
