/*
 * Keeps one Smack XMPP connection over TCP alive, registers and logs in the account, joins a
 * multi-user chat room, and delivers incoming messages to listeners on the thread that built the
 * object. connectRoom stores the room and credentials and calls connect. connect tears down the
 * old link and starts a thread that builds the connection once, connects, tries in-band account
 * creation and logs in; a failure schedules another connect after a random delay. Authentication
 * starts a 3-second loop that joins the room while it is not joined, and a closed connection calls
 * connect again. BLOCK guards the connection and room, and onDestroy ends all of this by clearing
 * isRunning.
 */
package com.jalridex.olislibrary_v3.socket;

import android.os.Handler;

import com.jalridex.olislibrary_v3.tool.JJLog;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class OlisXmpp implements IncomingChatMessageListener {

    public interface OnMsgListener {
        void OnMsg(Message message);
    }

    private String ServiceName = "";
    private String SOCKET_URL = "";
    private int SOCKET_PORT = 5222;

    /**
     * ServiceName becomes the XMPP domain, while SOCKET_URL and SOCKET_PORT name the host and port
     * actually dialled, so the two can differ.
     */
    public OlisXmpp(String ServiceName,String SOCKET_URL,int SOCKET_PORT) {
        this.ServiceName = ServiceName;
        this.SOCKET_URL = SOCKET_URL;
        this.SOCKET_PORT = SOCKET_PORT;
    }


    private String account;
    private String password;

    private XMPPTCPConnection connection;
    private Thread connectThread;
    /**
     * Created when the object is built, so the object must be constructed on a thread with a
     * Looper. Every message callback, the join-loop timer and the reconnect timer run on that
     * Looper.
     */
    private Handler MainHandler = new Handler();

    private String roomName;


    /**
     * Held around connecting, disconnecting, joining and sending so these steps do not interleave
     * on the shared connection and room object.
     */
    private final Object BLOCK = new Object();
    /**
     * Set false only by onDestroy; connect and the join loop both check it, so after destruction
     * neither starts again.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    private OnMsgListener mOnMsgListener;

    public OlisXmpp setOnMsgListener(OnMsgListener onMsgListener) {
        mOnMsgListener = onMsgListener;
        return this;
    }

    private OnMsgListener mOnRoomMsgListener;

    private MultiUserChat mMultiUserChat;

    public OlisXmpp setOnRoomMsgListener(OnMsgListener onRoomMsgListener) {
        mOnRoomMsgListener = onRoomMsgListener;
        return this;
    }

    private OnMsgListener mOnAsyncMsgListener;

    public OlisXmpp setOnAsyncMsgListener(OnMsgListener onAsyncMsgListener) {
        mOnAsyncMsgListener = onAsyncMsgListener;
        return this;
    }

    public interface OnJoinRoomListener {
        void onJoinRoom();
    }

    /**
     * Set by connectRoom; until then the join loop calls nothing.
     */
    private OnJoinRoomListener onJoinRoomListener;

    /**
     * The join listener captures roomName and account, and account doubles as the nickname in the
     * room.
     */
    public void connectRoom(final String roomName, final String account, final String password) {
        this.roomName = roomName;
        this.account = account;
        this.password = password;
        onJoinRoomListener = new OnJoinRoomListener() {
            @Override
            public void onJoinRoom() {
                try {
                    synchronized (BLOCK) {
                        // Skipped silently until the connection is authenticated; the 3-second
                        // loop calls it again later.
                        if (isConnected() && connection.isAuthenticated()) {
                            EntityBareJid jid = (EntityBareJid) JidCreate.bareFrom(roomName);
                            Resourcepart nickname = Resourcepart.from(account);
                            // The room object is made once per connection attempt, since connect
                            // sets mMultiUserChat to null before each new attempt.
                            if (mMultiUserChat == null) {
                                MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(connection);
                                mMultiUserChat = mucManager.getMultiUserChat(jid);
                            }
                            addRoomMessage();
                            if(mMultiUserChat!=null){
                                mMultiUserChat.join(nickname);
                            }
                        }
                    }
                } catch (Exception e) {
                    JJLog.e("join Exception "+e.toString());
                    e.printStackTrace();
                }

            }
        };

        connect(account, password);
    }

    /**
     * Java monitors are reentrant, so a nested call to connect from a connection callback on this
     * same thread does not block on either lock.
     */
    private synchronized void connect(final String account, final String password) {
        this.account = account;
        this.password = password;
        // Cleared so the join listener builds a fresh room object on the new connection.
        mMultiUserChat = null;
        synchronized (BLOCK) {
            if (isRunning.get()) {
                Thread previous = connectThread;
                disconnect();
                // Closing an open connection calls connect again from connectionClosed, which has
                // already started the new attempt.
                if (connectThread != previous) {
                    return;
                }
                if (connectThread != null && !connectThread.isInterrupted()) {
                    connectThread.interrupt();
                    connectThread = null;
                }
                connectThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The connection object is built once and reused by later attempts, so
                            // its listeners are added only here; removing before adding keeps the
                            // connection listener registered once.
                            if (connection == null) {
                                connection = new XMPPTCPConnection(getConnectionConfig());
                                connection.removeConnectionListener(connectionListener);
                                connection.addConnectionListener(connectionListener);
                                connection.addAsyncStanzaListener(new StanzaListener() {
                                    @Override
                                    public void processStanza(final Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                                        // The filter below passes only normal and chat messages,
                                        // so the cast to Message holds; messages without a body
                                        // are not forwarded.
                                        if (mOnAsyncMsgListener != null && MainHandler != null && packet != null && ((Message) packet).getBody() != null) {
                                            MainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mOnAsyncMsgListener.OnMsg((Message) packet);
                                                }
                                            });
                                        }
                                    }
                                }, new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT));
                            }

                            connection.connect();
                            try {
                                AccountManager accountManager = AccountManager.getInstance(connection);
                                // Registration is tried on every attempt; any error here is
                                // printed and login goes ahead.
                                if (accountManager.supportsAccountCreation()) {
                                    // Passing false keeps account creation from running over an
                                    // unencrypted link.
                                    accountManager.sensitiveOperationOverInsecureConnection(false);
                                    accountManager.createAccount(Localpart.from(account), password);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                connection.login(account, password);
                            } catch (SmackException e) {
                                e.printStackTrace();
                                // Not logged in: the retry below connects again.
                                throw e;
                            }
                            addChatListener();
                        } catch (Exception e) {
                            // The retry is posted to MainHandler, so the next connect runs on the
                            // Looper thread and starts its own worker thread; after onDestroy that
                            // connect returns without doing anything.
                            e.printStackTrace();
                            // Retry after a random delay of 10 to 29 seconds
                            MainHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            connect(account, password);
                                                        }
                                                    }
                                    , (new Random().nextInt(20) + 10) * 1000);
                        }
                    }
                });
                connectThread.start();
            }
        }
    }

    /**
     * Receives messages from the MultiUserChat and hands those with a body to the room listener on
     * the Looper thread.
     */
    private MessageListener roomMessageListener = new MessageListener() {
        @Override
        public void processMessage(final Message message) {
            if (message != null && message.getBody() != null) {
                if (mOnRoomMsgListener != null && MainHandler != null) {
                    MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnRoomMsgListener.OnMsg(message);
                        }
                    });
                }
            }
        }
    };

    private void reAddRoomMessageListener() {
        try {
            AndFilter mAndFilter = new AndFilter(FromMatchesFilter.create(JidCreate.bareFrom(roomName)),
                    MessageTypeFilter.GROUPCHAT);
            connection.addSyncStanzaListener(new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
                    if (roomMessageListener != null) {
                        roomMessageListener.processMessage((Message) stanza);
                    }
                }
            }, mAndFilter);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the Looper every 3 seconds once authenticated. Each run joins on a new thread only
     * if the room object is missing or not joined, then schedules the next run, so a lost
     * membership is rejoined on a later run.
     */
    private Runnable joinRoomRun = new Runnable() {
        @Override
        public void run() {
            // The join waits for the server's reply, so it runs off the main thread, and the next
            // check is posted once it is done.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (onJoinRoomListener != null) {
                        if (mMultiUserChat == null || !mMultiUserChat.isJoined()) {
                            onJoinRoomListener.onJoinRoom();
                        }
                    }
                    joinRoomRun();
                }
            }).start();

        }
    };

    /**
     * Removing any pending run before posting keeps at most one run queued, even when
     * authenticated fires again after a reconnect.
     */
    private void joinRoomRun() {
        if (MainHandler != null && isRunning.get()) {
            MainHandler.removeCallbacks(joinRoomRun);
            MainHandler.postDelayed(joinRoomRun, 3 * 1000);
        }
    }

    /**
     * TLS is required, so a server that cannot secure the stream fails the connect. A ServiceName
     * that is not a valid domain is only printed, and the domain is left unset.
     */
    private XMPPTCPConnectionConfiguration getConnectionConfig() {
        XMPPTCPConnectionConfiguration.Builder builder =
                XMPPTCPConnectionConfiguration.builder();
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        try {
            builder.setXmppDomain(JidCreate.domainBareFrom(ServiceName));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        builder.setHost(SOCKET_URL);
        builder.setPort(SOCKET_PORT);
        return builder.build();
    }

    /**
     * One-to-one chat messages arrive here from ChatManager; messages without a body are dropped.
     */
    @Override
    public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat) {
        if (message != null && message.getBody() != null) {
            if (mOnMsgListener != null && MainHandler != null) {
                MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnMsgListener.OnMsg(message);
                    }
                });
            }
        }
    }

    /**
     * The connection is reused across reconnects, so the listener is removed first to keep it
     * registered once.
     */
    private void addChatListener() {
        ChatManager chatManager = ChatManager.getInstanceFor(connection);
        chatManager.removeListener(this);
        chatManager.addIncomingListener(this);
    }

    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            JJLog.e("connected");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            JJLog.e("authenticated "+resumed);
            // Every authentication, including one after a reconnect, restarts the room join loop.
            joinRoomRun();
        }

        @Override
        public void connectionClosed() {
            JJLog.e("connectionClosed");
            // Any close, including one caused by connect's own disconnect, comes back here and
            // starts a fresh attempt.
            connect(account, password);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            JJLog.e("connectionClosedOnError");
            connect(account, password);
        }

        @Override
        public void reconnectionSuccessful() {
            JJLog.e("reconnectionSuccessful");
        }

        @Override
        public void reconnectingIn(int seconds) {
            JJLog.e("reconnectingIn");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            JJLog.e("reconnectionFailed");
            connect(account, password);
        }
    };

    public void onDestroy() {
        synchronized (BLOCK) {
            // isRunning is cleared before disconnect, so the connectionClosed callback that
            // disconnect triggers does not start a new connection.
            isRunning.set(false);
            MainHandler.removeCallbacks(joinRoomRun);
            disconnect();
        }
    }

    private void disconnect() {
        synchronized (BLOCK) {
            if (isConnected()) {
                connection.disconnect();
            }
        }
    }

    private boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Does nothing while disconnected; any exception is printed and the message is dropped, with
     * nothing queued for a later connection.
     */
    public void sendMessageToRoom(String message) {
        synchronized (BLOCK) {
            if (isConnected()) {
                try {
                    EntityBareJid jid = (EntityBareJid) JidCreate.bareFrom(roomName);
                    Message m = new Message(jid, Message.Type.groupchat);
                    m.setBody(message);
                    mMultiUserChat.sendMessage(m);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requires mMultiUserChat to be set; removing before adding keeps roomMessageListener
     * registered once across the repeated join attempts of the 3-second loop.
     */
    private void addRoomMessage() {
        mMultiUserChat.removeMessageListener(roomMessageListener);
        mMultiUserChat.addMessageListener(roomMessageListener);
    }
}
