package com.jalridex.olislibrary_v3.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameTest {

    @Test
    public void theLengthIsFourBytesBigEndian() {
        byte[] length = ByteArrayHandler.intToByteArray(0x0102A3FF);
        assertArrayEquals(new byte[]{0x01, 0x02, (byte) 0xA3, (byte) 0xFF}, length);
        assertEquals(0x0102A3FF, ByteArrayHandler.byteArrayToInt(length));
        assertEquals(200, ByteArrayHandler.byteArrayToInt(ByteArrayHandler.intToByteArray(200)));
    }

    @Test
    public void aBodyIsOneCommandByteAndAUtf8Parameter() {
        byte[] body = CmdConverter.RegisterId("裝置-1");
        assertEquals(1 + "裝置-1".getBytes(java.nio.charset.StandardCharsets.UTF_8).length, body.length);
        assertArrayEquals(new String[]{String.valueOf(CmdConverter.REGISTER), "裝置-1"}, CmdConverter.DecodeMsg(body));
        assertArrayEquals(new String[]{"200", ""}, CmdConverter.DecodeMsg(new byte[]{(byte) 200}));
    }
}
