/*
 * Keeps only the table rows, category rows or time intervals of its first input for which a
 * user-written JavaScript condition is true. evaluateEx evaluates the input and either passes it
 * through when the condition is blank or calls filter. For each row or interval, filter builds a
 * fresh script from the context variables, bindings for that item's values and the condition, and
 * runs it through evaluate on the engine from App.getJSEngine(). validateInputs only warns about
 * result types outside TableData, CategoryData and SeriesArray. filter returns a new object of the
 * same kind with the input's attributes copied onto it.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYDataItem;

public class ConditionalFilterFunction extends SimpleFunction {

  private static final Logger logger = Logger.getLogger(ConditionalFilterFunction.class);

  /**
   * Property key read by evaluateEx and declared in ConditionalFilterFunctionDef; its value is the
   * JavaScript text whose last expression decides whether an item is kept.
   */
  public static final String CONDITION = "condition";

  public ConditionalFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
    super(inputs, props, functionDef);
  }
  
  @Override
  protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
    @SuppressWarnings("unchecked")
    List<Class<? extends Data>> acceptableTypes = Arrays.asList(TableData.class, CategoryData.class, 
                                                                SeriesArray.class);
    @SuppressWarnings("unchecked")
    Collection<Class<? extends Data>> acceptableInputTypes = 
        new HashSet<Class<? extends Data>>(acceptableTypes);
    
    // An input passes if any of its possible result types is one of the three accepted ones, found
    // by intersecting the two sets with retainAll. The first input with no overlap produces a
    // single WARN naming all its result types, e.g. "Inputs with these result data types are not
    // supported: Series". The loop then stops, so later inputs are not checked.
    for (Function input : inputs) {
      @SuppressWarnings("unchecked")
      Collection<? extends Class<? extends Data>> resultTypeSet = 
        new HashSet<Class<? extends Data>>(input.getResultType());
      resultTypeSet.retainAll(acceptableInputTypes);
      
      if(resultTypeSet.isEmpty()) {
        // retainAll emptied the set, so it is rebuilt from getResultType to list the original
        // types.
        resultTypeSet = new HashSet<Class<? extends Data>>(input.getResultType());

        StringBuilder sb = new StringBuilder("Inputs with these result data types are not supported: ");
        for(Class<? extends Data> dataClass : resultTypeSet) {
          sb.append(dataClass.getSimpleName()).append(',');
        }
        // Drops the trailing comma left after the last type name.
        sb.deleteCharAt(sb.length() - 1);
        
        getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN,
            sb.toString(), this));
        break;
      }
    }
  }
  
  @Override
  public Data evaluateEx(Map evalContext) throws EvaluationException  {
    Data result;
    
    String condition = getPropString(CONDITION, evalContext);
    Data incoming = inputs.get(0).evaluate(evalContext, getViewLogger());
    
    // Only inputs.get(0) is used; a null or all-whitespace condition returns that input unchanged,
    // with no script run and empty series left in place.
    if ((condition == null) || (condition.trim().length() == 0)) {
      result = incoming;
    } else {
      result = filter(incoming, StringUtils.replaceConditionChars(condition), evalContext);
      
      // Remove any empty series that were returned only if the filter doesn't specifically allow for them.
      if ((result instanceof SeriesArray) && (!allowEmptySeries(evalContext))) {
        ((SeriesArray)result).removeEmpties();
      }
    }
    
    return result;
  }

  /**
   * Every script starts with the same prefixVars block, then that item's bindings, then the
   * condition; the item is kept when evaluate returns true. Any exception from building or running
   * a script is logged and rethrown as EvaluationException, so one bad item aborts the whole
   * filter.
   */
  private Data filter(Data incoming, String condition, Map evalContext) throws EvaluationException {
    Data ret = null;
    StringBuilder script = null;
    StringBuffer prefixVars = new StringBuffer();

    //put the evalContext variables into the script
    for(Map.Entry mapEntry: (Set<Map.Entry>)evalContext.entrySet()) {
      String ecentry = (String) mapEntry.getKey();
      Object entry = mapEntry.getValue();
      // Only scalar-like context values become script variables; ArrayList, Data, Cache and null
      // values are skipped.
      if (!(entry instanceof ArrayList) && !(entry instanceof Data) && !(entry instanceof Cache) && entry != null){
        try {
          // Each value becomes a single-quoted JavaScript string. Backslashes are doubled before
          // single quotes are escaped, so the backslash added before a quote is not doubled again;
          // then \n and \r\n are removed, and punctuation in the key becomes underscores. E.g. key
          // view.name with value it's gives view_name = 'it\'s';.
          String quoted = entry.toString().replace("\\", "\\\\").replaceAll("'", "\\\\'");
          String newLine = "\\n|(\\r\\n)";
          String parsed = quoted.replaceAll(newLine, "");
          prefixVars.append(ecentry.replaceAll("\\p{Punct}", "_") + 
                      " = " + "'" + parsed + "';\n");
        } catch (Exception e) {
          // A value whose conversion fails is only logged and left out; the other variables are
          // still built.
          logger.warn(e.getMessage());
          logger.debug("", e);
        }
      }
    }
    try {
      if(incoming instanceof TableData) {
        TableData orig = (TableData) incoming;
        TableData filtered = new TableData(orig, false);
        
        // count starts at 1 and grows only when a row is kept, so each script sees the position
        // the row would take in the output; with the condition count <= 2, rows one and two pass
        // and every later row sees 3 and is dropped.
        int count = 1;
        for(List<?> row : orig.getTableRows()) {
          int letter = 97; // AscII for character 'a'
          script = new StringBuilder();
          script.append(prefixVars.toString());
          // Columns are bound by position as single letters, (char)(97 + i), so a row ["web01",
          // 3.5, null] with a String first column gives a = "web01"; b = 3.5; c = null;.
          for(int i = 0; i < row.size(); i++) {
            //JavaScript variables can't start with number. Set each variable as
            //ASCII character: a, b, c,,
            script.append((char)letter);
            script.append(" = ");
            Object value = row.get(i);
            // String, Date and Platform columns are written as double-quoted strings with
            // backslashes and quotes escaped; other non-null values are written raw via toString,
            // so numbers compare numerically.
            if(value == null) {
              script.append("null");
            } else if(orig.getColumnClass(i) == String.class
                || orig.getColumnClass(i) == Date.class
                || orig.getColumnClass(i) == Platform.class) {
              script.append('\"');
              script.append(value.toString().replace("\\", "\\\\").replace("\"", "\\\""));
              script.append("\"");
            } else {
              script.append(value.toString());
            }
            script.append(";\n");

            letter++;
          }
          
          // Set the magic count variable
          script.append("count = ");
          script.append(count);
          script.append(";\n");
          script.append(condition);
          script.append('\n');
          
          // The whole row is added to filtered only when the script's last value is true.
          if(evaluate(script.toString())) {
            // Keep it
            count++;
            filtered.addRow(row);
          }
        }   
        ret = filtered;
      } else if(incoming instanceof CategoryData) {
        CategoryData data = (CategoryData) incoming;
        DefaultCategoryDataset dataSet = data.getCategory();
        DefaultCategoryDataset result = new DefaultCategoryDataset(false);
        CategoryData filtered = new CategoryData(data.getName(), false);
        
        //loop through data dimension
        int count = 1;
        // Each category row is tested once with its values for every column; when it passes, every
        // column value is copied into result under the same row and column keys, so rows are kept
        // or dropped whole and in order.
        for(int row = 0; row < dataSet.getRowCount(); row++) {
          int letter = 97; // AscII for character 'a'
          int prefix = 97; // AscII for character 'a'
          boolean extended = false;
          script = new StringBuilder();
          script.append(prefixVars.toString());
          // The row key is exposed as the string variable row; an anchor wrapper such as <a
          // href=x>Disk</a> is reduced to Disk, then backslashes and double quotes are escaped.
          // The key must be a String, or the cast fails and surfaces as an EvaluationException.
          script.append("row = \"");
          String name = (String)dataSet.getRowKey(row);
          name = name.replaceAll("<[aA].*?>(.*)</[aA]>", "$1");
          name = name.replaceAll("\\\\", "\\\\\\\\");
          name = name.replace("\"", "\\\"");
          script.append(name);
          script.append("\";\n");
          //loop through the series/columns
          for(int col = 0; col < dataSet.getColumnCount(); col++) {
            //JavaScript variables can't start with number. If the column name still has
            //non-digit characters after removing special characters, it is set as a variable.
            //Each column is also set as ASCII character: a, b, c,,
            String colname = dataSet.getColumnKey(col).toString().replaceAll("\\W", "");
            Number value = dataSet.getValue(row, col);
            // A column is also bound under its key with non-word characters removed, if anything
            // other than digits is left: Avg-CPU becomes AvgCPU, while 42 gets only its letter.
            // Values are written as doubles, so 5 appears as 5.0, and missing values as null.
            if(colname.replaceAll("\\d", "").length() > 0) {
              script.append(colname + " = " + (value != null
                  ? Double.valueOf(dataSet.getValue(row, col).doubleValue()) : "null") + ";\n");
            }

            if(extended) {
              script.append((char)prefix);
            }
            
            script.append((char) letter);
            script.append(" = ");
            script.append(value != null ? (Object) Double.valueOf(dataSet.getValue(row, col).doubleValue())
                : "null");
            script.append(";\n");
            
            // After z the names take a second letter: letter is reset to 96 so the following ++
            // gives a, and prefix has already moved to b, so the 27th column is ba, then bb and so
            // on.
            if(letter == 'z') {
              letter = 96;
              extended = true;
              prefix++;
            }
            
            letter++;
          }
           
          // Set the magic count variable
          script.append("count = ");
          script.append(count);
          script.append(";\n");
          script.append(condition);
          script.append('\n');
          
          //run script for the row

          if(evaluate(script.toString())) {
            // Keep it
            count++;
            for(int col = 0; col < dataSet.getColumnCount(); col++) {
              result.addValue(dataSet.getValue(row, col), dataSet.getRowKey(row),
                              dataSet.getColumnKey(col));
            }
          }
        }
        
        filtered.set(result);        
        ret = filtered;
      } else if(incoming instanceof SeriesArray) {
        // One empty Series per input series is created first, in the same order and with the same
        // name and attributes, so index scnt later matches the input series.
        SeriesArray filtered = new SeriesArray(incoming.getName());
        SeriesArray incomingSeriesArray = (SeriesArray)incoming;
        
        // Create series with attributes
        for(Data series : incomingSeriesArray.getItems()) {
          Series s = new Series(series.getName());
          s.setAttributes(series);
          
          filtered.add(s);
        }
        
        Set<Date> intervals = incomingSeriesArray.getDates();
        // Each date from getDates is tested once; series are bound in order to a, b, c, with the
        // same ba, bb naming after z, and no count or row variable is set here.
        for(Date interval : intervals) {
          int letter = 97; // AscII for character 'a'
          int prefix = 97; // AscII for character 'a'
          boolean extended = false;
          script = new StringBuilder();
          script.append(prefixVars.toString());
          for(Data series : incomingSeriesArray.getItems()) {
            Number value = ((Series)series).get(interval);
            String jLine = "";
            if(extended) {
              jLine += (char)prefix;
            }
            
            jLine += (char)letter + " = ";
            if(value != null) {
              jLine += value;
            } else {
              // A series with no value at this date is bound as -1, and if the date is kept that
              // series gets -1.0 there, so missing points become -1 in the output.
              jLine += "-1";
            }

            script.append(jLine + ";\n");
            
            letter++;
            if(letter == 'z' + 1) {
              letter = 'a';
              extended = true;
              prefix++;
            }
          }
          
          script.append(condition + "\n");
          
          if(evaluate(script.toString())) {
            // Keep it
            for(int scnt = 0; scnt < filtered.getSize(); scnt++) {
              // A kept date adds one item per series, at interval.getTime() milliseconds.
              Number value = incomingSeriesArray.getSeries(scnt).get(interval);
              XYDataItem dataItem;
              if(value != null) {
                dataItem = new XYDataItem(interval.getTime(), value);
              } else {
                dataItem = new XYDataItem(interval.getTime(), -1.0);
              }

              filtered.getSeries(scnt).getValues().add(dataItem);
            }            
          }
        }
        
        // updateStats runs only after all items are added, so each series' statistics cover
        // exactly its kept points.
        for(Data data : filtered.getItems()) {
          ((Series)data).updateStats();
        }

        ret = filtered;
      }
    } catch(Exception ee) {
      logger.fatal(ee.getMessage());
      logger.trace("", ee);
      throw new EvaluationException(this, "Error processing condition filter - "+ee.getMessage());
    }
    // Copy over all of the attributes from the incoming data to the result.
    ret.setAttributes(incoming);
    
    return ret;
  }

  /**
   * The script's value is that of its last statement, the condition; a null result counts as
   * false, and a non-Boolean result raises ClassCastException, which filter turns into an
   * EvaluationException.
   */
  private boolean evaluate(String script) throws Exception {
    ScriptEngine engine = App.getJSEngine();
    Boolean result = (Boolean)engine.eval(script);
    return (result == null)?false:result;
  }
  
  @Override
  public String getName() {
    return "condition-filter";
  }
}
