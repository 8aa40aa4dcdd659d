/*
 * Empty implementations of both callbacks, so subclasses override only the ones they need.
 */
package com.jalridex.bcc_radio.Http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpListenerAdapter implements HttpListener {
    @Override
    public void onSuccess(JSONObject responseJSON) throws JSONException {

    }

    @Override
    public void onFailure(int statusCode) {

    }
}
