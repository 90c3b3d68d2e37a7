/*
 * Stand-in for the native streaming-client library, which can't be had here. It does the
 * client's work over TCP in plain text lines: CreateClient connects to the address that was set
 * and sends "TOKEN <token>"; every send writes one line, the method's name and its arguments
 * separated by spaces; a reader thread hands the server's lines on to StreamingModeActivity's
 * callbacks ("APPMSG <payload>", "FRAME", "CLOSE <reason> <key>"). It decodes no video and
 * plays no audio.
 */
package jp.co.ralretro.base.nativeInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import jp.co.ralretro.base.activity.StreamingModeActivity;

public class GCGamePad {

    private static final int CONNECT_TIMEOUT_MS = 4000;

    private static String sHost;
    private static int sPort;
    private static String sToken;
    private static int sSamplingRate;
    private static int sBufferSize;
    private static int sDecoderType;
    private static int sDecoderConfiguration;
    private static float sRefreshRate;
    private static String sTouchInputName;

    private static Socket sSocket;
    private static PrintWriter sWriter;
    private static int sCloseReason = 0;
    private static int sCloseKey = -1;

    public static synchronized void setServerAddress(String host, int port) {
        sHost = host;
        sPort = port;
    }

    public static synchronized void setSecurityToken(String token) {
        sToken = token;
    }

    public static synchronized void setOpenslesAudio(int samplingRate, int bufferSize) {
        sSamplingRate = samplingRate;
        sBufferSize = bufferSize;
    }

    public static synchronized void set_decoder_type(int type, int configuration, float refreshRate) {
        sDecoderType = type;
        sDecoderConfiguration = configuration;
        sRefreshRate = refreshRate;
    }

    public static synchronized void setTouchInputName(String name) {
        sTouchInputName = name;
    }

    /**
     * Returns 0 once connected and the token is sent, -1 when the server can't be reached.
     */
    public static int CreateClient() {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(sHost, sPort), CONNECT_TIMEOUT_MS);
            synchronized (GCGamePad.class) {
                sSocket = socket;
                sWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                sCloseReason = 0;
                sCloseKey = -1;
                sWriter.println("TOKEN " + sToken);
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(socket);
            }
        }, "GCGamePadReader");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    private static void read(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("APPMSG ")) {
                    StreamingModeActivity.recvAppMsgCallbackForNative(line.substring("APPMSG ".length()));
                } else if (line.equals("FRAME")) {
                    StreamingModeActivity.renderCallbackForNative();
                } else if (line.startsWith("CLOSE ")) {
                    String[] parts = line.split(" ");
                    synchronized (GCGamePad.class) {
                        sCloseReason = Integer.parseInt(parts[1]);
                        sCloseKey = Integer.parseInt(parts[2]);
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // The socket closed; a close from this side was stopClient's.
        }
        boolean endedByServer;
        synchronized (GCGamePad.class) {
            endedByServer = (sSocket == socket);
            if (endedByServer) {
                close();
            }
        }
        if (endedByServer) {
            StreamingModeActivity.stopCallbackForNative();
        }
    }

    private static synchronized void close() {
        if (sSocket != null) {
            try {
                sSocket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
        sSocket = null;
        sWriter = null;
    }

    /**
     * Ends the connection from the client's side, with no stop callback.
     */
    public static void stopClient() {
        close();
    }

    public static void DestroyClient() {
        close();
    }

    public static synchronized int getServerSideCloseReason() {
        return sCloseReason;
    }

    public static synchronized int getServerSideCloseKey() {
        return sCloseKey;
    }

    private static synchronized boolean send(String line) {
        if (sWriter == null) {
            return false;
        }
        sWriter.println(line);
        return !sWriter.checkError();
    }

    public static boolean sendInput(int axis, int value) {
        return send("sendInput " + axis + " " + value);
    }

    public static boolean sendMouse(int axisX, int x, int axisY, int y) {
        return send("sendMouse " + axisX + " " + x + " " + axisY + " " + y);
    }

    public static boolean sendDeviceAxis(int device, int axis, int value) {
        return send("sendDeviceAxis " + device + " " + axis + " " + value);
    }

    public static boolean sendDeviceAnalogAxis(int device, int axis, int value) {
        return send("sendDeviceAnalogAxis " + device + " " + axis + " " + value);
    }

    public static boolean sendDevicePlugged(int device, String name, int axisCount) {
        return send("sendDevicePlugged " + device + " " + name + " " + axisCount);
    }

    public static boolean sendDeviceUnplugged(int device) {
        return send("sendDeviceUnplugged " + device);
    }

    public static boolean sendAppMessage(String message) {
        return send("sendAppMessage " + message);
    }
}
