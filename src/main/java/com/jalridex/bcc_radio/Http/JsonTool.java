/*
 * Tests whether a response envelope has a "code" field whose value is 200.
 */
package com.jalridex.bcc_radio.Http;

import org.json.JSONObject;

public class JsonTool {

    public static boolean isJsonCode200(JSONObject jsonObject) {
        return jsonObject != null
                && jsonObject.has("code")
                && 200 == jsonObject.optInt("code");
    }

}
