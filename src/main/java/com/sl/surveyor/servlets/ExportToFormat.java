/*
 * Turns an Html object's head and body into export documents. PDF, Office and Excel output are
 * HTML pages rendered from inline Velocity templates. CSV output is extracted from the body's
 * tables with Jsoup. The Office and Excel methods first prefix image and chart links with the base
 * URL. Every HTML path then goes through getOutput, which trims the head, percent-encodes spaces
 * in image src paths and renders the template. These methods write back into the Html they are
 * given, so callers see the modified head and body afterwards.
 */
package com.sl.surveyor.servlets;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportToFormat
{

    private static final Logger logger = LoggerFactory.getLogger(ExportToFormat.class);

    private static final long serialVersionUID = 1L;

    /**
     * The PDF template sets a base href so that the relative style.css and user.css links resolve.
     * The Office template prefixes baseURL on each link instead, and the Excel template links no
     * stylesheets.
     */
    private static final String PDF_TEMPLATE = "<html>\n" + "  <head>\n" + "    <base href=\"${baseURL}\" />\n"
            + "    ${heading}\n" + "#if($showStyleCSS)\n"
            + "    <link rel=\"stylesheet\" href=\"style.css\" type=\"text/css\"></link>\n" + "#end\n"
            + "#if($showUserCSS)\n" + "    <link rel=\"stylesheet\" href=\"user.css\" type=\"text/css\"></link>\n"
            + "#end\n" + "  </head>\n" + "  <body>\n" + "    ${body}\n" + "  </body>\n" + "</html>";

    private static final String OFFICE_TEMPLATE = "<html>\n" + "  <head>\n" + "    ${heading}\n" + "#if($showStyleCSS)\n"
            + "    <link rel=\"stylesheet\" href=\"${baseURL}style.css\" type=\"text/css\"></link>\n" + "#end\n"
            + "#if($showUserCSS)\n" + "    <link rel=\"stylesheet\" href=\"${baseURL}user.css\" type=\"text/css\"></link>\n"
            + "#end\n" + "  </head>\n" + "  <body>\n" + "    ${body}\n" + "  </body>\n" + "</html>";

    private static final String EXCEL_TEMPLATE = "<html>\n" + "  <head>\n" + "    ${heading}\n" + "  </head>\n" + "  <body>\n"
            + "    ${body}\n" + "  </body>\n" + "</html>";

    public static StringReader getPDFOutputReader(Html content, String baseURLString) throws IOException
    {
        return getOutputReader(content, baseURLString, PDF_TEMPLATE);
    }

    public static StringReader getOutputReader(Html content, String baseURLString, String template) throws IOException
    {
        return new StringReader(getOutput(content, baseURLString, template).getText());
    }

    public static Text getOfficeOutput(Html content, String baseURLString) throws IOException
    {

        // Massage image links: add server name
        String bodyStr = content.getBodySection().replaceAll("images/", baseURLString + "images/");
        // Plain textual replacement: every occurrence of "images/" or "servlet/DisplayChart" in
        // the body gets the base URL prepended, not only those inside attributes.
        content.setBodySection(bodyStr.replaceAll("servlet/DisplayChart", baseURLString + "servlet/DisplayChart"));

        return getOutput(content, baseURLString, OFFICE_TEMPLATE);
    }

    public static Text getExcelOutput(Html content, String baseURLString) throws IOException
    {
        // Massage image links: add server name
        String bodyStr = content.getBodySection().replaceAll("images/", baseURLString + "images/");
        content.setBodySection(bodyStr.replaceAll("servlet/DisplayChart", baseURLString + "servlet/DisplayChart"));
        return getOutput(content, baseURLString, EXCEL_TEMPLATE);
    }

    /**
     * Each table emits its th cells comma-joined. It then emits each tr's td cells comma-joined,
     * followed by a line separator. A header row made only of th cells therefore contributes just
     * the line break. For example, a table with header A,B and one row 1,2 yields "A,B", newline,
     * "1,2", newline.
     */
    private static String generateCsvOutput(String content)
    {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        Document document = Jsoup.parse(content);
        Elements tables = document.getElementsByTag("table");
        if (tables.size() > 0)
        {
            for (Element table : tables)
            {
                Elements ths = table.getElementsByTag("th");
                sep = "";
                for (Element th : ths)
                {
                    sb.append(sep);
                    sb.append(cleanForCsv(th.text()));
                    sep = ",";
                }
                Elements trs = table.getElementsByTag("tr");
                for (Element tr : trs)
                {
                    Elements tds = tr.getElementsByTag("td");
                    sep = "";
                    for (Element td : tds)
                    {
                        sb.append(sep);
                        sb.append(cleanForCsv(td.text()));
                        sep = ",";
                    }
                    sb.append(StringUtils.lineSeparator());
                }
            }
        }
        else
        {
            String searchString = "Does not have data";
            int searchStringIndex = content.indexOf(searchString);
            // Without tables, the output is everything up to and including the "Does not have
            // data" phrase when it is found past position zero. For example, "Report X Does not
            // have data." gives "Report X Does not have data". Otherwise the output is the
            // unsupported-format notice.
            if (searchStringIndex <= 0)
            {
                sb.append("The CSV export only supports HTML tables");
            }
            else
            {
                int searchStringLen = searchString.length();
                String missingDataMessage = content.substring(0, searchStringIndex + searchStringLen);
                sb.append(missingDataMessage);
            }
        }
        return sb.toString();
    }

    /**
     * The Text is built from the Html, and its text is then replaced by the CSV.
     */
    public static Text getCsvOutput(Html content) throws IOException
    {
        String csvOutput = generateCsvOutput(content.getBodySection());
        Text output = new Text(content);
        output.setText(csvOutput);
        logger.trace(output.getText());
        return output;
    }

    public static Text getCsvOutput(String content) throws IOException
    {
        String csvOutput = generateCsvOutput(content);
        Text output = new Text("");
        output.setText(csvOutput);
        logger.trace(output.getText());
        return output;
    }

    /**
     * Removes non-ASCII characters before escapeCsv, which wraps values containing commas, quotes
     * or newlines in quotes and doubles the inner quotes. For example, Café, "Bar" becomes "Caf,
     * ""Bar""".
     */
    private static String cleanForCsv(String input)
    {
        // strip all non-ascii characters
        input = input.replaceAll("[^\\p{ASCII}]", "");
        input = StringEscapeUtils.escapeCsv(input);
        return input;
    }

    public static Text getOutput(Html content, String baseURLString, String template) throws IOException
    {
        String headingStr = content.getHeadSection();
        content.setHeadSection(headingStr != null ? headingStr.trim() : "");

        String bodyStr = content.getBodySection();

        // Special characters in the file path, such as spaces, need to be encoded
        // Otherwise they can be handled inconsistently by browsers

        Pattern p = Pattern.compile("(src=[\"']images\\/)(.*?)([\"'])");
        // Only src attributes whose value starts with images/ are rewritten, and only up to the
        // closing quote. For example, src="images/my chart.png" becomes
        // src="images/my%20chart.png".
        Matcher m = p.matcher(bodyStr);

        if (m.find())
        {
            StringBuffer newBodyStr = new StringBuffer();
            m.appendReplacement(newBodyStr, m.group(1) + m.group(2).replaceAll(" ", "%20") + m.group(3));
            while (m.find())
            {
                m.appendReplacement(newBodyStr, m.group(1) + m.group(2).replaceAll(" ", "%20") + m.group(3));
            }
            m.appendTail(newBodyStr);
            bodyStr = newBodyStr.toString();
        }

        // The Html keeps a trimmed, encoded body, while the template below receives the encoded
        // bodyStr itself.
        content.setBodySection(bodyStr != null ? bodyStr.trim() : "");

        // These flags drive the #if blocks in the templates. user.css is linked only if it exists
        // in the web root at render time.
        Boolean showStyleCSS = App.getConfig().getViewApplyStyleCSS();
        Boolean showUserCSS = new File(App.getWebRoot(), "user.css").exists();

        VelocityContext context = new VelocityContext();
        context.put("baseURL", baseURLString);
        context.put("heading", content.getHeadSection());
        context.put("body", bodyStr);
        context.put("showStyleCSS", showStyleCSS);
        context.put("showUserCSS", showUserCSS);

        VelocityEngine velocity = App.getAppVelocityEngine();

        StringWriter results = new StringWriter();
        velocity.evaluate(context, results, "export_to_format", template);

        // The result Text is built from the modified Html and carries the rendered page as its
        // text.
        Text output = new Text(content);
        output.setText(results.toString());

        logger.trace(output.getText());

        return output;
    }
}
