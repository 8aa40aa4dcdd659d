/*
 * Holds one advertisement entry that Gson maps from the ad list response.
 */
package com.jalridex.bcc_radio;

public class Advertisement {

    public String location;
    public String url;
    public String image_url;
}
