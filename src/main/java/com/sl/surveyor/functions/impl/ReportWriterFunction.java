/*
 * Builds an HTML report by evaluating each input function and placing its output into a template.
 * The constructor settles the template text, the content type and the export mode. The template
 * comes from a file in the reports directory or from the inline property, and the file's
 * Content-Type meta line sets the content type. evaluateEx runs the inputs in order, recording
 * each result, a show flag and a timing. It then expands the template against a variable map built
 * from the evaluation context, the current time, the inputs' date range and elapsed markers.
 * Finally it substitutes auto-layout, column-layout, %index% and %label% placeholders with each
 * item's HTML, merging item head sections into the result. validateProperties checks that a
 * template source exists and validates the template against the input labels.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.NumberData;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

/**
 * Uses a template to take the output of one or more operations in input and build a report in display HTML.
 */
public class ReportWriterFunction extends SimpleFunction
{
    private static final Logger logger = Logger.getLogger(ReportWriterFunction.class);

    /**
     * Property names used by this class; ReportWriterFunctionDef registers a property under each
     * of them.
     */
    public static final String TEMPLATE = "template";
    public static final String FILE = "file";

    public static final String EXPORT = "export";
    public static final String PAGE_SIZE = "page-size";
    public static final String PAGE_ORIENTATION = "page-orientation";
    public static final String PAGE_HTML_WIDTH = "page-html-width";

    public static final String BREAK_AFTER_OUTPUT = "break-after-output";
    public static final String CHART_IMAGE_QUALITY = "chart-image-quality";

    public static final String PROP_DEF_AUTO_REFRESH_SECONDS = "auto-refresh-seconds";
    public static final String CHART_INTERACTIVE_FLOAT = "chart-interactive-float";

    /**
     * Replaced in the constructor by the content value of a template file line containing
     * http-equiv=Content-Type, then copied into every result's content-type property.
     */
    String contentType = "text/html";
     /**
     * Creates a report writer over the given inputs, loading the template from a file in the
     * reports directory if one is specified.
     *
     * @param inputs the functions whose outputs are placed into the report
     * @param props the properties of this function
     * @param def the definition of this function
     */
    public ReportWriterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
        String template = (String) getPropertyValue(TEMPLATE);
        String file = (String) getPropertyValue(FILE);


        // With neither template nor file set, the template is empty; when a file is given, its
        // contents (or an error text) replace any inline template.
        if (template == null && file == null) {
            template = "";
        } else if (file != null) {
            // A name containing '..' anywhere, even inside a file name, is refused, and the error
            // sentence itself becomes the template.
            if (file.indexOf("..") > -1) {
                template = "Error: '..' is not permitted within file specifications.";
            } else {
                try {
                    BufferedReader in = new BufferedReader(new FileReader(new File(App.getReportsDir(), file)));
                    StringBuilder sb = new StringBuilder();
                    String str;
                    // readLine strips line terminators, so each line gets a '\n' back to keep the
                    // template's line structure.
                    while ((str = in.readLine()) != null) {
                        sb.append(str);
                        sb.append('\n');
                        // Example: for content="text/html; charset=UTF-8", i is just past the
                        // 9-character content=" and j is at the next quote, giving text/html;
                        // charset=UTF-8. When several lines match, the last one wins. A line with
                        // no closing quote makes substring throw, which the generic handler turns
                        // into an error template.
                        if(str.indexOf("http-equiv=Content-Type")>-1 && str.indexOf("content=\"")>-1){
                            int i = str.indexOf("content=\"") + 9;
                            int j = str.indexOf('"', i);
                            String content = str.substring(i, j);
                            contentType = content;
                        }
                    }
                    in.close();
                    template = sb.toString();
                } catch (FileNotFoundException fnf) {
                    // The default placeholder layout follows the error, so each input's output
                    // still appears beneath the message.
                    template = "Error: The file '" + file + "' could not be found." + getDefaultTemplate();
                } catch (Exception e) {
                    logger.warn("Cannot read template file.", e);
                    template = "Error: Cannot read template file '" + file + "'. <br />" + e.getMessage() + getDefaultTemplate();
                }
            } 
        }
         // The definition always registers export, so this lookup finds it. Only a still-preset
         // value other than excel, csv or none is overwritten: a template containing <head> is
         // treated as a whole page, and anything else as a fragment.
         PropertyDef EXPORTPropDef=props.get(EXPORT);
        if(EXPORTPropDef.getMode()==PropertyMode.PRESET
                && !"excel".equals(EXPORTPropDef.getPropertyValue())
                && !"csv".equals(EXPORTPropDef.getPropertyValue())
                && !"none".equals(EXPORTPropDef.getPropertyValue())) {
            // user hasn't set it, so default to page
            if (template.indexOf("<head>")>=0)//return whole page
            {
              EXPORTPropDef.setPropertyValue("page");
            } else {
              EXPORTPropDef.setPropertyValue("fragment");
            }
        }
        // The loaded or generated text replaces the template property as a preset. The file
        // property stays, so the stored view names the file.
        props.get(TEMPLATE).moveToMode(PropertyMode.PRESET, template);
    }
    /**
     * Emits one placeholder per input. For example, three inputs give <p />%0%<p />%1%<p />%2%,
     * which evaluateEx later fills with each input's HTML.
     */
    private String getDefaultTemplate() {
     StringBuilder ret=new StringBuilder();
        for(int i=0;i<inputs.size();i++) {
            ret.append("<p />%"+i+"%");
        }
     return ret.toString();
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException
    {

        // Note that the date range data available to the report template is taken from the
        // date intervals of the inputs

        SurveyorLibrary libraryReference = (SurveyorLibrary) getPropertyValue("library-template");

        // A library template, when set, takes precedence over the template property.
        String templateText = libraryReference != null ? libraryReference.getCode()
                                  : getPropString(TEMPLATE, evalContext);

        // The template text becomes the result's body section, which every later step reads back
        // and rewrites in place.
        Html html = new Html("", null, null, "", templateText);
        html.setProperty("export", getPropString("export", evalContext));

        if(logger.isTraceEnabled()) logger.trace("report writer: export="+html.getProperty("export"));

        // The page settings are passed through unchanged as properties of the result.
        html.setProperty("content-type", contentType);
        html.setProperty("page-size", getPropString(PAGE_SIZE, evalContext));
        html.setProperty("page-orientation", getPropString(PAGE_ORIENTATION, evalContext));
        html.setProperty("page-html-width", getPropInteger(PAGE_HTML_WIDTH, evalContext));

        Boolean reportbreak = getPropBoolean(BREAK_AFTER_OUTPUT, evalContext);
        // A missing break-after-output counts as true, so outputs are separated by breaks unless
        // the property is explicitly false.
        final boolean useBreak = reportbreak == null || reportbreak;

        // Keep the quality in the eval context, in case the subordinate functions are reporters, and
        // need access to it
        String imageQualityStr = (String) getPropertyValue(CHART_IMAGE_QUALITY);
        if (imageQualityStr != null) evalContext.put(CHART_IMAGE_QUALITY, imageQualityStr);

        // Keep the interactive float in the eval context, in case the subordinate functions are reporters, and
        // need access to it
        Object chartFloat = getPropertyValue(CHART_INTERACTIVE_FLOAT);
        String chartFloatStr = chartFloat != null ? chartFloat.toString() : null;
        if (chartFloatStr != null) evalContext.put(CHART_INTERACTIVE_FLOAT, chartFloatStr);

        Map<String, Object> p = new HashMap<String, Object>();
        p.put("url", StringUtils.buildLinkTool());

        List<IntervalDefinition> intervals = new ArrayList<IntervalDefinition>();


        //Put evaluationContext values into report arguments
        FunctionUtils.putEvalContextIntoMap(evalContext, p, false);
        // Adds the report's current time to the template variables.
        p.put("now", new ReportDate());
        if (intervals.size() > 0) {
            Date baseDate = (Date)evalContext.get("baseDate");

            List<Interval> reportIvls = new ArrayList<Interval>();
            for (IntervalDefinition intvlDef : intervals) {
                Interval ivl = intvlDef.buildInterval(baseDate);
                reportIvls.add(ivl);
            }

            getDateRange(evalContext, p, reportIvls);

        }

        // Start point for the whole-report %elapsed% total, measured up to the final substitution.
        Date timeStarted=new Date();

        List<Data> dataItems = new ArrayList<Data>();
        Map<String, Pair<String, String>> elapsedMap = new HashMap<String, Pair<String, String>>();
        // Each iteration adds one entry to dataItems, an Html placeholder when evaluation throws,
        // so later index loops line items up with inputs; an interrupt is the exception and is
        // rethrown.
        final int inputSize = inputs.size();
        List<Boolean> showItems = new ArrayList<Boolean>();
        for (int i = 0; i < inputSize; i++) {
            Date startTime = new Date();
            try {
                // The show flag is recorded before evaluating, so a suppressed input is still
                // evaluated and its result kept, but it is blanked later.
                Boolean suppress = (Boolean) (inputs.get(i).getPropertyValue("suppress-output"));
                if (suppress != null && suppress)
                    showItems.add(false);
                else
                    showItems.add(true);
                dataItems.add(inputs.get(i).evaluate(evalContext, getViewLogger()));

            } catch (EvaluationException ee)
            {
                // Rethrow interrupted exception
                if(ee.getCause() instanceof InterruptedException) throw ee;

                logger.debug("", ee);
                if (logger.isDebugEnabled()) {
                    HashMap<String, Object> evalContextCopy = null;
                    // The context is cloned only to drop __variables from the debug message; the
                    // cast requires evalContext to be a HashMap.
                    evalContextCopy = (HashMap<String, Object>) ((HashMap)evalContext).clone();
                    evalContextCopy.remove("__variables");
                    logger.debug("Exception : " + ee.getMessage()
                        + "\n          Function : " + ee.getFunction().getName()
                        + "\n          evalContext : " + evalContextCopy);
                }

                // With ignore-errors true, a failed input becomes an empty Html; otherwise its
                // message, or a generic error marker when there is none, takes the input's place.
                Boolean igErr = getPropBoolean("ignore-errors", evalContext);
                Html h;
                if (igErr != null && igErr) {
                    h = new Html("Empty", null, null, "", "");
                } else {
                    h = new Html("Error", null, null, "", ee.getMessage() != null ? ee.getMessage() : "<br/>Error</br>");
                }
                dataItems.add(h);
            } catch (Exception e) {
                // Any other failure is handled the same way as an evaluation failure.
                logger.debug("", e);
                logger.warn("Exception is " + e.getMessage());
                Boolean igErr = getPropBoolean("ignore-errors", evalContext);
                Html h;
                if (igErr != null && igErr) {
                    h = new Html("Empty", null, null, "", "");
                } else {
                    h = new Html("Error", null, null, "", e.getMessage() != null ? e.getMessage() : "<br/>Error</br>");
                }
                dataItems.add(h);
            } finally {
                // Runs on success and on failure, so every input index gets an elapsed_<i>
                // variable.
                Date endTime = new Date();
                long timeElapsed = endTime.getTime() - startTime.getTime();
                String elapsedString="";
                if (timeElapsed<1000L) {
                    // Under one second, milliseconds are divided by 10 and printed as hundredths:
                    // 450 ms gives 45, formatted as 0.45 seconds. Longer runs are spelled out in
                    // words, with leading and trailing zero units suppressed.
                    elapsedString=DurationFormatUtils.formatDuration(timeElapsed/10, "0.SS")+" seconds";
                } else {
                    elapsedString=DurationFormatUtils.formatDurationWords(timeElapsed, true, true);
                }
                p.put("elapsed_" + i, elapsedString);
                // Each input must have a label property entry. A labelled input also gets
                // elapsed_<label>, with spaces and hyphens turned into underscores, so 'Top
                // sales-2' gives elapsed_Top_sales_2. An unlabelled input uses its name, but only
                // in the detail list.
                String funcLabel=(String)inputs.get(i).getProperties().get("label").getPropertyValue();
                if(funcLabel==null) {
                    funcLabel=inputs.get(i).getName();
                } else {
                    p.put("elapsed_" + funcLabel.replaceAll(" ", "_").replaceAll("-","_"), elapsedString);
                }

                Pair<String, String> value = new Pair<String, String>(funcLabel, elapsedString);
                // Keyed by the %elapsed_i% text; read back in index order when %elapsed_detail% is
                // filled.
                elapsedMap.put("%elapsed_" + i + "%", value);
            }
        }

        //Replace html template f(x) slashes
        String template = html.getBodySection();
        if (StringUtils.length(template) > 0) {
            // The character class here is a set of single characters, not the word &quot;. A
            // .format( argument is wrapped in double quotes unless its first character is ", |, &,
            // q, u, o, t or ;, so .format(yyyy-MM) becomes .format("yyyy-MM"). The next two lines
            // turn entity-escaped quotes inside brackets back into literal quotes.
            String srStrip = template.replaceAll(".format\\(([^\"|&quot;].*?)\\)", ".format\\(\"$1\"\\)");
            srStrip = srStrip.replaceAll("\\[&quot;(.*?)&quot;\\]", "\\[\"$1\"\\]");
            srStrip = srStrip.replaceAll("\\[&#39;(.*?)&#39;\\]", "\\['$1'\\]");
            template = srStrip;
            if (!useBreak)
                template = template.replaceFirst("<br type=\"_moz\" />$", "");
            // An escaped \% in the template becomes a plain %.
            template = template.replaceAll("\\\\%", "%");
        }
        // Mapping these names to their own markers lets the template emit %elapsed% and
        // %elapsed_detail%. Those markers are replaced at the end, once all timings are known.
        p.put("elapsed", "%elapsed%");
        p.put("elapsed_detail", "%elapsed_detail%");

        // Add any singular runtime object from the evaluation context into the report variables
        if (!p.containsKey("object")) {
            if (p.containsKey("objects")) {

                Collection<AnObject> objs = (Collection<AnObject>)evalContext.get("objects");
                // Only the first object in the collection is used. Its top-level object is exposed
                // both as object and under its type's name.
                if (!objs.isEmpty()) {
                    AnObject firstObj = objs.iterator().next();
                    AnObject topLevelObj = firstObj.getTopLevel();
                    if (topLevelObj != null) {
                        p.put("object", topLevelObj);
                        p.put(topLevelObj.getType().getName(), topLevelObj);
                    }
                }

            }
        }


        // getDateRange skips null intervals, so items without an interval do not affect the range.
        if (intervals.isEmpty())
        {
            List<Interval> reportIvls = new ArrayList<Interval>();
            for (int i = 0; i < dataItems.size(); i++)
            {
                Data data = dataItems.get(i);
                reportIvls.add(data.getInterval());
            }
            getDateRange(evalContext, p, reportIvls);
        }


        if (StringUtils.length(template) > 0) {
            try {
                //Put evaluationContext values into report arguments
                FunctionUtils.putEvalContextIntoMap(evalContext, p, false);
                // The template is expanded before any input HTML is inserted, so input output is
                // not run through the template. On failure, the whole body becomes one error line
                // naming the file, or saying "in template" when there is none.
                html.setBodySection(StringUtils.applyTemplate(template, "report_variables", p));
            } catch (Exception e) {
                String file = (String) getPropertyValue("file");
                html.setBodySection("<br/>Error : " + e.getMessage() + (file != null ? " in file " + file : " in template") + "<br/>");
            }
        }
        // Each layout helper replaces only the first match of its marker, and both run before the
        // per-index placeholders are filled.
        replaceAutoLayout(html, dataItems, useBreak, showItems);
        replaceColumnLayout(html, dataItems, showItems);

        // For a suppressed item, a <br/><br/> directly after its first placeholder is removed
        // first. The placeholder is then filled with an empty body, leaving no blank gap. For
        // example, %1%<br/><br/> becomes an empty string.
        for (int i = 0; i < dataItems.size(); i++)
        {
            Data data = dataItems.get(i);
            if (showItems.get(i))
                updateHtmlContent(html, "%" + i + "%", data);
            else {
                data = new Html("empty");
                ((Html) data).setBodySection("");
                html.setBodySection(html.getBodySection().replaceFirst("%" + i + "%<br/><br/>", "%" + i + "%"));
                updateHtmlContent(html, "%" + i + "%", data);
            }

            // Allow replacement of labels with the data objects, allowing sub labeled layout
            String label = (String)inputs.get(i).getPropertyValue("label");
            if (label != null) {
                if (showItems.get(i)) {
                    updateHtmlContent(html, "%" + label + "%", data);
                }
                else {
                    data = new Html("empty");
                    ((Html) data).setBodySection("");
                    html.setBodySection(html.getBodySection().replaceFirst("%" + label + "%<br/><br/>", "%" + label + "%"));
                    updateHtmlContent(html, "%" + label + "%", data);
                }
            }

            html.setData(dataItems.get(i));
        }
        // The total runs from before the first input was evaluated to this point, so it includes
        // template expansion and substitution.
        if(html.getBodySection().indexOf("%elapsed%")>-1){
            String s=html.getBodySection();
            Date timeEnded=new Date();
            long timeElapsed=timeEnded.getTime()-timeStarted.getTime();
            String elapsedString=DurationFormatUtils.formatDurationWords(timeElapsed, true, true);
            html.setBodySection(StringUtils.strReplace(s, "%elapsed%", elapsedString));
        }
        if(html.getBodySection().indexOf("%elapsed_detail%")>-1){
            String elapsedString="";
            String s=html.getBodySection();
            // Builds one '<label or name> <elapsed><BR />' line per input, in input order.
            for(int i = 0; i < inputSize; i++) {
                 elapsedString+=elapsedMap.get("%elapsed_" + i + "%").getFirst()+" "+elapsedMap.get("%elapsed_" + i + "%").getSecond()+"<BR />";
            }
            html.setBodySection(StringUtils.strReplace(s, "%elapsed_detail%", elapsedString));
        }
        return html;
    }

    /**
     * Puts the earliest start and the latest end over all non-null intervals into p. For example,
     * spans 1–5 and 3–9 (epoch ms) give 1–9. When there is no usable interval, or the latest end
     * is 0, daterange, start and end are left unset.
     */
    private void getDateRange(Map evalContext, Map<String, Object> p, List<Interval> intervals)
    {
        long sd = Long.MAX_VALUE;
        long ed = 0L;
        for (Interval ivl : intervals)
        {
            if (ivl == null)
            {
                continue;
            }
            long isd = ivl.getStart().getTime();
            long ied = ivl.getEnd().getTime();

            if (isd < sd)
                sd = isd;

            if (ied > ed)
                ed = ied;

        }

        // If the date range is fully initialised, propagate the date range items into the parameters of the report
        if (sd != Long.MAX_VALUE && ed != 0)
        {
            Date ivlsd = new Date(sd);
            Date ivled = new Date(ed);
            p.put("daterange", new ReportDateRange(ivlsd, ivled));
            p.put("start", new ReportDate(ivlsd));
            p.put("end", new ReportDate(ivled));
        }
    }

    /**
     * Replaces the first auto-layout marker with every shown item's HTML, in input order, each
     * followed by two breaks when reportBreak is set. Returns whether a marker was found.
     */
    boolean replaceAutoLayout(Html html, List<Data> dataItems, boolean reportBreak, List<Boolean> showItems) {
        Matcher matcher = FunctionUtils.AUTO_LAYOUT_PATTERN.matcher(html.getBodySection());
        if (matcher.find()) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < dataItems.size(); i++) {
                if (showItems.get(i)) {
                    Data data = dataItems.get(i);
                    String content = getHtmlContent(html, data);
                    if (content != null) {
                        logger.debug("HTML (at replaceAutoLayout)  = \n" + content);
                        // appendReplacement treats \ and $ specially, so both are escaped.
                        // Backslashes go first so the escapes added for $ are not doubled.
                        // Unescaped, a literal $5 would be read as group 5.
                        content = content.replace("\\", "\\\\");
                        content = content.replaceAll("\\$", "\\\\\\$");
                        sb.append(content);
                        if (reportBreak) {
                            sb.append("<br/><br/>");
                        }
                    } else {
                        logger.debug("HTML (at replaceAutoLayout)  = No HTML content available.");
                    }
                }
            }

            StringBuffer buf = new StringBuffer();
            matcher.appendReplacement(buf, sb.toString());
            matcher.appendTail(buf);
            html.setBodySection(buf.toString());

            return true;
        }

        return false;
    }

    /**
     * Group 1 of the marker gives the column count. Shown items fill a table row by row. For
     * example, 3 columns with 4 shown items gives one full row, then a row of one item padded with
     * two blank cells.
     */
    boolean replaceColumnLayout(Html html, List<Data> dataItems, List<Boolean> showItems) {

        Matcher matcher = FunctionUtils.COLUMN_LAYOUT_PATTERN.matcher(html.getBodySection());
        if (matcher.find()) {
            int columns = Integer.parseInt(matcher.group(1));
            StringBuilder sb = new StringBuilder();

            // create the body of the replacement text

            if (!dataItems.isEmpty()) {
                sb.append("<table>");

                // If there is only one input and it is an array, then take it as if the array is the collection
                if (dataItems.size() == 1 && dataItems.get(0) instanceof Array) {
                    // A single Array input is spread into its items. A local showItems list is
                    // built with one flag per item, all equal to that input's flag.
                    dataItems = ((Array) dataItems.get(0)).getItems();

                    Boolean show = showItems.get(0);
                    showItems = new ArrayList<Boolean>();
                    for (Data d: dataItems) showItems.add(show);
                }

                int itemsUsed = 0;
                for (int i = 0; i < dataItems.size(); i++) {

                    if (showItems.get(i)) {
                        // itemsUsed counts only shown items, so a suppressed item leaves no hole
                        // in the grid.
                        if (itemsUsed % columns == 0) {
                            sb.append("<tr>");
                        }
                        Data data = dataItems.get(i);
                        String content = getHtmlContent(html, data);
                        sb.append("<td>");

                        if (content != null) {
                            logger.debug("HTML (at replaceColumnLayout)  = \n" + content);
                            content = content.replace("\\", "\\\\");
                            content = content.replaceAll("\\$", "\\\\\\$");
                        } else {
                            logger.debug("HTML (at replaceColumnLayout)  = No HTML content available.");
                            // An item with no HTML still occupies a cell, filled with a
                            // non-breaking space.
                            content = "&nbsp;";
                        }

                        sb.append(content);
                        sb.append("</td>");

                        if (itemsUsed % columns == columns - 1) {
                            sb.append("</tr>");
                        }
                        itemsUsed++;
                    }
                }


                // fill the end with a number of blank cells, allowing for one row of wrap at the bottom.
                int additionalColumns = (columns - (itemsUsed % columns)) % columns;
                // With 3 columns and 4 items, 4 % 3 is 1, so 2 blank cells close the row; the
                // outer % columns turns an exact fill into 0 extra cells.
                for (int i = additionalColumns; i > 0; i--) {
                    sb.append("<td>&nbsp;</td>");
                }
                if (additionalColumns > 0) {
                    sb.append("</tr>");
                }
                sb.append("</table>");
            }


            // With no items, the marker is replaced by an empty string.
            StringBuffer buf = new StringBuffer();
            matcher.appendReplacement(buf, sb.toString());
            matcher.appendTail(buf);
            html.setBodySection(buf.toString());
            return true;
        }

        return false;
    }

    /**
     * The placeholder is left untouched when the item yields no HTML.
     */
    private void updateHtmlContent(Html html, String substString, Data data) {
        if (html.getBodySection().indexOf(substString) != -1) {
            String sReplace = getHtmlContent(html, data);
            if (sReplace != null) {
                html.setBodySection(StringUtils.strReplace(html.getBodySection(), substString, sReplace));
            }
        }
    }

    /**
     * Html and HtmlArray items pass their head section to the report through addHeadSection on
     * every call, in addition to returning their body. Text is wrapped in <pre>, and the listed
     * data types render through toString with the view logger. Unsupported types give null, and a
     * thrown exception gives its message as the content.
     */
    private String getHtmlContent(Html html, Data data) {
        String sReplace = null;
        try {
            if (data instanceof Html) {
                Html h = (Html) data;
                html.addHeadSection(h.getHeadSection());
                sReplace = h.getBodySection();
            } else if (data instanceof HtmlArray) {
                Html h = ((HtmlArray) data).toHtml();
                html.addHeadSection(h.getHeadSection());
                sReplace = h.getBodySection();
            } else if (data instanceof Text) {
                Text d = (Text) data;
                sReplace = "<pre>" + d.getText() + "</pre>";
            } else if (data instanceof PropertyData
                       || data instanceof TableData
                       || data instanceof CategoryData
                       || data instanceof Array
                       || data instanceof Series
                       || data instanceof SeriesArray
                       || data instanceof NumberData) {
                sReplace = data.toString(getViewLogger());
            } else {
                logger.warn(getName() + "------- Unsupported datatype : " + data.getClass().getName());
            }
        } catch (Exception e) {
            logger.warn("Exception is " + e.getMessage());
            logger.debug("", e);
            sReplace = e.getMessage() != null ? e.getMessage() : "<br/>Error</br>";
        }
        return sReplace;
    }

    @Override
     public String getName() {
        return "report";
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
         return Collections.singleton(Html.class);
    }

    /**
     * Inputs are not checked here; the template's placeholders are checked against the input
     * labels in validateProperties.
     */
    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
    {
    }

    /**
     * With no library template, template or file set, one message is added and validation stops.
     * An Unavailable library template adds a message tied to that property, and the chosen
     * template is then validated against the trimmed input labels.
     */
    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
    {
        super.validateProperties(results, ancestry);

        // Get all the inputs and determine their labels
        List<Function> inputs = getInputs();
        String[] inputLabels = new String[inputs.size()];
        for (int i = 0; i < inputLabels.length; i++)
        {
            // A missing label stays null in the array passed to validateTemplate.
            inputLabels[i] = (String)inputs.get(i).getPropertyValue("label");
            if (inputLabels[i] != null) {
               inputLabels[i] = inputLabels[i].trim();
            }
        }

        String template;

        if (getPropertyValue("library-template") == null && getPropertyValue(TEMPLATE) == null
                && getPropertyValue(FILE) == null)
        {
            getOrCreateMessages(results).add(
                    new ValidationMessage(1,
                                          "Must have a value for library-template, template, or file",
                                          this));
            return;
        }
        SurveyorLibrary libraryReference = (SurveyorLibrary) getPropertyValue("library-template");
        if(libraryReference instanceof Unavailable) {
            getOrCreateMessages(results).add(
                    new ValidationMessage(2,
                                          "Library template unavailable",
                                          this, getProperties().get("library-template")));
        }

        // Same precedence as evaluateEx. The file is not reread here; the template property holds
        // the text the constructor stored.
        template = libraryReference != null ? libraryReference.getCode() : (String)getPropertyValue(TEMPLATE);


        List<ValidationMessage> messages = FunctionUtils.validateTemplate(template, inputLabels, this);

        if (!messages.isEmpty())
            getOrCreateMessages(results).addAll(messages);
    }
}
