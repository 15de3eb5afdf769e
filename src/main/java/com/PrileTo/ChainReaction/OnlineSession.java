/*
 * Keeps one process-wide WebSocket link to an online match server and turns its JSON text frames
 * into calls on a single Listener. A start method (host, join or matchmake) stores a handshake
 * object and opens a socket, and the socket's open callback sends that handshake. Incoming frames
 * are parsed by their "type" field, update the role and room code, and are posted to the main
 * thread. Fields are shared between OkHttp's threads and the caller, so every read and write takes
 * the instance lock, while socket I/O and listener calls run outside it.
 */
package com.PrileTo.ChainReaction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineSession {
    public static final String TAG = "CROnline";

    public static final String WS_URL = "ws://203.0.113.10:10103/crws/ws";

    public static final int PROTOCOL_VERSION = 1;

    /**
     * Every callback is posted through mainHandler, so implementations always run on the main
     * thread and never on the socket thread.
     */
    public interface Listener {
        void onHosted(String code);
        void onPaired();
        void onSettingsReceived(JSONObject settings);
        void onMoveReceived(int x, int y);
        void onNewGameReceived();
        void onDisconnected();
        void onError(String message);
    }

    private static OnlineSession sInstance;
    /**
     * Creation happens under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized OnlineSession get() {
        if (sInstance == null) sInstance = new OnlineSession();
        return sInstance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private WebSocket webSocket;
    private Listener listener;
    private boolean isHost;
    private String roomCode;
    /**
     * The JSON that onOpen sends. stop and clearIfMatches set it to null, so a socket that opens
     * after either of them sends nothing.
     */
    private JSONObject pendingHandshake;

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            JSONObject handshake;
            // onOpen runs on an OkHttp thread, so the handshake is read under the same lock the
            // start methods write it with.
            synchronized (OnlineSession.this) {
                handshake = pendingHandshake;
            }
            if (handshake == null) return;
            try {
                ws.send(handshake.toString());
            } catch (Throwable t) {
                Log.w(TAG, "Handshake send failed", t);
                dispatchError("Failed to start session");
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            handleMessage(ws, text);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            // Only the current socket reports a disconnect. A socket already replaced by connect
            // or cleared by stop closes silently.
            if (clearIfMatches(ws)) dispatchDisconnected();
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            if (t != null) Log.w(TAG, "WebSocket failure", t);
            // The error is posted before the disconnect, and the main thread runs them in that
            // order.
            if (clearIfMatches(ws)) {
                dispatchError("Connection failed");
                dispatchDisconnected();
            }
        }
    };

    private OnlineSession() {}

    public synchronized void init(Context context) {
        if (client != null) return;
        // A read timeout of 0 disables it, so an idle game connection is not dropped. The
        // 20-second pings keep the link alive and detect a dead one. A second call returns early,
        // keeping the first client.
        client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();
    }

    public synchronized boolean isActive() { return webSocket != null; }
    public synchronized boolean isHost() { return isHost; }
    /**
     * The host plays as player 1, and anyone else plays as player 2.
     */
    public synchronized int getLocalPlayerNumber() { return isHost ? 1 : 2; }
    public synchronized String getRoomCode() { return roomCode; }

    public synchronized void setListener(Listener l) {
        listener = l;
    }

    public void startHosting(Context context) {
        init(context);
        // The role and handshake are set before connect, so onOpen sends the matching handshake.
        synchronized (this) {
            isHost = true;
            roomCode = null;
            pendingHandshake = new JSONObject();
            try { pendingHandshake.put("type", "host"); } catch (JSONException ignored) { }
        }
        connect();
    }

    public void startJoining(Context context, String code) {
        init(context);
        synchronized (this) {
            isHost = false;
            roomCode = null;
            pendingHandshake = new JSONObject();
            try {
                pendingHandshake.put("type", "join");
                pendingHandshake.put("code", code);
            } catch (JSONException ignored) { }
        }
        connect();
    }

    public void startMatchmaking(Context context) {
        init(context);
        synchronized (this) {
            // A matchmade player starts as non-host and becomes host only if a later "hosted"
            // reply carries role "host".
            isHost = false;
            roomCode = null;
            pendingHandshake = new JSONObject();
            try { pendingHandshake.put("type", "matchmake"); } catch (JSONException ignored) { }
        }
        connect();
    }

    private void connect() {
        OkHttpClient c;
        synchronized (this) {
            c = client;
        }
        if (c == null) {
            dispatchError("Network client not initialized");
            return;
        }

        // Dropping the old socket first means its later onClosed fails clearIfMatches and raises
        // no spurious disconnect for the new one.
        closeSocketOnly("reconnect");

        // The cr.online.url setting points the session at another server, such as one on this
        // machine; WS_URL is its default.
        Request req = new Request.Builder()
            .url(System.getProperty("cr.online.url", WS_URL))
            .build();

        // The socket is created at once, but the connection opens asynchronously, and its results
        // arrive through socketListener.
        WebSocket ws = c.newWebSocket(req, socketListener);
        synchronized (this) {
            webSocket = ws;
        }
    }

    /**
     * Unlike stop, this keeps the listener, handshake and room code, so the next socket can reuse
     * them.
     */
    private void closeSocketOnly(String reason) {
        WebSocket ws;
        synchronized (this) {
            ws = webSocket;
            webSocket = null;
        }
        if (ws != null) {
            try { ws.close(1000, reason); } catch (Throwable ignored) { }
        }
    }

    public void stop() {
        WebSocket ws;
        synchronized (this) {
            ws = webSocket;
            webSocket = null;
            // The listener is cleared under the lock, so dispatches that snapshot it after this
            // point post nothing.
            listener = null;
            pendingHandshake = null;
            roomCode = null;
        }
        if (ws != null) {
            try { ws.close(1000, "closed"); } catch (Throwable ignored) { }
        }
    }

    public void sendJson(JSONObject obj) {
        WebSocket ws;
        synchronized (this) {
            ws = webSocket;
        }
        // Sends are silently dropped when there is no socket or no object, and send failures are
        // only logged.
        if (ws == null || obj == null) return;
        try {
            ws.send(obj.toString());
        } catch (Throwable t) {
            Log.w(TAG, "sendJson failed", t);
        }
    }

    /**
     * The match is by identity and clears the field, so it returns true at most once for a given
     * socket.
     */
    private boolean clearIfMatches(WebSocket ws) {
        synchronized (this) {
            if (webSocket != null && webSocket == ws) {
                webSocket = null;
                pendingHandshake = null;
                return true;
            }
        }
        return false;
    }

    private void handleMessage(WebSocket ws, String text) {
        // Empty frames, malformed JSON and unknown types are all ignored without reaching the
        // listener.
        if (TextUtils.isEmpty(text)) return;
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "Invalid JSON: " + text);
            return;
        }

        String type = msg.optString("type", "");
        if ("hosted".equals(type)) {
            final String code = msg.optString("code", "");
            // A "hosted" reply without a code is ignored entirely. If its role is not "host", the
            // earlier isHost value stays.
            if (!TextUtils.isEmpty(code)) {
                synchronized (this) {
                    String role = msg.optString("role", "");
                    if ("host".equals(role)) isHost = true;
                    roomCode = code;
                }
                dispatchHosted(code);
            }
            return;
        }

        if ("joined".equals(type)) {
            final String code = msg.optString("code", "");
            // The role and code are recorded, but no listener callback is fired for "joined".
            if (!TextUtils.isEmpty(code)) {
                synchronized (this) {
                    isHost = false;
                    roomCode = code;
                }
            }
            return;
        }

        if ("paired".equals(type)) {
            dispatchPaired();
            return;
        }

        if ("peer_left".equals(type) || "room_closed".equals(type)) {
            // The disconnect is dispatched even when this socket is no longer current, because the
            // result of clearIfMatches is not checked here.
            clearIfMatches(ws);
            dispatchDisconnected();
            return;
        }

        if ("error".equals(type)) {
            dispatchError(msg.optString("error", "Error"));
            return;
        }

        if ("settings".equals(type)) {
            dispatchSettings(msg);
            return;
        }

        if ("move".equals(type)) {
            // A missing or non-numeric coordinate defaults to -1, so the move is dropped. For
            // example, {"type":"move","x":3} gives y = -1 and no callback.
            final int x = msg.optInt("x", -1);
            final int y = msg.optInt("y", -1);
            if (x >= 0 && y >= 0) dispatchMove(x, y);
            return;
        }

        if ("new_game".equals(type)) {
            dispatchNewGame();
            return;
        }

        // A "disconnect" frame is handled the same way as "peer_left" and "room_closed".
        if ("disconnect".equals(type)) {
            clearIfMatches(ws);
            dispatchDisconnected();
        }
    }

    private void dispatchHosted(final String code) {
        final Listener l;
        // The listener is captured when the message is posted. A callback already posted still
        // reaches that listener even if setListener or stop runs before it executes.
        synchronized (this) {
            l = listener;
        }
        if (l == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // Exceptions thrown by the listener are logged here instead of escaping into the
                // main looper.
                try { l.onHosted(code); } catch (Throwable t) { Log.w(TAG, "Listener onHosted failed", t); }
            }
        });
    }

    private void dispatchPaired() {
        final Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try { l.onPaired(); } catch (Throwable t) { Log.w(TAG, "Listener onPaired failed", t); }
            }
        });
    }

    /**
     * The whole message, including its "type" key, is passed on as the settings object.
     */
    private void dispatchSettings(final JSONObject msg) {
        final Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try { l.onSettingsReceived(msg); } catch (Throwable t) { Log.w(TAG, "Listener onSettingsReceived failed", t); }
            }
        });
    }

    private void dispatchMove(final int x, final int y) {
        final Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try { l.onMoveReceived(x, y); } catch (Throwable t) { Log.w(TAG, "Listener onMoveReceived failed", t); }
            }
        });
    }

    private void dispatchNewGame() {
        final Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try { l.onNewGameReceived(); } catch (Throwable t) { Log.w(TAG, "Listener onNewGameReceived failed", t); }
            }
        });
    }

    private void dispatchDisconnected() {
        final Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try { l.onDisconnected(); } catch (Throwable t) { Log.w(TAG, "Listener onDisconnected failed", t); }
            }
        });
    }

    private void dispatchError(final String message) {
        final Listener l;
        synchronized (this) {
            l = listener;
        }
        // A null or empty message is dropped, as well as a missing listener.
        if (l == null || TextUtils.isEmpty(message)) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try { l.onError(message); } catch (Throwable t) { Log.w(TAG, "Listener onError failed", t); }
            }
        });
    }
}
