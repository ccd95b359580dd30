// Stand-in for the document layer's store: the registered document types, the kept envelopes by
// internal ID, and the partner profiles (internal ID, external IDs by ID type).
package com.wm.app.tn.doc;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BizDocStore {
    private static final List<BizDocType> types = new CopyOnWriteArrayList<BizDocType>();
    private static final Map<String, BizDocEnvelope> envelopes = new ConcurrentHashMap<String, BizDocEnvelope>();
    private static final Map<String, Map<String, String>> partners = new ConcurrentHashMap<String, Map<String, String>>();

    /** Registers a document type under a name; gives its new ID. */
    public static String registerType(String name, BizDocType type) {
        type.put("TypeName", name);
        type.put("TypeID", UUID.randomUUID().toString());
        types.add(type);
        return type.getId();
    }

    public static List<BizDocType> getTypes() {
        return types;
    }

    /** Builds the envelope through the first registered type that recognizes the pipeline, and keeps it. */
    public static BizDocEnvelope receive(IData pipeline) throws BizDocTypeException {
        for (BizDocType type : types) {
            if (type.recognize(pipeline)) {
                BizDocEnvelope envelope = type.createEnvelope(pipeline);
                keep(envelope);
                SystemLog2.log(4, "Document layer kept " + type.getName() + " document " + envelope.getInternalId()
                        + " from " + envelope.getSenderId() + " to " + envelope.getReceiverId());
                return envelope;
            }
        }
        throw new BizDocTypeException("No document type recognizes the document");
    }

    public static void keep(BizDocEnvelope envelope) {
        envelope.persisted = true;
        envelopes.put(envelope.getInternalId(), envelope);
    }

    public static java.util.Collection<BizDocEnvelope> getEnvelopes() {
        return envelopes.values();
    }

    public static BizDocEnvelope get(String internalId) {
        return internalId == null ? null : envelopes.get(internalId);
    }

    public static void addPartner(String internalId, String idType, String externalId) {
        if (!partners.containsKey(internalId)) {
            partners.put(internalId, new ConcurrentHashMap<String, String>());
        }
        partners.get(internalId).put(idType, externalId);
    }

    /** The internal ID of the partner whose external ID of this type is externalId, else null. */
    public static String getInternalId(String idType, String externalId) {
        for (Map.Entry<String, Map<String, String>> partner : partners.entrySet()) {
            if (externalId.equals(partner.getValue().get(idType))) {
                return partner.getKey();
            }
        }
        return null;
    }

    public static String getExternalId(String internalId, String idType) {
        Map<String, String> ids = partners.get(internalId);
        return ids == null ? null : ids.get(idType);
    }
}
