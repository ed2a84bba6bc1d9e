/*
 * Servlet filter wrapped around every request. It checks the host, re-issues the session cookie
 * with extra attributes and, in security mode, allows or forbids the path using URI and extension
 * lists read from the sys directory. It then stores the decoded tr and unitmask headers on the
 * thread for downstream code and runs the chain. Afterwards it clears that data and writes every
 * audit record the request queued. Settings come from config.ini, loaded once into static state,
 * so init must run before doFilter.
 */
package org.dorrerio.main.auditlogging.servlet.filters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dorrerio.main.auditlogging.dto.AuditLogInfoDTO;
import org.dorrerio.main.auditlogging.dto.HTTPHeaderData;
import org.dorrerio.main.auditlogging.dto.HTTPHeaderInfo;

public class RequestLoggingFilter implements Filter {
	private static final String SESSION_COOKIE_NAME = "JSESSIONID";
	private static final String SAME_SITE_ATTRIBUTE_VALUES = ";HttpOnly;Secure;SameSite=None";
	private static final String EXPECT_CT = "Expect-CT";
	private static final String EXPECT_CT_VALUE = "max-age=0";
	private static String isSecurityToken = null;
	private static String validHostList = null;

	public static Properties configProp = null;
	static String workPath = null;

	private static Logger logger = LogManager.getLogger(RequestLoggingFilter.class);
	/**
	 * Keyed by whole lines of a sys list file; the value is always true and only presence matters.
	 * A missing file leaves the field null.
	 */
	private static HashMap<String, Boolean> blackListedExtensions = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> allowedURI = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> blackListedURI = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> checkListExt = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> whiteListedExtensions = new HashMap<String, Boolean>();

	private static boolean securityMode = false;
	
	private JsonParser parse = new JsonParser();
	
	Gson gson = new Gson();
	/**
	 * Name and pattern for files to be restricted from access.
	 */
	private ArrayList<String> restrictedFilePattern = new ArrayList<String>() {{
		add("hot.");
		add("cold.");
		add("tomcat.");
	}};
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		configureLogger();
		
		// getConfigValue loads config.ini on first use, which also fills configProp for the
		// lookups below.
		securityMode = getConfigValue("securityEnableMode", "0").equals("1");

		if (securityMode) {
			// Each list is read only while still empty, so a later init reuses what is already
			// loaded. A missing file stores null, which the checks treat as no list, and is
			// retried on the next init.
			if (allowedURI == null || allowedURI.size() == 0)
				allowedURI = readURIList("whitelist.url");
			if (blackListedExtensions == null || blackListedExtensions.size() == 0)
				blackListedExtensions = readURIList("blacklist.ext");
			if (blackListedURI == null || blackListedURI.size() == 0)
				blackListedURI = readURIList("blacklist.url");
			if (checkListExt == null || checkListExt.size() == 0)
				checkListExt = readURIList("checklist.ext");
			if (whiteListedExtensions == null || whiteListedExtensions.size() == 0)
				whiteListedExtensions = readURIList("whitelist.ext");
			validHostList = getConfigValue("ValidHosts", "");
		}
		

	}

	private void configureLogger() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		// what to answer if a step below throws: a bad host, then a server error, nothing once the chain has run
		int failureStatus = HttpServletResponse.SC_BAD_REQUEST;
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			
			validateHost (request);
			failureStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			
			// Start time for the audit response times, kept on the request so it can be read back
			// after the chain.
			request.setAttribute("requestTime", System.currentTimeMillis());
			
			// Must come before any parameter read, such as productKey in isValidRequest, for the
			// container to decode parameters as UTF-8.
			servletRequest.setCharacterEncoding("UTF-8");
			response.setHeader(EXPECT_CT, EXPECT_CT_VALUE);
			
			sameSiteCookieFilter(request, response);
			
			if (securityMode) {
				// the decoded, normalized path without path parameters, as the container maps it
				String uri = request.getServletContext().getContextPath() + request.getServletPath()
						+ (request.getPathInfo() == null ? "" : request.getPathInfo());
				boolean isValid = isValidRequest(uri, request);
				if (!isValid) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requested resource is forbidden.");
					return;
				}
			}
			//tr
		    String TR = request.getHeader("tr");
		    String unitMask = request.getHeader("unitmask");
		    
		    processRequestHeader(TR, unitMask);
		    
			filterChain.doFilter(servletRequest, servletResponse);
			// From here a failure is only logged, since the downstream code already owns the
			// response.
			failureStatus = 0;
			
			//unit mask header only need till scope of a filter
			HTTPHeaderInfo.setHeaderData(null);
			
			servletResponse.setCharacterEncoding("UTF-8");
			ArrayList<AuditLogInfoDTO> auditLogs;
			auditLogs = AuditLogInfoDTO.threadLocalLog.get();
			if(auditLogs != null)
			{
				// Removed before writing, so a failure while logging still leaves the thread
				// without this request's records.
				AuditLogInfoDTO.threadLocalLog.remove();
				long requestTime;
				for(AuditLogInfoDTO audit : auditLogs)
				{
					// Each record gets now minus the start time: a start of 1000 and a now of 1250
					// give 250 ms.
					requestTime = (long) request.getAttribute("requestTime");
					audit.setResponseTime(System.currentTimeMillis() - requestTime);
					logAny(audit.toString());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			// a pooled thread must not carry this request's data into the next one
			HTTPHeaderInfo.setHeaderData(null);
			AuditLogInfoDTO.threadLocalLog.remove();
			if (failureStatus != 0 && !servletResponse.isCommitted())
				((HttpServletResponse) servletResponse).sendError(failureStatus);
		}
	}

	/**
	 * tr is Base64 of a JSON object whose fields map onto HTTPHeaderData. unitmask is a decimal
	 * short, merged into that object or into a fresh one whose tr is -1. Errors are printed and
	 * swallowed, keeping whatever was already stored. So a valid tr with unitmask "40000", outside
	 * short range, keeps the tr data but sets no mask.
	 */
	private void processRequestHeader(String TR, String unitMask) {
		try {
			HTTPHeaderData httpHeaderData = null;
			
			//tr
	    	if(TR!=null)
	    	{
	    		String requestHeaderData = new String(Base64.getDecoder().decode(TR));
    		    httpHeaderData = gson.fromJson(requestHeaderData, HTTPHeaderData.class);
    		    
	    		if(httpHeaderData != null)
	    			HTTPHeaderInfo.setHeaderData(httpHeaderData);
	    	}
	    	
	    	//unit mask
	    	if(unitMask != null)
	    	{
	    		if(httpHeaderData == null)
	    			httpHeaderData = new HTTPHeaderData();
	    		httpHeaderData.setUnitMask(Short.parseShort(unitMask));
	    		HTTPHeaderInfo.setHeaderData(httpHeaderData);
	    	}
		}catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Builds serverName:port, e.g. "example.com:8080", or just the name when the port is not
	 * positive. It compares that case-insensitively with each trimmed ValidHosts entry. Security
	 * mode off or an empty list accepts every host; no match throws, and doFilter answers 400.
	 */
	private void validateHost(HttpServletRequest request) throws Exception
	{
		if (securityMode)
		{
			int serverPort, flag = 0;
			String Host, hostName = "";
			serverPort = request.getServerPort();
			Host = request.getServerName();

			if(serverPort > 0)
				hostName = Host + ":" + serverPort;
			else
				hostName = Host;

			if (validHostList.length() > 0)
			{
				String[] validHost = validHostList.split("\\|");

				for (String HostElem : validHost)
				{
					if(HostElem.trim().equalsIgnoreCase(hostName))
					{
						flag = 1;
						break;
					}
				}

				if (flag == 0) {
					throw new Exception("Invalid Host Exception. Check ValidHosts keyword in config.ini file");
				}
			}
		}
	}
	
	/**
	 * Echoes each incoming JSESSIONID cookie back in Set-Cookie with HttpOnly, Secure and
	 * SameSite=None added. Requests without that cookie leave the response headers unchanged.
	 */
	private static void sameSiteCookieFilter(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null && cookies.length > 0) {
			List<Cookie> collect = Arrays.asList(cookies)
					.stream()
					.filter(cs -> SESSION_COOKIE_NAME.equals(cs.getName()))
					.collect(Collectors.toList());

			// first cookie replaces any Set-Cookie header, the rest are appended
			boolean writeResponseHeader = true;
			for(Cookie cs: collect) {
				if(writeResponseHeader) {
					response.setHeader("Set-Cookie", cs.getName()+"="+cs.getValue()+SAME_SITE_ATTRIBUTE_VALUES);
					writeResponseHeader = false;
				}
				else {
					response.addHeader("Set-Cookie", cs.getName()+"="+cs.getValue()+SAME_SITE_ATTRIBUTE_VALUES);
				}
			}
		}
	}
	/**
	 * Audit lines go out at DEBUG, so they appear only where this logger enables that level.
	 */
	public static void logAny(String message) {
		if(logger != null)           
			logger.log(Level.DEBUG, message);
	}
	public static void logAtLevel(Level level, String message) 
	{
		if(logger != null)           
			logger.log(level, message);
	}
	@Override
	public void destroy() {
	}

	/**
	 * A missing key gives the default. Both are trimmed, so the default must not be null when the
	 * key may be absent.
	 */
	public String getConfigValue(String key, String defaultValue) {
		if (configProp == null) {
			loadConfigFile();
		}
		String returnValue = configProp.getProperty(key);
		if (returnValue == null)
			returnValue = defaultValue;
		return returnValue.trim();
	}
	
	/**
	 * configProp is replaced with an empty Properties before reading, so a missing or unreadable
	 * config.ini makes every lookup return its default.
	 */
	public void loadConfigFile() {
		try {
			configProp = new Properties();
			String fileWithPath = pathToSys() + "config.ini";
			File file = new File(fileWithPath);
			try(FileInputStream stream = new FileInputStream(file)) {
				configProp.load(stream);
			}
		}catch(Exception e) {
			System.out.println("Exception in loadConfigFile() - " + e);
		}
	}
	public String pathToSys() {
		return getWorkPath() + "/webapps/sys/";
	}

	/**
	 * The result is cached in the static field after the first call.
	 */
	public String getWorkPath() {

		String osName;
		try {
			if (workPath != null) {
				return workPath;
			}

			osName = System.getProperty("os.name").trim().toLowerCase();
			workPath = System.getProperty("NS_WDIR");
			if (workPath == null) {
				workPath = System.getenv("NS_WDIR");
				if (workPath != null) {
					return workPath;
				}

				if (osName.startsWith("win")) {
					workPath = "C:/home/dorrerio/work";
				} else {
					workPath = "/home/dorrerio/work";
				}
			}

			return workPath;
		} catch (Exception e) {
		}
		return workPath;

	}

	/*
	 * Returns true for valid request, false otherwise
	 */
	public boolean isValidRequest(String uri, HttpServletRequest request) {
		// Checks run in a fixed order and the first decisive one wins. A whitelisted URI always
		// passes, even with a blacklisted extension, and a blacklisted URI is refused. The rest
		// depend on the extension of the last path segment.
		try {
			if (allowedURI != null && allowedURI.size() != 0) {
				if (allowedURI.get(uri) != null) {
					return true;
				}
			}

			if (blackListedURI != null && blackListedURI.size() != 0) {
				if (blackListedURI.get(uri) != null) {
					return false;
				}
			}

			// For "/app/rep/summary.jsp" the segment is "/summary.jsp" and the extension "jsp". A
			// name with no dot gives a null extension; a URI with no slash throws and the catch
			// refuses it.
			String request_file_name = uri.substring(uri.lastIndexOf("/"));
			int lastIndex = request_file_name.lastIndexOf(".");
			String extension = lastIndex < 0 ? null : request_file_name.substring(lastIndex + 1);

			// Checklisted extensions, TR HTML pages with a productKey and report JSPs pass only
			// when the DashboardServer context exists and accepts the productKey. This returns
			// directly and skips the later checks.
			if (extension!=null && checkListExt != null && checkListExt.size() > 0) {
				String productKey = request.getParameter("productKey");
				if (checkListExt.get(extension) != null || 
						(extension.equals("html") && uri.startsWith("/logs/TR") && productKey != null) || 
						(extension.equals("jsp") && uri.startsWith("/netvision/reports/"))) {
					ServletContext dashboardContext = request.getSession().getServletContext().getContext("/DashboardServer");
					if(dashboardContext == null) return false;
					return isValidProductKey(dashboardContext, productKey);
				}
			} 
			
			if (blackListedExtensions != null && blackListedExtensions.size() != 0) {
				if (blackListedExtensions.get(extension) != null) {
					return false;
				}
			}

			// Under /logs/TR only whitelisted extensions pass, so a file without an extension is
			// refused there.
			if (uri.startsWith("/logs/TR")) {
				if (extension == null || whiteListedExtensions == null || whiteListedExtensions.get(extension) == null) {
					return false;
				}
			}
			
			
			// Filter files such as hot*, tomcat*, cold* which are restricted from access.
			for (int i=0 ; i<restrictedFilePattern.size() ; i++) {
				if (request_file_name.contains(restrictedFilePattern.get(i))) {
					return false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Each line not starting with "#" becomes a key exactly as read, untrimmed, so it must match
	 * the URI character for character. A missing file returns null; a read error partway returns
	 * the lines read so far.
	 */
	public HashMap<String, Boolean> readURIList(String fileName) {
		HashMap<String, Boolean> innerUriList = new HashMap<String, Boolean>();
		File uriFile;
		String line = "";
		try {
			uriFile = new File(pathToSys() + fileName);
			if (uriFile.exists()) {
				try (BufferedReader bufferedReader = new BufferedReader(new FileReader(uriFile))) {
					while ((line = bufferedReader.readLine()) != null) {
						if (!line.startsWith("#")) {
							innerUriList.put(line, true);
						}
					}
				}
			} else {
				System.out.println(fileName+" does not exist.");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return innerUriList;
	}

	/**
	 * Parses the userSessionInfo JSON string held by the dashboard context and allows the key only
	 * when hmUniqueUserInfo has a member of that name. A missing attribute, JSON that is not an
	 * object, or any parse error denies.
	 */
	private boolean isValidProductKey(ServletContext context, String productKey) {
		try {
			Object attribute = context.getAttribute("userSessionInfo");
			if(attribute == null) return false; // no user session info in dashboard context
			
			String userSessionInfoStr = (String) attribute;
			JsonObject userSessionInfo = (JsonObject)parse.parse(userSessionInfoStr);
			if(userSessionInfo == null ) return false;
			JsonObject hmUniqueUserInfo = (JsonObject) userSessionInfo.get("hmUniqueUserInfo");
			return !(hmUniqueUserInfo == null || hmUniqueUserInfo.get(productKey) == null);
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}	
	}
	
}
