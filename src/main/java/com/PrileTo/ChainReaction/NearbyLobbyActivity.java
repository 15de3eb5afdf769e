/*
 * Lobby for two-device Nearby play. The user picks Host, which advertises under the device model
 * name, or Join, which discovers peers and lists them; tapping a peer requests a connection. Both
 * paths pass a permission check first (Android 12+ only), with the chosen mode held in pendingMode
 * across the system dialog. Connection events arrive through the NearbySession listener. On
 * connect the host sends its grid, theme and colour settings as JSON and starts the game at once,
 * while the guest waits, writes the received settings to its own preferences, then starts. The
 * session singleton outlives this activity once a game launches.
 */
package com.PrileTo.ChainReaction;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Strategy;

import org.json.JSONObject;

public class NearbyLobbyActivity extends Activity implements NearbySession.Listener {

    /**
     * Matched in onRequestPermissionsResult; results for other codes are ignored.
     */
    private static final int REQ_PERMISSIONS = 301;

    private static final int MODE_NONE = 0;
    private static final int MODE_HOST = 1;
    private static final int MODE_JOIN = 2;

    private TextView textStatus;
    private Button btnHost, btnJoin, btnStop;
    private ListView listDevices;

    private ArrayAdapter<String> devicesAdapter;

    /**
     * Mode chosen before the permission request, read and reset once the result arrives.
     */
    private int pendingMode = MODE_NONE;
    /**
     * Host sends settings and plays as player 1; guest applies them and plays as player 2.
     */
    private boolean isHost = false;
    private boolean connected = false;
    /**
     * Set by launchGame so onDestroy leaves the session running for the game activity.
     */
    private boolean gameLaunched = false;

    private static final class Endpoint {
        final String id;
        final String name;

        Endpoint(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Parallel to devicesAdapter: entry i here is row i in the list, which the item click and
     * onEndpointLost rely on.
     */
    private final java.util.List<Endpoint> endpoints = new java.util.ArrayList<>();

    private final EndpointDiscoveryCallback discoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
            // Callbacks hop to the UI thread because they touch the list and adapter. An id
            // already listed adds no second row, and an empty advertised name falls back to the
            // endpoint id.
            runOnUiThread(() -> {
                if (info == null) return;
                for (Endpoint e : endpoints) {
                    if (e != null && endpointId.equals(e.id)) return;
                }
                String name = info.getEndpointName();
                if (android.text.TextUtils.isEmpty(name)) name = endpointId;
                endpoints.add(new Endpoint(endpointId, name));
                devicesAdapter.add(name);
                devicesAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public void onEndpointLost(String endpointId) {
            runOnUiThread(() -> {
                // Removes the same index from both lists so they stay aligned; an unknown id
                // changes nothing.
                int idx = -1;
                for (int i = 0; i < endpoints.size(); i++) {
                    if (endpointId.equals(endpoints.get(i).id)) { idx = i; break; }
                }
                if (idx >= 0) {
                    endpoints.remove(idx);
                    devicesAdapter.remove(devicesAdapter.getItem(idx));
                    devicesAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_lobby);

        textStatus = findViewById(R.id.textStatus);
        btnHost = findViewById(R.id.btnHost);
        btnJoin = findViewById(R.id.btnJoin);
        btnStop = findViewById(R.id.btnStop);
        listDevices = findViewById(R.id.listDevices);

        devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        listDevices.setAdapter(devicesAdapter);

        // Done before any button is wired, since hosting and discovery use the session's client
        // and lifecycle callback.
        NearbySession.get().init(this);
        NearbySession.get().setListener(this);

        btnHost.setOnClickListener(v -> ensureNearbyPermissions(MODE_HOST));
        btnJoin.setOnClickListener(v -> ensureNearbyPermissions(MODE_JOIN));
        btnStop.setOnClickListener(v -> stopAndDisconnect());

        listDevices.setOnItemClickListener((parent, view, position, id) -> {
            // Positions index endpoints directly, so out-of-range taps are dropped.
            if (position < 0 || position >= endpoints.size()) return;
            requestConnection(endpoints.get(position));
        });

        setStatus(getString(R.string.nearby_status_idle));
        updateUiState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Advertising and discovery always stop. When not connected, only the listener is detached
        // so the singleton stops calling this activity. When connected, finishing and no game
        // launched, the session itself stops. After a launch the listener was already cleared in
        // launchGame and the session stays open.
        stopAllDiscoveryAndAdvertising();
        if (!connected) {
            NearbySession.get().setListener(null);
        } else if (isFinishing() && !gameLaunched) {
            // Left while waiting for the game: nothing else uses this session.
            NearbySession.get().stop();
        }
    }

    private void updateUiState() {
        // Host, Join and the list are locked while connected; Stop stays enabled as the way out.
        btnHost.setEnabled(!connected);
        btnJoin.setEnabled(!connected);
        btnStop.setEnabled(true);
        listDevices.setEnabled(!connected);
    }

    private void setStatus(String s) {
        if (textStatus != null) textStatus.setText(s);
    }

    /**
     * Matches the lowercased message, checking "wifi_state_error" before "bluetooth", and shows
     * any other message raw. A null exception or null message shows a generic failure text.
     */
    private void showNearbyFailure(Exception e) {
        String msg = (e != null) ? e.getMessage() : null;
        if (!android.text.TextUtils.isEmpty(msg)) {
            String m = msg.toLowerCase();
            if (m.contains("wifi_state_error")) {
                Toast.makeText(this, "Nearby needs Wi\u2011Fi + Bluetooth enabled. Please turn them on (and disable airplane mode) then try again.", Toast.LENGTH_LONG).show();
                return;
            }
            if (m.contains("bluetooth")) {
                Toast.makeText(this, "Nearby needs Bluetooth enabled. Please turn on Bluetooth and try again.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, (msg == null) ? "Nearby connection failed" : msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * All three Bluetooth permissions, plus NEARBY_WIFI_DEVICES on API 33+, must be granted; any
     * missing one returns false.
     */
    private boolean hasNearbyPermissions() {
        // Nearby play is only offered on Android 12+ (API 31+).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;

        if (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) return false;
        if (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return false;
        if (PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) return false;
        // Android 13+ (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.checkPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Starts at once when already granted. Otherwise it remembers the mode and requests the same
     * set hasNearbyPermissions checks, so the result callback can continue.
     */
    private void ensureNearbyPermissions(int mode) {
        // Below Android 12 (API 31) Nearby play is reported as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Toast.makeText(this, R.string.nearby_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (hasNearbyPermissions()) {
            startMode(mode);
            return;
        }

        pendingMode = mode;

        Toast.makeText(this, R.string.nearby_permission_needed, Toast.LENGTH_SHORT).show();

        java.util.ArrayList<String> perms = new java.util.ArrayList<>();
        // Android 12+ (API 31+)
        perms.add(Manifest.permission.BLUETOOTH_SCAN);
        perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        perms.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        // Android 13+ (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }

        PermissionHelper.requestPermissions(this, perms.toArray(new String[0]), REQ_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS) return;

        // Re-checks the actual grants rather than grantResults, so a partial grant counts as a
        // denial.
        if (!hasNearbyPermissions()) {
            pendingMode = MODE_NONE;
            setStatus(getString(R.string.nearby_status_idle));
            return;
        }

        // Read then cleared so the same mode cannot be started twice by a later callback.
        int mode = pendingMode;
        pendingMode = MODE_NONE;
        startMode(mode);
    }

    /**
     * MODE_NONE starts nothing.
     */
    private void startMode(int mode) {
        if (mode == MODE_HOST) {
            startHosting();
        } else if (mode == MODE_JOIN) {
            startDiscovery();
        }
    }

    private void startHosting() {
        // Previous advertising or discovery and the old list are cleared first, so switching
        // between Host and Join leaves only one running.
        stopAllDiscoveryAndAdvertising();
        isHost = true;
        connected = false;
        // The role is set before any connection event can arrive.
        NearbySession.get().setHostMode(true);

        endpoints.clear();
        devicesAdapter.clear();

        setStatus(getString(R.string.nearby_status_hosting));
        updateUiState();

        // The joiner's list shows this name; an empty model falls back to "Android".
        String name = Build.MODEL;
        if (android.text.TextUtils.isEmpty(name)) name = "Android";

        // Advertiser and discoverer both use point-to-point and the same SERVICE_ID, which Nearby
        // Connections needs for them to find each other.
        AdvertisingOptions options = new AdvertisingOptions.Builder()
                .setStrategy(Strategy.P2P_POINT_TO_POINT)
                .build();

        // Only failure is handled here; connection progress arrives through the session's
        // lifecycle callback.
        NearbySession.get().getClient()
                .startAdvertising(name, NearbySession.SERVICE_ID, NearbySession.get().getConnectionLifecycleCallback(), options)
            .addOnFailureListener(e -> {
                setStatus(getString(R.string.nearby_status_idle));
                showNearbyFailure(e);
            });
    }

    private void startDiscovery() {
        stopAllDiscoveryAndAdvertising();
        isHost = false;
        connected = false;
        NearbySession.get().setHostMode(false);

        endpoints.clear();
        devicesAdapter.clear();

        setStatus(getString(R.string.nearby_status_discovering));
        updateUiState();

        DiscoveryOptions options = new DiscoveryOptions.Builder()
                .setStrategy(Strategy.P2P_POINT_TO_POINT)
                .build();

        NearbySession.get().getClient()
                .startDiscovery(NearbySession.SERVICE_ID, discoveryCallback, options)
                .addOnFailureListener(e -> {
                    setStatus(getString(R.string.nearby_status_idle));
                    showNearbyFailure(e);
                });
    }

    /**
     * Discovery stops before the request. On failure the status returns to idle but discovery is
     * not restarted, so Join must be pressed again.
     */
    private void requestConnection(Endpoint ep) {
        if (ep == null || android.text.TextUtils.isEmpty(ep.id)) return;

        stopAllDiscoveryAndAdvertising();
        setStatus(getString(R.string.nearby_status_connecting));

        String name = Build.MODEL;
        if (android.text.TextUtils.isEmpty(name)) name = "Android";

        NearbySession.get().getClient()
                .requestConnection(name, ep.id, NearbySession.get().getConnectionLifecycleCallback())
            .addOnFailureListener(e -> {
                setStatus(getString(R.string.nearby_status_idle));
                showNearbyFailure(e);
            });
    }

    /**
     * Each stop is wrapped separately so one throwing still lets the other run. It is called
     * before each mode, each connection request and on destroy, even when nothing is running.
     */
    private void stopAllDiscoveryAndAdvertising() {
        try {
            NearbySession.get().getClient().stopAdvertising();
        } catch (Throwable ignored) {}
        try {
            NearbySession.get().getClient().stopDiscovery();
        } catch (Throwable ignored) {}
    }

    /**
     * Teardown for the Stop button and for a protocol mismatch: drops endpoints, stops the session
     * and closes the lobby.
     */
    private void stopAndDisconnect() {
        connected = false;
        stopAllDiscoveryAndAdvertising();
        try {
            NearbySession.get().getClient().stopAllEndpoints();
        } catch (Throwable ignored) {}
        NearbySession.get().stop();
        setStatus(getString(R.string.nearby_status_idle));
        updateUiState();
        finish();
    }

    /**
     * Builds the message applyGuestSettings reads: type, protocol, gridWidth, theme, palette, and
     * the six colour-channel strings only for the custom palette. A JSON error leaves a partly
     * filled object, which is still sent.
     */
    private void sendHostSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "settings");
            obj.put("protocol", NearbySession.PROTOCOL_VERSION);

            int gridWidth = 6;
            try {
                String gw = sp.getString("GridWidth", null);
                // GridWidth is stored as a string: "8" gives 8, while a missing value or "abc"
                // keeps 6.
                if (gw != null) gridWidth = Integer.parseInt(gw);
            } catch (NumberFormatException ignored) {}
            obj.put("gridWidth", gridWidth);

            obj.put("theme", sp.getString("Theme", "classic"));

            String palette = sp.getString("ColorPalette", "custom");
            obj.put("palette", palette);

            if ("custom".equals(palette)) {
                obj.put("p1r", sp.getString("Player1Colour_R", "1.0"));
                obj.put("p1g", sp.getString("Player1Colour_G", "0.0"));
                obj.put("p1b", sp.getString("Player1Colour_B", "0.0"));
                obj.put("p2r", sp.getString("Player2Colour_R", "0.0"));
                obj.put("p2g", sp.getString("Player2Colour_G", "1.0"));
                obj.put("p2b", sp.getString("Player2Colour_B", "0.0"));
            }
        } catch (Exception ignored) {}

        NearbySession.get().sendJson(obj);
    }

    /**
     * A protocol mismatch, including a missing field read as 0, disconnects; that clears
     * connected, so onSettingsReceived skips the launch. Otherwise local prefs are overwritten to
     * force a two-player human game using the host's grid, theme and palette.
     */
    private void applyGuestSettings(JSONObject obj) {
        if (obj == null) return;

        int protocol = obj.optInt("protocol", 0);
        if (protocol != NearbySession.PROTOCOL_VERSION) {
            Toast.makeText(this, "Incompatible game version.", Toast.LENGTH_LONG).show();
            stopAndDisconnect();
            return;
        }

        int gridWidth = obj.optInt("gridWidth", 6);
        // A non-positive width falls back to 6. HDGrid follows the width: 10 gives true, 8 gives
        // false.
        if (gridWidth <= 0) gridWidth = 6;

        String theme = obj.optString("theme", "classic");
        String palette = obj.optString("palette", "custom");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();

        ed.putString("Players", "2");
        ed.putBoolean("PlayVsCPU", false);

        ed.putString("GridWidth", String.valueOf(gridWidth));
        ed.putBoolean("HDGrid", gridWidth >= 10);

        if (!android.text.TextUtils.isEmpty(theme)) ed.putString("Theme", theme);
        if (!android.text.TextUtils.isEmpty(palette)) ed.putString("ColorPalette", palette);

        // Each colour is copied only when present; absent keys keep the guest's own value.
        if ("custom".equals(palette)) {
            String p1r = obj.optString("p1r", null);
            String p1g = obj.optString("p1g", null);
            String p1b = obj.optString("p1b", null);
            String p2r = obj.optString("p2r", null);
            String p2g = obj.optString("p2g", null);
            String p2b = obj.optString("p2b", null);

            if (p1r != null) ed.putString("Player1Colour_R", p1r);
            if (p1g != null) ed.putString("Player1Colour_G", p1g);
            if (p1b != null) ed.putString("Player1Colour_B", p1b);
            if (p2r != null) ed.putString("Player2Colour_R", p2r);
            if (p2g != null) ed.putString("Player2Colour_G", p2g);
            if (p2b != null) ed.putString("Player2Colour_B", p2b);
        }

        // apply updates the in-memory preferences at once, so the game activity that
        // onSettingsReceived starts next sees the host's values.
        ed.apply();
    }

    /**
     * Detaches the lobby before starting the game, which is what keeps onDestroy from stopping the
     * session. Host is player 1 and guest player 2, passed as extras.
     */
    private void launchGame() {
        gameLaunched = true;
        NearbySession.get().setListener(null);

        Intent i = new Intent(this, ChainReaction.class);
        i.putExtra("cr.multiplayer.enabled", true);
        i.putExtra("cr.multiplayer.is_host", isHost);
        i.putExtra("cr.multiplayer.local_player", isHost ? 1 : 2);
        startActivity(i);
        finish();
    }

    @Override
    public void onConnected() {
        // Host sends settings and launches in one step; sendJson runs before launchGame clears the
        // listener. Guest waits with its controls locked.
        connected = true;
        stopAllDiscoveryAndAdvertising();
        if (isHost) {
            sendHostSettings();
            launchGame();
        } else {
            setStatus(getString(R.string.nearby_status_connected_waiting));
            updateUiState();
        }
    }

    @Override
    public void onSettingsReceived(JSONObject obj) {
        // Host ignores settings messages.
        if (!isHost) {
            applyGuestSettings(obj);
            // An incompatible version disconnects, and then no game starts.
            if (connected) launchGame();
        }
    }

    @Override
    public void onMoveReceived(int x, int y) {
        // Lobby doesn't handle moves.
    }

    @Override
    public void onNewGameReceived() {
        // Lobby doesn't handle new game.
    }

    @Override
    public void onDisconnected() {
        // Resets to idle instead of finishing, so Host or Join can be chosen again; errors from
        // stop are ignored.
        connected = false;
        try {
            NearbySession.get().stop();
        } catch (Throwable ignored) {}
        // stop() dropped the listener; the lobby stays open for the next Host or Join.
        NearbySession.get().setListener(this);
        Toast.makeText(this, R.string.nearby_disconnected, Toast.LENGTH_SHORT).show();
        setStatus(getString(R.string.nearby_status_idle));
        updateUiState();
    }

    @Override
    public void onError(String message) {
        // An empty message shows no toast, but the status and buttons still reset; the connected
        // flag is left unchanged.
        if (!android.text.TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        setStatus(getString(R.string.nearby_status_idle));
        updateUiState();
    }
}
