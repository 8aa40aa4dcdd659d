/*
 * Parcelable model of one radio station that carries its name, image, DJ, program, time, two
 * stream addresses and a play flag between Android components. getStream chooses between the
 * streams by android_source. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package com.jalridex.bcc_radio.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class Radio implements Parcelable {
    public String name;
    public String imagefile;
    public String android_source;

    public String dj;

    public String androidStream;
    private String iosStream;

    private String programInfo;
    public String program;
    public String time;
    public boolean isPlay = false;

    public Radio() {
    }

    /**
     * Order: name, imagefile, androidStream, iosStream, programInfo, program, time, dj, isPlay,
     * android_source. A new field must go at the same place in both methods, or every later field
     * is read into the wrong slot.
     */
    protected Radio(Parcel in) {
        name = in.readString();
        imagefile = in.readString();
        androidStream = in.readString();
        iosStream = in.readString();
        programInfo = in.readString();
        program = in.readString();
        time = in.readString();
        dj = in.readString();
        isPlay = in.readByte() != 0;
        android_source = in.readString();
    }

    /**
     * Returns androidStream only when android_source is exactly "RTMP"; any other value, null
     * included, gives iosStream.
     */
    public String getStream() {
        if ("RTMP".equals(android_source)) {
            return androidStream;
        }
        return iosStream;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imagefile);
        dest.writeString(androidStream);
        dest.writeString(iosStream);
        dest.writeString(programInfo);
        dest.writeString(program);
        dest.writeString(time);
        dest.writeString(dj);
        // The boolean is written as byte 1 or 0, and the constructor reads any nonzero byte as
        // true.
        dest.writeByte((byte) (isPlay ? 1 : 0));
        dest.writeString(android_source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Radio> CREATOR = new Creator<Radio>() {
        @Override
        public Radio createFromParcel(Parcel in) {
            return new Radio(in);
        }

        @Override
        public Radio[] newArray(int size) {
            return new Radio[size];
        }
    };
}
