/*
 * Replacement for the TCP server that Olisocket talks to, which can't be had here. It listens on
 * a loopback port and reads frames (a 4-byte length, then a body of one command byte and a UTF-8
 * parameter), remembers the device id that each connection registers, ignores pings, and pushes
 * (cmd, param) messages to a registered device.
 * As a program: java -cp target/classes replacement.SocketServer [port], then lines
 * "deviceId cmd param" on its standard input push to that device.
 */
package replacement;

import com.jalridex.olislibrary_v3.socket.ByteArrayHandler;
import com.jalridex.olislibrary_v3.socket.CmdConverter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocketServer {

    private final ServerSocket serverSocket;
    private final Map<String, DataOutputStream> devices = new ConcurrentHashMap<>();

    public SocketServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        String deviceId = null;
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            byte[] length = new byte[4];
            while (true) {
                in.readFully(length);
                byte[] body = new byte[ByteArrayHandler.byteArrayToInt(length)];
                in.readFully(body);
                if (body.length > 0 && (body[0] & 0xFF) == CmdConverter.REGISTER) {
                    deviceId = CmdConverter.DecodeMsg(body)[1];
                    devices.put(deviceId, out);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        if (deviceId != null) {
            devices.remove(deviceId, out);
        }
    }

    /**
     * Sends (cmd, param) to the device; false when no connection has registered that id.
     */
    public boolean push(String deviceId, int cmd, String param) {
        DataOutputStream out = devices.get(deviceId);
        if (out == null) {
            return false;
        }
        byte[] body = CmdConverter.encode(cmd, param);
        try {
            synchronized (out) {
                out.write(ByteArrayHandler.intToByteArray(body.length));
                out.write(body);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        SocketServer server = new SocketServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("listening on " + server.getPort());
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = lines.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length >= 2) {
                boolean sent = server.push(parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
                System.out.println(sent ? "sent" : "no such device: " + parts[0]);
            }
        }
        server.close();
    }
}
