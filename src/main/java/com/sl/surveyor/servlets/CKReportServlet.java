/*
 * Serves admin/ckreport.js from the web root as a filled template. The host name comes from the
 * URL of the current request, while protocol and port come from configuration. The request's "dir"
 * parameter is also inserted after JavaScript escaping. The template is reloaded on each GET.
 */
package com.sl.surveyor.servlets;

import com.sl.surveyor.App;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CKReportServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(CKReportServlet.class);

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            // The request URL is parsed only to extract its host, so the rendered script targets
            // the host the browser actually used.
            URL url = new URL(req.getRequestURL().toString());
            PrintWriter writer = resp.getWriter();
            writer.write(getOutputString(url.getHost(), req.getParameter("dir")));
            writer.flush();
        }
        catch (MalformedURLException e)
        {
            logger.error("", e);
        }
    }

    private String getOutputString(String hostName, String dir) throws IOException
    {
        File templateFile = new File(App.getWebRoot(), "admin/ckreport.js");
        String template = FileUtils.loadFromFile(templateFile);
        Map<String, Object> props = new HashMap<>();
        Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();
        props.put("protocol", protocolAndPort.getFirst());
        props.put("hostName", hostName);
        props.put("port", protocolAndPort.getSecond());
        // escapeJavaScript escapes quotes, backslashes and control characters, so the value is
        // inserted into the script as string text. A missing parameter is passed through as null.
        props.put("dir", StringEscapeUtils.escapeJavaScript(dir));
        return StringUtils.applyTemplate(template, null, props, false);
    }
}
