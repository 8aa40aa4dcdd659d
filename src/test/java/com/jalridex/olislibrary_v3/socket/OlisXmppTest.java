/*
 * Robolectric test of OlisXmpp against a prosody XMPP server that runs as a child process for the
 * whole class. Two clients join one multi-user room and both hear a room message. One client gets
 * a direct chat, and onDestroy disconnects both and leaves no main-looper task behind. A Smack
 * connection-creation listener collects each connection the clients open, so the test can check
 * joined rooms, send the direct chat as alice and check disconnection. A stanza interceptor
 * records whether presences go out on the main thread.
 */
package com.jalridex.olislibrary_v3.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalridex.bcc_radio.AppHost;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

/**
 * Against Debian's prosody, started here with stubs/prosody.cfg.lua.
 */
@RunWith(RobolectricTestRunner.class)
public class OlisXmppTest {

    /**
     * Shared by all tests in the class: started once before them and destroyed once after.
     */
    private static Process prosody;

    @BeforeClass
    public static void startProsody() throws Exception {
        new File("target/prosody").mkdirs();
        // Running prosody in the foreground keeps this handle on the server itself, so destroy
        // stops it; inheritIO puts its log in the test output.
        prosody = new ProcessBuilder("prosody", "-F", "--config", "stubs/prosody.cfg.lua").inheritIO().start();
        // This polls until the port accepts a connection: 101 tries 100 ms apart, about 10 s.
        // After the last try it rethrows that try's IOException.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", 5322)) {
                return;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopProsody() {
        prosody.destroy();
    }

    /**
     * Copy-on-write lists, because Smack's threads append to them while the test thread reads them
     * in its waits.
     */
    private final List<XMPPConnection> connections = new CopyOnWriteArrayList<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<Boolean> presencesOnMain = new CopyOnWriteArrayList<>();

    private OlisXmpp client(final String name) {
        // Each record is tagged with the client's name and whether it came from the room or a
        // direct chat, so the waits can check who heard what.
        return new OlisXmpp("localhost", "localhost", 5322).setOnRoomMsgListener(new OlisXmpp.OnMsgListener() {
            @Override
            public void OnMsg(Message message) {
                heard.add(name + " room " + message.getBody());
            }
        }).setOnMsgListener(new OlisXmpp.OnMsgListener() {
            @Override
            public void OnMsg(Message message) {
                heard.add(name + " chat " + message.getBody());
            }
        });
    }

    @Test
    public void clientsJoinARoomHearEachOtherGetChatsAndDisconnectOnDestroy() throws Exception {
        // The registry listener is global, so it sees every connection created from here on,
        // including the two each client opens.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                connections.add(connection);
                // The room join sends a presence and waits for the reply: not on the main thread.
                connection.addStanzaInterceptor(stanza -> presencesOnMain.add(Looper.myLooper() == Looper.getMainLooper()),
                        StanzaTypeFilter.PRESENCE);
            }
        });
        // A base-36 timestamp makes the room and user names unique per run (nanoTime 123456789
        // gives "21i3v9"), so leftovers on the server cannot clash.
        String id = Long.toString(System.nanoTime(), 36);
        String room = "room" + id + "@conference.localhost";
        OlisXmpp alice = client("alice");
        OlisXmpp bob = client("bob");
        alice.connectRoom(room, "alice" + id, "secret");
        // The second argument becomes the account's local part, as the direct chat to
        // bob+id@localhost below relies on.
        bob.connectRoom(room, "bob" + id, "secret");

        AppHost.waitFor(() -> connections.size() == 2 && connections.stream()
                .allMatch(c -> MultiUserChatManager.getInstanceFor(c).getJoinedRooms().size() == 1));
        assertFalse(presencesOnMain.contains(true));
        alice.sendMessageToRoom("hello room");
        // The room sends each message to every occupant, the sender included, so alice hears her
        // own message too.
        AppHost.waitFor(() -> heard.contains("bob room hello room") && heard.contains("alice room hello room"));
        // The two connections can be created in either order, so alice's is picked by the local
        // part of its user JID.
        XMPPConnection aliceConnection = connections.get(0).getUser().toString().startsWith("alice")
                ? connections.get(0) : connections.get(1);
        // The direct chat is sent through Smack itself, so only bob's chat listener in OlisXmpp is
        // under test here.
        ChatManager.getInstanceFor(aliceConnection).chatWith(JidCreate.entityBareFrom("bob" + id + "@localhost")).send("hi bob");
        AppHost.waitFor(() -> heard.contains("bob chat hi bob"));

        alice.onDestroy();
        bob.onDestroy();
        // Nothing is left to run: the room join check is not posted again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Settling lets the disconnects finish before connection state is read.
        AppHost.settle();
        // Still two after destroy: neither client opened a new connection on the way down.
        assertEquals(2, connections.size());
        for (XMPPConnection connection : connections) {
            assertFalse(connection.isConnected());
        }
    }
}
