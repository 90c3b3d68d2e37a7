/*
 * Exercises PairingCode, GCClientAPI and GCPairingCodeAPI without any UI. A local HttpServer
 * answers every request with whatever the test put in body. Each API's run() is called on the test
 * thread, so its results can be read as soon as it returns. Pairing state lives in the
 * SharedStbPreference singleton, which the pairing API writes and PairingCode reads to build its
 * access URL.
 */
package jp.ralrerio.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.ralretro.base.context.SharedStbPreference;

/** The rules pairing rests on: code decoding, server lookup and the parsing of the portal's answers. */
@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {

    private HttpServer server;
    /**
     * The answer for the next request; null makes the server reply 500 with no body, to test a
     * failed request.
     */
    private String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context at / takes every path, including the /answer path url() uses.
        server.createContext("/", exchange -> {
            if (body == null) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/answer";
    }

    @Test
    public void codesDecodeToTheirSelectorOrFailTheChecksum() {
        PairingCode code = new PairingCode();
        // Each valid code is paired with the selector decipherPairingCode reports for it. The
        // failing code below differs from the first one only in its last digit.
        int[][] cases = {{10006909, 1}, {10007006, 2}, {10008461, 10}, {10005842, 50}};
        for (int[] c : cases) {
            assertTrue(code.decipherPairingCode(c[0], true));
            assertEquals(c[1], code.getDecipheredUrlSelector());
        }
        assertFalse(code.decipherPairingCode(10006908, true));
        // A failed decode resets both the selector and the code to -1 instead of keeping the last
        // success's values.
        assertEquals(-1, code.getDecipheredUrlSelector());
        assertEquals(-1, code.getDecipheredCode());
    }

    @Test
    public void decodeTellsAFormatErrorFromAnUnknownServer() {
        PairingCode code = new PairingCode();
        assertFalse(code.decodePairing(PairingTest.CODE_BAD_CHECKSUM));
        // The bad checksum fails as a format error. Selector 50 decodes (see above) but has no
        // server, so it fails as ERROR_SERVER instead.
        assertEquals(PairingCode.ERROR_FORMAT, code.getErrorCode());
        assertFalse(code.decodePairing(PairingTest.CODE_UNKNOWN_SELECTOR));
        assertEquals(PairingCode.ERROR_SERVER, code.getErrorCode());
    }

    @Test
    public void accessUrlComesFromTheStoredServerAndToken() {
        // These are the stored values getAccessUrl reads: the server number picks the host, and
        // the token becomes the query value.
        SharedStbPreference.getInstance().setPairingServer(9);
        SharedStbPreference.getInstance().setPairingAccesstoken("T0K3N");
        assertEquals("http://portal9.example/launchportal/virtualGamepad/VirtualGamepadConnect.php?accessToken=T0K3N",
                new PairingCode().getAccessUrl());
    }

    /**
     * Sets the answer, then runs the launch request on this thread. The returned app carries
     * mgetRet, mSuccess and the parsed sessions.
     */
    private GameStartApp launch(String answer) {
        body = answer;
        GameStartApp app = new GameStartApp(null, null, url(), "user", false, 0);
        GCClientAPI api = new GCClientAPI();
        api.setStartData(app, url());
        api.run();
        return app;
    }

    @Test
    public void launchAnswersGiveTheirSessionsOrFail() {
        GameStartApp two = launch("<response><returncode>0</returncode>"
                + "<session><ip>10.0.0.1</ip><port>4000</port><securityToken>first-token</securityToken></session>"
                + "<session>x<ip>10.0.0.2</ip><port>4001</port><securityToken>second-token</securityToken></session></response>");
        assertTrue(two.mgetRet && two.mSuccess);
        List<Session> sessions = two.mSessionInfo.getSessions();
        assertEquals(2, sessions.size());
        assertEquals("10.0.0.1", sessions.get(0).getIp());
        assertEquals(4001, sessions.get(1).getPort());
        assertEquals("second-token", sessions.get(1).getSecurityToken());

        GameStartApp refused = launch("<response><returncode>2</returncode><returnstring>no</returnstring>"
                + "<session><ip>10.0.0.1</ip><port>4000</port><securityToken>t</securityToken></session></response>");
        // A nonzero returncode still sets mgetRet but not mSuccess, even when a session is
        // present.
        assertTrue(refused.mgetRet);
        assertFalse(refused.mSuccess);

        // Whitespace between elements is accepted; clientProfile becomes the slot id.
        GameStartApp indented = launch("<response>  <returncode>0</returncode>  <session>    <ip>10.0.0.3</ip>"
                + "    <port>4002</port>    <securityToken>third-token</securityToken>    <clientProfile>3</clientProfile>"
                + "    <nickName>player</nickName>  </session></response>");
        assertTrue(indented.mSuccess);
        assertEquals(3, indented.mSessionInfo.getSessions().get(0).getSlotId());
        assertEquals("player", indented.mSessionInfo.getSessions().get(0).getNickName());

        // A 500 with no body also ends with mgetRet true and mSuccess false.
        GameStartApp failed = launch(null);
        assertTrue(failed.mgetRet);
        assertFalse(failed.mSuccess);
    }

    private GCPairingCodeAPI check(PairingCode parent, String answer) {
        body = answer;
        GCPairingCodeAPI api = new GCPairingCodeAPI(parent);
        api.setStartData(url());
        api.run();
        return api;
    }

    @Test
    public void pairingAnswersStoreTheTokenOrTellWhy() {
        PairingCode parent = new PairingCode();
        check(parent, "<response><returncode>0</returncode><accessToken>abc123</accessToken></response>");
        assertEquals("abc123", SharedStbPreference.getInstance().getPairingAccesstoken());

        // Clears the token stored above; otherwise the null checks below would see abc123.
        SharedStbPreference.getInstance().removePairingAccesstoken();
        GCPairingCodeAPI refused = check(parent,
                "<response><returncode>3</returncode><returnstirng>expired</returnstirng><accessToken>x</accessToken></response>");
        assertEquals(3, refused.getReturnCode());
        assertEquals("expired", refused.getReturnString());
        assertNull(SharedStbPreference.getInstance().getPairingAccesstoken());

        GCPairingCodeAPI noToken = check(parent, "<response><returncode>0</returncode></response>");
        // returncode 0 without an accessToken reports -999 and stores nothing.
        assertEquals(-999, noToken.getReturnCode());
        assertNull(SharedStbPreference.getInstance().getPairingAccesstoken());

        check(parent, "");
        assertNull(SharedStbPreference.getInstance().getPairingAccesstoken());
    }

    @Test
    public void singleChoiceWithNothingCheckedKeepsItsRadioButtons() {
        String[] items = {"a", "b"};
        // getInt's default of 0 differs from -1, so this proves -1 itself was stored under
        // checked_item. Both MyDialogFragment builders are checked.
        assertEquals(-1, new MyDialogFragment.Builder().setSingleChoiceItems(items, -1).create().getArguments().getInt("checked_item", 0));
        assertEquals(-1, new jp.ralrerio.app.MyDialogFragment.Builder().setSingleChoiceItems(items, -1).create().getArguments().getInt("checked_item", 0));
    }
}
