/*
 * Serves admin/ckconfig.js from the web root as a filled template. The configured protocol, host
 * name and port are substituted through StringUtils.applyTemplate. The file is reloaded and
 * re-rendered on every GET, with nothing cached.
 */
package com.sl.surveyor.servlets;

import com.sl.surveyor.App;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CKConfigServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    /**
     * Any IOException from loading the template propagates before anything is written.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        PrintWriter writer = resp.getWriter();
        writer.write(getOutputString());
        writer.flush();
    }

    private String getOutputString() throws IOException
    {
        File templateFile = new File(App.getWebRoot(), "admin/ckconfig.js");
        String template = FileUtils.loadFromFile(templateFile);
        Map<String, Object> props = new HashMap<>();
        // Protocol and port come from one configured pair, so the two values always belong
        // together.
        Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();
        props.put("protocol", protocolAndPort.getFirst());
        props.put("hostName", App.getConfig().getHostName());
        props.put("port", protocolAndPort.getSecond());
        return StringUtils.applyTemplate(template, null, props, false);
    }
}
