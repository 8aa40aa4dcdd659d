package com.jalridex.olislibrary_v3.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.jalridex.bcc_radio.AppHost;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.SocketServer;

@RunWith(RobolectricTestRunner.class)
public class OlisocketTest {

    @Test
    public void registersGetsPushedMessagesOnTheMainThreadAndCloses() throws Exception {
        SocketServer server = new SocketServer(0);
        AtomicInteger registered = new AtomicInteger();
        List<String> messages = new CopyOnWriteArrayList<>();
        final Olisocket socket = new Olisocket(RuntimeEnvironment.getApplication(), "localhost", server.getPort());
        socket.setOnRegisterListener(new Olisocket.OnRegisterListener() {
            @Override
            public void OnRegister() {
                try {
                    socket.sendRegisterMsg("device-1");
                    registered.incrementAndGet();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).setOnMsgListener(new Olisocket.OnMsgListener() {
            @Override
            public void OnMsg(int cmd, String msg) {
                messages.add(cmd + " " + msg + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        socket.start();

        AppHost.waitFor(() -> server.push("device-1", 7, "你好 radio"));
        AppHost.waitFor(() -> !messages.isEmpty());
        assertEquals("7 你好 radio true", messages.get(0));

        socket.close();
        AppHost.waitFor(() -> !server.push("device-1", 7, "bye"));
        Thread.sleep(3000);
        assertFalse(server.push("device-1", 7, "bye"));
        assertEquals(1, registered.get());
        server.close();
    }
}
