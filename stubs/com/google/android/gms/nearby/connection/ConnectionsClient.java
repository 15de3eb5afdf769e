// Stand-in for Nearby Connections, which is not served here: an in-process radio. Each client is one
// device. Advertisers and discoverers of one service id find each other among the clients of the
// process; a connection request starts the handshake on both sides, and once both have accepted,
// both hear STATUS_OK; payloads go to the peer's PayloadCallback; disconnecting tells the peer.
// Every callback runs on the main looper.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionsClient {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<ConnectionsClient> RADIO = new ArrayList<>();
    private static int nextId = 1;

    private static final class Link {
        final ConnectionsClient peer;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean accepted;
        boolean connected;

        Link(ConnectionsClient peer, ConnectionLifecycleCallback lifecycle) {
            this.peer = peer;
            this.lifecycle = lifecycle;
        }
    }

    private final String id;
    private String advertisedName;
    private String advertisedService;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveredService;
    private EndpointDiscoveryCallback discoveryCallback;
    private final Map<String, Link> links = new HashMap<>();

    public ConnectionsClient() {
        synchronized (RADIO) {
            id = "EP" + (nextId++);
            RADIO.add(this);
        }
    }

    /**
     * The options are ignored, and a second call replaces the first advertisement and succeeds,
     * where Nearby fails with STATUS_ALREADY_ADVERTISING.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        synchronized (RADIO) {
            advertisedName = name;
            advertisedService = serviceId;
            advertisingCallback = callback;
            for (ConnectionsClient c : RADIO) {
                if (c != this && serviceId.equals(c.discoveredService)) {
                    EndpointDiscoveryCallback d = c.discoveryCallback;
                    MAIN.post(() -> d.onEndpointFound(id, new DiscoveredEndpointInfo(name)));
                }
            }
        }
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        synchronized (RADIO) {
            if (advertisedService == null) return;
            for (ConnectionsClient c : RADIO) {
                if (c != this && advertisedService.equals(c.discoveredService)) {
                    EndpointDiscoveryCallback d = c.discoveryCallback;
                    MAIN.post(() -> d.onEndpointLost(id));
                }
            }
            advertisedService = null;
            advertisingCallback = null;
        }
    }

    /**
     * The options are ignored, and a second call replaces the first discovery and succeeds, where
     * Nearby fails with STATUS_ALREADY_DISCOVERING.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (RADIO) {
            discoveredService = serviceId;
            discoveryCallback = callback;
            for (ConnectionsClient c : RADIO) {
                if (c != this && serviceId.equals(c.advertisedService)) {
                    String cId = c.id;
                    String cName = c.advertisedName;
                    MAIN.post(() -> callback.onEndpointFound(cId, new DiscoveredEndpointInfo(cName)));
                }
            }
        }
        return Tasks.forResult(null);
    }

    public void stopDiscovery() {
        synchronized (RADIO) {
            discoveredService = null;
            discoveryCallback = null;
        }
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (RADIO) {
            ConnectionsClient target = null;
            for (ConnectionsClient c : RADIO) {
                if (c != this && c.id.equals(endpointId) && c.advertisedService != null) target = c;
            }
            // Failed tasks in this stub carry an IllegalStateException, here and below, where
            // Nearby's tasks fail with an ApiException that holds a status code.
            if (target == null) return Tasks.forException(new IllegalStateException("Unknown endpoint " + endpointId));
            links.put(target.id, new Link(target, callback));
            ConnectionLifecycleCallback theirs = target.advertisingCallback;
            target.links.put(id, new Link(this, theirs));
            String targetId = target.id;
            MAIN.post(() -> callback.onConnectionInitiated(targetId, new ConnectionInfo()));
            MAIN.post(() -> theirs.onConnectionInitiated(id, new ConnectionInfo()));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        synchronized (RADIO) {
            Link link = links.get(endpointId);
            if (link == null) return Tasks.forException(new IllegalStateException("No connection to " + endpointId));
            link.payloads = payloadCallback;
            link.accepted = true;
            Link other = link.peer.links.get(id);
            if (other != null && other.accepted) {
                link.connected = true;
                other.connected = true;
                MAIN.post(() -> link.lifecycle.onConnectionResult(endpointId, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK))));
                MAIN.post(() -> other.lifecycle.onConnectionResult(id, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK))));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (RADIO) {
            Link link = links.get(endpointId);
            Link other = (link == null) ? null : link.peer.links.get(id);
            if (link == null || !link.connected || other == null) {
                return Tasks.forException(new IllegalStateException("Not connected to " + endpointId));
            }
            // Only onPayloadReceived is called. For byte payloads, Nearby also reports
            // onPayloadTransferUpdate with SUCCESS on both sides.
            MAIN.post(() -> other.payloads.onPayloadReceived(id, payload));
        }
        return Tasks.forResult(null);
    }

    public void disconnectFromEndpoint(String endpointId) {
        synchronized (RADIO) {
            Link link = links.remove(endpointId);
            if (link == null) return;
            Link other = link.peer.links.remove(id);
            if (other != null && link.connected) {
                MAIN.post(() -> other.lifecycle.onDisconnected(id));
            }
        }
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        synchronized (RADIO) {
            for (String endpointId : new ArrayList<>(links.keySet())) disconnectFromEndpoint(endpointId);
        }
    }
}
