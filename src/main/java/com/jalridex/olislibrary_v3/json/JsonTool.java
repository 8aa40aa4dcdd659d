/*
 * Sends HTTP POST and GET requests through one of two shared loopj clients and reports results to
 * per-call listeners, with process-wide static listeners as a second layer. Every public Post
 * overload fills the missing listeners with null and starts the private Post at attempt 1. Its
 * response handler logs the reply and hands the parsed JSONObject or raw string to the listeners.
 * On failure it tells a failure listener and may send the same request again. Get passes raw bytes
 * straight to the caller's handler, and the retry flag and both static listeners affect every
 * later request from any caller.
 */
package com.jalridex.olislibrary_v3.json;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.jalridex.olislibrary_v3.tool.JJLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTool {

    public interface OnSuccessListener {
        void onSuccess(String content) throws JSONException;
    }
    public interface OnJsonSuccessListener {
        void onSuccess(JSONObject content) throws JSONException;
    }

    /**
     * Applies to all later POSTs; the flag is read when each failure arrives, so changing it also
     * affects requests already in flight.
     */
    public static void setReTry(boolean isReTry) {
        JsonTool.isReTry = isReTry;
    }

    /**
     * Defaults to false, so without setReTry(true) a failed POST is sent once.
     */
    private static boolean isReTry;

    public interface OnFailureListener {
        void onFailure();
    }

    private final static AsyncHttpClient syncHttpClient = new SyncHttpClient();

    /**
     * Picks the client by the calling thread. A thread without a Looper gets the SyncHttpClient,
     * which runs the request on that thread, so the callbacks happen before the call returns. A
     * thread with a Looper gets the AsyncHttpClient, whose callbacks come back on that Looper.
     */
    private static AsyncHttpClient getClient() {
        if(Looper.myLooper() == null)
        {
            return syncHttpClient;
        }
        else
        {
            return asyncHttpClient;
        }
    }

    private final static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    public static void Post(final String Url, final RequestParams params) {
        Post(Url, params, null, null, null);
    }

    public static void Post(final String Url, final RequestParams params, final OnJsonSuccessListener onJsonSuccessListener) {
        Post(Url, params, null, onJsonSuccessListener, null);
    }

    public static void Post(final String Url, final RequestParams params, final OnJsonSuccessListener onJsonSuccessListener, final OnFailureListener onFailureListener) {
        Post(Url, params, null, onJsonSuccessListener, onFailureListener);
    }

    public static void Post(final String Url, final RequestParams params, final OnSuccessListener onSuccessListener) {
        Post(Url, params, onSuccessListener, null);
    }

    public static void Post(final String Url, final RequestParams params, final OnSuccessListener onSuccessListener, final OnFailureListener onFailureListener) {
        Post(Url, params, onSuccessListener, null, onFailureListener);
    }

    public static void Post(final String Url, final RequestParams params, final OnSuccessListener onSuccessListener, final OnJsonSuccessListener onJsonSuccessListener, final OnFailureListener onFailureListener) {
        Post(Url, params, onSuccessListener, onJsonSuccessListener, onFailureListener, 1);
    }

    // With retry on, a request is sent 3 times at most.
    private static void Post(final String Url, final RequestParams params, final OnSuccessListener onSuccessListener, final OnJsonSuccessListener onJsonSuccessListener, final OnFailureListener onFailureListener, final int counter) {
        // The 10-second timeout is set on the shared client, so it also holds for any other
        // request that client sends.
        getClient().setTimeout(10 * 1000);
        getClient().post(Url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                // Only the plain string listener gets a string reply, and the static success
                // listener is not called here; a JSONException thrown by the listener is turned
                // into a failure report.
                if (response != null) {
                    JJLog.e("String : " + response);
                    if (onSuccessListener != null) {
                        try {
                            onSuccessListener.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            JsonTool.onFailure(onFailureListener);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    JJLog.e(Url + "\n" + ((params!=null)?params.toString():"") + "\nJSONObject : " + response.toString());
                    // Listeners run in this order: the per-call JSON listener, the static success
                    // listener, then the string listener with the object re-serialised. A
                    // JSONException from any of them skips the ones after it and reports a failure
                    // instead.
                    try {
                        if (onJsonSuccessListener != null) {
                            onJsonSuccessListener.onSuccess(response);
                        }
                        if (StaticSuccessListener != null) {
                            StaticSuccessListener.onSuccess(response);
                        }
                        if (onSuccessListener != null) {
                            onSuccessListener.onSuccess(response.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        JsonTool.onFailure(onFailureListener);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                JJLog.e("onFailureS : " + Url + "\n" + ((params!=null)?params.toString():"") + "\n" + responseString);
                // The failure listener is told on every failed attempt, so with retry on it can
                // fire up to three times for one Post.
                JsonTool.onFailure(onFailureListener);
                // Responses that are not JSON are not retried
                if (!isReTry || 3 <= counter || (null != throwable && throwable.toString().equals("org.json.JSONException: Response cannot be parsed as JSON data"))
                        )
                    return;
                // Example with retry on: the first failure has counter 1 and sends attempt 2, that
                // failure sends attempt 3, and the failure of attempt 3 stops because 3 <=
                // counter.
                Post(Url, params, onSuccessListener, onJsonSuccessListener, onFailureListener, counter + 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                JJLog.e("onFailureJ : " + Url + "\n" + ((params!=null)?params.toString():""));
                JsonTool.onFailure(onFailureListener);
                if (!isReTry || 3 <= counter || (null != throwable && throwable.toString().equals("org.json.JSONException: Response cannot be parsed as JSON data"))
                        )
                    return;
                Post(Url, params, onSuccessListener, onJsonSuccessListener, onFailureListener, counter + 1);
            }

        });
    }

    /**
     * A per-call failure listener replaces the static one; the static listener runs only when the
     * caller gave none.
     */
    private static void onFailure(OnFailureListener onFailureListener) {
        if (onFailureListener != null) {
            onFailureListener.onFailure();
        } else if (StaticFailureListener != null) {
            StaticFailureListener.onFailure();
        }
    }

    /**
     * The caller's handler is called without a null check in both callbacks. On failure the static
     * failure listener runs first and then the caller's handler, so both are told.
     */
    public static void Get(final String url, final RequestParams params, final AsyncHttpResponseHandler listener) {
        JJLog.e("Get " + url);
        JJLog.e("Get " + params);
        getClient().setTimeout(10 * 1000);
        getClient().get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                listener.onSuccess(statusCode, headers, binaryData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                if (StaticFailureListener != null) {
                    StaticFailureListener.onFailure();
                }
                listener.onFailure(statusCode, headers, binaryData, error);
            }

        });
    }

    public static void Get(final String url, final AsyncHttpResponseHandler listener) {
        JJLog.e("Get " + url);
        getClient().setTimeout(10 * 1000);
        getClient().get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                listener.onSuccess(statusCode, headers, binaryData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // Unlike the Get with parameters, a 404 does not reach the static failure
                // listener; the caller's handler still gets it.
                if (StaticFailureListener != null && statusCode != 404) {
                    StaticFailureListener.onFailure();
                }
                listener.onFailure(statusCode, headers, binaryData, error);
            }

        });
    }

    /**
     * Called for every JSONObject success from Post, after the per-call JSON listener, whichever
     * request it came from.
     */
    public static void setStaticSuccessListener(OnJsonSuccessListener onSuccessListener) {
        StaticSuccessListener = onSuccessListener;
    }

    /**
     * Post uses it only as a fallback when a request has no failure listener, but both Get methods
     * call it on failure (except a 404 in the Get without parameters).
     */
    public static void setStaticFailureListener(OnFailureListener onFailureListener) {
        StaticFailureListener = onFailureListener;
    }

    private static OnJsonSuccessListener StaticSuccessListener;
    private static OnFailureListener StaticFailureListener;

}
