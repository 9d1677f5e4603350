/*
 * Turns evaluated data into chart annotations: dated labels that can also carry a value, an object
 * and a vertical marker. With no inputs it builds one annotation from the date and annotation
 * properties. Otherwise it evaluates the first input and dispatches on its type, producing one
 * annotation per series point or per table row, and flattens array inputs into one
 * AnnotationArray. createAnnotation is the shared step that fills the text template and applies
 * orientation, font size and bar styling.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Annotation;
import com.sl.surveyor.data.AnnotationArray;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

public class AnnotateFunction extends SimpleFunction {
	private static final Logger logger = Logger.getLogger(AnnotateFunction.class);
	/**
	 * Property names read through getPropertyValue and the getProp helpers; AnnotateFunctionDef
	 * declares them with their types and defaults.
	 */
	public static final String DATE				="date",
							   ANNOTATION		="annotation",
							   ORIENTATION		="orientation",
							   FONTSIZE			="font-size",
							   VERTICALBAR		="vertical-bar",
							   BARCOLOUR		="bar-colour",
							   BARWIDTH			="bar-width",
							   OFFSET			="offset-limit",
							   USEVALUE			="use-value";
	/**
	 * Allowed bar colour names, offered as the options of the bar-colour property.
	 */
	public static final String COLOUR_GREEN		="GREEN",
                               COLOUR_BLUE		="BLUE",
                               COLOUR_BLACK		="BLACK",
                               COLOUR_RED		="RED",
                               COLOUR_GRAY		="GRAY",
                               COLOUR_DARKGRAY	="DARK_GRAY",
                               COLOUR_LIGHTGRAY	="LIGHT_GRAY",
                               COLOUR_YELLOW	="YELLOW",
                               COLOUR_ORANGE	="ORANGE";
	public static final String[] COLOUR_ALL = {COLOUR_GREEN,COLOUR_BLUE,COLOUR_BLACK,COLOUR_RED,COLOUR_GRAY,COLOUR_DARKGRAY,COLOUR_LIGHTGRAY,COLOUR_YELLOW,COLOUR_ORANGE};

	/**
	 * Label positions, offered as the options of the orientation property.
	 */
	public static final String  LOC_NORTH            ="north",LOC_NORTH_EAST="north-east",LOC_NORTH_WEST="north-west",
								LOC_SOUTH            ="south",LOC_SOUTH_EAST="south-east",LOC_SOUTH_WEST="south-west",
								LOC_EAST             ="east",LOC_WEST="west";
	public static final String[] LOC_ALL=new String[] {LOC_NORTH, LOC_NORTH_EAST, LOC_NORTH_WEST, LOC_SOUTH, LOC_SOUTH_EAST, LOC_SOUTH_WEST,LOC_EAST,LOC_WEST};

  public AnnotateFunction(List<Function> inputs, Map<String,PropertyDef> props, FunctionDef def) {
    super(inputs, props, def);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
public Data evaluateEx(Map evalContext) throws EvaluationException {
	  // No input: a single annotation built from the date property, with no value attached.
	  if (inputs.isEmpty()) {
		  return createAnnotation((Date)getPropertyValue(DATE), getPropString(ANNOTATION,evalContext), null, evalContext);
	  }
	  else {
		  // Only the first input is evaluated; any further inputs are not read here.
		  return process(evalContext, inputs.get(0).evaluate(evalContext,getViewLogger()));
	  }
  }

  @SuppressWarnings({"unchecked","rawtypes"})
  @Override
  public Data process(Map evalContext,Data data) throws EvaluationException {
    // Dispatch on the input type; any type other than the four handled here ends in an
    // EvaluationException.
    if (data instanceof TableData) {
    	return processTable((TableData)data, evalContext);
    }
    else if (data instanceof TableArray) {
    	AnnotationArray result = new AnnotationArray(data.getName());
    	// Each table is turned into its own array, and that array's items are added to one
    	// combined result; a table that yields nothing is kept only when the context allows empty
    	// series.
    	for(Data table:((Array)data).getItems()) {
    	  AnnotationArray processed = processTable((TableData)table, evalContext);
		    if (processed!=null && (allowEmptySeries(evalContext) || processed.hasData()))
    		    result.addItems(processed);
    	}
    	// The combined array takes its attributes from the input array once all items are added.
    	result.setAttributes(data);
    	return result;
    }
    if (data instanceof Series) {
    	return processSeries((Series)data, evalContext);
    }
    else if (data instanceof SeriesArray) {
    	AnnotationArray result = new AnnotationArray(data.getName());
    	for(Data series:((Array)data).getItems()) {
    	  AnnotationArray processed = processSeries((Series)series, evalContext);
		    if (processed!=null && (allowEmptySeries(evalContext) || processed.hasData()))
			    result.addItems(processed);
    	}
    	result.setAttributes(data);
    	return result;
    }
    else throw new EvaluationException(this,"Input Type not supported.");
  }

  @SuppressWarnings({"unchecked","rawtypes"})
  public AnnotationArray processSeries(Series series, Map evalContext) {
    AnnotationArray result = new AnnotationArray(series.getName());
            
    // use-value is off unless set to true; when it is set, each point's y value travels with its
    // annotation.
    Boolean useValue = (Boolean)getPropertyValue(USEVALUE);
    boolean useY = useValue!=null&&useValue;
	XYSeries values = series.getValues();
	// Each point's x value is read as milliseconds since the epoch; a point that fails is logged
	// and skipped, so one bad item does not lose the rest.
	for(int i=0;i<values.getItemCount(); i++) {
            try {
        	Annotation a = createAnnotation(new Date(values.getX(i).longValue()),
        						            getPropString(ANNOTATION,evalContext),
        						            useY?values.getY(i):null, evalContext);
        	a.setAttributes(series);
            result.addItem(a);
            }
            catch (Exception e) {
    	     logger.warn("Exception caught creating annotation from Series item - "+e.getMessage());
            }
	}
    result.setAttributes(series);
	return result;
  }
  @SuppressWarnings({"unchecked","rawtypes"})
  public Annotation createAnnotation(Date date, String text, Number optvalue, Map evalContext) throws EvaluationException {
	  // also add date to context so it is accessible
	  Map context = new HashMap(evalContext);
	  context.put("date", date);
          // Text is expanded through StringUtils.applyTemplate, using a copy of the context that
          // also holds the annotation's date under the key date, so the caller's map is left
          // unchanged.
          text = StringUtils.applyTemplate(text, "variables", context);

	  Annotation a = new Annotation(date,
			  text,
			  getPropString(ORIENTATION,evalContext),
			  getPropInteger(FONTSIZE,evalContext),optvalue);
	  // Bar colour and width are read only when a vertical marker is requested.
	  if (getPropBoolean(VERTICALBAR,evalContext)) {
		  a.setVerticalMarker(true);
		  a.setColour(getPropString(BARCOLOUR, evalContext));
		  a.setWidth(getPropInteger(BARWIDTH,evalContext));
	  }
  	  return a;
  }
  @SuppressWarnings({"unchecked","rawtypes"})
  public AnnotationArray processTable(TableData table, Map evalContext) throws EvaluationException {
	  // Column roles are found by type; -1 means no such column.
	  int dateColumn = -1, textColumn=-1,sysColumn=-1;
      ObjectType ot = DataUtils.getContainedObjectType(table);

      // When several columns qualify, the last of each kind wins. A String column named name
      // (ignoring case), or named after the table's contained object type, holds object names, and
      // any other String column holds the label; for columns date, host, note with object type
      // host, these are the date, object and label columns.
      for(int c=0;c<table.getColumnCount(); c++) {
		  Class type = table.getColumnClass(c);
		  if (type==java.util.Date.class || type==TIMESTAMP.class)
			  dateColumn = c;
		  else if (type==String.class) {
            String name = table.getColumnName(c);
            if (name.equalsIgnoreCase("name") || (ot!=null && name.equalsIgnoreCase(ot.getName())))
                sysColumn = c; // object column - so store in object rather than text
            else  textColumn = c; // treat as text
          }
	  }
	  // A date column is required, so a table without one fails as a whole rather than row by row.
	  if (dateColumn == -1) throw new EvaluationException(this,"Annotation input: Missing Date type column");
	  AnnotationArray result = new AnnotationArray("Annotations");
	  for(int r=0;r<table.getRowCount(); r++) {
		  try {
			  Date date = (Date)table.getCell(r, dateColumn);
			  String label = textColumn > -1 ? (String)table.getCell(r, textColumn) : null;
                    // A missing label column or a null cell gives an empty label.
                    if (label == null) {
                        label = "";
                    }
			  // Rows without a date produce no annotation.
			  if (date==null) {
				  if (logger.isDebugEnabled())
					  logger.debug("date is null for table row "+r);
			  }
			  else {
				  Annotation a = createAnnotation(date, label, null, evalContext);
				  a.setAttributes(table);

                    // With an object-name column, each annotation gets an AnObject built from that
                    // row's name; otherwise it gets the table's own object.
                    if (sysColumn > -1) {
                        String name=(String)table.getCell(r, sysColumn);
                        Object tlo = new AnObject(name);
                        if (!(tlo instanceof UnavailableAnObject)) {
                            a.setObject((AnObject)tlo);
                        }
                    } else {
                        a.setObject(table.getObject());
                    }
                    result.addItem(a);
              }
			  
		  }
          catch (Exception e) {
    	     // Per-row failures, including cells of an unexpected type, are logged and that row is
    	     // skipped.
    	     logger.warn("Exception caught creating annotation from Table entry - "+e.getMessage());
          }
	  }
      result.setAttributes(table);
	  return result;
  }

  @Override
  public String getName() {
  	  return "annotation";
  }
}
