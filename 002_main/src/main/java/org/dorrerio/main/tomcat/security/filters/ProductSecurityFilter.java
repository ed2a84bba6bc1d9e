/*
 * Gates requests when config.ini sets securityEnableMode to "1". A request passes if its URI is
 * one of the fixed entry URLs, if it names a static resource, if it is listed in BypassURLs.json,
 * or if its productKey parameter is a key of the session map stored in the /DashboardServer
 * context; any other request gets a 401. Settings are loaded into static fields on the first init
 * and shared by every instance.
 */
package org.dorrerio.main.tomcat.security.filters;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProductSecurityFilter implements Filter 
{
	/**
	 * Null until configureFilter first runs; it stays an empty list when the bypass file does not
	 * exist.
	 */
	private static  List <String> urlListToSkip = null; //url list to skip
	/**
	 * Null when config.ini is missing, cannot be read or lacks the key, and then every request is
	 * passed on unchecked.
	 */
	private static String securityMode = null;
	/**
	 * Matched exactly after trimming; getRequestURI carries no query string, so the entry
	 * containing '#' is never sent by a browser as part of a URI.
	 */
	private static List <String> arrValidURL = Arrays.asList("/", "/netstorm", "/netstorm/", "/ProductUI", "/ProductUI/", "/netdiagnostics", "/netdiagnostics/", "/ProductUI/#/login");
	private static Gson gson = new Gson();
	/**
	 * Kept statically so checkValidProductURL can reach the servlet context on later requests.
	 */
	static FilterConfig config ;


	public ProductSecurityFilter()
	{

	}

	@Override
	  public void init(FilterConfig filterConfig) throws ServletException
	  {
	    // Set the value of the filter configuration to a class variable for future use
	    config = filterConfig;
	    configureFilter();
	  }

  	private void configureFilter(){
		try {
			// Loading happens once per class; a later init returns here even if its configuration
			// differs.
			if(urlListToSkip != null)
				return;
			urlListToSkip = new ArrayList <String> ();
			File urlFile = new File(getWorkPath() + "/webapps/sys/BypassURLs.json");
			if (urlFile.exists()){
				try (FileReader reader = new FileReader(urlFile)) {
					// With a raw ArrayList target, Gson yields strings for a JSON array of
					// strings, which are then compared to request URIs.
					urlListToSkip = gson.fromJson(reader, ArrayList.class);
				}
			}
			String filePath = getWorkPath() + "/webapps/sys/config.ini";
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(filePath)) {
				prop.load(in);
			}
			// Because the list was assigned above, a failure reading config.ini still leaves the
			// bypass list set while this stays null.
			securityMode = prop.getProperty("securityEnableMode");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
		try {
            // When the check fails, the 401 has already been sent, so the chain is skipped.
            if( securityMode != null && securityMode.equals("1") && !(checkValidProductURL((HttpServletRequest)request,(HttpServletResponse)response) ))
                return;
            
			chain.doFilter(request, response);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one from later filters or the servlet, is rethrown wrapped
			// in a new ServletException.
			throw new ServletException(e);
		}
    }
  
  private boolean checkValidProductURL(HttpServletRequest request,HttpServletResponse response) throws IOException
  {
    try {
    					
						String reqURL = request.getRequestURI();
                        String reqProductKey = request.getParameter("productKey");
                        
                        if (isValidURL(reqURL))
                            return true;
                        
                        // URLs of static resources (with a file extension in the last path element) are allowed
                        String requestPath = getRequestPath(request);
                        // For "/js/main.js" the search starts at the last '/', finds the dot and
                        // allows the request; for "/v1.2/data" the dot lies before the last slash,
                        // so the result is -1.
                        if (requestPath.indexOf('.', requestPath.lastIndexOf('/')) >= 0)
                            return true;
                        
                        if(urlListToSkip != null && urlListToSkip.contains(reqURL)) //skip the url
                            return true;

						// A request outside the allowed URLs with no productKey, or an empty one,
						// is refused.
						if(reqProductKey == null || reqProductKey.isEmpty() )
						{
							response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"URL not authenticated with Product."); //not allowed                            
							return false;//user not allowed 
						}
                        
						// The attribute is read as a JSON string that is produced elsewhere; the
						// context is looked up on every request.
						String jsonActiveUserList = (String) config.getServletContext().getContext("/DashboardServer").getAttribute("userSessionInfo");

						Map activeUsersMap = getActiveUserMap(jsonActiveUserList);
						// Only the presence of the key in the map is checked; the value it maps to
						// is not examined.
						if(activeUsersMap != null && activeUsersMap.get(reqProductKey) != null)
							return true;
						else
						{
							response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"URL not authenticated with Product."); //not allowed                            
							return false;//user not allowed
						}
    		}catch(Exception e){
            e.printStackTrace();
            // a key that can't be checked, e.g. with no /DashboardServer context, is not authenticated
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"URL not authenticated with Product.");
            return false;
           }  	     	
  }
  
	private static String getRequestPath(HttpServletRequest request) {
		// Decoded, normalized path within the context, without path parameters
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// Either part may be null and is then treated as empty.
		return (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
	}

	public boolean isValidURL(String reqURL) {
		
		if(reqURL == null)
			return false;
		return arrValidURL.contains(reqURL.trim());
	}

  public Map<String, String> getActiveUserMap(String userSessionInfo)
  {
        try
        {
            // Gson returns null for null or empty input; malformed JSON throws, and the method
            // then returns null, as it does here.
            Map jsonToJavaMap = gson.fromJson(userSessionInfo, Map.class); 
            if(jsonToJavaMap == null)
                return null;
        
            // If "hmUniqueUserInfo" holds something other than an object, the cast throws, and the
            // catch makes the method return null.
            return (Map)jsonToJavaMap.get("hmUniqueUserInfo");

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
return null;
  }
  	private static String getWorkPath() {
		String work = null;
		try {
			// The system property wins over the environment variable, and a fixed default path is
			// used only when neither is set.
			work = System.getProperty("NS_WDIR");
			if (work == null) {
				work = System.getenv("NS_WDIR");
			}	
			if (work == null) {
				if (System.getProperty("os.name").trim().toLowerCase().startsWith("win")){
					work = "C:/home/dorrerio/work";
				} else
					work = "/home/dorrerio/work";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return work;
	}  

  @Override
  public void destroy()
  {
  }
}
