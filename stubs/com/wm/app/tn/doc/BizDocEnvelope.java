// Stand-in for the document layer's BizDocEnvelope: a document with its partners, attributes and
// content parts, under an internal ID of its own.
package com.wm.app.tn.doc;

import com.wm.util.tspace.Reservation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BizDocEnvelope {
    private final String internalId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    private final BizDocType docType;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final Map<String, BizDocContentPart> parts = new LinkedHashMap<String, BizDocContentPart>();
    private final BizDocErrorSet errorSet = new BizDocErrorSet();
    private String senderId;
    private String receiverId;
    private String documentId;
    boolean persisted;

    BizDocEnvelope(BizDocType docType) {
        this.docType = docType;
    }

    public String getInternalId() {
        return internalId;
    }

    public BizDocType getDocType() {
        return docType;
    }

    public void setStringValue(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public String getStringValue(String attribute) {
        return attributes.get(attribute);
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setConversationId(String conversationId) {
        // kept by the real document layer; no job here reads it
    }

    public void setUserStatus(String userStatus) {
        // kept by the real document layer; no job here reads it
    }

    public void setReceiveSvc(String service) {
        // kept by the real document layer; no job here reads it
    }

    public BizDocErrorSet getErrorSet() {
        return errorSet;
    }

    /** A part held in storage (a tspace reservation); index and length are the storage's, unused here. */
    public void addContentPart(String partName, String mimeType, int partIndex, int length, String storageType, Object storageRef) {
        parts.put(partName, new BizDocContentPart(partName, mimeType, null, (Reservation) storageRef));
    }

    public void addContentPart(String partName, String mimeType, byte[] bytes, int partIndex) {
        parts.put(partName, new BizDocContentPart(partName, mimeType, bytes, null));
    }

    public BizDocContentPart getContentPart(String partName) {
        return parts.get(partName);
    }

    public boolean isPersisted() {
        return persisted;
    }
}
