/*
 * Unit-tests how ContentSecurityPolicyFilter builds its policy header from filter init-params
 * alone, without a container: a hand-made FilterConfig feeds the params, and a proxy response
 * records each addHeader call. The cases pin down the default policy, how sandbox is written,
 * which directives are kept, and how report-only and a whole given policy change the output.
 */
package org.dorrerio.main.tomcat.security.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class ContentSecurityPolicyFilterTest {

  /** Runs the filter once with these init-params and gives the headers it added. */
  private static Map<String, String> headers(String... params) throws Exception {
    Map<String, String> initParams = new HashMap<>();
    // Params come as name,value pairs; an odd count would index past the end.
    for (int i = 0; i < params.length; i += 2)
      initParams.put(params[i], params[i + 1]);
    ContentSecurityPolicyFilter filter = new ContentSecurityPolicyFilter();
    filter.init(new FilterConfig() {
      public String getFilterName() { return "csp"; }
      // The servlet context is null here, so init fails with an exception if it touches the
      // context.
      public ServletContext getServletContext() { return null; }
      public String getInitParameter(String name) { return initParams.get(name); }
      public Enumeration<String> getInitParameterNames() { return Collections.enumeration(initParams.keySet()); }
    });
    Map<String, String> added = new HashMap<>();
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
        HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
          // Only addHeader is recorded; setHeader or any other call returns null and is ignored,
          // and a repeated header name keeps only its last value.
          if (method.getName().equals("addHeader"))
            added.put((String) args[0], (String) args[1]);
          return null;
        });
    // The request is null and the chain does nothing, so the filter must add its header without
    // reading the request.
    filter.doFilter(null, response, (request, res) -> { });
    return added;
  }

  @Test
  void defaultSrcIsNoneWhenNotGiven() throws Exception {
    assertEquals("default-src 'none'", headers().get("Content-Security-Policy"));
  }

  @Test
  void sandboxAlonePlainOrWithItsValue() throws Exception {
    // style-src equals default-src and is left out, while sandbox given as true is written bare.
    assertEquals("default-src 'self'; img-src data:; sandbox",
        headers("default-src", "'self'", "img-src", "data:", "style-src", "'self'", "sandbox", "true")
            .get("Content-Security-Policy"));
    assertEquals("default-src 'none'; sandbox allow-forms",
        headers("sandbox", "allow-forms").get("Content-Security-Policy"));
  }

  @Test
  void frameAncestorsStaysWhenEqualToDefaultSrc() throws Exception {
    assertEquals("default-src 'self'; frame-ancestors 'self'",
        headers("default-src", "'self'", "frame-ancestors", "'self'").get("Content-Security-Policy"));
  }

  @Test
  void combinedValueWinsAndReportOnlyChangesTheHeader() throws Exception {
    Map<String, String> added = headers("report-only", "true", "default-src", "'self'",
        "Content-Security-Policy", "default-src https:; report-uri /r");
    // Only the report-only header is added, with the given policy text unchanged, and the separate
    // default-src param is ignored.
    assertEquals(Collections.singletonMap("Content-Security-Policy-Report-Only", "default-src https:; report-uri /r"),
        added);
  }
}
