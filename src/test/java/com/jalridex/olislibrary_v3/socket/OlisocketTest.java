/*
 * Robolectric tests of Olisocket, a TCP client that reads length-prefixed frames. The first test
 * runs against the SocketServer replacement: the register listener sends a device id, and the
 * server can then push a command to that id. That message must reach the listener on the main
 * thread, and after close the server can no longer push, even 3 s later. The second test uses a
 * bare ServerSocket to send a frame's 4-byte length in two pieces. It then counts threads running
 * a pingServerRun frame to check that a reconnection leaves only one.
 */
package com.jalridex.olislibrary_v3.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.jalridex.bcc_radio.AppHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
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
        // Port 0 lets the system pick a free port, which getPort then reports.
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
                    // The listener cannot throw a checked exception, so a failed send is rethrown
                    // unchecked.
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

        // push stays false until device-1's registration has reached the server, so this also
        // waits for the register step.
        AppHost.waitFor(() -> server.push("device-1", 7, "你好 radio"));
        AppHost.waitFor(() -> !messages.isEmpty());
        // Command 7 and the non-ASCII text arrive unchanged, and true shows the listener ran on
        // the main looper.
        assertEquals("7 你好 radio true", messages.get(0));

        socket.close();
        AppHost.waitFor(() -> !server.push("device-1", 7, "bye"));
        Thread.sleep(3000);
        // Still false after 3 s, so close did not trigger a reconnect; the count below shows no
        // second registration either.
        assertFalse(server.push("device-1", 7, "bye"));
        assertEquals(1, registered.get());
        server.close();
    }

    private static long pingThreads() {
        // Counts live threads with any stack frame whose class name ends in pingServerRun.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("pingServerRun"))).count();
    }

    @Test
    public void aLengthInPiecesStillFramesAndAReconnectLeavesOnePingThread() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // A baseline, so ping threads left over from other tests do not skew the count.
        long before = pingThreads();
        try (ServerSocket server = new ServerSocket(0)) {
            Olisocket socket = new Olisocket(RuntimeEnvironment.getApplication(), "localhost", server.getLocalPort());
            socket.setOnMsgListener(new Olisocket.OnMsgListener() {
                @Override
                public void OnMsg(int cmd, String msg) {
                    messages.add(cmd + " " + msg);
                }
            });
            socket.start();
            long connected;
            try (Socket first = server.accept()) {
                connected = System.currentTimeMillis();
                // Without Nagle's delay, the two halves of the length go out as separate segments.
                first.setTcpNoDelay(true);
                byte[] body = CmdConverter.encode(7, "split");
                OutputStream out = first.getOutputStream();
                // The first 2 bytes of the 4-byte length, then a 300 ms pause, so the client has
                // to read the length in pieces.
                out.write(ByteArrayHandler.intToByteArray(body.length), 0, 2);
                Thread.sleep(300);
                out.write(ByteArrayHandler.intToByteArray(body.length), 2, 2);
                out.write(body);
                AppHost.waitFor(() -> !messages.isEmpty());
                assertEquals("[7 split]", messages.toString());
                // Closing this socket at the end of the block makes the client reconnect, which
                // the next accept takes.
                Thread.sleep(5000);
            }
            // The first connection's ping thread wakes after 30 s, the second's after 37 s or more.
            try (Socket second = server.accept()) {
                // This sleeps until 33 s after the first connection, between the two wake times in
                // the comment above.
                Thread.sleep(connected + 33000 - System.currentTimeMillis());
                assertEquals(before + 1, pingThreads());
            }
            socket.close();
        }
    }
}
