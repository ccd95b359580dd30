/*
 * Pipeline services for sending a payload from a byte offset. getContentRange takes the offset
 * from the Content-Length in headResponse's lines and compares it with the payload length in
 * mimeHeader, producing contentRange and a reduced Content-Length. getRangeStream parses the start
 * offset from a Content-Range value and skips that many bytes of "stream". generateEtag adds a
 * random identifier to the pipeline. modifyHeaderForHEAD copies "header" without its
 * body-describing fields. Each service reads named keys from the IData pipeline and writes its
 * results back there, so callers must have placed those keys first.
 */
package wm.EDIINT.RestartUtil;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

public final class outgoing
{
    /**
     * Shared instance created once at class load; the services themselves are static and keep no
     * state.
     */
    static final outgoing _instance = new outgoing();
    static outgoing _newInstance() { return new outgoing(); }

    static outgoing _cast(Object o) { return (outgoing)o; }

    private static EDIINTRes res = new EDIINTRes();
    // --- <<IS-START-SHARED>> ---
    // --- <<IS-END-SHARED>> ---

    public static final void generateEtag (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(generateEtag)>> ---
        String eTag = UUID.randomUUID().toString();        
        // A new random UUID string is produced on each call, so two calls never share an Etag
        // value.
        ValuesEmulator.put(pipeline, "Etag", eTag);
        
        // --- <<IS-END>> ---

                
    }



    public static final void getContentRange (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getContentRange)>> ---
        String contentRange = null;
        IData headResponse = (IData)ValuesEmulator.get(pipeline, "headResponse");
        IData lines = null;
        
        // A missing headResponse or lines entry leaves the offset at "0", i.e. the whole payload
        // is sent.
        if (headResponse != null)
        {
        	lines = (IData)ValuesEmulator.get(headResponse, "lines");		  	
        }
        
        String contentLength = null;
        if (lines != null)
        {
        	contentLength = (String)ValuesEmulator.get(lines, "Content-Length");  
        }
        
        if (contentLength == null)
        {
        	contentLength = "0";                 
        } 
        
        // The offset must be a decimal integer; any other text makes Integer.valueOf throw
        // NumberFormatException.
        int contentLengthInt = Integer.valueOf(contentLength);
        if(contentLengthInt >= 0)
        {   
        	IData mimeHeader = (IData)ValuesEmulator.get(pipeline, "mimeHeader");    
        	String payloadLength  = (String)ValuesEmulator.get(mimeHeader, "Content-Length");  
        	// The payload length is also read as a decimal string; the value here is the index of
        	// the last byte.
        	int actualPayloadLength = Integer.valueOf(payloadLength) -1;
        
        	// Example: offset 300 and payload length 1000 give last index 999 and contentRange
        	// "bytes 300-999/1000". With no offset the value is "bytes 0-999/1000". Only an offset
        	// equal to the payload length yields null.
        	if(actualPayloadLength+1 != contentLengthInt)
        	{   
        		contentRange = "bytes " + contentLength + "-" + actualPayloadLength + "/" + payloadLength;
        		ValuesEmulator.put(pipeline, "contentRange", contentRange);             
        	}
        	else
        	{ 
        		ValuesEmulator.put(pipeline, "contentRange", null);
        	}
        
        	// The remaining length is the payload length minus the offset, e.g. 1000 - 300 = 700,
        	// and it replaces Content-Length in mimeHeader itself.
        	String modifiedContentLength = String.valueOf(Integer.valueOf(payloadLength) - Integer.valueOf(contentLength));
        	ValuesEmulator.put(mimeHeader, "Content-Length", modifiedContentLength);            	              
        }     	
        
        
        // --- <<IS-END>> ---

                
    }



    public static final void getRangeStream (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getRangeStream)>> ---
        InputStream stream = (InputStream)ValuesEmulator.get(pipeline, "stream");    
        // Without a Content-Range value the method returns without setting modifiedstream.
        String contentRange = ValuesEmulator.getString(pipeline, "Content-Range");
        
        if (contentRange == null) 
        {
        	return;
        }
        
        byte[] temp = null;
        int startRange = 0;  
        
        try {
        	// The start offset is the text between the first space and the first "-", e.g. "bytes
        	// 300-999/1000" gives 300; non-numeric text is logged and the method returns without
        	// setting modifiedstream.
        	startRange = Integer.valueOf(contentRange.substring(contentRange.indexOf(" ") + 1,contentRange.indexOf("-")));
        	SystemLog2.log(6, EDIINTBundleUtil.format(res,"EDIINT.000005.000013", String.valueOf(startRange)));
        	if (startRange < 0) {
        		SystemLog2.log(6, EDIINTBundleUtil.format(res,"EDIINT.000004.000011", contentRange));
        		return;
        	}
        	// The skip buffer is capped at 8192 bytes; an offset of 0 gives an empty buffer, so
        	// the loop below is not entered.
        	temp  = new byte[Math.min(startRange, 8192)];
        }catch(NumberFormatException nfe) {
        	SystemLog2.log(6, EDIINTBundleUtil.format(res,"EDIINT.000004.000011", contentRange));
        	return; 
        }
        
        try {
        	// skip the bytes already received; a single read may return fewer
        	int remaining = startRange;
        	// Reads repeat until the full offset is consumed, because a single read may return
        	// fewer bytes; reaching end of stream stops early without an error.
        	while (remaining > 0) {
        		int count = stream.read(temp, 0, Math.min(temp.length, remaining));
        		if (count < 0) {
        			break;
        		}
        		remaining -= count;
        	}
        }
         catch(IOException ie) {
             throw new ServiceException (ie);	
     	}

        // The same stream object is returned, now positioned just after the skipped bytes.
        ValuesEmulator.put(pipeline, "modifiedstream", stream);
        
        
        // --- <<IS-END>> ---

                
    }



    public static final void modifyHeaderForHEAD (IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(modifyHeaderForHEAD)>> ---
        IData modifiedHeader = IDataFactory.create();
        IData toModify = (IData)ValuesEmulator.get(pipeline, "header");
        String [] headerKeys = ValuesEmulator.getKeys(toModify);
        
        for (String headerName : headerKeys) 
        {
            // Content-Length and Content-Type are dropped whatever their case; every other header
            // is copied with its value unchanged.
            if (!headerName.equalsIgnoreCase("Content-Length") && !headerName.equalsIgnoreCase("Content-Type") ) 
            {
        	ValuesEmulator.put(modifiedHeader, headerName, ValuesEmulator.get(toModify, headerName));
            } 
        }
        
        // The original "header" entry is left untouched; the filtered copy is added as a new key.
        ValuesEmulator.put(pipeline, "modifiedHeader", modifiedHeader);
        
        // --- <<IS-END>> ---

                
    }
}
