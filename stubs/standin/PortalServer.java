/*
 * Stand-in for the launch portal, which can't be had here: an HTTP server on 127.0.0.1 that
 * answers the two paths the app asks, in the XML forms GCPairingCodeAPI and GCClientAPI parse.
 * The app's http URLs reach it through Java's proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=PORT). The pairing codes given are the ones "on show", as a TV would show them.
 * Run: java -cp target/classes standin.PortalServer PORT GAME_HOST GAME_PORT CODE...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer {

    private static final String PATH = "/launchportal/virtualGamepad/";

    private final HttpServer mServer;
    private final String mGameHost;
    private final int mGamePort;
    private final Set<String> mCodesOnShow;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();

    public PortalServer(int port, String gameHost, int gamePort, String... codesOnShow) throws IOException {
        mGameHost = gameHost;
        mGamePort = gamePort;
        mCodesOnShow = new HashSet<>(Arrays.asList(codesOnShow));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext(PATH + "checkPairingCode.php", e -> answer(e, checkPairingCode(query(e, "pairingCode"))));
        mServer.createContext(PATH + "VirtualGamepadConnect.php", e -> answer(e, connect(query(e, "accessToken"))));
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void close() {
        mServer.stop(0);
    }

    private String checkPairingCode(String code) {
        if (code == null || !mCodesOnShow.contains(code)) {
            return "<returncode>1</returncode><returnstirng>pairing code " + code + " is not on show</returnstirng>";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.add(token);
        return "<returncode>0</returncode><accessToken>" + token + "</accessToken>";
    }

    private String connect(String token) {
        if (token == null || !mTokens.contains(token)) {
            return "<returncode>2</returncode><returnstring>unknown access token</returnstring>";
        }
        String securityToken = "INPUTONLY" + UUID.randomUUID().toString().replace("-", "");
        return "<returncode>0</returncode><session><ip>" + mGameHost + "</ip><port>" + mGamePort
                + "</port><securityToken>" + securityToken + "</securityToken></session>";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        System.out.println("portal: " + exchange.getRequestURI());
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                Arrays.copyOfRange(args, 3, args.length));
        System.out.println("portal on 127.0.0.1:" + portal.getPort() + ", codes on show: "
                + String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
    }
}
