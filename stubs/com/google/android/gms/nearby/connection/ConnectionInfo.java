// Stand-in for Nearby Connections: the other side of a connection being set up.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    ConnectionInfo() {
    }
}
