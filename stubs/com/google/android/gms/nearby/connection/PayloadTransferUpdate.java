// Stand-in for Nearby Connections: progress of a payload; byte payloads arrive whole here, so none is sent.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
    private PayloadTransferUpdate() {
    }
}
