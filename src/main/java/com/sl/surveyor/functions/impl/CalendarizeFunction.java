/*
 * Renders an HTML input once per day of an interval and lays the results out as an HTML calendar
 * table. evaluateEx walks day by day from the interval start. For each day it puts a one-day
 * "interval" into the eval context, evaluates input 0, puts the returned body in a table cell and
 * collects the head sections. When the walk ends, the full interval is written back into the
 * context. The "weekends" property decides whether Saturday and Sunday get columns and cells, and
 * the header colours come from a global style script run on the Groovy engine.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.TableStyle;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.interval.IntervalDefinition;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarizeFunction extends SimpleFunction {
  private static final Logger logger = LoggerFactory.getLogger(CalendarizeFunction.class);
  
  public static final String WEEKENDS = "weekends";

  /**
   * Formats the full month name used to label the first cell of each month.
   */
  private SimpleDateFormat sdf;
  
  public CalendarizeFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
    super(inputs, props, def);
    sdf = new SimpleDateFormat("MMMM");
  }

  public Data evaluateEx(Map evalContext) throws EvaluationException {
    Interval interval = getPropInterval("interval", "baseDate", evalContext);
    
    StringBuilder allHeadSections = new StringBuilder();

    Date start = interval.getStart();
    
    // set cal to start at midnight
    Calendar s = Calendar.getInstance();
    s.setTime(start);
    s.set(Calendar.HOUR_OF_DAY, 0);
    s.set(Calendar.MINUTE, 0);
    // Column number from 1 for Sunday to 7 for Saturday, read before any weekend shift below.
    int dow = s.get(Calendar.DAY_OF_WEEK);
    
    boolean showWeekends = getPropBoolean(WEEKENDS, evalContext);
    
    if (showWeekends == false)
    {
      // Without weekends, a Sunday start moves to Monday and a Saturday start moves two days ahead
      // to Monday.
      if (dow == Calendar.SUNDAY) s.add(Calendar.DATE, 1);
      else if (dow == Calendar.SATURDAY) s.add(Calendar.DATE, 2);
    }
    
    // set end calendar to the same day, at 11:59pm
    Calendar e = Calendar.getInstance();
    e.setTime(s.getTime());
    e.set(Calendar.HOUR_OF_DAY, 23);
    e.set(Calendar.MINUTE, 59);
    
    // without weekend columns the week starts on monday, so shift the column index by one
    if (showWeekends == false)
      dow--;
    
    // build calendar table
    TableStyle hdrStyle = buildStyleFromScript(App.getGroovyEngine(), App.getProperties().getProperty("global.header.style.script"), null);
    String bgColor = hdrStyle.getBgColor();
    String fgColor = hdrStyle.getFgColor();
    String tableClass = App.getConfig().getViewApplyStyleCSS() ? " class='datatbl'" : "";
    
    String body = "<table" + tableClass + " width='100%'><thead><tr>" + 
         (showWeekends? outputHeader("Sunday", bgColor, fgColor) : "") +
         outputHeader("Monday", bgColor, fgColor) +
         outputHeader("Tuesday", bgColor, fgColor) +
         outputHeader("Wednesday", bgColor, fgColor) +
         outputHeader("Thursday", bgColor, fgColor) +
         outputHeader("Friday", bgColor, fgColor) +
         (showWeekends? outputHeader("Saturday", bgColor, fgColor) : "") + "</tr></thead><tbody><tr>";

    // pad calendar with empty cells so they line up properly
    for (int i = 1; i < dow; i++)
       body += "<td>&nbsp;</td>"; 
    
    boolean firstdom = true;
    // month and mnum track the current month so that the first cell of each new month shows its
    // name.
    String month = sdf.format(s.getTime());
    int mnum = s.get(Calendar.MONTH);
    // Days are emitted while the day's midnight start is before the interval end. For example,
    // Monday 00:00 to Wednesday 00:00 produces Monday and Tuesday cells.
    while (s.getTime().before(interval.getEnd()))
    {
      // updated eval context with interval for this day
      evalContext.put("interval", new IntervalDefinition(null, null, s.getTime(), e.getTime()));
      
      // The single input must return Html, which matches the Html-to-Html transformation declared
      // by the definition.
      Html section = (Html) inputs.get(0).evaluate(evalContext, getViewLogger());
      allHeadSections.append(section.getHeadSection());
      
      String date = "";
      if (firstdom)
      {
        date = month + " " + s.get(Calendar.DAY_OF_MONTH);
        firstdom = false;
      }
      else
        date = "" + s.get(Calendar.DAY_OF_MONTH);
      
      // new week
      if ((showWeekends && s.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ||
         (!showWeekends && s.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)) body += "</tr><tr>";
      
      String calDateClass = App.getConfig().getViewApplyStyleCSS() ? " class='caldate'" : "";
      body += "<td" + calDateClass + ">" + date + "<br/>" + section.getBodySection() + "</td>";
      s.add(Calendar.DATE, 1);
      e.add(Calendar.DATE, 1);
      
      // Without weekends, stepping past Friday lands on Saturday, so both calendars jump two more
      // days to Monday. This keeps e on the same day as s at 23:59.
      if (!showWeekends && s.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
        s.add(Calendar.DATE, 2);
        e.add(Calendar.DATE, 2);
      }
    
      // On a month change the new month's name is captured and the next cell gets the "Month day"
      // label.
      if (s.get(Calendar.MONTH) != mnum)
      {
        mnum = s.get(Calendar.MONTH);
        month = sdf.format(s.getTime());
        firstdom = true;
      }
    }
    body += "</tr></tbody></table>";
    
    // leave context with reference start/end date
    evalContext.put("interval", new IntervalDefinition(null, null, interval.getStart(), interval.getEnd()));

    // The combined head sections from every day's evaluation are carried into the single returned
    // Html.
    return new Html("", null, null, allHeadSections.toString(), body);
  }
  
  private String outputHeader(String cellContent, String bg, String fg)
  {
    // With CSS styling on, header cells get the tablecell class; otherwise only the tag is closed.
    String hdrStyleClass = App.getConfig().getViewApplyStyleCSS() ? "class='tablecell'>" : ">";
    return "<th style='background-color:" + bg + ";color:" + fg + "' " + 
            hdrStyleClass + cellContent + "</th>";
  }
  
  /**
   * Executes a header/footer style script. 
   * @param engine The script engine to use.
   * @param script The script.
   * @param vars Variables in Map form whose keys are set as variables for the script.
   * 
   * @return A TableStyle built from the variables after script execution, starting with
   * the given Map vars if available.
   */
  private TableStyle buildStyleFromScript(ScriptEngine engine, String script, Map<String, Object> vars) {
    // Bindings start from vars when given. Whatever the script leaves in them, including after a
    // ScriptException that is only logged, feeds the TableStyle. A null script yields a style
    // built from vars alone.
    Bindings bindings = engine.createBindings();
    if (vars != null) bindings.putAll(vars);
    
    try {
      if (script != null) engine.eval(script, bindings);
    } catch (ScriptException e) {
      logger.error("Error executing table-style script: " + e.getMessage());
    }
    
    TableStyle ts = new TableStyle();
    ts.setFromMap(bindings);
    return ts;
  }
  
  /**
   * The function reports its name as "calendar".
   */
  public String getName() {
    return "calendar";
  }

}
