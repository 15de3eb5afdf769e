/*
 * Tests two-device play over Nearby Connections by running a second ConnectionsClient in the same
 * process as the app. Peer advertises or discovers, accepts every connection it is offered and
 * decodes each payload into JSON. The test sends JSON payloads back to drive the app. openLobby
 * goes through the main menu so the lobby carries the chosen board size and theme; hostAGame and
 * joinThePeer set up the two directions of connection the tests build on. Each step that waits on
 * the connection calls Screens.settle so queued callbacks run, and tearDown stops both clients'
 * endpoints and the app's session after each test.
 */
package com.PrileTo.ChainReaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /** A second device on the Nearby stand-in's radio, driven by the test. */
    private static final class Peer {
        /**
         * A ConnectionsClient separate from the app's, taken from the same application context.
         */
        final ConnectionsClient client = Nearby.getConnectionsClient(RuntimeEnvironment.getApplication());
        final List<JSONObject> received = new ArrayList<>();
        /**
         * Set when a connection is initiated in either direction; send and disconnectFromEndpoint
         * use it, so both need a connection first.
         */
        String endpoint;
        boolean connected;
        boolean disconnected;

        final PayloadCallback payloads = new PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, Payload payload) {
                try {
                    // Every payload is read as UTF-8 JSON; anything else throws an AssertionError,
                    // which fails the test instead of being dropped.
                    received.add(new JSONObject(new String(payload.asBytes(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            }
        };

        final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
                endpoint = endpointId;
                // Accepts each incoming connection at once, whether the peer joined or advertised,
                // so the app's side alone decides whether the link comes up.
                client.acceptConnection(endpointId, payloads);
            }

            @Override
            public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
                // Status code 0 is the success code of a Play services Status; any other result
                // leaves connected false.
                connected = resolution.getStatus().getStatusCode() == 0;
            }

            @Override
            public void onDisconnected(String endpointId) {
                disconnected = true;
            }
        };

        void joinTheHost() {
            // Discovers with NearbySession.SERVICE_ID and the point-to-point strategy and asks to
            // connect to each endpoint it finds; the settle afterwards runs discovery, connection
            // and the app's first sends before returning.
            client.startDiscovery(NearbySession.SERVICE_ID, new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    client.requestConnection("Peer", endpointId, lifecycle);
                }

                @Override
                public void onEndpointLost(String endpointId) {
                }
            }, new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build());
            Screens.settle(0);
        }

        void send(String json) {
            client.sendPayload(endpoint, Payload.fromBytes(json.getBytes(StandardCharsets.UTF_8)));
            // Settling after the send runs the app's payload handling, so the test can assert on
            // its effect right away.
            Screens.settle(0);
        }

        JSONObject last() {
            // Returns the newest message and throws if none has arrived.
            return received.get(received.size() - 1);
        }
    }

    /**
     * The application's default preferences, where the menu and the joining lobby store the
     * settings.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private Peer peer;

    @Before
    public void setUp() {
        // Grants the Bluetooth and nearby Wi-Fi permissions used by the lobby's Nearby calls
        // before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        Screens.skipOnboarding();
        peer = new Peer();
    }

    @After
    public void tearDown() {
        // Stops the peer's and the app's endpoints and the session, then settles so the resulting
        // disconnect callbacks run inside this test.
        peer.client.stopAllEndpoints();
        NearbySession.get().getClient().stopAllEndpoints();
        NearbySession.get().stop();
        Screens.settle(0);
    }

    private NearbyLobbyActivity openLobby() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        // Board size position 1 is sent to the peer as gridWidth 8, and theme position 1 as
        // "ocean".
        menu.spnBoardSize.setSelection(1);
        menu.spnTheme.setSelection(1);
        Screens.click(menu, "Nearby two-player");
        Intent lobby = shadowOf(menu).getNextStartedActivity();
        // The lobby is built from the menu's intent, so it starts with whatever extras the menu
        // put there.
        return Robolectric.buildActivity(NearbyLobbyActivity.class, lobby).setup().get();
    }

    /** The lobby hosts, the peer joins, and the host's game screen starts. */
    private ActivityController<ChainReaction> hostAGame() {
        NearbyLobbyActivity lobby = openLobby();
        Screens.click(lobby, "Host");
        peer.joinTheHost();
        Intent game = shadowOf(lobby).getNextStartedActivity();
        return Robolectric.buildActivity(ChainReaction.class, game).setup();
    }

    @Test
    public void aHostedLobbySendsItsSettingsToThePeerAndStartsTheGame() throws Exception {
        NearbyLobbyActivity lobby = openLobby();
        Screens.click(lobby, "Host");
        peer.joinTheHost();
        // By the time joinTheHost returns, the host has accepted, sent its settings and started
        // the game, all within that one settle.
        assertTrue(peer.connected);

        JSONObject settings = peer.last();
        assertEquals("settings", settings.getString("type"));
        assertEquals(8, settings.getInt("gridWidth"));
        assertEquals("ocean", settings.getString("theme"));
        // Colours travel as strings of floats: player two defaults to 0.0 red and 1.0 green.
        assertEquals("0.0", settings.getString("p2r"));
        assertEquals("1.0", settings.getString("p2g"));
        Intent game = shadowOf(lobby).getNextStartedActivity();
        assertEquals(ChainReaction.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("cr.multiplayer.enabled", false));
        assertTrue(game.getBooleanExtra("cr.multiplayer.is_host", false));
        // The host plays as player 1 and finishes the lobby once the game starts.
        assertEquals(1, game.getIntExtra("cr.multiplayer.local_player", 0));
        assertTrue(lobby.isFinishing());
    }

    /** The peer advertises and the lobby joins it, to wait for its settings. */
    private NearbyLobbyActivity joinThePeer() {
        // The peer advertises as "Host phone", which is the name the lobby's device list shows;
        // tapping position 0 makes the lobby request the connection that peer.lifecycle then
        // accepts.
        peer.client.startAdvertising("Host phone", NearbySession.SERVICE_ID, peer.lifecycle,
                new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build());
        NearbyLobbyActivity lobby = openLobby();
        Screens.click(lobby, "Join");
        ListView devices = lobby.findViewById(R.id.listDevices);
        assertEquals("Host phone", devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        Screens.settle(0);
        return lobby;
    }

    @Test
    public void aJoiningLobbyTakesTheHostsSettingsAndPlaysAsPlayerTwo() {
        NearbyLobbyActivity lobby = joinThePeer();
        assertTrue(peer.connected);

        // Settings use protocol 1 and carry each colour channel as a string; the joining lobby
        // copies them into preferences before starting the game.
        peer.send("{\"type\":\"settings\",\"protocol\":1,\"gridWidth\":12,\"theme\":\"neon\",\"palette\":\"custom\","
                + "\"p1r\":\"0.5\",\"p1g\":\"0.5\",\"p1b\":\"0.0\",\"p2r\":\"0.0\",\"p2g\":\"0.0\",\"p2b\":\"1.0\"}");
        assertEquals("12", prefs.getString("GridWidth", null));
        assertEquals("neon", prefs.getString("Theme", null));
        assertEquals("0.5", prefs.getString("Player1Colour_R", null));
        Intent started = shadowOf(lobby).getNextStartedActivity();
        assertFalse(started.getBooleanExtra("cr.multiplayer.is_host", true));
        assertEquals(2, started.getIntExtra("cr.multiplayer.local_player", 0));

        ChainReaction game = Robolectric.buildActivity(ChainReaction.class, started).setup().get();
        assertEquals(12, game.grid.GetGridSize().x);
        // The host moves first: the guest's touch is refused.
        Screens.tap(game, 0, 0);
        // The joining lobby never sends settings, so received stays empty unless the refused tap
        // had gone out as a move.
        assertEquals(0, game.game_engine.GetTotalAtoms());
        assertTrue(peer.received.isEmpty());
    }

    @Test
    public void settingsOfAnotherVersionCloseTheLobbyWithoutAGame() {
        NearbyLobbyActivity lobby = joinThePeer();
        // Only the protocol number is given and it differs from 1, and the settings are refused.
        peer.send("{\"type\":\"settings\",\"protocol\":2}");
        assertEquals("Incompatible game version.", ShadowToast.getTextOfLatestToast());
        assertTrue(lobby.isFinishing());
        assertNull(shadowOf(lobby).getNextStartedActivity());
        assertFalse(NearbySession.get().isActive());
    }

    @Test
    public void afterThePeerLeavesTheLobbyCanHostAgain() {
        NearbyLobbyActivity lobby = joinThePeer();
        // Disconnecting from the peer's side is how the lobby learns the other device left.
        peer.client.disconnectFromEndpoint(peer.endpoint);
        Screens.settle(0);
        assertEquals(lobby.getString(R.string.nearby_disconnected), ShadowToast.getTextOfLatestToast());
        // The peer stops advertising before it switches to discovering the lobby's new host
        // session.
        peer.client.stopAdvertising();
        Screens.click(lobby, "Host");
        peer.joinTheHost();
        assertNotNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void movesGoBothWaysAndOnlyInTurn() throws Exception {
        ChainReaction game = hostAGame().get();
        // The peer moves out of turn: ignored.
        peer.send("{\"type\":\"move\",\"x\":3,\"y\":3}");
        // Owner 0 marks an empty cell, so the peer's out-of-turn move left (3,3) untouched.
        assertEquals(0, game.grid.GetAtomOwner(new CRVECTOR(3, 3, 0)));

        Screens.tap(game, 0, 0);
        // The host's tap at (0,0) goes out as a move with the same cell coordinates.
        assertEquals("move", peer.last().getString("type"));
        assertEquals(0, peer.last().getInt("x"));
        assertEquals(0, peer.last().getInt("y"));
        // Player 2's turn belongs to the peer: a local touch does nothing.
        Screens.tap(game, 2, 2);
        assertEquals(0, game.grid.GetAtomOwner(new CRVECTOR(2, 2, 0)));

        peer.send("{\"type\":\"move\",\"x\":7,\"y\":11}");
        assertEquals(2, game.grid.GetAtomOwner(new CRVECTOR(7, 11, 0)));
        // After the peer's move, the turn returns to player 1; the two received messages are the
        // settings and the host's one move.
        assertEquals(1, game.c_player.getcurrentplayer());
        assertEquals(2, peer.received.size());
        // Undo stays off in a two-device game.
        game.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.undo));
        // The undo item leaves the peer's atom at (7,11) in place.
        assertEquals(2, game.grid.GetAtomOwner(new CRVECTOR(7, 11, 0)));

        // New game goes to the peer, and one from the peer starts a new game.
        game.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.new_game));
        Screens.settle(0);
        assertEquals("new_game", peer.last().getString("type"));
        // The host places an atom after the new game, so the count of 0 after the peer's new_game
        // shows the board was cleared rather than never filled.
        Screens.tap(game, 1, 1);
        peer.send("{\"type\":\"new_game\"}");
        assertEquals(0, game.game_engine.GetTotalAtoms());
    }

    @Test
    public void thePeerLeavingEndsTheGame() {
        ChainReaction game = hostAGame().get();
        // A disconnect from the peer's side, with a settle so the callback runs, is enough to end
        // the host's game and session.
        peer.client.disconnectFromEndpoint(peer.endpoint);
        Screens.settle(0);
        assertEquals(game.getString(R.string.nearby_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());
        assertFalse(NearbySession.get().isActive());
    }

    @Test
    public void leavingTheGameTellsThePeer() throws Exception {
        ActivityController<ChainReaction> game = hostAGame();
        game.get().finish();
        // Finishing the game and driving it through pause, stop and destroy makes it send a
        // disconnect message and close the link; the settle delivers both to the peer.
        game.pause().stop().destroy();
        Screens.settle(0);
        assertEquals("disconnect", peer.last().getString("type"));
        assertTrue(peer.disconnected);
        assertFalse(NearbySession.get().isActive());
    }

    @Test
    public void theLobbysStopEndsTheSessionAndCloses() {
        NearbyLobbyActivity lobby = openLobby();
        Screens.click(lobby, "Host");
        Screens.click(lobby, "Stop");
        assertTrue(lobby.isFinishing());
        // The host no longer advertises: nobody finds it.
        peer.joinTheHost();
        assertFalse(peer.connected);
        assertFalse(NearbySession.get().isActive());
    }
}
