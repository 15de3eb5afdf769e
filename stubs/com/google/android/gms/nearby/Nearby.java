// Stand-in for Nearby Connections, which is not served here: each client handed out is one device
// on an in-process radio (see ConnectionsClient).
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient();
    }
}
