/*
 * Backs two portal operations on the transaction named by internalId in the pipeline: restart
 * invokes wm.EDIINT restart, and canRestart invokes wm.EDIINT.util canRestart. Both first check
 * for an internalId, the EDIINT_RAT functional privilege and that Config is not in an MWS archive
 * query. Each problem is collected in one svcResp document through PortalUtils.addToSvcResponse.
 * Before invoking, each turns on MWS mode in Config and copies any pipeline locale into it. A
 * finally block then empties the caller's pipeline and leaves svcResponse as its only entry.
 */
package wm.EDIINT.portal;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

public class utilImpl {
   /**
    * Shared instance; _newInstance and _cast at the end of the class create and cast further ones.
    */
   static final utilImpl _instance = new utilImpl();
    private static EDIINTRes res = new EDIINTRes();
  public static final int debugLevel=6;

	
  /**
   * Callers read the outcome from svcResponse, which starts empty and changes only through
   * addToSvcResponse, so it stays empty when every check passes and the invocation does not throw.
   */
  public static final void restart(IData pipeline)
        throws ServiceException
    {

    String internalId = ValuesEmulator.getString(pipeline, "internalId");
    IDataCursor inputCursor = null;
    IData svcResp = IDataFactory.create();
    try {
      inputCursor = pipeline.getCursor();

      // A missing or empty internalId adds an error entry but does not return; the privilege and
      // archive-query checks still run, and only those two decide whether the service is invoked.
      if ((internalId == null) || (internalId.length() == 0))
        svcResp = PortalUtils.addToSvcResponse(svcResp, 2, "EDIINT.000004.000012",
          EDIINTBundleUtil.format(res, "EDIINT.000004.000012"), null);
      boolean allow = RoleBasedAccess.testFunctionalPrivilege("EDIINT_RAT");
      if (!allow) {
        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res,"EDIINT.000005.000025", new String[] { InvokeState.getCurrentUser().getName() }));
        svcResp = PortalUtils.addToSvcResponse(svcResp, 2, "EDIINT.000004.000013",
          EDIINTBundleUtil.format(res,"EDIINT.000004.000013"), null);
      }
      boolean mwsquery = Config.isMWSArchiveQuery();
      if (mwsquery) {
        SystemLog2.log(debugLevel,EDIINTBundleUtil.format(res,"EDIINT.000004.000015"));
      }
      // A user without the privilege, or a call during an MWS archive query, gets only log lines
      // and svcResponse entries, never the invocation.
      if (allow && !mwsquery) {
        try
        {
          Config.setMWS(true);
          // A fresh cursor on the same pipeline is taken before reading locale, and it is the
          // cursor the finally block walks.
          inputCursor.destroy();
          inputCursor = pipeline.getCursor();
          String locale = IDataUtil.getString(inputCursor, "locale");
          if (locale != null) {
            Config.setMWSLocale(locale);
          }
          pipeline = Service.doInvoke("wm.EDIINT", "restart", pipeline);
          ValuesEmulator.put(pipeline, "Message", "Transaction restarted");
        }
        catch (Exception e)
        {
          // The exception text fills {0} of EDIINT.000004.000014 and the exception is not
          // rethrown, so callers see it only in svcResponse.
          svcResp = PortalUtils.addToSvcResponse(svcResp, 2, "EDIINT.000004.000014",
            EDIINTBundleUtil.format(res,"EDIINT.000004.000014", e.toString()), null);
          SystemLog2.logInfo(e);
        }
      }
    }
    finally
    {
      // Deletes every entry and then inserts svcResponse, so the caller's pipeline ends with
      // exactly one key on every path.
      inputCursor.first();
      while (inputCursor.hasMoreData()) {
        inputCursor.delete();
      }
      inputCursor.insertAfter("svcResponse", svcResp);
      if (inputCursor != null) inputCursor.destroy(); 
    }
  }
 
  /**
   * Reports a canRestart Boolean in svcResponse beside any error entries. Each failed check sets
   * it to false and returns at once, and because those returns sit inside try, the finally block
   * still rewrites the pipeline.
   */
  public static final void canRestart(IData pipeline)
        throws ServiceException
    {

    String internalId = ValuesEmulator.getString(pipeline, "internalId");
    IDataCursor inputCursor = null;
    IData svcResp = IDataFactory.create();
    try {
      inputCursor = pipeline.getCursor();

      if ((internalId == null) || (internalId.length() == 0)) {
        svcResp = PortalUtils.addToSvcResponse(svcResp, 2, "EDIINT.000004.000012",
          EDIINTBundleUtil.format(res, "EDIINT.000004.000012"), null);
        ValuesEmulator.put(svcResp, "canRestart", Boolean.valueOf(false));
        return;
      }
      boolean allow = RoleBasedAccess.testFunctionalPrivilege("EDIINT_RAT");
      if (!allow) {
        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res,"EDIINT.000005.000025", new String[] { InvokeState.getCurrentUser().getName() }));
        svcResp = PortalUtils.addToSvcResponse(svcResp, 2, "EDIINT.000004.000013",
          EDIINTBundleUtil.format(res,"EDIINT.000004.000013"), null);
        ValuesEmulator.put(svcResp, "canRestart", Boolean.valueOf(false));
        return;
      }
      boolean mwsquery = Config.isMWSArchiveQuery();
      if (mwsquery) {
        SystemLog2.log(debugLevel,EDIINTBundleUtil.format(res,"EDIINT.000004.000015"));
        ValuesEmulator.put(svcResp, "canRestart", Boolean.valueOf(false));
        return;
      }
      if (allow && !mwsquery) {
        try
        {
          Config.setMWS(true);
          inputCursor.destroy();
          inputCursor = pipeline.getCursor();
          String locale = IDataUtil.getString(inputCursor, "locale");
          if (locale != null) {
            Config.setMWSLocale(locale);
          }
          // The service's canRestart output is read with ValuesEmulator.getBoolean and copied into
          // svcResp; if the call throws, the catch adds an error entry and sets canRestart to
          // false.
          pipeline = Service.doInvoke("wm.EDIINT.util", "canRestart", pipeline);
          ValuesEmulator.put(svcResp, "canRestart", 
        		  Boolean.valueOf(ValuesEmulator.getBoolean(pipeline, "canRestart")));
          return;
        }
        catch (Exception e)
        {
          svcResp = PortalUtils.addToSvcResponse(svcResp, 2, "EDIINT.000004.000014",
            EDIINTBundleUtil.format(res,"EDIINT.000004.000014", e.toString()), null);
          SystemLog2.logInfo(e);
          ValuesEmulator.put(svcResp, "canRestart", Boolean.valueOf(false)); 
        }
      }
    }
    finally
    {
      inputCursor.first();
      while (inputCursor.hasMoreData()) {
        inputCursor.delete();
      }
      inputCursor.insertAfter("svcResponse", svcResp); 
      if (inputCursor != null) inputCursor.destroy();
    }
  }
 
 

static utilImpl _newInstance() { return new utilImpl(); } 
static utilImpl _cast(Object o) {
   return (utilImpl)o;
 }
}
