// Stand-in for the document layer's BizDocContentPart: a named content part of an envelope,
// held as bytes or in a tspace reservation.
package com.wm.app.tn.doc;

import com.wm.util.tspace.Reservation;

public class BizDocContentPart {
    private final String partName;
    private final String mimeType;
    private byte[] bytes;
    private final Reservation reservation;

    BizDocContentPart(String partName, String mimeType, byte[] bytes, Reservation reservation) {
        this.partName = partName;
        this.mimeType = mimeType;
        this.bytes = bytes;
        this.reservation = reservation;
    }

    public String getPartName() {
        return partName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getBytes() {
        return bytes != null ? bytes : reservation.getBytes();
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
