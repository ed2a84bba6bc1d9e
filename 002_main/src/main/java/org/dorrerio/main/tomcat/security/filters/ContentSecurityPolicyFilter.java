/*
 * Adds a Content-Security-Policy header, or its report-only form, to every response before passing
 * the request on. init reads each directive once from the filter's init parameters into fields
 * that are only read afterwards. On each request doFilter uses a complete policy string, if one
 * was configured under the header's own name, and otherwise builds one from default-src and the
 * other configured directives.
 */
package org.dorrerio.main.tomcat.security.filters;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ContentSecurityPolicyFilter implements Filter {

	private static final Logger logger = Logger.getLogger(ContentSecurityPolicyFilter.class.getName());

	public static final String CONTENT_SECURITY_POLICY_HEADER = "Content-Security-Policy";

	public static final String CONTENT_SECURITY_POLICY_REPORT_ONLY_HEADER = "Content-Security-Policy-Report-Only";

	// Configuration parameter Names
	private static final String REPORT_ONLY = "report-only";

	// Standard Directives
	public static final String REPORT_URI = "report-uri";

	public static final String SANDBOX = "sandbox";

	public static final String DEFAULT_SRC = "default-src";

	public static final String IMG_SRC = "img-src";

	public static final String SCRIPT_SRC = "script-src";

	public static final String STYLE_SRC = "style-src";

	public static final String FONT_SRC = "font-src";

	public static final String CONNECT_SRC = "connect-src";

	public static final String OBJECT_SRC = "object-src";

	public static final String MEDIA_SRC = "media-src";

	public static final String FRAME_SRC = "frame-src";

	public static final String FRAME_ANCESTORS = "frame-ancestors";

	/**
	 * The single quotes belong to the value, as CSP keywords are written quoted in the header.
	 */
	public static final String KEYWORD_NONE = "'none'";

	public static final String KEYWORD_SELF = "'self'";


	/**
	 * True only when the "report-only" parameter is "true" in any letter case; it selects the
	 * header name, not the policy content.
	 */
	private boolean reportOnly;

	private String reportUri;

	private String sandbox;

	private String defaultSrc;

	private String imgSrc;

	private String scriptSrc;

	private String styleSrc;

	private String fontSrc;

	private String connectSrc;

	private String objectSrc;

	private String mediaSrc;

	private String frameSrc;

	private String frameAncestors;

	/**
	 * A non-empty value here replaces every per-directive setting; a whitespace-only value also
	 * counts, because doFilter checks only for null and empty.
	 */
	private String cspCombined;

	/**
	 * Constructor
	 */
	public ContentSecurityPolicyFilter() {
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		// Nothing to do here, as there are no resources to release
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) {
		// A missing parameter or any value other than "true" gives the enforcing header.
		this.reportOnly = getParameterBooleanValue(fConfig, ContentSecurityPolicyFilter.REPORT_ONLY);
		this.reportUri = getParameterValue(fConfig, REPORT_URI);

		// In case of sandbox, if Only enable then add only sandbox keyword. Example
		// sandbox (Not value mentioned in sandbox) else add value will added sandbox
		// with value . Exmaple sandbox <value>
		this.sandbox = getParameterValue(fConfig, SANDBOX);

		// Because default-src is required, it always gets a value
		this.defaultSrc = getParameterValue(fConfig, DEFAULT_SRC, KEYWORD_NONE);

		// These directives stay null when not configured; the builder later skips null and blank
		// values, so an unset directive never appears in the header.
		this.imgSrc = getParameterValue(fConfig, IMG_SRC);
		this.scriptSrc = getParameterValue(fConfig, SCRIPT_SRC);
		this.styleSrc = getParameterValue(fConfig, STYLE_SRC);
		this.fontSrc = getParameterValue(fConfig, FONT_SRC);
		this.connectSrc = getParameterValue(fConfig, CONNECT_SRC);
		this.objectSrc = getParameterValue(fConfig, OBJECT_SRC);
		this.mediaSrc = getParameterValue(fConfig, MEDIA_SRC);
		this.frameSrc = getParameterValue(fConfig, FRAME_SRC);
		this.frameAncestors = getParameterValue(fConfig, FRAME_ANCESTORS);
		
		//In case of CSP Combined, all the entries are included in CSP.
		this.cspCombined = getParameterValue(fConfig, CONTENT_SECURITY_POLICY_HEADER);
	}

	/**
	 * A null, empty or whitespace-only value falls back, so default-src set to "  " becomes
	 * 'none'.
	 */
	private String getParameterValue(FilterConfig filterConfig, String parameterName, String defaultValue) {
		String directiveValue = filterConfig.getInitParameter(parameterName);
		if (isBlank(directiveValue))
			directiveValue = defaultValue;
		return directiveValue;
	}

	/**
	 * Returns the raw value, which may be null or blank; blank handling is left to the builder
	 * methods.
	 */
	private String getParameterValue(FilterConfig filterConfig, String parameterName) {
		return filterConfig.getInitParameter(parameterName);
	}

	private boolean getParameterBooleanValue(FilterConfig filterConfig, String parameterName) {
		return "true".equalsIgnoreCase(filterConfig.getInitParameter(parameterName));
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Both header names carry the same policy text; only the name tells the browser whether to
		// enforce or just report.
		String headerName = this.reportOnly ?
				ContentSecurityPolicyFilter.CONTENT_SECURITY_POLICY_REPORT_ONLY_HEADER :
				ContentSecurityPolicyFilter.CONTENT_SECURITY_POLICY_HEADER;
                String headerValue = null;

                //If CSP is combined then use only CSP header else use headers that were given.
                if (cspCombined != null && !cspCombined.isEmpty())
                   headerValue = cspCombined;
                 else
                   headerValue = getContentSecurityPolicy();
                // Logged only when FINE is enabled for this logger.
                logger.logp(Level.FINE, ContentSecurityPolicyFilter.class.getName(), "doFilter", "Adding Header {0} = {1}", new Object[] {headerName, headerValue});
		// addHeader does not replace a header of the same name already on the response; a second
		// one is added alongside it.
		httpResponse.addHeader(headerName, headerValue);
		// pass the request along the filter chain
		chain.doFilter(request, response);

	}

	/**
	 * default-src always comes first, with the others in a fixed order and sandbox last. For
	 * example, with default-src 'self', img-src 'self' and script-src 'self' cdn, the result is
	 * "default-src 'self'; script-src 'self' cdn", because img-src equals default-src and is
	 * dropped.
	 */
	private String getContentSecurityPolicy() {
		StringBuilder builder = new StringBuilder(DEFAULT_SRC).append(" ").append(defaultSrc);
		addDirectiveToContentSecurityPolicy(builder, IMG_SRC, imgSrc);
		addDirectiveToContentSecurityPolicy(builder, SCRIPT_SRC, scriptSrc);
		addDirectiveToContentSecurityPolicy(builder, STYLE_SRC, styleSrc);
		addDirectiveToContentSecurityPolicy(builder, FONT_SRC, fontSrc);
		addDirectiveToContentSecurityPolicy(builder, CONNECT_SRC, connectSrc);
		addDirectiveToContentSecurityPolicy(builder, OBJECT_SRC, objectSrc);
		addDirectiveToContentSecurityPolicy(builder, MEDIA_SRC, mediaSrc);
		addDirectiveToContentSecurityPolicy(builder, FRAME_SRC, frameSrc);
		addDirectiveToContentSecurityPolicy(builder, FRAME_ANCESTORS, frameAncestors);
		addDirectiveToContentSecurityPolicy(builder, REPORT_URI, reportUri);
		addSandboxDirectiveToContentSecurityPolicy(builder, sandbox);
		return builder.toString();
	}

	/**
	 * A fetch directive equal to default-src adds nothing and is left out. The comparison is an
	 * exact string match, so "'self' " with a trailing space still differs from "'self'" and is
	 * kept.
	 */
	private void addDirectiveToContentSecurityPolicy(StringBuilder builder, String directiveName, String directiveValue) {
		// frame-ancestors and report-uri don't fall back to default-src, so they are kept even when equal to it
		if (!isBlank(directiveValue) && (!defaultSrc.equals(directiveValue) || FRAME_ANCESTORS.equals(directiveName) || REPORT_URI.equals(directiveName))) {
			builder.append("; ").append(directiveName).append(" ").append(directiveValue);
		}
	}

	/**
	 * A value of "true" in any case gives the bare "; sandbox" token; any other non-blank value is
	 * appended as flags, e.g. "allow-scripts" gives "; sandbox allow-scripts".
	 */
	private void addSandboxDirectiveToContentSecurityPolicy(StringBuilder builder, String sandboxValue) {
		if (!isBlank(sandboxValue)) {
			if ("true".equalsIgnoreCase(sandboxValue))
				builder.append("; ").append(SANDBOX);
			else
				builder.append("; ").append(SANDBOX).append(" ").append(sandboxValue);
		}
	}


	/**
	 * <p>Checks if a CharSequence is whitespace, empty ("") or null.</p>
	 *
	 * @param cs  the CharSequence to check, may be null
	 * @return {@code true} if the CharSequence is null, empty or whitespace
	 */
	public boolean isBlank(final CharSequence cs) {
		int strLen;
		// Null and empty return at once; otherwise one non-whitespace character, as judged by
		// Character.isWhitespace, makes the value non-blank.
		if (cs == null || (strLen = cs.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Lists every configured field, including the combined policy, whether or not it is used.
		return "ContentSecurityPolicyFilter [reportOnly=" + reportOnly +
				", reportUri=" + reportUri + ", sandbox=" + sandbox + ", defaultSrc=" + defaultSrc + ", imgSrc=" + imgSrc +
				", scriptSrc=" + scriptSrc + ", styleSrc=" + styleSrc + ", fontSrc=" + fontSrc + ", connectSrc=" + connectSrc +
				", objectSrc=" + objectSrc + ", mediaSrc=" + mediaSrc + ", frameSrc=" + frameSrc +
				", frameAncestors=" + frameAncestors +  ", cspCombined=" + cspCombined +"]";
	}

}
