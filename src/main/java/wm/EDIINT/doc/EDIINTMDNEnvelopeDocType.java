/*
 * Builds the envelope for an EDIINT MDN found under "EDIINTMDN_message", following the same steps
 * as EDIINTEnvelopeDocType. It derives the message type and internal IDs from the protocol,
 * reusing its getInternalID lookup, then copies the ID, digest, delivery URI and conversation into
 * the envelope. The only content part is "ediintMDNdata" at sequence 0, and the content-type
 * methods read and write that part. _contentType is saved and restored through getIData and
 * setIData, as in the EDIINT type.
 */
package wm.EDIINT.doc;

import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;

import java.util.Vector;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.utilImpl;

public class EDIINTMDNEnvelopeDocType extends BizDocType
{
	/**
	 * Level used for each SystemLog2.log call here.
	 */
	private static final int debugLevel = 6;
	private static EDIINTRes res =  new EDIINTRes();

	/**
	 * The type's default content type, saved with the type data, like in EDIINTEnvelopeDocType;
	 * an envelope keeps its own message's content type on its data part.
	 */
	private String _contentType = "multipart/related";

	public EDIINTMDNEnvelopeDocType()
	{
		super();
	}

	/**
	 * Rebuilds a saved type; setIData overwrites the default content type.
	 */
	public EDIINTMDNEnvelopeDocType(IData in)
	{
		super();
		setIData(in);
	}

	/**
	 * Returns true if Idata is of type EDIINTMDN
	 * @param in incoming document
	 * @return true if Document of type EDIINTMDN
	 */
	public boolean isType(IData in)
	{
		return ValuesEmulator.get(in, EDIINTEnvelopeConstants.EDIINTMDN_MESSAGE) != null;
	}


	/**
	 * Determine if the incoming document is of a given format.
	 * @param in incoming document
	 * @return true if Document of type EDIINTMDN
	 */	
	public boolean recognize(IData in) throws BizDocTypeException
	{
		// The cast means a non-IData value under this key throws ClassCastException instead of
		// failing recognition.
		IData ediintMDNMsg = (IData) ValuesEmulator.get(in, EDIINTEnvelopeConstants.EDIINTMDN_MESSAGE);
		return (ediintMDNMsg != null);
	}

	/**
	 * Construct an "Envelope" (BizDocEnvelope)
	 * @param in The EDIINTMDN message from the protocol processing
	 * @return An envelope representing the EDIINTMDN document
	 */	
	public BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException
	{
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res,"EDIINT.000002.000016"));
		/* Create the new bizdoc. */
		BizDocEnvelope bde = newEnvelope();

		IData ediintMDNMsg = (IData) ValuesEmulator.get(in, EDIINTEnvelopeConstants.EDIINTMDN_MESSAGE);
		// A pipeline without an MDN map yields null.
		if (ediintMDNMsg == null)
		{
			return null;
		}
		
		String protocol = ValuesEmulator.getString(ediintMDNMsg, "protocol");
		IDataCursor c = ediintMDNMsg.getCursor();
		String extSenderID = null;
		String extReceiverID = null;
		String internalSenderID = null;
		String internalReceiverID = null;
		String preferredIDType;
		// The protocol mapping is the same as for EDIINT messages: "http" to AS2, "ftp" to AS3,
		// and anything else to AS1 with the addresses passed through getEmailAddress.
		if (protocol.equalsIgnoreCase("http"))
		{
			preferredIDType = "EDIINT AS2";
			extSenderID = utilImpl.findKey(c, EDIINTEnvelopeConstants.AS2_FROM) ? (String) c.getValue() : null;
			extReceiverID = utilImpl.findKey(c, EDIINTEnvelopeConstants.AS2_TO) ? (String) c.getValue() : null;
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE, "AS2");
		}
		else if (protocol.equalsIgnoreCase("ftp"))		
		{
			preferredIDType = "EDIINT AS3";
			extSenderID = utilImpl.findKey(c, EDIINTEnvelopeConstants.AS3_FROM) ? (String) c.getValue() : null;
			extReceiverID = utilImpl.findKey(c, EDIINTEnvelopeConstants.AS3_TO) ? (String) c.getValue() : null;
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE, "AS3");			
		}
		else
		{
			preferredIDType = "EDIINT AS1";
			extSenderID = utilImpl.findKey(c, EDIINTEnvelopeConstants.AS1_FROM) ? (String) c.getValue() : null;
			extReceiverID = utilImpl.findKey(c, EDIINTEnvelopeConstants.AS1_TO) ? (String) c.getValue() : null;
			extSenderID = utilImpl.getEmailAddress(extSenderID);
			extReceiverID = utilImpl.getEmailAddress(extReceiverID);
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE, "AS1");			
		}
		
		internalSenderID = utilImpl.findKey(c, EDIINTEnvelopeConstants.INTERNAL_FROM) ? (String) c.getValue() : null;
		internalReceiverID = utilImpl.findKey(c, EDIINTEnvelopeConstants.INTERNAL_TO) ? (String) c.getValue() : null;
		// Shares the profile lookup with the EDIINT type, so an absent or empty external ID gives
		// its fixed default ID.
		if (internalSenderID == null)
			internalSenderID = EDIINTEnvelopeDocType.getInternalID(extSenderID, preferredIDType);
		if (internalReceiverID == null)
			internalReceiverID = EDIINTEnvelopeDocType.getInternalID(extReceiverID, preferredIDType);
		bde.setSenderId(internalSenderID);
		bde.setReceiverId(internalReceiverID);

		// Unlike the EDIINT type, a missing Message-ID leaves the document ID unset and records no
		// error.
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.MESSAGE_ID))
		{
			String mid = (String) c.getValue();
			bde.setDocumentId(mid);
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGEID, mid);			
		}

		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.MESSAGE_DIGEST))
		{
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGEDIGEST, (String) c.getValue());
		}
		
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.DELIVERY_URI))
		{
			// Stored Base64-encoded, like the EDIINT delivery URI attribute.
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_DELIVERY_URI, Base64.encode((String) c.getValue(), false));
		}
				
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.CONVERSATIONID))
		{
			bde.setConversationId((String) c.getValue());
		}
		
		// Derived as in the EDIINT type: when getSepIndex returns a position greater than 0, the
		// trimmed text before it is kept; otherwise the whole header is used.
		String contentType = _contentType;
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.CONTENTTYPE))
		{
			String ct = (String) c.getValue();
			int idx = utilImpl.getSepIndex(ct, 0);
			if (idx > 0)
				contentType = ct.substring(0, idx).trim();
			else
				contentType = ct;
		}

		// MDN data is taken only as a byte array, with no reservation path. Any other value leaves
		// the envelope with no content part.
		Object o = ValuesEmulator.get(ediintMDNMsg, EDIINTEnvelopeConstants.EDIINTMDN_DATA);
		if (o instanceof byte[])
		{
			bde.addContentPart(EDIINTEnvelopeConstants.EDIINTMDN_DATA, contentType, (byte[]) o, 0);
		}

		// Released once the last key has been read through it.
		c.destroy();

		// The MDN's processingType becomes the envelope's user status.
		bde.setUserStatus(ValuesEmulator.getString(ediintMDNMsg, "processingType"));
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res,"EDIINT.000002.000019"));

		// The same resubmit service as for EDIINT envelopes.
		bde.setReceiveSvc(EDIINTEnvelopeConstants.EDIINT_RESUBMIT_SERVICE);
		return bde;
	}
	
		

	public String getContentType(BizDocEnvelope bizdoc)
	{
		// Gives the MDN data part's MIME type, falling back to the type default.
		BizDocContentPart part = bizdoc.getContentPart(EDIINTEnvelopeConstants.EDIINTMDN_DATA);
		return part != null ? part.getMimeType() : _contentType;
	}

	public String toString()
	{
		return "Type: " + getName();
	}

	public BizDocType copy()
	{
		// Uses the getIData and setIData round trip, so _contentType is carried over.
		EDIINTMDNEnvelopeDocType edt = new EDIINTMDNEnvelopeDocType();
		edt.setIData(getIData());
		return edt;
	}

	public IData getIData()
	{
		// get any data from super class 
		IData idata = super.getIData(); 

		// Saves _contentType under the key that setIData reads.
		ValuesEmulator.put(idata, "_contentType", _contentType);

		return idata; 
	}

	public static IData create() 
	{ 
		// Returns the type itself as the IData.
		return new EDIINTMDNEnvelopeDocType(); 
	} 

	public void setIData(IData idata) 
	{ 
		super.setIData(idata); 
		// Restores the content type saved by getIData.
		_contentType = ValuesEmulator.getString(idata, "_contentType"); 
	} 

	public void setContentBytes(BizDocEnvelope env, byte[] data)
	{
		// Updates the existing MDN data part, or adds one at sequence 0 with the default content
		// type.
		BizDocContentPart part = env.getContentPart(EDIINTEnvelopeConstants.EDIINTMDN_DATA);
		if (part != null)
			part.setBytes(data);
		else
			env.addContentPart(EDIINTEnvelopeConstants.EDIINTMDN_DATA, _contentType, data, 0);
	}

	public byte[] getContentBytes(BizDocEnvelope bizdoc)
	{
		BizDocContentPart part = bizdoc.getContentPart(EDIINTEnvelopeConstants.EDIINTMDN_DATA);
		// Stays null when the envelope has no MDN data part.
		byte[] data = null;
		if (part != null)
			data = part.getBytes();

		return data;
	}

	public void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs)
	{
		// NoOp
	}

	public IData createPipeline(BizDocEnvelope bizdoc)
	throws BizDocTypeException
	{
		// Only the envelope is placed in the pipeline, as "originalDoc"; this type never sets the
		// ignore attribute, so there is nothing else to copy back.
		IData pipeline = IDataFactory.create();
		ValuesEmulator.put(pipeline, "originalDoc", bizdoc);
		return pipeline;
	}
}
