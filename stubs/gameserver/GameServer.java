// Stand-in for the online game server, which is not rebuilt here: a small WebSocket server that
// pairs two players in a room and relays their game messages, speaking what OnlineSession reads.
// Start it with the command in the README; the app finds it through the cr.online.url setting.
package gameserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class GameServer extends WebSocketServer {
    private static final class Room {
        final String code;
        final boolean matchmaking;
        WebSocket host;
        WebSocket guest;

        Room(String code, boolean matchmaking) {
            this.code = code;
            this.matchmaking = matchmaking;
        }

        WebSocket peerOf(WebSocket conn) {
            return conn == host ? guest : host;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<WebSocket, Room> roomOf = new HashMap<>();

    public GameServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10103;
        GameServer server = new GameServer(new InetSocketAddress("127.0.0.1", port));
        server.start();
        System.out.println("Game server on ws://127.0.0.1:" + port + "/crws/ws");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JSONObject msg;
        try {
            msg = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String type = msg.optString("type", "");
        Room room = roomOf.get(conn);
        if (room == null && "host".equals(type)) {
            host(conn, false);
        } else if (room == null && "join".equals(type)) {
            Room wanted = rooms.get(msg.optString("code", ""));
            if (wanted == null || wanted.guest != null || wanted.matchmaking) {
                send(conn, "type", "error", "error", "No room has that code.");
            } else {
                join(conn, wanted);
            }
        } else if (room == null && "matchmake".equals(type)) {
            Room waiting = null;
            for (Room r : rooms.values()) {
                if (r.matchmaking && r.guest == null) waiting = r;
            }
            if (waiting == null) {
                host(conn, true);
            } else {
                join(conn, waiting);
            }
        } else if (room != null && ("settings".equals(type) || "move".equals(type)
                || "new_game".equals(type) || "disconnect".equals(type))) {
            WebSocket peer = room.peerOf(conn);
            if (peer != null && peer.isOpen()) peer.send(message);
        }
    }

    private void host(WebSocket conn, boolean matchmaking) {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1000000));
        } while (rooms.containsKey(code));
        Room room = new Room(code, matchmaking);
        room.host = conn;
        rooms.put(code, room);
        roomOf.put(conn, room);
        send(conn, "type", "hosted", "code", code, "role", "host");
    }

    private void join(WebSocket conn, Room room) {
        room.guest = conn;
        roomOf.put(conn, room);
        send(conn, "type", "joined", "code", room.code);
        send(room.host, "type", "paired");
        send(conn, "type", "paired");
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Room room = roomOf.remove(conn);
        if (room == null) return;
        rooms.remove(room.code);
        WebSocket peer = room.peerOf(conn);
        if (peer != null) {
            roomOf.remove(peer);
            if (peer.isOpen()) send(peer, "type", "peer_left");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Game server: " + ex);
    }

    @Override
    public void onStart() {
    }

    /** Sends a JSON object of the given keys and values, in pairs. */
    private static void send(WebSocket conn, String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) json.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        conn.send(json.toString());
    }
}
