package com.jalridex.olislibrary_v3.socket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An Olisocket message body: one command byte, then the parameter in UTF-8. The ping is the
 * bare command byte 0x01.
 */
public class CmdConverter {

    public static final int REGISTER = 0x02;

    public static byte[] RegisterId(String deviceId) {
        return encode(REGISTER, deviceId);
    }

    public static byte[] encode(int cmd, String param) {
        byte[] bytes = param.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[bytes.length + 1];
        body[0] = (byte) cmd;
        System.arraycopy(bytes, 0, body, 1, bytes.length);
        return body;
    }

    /**
     * Returns {cmd, param}, cmd as a decimal string.
     */
    public static String[] DecodeMsg(byte[] body) {
        return new String[]{String.valueOf(body[0] & 0xFF),
                new String(Arrays.copyOfRange(body, 1, body.length), StandardCharsets.UTF_8)};
    }
}
