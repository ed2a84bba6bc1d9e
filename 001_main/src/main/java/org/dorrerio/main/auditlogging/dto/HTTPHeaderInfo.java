/*
 * Binds one HTTPHeaderData to the current thread so code running later in the same request can
 * read header values without passing them along. The filter sets the data before calling the chain
 * and sets null afterwards, and the getters only read. Each static getter returns the bound
 * object's field, or a fixed default (-1, 0 or null) when nothing is bound. A caller therefore
 * cannot tell a missing object from a field that kept its default.
 */
package org.dorrerio.main.auditlogging.dto;

import java.util.HashMap;
import java.util.List;

public class HTTPHeaderInfo {

	/**
	 * Each thread sees only its own value, so a pooled worker thread keeps the last value until it
	 * is set to null again.
	 */
	private static ThreadLocal<HTTPHeaderData> httpHeaderThreadLocal = new ThreadLocal<HTTPHeaderData>();

	public static void setHeaderData(HTTPHeaderData headerData) {
		httpHeaderThreadLocal.set(headerData);
	}

	public static HTTPHeaderData getHeaderData() {
		return httpHeaderThreadLocal.get();
	}

	public static int getTR() {
		HTTPHeaderData headerData = null;
		int tr = -1;

		try
		{
		  headerData = httpHeaderThreadLocal.get();
		  if(headerData != null)
		    tr = headerData.getTr();
		}
		catch(Exception e)
		{}
		
		return tr;
	}

	public static String getNodeName() {
		HTTPHeaderData headerData = null;
		String nodeName = null;
		
		try
		{
		  headerData = httpHeaderThreadLocal.get();
		  if(headerData != null)
		    nodeName = headerData.getNodeName();
		}
		catch(Exception e)
		{}
		
		return nodeName;
	}

	public static HashMap<String,String> getCctx() {
	  HTTPHeaderData headerData = null;
	  HashMap<String,String> cctx = null;
    
    try
    {
      headerData = httpHeaderThreadLocal.get();
      if(headerData != null)
        cctx = headerData.getCctx();
    }
    catch(Exception e)
    {}
    
    return cctx;
  }

	/**
	 * Returns 0 both with no bound data and when the unitmask header was absent.
	 */
	public static short getUnitMask() {
		HTTPHeaderData headerData = null;
		short unitMask = 0;

		try
		{
		  headerData = httpHeaderThreadLocal.get();
		  if(headerData != null)
		    unitMask = headerData.getUnitMask();
		}
		catch(Exception e)
		{}
		
		return unitMask;
	}

	public static String getRequestId() {
		HTTPHeaderData headerData = null;
		String requestId = null;

		try
		{
		  headerData = httpHeaderThreadLocal.get();
		  if(headerData != null)
		    requestId = headerData.getRequestId();
		}
		catch(Exception e)
		{}
		
		return requestId;
	}

	public static String getBaseUrl() {
		HTTPHeaderData headerData = null;
		String baseUrl = null;

		try
		{
		  headerData = httpHeaderThreadLocal.get();
		  if(headerData != null)
		    baseUrl = headerData.getBaseUrl();
		}
		catch(Exception e)
		{}
		
		return baseUrl;
	}

	public static List<NodeInfo> getNodeInfo() {
		HTTPHeaderData headerData = null;
		List<NodeInfo> nodeInfo = null;

		try
		{
		  headerData = httpHeaderThreadLocal.get();
		  if(headerData != null)
		    nodeInfo = headerData.getNodeinfo();
		}
		catch(Exception e)
		{}
		
		return nodeInfo;
	}
}
