/*
 * Stand-in for the game server, which can't be had here: it speaks the line protocol of the
 * GCGamePad stand-in on 127.0.0.1. It prints every line a client sends, sends FRAME once a
 * second while a client is connected (the first a second after it connects), and sends each line
 * typed on its standard input to the client, such as "APPMSG INPUTCONFIG:portal:" or "CLOSE 1 -1".
 * Run: java -cp target/classes standin.GameServer PORT
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GameServer {

    private final ServerSocket mServer;
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mFrames = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "GameServerFrames");
        t.setDaemon(true);
        return t;
    });
    private PrintWriter mClient;

    /** Listens on 127.0.0.1 at the port; 0 takes a free one. */
    public GameServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptClients, "GameServerAccept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Every line the clients have sent, in order. */
    public List<String> received() {
        return mReceived;
    }

    /** Sends a line to the client connected last; false when none is. */
    public synchronized boolean send(String line) {
        if (mClient == null) {
            return false;
        }
        mClient.println(line);
        return true;
    }

    public void close() throws IOException {
        mFrames.shutdownNow();
        mServer.close();
    }

    private void acceptClients() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                Thread t = new Thread(() -> serve(socket), "GameServerClient");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        ScheduledFuture<?> frames = null;
        PrintWriter out = null;
        try (Socket s = socket) {
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            synchronized (this) {
                mClient = out;
            }
            final PrintWriter writer = out;
            frames = mFrames.scheduleAtFixedRate(() -> {
                synchronized (this) {
                    writer.println("FRAME");
                }
            }, 1, 1, TimeUnit.SECONDS);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("client: " + line);
                mReceived.add(line);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            if (frames != null) {
                frames.cancel(false);
            }
            synchronized (this) {
                if (mClient == out) {
                    mClient = null;
                }
            }
            System.out.println("client disconnected");
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]));
        System.out.println("game server on 127.0.0.1:" + server.getPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!server.send(line)) {
                System.out.println("no client connected");
            }
        }
    }
}
