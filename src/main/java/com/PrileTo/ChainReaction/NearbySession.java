/*
 * Keeps one lazily created shared instance that tracks a single peer endpoint over Google Nearby
 * Connections and exchanges JSON messages as UTF-8 byte payloads. init must run before getClient
 * or the callbacks can reach the client. The lifecycle callback accepts each initiated connection,
 * records the endpoint on success, stops advertising and discovery, and notifies the listener. The
 * payload callback parses incoming JSON and routes it by its "type" field to the dispatch methods,
 * which read the listener under the lock and post the call to the main thread. endpointId being
 * non-null is what makes the session active.
 */
package com.PrileTo.ChainReaction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton for Google Nearby Connections (P2P).
 *
 * <p>This is intentionally simple: one active connection at a time, JSON payloads.</p>
 */
public final class NearbySession {
	public static final String SERVICE_ID = "com.PrileTo.ChainReaction.NEARBY";

	public static final int PROTOCOL_VERSION = 1;

	public static final String TAG = "CRNearby";

	public interface Listener {
		void onConnected();
		void onSettingsReceived(JSONObject settings);
		void onMoveReceived(int x, int y);
		void onNewGameReceived();
		void onDisconnected();
		void onError(String message);
	}

	private static NearbySession sInstance;

	/**
	 * Creates the instance on the first call; synchronizing on the class means concurrent first
	 * calls still share one instance.
	 */
	public static synchronized NearbySession get() {
		if (sInstance == null) {
			sInstance = new NearbySession();
		}
		return sInstance;
	}

	/**
	 * Nearby callbacks can arrive off the UI thread, so every listener call is posted to the main
	 * looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ConnectionsClient client;
	private Listener listener;

	private boolean isHost;
	/**
	 * Non-null only while a peer is connected; cleared by stop, by a failed connection result and
	 * by a disconnect from this same endpoint.
	 */
	private String endpointId;

	private NearbySession() {
	}

	/**
	 * Calling again does nothing, and the application context is used so the client does not keep
	 * an Activity alive.
	 */
	public synchronized void init(Context context) {
		if (client != null)
			return;
		Context appContext = context.getApplicationContext();
		client = Nearby.getConnectionsClient(appContext);
	}

	public synchronized boolean isActive() {
		return endpointId != null;
	}

	public synchronized boolean isHost() {
		return isHost;
	}

	public synchronized int getLocalPlayerNumber() {
		// The host is player 1 and the guest is player 2.
		return (isHost ? 1 : 2);
	}

	public synchronized void setHostMode(boolean hostMode) {
		this.isHost = hostMode;
	}

	public synchronized String getEndpointId() {
		return endpointId;
	}

	public synchronized ConnectionsClient getClient() {
		if (client == null)
			throw new IllegalStateException("NearbySession not initialized");
		return client;
	}

	/**
	 * Marks the session active at once with the given endpoint, without waiting for
	 * onConnectionResult.
	 */
	public synchronized void start(boolean hostMode, String endpointId) {
		this.isHost = hostMode;
		this.endpointId = endpointId;
	}

	public synchronized void setListener(Listener l) {
		this.listener = l;
	}

	/**
	 * The fields are copied and cleared under the lock, and the disconnect runs outside it.
	 * Nulling the listener means later dispatches are dropped until setListener is called again.
	 */
	public void stop() {
		final ConnectionsClient localClient;
		final String ep;

		synchronized (this) {
			localClient = client;
			ep = endpointId;
			endpointId = null;
			listener = null;
		}

		if (localClient != null && ep != null) {
			try {
				localClient.disconnectFromEndpoint(ep);
			} catch (Throwable t) {
				// ignore
			}
		}
	}

	/**
	 * Silently drops the message when there is no peer or no client, and no delivery result is
	 * checked. For example, {"type":"move","x":2,"y":3} goes out as those characters' UTF-8 bytes.
	 */
	public void sendJson(JSONObject json) {
		String ep;
		ConnectionsClient c;
		synchronized (this) {
			ep = endpointId;
			c = client;
		}
		if (ep == null || c == null)
			return;

		String s = json.toString();
		Payload p = Payload.fromBytes(s.getBytes(StandardCharsets.UTF_8));
		c.sendPayload(ep, p);
	}

	private final ConnectionLifecycleCallback connectionLifecycleCallback = new ConnectionLifecycleCallback() {
		@Override
		public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
			// Auto-accept incoming connections.
			try {
				// Registers payloadCallback for this endpoint so all incoming bytes go through the
				// type routing below. getClient throws if init never ran, and the catch logs that.
				getClient().acceptConnection(endpointId, payloadCallback);
			} catch (Throwable t) {
				Log.w(TAG, "acceptConnection failed", t);
			}
		}

		@Override
		public void onConnectionResult(String endpointId, ConnectionResolution result) {
			// A missing result, a missing status or any non-OK code counts as failure and posts
			// onError with a fixed message.
			if (result == null || result.getStatus() == null || result.getStatus().getStatusCode() != ConnectionsStatusCodes.STATUS_OK) {
				synchronized (NearbySession.this) {
					NearbySession.this.endpointId = null;
				}
				dispatchError("Connection failed");
				return;
			}

			synchronized (NearbySession.this) {
				NearbySession.this.endpointId = endpointId;
			}

			// Stop discovery/advertising when connected.
			try {
				getClient().stopAdvertising();
			} catch (Throwable t) {
				// ignore
			}
			try {
				getClient().stopDiscovery();
			} catch (Throwable t) {
				// ignore
			}

			dispatchConnected();
		}

		@Override
		public void onDisconnected(String endpointId) {
			synchronized (NearbySession.this) {
				// Clears the endpoint only when the disconnect is for the current one, so an old
				// endpoint cannot wipe a newer connection. The listener is notified either way.
				if (NearbySession.this.endpointId != null && NearbySession.this.endpointId.equals(endpointId)) {
					NearbySession.this.endpointId = null;
				}
			}
			dispatchDisconnected();
		}
	};

	private final PayloadCallback payloadCallback = new PayloadCallback() {
		@Override
		public void onPayloadReceived(String endpointId, Payload payload) {
			// File and stream payloads and empty byte arrays are dropped.
			if (payload == null || payload.getType() != Payload.Type.BYTES)
				return;
			byte[] bytes = payload.asBytes();
			if (bytes == null || bytes.length == 0)
				return;

			String s;
			try {
				s = new String(bytes, StandardCharsets.UTF_8);
			} catch (Throwable t) {
				Log.w(TAG, "Failed to decode payload", t);
				return;
			}

			JSONObject json;
			try {
				json = new JSONObject(s);
			} catch (JSONException e) {
				Log.w(TAG, "Invalid JSON payload: " + s);
				return;
			}

			// A missing type reads as "" and unknown types are ignored. A "disconnect" message
			// only notifies the listener and leaves endpointId set.
			String type = json.optString("type", "");
			if ("settings".equals(type)) {
				dispatchSettings(json);
			} else if ("move".equals(type)) {
				dispatchMove(json);
			} else if ("new_game".equals(type)) {
				dispatchNewGame();
			} else if ("disconnect".equals(type)) {
				dispatchDisconnected();
			}
		}

		@Override
		public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
			// No-op.
		}
	};

	/**
	 * The listener is captured when the event is dispatched, so one replaced after the post still
	 * receives the call.
	 */
	private void dispatchConnected() {
		final Listener l;
		synchronized (this) {
			l = listener;
		}
		if (l == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					l.onConnected();
				} catch (Throwable t) {
					Log.w(TAG, "Listener onConnected failed", t);
				}
			}
		});
	}

	private void dispatchSettings(final JSONObject json) {
		final Listener l;
		synchronized (this) {
			l = listener;
		}
		if (l == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					l.onSettingsReceived(json);
				} catch (Throwable t) {
					Log.w(TAG, "Listener onSettingsReceived failed", t);
				}
			}
		});
	}

	private void dispatchMove(JSONObject json) {
		// A missing or non-numeric coordinate reads as -1 and the move is dropped. For example,
		// {"x":3} gives y = -1, so nothing is dispatched.
		final int x = json.optInt("x", -1);
		final int y = json.optInt("y", -1);
		if (x < 0 || y < 0)
			return;

		final Listener l;
		synchronized (this) {
			l = listener;
		}
		if (l == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					l.onMoveReceived(x, y);
				} catch (Throwable t) {
					Log.w(TAG, "Listener onMoveReceived failed", t);
				}
			}
		});
	}

	private void dispatchNewGame() {
		final Listener l;
		synchronized (this) {
			l = listener;
		}
		if (l == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					l.onNewGameReceived();
				} catch (Throwable t) {
					Log.w(TAG, "Listener onNewGameReceived failed", t);
				}
			}
		});
	}

	private void dispatchDisconnected() {
		final Listener l;
		synchronized (this) {
			l = listener;
		}
		if (l == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					l.onDisconnected();
				} catch (Throwable t) {
					Log.w(TAG, "Listener onDisconnected failed", t);
				}
			}
		});
	}

	private void dispatchError(final String message) {
		final Listener l;
		synchronized (this) {
			l = listener;
		}
		if (l == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					l.onError(message);
				} catch (Throwable t) {
					Log.w(TAG, "Listener onError failed", t);
				}
			}
		});
	}

	// Expose callbacks for advertising/discovery.
	public ConnectionLifecycleCallback getConnectionLifecycleCallback() {
		// Whoever starts advertising or discovery must pass this callback, because it is the only
		// path that fills endpointId and routes payloads here.
		return connectionLifecycleCallback;
	}

	public PayloadCallback getPayloadCallback() {
		return payloadCallback;
	}
}
