// Stand-in for the host's tspace Reservation: a handle on large data kept outside the pipeline.
package com.wm.util.tspace;

import java.util.UUID;

public class Reservation {
    private final String id = UUID.randomUUID().toString();
    private final byte[] bytes;

    public Reservation(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String toString() {
        return id;
    }
}
