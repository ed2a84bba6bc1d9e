/*
 * Starts one embedded Tomcat for the whole class with the real webapp, a default servlet behind
 * its filters, a failing servlet and an empty /DashboardServer context whose userSessionInfo
 * attribute logs in product key K1. It then sends real HTTP requests and checks status codes,
 * headers, page bodies, the audit log file and logged CSP reports. All tests share the server and
 * its single request thread, so any state a request leaves on its thread shows up in the next
 * request.
 */
package org.dorrerio.main.auditlogging.servlet.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.dorrerio.main.auditlogging.dto.AuditLogInfoDTO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the webapp's own web.xml and the shipped settings (NS_WDIR, set by the build) in Tomcat 9. */
class WebappFiltersTest {

  /**
   * Shared by all tests: started once before them and stopped after them; port is the free port
   * Tomcat picked, read once it has started.
   */
  private static Tomcat tomcat;
  private static int port;

  /**
   * One response: its status, its body as trimmed UTF-8 text, and the connection, so tests can
   * read the response headers.
   */
  static class Reply {
    int status;
    String body;
    HttpURLConnection connection;
  }

  @BeforeAll
  static void start() throws Exception {
    // The temp dir is Tomcat's base dir and also the document base of the dashboard context.
    File base = Files.createTempDirectory("tomcat").toFile();
    tomcat = new Tomcat();
    tomcat.setBaseDir(base.getPath());
    // Port 0 asks for any free port; the real one is read after start.
    tomcat.setPort(0);
    // one request thread, so that what a request leaves on its thread shows in the next one
    tomcat.getConnector().setProperty("maxThreads", "1");
    // the default servlet alone (this test has no JSP engine) answers what passes the filters
    tomcat.setAddDefaultWebXmlToWebapp(false);
    // The path is relative to the working directory, so the tests must run from the module folder.
    Context webapp = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
    Tomcat.addServlet(webapp, "default", "org.apache.catalina.servlets.DefaultServlet");
    webapp.addServletMappingDecoded("/", "default");
    // a page that records an audit entry and then fails
    Tomcat.addServlet(webapp, "failing", new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Replaces whatever list the thread holds with one stale entry before failing, so the test
        // can see whether a later request writes that entry.
        AuditLogInfoDTO.threadLocalLog.set(new ArrayList<>(Arrays.asList(new AuditLogInfoDTO("stale", "K1", "m", "f", ""))));
        throw new ServletException("page failed");
      }
    });
    webapp.addServletMappingDecoded("/failing", "failing");
    Context dashboard = tomcat.addContext("/DashboardServer", base.getPath());
    tomcat.start();
    // K1 is the only logged-in key, for user alice; NOBODY or a missing key finds no entry.
    dashboard.getServletContext().setAttribute("userSessionInfo",
        "{\"hmUniqueUserInfo\": {\"K1\": {\"user\": \"alice\"}}}");
    port = tomcat.getConnector().getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  private static Reply send(String method, String path, String body, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setRequestMethod(method);
    // This is the default Host header; a Host given in the extra headers replaces it, since
    // setRequestProperty overwrites a value already set for that name.
    c.setRequestProperty("Host", "localhost:8080");
    // Extra headers come as name,value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2)
      c.setRequestProperty(headers[i], headers[i + 1]);
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    Reply reply = new Reply();
    reply.connection = c;
    reply.status = c.getResponseCode();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // From status 400 on, getInputStream throws, so the error stream is read instead, and that
    // stream can be null when there is no body.
    try (InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream()) {
      if (in != null) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
          bytes.write(buffer, 0, n);
      }
    }
    // Trimmed so the line break that println adds does not matter; an empty body gives an empty
    // string.
    reply.body = bytes.toString("UTF-8").trim();
    return reply;
  }

  private static int status(String path) throws Exception {
    return send("GET", path, null).status;
  }

  private static String base64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void responsesCarryExpectCtAndHardenedSessionCookies() throws Exception {
    // Two JSESSIONID cookies arrive in one header: each must come back once as its own Set-Cookie
    // with the three flags, and sorting makes their order irrelevant.
    Reply reply = send("GET", "/example", null, "Cookie", "JSESSIONID=a; other=x; JSESSIONID=b");
    assertEquals(200, reply.status);
    assertEquals("max-age=0", reply.connection.getHeaderField("Expect-CT"));
    List<String> cookies = new ArrayList<>(reply.connection.getHeaderFields().get("Set-Cookie"));
    cookies.sort(null);
    assertEquals(Arrays.asList("JSESSIONID=a;HttpOnly;Secure;SameSite=None", "JSESSIONID=b;HttpOnly;Secure;SameSite=None"),
        cookies);
    // refused requests carry it too
    assertEquals("max-age=0", send("GET", "/a.bak", null).connection.getHeaderField("Expect-CT"));
  }

  @Test
  void requestForAnotherHostIsNotPassedOn() throws Exception {
    Reply reply = send("GET", "/example", null, "Host", "evil.example:8080");
    assertEquals(400, reply.status);
    // A request refused for its Host gets no Expect-CT, unlike a request refused by the URL rules.
    assertNull(reply.connection.getHeaderField("Expect-CT"));
    // a part of a valid host is another host
    assertEquals(400, send("GET", "/example", null, "Host", "host:8080").status);
  }

  @Test
  void aFailingPageAnswers500AndLeavesNothingOnItsThread() throws Exception {
    // NS_WDIR is a system property the build sets; comparing the file's length before and after
    // shows whether anything was written.
    File auditLog = new File(System.getProperty("NS_WDIR"), ".productLogs/.auditLogs/.auditLog");
    long before = auditLog.length();
    assertEquals(500, send("GET", "/failing?productKey=K1", null, "nodename", "n1").status);
    // With one request thread, this request reuses the failed request's thread; a body of null
    // means no header data was left on it.
    assertEquals("null", send("GET", "/example", null).body);
    assertEquals(before, auditLog.length());          // the failed page's entry is not logged by the next request
  }

  @Test
  void urlRulesFromTheListsAnswer403() throws Exception {
    assertEquals(404, status("/logs/tomcat.log"));     // whitelist.url comes before every other rule
    assertEquals(403, status("/admin/console"));       // blacklist.url
    assertEquals(403, status("/admin/consol%65"));     // rules match the decoded path, without path parameters
    assertEquals(403, status("/backup.bak"));          // blacklist.ext
    assertEquals(403, status("/backup.bak;x=1"));
    assertEquals(403, status("/files/tomcat.conf"));   // restricted file names
    assertEquals(403, status("/files/hot.data"));
    assertEquals(403, status("/logs/TR/run.txt"));     // only whitelist.ext under /logs/TR
    assertEquals(404, status("/logs/TR/run.json"));
  }

  @Test
  void checkedFilesNeedALoggedInProductKey() throws Exception {
    assertEquals(403, status("/report.pdf"));
    assertEquals(403, status("/report.pdf?productKey=NOBODY"));
    // 404 rather than 403 means the filters let the request through and the default servlet found
    // no file.
    assertEquals(404, status("/report.pdf?productKey=K1"));
    assertEquals(403, status("/logs/TR/index.html?productKey=NOBODY"));
    assertEquals(404, status("/logs/TR/index.html?productKey=K1"));
    assertEquals(403, status("/netvision/reports/summary.jsp"));
    assertEquals(404, status("/netvision/reports/summary.jsp?productKey=K1"));
  }

  @Test
  void contextHeadersReachThePageAndAreClearedAfterIt() throws Exception {
    Reply reply = send("GET", "/example", null,
        "tr", base64("{\"tr\":7}"), "nodename", "n1", "unitmask", "3", "requestId", "r-9", "baseUrl", "http://b",
        "nodeinfo", base64("[{\"nodeName\":\"a\",\"baseUrl\":\"http://a\"}]"),
        "cctx", base64("{\"pk\":\"K1\",\"u\":\"alice\",\"cck\":\"c1\",\"prodType\":\"p1\",\"other\":\"x\"}"));
    // Header values are Base64 text of JSON; cctx keeps only the four known keys, and since their
    // order is not fixed they are checked one by one.
    assertTrue(reply.body.startsWith("HTTPHeaderData [tr=7, unitMask=3, nodeName=n1, requestId=r-9, baseUrl=http://b, "
        + "nodeinfo=[NodeInfo [nodeName=a, baseUrl=http://a]], cctx={"), reply.body);
    for (String entry : new String[] {"pk=K1", "u=alice", "cck=c1", "prodType=p1"})
      assertTrue(reply.body.contains(entry), reply.body);
    assertTrue(!reply.body.contains("other"), reply.body);

    // A request without context headers prints null, so nothing from the previous request stayed
    // on the thread.
    assertEquals("null", send("GET", "/example", null).body);
    // a tr header that is not Base64 is dropped, and the request goes on
    reply = send("GET", "/example", null, "tr", "not base64!", "nodename", "n1");
    assertEquals(200, reply.status);
    // The body is null, not a partial result, even though nodename was sent.
    assertEquals("null", reply.body);
  }

  @Test
  void auditLogEntriesOfTheRequestAreWrittenWithTheirResponseTime() throws Exception {
    File auditLog = new File(System.getProperty("NS_WDIR"), ".productLogs/.auditLogs/.auditLog");
    long before = auditLog.length();
    // getParameter decodes %20 to a space, but the log line holds it as +; fields are joined by |,
    // and the last field is a number, the response time, followed by a line break.
    assertEquals(200, status("/example?user=alice&productKey=K1&feature=login&comments=hello%20world"));
    String added = new String(Files.readAllBytes(auditLog.toPath()), StandardCharsets.UTF_8).substring((int) before);
    assertTrue(added.matches("alice\\|K1\\|example\\|login\\|hello\\+world\\|\\d+\\R"), added);
  }

  @Test
  void productUrlsNeedALoggedInProductKey() throws Exception {
    // Product pages answer 401 without a logged-in key, where checked files answer 403.
    assertEquals(401, status("/example/page"));
    assertEquals(401, status("/example/page?productKey=NOBODY"));
    assertEquals(200, status("/example/page?productKey=K1"));
    assertEquals(401, status("/example/v1.2/page"));   // a dot outside the last path element is no file extension
    assertEquals(200, status("/example"));             // BypassURLs.json
    assertEquals(404, status("/img/logo.png"));        // static
  }

  @Test
  void contentSecurityPolicyComesFromWebXml() throws Exception {
    // The exact header text set by the web.xml init-params, directive order included.
    assertEquals("default-src 'self'; script-src 'self' 'unsafe-inline'; report-uri /cspReport",
        send("GET", "/example", null).connection.getHeaderField("Content-Security-Policy"));
  }

  @Test
  void cspViolationReportIsLoggedAsWarning() throws Exception {
    List<LogRecord> records = new ArrayList<>();
    Handler handler = new Handler() {
      @Override public void publish(LogRecord record) { records.add(record); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    // The reporter's logger is looked up by name; the handler is removed in finally so it does not
    // stay attached and collect records from other tests.
    Logger logger = Logger.getLogger("org.dorrerio.main.tomcat.security.filters.ContentSecurityPolicyLoggingReporter");
    logger.addHandler(handler);
    try {
      String report = "{\"csp-report\":{\"blocked-uri\":\"http://evil.example/x.js\"}}";
      assertEquals(200, send("POST", "/cspReport", report, "Content-Type", "application/csp-report").status);
      assertEquals(1, records.size());
      assertEquals("WARNING", records.get(0).getLevel().getName());
      assertEquals(report, records.get(0).getMessage());
    } finally {
      logger.removeHandler(handler);
    }
  }
}
