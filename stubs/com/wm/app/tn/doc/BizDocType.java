// Stand-in for the document layer's BizDocType: a document type, itself the IData of its type
// data (TypeID, TypeName and what a subclass adds); the layer asks it to recognize a pipeline
// and to build the envelope.
package com.wm.app.tn.doc;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

public abstract class BizDocType extends Values {
    public IData getIData() {
        return this;
    }

    public void setIData(IData data) {
        if (data != this) {
            for (String key : ValuesEmulator.getKeys(data)) {
                put(key, ValuesEmulator.get(data, key));
            }
        }
    }

    public String getId() {
        return ValuesEmulator.getString(this, "TypeID");
    }

    public String getName() {
        return ValuesEmulator.getString(this, "TypeName");
    }

    public BizDocEnvelope newEnvelope() {
        return new BizDocEnvelope(this);
    }

    public abstract boolean recognize(IData in) throws BizDocTypeException;

    public abstract BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException;
}
