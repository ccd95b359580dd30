/*
 * Turns the EDIINT message map found under "EDIINT_message" in a pipeline into a business document
 * envelope, and serves as the document type for such envelopes. createEnvelope chooses AS2, AS3 or
 * AS1 from the message's protocol and resolves internal sender and receiver IDs, given directly or
 * looked up through getInternalID. It copies header values into attributes and adds content parts:
 * the message at sequence 0, the payload at 1, inputs at 2, and attachments with their headers
 * from 3 upward. The type's only state of its own is _contentType, which getIData and setIData
 * save and restore, and copy relies on that round trip. getContentType, getContentBytes and
 * setContentBytes all work on the "ediintdata" part.
 */
package wm.EDIINT.doc;

import com.wm.app.b2b.server.Service;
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
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.tspace.Reservation;

import java.io.IOException;
import java.util.Vector;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.utilImpl;

public class EDIINTEnvelopeDocType extends BizDocType
{
	/**
	 * Level passed to every SystemLog2.log call in this class.
	 */
	private static final int debugLevel = 6;
	/**
	 * Resource bundle that EDIINTBundleUtil.format uses to resolve the message keys logged here.
	 */
	private static EDIINTRes res =  new EDIINTRes();

	/**
	 * The type's default content type, saved with the type data; an envelope built here keeps its
	 * own message's content type on its data part, and getContentType returns that.
	 */
	private String _contentType = "multipart/related";

	public EDIINTEnvelopeDocType()
	{
		super();
	}

	/**
	 * Rebuilds a saved type; setIData replaces the default _contentType with the stored value.
	 */
	public EDIINTEnvelopeDocType(IData in)
	{
		super();
		setIData(in);
	}

	/**
	 * Returns true if Idata is of type EDIINT
	 * @param in incoming document
	 * @return true if Document of type EDIINT
	 */
	public boolean isType(IData in)
	{
		// Only the presence of the key is checked, not the type of its value.
		return ValuesEmulator.get(in, EDIINTEnvelopeConstants.EDIINT_MESSAGE) != null;
	}


	/**
	 * Determine if the incoming document is of a given format.
	 * @param in incoming document
	 * @return true if Document of type EDIINT
	 */	
	public boolean recognize(IData in) throws BizDocTypeException
	{
		// The value is cast to IData, so a value of another type under this key throws
		// ClassCastException rather than returning false.
		IData ediintMsg = (IData) ValuesEmulator.get(in, EDIINTEnvelopeConstants.EDIINT_MESSAGE);
		return (ediintMsg != null);
	}

	/**
	 * Construct an "Envelope" (BizDocEnvelope)
	 * @param in The EDIINT message from the protocol processing
	 * @return An envelope representing the EDIINT document
	 */	
	public BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException
	{
				
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res,"EDIINT.000002.000015") );
				
		/* Create the new bizdoc. */
		BizDocEnvelope bde = newEnvelope();

		IData ediintMsg = (IData) ValuesEmulator.get(in, EDIINTEnvelopeConstants.EDIINT_MESSAGE);
		// Without a message map there is nothing to build, and callers get null.
		if (ediintMsg == null)
		{
			return null;
		}
		
		String protocol = ValuesEmulator.getString(ediintMsg, "protocol");
		IDataCursor c = ediintMsg.getCursor();
		String extSenderID = null;
		String extReceiverID = null;
		String internalSenderID = null;
		String internalReceiverID = null;
		String preferredIDType;
		// The protocol is matched case-insensitively: "http" gives AS2, "ftp" gives AS3, and
		// anything else, such as "smtp", falls through to AS1.
		if (protocol.equalsIgnoreCase("http"))
		{
			preferredIDType = "EDIINT AS2";
			// findKey positions the cursor, and getValue reads the key just found; an absent key
			// yields null.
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
			// Only on the AS1 path are the From and To values passed through
			// utilImpl.getEmailAddress before the lookup.
			extSenderID = utilImpl.getEmailAddress(extSenderID);
			extReceiverID = utilImpl.getEmailAddress(extReceiverID);
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE, "AS1");			
		}
		
		// Internal IDs supplied in the message take precedence; getInternalID is called only for a
		// side whose internal ID is missing.
		internalSenderID = utilImpl.findKey(c, EDIINTEnvelopeConstants.INTERNAL_FROM) ? (String) c.getValue() : null;
		internalReceiverID = utilImpl.findKey(c, EDIINTEnvelopeConstants.INTERNAL_TO) ? (String) c.getValue() : null;
		if (internalSenderID == null)
			internalSenderID = getInternalID(extSenderID, preferredIDType);
		if (internalReceiverID == null)
			internalReceiverID = getInternalID(extReceiverID, preferredIDType);
		bde.setSenderId(internalSenderID);
		bde.setReceiverId(internalReceiverID);

		// The Message-ID becomes both the document ID and an attribute. When it is absent, an
		// error entry is added to the envelope and building continues.
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.MESSAGE_ID))
		{
			String mid = (String) c.getValue();
			bde.setDocumentId(mid);
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGEID, mid);
		}
		else
		{
			String shortmsg = EDIINTBundleUtil.format(res,"EDIINT.000002.000024");
			ActivityLogEntry entry = new ActivityLogEntry(0, "Processing", shortmsg, null);
			bde.getErrorSet().addError(entry);
		}

		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.MESSAGE_DIGEST))
		{
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGEDIGEST, (String) c.getValue());
		}
		
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.DELIVERY_URI))
		{
			// The delivery URI is stored Base64-encoded, with the false flag passed to
			// Base64.encode.
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_DELIVERY_URI, Base64.encode((String) c.getValue(), false));
		}
		
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.ETAG))
		{
			bde.setStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_ETAG, (String) c.getValue());
		}		
		
		if (utilImpl.findKey(c, EDIINTEnvelopeConstants.CONVERSATIONID))
		{
			bde.setConversationId((String) c.getValue());
		}
		
		// The type's default is kept unless a content-type header exists. If getSepIndex returns a
		// position greater than 0, only the trimmed text before it is kept; for example, index 16
		// in "multipart/signed; x" gives "multipart/signed". Otherwise the whole header is used.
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

		// A reservation is preferred over raw bytes. It is added at sequence 0 with length -1 and
		// "tspace" storage.
		Object o1 = ValuesEmulator.get(ediintMsg, EDIINTEnvelopeConstants.EDIINT_DATA_RESERVATION);
		if ((o1 != null) && (o1 instanceof Reservation))
		{
			Reservation r = (Reservation) o1;
			SystemLog2.log(debugLevel, 
			EDIINTBundleUtil.format(res,"EDIINT.000002.000017",
			new String[]{"EDIINT message", r.toString()} ));
			bde.addContentPart(EDIINTEnvelopeConstants.EDIINT_DATA, contentType, 0, -1, "tspace", r);
		}
		else
		{
			o1 = ValuesEmulator.get(ediintMsg, EDIINTEnvelopeConstants.EDIINT_DATA);
			// Bytes are used only when the value is a byte[]; otherwise no data part is added.
			if (o1 instanceof byte[])
			{
				bde.addContentPart(EDIINTEnvelopeConstants.EDIINT_DATA, contentType, (byte[]) o1, 0);
			}
		}
		
		
		// The property defaults to "True", which stores attachments and their headers.
		// "HeaderOnly" stores only the header parts, and any other value skips attachments
		// entirely.
		String persistMA = System.getProperty("wm.EDIINT.persistSentAttachments", "True");
		String cType = null;
		Object att = null;

		if ("True".equalsIgnoreCase(persistMA) || "HeaderOnly".equalsIgnoreCase(persistMA))
		{
			IData[] attachments = (IData[]) ValuesEmulator.get(ediintMsg, "Attachments");

			if (attachments != null)
			{
				for (int i = 0; i < attachments.length; i++)
				{
					if ("True".equalsIgnoreCase(persistMA))
					{
						cType = ValuesEmulator.getString(attachments[i], "contentType");
						att = ValuesEmulator.get(attachments[i], "reservation");
						if ((att != null) && (att instanceof Reservation))
						{
							Reservation r = (Reservation) att;
							SystemLog2.log(debugLevel, 
							EDIINTBundleUtil.format(res,"EDIINT.000002.000017", 
								new String[]{"EDIINT message", r.toString()} ));
							// Attachment i gets sequence 2i+3 and its header 2i+4, so no two parts
							// share a number.
							bde.addContentPart("Attachment_" + (i + 1), cType, 2 * i + 3, -1, "tspace", r);
						}
						else
						{
							att = ValuesEmulator.get(attachments[i], "bytes");
							if (att instanceof byte[])
								bde.addContentPart("Attachment_" + (i + 1), cType, (byte[]) att, 2 * i + 3);
						}
					}
					// The attachment's otherHeaders map is encoded as XML bytes. An IOException
					// becomes a BizDocTypeException and aborts envelope creation.
					IData attachementHeader = (IData) ValuesEmulator.get(attachments[i], "otherHeaders");
					IDataXMLCoder coder = new IDataXMLCoder();
					try 
					{
						byte[] b = coder.encodeToBytes(attachementHeader);
						// No header part is added when the coder returns null. For i = 1 the
						// header takes sequence 6, and its attachment takes 5.
						if (b != null)
							bde.addContentPart("Attachment_" + (i + 1) + "_Header", "text/xml; charset=UTF8", b, 2 * i + 4);
					} 
					catch (IOException e) 
					{
						throw new BizDocTypeException(e.getLocalizedMessage());
					}
				}
			}
		}
		// cType is reused here: the payload's content type comes from payload_content_type, or
		// "text/plain" when that key is absent.
		cType = utilImpl.findKey(c, EDIINTEnvelopeConstants.PAYLOAD_CONTENTTYPE) ? 
				(String) c.getValue() : "text/plain";
				
		// As with the message data, a payload reservation wins over payload bytes. Either form
		// goes at sequence 1.
		Object o2 = ValuesEmulator.get(ediintMsg, EDIINTEnvelopeConstants.PAYLOAD_CONTENT_RESERVATION);
		if ((o2 != null) && (o2 instanceof Reservation))
		{
			Reservation r = (Reservation)o2;
			SystemLog2.log(debugLevel, 
			EDIINTBundleUtil.format(res,"EDIINT.000002.000017",
			new String[]{"EDIINT payload", r.toString()} ));
			bde.addContentPart("payload", cType, 1, -1, "tspace", r);
		}
		else
		{
			byte[] cBytes = utilImpl.findKey(c, EDIINTEnvelopeConstants.PAYLOAD_CONTENT) ? 
					(byte[]) c.getValue() : null;
			if (cBytes != null)
			{
				bde.addContentPart("payload", cType, cBytes, 1);
			}
		}

		byte[] inputs = utilImpl.findKey(c, EDIINTEnvelopeConstants.INPUTS) ? 
				(byte[]) c.getValue() : null;
		
		if(inputs != null){
	// Sequence 2, the one after the payload part.
	bde.addContentPart( EDIINTEnvelopeConstants.INPUTS, "text/xml; charset=UTF8", inputs,2);
		} 
		

		// Destroyed only after the last findKey, because every lookup above shares this cursor.
		c.destroy();

		// The message's processingType becomes the envelope's user status.
		bde.setUserStatus(ValuesEmulator.getString(ediintMsg, "processingType"));
		SystemLog2.log(debugLevel, 
		EDIINTBundleUtil.format(res,"EDIINT.000002.000018") );
		
		// The ignore flag is copied from the pipeline onto the envelope. An envelope that is
		// already persisted also has its attributes updated through wm.tn.doc:updateAttributes.
		// Any exception in this step is caught and dropped, so the envelope is returned either
		// way.
		String ignorePrtDocument = ValuesEmulator.getString(in, EDIINTEnvelopeConstants.IGNORE_PRT_DOCUMENT_PIPELINE_VAR);
		if (ignorePrtDocument != null)
		{
			try
			{				
				bde.setStringValue(EDIINTEnvelopeConstants.ATTR_IGNORE_PRT_DOCUMENT, ignorePrtDocument);	
				if (bde.isPersisted()){				
					IData pipe = IDataFactory.create(new Object[][] { { "bizdoc", bde } });
					Service.doInvoke("wm.tn.doc", "updateAttributes", pipe);
				}
			}
			catch (Exception e){}
		}
		bde.setReceiveSvc(EDIINTEnvelopeConstants.EDIINT_RESUBMIT_SERVICE);
		return bde;
	}

	/**
	 * Gives the data part's own MIME type, or the type default when the envelope has no data part.
	 */
	public String getContentType(BizDocEnvelope bizdoc)
	{
		BizDocContentPart part = bizdoc.getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA);
		return part != null ? part.getMimeType() : _contentType;
	}

	public String toString()
	{
		return "Type: " + getName();
	}

	/**
	 * Copies through getIData and setIData, so _contentType travels with the superclass data.
	 */
	public BizDocType copy()
	{
		EDIINTEnvelopeDocType edt = new EDIINTEnvelopeDocType();
		edt.setIData(getIData());
		return edt;
	}

	/**
	 * Adds _contentType under the "_contentType" key, which setIData reads back.
	 */
	public IData getIData()
	{
		// get any data from super class 
		IData idata = super.getIData(); 

		ValuesEmulator.put(idata, "_contentType", _contentType);

		return idata; 
	}

	public static IData create() 
	{ 
		// The type itself is returned as the IData.
		return new EDIINTEnvelopeDocType(); 
	} 

	public void setIData(IData idata) 
	{ 
		super.setIData(idata); 
		// Reads the content type saved by getIData.
		_contentType = ValuesEmulator.getString(idata, "_contentType"); 
	} 

	/**
	 * Replaces the bytes of an existing data part, or adds one at sequence 0 with the type's
	 * default content type.
	 */
	public void setContentBytes(BizDocEnvelope env, byte[] data)
	{
		BizDocContentPart part = env.getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA);
		if (part != null)
			part.setBytes(data);
		else
			env.addContentPart(EDIINTEnvelopeConstants.EDIINT_DATA, _contentType, data, 0);
	}

	public byte[] getContentBytes(BizDocEnvelope bizdoc)
	{
		BizDocContentPart part = bizdoc.getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA);
		byte[] data = null;
		// Returns null when the envelope has no data part.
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
		// The pipeline carries the envelope as "originalDoc", and restores the ignore flag under
		// its pipeline name when the attribute is set.
		IData pipeline = IDataFactory.create();
		ValuesEmulator.put(pipeline, "originalDoc", bizdoc);
		
		String prtIgnore  = bizdoc.getStringValue(EDIINTEnvelopeConstants.ATTR_IGNORE_PRT_DOCUMENT);
		if (prtIgnore != null){
			ValuesEmulator.put(pipeline, EDIINTEnvelopeConstants.IGNORE_PRT_DOCUMENT_PIPELINE_VAR,prtIgnore);
		}		
		return pipeline;
	}

	/**
	 * Resolves an external ID through the wm.EDIINT.util:getProfileFromTN service. It asks for the
	 * ID only, without security data, with "TNExternalID" as the ID type. A null or empty ID skips
	 * the call and returns the fixed default ID. A failed call is logged, and the default is kept.
	 */
	public static String getInternalID(String extID, String preferredIDType)
	{
		String intID = "000000000000000000000000";
		if  ((extID == null) || (extID.length() == 0))
			return intID;
		IData in = IDataFactory.create();
		IDataCursor c = in.getCursor();
		c.insertAfter("ID", extID);
		c.insertAfter("IDType", "TNExternalID");
		c.insertAfter("preferredIDType", preferredIDType);
		c.insertAfter("getIDOnly", "true");
		c.insertAfter("getSecurity", "false");
		c.destroy();

		try
		{
			Service.doInvoke(NSName.create("wm.EDIINT.util:getProfileFromTN"), in);
		}
		catch (Exception e)
		{
			SystemLog2.log(debugLevel, 
			EDIINTBundleUtil.format(res,"EDIINT.000002.000020",
			new String[]{extID, e.getMessage()} ));
		}

		// The service's outputs are read from the same IData that was passed in; when TNInternalID
		// is absent, the default stays.
		c = in.getCursor();
		if (c.first("TNInternalID"))
		{
			intID = (String)c.getValue();
		}
		c.destroy();
		return intID;
	}

}
