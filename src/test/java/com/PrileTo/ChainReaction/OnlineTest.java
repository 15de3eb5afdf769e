/*
 * Tests online two-player play against a real GameServer on a local port, with a plain WebSocket
 * client acting as the other player. startServer picks a free port, waits for the server's
 * onStart, publishes the URL as the cr.online.url system property and connects the peer.
 * stopServer stops the session, the peer and the server in that order. The app's traffic arrives
 * on network threads, so each step waits with await, which settles the main looper and sleeps
 * until a condition holds. hostARoom and joinThePeersRoom pair the app and the peer in the two
 * directions the tests build on.
 */
package com.PrileTo.ChainReaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import gameserver.GameServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /** The other player: a plain WebSocket client driven by the test. */
    private static final class Peer extends WebSocketClient {
        /**
         * onMessage runs on the client's own thread while the test reads the list, so a
         * copy-on-write list is used and iteration in find sees a snapshot while messages keep
         * arriving.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();

        Peer(String url) throws Exception {
            super(new URI(url));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                // Every message is parsed as JSON; a malformed one throws AssertionError on the
                // client's thread.
                received.add(new JSONObject(message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        boolean got(String type) {
            return find(type) != null;
        }

        /**
         * Returns the earliest message of the given type, or null; later messages of the same type
         * are never seen by find or got.
         */
        JSONObject find(String type) {
            for (JSONObject json : received) {
                if (type.equals(json.optString("type"))) return json;
            }
            return null;
        }
    }

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private GameServer server;
    private String url;
    private Peer peer;

    @Before
    public void startServer() throws Exception {
        int port;
        // Binds port 0 to let the system choose a free port, then closes the probe so the server
        // can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        CountDownLatch started = new CountDownLatch(1);
        // Overrides onStart to release the latch, so the test goes on only once the server has
        // started; the 10-second wait fails the test otherwise.
        server = new GameServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        url = "ws://127.0.0.1:" + port + "/crws/ws";
        // The URL points at the /crws/ws path on the chosen port and is set before any lobby
        // opens.
        System.setProperty("cr.online.url", url);
        Screens.skipOnboarding();
        peer = new Peer(url);
        // The peer connects before each test, so the server starts with exactly one connection,
        // which anInvalidCodeIsRefusedBeforeConnecting counts on.
        assertTrue(peer.connectBlocking(10, TimeUnit.SECONDS));
    }

    @After
    public void stopServer() throws Exception {
        OnlineSession.get().stop();
        peer.closeBlocking();
        server.stop(1000);
    }

    /** Runs the main looper until the condition holds, while network threads do their work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of settle plus a 10 ms sleep, about five seconds of sleeping; the
        // assert after the loop fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Screens.settle(0);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private OnlineLobbyActivity openLobby() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        // Board size position 2 gives the gridWidth of 10 the peer receives when the lobby hosts.
        menu.spnBoardSize.setSelection(2);
        Screens.click(menu, "Online two-player");
        return Robolectric.buildActivity(OnlineLobbyActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Settings at protocol 1 with gridWidth 8 and no colour fields; the joining lobby still
     * accepts them.
     */
    private static final String SETTINGS = "{\"type\":\"settings\",\"protocol\":1,\"gridWidth\":8,\"theme\":\"ocean\","
            + "\"palette\":\"colorblind\"}";

    /** The lobby hosts a room, the peer joins it by its code, and the host's game screen starts. */
    private Intent hostARoom(OnlineLobbyActivity lobby) throws Exception {
        Screens.click(lobby, "Host a room");
        TextView code = lobby.findViewById(R.id.textCode);
        // A room code is six digits; waiting on the text view is how the test learns the server
        // has answered.
        await(() -> code.getText().toString().matches("\\d{6}"));
        peer.send("{\"type\":\"join\",\"code\":\"" + code.getText() + "\"}");
        // peek waits without consuming the intent, so getNextStartedActivity can still return it.
        await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        return shadowOf(lobby).getNextStartedActivity();
    }

    @Test
    public void aHostedRoomIsJoinedByItsCodeAndGetsTheSettings() throws Exception {
        OnlineLobbyActivity lobby = openLobby();
        Intent game = hostARoom(lobby);
        await(() -> peer.got("settings"));
        assertTrue(peer.got("joined"));
        assertEquals(10, peer.find("settings").getInt("gridWidth"));
        assertTrue(game.getBooleanExtra("cr.multiplayer.online", false));
        assertTrue(game.getBooleanExtra("cr.multiplayer.is_host", false));
        assertEquals(1, game.getIntExtra("cr.multiplayer.local_player", 0));
    }

    /** The peer hosts a room and the lobby joins it by its code, to wait for its settings. */
    private OnlineLobbyActivity joinThePeersRoom() throws Exception {
        peer.send("{\"type\":\"host\"}");
        await(() -> peer.got("hosted"));
        // The code typed into the lobby comes from the server's hosted reply to the peer.
        OnlineLobbyActivity lobby = openLobby();
        ((EditText) lobby.findViewById(R.id.editCode)).setText(peer.find("hosted").getString("code"));
        Screens.click(lobby, "Join");
        // The server sends the peer paired once the lobby has joined its room.
        await(() -> peer.got("paired"));
        return lobby;
    }

    @Test
    public void joiningByCodeTakesTheHostsSettingsAndStartsTheGame() throws Exception {
        OnlineLobbyActivity lobby = joinThePeersRoom();
        peer.send(SETTINGS);
        await(() -> shadowOf(lobby).peekNextStartedActivity() != null);

        // The settings land in preferences as strings before the game starts.
        assertEquals("8", prefs.getString("GridWidth", null));
        assertEquals("colorblind", prefs.getString("ColorPalette", null));
        Intent started = shadowOf(lobby).getNextStartedActivity();
        assertFalse(started.getBooleanExtra("cr.multiplayer.is_host", true));
        assertEquals(2, started.getIntExtra("cr.multiplayer.local_player", 0));
        ChainReaction game = Robolectric.buildActivity(ChainReaction.class, started).setup().get();
        assertEquals(8, game.grid.GetGridSize().x);
    }

    @Test
    public void settingsOfAnotherVersionCloseTheLobbyWithoutAGame() throws Exception {
        OnlineLobbyActivity lobby = joinThePeersRoom();
        peer.send("{\"type\":\"settings\",\"protocol\":2}");
        // Waits on isFinishing since the close follows a message that arrives on another thread.
        await(lobby::isFinishing);
        assertEquals("Incompatible game version.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lobby).getNextStartedActivity());
        assertFalse(OnlineSession.get().isActive());
    }

    @Test
    public void afterThePeerLeavesTheLobbyCanHostAgain() throws Exception {
        OnlineLobbyActivity lobby = joinThePeersRoom();
        // Closing the peer's socket ends the pairing; the lobby shows the disconnect toast and can
        // then host a new room.
        peer.closeBlocking();
        await(() -> lobby.getString(R.string.online_disconnected).equals(ShadowToast.getTextOfLatestToast()));
        Screens.click(lobby, "Host a room");
        TextView code = lobby.findViewById(R.id.textCode);
        await(() -> code.getText().toString().matches("\\d{6}"));
    }

    @Test
    public void quickMatchPairsWithAWaitingPlayer() throws Exception {
        peer.send("{\"type\":\"matchmake\"}");
        await(() -> peer.got("hosted"));
        // With no player waiting, the server makes the first matchmaker the host of a room; the
        // lobby's quick match then joins it and plays as player 2.
        assertEquals("host", peer.find("hosted").getString("role"));
        OnlineLobbyActivity lobby = openLobby();
        Screens.click(lobby, "Quick match");
        await(() -> peer.got("paired"));
        peer.send(SETTINGS);
        await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        assertEquals(2, shadowOf(lobby).getNextStartedActivity().getIntExtra("cr.multiplayer.local_player", 0));
    }

    @Test
    public void aCodeThatNoRoomHasIsAnError() throws Exception {
        OnlineLobbyActivity lobby = openLobby();
        ((EditText) lobby.findViewById(R.id.editCode)).setText("123456");
        // "123456" has the six-digit form but matches no room, so the server's error text is shown
        // as a toast and the status returns to idle.
        Screens.click(lobby, "Join");
        await(() -> "No room has that code.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(lobby.getString(R.string.online_status_idle), ((TextView) lobby.findViewById(R.id.textStatus)).getText().toString());
    }

    @Test
    public void anInvalidCodeIsRefusedBeforeConnecting() {
        OnlineLobbyActivity lobby = openLobby();
        ((EditText) lobby.findViewById(R.id.editCode)).setText("12a45");
        // "12a45" has five characters and a letter, so it is refused locally: no session starts
        // and the server still has only the peer's connection.
        Screens.click(lobby, "Join");
        assertEquals(lobby.getString(R.string.online_invalid_code), ShadowToast.getTextOfLatestToast());
        assertFalse(OnlineSession.get().isActive());
        assertEquals(1, server.getConnections().size());
    }

    @Test
    public void movesGoEachWayUntilThePeerLeaves() throws Exception {
        Intent started = hostARoom(openLobby());
        ChainReaction game = Robolectric.buildActivity(ChainReaction.class, started).setup().get();
        // The host taps (2,3) on its first turn; the move reaches the peer with the same
        // coordinates.
        Screens.tap(game, 2, 3);
        await(() -> peer.got("move"));
        assertEquals(2, peer.find("move").getInt("x"));
        assertEquals(3, peer.find("move").getInt("y"));

        peer.send("{\"type\":\"move\",\"x\":5,\"y\":6}");
        // The peer's move arrives on a network thread, so the test waits for the cell to become
        // player 2's; the turn then returns to player 1.
        await(() -> game.grid.GetAtomOwner(new CRVECTOR(5, 6, 0)) == 2);
        assertEquals(1, game.c_player.getcurrentplayer());

        // Closing the peer's socket finishes the game with the disconnect toast and ends the
        // session.
        peer.closeBlocking();
        await(game::isFinishing);
        assertEquals(game.getString(R.string.online_disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(OnlineSession.get().isActive());
    }
}
