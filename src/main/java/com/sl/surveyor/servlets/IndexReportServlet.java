/*
 * Entry point for published report links. A user holding PUBLISHER_ADMIN or PUBLISHER_REPORTS has
 * the login logged and is redirected to the requested "path" when sanitizePublishedReportPath
 * accepts it, or is sent to the archive error page otherwise. Any other request, including one
 * with no principal, has its session invalidated and is forwarded to the same error page.
 * Overriding service handles every HTTP method the same way.
 */
package com.sl.surveyor.servlets;

import com.sl.security.Roles;
import com.sl.security.SurveyorUserPrincipal;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.ui.ZKUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IndexReportServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        HttpServletRequest httpRequest = req;
        Roles roles = Roles.getInstance();
        SurveyorUserPrincipal userP = (SurveyorUserPrincipal) httpRequest.getUserPrincipal();
        String path = httpRequest.getParameter("path");
        if (userP != null
                && (roles.hasPriviledge(userP.getRoles(), UserPrivileges.Privilege.PUBLISHER_ADMIN)
                        || roles.hasPriviledge(userP.getRoles(), UserPrivileges.Privilege.PUBLISHER_REPORTS)))
        {
            ZKUtils.logUserAction(userP.getName(), "login for report", "Login to Report");
            String redirectPath = sanitizePublishedReportPath(req.getContextPath(), path);
            if (redirectPath == null)
            {
                req.getRequestDispatcher("/archiveReportError.html").forward(httpRequest, resp);
            }
            else
            {
                resp.sendRedirect(resp.encodeRedirectURL(redirectPath));
            }
            return;
        }
        else
        {
            // getSession() creates a session if none exists, so there is always a session to
            // invalidate.
            httpRequest.getSession().invalidate();
            req.getRequestDispatcher("/archiveReportError.html").forward(httpRequest, resp);
            return;
        }
    }

    /**
     * Returns the path unchanged only when it begins with the context path plus "/reports/" and
     * does not begin with "//". Otherwise it returns null. For example, with context "/surveyor",
     * "/surveyor/reports/a.html" passes and "/other/a.html" gives null. With an empty context,
     * "//reports/x" is refused by the second check.
     */
    static String sanitizePublishedReportPath(String contextPath, String path)
    {
        if (path == null || path.length() == 0)
        {
            return null;
        }

        String appContext = contextPath == null ? "" : contextPath;
        String reportPrefix = appContext + "/reports/";
        if (!path.startsWith(reportPrefix) || path.startsWith("//"))
        {
            return null;
        }

        return path;
    }
}
