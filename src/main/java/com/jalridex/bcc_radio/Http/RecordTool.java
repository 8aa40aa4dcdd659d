/*
 * Keeps the session daid and token in static memory only, so both are lost when the process ends,
 * and saves the last update time in the private SharedPreferences file "OLIS_RECORD". BCCTool
 * writes daid and token after authentication and reads all three when it builds requests;
 * getUpdatetime returns a fixed default until a value is saved.
 */
package com.jalridex.bcc_radio.Http;

import android.content.Context;
import android.content.SharedPreferences;

public class RecordTool {
    private static final String RECORD_UPDATETIME = "RECORD_UPDATETIME";

    private static String daid = "";
    public static void setDaid(String key){
        daid = key;
    }
    public static String getDaid(){
        return daid;
    }

    private static String token = "";
    public static void setToken(String key){
        token = key;
    }
    public static String getToken(){
        return token;
    }

    public static SharedPreferences getRecord(Context context) {
        return context.getSharedPreferences("OLIS_RECORD", Context.MODE_PRIVATE);
    }

    public static void setUpdatetime(Context context, String key) {
        getRecord(context).edit().putString(RECORD_UPDATETIME, key).apply();
    }

    public static String getUpdatetime(Context context) {
        return getRecord(context).getString(RECORD_UPDATETIME, "1989-09-09T00:00:00+0800");
    }
}
