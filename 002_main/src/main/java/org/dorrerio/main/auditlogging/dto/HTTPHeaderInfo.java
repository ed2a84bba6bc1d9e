/*
 * Keeps the current request's header data in a per-thread slot, which the filter sets before the
 * chain and clears after it. getTR and getUnitMask read that slot and fall back to -1 and 0 when
 * nothing was set on this thread.
 */
package org.dorrerio.main.auditlogging.dto;

public class HTTPHeaderInfo {

	private static ThreadLocal<HTTPHeaderData> httpHeaderThreadLocal = new ThreadLocal<HTTPHeaderData>();
	
	public static void setHeaderData(HTTPHeaderData httpHeaderData)
	{
		httpHeaderThreadLocal.set(httpHeaderData);
	}
	
	public static HTTPHeaderData getHeaderData()
	{
		return httpHeaderThreadLocal.get();
	}
	
	public static int getTR()
	{
	    int tr = -1;
		HTTPHeaderData httpHeaderData = null;
		try
		{
			httpHeaderData = getHeaderData();
			if(httpHeaderData != null)
			   tr =  httpHeaderData.getTr();
		}catch(Exception e)
		{
		}
		return tr;
	}
	
	
	public static short getUnitMask()
	{
		short unitMask = 0;
		HTTPHeaderData httpHeaderData = null;
		try
		{
		   httpHeaderData = getHeaderData();
		   if(httpHeaderData != null)
	    	   unitMask =  httpHeaderData.getUnitMask();
		}catch(Exception e)
		{
		}
		return unitMask;
	}
}
