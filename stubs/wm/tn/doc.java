// Stand-in for the document layer's wm.tn.doc services: updateAttributes keeps the changed
// attributes of an envelope; addPartner adds a partner profile's external ID (in: internalId,
// idType, externalId); submit hands the document layer an EDIINT_message made of the other
// pipeline fields (ediintdata as its UTF-8 bytes), as a sending service would, and answers its
// internalId.
package wm.tn;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocStore;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.UnsupportedEncodingException;

public final class doc {
    public static final void updateAttributes(IData pipeline) {
        BizDocStore.keep((BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc"));
    }

    public static final void addPartner(IData pipeline) {
        BizDocStore.addPartner(ValuesEmulator.getString(pipeline, "internalId"),
                ValuesEmulator.getString(pipeline, "idType"), ValuesEmulator.getString(pipeline, "externalId"));
    }

    public static final void submit(IData pipeline) throws BizDocTypeException, UnsupportedEncodingException {
        IData msg = IDataFactory.create();
        for (String key : ValuesEmulator.getKeys(pipeline)) {
            Object value = ValuesEmulator.get(pipeline, key);
            ValuesEmulator.put(msg, key, "ediintdata".equals(key) ? ((String) value).getBytes("UTF-8") : value);
        }
        BizDocEnvelope envelope = BizDocStore.receive(IDataFactory.create(new Object[][]{{"EDIINT_message", msg}}));
        ValuesEmulator.put(pipeline, "internalId", envelope.getInternalId());
    }
}
