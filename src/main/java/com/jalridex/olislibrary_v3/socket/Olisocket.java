/*
 * Keeps a TCP connection to one host open and exchanges frames made of a length prefix followed by
 * a payload. A worker thread loops until close: it waits for InternetTool to report a network,
 * connects, calls the register listener and starts a ping thread. It then reads frames and posts
 * each payload to the Looper of the constructing thread, where MsgHandler decodes it into a
 * command and parameter for the message listener. When reading fails or the stream ends, the
 * socket is released and a new connection is tried 2 seconds later.
 */
package com.jalridex.olislibrary_v3.socket;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalridex.olislibrary_v3.tool.InternetTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Olisocket {

    public interface OnRegisterListener {
        void OnRegister();
    }

    public interface OnMsgListener {
        void OnMsg(int cmd,String msg);
    }

    private String SOCKET_URL = "";
    private int SOCKET_PORT;
    private Socket cSocket;
    private DataInputStream read;
    private DataOutputStream write;
    private Thread socketThread;
    /**
     * Cleared only by close; once it is false, the outer loop ends after the current connection.
     */
    private volatile boolean isSocketLive = true;
    /**
     * -1 stops the reading loop of the current connection; it is set back to 0 after release so
     * the next connection reads again.
     */
    private volatile int status = 1;
    /**
     * Needs a Looper on the constructing thread; decoded messages reach the listener there.
     */
    private Handler updateUIHandler = new Handler();
    private InternetTool mInternetTool;
    private OnRegisterListener mOnRegisterListener;
    private OnMsgListener mOnMsgListener;

    public Olisocket setOnRegisterListener(OnRegisterListener onRegisterListener) {
        mOnRegisterListener = onRegisterListener;
        return this;
    }
    
    public Olisocket setOnMsgListener(OnMsgListener onMsgListener) {
        mOnMsgListener = onMsgListener;
        return this;
    }

    public Olisocket(Context context, String url, int port) {
        SOCKET_URL = url;
        SOCKET_PORT = port;
        mInternetTool = new InternetTool(context);
    }

    public void start() {
        handleSocket();
    }

    private void handleSocket() {
        socketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSocketLive) {
                    try {
                        if (mInternetTool != null) {
                            // When InternetTool reports no network, the loop skips connecting and
                            // checks again.
                            if (!mInternetTool.isInternetConnection()) {
                                continue;
                            }
                        }
                        cSocket = new Socket(SOCKET_URL, SOCKET_PORT);
                        read = new DataInputStream(cSocket.getInputStream());
                        write = new DataOutputStream(cSocket.getOutputStream());
                        // The register listener runs on the worker thread right after the streams
                        // open, so sendMsg already has a stream to write to.
                        if (mOnRegisterListener != null) {
                            mOnRegisterListener.OnRegister();
                        }
                        // A new ping thread starts for each connection and stops by itself once
                        // this connection's output stream is released or replaced.
                        new Thread(new pingServerRun()).start();
                        int AnswerSize;
                        while (status != -1) {
                            try {
                                Log.e("Olisocket", "Thread start");
                                byte[] recBytes = new byte[LENGTH_BYTES];
                                AnswerSize = read.read(recBytes, 0, LENGTH_BYTES);
                                if (AnswerSize < 0) {
                                    break;
                                }
                                // The length can arrive in pieces; the rest of it is waited for.
                                if (AnswerSize < LENGTH_BYTES) {
                                    read.readFully(recBytes, AnswerSize, LENGTH_BYTES - AnswerSize);
                                    AnswerSize = LENGTH_BYTES;
                                }
                                // Example: a prefix that decodes to 5 makes readFully wait for
                                // exactly 5 payload bytes, which go to the Looper as one message.
                                // A prefix of 0 or below reads no payload, and the next prefix
                                // follows.
                                if (AnswerSize == LENGTH_BYTES) {
                                    int MsgSize = ByteArrayHandler.byteArrayToInt(recBytes);
                                    if (MsgSize > 0) {
                                        recBytes = new byte[MsgSize];
                                        read.readFully(recBytes);
                                        updateUIHandler.post(new RunnableByData(recBytes));
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("Olisocket", "Socket broken");
                                status = -1;
                                e.printStackTrace();
                            }
                        }
                        releaseSocket();
                        status = 0;
                        Log.e("Olisocket", "Socket Close");
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        releaseSocket();
                    }
                }
            }
        });
        socketThread.start();
    }

    public void sendRegisterMsg(String deviceId) throws IOException {
        sendMsg(CmdConverter.RegisterId(deviceId));
    }

    /**
     * Synchronized so the prefix and payload of one frame are not interleaved with a frame from
     * the ping thread or another caller. The stream field is read once into a local, and with no
     * connection the message is dropped silently.
     */
    public synchronized void sendMsg(byte[] msg) throws IOException {
        DataOutputStream out = write;
        if (out != null) {
            byte[] msgSize = ByteArrayHandler.intToByteArray(msg.length);
            out.write(msgSize);
            out.write(msg);
        }
    }

    public void close() {
        // Closing the socket makes the blocked read throw, which ends the reading loop;
        // isSocketLive then stops any reconnect.
        status = -1;
        isSocketLive = false;
        releaseSocket();
    }

    private void releaseSocket() {
        try {
            if (read != null) {
                read.close();
                read = null;
            }
            if (write != null) {
                write.close();
                write = null;
            }
            if (cSocket != null) {
                cSocket.close();
                cSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class RunnableByData implements Runnable {
        private byte[] data;

        public RunnableByData(byte[] source) {
            data = source;
        }

        @Override
        public void run() {
            MsgHandler(data);
        }

    }

    /**
     * Takes the first decoded field as an integer command and the second as its parameter. A
     * command that is not a number, or any other exception, is printed and the message is dropped.
     */
    public void MsgHandler(byte[] data) {
        try {
            String[] rs = CmdConverter.DecodeMsg(data);
            int Cmd = Integer.parseInt(rs[0]);
            String Param = rs[1];
            Log.e("Cmd", Cmd + "");
            Log.e("Param", Param + "");
            if(mOnMsgListener!=null) {
                mOnMsgListener.OnMsg(Cmd,Param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int LENGTH_BYTES = 4;

    public class pingServerRun implements Runnable {

        // The connection this thread pings; it ends once that one is gone.
        private final DataOutputStream out = write;

        @Override
        public void run() {
            // Each ping is a one-byte frame, sent through sendMsg every 30 seconds.
            byte[] data = {0x01};
            while (true) {
                try {
                    Thread.sleep(30000);
                    // Comparing with the captured stream ends the thread once its connection is
                    // gone. A send that fails on a closed stream is only printed, and the next
                    // check ends the loop.
                    if (write != out)
                        break;
                    sendMsg(data);
                    Log.e("Olisocket", "PING SERVER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
