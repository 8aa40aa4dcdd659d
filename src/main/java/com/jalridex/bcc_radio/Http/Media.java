package com.jalridex.bcc_radio.Http;

/**
 * One entry of radio/basic_data's media list, filled by Gson. sendError matches id against the
 * channel name and reports only when error_log_enable is "1".
 */
public class Media {
    public String id;
    public String error_log_enable;
}
