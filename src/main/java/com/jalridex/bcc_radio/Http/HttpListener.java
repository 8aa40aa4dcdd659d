/*
 * Callback contract: unwrapped data on success, an integer code on failure.
 */
package com.jalridex.bcc_radio.Http;

import org.json.JSONException;
import org.json.JSONObject;

public interface HttpListener {
    void onSuccess(JSONObject responseJSON) throws JSONException;
    void onFailure(int statusCode);
}
