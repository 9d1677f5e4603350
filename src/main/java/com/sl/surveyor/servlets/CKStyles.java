/*
 * Produces the editor's style list script from CSS class rules. Classes are collected from
 * style.css (when the config enables it) and from user.css (when that file exists). They are
 * rendered through the Velocity template ckstyles.js.template in the app home directory. The
 * result is cached in a static field shared by every instance until clearOutputString resets it.
 * Both methods synchronize on the class, so a reset cannot interleave with a rebuild.
 */
package com.sl.surveyor.servlets;

import com.sl.surveyor.App;
import com.sl.surveyor.utils.CSSUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.WordUtils;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleRule;

public class CKStyles extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static String outputString = null;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        PrintWriter writer = resp.getWriter();
        writer.write(getOutputString());
        writer.flush();
    }

    public static synchronized void clearOutputString()
    {
        outputString = null;
    }

    private static synchronized String getOutputString() throws IOException
    {
        if (outputString == null)
        {
            // TreeMap keeps the entries ordered by display name in the generated script.
            Map<String, String> styleMap = new TreeMap<>();
            if (App.getConfig().getViewApplyStyleCSS())
            {
                styleMap = buildStyleMap(new File(App.getWebRoot(), "style.css"));
            }
            File userCSSFile = new File(App.getWebRoot(), "user.css");
            if (userCSSFile.exists())
            {
                // user.css is merged last, so its entries replace style.css entries that have the
                // same display name.
                styleMap.putAll(buildStyleMap(userCSSFile));
            }

            VelocityContext context = new VelocityContext();
            context.put("styles", styleMap);
            StringWriter writer = new StringWriter();
            App.getAppVelocityEngine().evaluate(context, writer, "ckstyles template",
                    new FileReader(new File(App.getAppHome(), "ckstyles.js.template")));
            outputString = writer.toString();
        }
        return outputString;
    }

    /**
     * Keeps only rules whose whole selector is a single "*.name" with no pseudo-class. The key is
     * a display name and the value is the class. For example, "*.big-title" maps "Big Title" to
     * "big-title", while "*.x:hover" and "div *.x" are skipped.
     */
    private static Map<String, String> buildStyleMap(File cssFile) throws IOException
    {
        Map<String, String> styleMap = new TreeMap<>();

        CSSRuleList cssRules = CSSUtils.parse(new FileReader(cssFile)).getCssRules();

        for (int i = 0; i < cssRules.getLength(); i++)
        {
            CSSRule rule = cssRules.item(i);
            if (rule instanceof CSSStyleRule)
            {
                String[] selectors = ((CSSStyleRule) rule).getSelectorText().trim().split(" ");
                if (selectors.length == 1 && selectors[0].startsWith("*.") && selectors[0].indexOf(':') == -1)
                {
                    String cssClass = selectors[0].substring(2);
                    styleMap.put(WordUtils.capitalize(cssClass.replace('-', ' ')), cssClass);
                }
            }
        }
        return styleMap;

    }
}
