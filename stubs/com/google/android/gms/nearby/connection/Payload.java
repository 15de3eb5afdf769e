// Stand-in for Nearby Connections: a payload of bytes.
package com.google.android.gms.nearby.connection;

/**
 * This stub has no getId, unlike Nearby's Payload, which gives every payload an id.
 */
public final class Payload {
    public static final class Type {
        public static final int BYTES = 1;

        private Type() {
        }
    }

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes.clone());
    }

    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
