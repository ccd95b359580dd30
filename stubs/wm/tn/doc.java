// Stand-in for the document layer's wm.tn.doc services: updateAttributes keeps the changed
// attributes of an envelope; addPartner adds a partner profile's external ID (in: internalId,
// idType, externalId).
package wm.tn;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocStore;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class doc {
    public static final void updateAttributes(IData pipeline) {
        BizDocStore.keep((BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc"));
    }

    public static final void addPartner(IData pipeline) {
        BizDocStore.addPartner(ValuesEmulator.getString(pipeline, "internalId"),
                ValuesEmulator.getString(pipeline, "idType"), ValuesEmulator.getString(pipeline, "externalId"));
    }
}
