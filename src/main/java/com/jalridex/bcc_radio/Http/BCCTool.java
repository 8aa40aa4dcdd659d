/*
 * Talks to the radio backend through static state shared by all callers. initial stores the
 * context and credentials, clears cached state and authenticates. A successful authentication
 * stores daid and token in RecordTool and then fetches basic data, which fills mediaList so
 * sendError can check each media entry's error-log flag. Every request goes through authPost,
 * which attaches the current token, hands the data to the caller and, on a 304 code, authenticates
 * again and retries within an attempt limit. initial must run before any other call, because auth,
 * reAuth and sendError all dereference context.
 */
package com.jalridex.bcc_radio.Http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.jalridex.olislibrary_v3.tool.JAVATool;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCCTool {
    private static final String VERSION = "1.0.0";
    /**
     * Set only by initial; until then auth, reAuth and sendError throw a NullPointerException when
     * they use it.
     */
    private static Context context;
    private static String app_key;
    private static String app_secret;
    /**
     * Time of the last error report, shared by all media ids, so the one-per-minute limit is
     * global rather than per media.
     */
    private static Date preDate;

    private static final String API = "https://api.radio.example:456/";
    private static final String auth = API + "device/auth";
    private static final String basic_data = API + "radio/basic_data";
    private static final String Error = API + "Log/Error";

    private static String _log = "";

    /**
     * Replaced whenever a basic_data reply carries a media array; sendError looks entries up here
     * by id.
     */
    private static ArrayList<Media> mediaList = new ArrayList<>();

    /**
     * Clears the cached media before authenticating, so sendError matches nothing until the new
     * fetch arrives.
     */
    public static void initial(Context c, String key, String secret){
        context = c;
        app_key = key;
        app_secret = secret;

        mediaList.clear();
        _log = "";
        auth();
    }

    /**
     * Unlike reAuth it sends launch=1. On success it stores daid, or "-1" when the reply lacks
     * one, and the token, then calls getMedia with no listener so that only mediaList is filled.
     * Failures are ignored.
     */
    private static void auth(){
        RequestParams params = new RequestParams();
        params.put("app_key",app_key);
        params.put("app_secret",app_secret);
        params.put("device_id", Build.SERIAL); //裝置真實id
        params.put("launch",1);
        params.put("sdk_version",VERSION);
        params.put("platform","mobile");
        params.put("os","Android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_name",Build.MODEL);
        params.put("app_id", context.getPackageName());
        params.put("app_version", JAVATool.getVersionName(context));
        authPost(auth, params, new HttpListenerAdapter() {
            @Override
            public void onSuccess(JSONObject responseJSON) throws JSONException {
                super.onSuccess(responseJSON);
                if (responseJSON != null) {
                    RecordTool.setDaid(responseJSON.optString("daid","-1"));
                    RecordTool.setToken(responseJSON.optString("token"));
                    getMedia(null);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                super.onFailure(statusCode);

            }
        });

    }

    /**
     * Uses the first media whose id equals media_id and returns right after it whether or not a
     * report was sent; an unknown id does nothing. media_id must not be null, since equals is
     * called on it.
     */
    public static void sendError(String media_id){
        for (Media item : mediaList){
            if (media_id.equals(item.id)) {
                if ("1".equals(item.error_log_enable)) {
                    Date now = new Date();
                    // report at most once per minute
                    if (preDate == null || 60 * 1000 < now.getTime() - preDate.getTime()) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        String carrierName = tm.getNetworkOperatorName();
                        // preDate is set before the post, so a report whose post fails still
                        // blocks further reports for the next minute.
                        preDate = now;
                        RequestParams params = new RequestParams();
                        params.put("daid", RecordTool.getDaid());
                        params.put("_media", item.id);
                        params.put("reason", "stop_play");
                        params.put("connect_mode", getConnectivityStatus(context));
                        params.put("telecom", carrierName);
                        authPost(Error, params, null);
                    }
                }
                return;
            }
        }
    }

    /**
     * Sends the daid and the stored update time. The listener gets a new object holding only those
     * of dj, program, program_item and media that are present, so a reply without arrays yields an
     * empty object.
     */
    public static void getMedia(final HttpListener l){
        RequestParams params = new RequestParams();
        params.put("daid",RecordTool.getDaid());
        params.put("update", RecordTool.getUpdatetime(context));
        authPost(basic_data, params, new HttpListenerAdapter() {
            @Override
            public void onSuccess(JSONObject responseJSON) throws JSONException {
                super.onSuccess(responseJSON);
                // A reply without a data object has no arrays to pass on.
                if (responseJSON == null) responseJSON = new JSONObject();
                JSONObject j = new JSONObject();
                if (responseJSON.optJSONArray("dj") != null) {
                    j.put("dj", responseJSON.optJSONArray("dj"));
                }
                if (responseJSON.optJSONArray("program") != null) {
                    j.put("program", responseJSON.optJSONArray("program"));
                }
                if (responseJSON.optJSONArray("program_item") != null) {
                    j.put("program_item", responseJSON.optJSONArray("program_item"));
                }
                if (responseJSON.optJSONArray("media") != null) {
                    mediaList.clear();
                    Gson gson = new Gson();
                    JSONArray array = responseJSON.optJSONArray("media");
                    for (int i = 0; i < array.length(); i++) {
                        // Each entry is parsed into Media before its "source" is removed, so the
                        // cached Media keeps source while the array passed to the listener no
                        // longer has it.
                        mediaList.add(gson.fromJson(array.optJSONObject(i).toString(), Media.class));
                        array.optJSONObject(i).remove("source");
                    }
                    j.put("media", array);
                }
                if (l != null) {
                    l.onSuccess(j);
                }
            }
        });
    }

    /**
     * Attempts start at 1, and the counter grows with each re-authentication and its retry.
     */
    private static void authPost(final String URL, final RequestParams params){
        authPost(URL, params, null);
    }
    private static void authPost(final String URL, final RequestParams params, final HttpListener httpListener){
        authPost(URL, params, httpListener, 1);
    }
    /**
     * Trace: the first try runs at 1. A 304 re-authenticates at 2 and retries at 2; a second 304
     * does the same at 3; a third 304 starts authentication at 4, which returns here at once. The
     * original request is thus sent at most three times.
     */
    private static void authPost(final String URL, final RequestParams params, final HttpListener httpListener, final int counter){
        if(3 < counter) return;

        // The token is read on each call, so a retry after re-authentication carries the new
        // token.
        HttpTool.getClient().addHeader("token", RecordTool.getToken());
        HttpTool.post(null, URL, params, new HttpListener() {
            @Override
            public void onSuccess(JSONObject responseJSON) throws JSONException {
                if (httpListener != null) {
                    httpListener.onSuccess(responseJSON);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                // 304: token rejected, authenticate again and retry
                if (304 == statusCode) {
                    // On this path httpListener is not told of the 304; it hears back only if a
                    // retry succeeds or fails with another code.
                    reAuth();
                } else {
                    if (httpListener != null) {
                        httpListener.onFailure(statusCode);
                    }
                }
            }
            // Sends the same fields as auth except launch, and posts at counter + 1 so
            // authentication attempts count against the same limit as the retries.
            private void reAuth(){
                RequestParams authParams = new RequestParams();
                authParams.put("app_key",app_key);
                authParams.put("app_secret",app_secret);
                authParams.put("device_id", Build.SERIAL); //裝置真實id
                authParams.put("sdk_version",VERSION);
                authParams.put("platform","mobile");
                authParams.put("os","Android");
                authParams.put("os_version", Build.VERSION.RELEASE);
                authParams.put("device_name",Build.MODEL);
                authParams.put("app_id", context.getPackageName());
                authParams.put("app_version", JAVATool.getVersionName(context));
                authPost(auth, authParams, new HttpListenerAdapter() {
                    @Override
                    public void onSuccess(JSONObject responseJSON) throws JSONException {
                        super.onSuccess(responseJSON);
                        if (responseJSON != null) {
                            RecordTool.setDaid(responseJSON.optString("daid","-1"));
                            RecordTool.setToken(responseJSON.optString("token"));
                            // The original params are sent again with the new daid, and this retry
                            // counts on from the re-authentication.
                            params.put("daid",RecordTool.getDaid());
                            authPost(URL, params, httpListener, counter + 1);
                        }
                    }
                }, counter + 1);
            }
        });

    }

    /**
     * Returns "Wifi" for a connected Wi-Fi network and "LTE" for any connected mobile network; a
     * null context, no active network, a network that is not connected or any other type yields
     * "".
     */
    private static String getConnectivityStatus(Context context) {
        String status = "";
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.isConnected()) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        status = "Wifi";
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        status = "LTE";
                    }
                }
            }
        }
        return status;
    }
}
