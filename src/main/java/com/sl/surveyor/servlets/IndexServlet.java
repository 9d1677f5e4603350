/*
 * Chooses the landing page after login and redirects to it. Headless installs always go to the das
 * index. Otherwise the user's options are loaded, and users with report-publishing rights and the
 * "report-navigator" option go to their dashboard URL path or the report navigator. Users allowed
 * into the admin UI go to the admin index unless they have "end-user-desktop". Everyone else goes
 * to the dashboards index. Each branch logs the user action, and every target is prefixed with the
 * context path via buildAppRedirectPath.
 */
package com.sl.surveyor.servlets;

import com.sl.security.Roles;
import com.sl.security.SurveyorUserPrincipal;
import com.sl.security.UserPrivileges;
import com.sl.security.Users;
import com.sl.surveyor.App;
import com.sl.surveyor.ui.ZKUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IndexServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String pageStr;
        Roles roles = Roles.getInstance();
        SurveyorUserPrincipal prin = (SurveyorUserPrincipal) req.getUserPrincipal();
        if (App.isHeadless())
        {
            pageStr = buildAppRedirectPath(req.getContextPath(), "/das/index.zul");
            ZKUtils.logUserAction(prin.getName(), "login", "Login to Headless");
        }
        else
        {
            Map<String, String> userOptions = null;

                try
                {
                    // A null map or any exception becomes an empty map, so every option check
                    // below reads as absent instead of failing.
                    userOptions = Users.getInstance().getUserOptions(prin.getName(), prin.getMemberOfAttr());
                    if (userOptions == null)
                    {
                        userOptions = new HashMap<String, String>();
                    }
                }
                catch (Exception ex)
                {
                    userOptions = new HashMap<String, String>();
                    ex.printStackTrace();
                }

                // The navigator check comes before the admin check, so a user who qualifies for
                // both lands on the report navigator.
                if (roles.hasPriviledge(prin.getRoles(), UserPrivileges.Privilege.PUBLISHER_REPORTS)
                        && userOptions.containsKey("report-navigator"))
                {
                    String dashBoardUrlPath = ZKUtils.getDashboardURLPath(prin.getName());
                    // A stored dashboard path takes precedence. Without one, the per-user
                    // navigator query string is appended to the reports index path.
                    if (null != dashBoardUrlPath)
                    {
                        pageStr = buildAppRedirectPath(req.getContextPath(), dashBoardUrlPath);
                    }
                    else
                    {
                        String queryString = ZKUtils.getRptNavQueryStringByUser(prin.getName());
                        pageStr = buildAppRedirectPath(req.getContextPath(), "/reports/index.zul" + queryString);
                    }
                    ZKUtils.logUserAction(prin.getName(), "login", "Login to report navigator");
                }
                else if (ZKUtils.isAllowedAdminUI(prin.getRoles()) && !userOptions.containsKey("end-user-desktop"))
                {
                    pageStr = buildAppRedirectPath(req.getContextPath(), "/admin/index.zul");
                    ZKUtils.logUserAction(prin.getName(), "login", "Login to Admin page");
                }
                else
                {
                    pageStr = buildAppRedirectPath(req.getContextPath(), "/index.zul");
                    ZKUtils.logUserAction(prin.getName(), "login", "Login to dashboards");
                }
        }
        resp.sendRedirect(pageStr);
    }

    /**
     * Nulls become empty strings before concatenation. For example, ("/surveyor",
     * "/admin/index.zul") gives "/surveyor/admin/index.zul", and (null, "/index.zul") gives
     * "/index.zul".
     */
    static String buildAppRedirectPath(String contextPath, String appRelativePath)
    {
        String appContext = contextPath == null ? "" : contextPath;
        String relativePath = appRelativePath == null ? "" : appRelativePath;
        return appContext + relativePath;
    }

    private boolean contains(Collection<String> items, String s)
    {
        for (String item : items)
        {
            if (s.equalsIgnoreCase(item))
            {
                return true;
            }
        }
        return false;
    }
}
