/*
 * Handles every HTTP method through service: when both the user and feature parameters are present
 * it appends one entry to the per-thread audit list. It then always answers plain UTF-8 text with
 * the current header data, which prints as null when none is set on the thread.
 */
package org.dorrerio.main.example;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorrerio.main.auditlogging.dto.AuditLogInfoDTO;
import org.dorrerio.main.auditlogging.dto.HTTPHeaderInfo;

/**
 * Example page of a product webapp behind the filters: shows the request context
 * headers and records an audit log entry when a user and a feature are given.
 */
public class ExamplePageServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String user = request.getParameter("user");
    String feature = request.getParameter("feature");
    String comments = request.getParameter("comments");
    if (user != null && feature != null) {
      // The list may not exist yet on this thread, so it is created and stored once; any later
      // entry of the same request goes into the same list.
      ArrayList<AuditLogInfoDTO> logs = AuditLogInfoDTO.threadLocalLog.get();
      if (logs == null) {
        logs = new ArrayList<AuditLogInfoDTO>();
        AuditLogInfoDTO.threadLocalLog.set(logs);
      }
      // productKey may be null; a missing comment becomes an empty string.
      logs.add(new AuditLogInfoDTO(user, request.getParameter("productKey"), "example", feature,
          comments == null ? "" : comments));
    }
    response.setContentType("text/plain;charset=UTF-8");
    response.getWriter().println(HTTPHeaderInfo.getHeaderData());
  }
}
