/*
 * Servlet filter that, when the publisher archived-report login setting is on, lets a request
 * reach a report only for a logged-in user holding the PUBLISHER_ADMIN or PUBLISHER_REPORTS
 * privilege. A logged-in user without either privilege has the session invalidated and is
 * forwarded to /archiveReportError.html. An anonymous request passes only for a favicon.ico path
 * or the exact report navigator entry page. Any other anonymous request is redirected to
 * /index_report.jsp, with the original URI and query encoded in the path parameter. With the
 * setting off, every request passes unchanged, and IO and servlet exceptions are logged as
 * warnings rather than rethrown.
 */
package com.sl.surveyor.publisher.servlets;

import com.sl.security.Roles;
import com.sl.security.SurveyorUserPrincipal;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ArchiveReportFilter implements Filter {
    private static final Logger logger = Logger.getLogger(ArchiveReportFilter.class);
    private static final String REPORT_NAVIGATOR_ENTRY_PATH = "/reports/index.zul";
    private FilterConfig filterConfig;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        try {
            if (App.getConfig().getPublisherArchivedReportLogin()) {
            
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                SurveyorUserPrincipal userP = (SurveyorUserPrincipal) httpRequest.getUserPrincipal();
           
                // if the user is logged in, check the access and either forward in 
                // valid request or forward to error page
                if (userP != null) {
                    Roles roles = Roles.getInstance();
                    if (roles.hasPriviledge(userP.getRoles(), UserPrivileges.Privilege.PUBLISHER_ADMIN) ||
                        roles.hasPriviledge(userP.getRoles(), UserPrivileges.Privilege.PUBLISHER_REPORTS)) {
                        // Valid user requesting report, proceed w/o intervention
                        chain.doFilter(request, response);
                    } else {
                        // Invalid user, end the session and forward to error page
                        httpRequest.getSession().invalidate();
                        // The session is invalidated before the forward, so the rejected login
                        // does not carry over into later requests.
                        httpRequest.getRequestDispatcher("/archiveReportError.html").forward(httpRequest, response);
                    }
                } else { // user not logged in
                    // getRequestURI includes the context path and excludes the query string, which
                    // is why the entry-page check prepends the context path and the redirect adds
                    // the query back.
                    String path = httpRequest.getRequestURI();
                    // pass through some stuff that should be safe
                    if (path.endsWith("favicon.ico") || isReportNavigatorEntryPath(httpRequest.getContextPath(), path)) {
                        chain.doFilter(request, response);
                    } else { // otherwise send to the report login page, with redirect to the requested page
                        HttpServletResponse httpResponse = (HttpServletResponse) response;
                        String redirectPath = buildLoginRedirectPath(httpRequest.getContextPath(), httpRequest.getRequestURI(),
                                httpRequest.getQueryString());
                        // encodeRedirectURL may add the session id to the URL when the client is
                        // not using cookies.
                        httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirectPath));
                    }
                }
            } else {
                chain.doFilter(request, response);
            }
        } catch (IOException e) {
            logger.warn("", e);
        } catch (ServletException e) {
            logger.warn("", e);
        }
    }


    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void destroy() {
        this.filterConfig = null;
    }

    /**
     * Exact string match against the context path plus /reports/index.zul; a null context path
     * counts as the root. With context /app, only /app/reports/index.zul matches.
     */
    static boolean isReportNavigatorEntryPath(String contextPath, String requestUri) {
        String appContext = contextPath == null ? "" : contextPath;
        return (appContext + REPORT_NAVIGATOR_ENTRY_PATH).equals(requestUri);
    }

    /**
     * Rebuilds the requested address and URL-encodes it as one parameter value, so its own ? and &
     * cannot split the login URL's query. For context /app, URI /app/reports/a.html and query x=1,
     * the result is /app/index_report.jsp?path=%2Fapp%2Freports%2Fa.html%3Fx%3D1. An empty or null
     * query adds no ?.
     */
    static String buildLoginRedirectPath(String contextPath, String requestUri, String queryString) {
        String reportPath = requestUri == null ? "" : requestUri;
        if (queryString != null && queryString.length() > 0) {
            reportPath = reportPath + "?" + queryString;
        }
        String appContext = contextPath == null ? "" : contextPath;
        try {
            return appContext + "/index_report.jsp?path=" + URLEncoder.encode(reportPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset that every Java platform must support, so this branch is not
            // expected to run.
            throw new IllegalStateException("UTF-8 encoding unavailable", e);
        }
    }
}
