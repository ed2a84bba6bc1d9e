/*
 * Servlet filter that checks each request's server host and, when security mode is on, its path
 * against list files. It then decodes custom request headers into a thread-bound HTTPHeaderData
 * and passes the request on. After the chain returns it clears that binding and writes the audit
 * entries collected on the thread to the log, each with its elapsed time. On any failure it clears
 * both thread-bound values and answers with an error status. init must run first: it reads the
 * config file and the list files into static maps that every request reads afterwards.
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
import org.dorrerio.main.auditlogging.dto.NodeInfo;
import org.dorrerio.main.auditlogging.logger.AuditLogManager;

public class RequestLoggingFilter implements Filter {
  
  // Constants
  private static final String SESSION_COOKIE_NAME = "JSESSIONID";
  /**
   * Appended after name=value in each rewritten session cookie; only the name and value are taken
   * from the request cookie, so any path or age it was first set with is not repeated.
   */
  private static final String SAME_SITE_ATTRIBUTE_VALUES = ";HttpOnly;Secure;SameSite=None";

  private static final String EXPECT_CT ="Expect-CT";
  private static final String EXPECT_CT_VALUE = "max-age=0";
  
  private static String isSecurityToken = null;
  /**
   * Pipe-separated host:port entries, read only in security mode; an empty value turns the host
   * check off.
   */
  private static String validHostList = null;
  
  /**
   * Loaded on the first getConfigValue call and reused after that; static, so all filter instances
   * share it.
   */
  public static Properties configProp = null;
  
  static String workPath = null;
  private static Logger logger = LogManager.getLogger(RequestLoggingFilter.class);
  
  /**
   * Each list file becomes a set-like map: every non-comment line is a key mapped to true, and
   * lookups only test for a non-null value.
   */
  private static HashMap<String, Boolean> blackListedExtensions = new HashMap<String, Boolean>(); // Blacklist Extensions
  private static HashMap<String, Boolean> allowedURI = new HashMap<String, Boolean>(); // whitelist.url
  private static HashMap<String, Boolean> blackListedURI = new HashMap<String, Boolean>(); // blacklist.url
  private static HashMap<String, Boolean> checkListExt = new HashMap<String, Boolean>(); // checklist.ext
  private static HashMap<String, Boolean> whiteListedExtensions = new HashMap<String, Boolean>(); // whitelist.ext


  /**
   * Set in init from securityEnableMode; only the exact value 1, after trimming, turns on the host
   * and path checks.
   */
  private static boolean securityMode = false;
  
  private JsonParser parse = new JsonParser(); 
  Gson gson = new Gson();

  @SuppressWarnings("serial")
  private ArrayList<String> restrictedFilePattern = new ArrayList<String>() {{
    add("hot.");
    add("cold.");
    add("tomcat.");
  }};

  
  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    configureLogger();

    securityMode = getConfigValue("securityEnableMode", "0").equals("1");
    // PREPARING LIST
    if(securityMode) {
      // A list is read only while its map is still empty or null, so a second filter instance
      // reuses maps already loaded. readURIList returns null for a missing file, which leaves the
      // map null; the checks that test for null then skip it.
      if(allowedURI == null || allowedURI.size() == 0)
        allowedURI = readURIList("whitelist.url");           // White list URL
      if(blackListedExtensions == null || blackListedExtensions.size() == 0)
        blackListedExtensions = readURIList("blacklist.ext");// Black list extension
      if(blackListedURI == null || blackListedURI.size() == 0)
        blackListedURI = readURIList("blacklist.url");       // Black list URL
      if(checkListExt == null || checkListExt.size() == 0)
        checkListExt = readURIList("checklist.ext");         // Check list extension
      if(whiteListedExtensions == null || whiteListedExtensions.size() == 0)
        whiteListedExtensions = readURIList("whitelist.ext"); // White list extension
    // Valid hosts from config.ini
      validHostList = getConfigValue("ValidHosts", "");
    }
  }
  
  private void configureLogger() {
    AuditLogManager.init();
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    // what to answer if a step below throws: a bad host, then a server error, nothing once the chain has run
    int failureStatus = HttpServletResponse.SC_BAD_REQUEST;
    try {
      // Cast to HTTP-specific objects
      HttpServletRequest httpServletRequest = (HttpServletRequest) request;
      HttpServletResponse httpServletResponse = (HttpServletResponse) response;
      
      // Runs before any header or cookie is written, so a rejected host gets a bare error
      // response.
      validateHost(httpServletRequest);
      failureStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
     
      // Set request processing start time
      httpServletRequest.setAttribute("requestTime", System.currentTimeMillis());

      // Must come before any parameter is read, including productKey in isValidRequest, because
      // the container decodes parameters only once.
      request.setCharacterEncoding("UTF-8");
      
      // Set Expect-CT header
      httpServletResponse.setHeader(EXPECT_CT, EXPECT_CT_VALUE);
      
      // Add SameSite property to session cookies
      sameSiteCookieFilter(httpServletRequest, httpServletResponse);

      if(securityMode) {
        // Validate the incoming request
        // the decoded, normalized path without path parameters, as the container maps it
        boolean isValidUrl = isValidRequest(httpServletRequest.getServletContext().getContextPath()
            + httpServletRequest.getServletPath()
            + (httpServletRequest.getPathInfo() == null ? "" : httpServletRequest.getPathInfo()), httpServletRequest);
        // Returning here skips the chain and the header decoding, so nothing is bound to the
        // thread for this request.
        if (!isValidUrl) {
          httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Requested resource is forbidden.");
          return;
        }
      }
      
      String tr = httpServletRequest.getHeader("tr");
      String nodeName = httpServletRequest.getHeader("nodename");
      String unitmask = httpServletRequest.getHeader("unitmask");
      String requestId = httpServletRequest.getHeader("requestId");
      String baseUrl = httpServletRequest.getHeader("baseUrl");
      String nodeinfo = httpServletRequest.getHeader("nodeinfo");
      String cctx = httpServletRequest.getHeader("cctx");
      
      // Never throws, so a malformed header only leaves less data bound, or none, before the chain
      // runs.
      processRequestHeader(tr, unitmask, nodeName, requestId, baseUrl, nodeinfo, cctx);
      
      chain.doFilter(request, response);
      // From here on the application has produced its response, so a failure while writing audit
      // logs must not try to send an error over it.
      failureStatus = 0;
      
      //Remove header data ThreadLocal
      HTTPHeaderInfo.setHeaderData(null);

      response.setCharacterEncoding("UTF-8");
      // Entries added on this thread during the chain; they are removed before logging so the next
      // request on a pooled thread starts empty.
      ArrayList<AuditLogInfoDTO> threadLocalData = AuditLogInfoDTO.threadLocalLog.get();
      
      if (threadLocalData != null) {
        AuditLogInfoDTO.threadLocalLog.remove();
        for (AuditLogInfoDTO auditLogInfoDTO : threadLocalData) {
          // Every entry of this request gets the same elapsed time, measured from the filter's
          // start to the moment it is logged.
          long requestTime = (Long) httpServletRequest.getAttribute("requestTime");
          auditLogInfoDTO.setResponseTime(System.currentTimeMillis()-requestTime);
          logAny(auditLogInfoDTO.toString());
        }
      } 
    } catch (Exception e) {
      e.printStackTrace();
      // a pooled thread must not carry this request's data into the next one
      HTTPHeaderInfo.setHeaderData(null);
      AuditLogInfoDTO.threadLocalLog.remove();
      // sendError fails on a committed response, hence the check.
      if (failureStatus != 0 && !response.isCommitted())
        ((HttpServletResponse) response).sendError(failureStatus);
    }
  }
  
  /**
   * Builds the data only when needed: the tr header seeds the whole object, and each other header
   * that is present overrides or fills one field, creating an empty object if none exists yet. Any
   * decoding or parsing failure ends the whole method in the catch, so fields built so far are
   * dropped and nothing is bound. For example, a non-numeric unitmask discards a tr object that
   * had already decoded.
   */
  private void processRequestHeader(String tr, String unitmask, String nodeName, String requestId, String baseUrl,
      String nodeinfo, String cctx) {
    
    try
    {
      HTTPHeaderData headerData = null;
      if (tr != null) {
        byte[] trByte = Base64.getDecoder().decode(tr);
        // Bytes become text in the platform default charset.
        String trDecoded = new String(trByte);
        headerData = gson.fromJson(trDecoded, HTTPHeaderData.class);
      }

      if (nodeName != null) {
        if(headerData == null)
          headerData = new HTTPHeaderData();
        headerData.setNodeName(nodeName);
      }

      if (unitmask != null) {
        if(headerData == null)
          headerData = new HTTPHeaderData();
        // parseShort throws for non-digits or values outside -32768..32767, which ends the method
        // in the catch.
        headerData.setUnitMask(Short.parseShort(unitmask));
      }
      
      if (requestId != null) {
        if(headerData == null)
          headerData = new HTTPHeaderData();
        headerData.setRequestId(requestId);
      }
      
      if (baseUrl != null) {
        if(headerData == null)
          headerData = new HTTPHeaderData();
        headerData.setBaseUrl(baseUrl);
      }

      if (cctx != null) {
        if(headerData == null)
          headerData = new HTTPHeaderData();
        
        // getCCTX catches its own errors and returns whatever it managed to fill, possibly an
        // empty map, so a malformed cctx does not stop the other headers.
        HashMap<String,String> cctxMap = getCCTX(cctx);
        if(cctxMap != null)
          headerData.setCctx(cctxMap);
      }

      if (nodeinfo != null) {
        String nodeInfoDecoded = new String(Base64.getDecoder().decode(nodeinfo));
        // The decoded text must be a JSON array; Arrays.asList gives a fixed-size list backed by
        // that array.
        NodeInfo[] nodeinfoPojoArr = gson.fromJson(nodeInfoDecoded, NodeInfo[].class);
        List<NodeInfo> nodeinfoList = Arrays.asList(nodeinfoPojoArr);
        if(headerData == null)
          headerData = new HTTPHeaderData();
        headerData.setNodeinfo(nodeinfoList);
      }
    
      // With no relevant header present nothing is set, and the thread's current value is left as
      // it is.
      if(headerData != null)
        HTTPHeaderInfo.setHeaderData(headerData);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Compares the server name and port that the container reports for the request with each trimmed
   * ValidHosts entry, ignoring case. The port is appended whenever it is positive, so entries must
   * carry it. For example, ValidHosts=host1:8443|host2:80 accepts host2:80, but an entry written
   * as plain host2 never matches it. A mismatch throws, and doFilter answers with 400.
   */
  private void validateHost(HttpServletRequest request) throws Exception{
    if(securityMode) {
      boolean isValidHost = false;
      int localPort = request.getServerPort();
      String localIP = request.getServerName();
      String hostHeader = "";
      
      if(localPort > 0)
        hostHeader = localIP + ":" + localPort;
      else
        hostHeader = localIP;
      // Check ValidHosts list
      
      if(validHostList.length() > 0) {
        // split takes a regular expression, so the pipe must be escaped.
        String[] validHosts = validHostList.split("\\|");
        
        for(String validHost : validHosts) {
          if(validHost.trim().equalsIgnoreCase(hostHeader)) {
            isValidHost = true;
            break;
          }
        }
        
        if(!isValidHost)
          throw new Exception("Invalid Host Exception. Check ValidHosts keyword in config.ini file");
      }
    }
  }

  /**
   * The first session cookie uses setHeader, which replaces any Set-Cookie already on the
   * response; later ones use addHeader so that all of them are sent.
   */
  private static void sameSiteCookieFilter(HttpServletRequest request, HttpServletResponse response) {
    // Collect the session cookies present
    Cookie[] cookies = request.getCookies();
    boolean first = true;
    if (cookies != null && cookies.length > 0) {
      List<Cookie> list = Arrays.asList(cookies).stream().filter(x -> SESSION_COOKIE_NAME.equals(x.getName()))
          .collect(Collectors.toList());
      for (Cookie cookie : list) {
        // Set SameSite property to every session cookie.
        if (first) {
          response.setHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue() + SAME_SITE_ATTRIBUTE_VALUES);
          first = false;
        } else {
          response.addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue() + SAME_SITE_ATTRIBUTE_VALUES);
        }
      }
    }
  }
  
  /**
   * Both log helpers do nothing while the static logger is null; logAny writes at INFO, which is
   * how audit entries reach the log.
   */
  public static void logAny(String message) {
    if(logger != null)
      logger.log(Level.INFO, message);
  }
  
  public static void logAtLevel(Level level, String message) {
    if(logger != null)
      logger.log(level, message);
  }

  @Override
  public void destroy() {
    
  }
  
  /**
   * A missing key gives the default, and the result is always trimmed. If loading failed,
   * configProp is an empty Properties object, so every key falls back to its default.
   */
  public String getConfigValue(String key, String defaultValue) {
    if(configProp == null)
      loadConfigFile();
    
    String value = configProp.getProperty(key);
    if(value == null)
      value = defaultValue;
    
    return value.trim();
  }

  public void loadConfigFile() 
  {
    try {
      configProp = new Properties();
      // pathToSys ends with a slash, so the file name is appended directly.
      String path = pathToSys() + "config.ini";
      File localPropertyFile = new File(path);
      try(FileInputStream in = new FileInputStream(localPropertyFile)) {
        configProp.load(in);
      }
    } catch (Exception e) {
      System.out.println("Exception in loadConfigFile() - " + e);
    }
  }
  
  public String pathToSys() {
    return getWorkPath() + "/webapps/sys/";
  }
  
  /**
   * Looks first at the NS_WDIR system property, then at the NS_WDIR environment variable, then at
   * a fixed directory chosen by operating system. Each branch stores its result in the static
   * field before returning, so later calls return the cached value at once.
   */
  public String getWorkPath() {
    try {
      if (workPath != null) {
        return workPath;
      }
      String os = System.getProperty("os.name");
      os = os.trim().toLowerCase();
      workPath = System.getProperty("NS_WDIR");
      
      if (workPath == null) {
        workPath = System.getenv("NS_WDIR");
        if (workPath != null) {
          return workPath;
        }
        if (os.startsWith("win")) // windows
        {
          workPath = "C:/home/appuser/work";
        } else {
          workPath = "/home/appuser/work";
        }
      }
      return workPath;
    } catch (Exception e) {
      return workPath;
    }
  }
  
  /**
   * Decides in a fixed order: an exact whitelist.url match allows, an exact blacklist.url match
   * denies, then the extension rules apply, then the restricted names; any exception denies. Keys
   * are compared as whole strings, so a list line must equal the full path, context path included.
   */
  public boolean isValidRequest(String url, HttpServletRequest request) {
    try {
      if(allowedURI != null && allowedURI.size() != 0 && allowedURI.get(url) != null)
        return true; 

      if(blackListedURI != null && blackListedURI.size() != 0 && blackListedURI.get(url) != null)
        return false;

      // For /app/a/report.html, file is /report.html and the extension is html; a name without a
      // dot gives a null extension, and a.tar.gz gives gz.
      String file = url.substring(url.lastIndexOf("/"));
      
      int pos = file.lastIndexOf(".");
      String extension = pos < 0 ? null : file.substring(pos + 1);
      
      //checklist.ext to be checked before blacklist.ext verification
      if(extension != null && checkListExt != null && checkListExt.size() > 0)
      {
        //Process this ONLY if we have entries in checklist.ext for these extensions.
        String productKey = request.getParameter("productKey");

        // Checklisted extensions, html under /logs/TR with a productKey, and jsp under
        // /netvision/reports/ are all decided here. They pass only if the productKey is found in
        // the other context's session data, and they never reach the blacklist checks below.
        if((checkListExt.get(extension) != null) || 
            (extension.equals("html") && (url.startsWith("/logs/TR") && productKey != null)) || 
            (extension.equals("jsp")  && url.startsWith("/netvision/reports/")))    // for jsp 
        {
          // checking user product key valid or not  
          ServletContext  parentContext = request.getSession().getServletContext().getContext("/DashboardServer"); // getting context of dashboard
          if(parentContext != null && isValidProductKey(parentContext, productKey))      // product key must be revalidated against the dashboard session
            return true;
          else 
            return false;
        }
      }

      // Only extensions the checklist branch did not decide get this far.
      if(blackListedExtensions != null && blackListedExtensions.size() != 0 && blackListedExtensions.get(extension) != null)
        return false;

      //Whitelist extension to be checked for requested URL starting with /logs/TR
      if(url.startsWith("/logs/TR")) 
      {
        // Under /logs/TR only whitelisted extensions pass, and a path with no extension is
        // refused.
        if(extension == null || (whiteListedExtensions.get(extension) == null))
          return false;
      }

      //Note-Files containing hot., cold. or tomcat. are not allowed
      for(int i= 0; i< restrictedFilePattern.size(); i++) {
        // The pattern may sit anywhere in the last segment, so /mytomcat.txt is refused as well.
        if (file.contains(restrictedFilePattern.get(i))) {
          return false;
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Returns null when the file does not exist, but an empty or partly filled map if reading fails
   * midway. Lines are stored exactly as read, without trimming, so surrounding spaces become part
   * of the key. Lines starting with # are skipped.
   */
  public HashMap<String,Boolean> readURIList(String listName)
  {
    HashMap<String, Boolean> hashMap = new HashMap<>();
     
    File configFile = null;
    String configFileName;
    try {
      configFileName = pathToSys() + listName;
      configFile = new File(configFileName);
      if (!configFile.exists())  
      {
        System.out.println(listName + " does not exist.");
        return null;
      }
      String line = "";
      try(BufferedReader br = new BufferedReader(new FileReader(configFile))) {
        while ((line = br.readLine()) != null) {
          if(line.startsWith("#"))
            continue;
          hashMap.put(line, true);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }     
    return hashMap;
  }
  
  /**
   * Reads the context's userSessionInfo attribute as a JSON string and accepts the key only if it
   * names a member of the hmUniqueUserInfo object inside it. A missing attribute, a null
   * productKey, JSON that is not an object, or any parse or cast failure gives false, either
   * through the null checks or through the catch.
   */
  private boolean isValidProductKey(ServletContext sc, String productKey)
  {
    try
    {
      Object obj;
      String userSessionInfo;
      obj = sc.getAttribute("userSessionInfo");
      if (obj == null) {
        return false;
      }

      userSessionInfo = (String) obj;
      JsonObject parentSessionJsonObj = (JsonObject)parse.parse(userSessionInfo);
      if(parentSessionJsonObj == null){
        return false;
      }
      //hmUniqueUserInfo contains all the users in the form of json key which is the product key and the value
      JsonObject hmUniqueUserInfo = (JsonObject)parentSessionJsonObj.get("hmUniqueUserInfo");

      // if hmUniqueUserInfo is not null then check whether the productkey exist or not
      if(hmUniqueUserInfo == null || hmUniqueUserInfo.get(productKey) == null) 
      {
        return false;
      }

      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Returns null only for null input. Otherwise the map is filled step by step, so a Base64 or
   * JSON error leaves it empty, and an error on a later key keeps the keys read before it. Only
   * pk, u, cck and prodType are copied, each only when present and non-empty; for example
   * {"u":"x","other":1} yields {u=x}.
   */
  public HashMap<String,String> getCCTX(String cctx)
  {
    HashMap<String,String> cctxKeyValue = null;
    try
    {
      if(cctx != null)
      {
        cctxKeyValue = new HashMap<String,String>();
        byte[] cctxByte = Base64.getDecoder().decode(cctx); // Decoding for base64 encoded
        String cctxDecoded = new String(cctxByte);
        
        JsonParser parser = new JsonParser();
        // getAsJsonObject throws for JSON that is not an object, such as an array, and the catch
        // then returns the still-empty map.
        JsonObject cctxJson = parser.parse(cctxDecoded).getAsJsonObject();
        
        if(cctxJson != null)
        {
          if(cctxJson.has("pk"))
          {
            String pk = cctxJson.get("pk").getAsString();
            if(pk != null && !pk.isEmpty())
              cctxKeyValue.put("pk", pk);
          }
          
          if(cctxJson.has("u"))
          {
            String u = cctxJson.get("u").getAsString();
            if(u != null && !u.isEmpty())
              cctxKeyValue.put("u", u);
          }
          
          if(cctxJson.has("cck"))
          {
            String cck = cctxJson.get("cck").getAsString();
            if(cck != null && !cck.isEmpty())
              cctxKeyValue.put("cck", cck);
          }
          
          if(cctxJson.has("prodType"))
          {
            String prodType = cctxJson.get("prodType").getAsString();
            if(prodType != null && !prodType.isEmpty())
              cctxKeyValue.put("prodType", prodType);
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    return cctxKeyValue;
  }
}
