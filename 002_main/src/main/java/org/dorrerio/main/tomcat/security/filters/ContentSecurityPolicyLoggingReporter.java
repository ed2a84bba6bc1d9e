/*
 * Receives POSTed CSP violation reports and writes each request body to the log at WARNING level.
 * Body lines are joined without separators, and a read failure logs an error message instead of
 * the body. The servlet writes nothing to the response itself.
 */
package org.dorrerio.main.tomcat.security.filters;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentSecurityPolicyLoggingReporter extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ContentSecurityPolicyLoggingReporter.class.getName());

	@Override
	protected void doPost(
			final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse) throws ServletException, IOException {
		logger.warning(getString(httpServletRequest.getReader()));
	}
	
	/**
	 * Line breaks are dropped, so a body "{\n}" is logged as "{}"; any exception while reading is
	 * caught and turned into the returned text.
	 */
	private String getString(final BufferedReader reader) {
		try {
			String line = null;  
			String result = "";
			while ((line = reader.readLine()) != null) {  
				result = result + line;
			}
			return result;
	    } catch (Exception e) {
	      return "Error on reading request data for CSP Filter = " + e.getMessage();
	    }
	}

}
