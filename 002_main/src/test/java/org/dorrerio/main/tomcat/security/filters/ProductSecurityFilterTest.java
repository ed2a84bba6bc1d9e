/*
 * Unit-tests ProductSecurityFilter with a temp work dir and proxy servlet objects: config.ini
 * turns security mode on, and init runs with a context that answers null to every call. doFilter
 * must then refuse a request to /page with 401, whether or not a product key is given.
 */
package org.dorrerio.main.tomcat.security.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductSecurityFilterTest {

  @TempDir
  Path work;

  /**
   * Builds a dynamic proxy of an interface whose calls all go to the handler, so only the methods
   * a test cares about need answers.
   */
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  @Test
  void securityModeHoldsWithoutBypassFileAndAKeyThatCannotBeCheckedIsRefused() throws Exception {
    // security mode on, no BypassURLs.json, and no /DashboardServer context to ask
    Files.write(Files.createDirectories(work.resolve("webapps/sys")).resolve("config.ini"), "securityEnableMode=1\n".getBytes());
    // NS_WDIR points at the temp dir only while init runs and is restored even if init throws; the
    // requests below run after it is restored.
    String oldWorkDir = System.getProperty("NS_WDIR");
    System.setProperty("NS_WDIR", work.toString());
    ProductSecurityFilter filter = new ProductSecurityFilter();
    try {
      // Every context call returns null, so no /DashboardServer context can be found to check a
      // key.
      ServletContext context = proxy(ServletContext.class, (p, method, args) -> null);
      filter.init(new FilterConfig() {
        public String getFilterName() { return "product"; }
        public ServletContext getServletContext() { return context; }
        public String getInitParameter(String name) { return null; }
        public Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
      });
    } finally {
      if (oldWorkDir == null)
        System.clearProperty("NS_WDIR");
      else
        System.setProperty("NS_WDIR", oldWorkDir);
    }

    // A missing key and a key that cannot be checked must both get 401.
    for (String productKey : new String[] {null, "K1"}) {
      HttpServletRequest request = proxy(HttpServletRequest.class, (p, method, args) -> {
        switch (method.getName()) {
          case "getRequestURI": case "getServletPath": return "/page";
          case "getParameter": return productKey;
          default: return null;
        }
      });
      List<Object> errors = new ArrayList<>();
      HttpServletResponse response = proxy(HttpServletResponse.class, (p, method, args) -> {
        if (method.getName().equals("sendError"))
          errors.add(args[0]);
        return null;
      });
      // The chain adds a marker, so a request that is passed on shows up in the list and fails the
      // check next to the error codes.
      filter.doFilter(request, response, (req, res) -> errors.add("passed on"));
      assertEquals(Collections.singletonList(401), errors, "productKey " + productKey);
    }
  }
}
